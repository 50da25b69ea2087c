/*
 * Checks the controller's handling of queued messages: adding one or many, refusing a repeat or a
 * full queue, loading, counting and removal. Each test calls the controller, waits with settle,
 * then reads the latest toast or the observed posts, where a downloadsCountDidLoaded post is the
 * queue id and then its message count.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.telegram.tgnet.ConnectionsManager;

public class DownloadsTest extends AppTestBase {

    private final String added = text(R.string.DownloadManagerAdded);
    /**
     * The hint line follows only while a single queue exists: with two queues the same add shows
     * just the added text.
     */
    private final String hint = "\n" + text(R.string.DownloadManagerQueueInfo);

    @Test
    public void addDownloadAddsAndShowsTheHintWhileOneQueueExists() throws Exception {
        controller.addQueue();
        List<Object[]> counts = observe(NotificationCenter.downloadsCountDidLoaded);

        controller.addDownload(message(7, 100), 1);
        settle();

        assertEquals(added + hint, ShadowToast.getTextOfLatestToast());
        // One add posts the count once: queue 1 now holds 1.
        assertArrayEquals(new Object[]{1, 1}, counts.get(0));
    }

    @Test
    public void addDownloadRefusesAMessageAlreadyInTheQueueAndAFullQueue() throws Exception {
        controller.addQueue();
        controller.addQueue();
        controller.addDownload(message(7, 100), 1);
        settle();

        // The same message in the same queue is refused, yet queue 2 takes it, since each queue
        // keeps its own copy.
        controller.addDownload(message(7, 100), 1);
        settle();
        assertEquals(text(R.string.DownloadManagerAddError), ShadowToast.getTextOfLatestToast());
        controller.addDownload(message(7, 100), 2);
        settle();
        assertEquals(added, ShadowToast.getTextOfLatestToast());

        ArrayList<MessageObject> more = new ArrayList<>();
        // Ids 1 to 199 of dialog 200 are 199 messages; with message 7, queue 2 then holds 200.
        for (int id = 1; id < 200; id++) {
            more.add(message(id, 200));
        }
        controller.addDownloads(more, 2);
        settle();
        List<Object[]> counts = observe(NotificationCenter.downloadsCountDidLoaded);
        // A 201st message is refused as full; the count read afterwards is still 200.
        controller.addDownload(message(8, 100), 2);
        controller.getDownloadsCount(2);
        settle();
        assertEquals(text(R.string.DownloadManagerQueueFull), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new Object[]{2, 200}, counts.get(0));
    }

    @Test
    public void addDownloadsSummarisesInOneToast() throws Exception {
        controller.addQueue();
        List<Object[]> counts = observe(NotificationCenter.downloadsCountDidLoaded);

        controller.addDownloads(new ArrayList<>(Arrays.asList(message(1, 100), message(2, 100))), 1);
        settle();

        assertEquals(text(R.string.DownloadManagerAddMulti, 2) + hint, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new Object[]{1, 2}, counts.get(0));
    }

    @Test
    public void addDownloadsCountsPresentAndFailedMessages() throws Exception {
        controller.addQueue();
        controller.addQueue();
        controller.addDownload(message(1, 100), 1);
        settle();

        MessageObject broken = new MessageObject(null, null, false);
        controller.addDownloads(new ArrayList<>(Arrays.asList(message(1, 100), message(2, 100), message(3, 100), broken)), 1);
        settle();
        // A MessageObject over null is one entry that fails. One toast sums the batch: 2 added
        // (messages 2 and 3), 1 already present (message 1), then the QueueFull line the test
        // expects for the failed entry; two queues exist, so there is no hint.
        assertEquals(text(R.string.DownloadManagerAddMulti, 2) + "\n" + text(R.string.DownloadManagerAlreadyExist, 1)
                + "\n" + text(R.string.DownloadManagerQueueFull), ShadowToast.getTextOfLatestToast());

        controller.addDownloads(new ArrayList<>(Arrays.asList(message(1, 100))), 1);
        settle();
        // With nothing added the first line becomes AddZero, and no QueueFull line appears, since
        // none failed.
        assertEquals(text(R.string.DownloadManagerAddZero) + "\n" + text(R.string.DownloadManagerAlreadyExist, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadDownloadsGivesNewestQueuedFirstWithTheRowsValues() throws Exception {
        controller.addQueue();
        MessageObject first = message(5, -300);
        first.messageOwner.date = 1000;
        first.messageOwner.attachPath = "/files/photo.jpg";
        int before = ConnectionsManager.getInstance().getCurrentTime();
        controller.addDownload(first, 1);
        settle();
        // Waits for the clock's next second, so the second add is stored with a later date and the
        // newest-first order is decided.
        while (ConnectionsManager.getInstance().getCurrentTime() == before) {
            Thread.sleep(50);
        }
        controller.addDownload(message(6, 400), 1);
        settle();
        List<Object[]> loaded = observe(NotificationCenter.downloadsDidLoaded);

        controller.loadDownloads(1, 1);
        controller.loadDownloads(0, 1);
        settle();

        @SuppressWarnings("unchecked")
        List<MessageObject> messages = (List<MessageObject>) loaded.get(0)[0];
        assertEquals(2, messages.size());
        assertEquals(6, messages.get(0).getId());
        MessageObject back = messages.get(1);
        assertEquals(5, back.getId());
        assertEquals(-300, back.getDialogId());
        assertEquals("/files/photo.jpg", back.messageOwner.attachPath);
        // The dialog id comes back although Message does not serialize it, and the loaded date is
        // the time of adding, at or after before, not the message's own 1000.
        assertTrue(back.messageOwner.date >= before);
        assertNotEquals(1000, back.messageOwner.date);
        // After the list, the first load posts 1 and 0, and the second, whose first argument was
        // 0, posts 1 and -1.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(loaded.get(0)).subList(1, 3));
        assertEquals(Arrays.asList(1, -1), Arrays.asList(loaded.get(1)).subList(1, 3));
    }

    @Test
    public void getDownloadsCountPostsOnTheMainThread() throws Exception {
        controller.addQueue();
        controller.addDownloads(new ArrayList<>(Arrays.asList(message(1, 100), message(2, 100))), 1);
        settle();
        List<Object[]> counts = new ArrayList<>();
        NotificationCenter.getInstance().addObserver((id, args) -> {
            // The check runs inside the observer: a post from another thread would fail it there
            // before counts.add, leaving counts empty, so get(0) below would fail.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            counts.add(args);
        }, NotificationCenter.downloadsCountDidLoaded);

        controller.getDownloadsCount(1);
        settle();

        assertArrayEquals(new Object[]{1, 2}, counts.get(0));
    }

    @Test
    public void removeDownloadAndClearDownloadsPostTheNewCount() throws Exception {
        controller.addQueue();
        // Message 2 appears in dialogs 100 and 200; the count of 3 after one removal shows both
        // rows were kept.
        controller.addDownloads(new ArrayList<>(Arrays.asList(message(1, 100), message(2, 100), message(2, 200), message(3, 200))), 1);
        settle();
        List<Object[]> counts = observe(NotificationCenter.downloadsCountDidLoaded);

        controller.removeDownload(1, message(1, 100));
        settle();
        // This clearDownloads removes just the listed messages, so 3 minus 2 leaves 1; the
        // one-argument form below empties the queue.
        controller.clearDownloads(1, new ArrayList<>(Arrays.asList(message(2, 100), message(2, 200))));
        settle();
        controller.clearDownloads(1);
        settle();

        assertArrayEquals(new Object[]{1, 3}, counts.get(0));
        assertArrayEquals(new Object[]{1, 1}, counts.get(1));
        assertArrayEquals(new Object[]{1, 0}, counts.get(2));
    }
}
