/*
 * Checks how the controller keeps download queues and their alarms: numbering and defaults,
 * reading, saving, copying main settings, reset, order, removal and daily schedules. Alarms are
 * read from Robolectric's AlarmManager shadow by alarms, and trigger finds one alarm's time by
 * queue id and action.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.telegram.messenger.DownloadManagerController.DownloadQueue;

public class QueuesTest extends AppTestBase {

    /**
     * One hour in milliseconds, for alarm times.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void addQueueMakesNumberedQueuesWithDefaults() {
        controller.addQueue();
        controller.addQueue();

        assertEquals(2, controller.getQueuesCount());
        DownloadQueue second = controller.getQueues().get(1);
        // New queues are named with the queue text and their number; the first is named MainQueue
        // instead, as the next test checks.
        assertEquals(text(R.string.DownloadManagerQueue) + " 2", second.name);
        assertFalse(second.schedule);
        // Defaults: no schedule, start 02:00 and stop 08:00 as minutes since midnight, all seven
        // weekday bits set, simultaneous 1.
        assertEquals(2 * 60, second.startTime);
        assertEquals(8 * 60, second.stopTime);
        assertEquals(0b1111111, second.dayOfWeek);
        assertEquals(1, second.simultaneous);
    }

    @Test
    public void getQueueReadsQueueOneAsMainAndAbsentAsNull() {
        controller.addQueue();

        assertEquals(text(R.string.MainQueue), controller.getQueue(1).name);
        assertEquals(text(R.string.MainQueue), controller.getQueues().get(0).name);
        assertTrue(controller.existQueue(1));
        // An absent id gives null, not an exception.
        assertNull(controller.getQueue(2));
        assertFalse(controller.existQueue(2));
    }

    @Test
    public void updateQueueSavesAndAnnounces() {
        controller.addQueue();
        controller.addQueue();
        List<Object[]> updated = observe(NotificationCenter.downloadQueueUpdated);

        DownloadQueue queue = controller.getQueue(2);
        queue.name = "Night";
        queue.stopWifi = true;
        queue.simultaneous = 3;
        controller.updateQueue(queue);

        DownloadQueue saved = controller.getQueue(2);
        assertEquals("Night", saved.name);
        assertTrue(saved.stopWifi);
        assertEquals(3, saved.simultaneous);
        // The update notification carries the queue id alone.
        assertArrayEquals(new Object[]{2}, updated.get(0));
    }

    @Test
    public void mainQueueSettingsKeepIdAndNameAndResetRestoresDefaults() {
        controller.addQueue();
        controller.addQueue();
        DownloadQueue main = controller.getQueue(1);
        main.schedule = true;
        main.startTime = 60;
        main.dayOfWeek = 0b11;
        controller.updateQueue(main);

        // Copies queue 1's settings into queue 2, which keeps its own id and name.
        controller.mainQueueSettings(controller.getQueue(2));
        DownloadQueue copied = controller.getQueue(2);
        assertEquals(2, copied.id);
        assertEquals(text(R.string.DownloadManagerQueue) + " 2", copied.name);
        assertTrue(copied.schedule);
        assertEquals(60, copied.startTime);
        assertEquals(0b11, copied.dayOfWeek);

        // Reset brings back the defaults the first test checks.
        controller.resetQueue(copied);
        DownloadQueue reset = controller.getQueue(2);
        assertFalse(reset.schedule);
        assertEquals(2 * 60, reset.startTime);
        assertEquals(0b1111111, reset.dayOfWeek);
    }

    @Test
    public void reorderQueuesSetsTheListOrder() {
        controller.addQueue();
        controller.addQueue();
        controller.addQueue();

        // The list given is the new order of getQueues, by queue id.
        controller.reorderQueues(new ArrayList<>(Arrays.asList(3, 1, 2)));

        List<Integer> ids = new ArrayList<>();
        for (DownloadQueue queue : controller.getQueues()) {
            ids.add(queue.id);
        }
        assertEquals(Arrays.asList(3, 1, 2), ids);
    }

    @Test
    public void removeQueueCancelsAlarmsDropsRowAndOnlyItsMessages() throws Exception {
        controller.addQueue();
        controller.addQueue();
        DownloadQueue queue = controller.getQueue(2);
        queue.schedule = true;
        controller.addSchedule(ApplicationLoader.applicationContext, queue);
        controller.addDownload(message(1, 10), 1);
        // The same message goes in both queues, so the removal can be seen to drop only queue 2's
        // copy.
        controller.addDownload(message(1, 10), 2);
        settle();
        List<Object[]> removed = observe(NotificationCenter.downloadQueueRemoved);
        List<Object[]> counts = observe(NotificationCenter.downloadsCountDidLoaded);

        controller.removeQueue(2);
        controller.getDownloadsCount(1);
        controller.getDownloadsCount(2);
        settle();

        // Only queue 2 was scheduled, so an empty alarm list means its two alarms were cancelled.
        assertTrue(alarms().isEmpty());
        assertFalse(controller.existQueue(2));
        assertArrayEquals(new Object[]{2}, removed.get(0));
        assertArrayEquals(new Object[]{1, 1}, counts.get(0));
        // Queue 1 keeps its message; queue 2 now counts 0.
        assertArrayEquals(new Object[]{2, 0}, counts.get(1));
    }

    @Test
    public void addScheduleSetsDailyStopAndStartAlarmsThatRemoveScheduleCancels() {
        controller.addQueue();
        DownloadQueue queue = controller.getQueue(1);
        queue.schedule = true;
        Context context = ApplicationLoader.applicationContext;

        controller.addSchedule(context, queue);

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        List<String> actions = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(DownloadManagerService.class.getName(), intent.getComponent().getClassName());
            // A resolvable intent shows the service is declared in the manifest, so the alarm can
            // start it.
            assertNotNull(context.getPackageManager().resolveService(intent, 0));
            assertEquals(1, intent.getIntExtra("queue_id", 0));
            actions.add(intent.getAction());
        }
        assertTrue(actions.containsAll(Arrays.asList("stopQueue", "startQueue")));

        // Removing by queue id cancels both alarms.
        controller.removeSchedule(context, 1);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void addScheduleRollsPassedTimesToTomorrowAndSkipsQueuesWithoutSchedule() {
        TimeZone timeZone = TimeZone.getDefault();
        try {
            // Local time is made 12:00:30 now, so that the cases below hold whenever the test runs.
            long now = System.currentTimeMillis();
            long sinceMidnight = 12 * HOUR + 30_000;
            // The offset added to UTC brings local time to sinceMidnight: if now is 09:15:00 UTC
            // (33,300,000 ms into the day), offset = 43,230,000 - 33,300,000 = 9,930,000 ms, and
            // local time is 12:00:30.
            TimeZone.setDefault(new SimpleTimeZone((int) (sinceMidnight - Math.floorMod(now, AlarmManager.INTERVAL_DAY)), "noon"));
            // Local midnight of today, the base of every expected trigger.
            long midnight = now - sinceMidnight;
            controller.addQueue();
            controller.addQueue();
            DownloadQueue queue = controller.getQueue(1);
            queue.schedule = true;
            // 12:00 is 30 seconds past, so the stop alarm rolls to tomorrow, while 13:00 is still
            // ahead today.
            queue.stopTime = 12 * 60;
            queue.startTime = 13 * 60;
            controller.addSchedule(ApplicationLoader.applicationContext, queue);
            queue = controller.getQueue(2);
            queue.schedule = true;
            // Queue 2's start stays at the default 02:00, also passed; only its stop time is
            // asserted.
            queue.stopTime = 11 * 60;
            controller.addSchedule(ApplicationLoader.applicationContext, queue);
            queue = controller.getQueue(1);
            queue.id = 3;
            queue.schedule = false;
            controller.addSchedule(ApplicationLoader.applicationContext, queue);

            // The unscheduled queue adds no alarm, so four remain: two for each scheduled queue.
            assertEquals(4, alarms().size());
            assertEquals(midnight + AlarmManager.INTERVAL_DAY + 12 * HOUR, trigger(1, "stopQueue"));
            assertEquals(midnight + 13 * HOUR, trigger(1, "startQueue"));
            assertEquals(midnight + AlarmManager.INTERVAL_DAY + 11 * HOUR, trigger(2, "stopQueue"));
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(timeZone);
        }
    }

    private static List<ScheduledAlarm> alarms() {
        // Robolectric records scheduled alarms, and its shadow lists those not cancelled.
        AlarmManager alarmManager = (AlarmManager) ApplicationLoader.applicationContext.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static long trigger(int queueId, String action) {
        for (ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("queue_id", 0) == queueId && action.equals(intent.getAction())) {
                return alarm.triggerAtTime;
            }
        }
        // No matching alarm fails the test, naming the action and the queue.
        throw new AssertionError("no " + action + " alarm for queue " + queueId);
    }
}
