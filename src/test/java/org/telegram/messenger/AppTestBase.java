package org.telegram.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

/** Robolectric creates the app from the manifest; the tests reach it as its screens do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected DownloadManagerController controller;

    @Before
    public void startApp() throws Exception {
        // Each test is a new process with a new data folder: singletons from the last one go.
        for (Class<?> type : new Class<?>[]{DownloadManagerController.class, TelegraphSQLiteOpenHelper.class, MessagesStorage.class, NotificationCenter.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        controller = DownloadManagerController.getInstance();
    }

    /** Waits for the storage queue, and for what its tasks post back to it, then runs the main looper. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            MessagesStorage.getInstance().getStorageQueue().postRunnable(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every post of this notification from now on, as its args. */
    protected List<Object[]> observe(int id) {
        List<Object[]> posts = new ArrayList<>();
        NotificationCenter.getInstance().addObserver((posted, args) -> posts.add(args), id);
        return posts;
    }

    protected static MessageObject message(int id, long dialogId) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.dialog_id = dialogId;
        return new MessageObject(message, null, false);
    }

    protected static String text(int res, Object... args) {
        return ApplicationLoader.applicationContext.getString(res, args);
    }
}
