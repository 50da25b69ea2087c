/*
 * Posts work to the main looper; it runs later, even if called from there.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtilities {

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
