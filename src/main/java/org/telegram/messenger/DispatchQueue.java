package org.telegram.messenger;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread with its own Looper: posted tasks run one at a time, in order.
 */
public class DispatchQueue extends HandlerThread {

    private final Handler handler;

    public DispatchQueue(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
