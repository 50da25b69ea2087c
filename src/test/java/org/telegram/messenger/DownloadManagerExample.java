/*
 * Walks the controller's main use once: make a queue, add two messages of one dialog to it and
 * show each toast, then load the queue's downloads and print each message's id and dialog.
 */
package org.telegram.messenger;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example, not a test: it does what the app's screens do with the controller and
 * prints what comes back. Run it with -Dtest=DownloadManagerExample.
 */
public class DownloadManagerExample extends AppTestBase {

    @Test
    public void run() throws Exception {
        DownloadManagerController downloads = DownloadManagerController.getInstance();
        downloads.addQueue();
        DownloadManagerController.DownloadQueue queue = downloads.getQueues().get(0);
        System.out.println("queue " + queue.id + ": " + queue.name);

        for (MessageObject message : new MessageObject[]{message(101, 42), message(102, 42)}) {
            downloads.addDownload(message, queue.id);
            // The toast is shown by work that returns to the main looper, so settle must run
            // before it is read.
            settle();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " / "));
        }

        // Observing before loading, so the post is not missed.
        List<Object[]> loaded = observe(NotificationCenter.downloadsDidLoaded);
        downloads.loadDownloads(1, queue.id);
        settle();
        @SuppressWarnings("unchecked")
        List<MessageObject> messages = (List<MessageObject>) loaded.get(0)[0];
        for (MessageObject message : messages) {
            System.out.println("loaded: message " + message.getId() + " of dialog " + message.getDialogId());
        }
    }
}
