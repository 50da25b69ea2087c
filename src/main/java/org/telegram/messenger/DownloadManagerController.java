/*
 * Keeps download queues and the messages queued in them in two separate stores. Queue settings
 * live in a SQLite database reached through tDBHelper. Those methods run on the calling thread and
 * close the database before returning. Queued messages live in the download_manager_messages table
 * of the messages database and are touched only by tasks posted to the MessagesStorage storage
 * queue. Message operations report back by posting NotificationCenter events on the UI thread,
 * usually through a trailing getDownloadsCount call. A queue's id links everything: it is the
 * queue_id column of its messages, the request code of its alarms and the extra sent to
 * DownloadManagerService.
 */
package org.telegram.messenger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

/**
 * One shared instance is handed out by getInstance. It keeps no per-queue state, so every method
 * reads its data afresh from one of the two databases.
 */
public class DownloadManagerController {

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static DownloadManagerController instance;
    /**
     * Helper for the queue-settings database. Each queue method opens a database through it and
     * closes that database before returning.
     */
    private TelegraphSQLiteOpenHelper tDBHelper;

    /**
     * Uses ApplicationLoader.applicationContext, so that context must be set before the first
     * getInstance call.
     */
    DownloadManagerController() {
        tDBHelper = TelegraphSQLiteOpenHelper.getInstance(ApplicationLoader.applicationContext);
    }

    public static DownloadManagerController getInstance() {
        if (instance == null) {
            instance = new DownloadManagerController();
        }
        return instance;
    }

    /**
     * Builds MessageObjects from a message response off the UI thread, indexing users by id first
     * so each object can resolve its users. On the UI thread it stores the users and chats in
     * MessagesController and then posts downloadsDidLoaded with the objects, queue id and count.
     */
    private void processLoadedDownloads(final TLRPC.messages_Messages messagesRes, final int queueId, final int count) {

        // If a user id appears twice, the later entry in the list wins.
        HashMap<Integer, TLRPC.User> tmpUsers = new HashMap<>();
        for (int i = 0; i < messagesRes.users.size(); i++) {
            TLRPC.User user = messagesRes.users.get(i);
            tmpUsers.put(user.id, user);
        }

        final ArrayList<MessageObject> objects = new ArrayList<>();
        for (int i = 0; i < messagesRes.messages.size(); i++) {
            objects.add(new MessageObject(messagesRes.messages.get(i), tmpUsers, true));
        }

        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                MessagesController.getInstance().putUsers(messagesRes.users, true);
                MessagesController.getInstance().putChats(messagesRes.chats, true);

                // Posted after putUsers and putChats, so listeners already find the referenced
                // users and chats cached.
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.downloadsDidLoaded, objects, queueId, count);
            }
        });
    }

    /**
     * Queues one message after a duplicate check and a capacity check, with every database step on
     * the storage queue and each outcome shown as a toast. A message whose messageOwner is null
     * returns at once because there is nothing to serialize.
     */
    public void addDownload(final MessageObject message, final int queueId) {
        if (message.messageOwner == null) {
            return;
        }

        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = MessagesStorage.getInstance().getDatabase();
                SQLiteCursor cursor = null;
                SQLitePreparedStatement state = null;
                try {
                    // A row is identified by queue, dialog and message id together, so the same
                    // message can sit in several queues at once.
                    cursor = database.queryFinalized(String.format(Locale.US,"SELECT mid FROM download_manager_messages WHERE queue_id = %d AND uid = %d AND mid = %d", queueId, message.getDialogId(), message.getId()));
                    // Already in this queue: only an error toast follows, with no write and no
                    // count refresh.
                    if (cursor.next()) {
                        Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString("DownloadManagerAddError", R.string.DownloadManagerAddError), Toast.LENGTH_LONG).show();
                        cursor.dispose();
                        cursor = null;
                    } else {
                        cursor.dispose();
                        cursor = null;

                        // The count runs only after the duplicate check, so a duplicate gets the
                        // duplicate error even when the queue is full.
                        cursor = database.queryFinalized(String.format(Locale.US,"SELECT COUNT(mid) FROM download_manager_messages WHERE queue_id = %d", queueId));
                        // A queue holds at most 200 messages. With 200 rows present the insert is
                        // refused; with 199 it goes ahead and the queue reaches 200.
                        if (cursor.next() && cursor.intValue(0) >= 200) {
                            Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString("DownloadManagerQueueFull", R.string.DownloadManagerQueueFull), Toast.LENGTH_LONG).show();
                            cursor.dispose();
                            cursor = null;
                            if (state != null) {
                                state.dispose();
                                state = null;
                            }
                        } else {
                            cursor.dispose();
                            cursor = null;

                            // Columns in table order: message id, dialog id, queue id, the current
                            // time from ConnectionsManager, and the serialized message.
                            // loadDownloads later reads that time back as the message date and
                            // sorts by it.
                            state = database.executeFast("REPLACE INTO download_manager_messages VALUES(?, ?, ?, ?, ?)");

                            state.bindInteger(1, message.getId());
                            state.bindLong(2, message.getDialogId());
                            state.bindInteger(3, queueId);
                            state.bindInteger(4, ConnectionsManager.getInstance().getCurrentTime());

                            // The buffer is sized with getObjectSize so the serialized message
                            // fits. It is handed back with reuse only after step has written the
                            // row.
                            NativeByteBuffer data = new NativeByteBuffer(message.messageOwner.getObjectSize());
                            message.messageOwner.serializeToStream(data);
                            state.bindByteBuffer(5, data);

                            state.step();
                            data.reuse();

                            if (state != null) {
                                state.dispose();
                                state = null;
                            }

                            // Posts a separate storage-queue task, so the count notification
                            // arrives after this task has finished.
                            getDownloadsCount(queueId);
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    StringBuilder addText = new StringBuilder();
                                    addText.append(LocaleController.getString("DownloadManagerAdded", R.string.DownloadManagerAdded));
                                    // When only one queue exists, a hint about queues is appended
                                    // to the success text.
                                    if (getQueuesCount() == 1) {
                                        addText.append("\n");
                                        addText.append(LocaleController.getString("DownloadManagerQueueInfo", R.string.DownloadManagerQueueInfo));
                                    }
                                    Toast.makeText(ApplicationLoader.applicationContext, addText.toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    // Any failure is only logged. The user sees no toast and the count is not
                    // refreshed.
                    FileLog.e(e);
                    if (state != null) {
                        state.dispose();
                    }
                    if (cursor != null) {
                        cursor.dispose();
                    }
                }
            }
        });
    }

    /**
     * Batch form of addDownload that skips messages already in the queue and sums the outcomes
     * into one toast. A message whose lookup, serialization or insert throws is logged and counted
     * neither as added nor as existing.
     */
    public void addDownloads(final ArrayList<MessageObject> messages, final int queueId) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = MessagesStorage.getInstance().getDatabase();
                SQLiteCursor cursor = null;
                SQLitePreparedStatement state = null;
                int added = 0, alreadyExist = 0;
                // Each message has its own try, so one failure does not stop the remaining
                // messages.
                for (MessageObject message : messages) {
                    try {
                        cursor = database.queryFinalized(String.format(Locale.US,"SELECT mid FROM download_manager_messages WHERE queue_id = %d AND uid = %d AND mid = %d", queueId, message.getDialogId(), message.getId()));
                        if (cursor.next()) {
                            alreadyExist++;
                        } else {
                            state = database.executeFast("REPLACE INTO download_manager_messages VALUES(?, ?, ?, ?, ?)");

                            state.bindInteger(1, message.getId());
                            state.bindLong(2, message.getDialogId());
                            state.bindInteger(3, queueId);
                            state.bindInteger(4, ConnectionsManager.getInstance().getCurrentTime());

                            NativeByteBuffer data = new NativeByteBuffer(message.messageOwner.getObjectSize());
                            message.messageOwner.serializeToStream(data);
                            state.bindByteBuffer(5, data);

                            state.step();
                            data.reuse();
                            added++;
                        }

                        // Both handles are released on every pass because the next message
                        // reassigns them.
                        if (state != null) {
                            state.dispose();
                            state = null;
                        }
                        if (cursor != null) {
                            cursor.dispose();
                            cursor = null;
                        }
                    } catch (Throwable e) {
                        FileLog.e(e);
                        if (state != null) {
                            state.dispose();
                            state = null;
                        }
                        if (cursor != null) {
                            cursor.dispose();
                            cursor = null;
                        }
                    }
                }
                // Queued behind this task on the storage queue, so the count includes every insert
                // made above.
                getDownloadsCount(queueId);

                // Copied into finals so the anonymous UI runnable can read them.
                final int addedFinal = added;
                final int messagesSize = messages.size();
                final int existFinal = alreadyExist;
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder addText = new StringBuilder();
                        // When nothing was added a fixed message is shown; otherwise the added
                        // count is formatted into the text.
                        if (addedFinal == 0) {
                            addText.append(LocaleController.getString("DownloadManagerAddZero", R.string.DownloadManagerAddZero));
                        } else {
                            addText.append(LocaleController.formatString("DownloadManagerAddMulti", R.string.DownloadManagerAddMulti, addedFinal));
                        }
                        if (existFinal > 0) {
                            addText.append("\n");
                            addText.append(LocaleController.formatString("DownloadManagerAlreadyExist", R.string.DownloadManagerAlreadyExist, existFinal));
                        }
                        // Any message that was neither added nor already present adds the
                        // queue-full line. For example, 5 messages with 1 existing and 3 added
                        // give 3 != 4, so the line is shown.
                        if (addedFinal != (messagesSize - existFinal)) {
                            addText.append("\n");
                            addText.append(LocaleController.getString("DownloadManagerQueueFull", R.string.DownloadManagerQueueFull));
                        }
                        if (getQueuesCount() == 1) {
                            addText.append("\n");
                            addText.append(LocaleController.getString("DownloadManagerQueueInfo", R.string.DownloadManagerQueueInfo));
                        }
                        Toast.makeText(ApplicationLoader.applicationContext, addText.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Inserts a queue row with default settings, numbered from the current row count rather than
     * from existing ids.
     */
    public void addQueue() {
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM download_manager_queue", null);
        int totalQueues = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // One more than the current count: with 2 queues stored, the new queue is named
                // with 3 and gets ordering 3.
                totalQueues = cursor.getInt(0) + 1;
            }
            cursor.close();
            cursor = null;
        }

        ContentValues cv = new ContentValues();
        cv.put("name", LocaleController.getString("DownloadManagerQueue", R.string.DownloadManagerQueue) + " " + totalQueues);
        // Booleans go into the database as 1 or 0; getQueue and getQueues read only 1 as true.
        cv.put("schedule", false);
        // times are minutes since midnight
        cv.put("start_time", 2 * 60);
        cv.put("stop_time", 8 * 60);
        cv.put("start_wifi", false);
        cv.put("stop_wifi", false);
        cv.put("start_data", false);
        cv.put("stop_data", false);
        // one bit per weekday, all days enabled
        cv.put("day_of_week", 0b1111111);
        // These defaults match the values resetQueue writes back.
        cv.put("simultaneous", 1);
        // reorderQueues writes orderings 0 to n-1, so a value of n+1 sorts the new queue last in
        // getQueues.
        cv.put("ordering", totalQueues);
        db.insert("download_manager_queue", null, cv);
        db.close();
    }

    /**
     * For a scheduled queue, registers two daily repeating wake-up alarms, stop first and then
     * start. When schedule is false it does nothing, and any alarms already registered stay in
     * place. dayOfWeek is not consulted. Both PendingIntents share request code queue.id and
     * differ only in their action, which keeps them apart; removeSchedule rebuilds the same pair
     * to cancel them.
     */
    public void addSchedule(Context context, DownloadQueue queue) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DownloadManagerService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("queue_id", queue.id);
        i.putExtras(bundle);
        if (queue.schedule) {
            i.setAction("stopQueue");
            // stopTime is minutes since midnight: 510 gives hour 8 and minute 30.
            int hour = queue.stopTime/60;
            int minutes = queue.stopTime%60;
            Calendar calendar = Calendar.getInstance();
            // If that clock time has already passed today, or is the current minute, the first
            // firing moves to tomorrow. For example, at 09:15 a stop time of 08:30 first fires
            // tomorrow at 08:30. The day is added before hour and minute are set, so the date
            // rolls over month and year ends correctly.
            if (hour < calendar.get(Calendar.HOUR_OF_DAY) || (hour == calendar.get(Calendar.HOUR_OF_DAY) && minutes <= calendar.get(Calendar.MINUTE))) {
                calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
            }
            // Seconds and milliseconds are zeroed so the alarm fires exactly on the minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            // A copy, as i changes below and a PendingIntent may keep the Intent it was given.
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getService(context, queue.id, new Intent(i), PendingIntent.FLAG_UPDATE_CURRENT));

            // Same component, extras and request code, but a different action, so this
            // PendingIntent does not replace the stop alarm.
            i.setAction("startQueue");
            hour = queue.startTime/60;
            minutes = queue.startTime%60;
            // A fresh Calendar, because the previous one has already been moved to the stop time.
            calendar = Calendar.getInstance();
            if (hour < calendar.get(Calendar.HOUR_OF_DAY) || (hour == calendar.get(Calendar.HOUR_OF_DAY) && minutes <= calendar.get(Calendar.MINUTE))) {
                calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
            }
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getService(context, queue.id, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Deletes every queued message of one queue on the storage queue.
     */
    public void clearDownloads(final int queueId) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLitePreparedStatement state = null;
                try {
                    state = MessagesStorage.getInstance().getDatabase().executeFast("DELETE FROM download_manager_messages WHERE queue_id = ?");
                    state.bindInteger(1, queueId);
                    state.step();
                } catch (Throwable e) {
                    FileLog.e(e);
                } finally {
                    if (state != null) {
                        state.dispose();
                    }
                    // The count is refreshed inside finally, so listeners get a new total even
                    // when the delete threw.
                    getDownloadsCount(queueId);
                }

            }
        });
    }

    /**
     * Deletes the given messages from one queue, grouping message ids by dialog so each dialog
     * needs one DELETE with an IN list. For example, messages 5 and 7 in dialog 100 and message 9
     * in dialog 200 give two statements. An empty list deletes nothing but still refreshes the
     * count.
     */
    public void clearDownloads(final int queueId, final ArrayList<MessageObject> messages) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                HashMap<Long, ArrayList<Integer>> ids = new HashMap<>();
                for (MessageObject message : messages) {
                    ArrayList<Integer> messagesIds = ids.get(message.getDialogId());
                    if (messagesIds == null) {
                        messagesIds = new ArrayList<>();
                        ids.put(message.getDialogId(), messagesIds);
                    }
                    messagesIds.add(message.getId());
                }
                SQLiteDatabase database = MessagesStorage.getInstance().getDatabase();
                SQLitePreparedStatement state = null;
                // Each dialog has its own try, so a failure for one dialog leaves the deletes for
                // the other dialogs in place.
                for (long did : ids.keySet()) {
                    try {
                        // Message ids are joined into the SQL text, while queue and dialog are
                        // bound as parameters.
                        state = database.executeFast("DELETE FROM download_manager_messages WHERE queue_id = ? AND uid = ? AND mid IN ("+TextUtils.join(",", ids.get(did))+")");
                        state.bindInteger(1, queueId);
                        state.bindLong(2, did);
                        state.step();

                        if (state != null) {
                            state.dispose();
                            state = null;
                        }
                    } catch (Throwable e) {
                        FileLog.e(e);
                        if (state != null) {
                            state.dispose();
                            state = null;
                        }
                    }
                }
                // Runs after every dialog has been processed, so the posted count reflects all of
                // the deletes.
                getDownloadsCount(queueId);
            }
        });
    }

    /**
     * True when a settings row with this id exists; the database is closed on both return paths.
     */
    public boolean existQueue(int queueId) {
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getReadableDatabase();
        Cursor cursor = db.query("download_manager_queue", new String[]{"id"}, "id = ?", new String[]{""+queueId}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return true;
            }
            cursor.close();
        }
        db.close();
        return false;
    }

    /**
     * Counts one queue's rows on the storage queue and posts downloadsCountDidLoaded with the
     * queue id and count on the UI thread. If the query throws, the posted count is 0, the same as
     * for an empty queue.
     */
    public void getDownloadsCount(final int queueId) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteCursor cursor = null;
                int count = 0;
                try {
                    cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US,"SELECT COUNT(mid) FROM download_manager_messages WHERE queue_id = %d", queueId));
                    if (cursor.next()) {
                        count = cursor.intValue(0);
                    }
                    if (cursor != null) {
                        cursor.dispose();
                        cursor = null;
                    }
                } catch (Throwable e) {
                    FileLog.e(e);
                    if (cursor != null) {
                        cursor.dispose();
                        cursor = null;
                    }
                }
                final int size = count;
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.downloadsCountDidLoaded, queueId, size);
                    }
                });
            }
        });
    }

    /**
     * Reads one queue's settings, or returns null when no row has this id. Queue 1 always takes
     * the localized main-queue name in place of its stored name, and downloads is set to 0 because
     * no count is read here.
     */
    public DownloadQueue getQueue(int id) {
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getReadableDatabase();
        Cursor cursor =  db.query("download_manager_queue", new String[]{"name", "schedule", "start_time", "stop_time", "start_wifi", "stop_wifi", "start_data", "stop_data", "day_of_week", "simultaneous"},
                "id = ?", new String[]{""+id}, null, null, null);
        DownloadQueue queue = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // For each boolean column, only a stored value of 1 maps to true.
                queue = new DownloadQueue(id, (id == 1) ? LocaleController.getString("MainQueue", R.string.MainQueue) : cursor.getString(cursor.getColumnIndex("name")), (cursor.getInt(cursor.getColumnIndex("schedule")) == 1),
                        cursor.getInt(cursor.getColumnIndex("start_time")), cursor.getInt(cursor.getColumnIndex("stop_time")), (cursor.getInt(cursor.getColumnIndex("start_wifi")) == 1),
                        (cursor.getInt(cursor.getColumnIndex("stop_wifi")) == 1), (cursor.getInt(cursor.getColumnIndex("start_data")) == 1), (cursor.getInt(cursor.getColumnIndex("stop_data")) == 1),
                        cursor.getInt(cursor.getColumnIndex("day_of_week")), cursor.getInt(cursor.getColumnIndex("simultaneous")), 0);
            }
            cursor.close();
        }
        db.close();
        return queue;
    }

    /**
     * Returns every queue sorted by ordering, built the same way as getQueue. An empty table gives
     * an empty list rather than null.
     */
    public ArrayList<DownloadQueue> getQueues() {
        ArrayList<DownloadQueue> queues = new ArrayList<>();
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getReadableDatabase();
        Cursor cursor =  db.query("download_manager_queue", new String[]{"id", "name", "schedule", "start_time", "stop_time", "start_wifi", "stop_wifi", "start_data", "stop_data", "day_of_week", "simultaneous"},
                null, null, null, null, "ordering ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    queues.add(new DownloadQueue(id, (id == 1) ? LocaleController.getString("MainQueue", R.string.MainQueue) : cursor.getString(cursor.getColumnIndex("name")), (cursor.getInt(cursor.getColumnIndex("schedule")) == 1),
                            cursor.getInt(cursor.getColumnIndex("start_time")), cursor.getInt(cursor.getColumnIndex("stop_time")), (cursor.getInt(cursor.getColumnIndex("start_wifi")) == 1),
                            (cursor.getInt(cursor.getColumnIndex("stop_wifi")) == 1), (cursor.getInt(cursor.getColumnIndex("start_data")) == 1), (cursor.getInt(cursor.getColumnIndex("stop_data")) == 1),
                            cursor.getInt(cursor.getColumnIndex("day_of_week")), cursor.getInt(cursor.getColumnIndex("simultaneous")), 0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return queues;
    }

    /**
     * Counts queues by fetching the rows and taking the cursor's row count; the column list and
     * sort order do not change the result.
     */
    public int getQueuesCount() {
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getReadableDatabase();
        Cursor cursor =  db.query("download_manager_queue", new String[]{"id", "name", "schedule", "start_time", "stop_time", "start_wifi", "stop_wifi", "start_data", "stop_data", "day_of_week", "simultaneous"},
                null, null, null, null, "ordering ASC");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Reads all queued messages of a queue, newest-added first, and posts downloadsDidLoaded on
     * the UI thread. The last argument is 0 when type is 1 and -1 for any other type;
     * processLoadedDownloads passes its count in that same position.
     */
    public void loadDownloads(final int type, final int queueId) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteCursor cursor = null;
                try {
                    cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT data, mid, uid, date FROM download_manager_messages WHERE queue_id = %d ORDER BY date DESC", queueId));

                    final ArrayList<MessageObject> objects = new ArrayList<>();

                    while (cursor.next()) {
                        NativeByteBuffer data = cursor.byteBufferValue(0);
                        // Rows without a data blob are skipped.
                        if (data != null) {
                            // The leading int32 selects the TL constructor used to parse the rest
                            // of the blob.
                            TLRPC.Message message = TLRPC.Message.TLdeserialize(data, data.readInt32(false), false);
                            message.readAttachPath(data, UserConfig.getClientUserId());
                            data.reuse();
                            // Message id, dialog and date come from the row columns and override
                            // the serialized values, so date becomes the time the message was
                            // queued.
                            message.id = cursor.intValue(1);
                            message.dialog_id = cursor.longValue(2);
                            message.date = cursor.intValue(3);
                            // No user map is passed here, unlike in processLoadedDownloads.
                            objects.add(new MessageObject(message, null, false));
                        }
                    }
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.downloadsDidLoaded, objects, queueId, type == 1 ? 0 : -1);
                        }
                    });
                } catch (Throwable e) {
                    FileLog.e(e);
                } finally {
                    // Releases the cursor whether or not the read succeeded; on failure no
                    // notification is posted.
                    if (cursor != null) {
                        cursor.dispose();
                    }
                }
            }
        });
    }

    /**
     * Copies the settings of queue 1 into the given object, keeping its own id and name. It then
     * saves the object through updateQueue under queue.id, which also posts downloadQueueUpdated.
     * If no row 1 exists, the object is saved unchanged.
     */
    public DownloadQueue mainQueueSettings(final DownloadQueue queue) {
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getReadableDatabase();
        Cursor cursor =  db.query("download_manager_queue", new String[]{"name", "schedule", "start_time", "stop_time", "start_wifi", "stop_wifi", "start_data", "stop_data", "day_of_week", "simultaneous"},
                "id = 1", null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                queue.schedule = cursor.getInt(cursor.getColumnIndex("schedule")) == 1;
                queue.dayOfWeek = cursor.getInt(cursor.getColumnIndex("day_of_week"));
                queue.startTime = cursor.getInt(cursor.getColumnIndex("start_time"));
                queue.stopTime = cursor.getInt(cursor.getColumnIndex("stop_time"));
                queue.startWifi = cursor.getInt(cursor.getColumnIndex("start_wifi")) == 1;
                queue.stopWifi = cursor.getInt(cursor.getColumnIndex("stop_wifi")) == 1;
                queue.startData = cursor.getInt(cursor.getColumnIndex("start_data")) == 1;
                queue.stopData = cursor.getInt(cursor.getColumnIndex("stop_data")) == 1;
                queue.simultaneous = cursor.getInt(cursor.getColumnIndex("simultaneous"));
            }
            cursor.close();
        }
        db.close();
        updateQueue(queue);
        return queue;
    }

    /**
     * Deletes one message from one queue, matched on queue, dialog and message id. Like
     * clearDownloads, it refreshes the count in finally.
     */
    public void removeDownload(final int queueId, final MessageObject message) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLitePreparedStatement state = null;
                try {
                    state = MessagesStorage.getInstance().getDatabase().executeFast("DELETE FROM download_manager_messages WHERE queue_id = ? AND uid = ? AND mid = ?");
                    state.bindInteger(1, queueId);
                    state.bindLong(2, message.getDialogId());
                    state.bindInteger(3, message.getId());
                    state.step();
                } catch (Throwable e) {
                    FileLog.e(e);
                } finally {
                    if (state != null) {
                        state.dispose();
                    }
                    getDownloadsCount(queueId);
                }
            }
        });
    }

    /**
     * Cancels the queue's alarms, deletes its settings row on the calling thread, and queues the
     * deletion of its messages on the storage queue. It then posts downloadQueueRemoved right
     * away, so listeners can receive it before the messages are gone. No downloadsCountDidLoaded
     * is posted.
     */
    public void removeQueue(final int queueId) {
        // Uses the application context because this method is given no context.
        DownloadManagerController.getInstance().removeSchedule(ApplicationLoader.applicationContext, queueId);
        final android.database.sqlite.SQLiteDatabase db = tDBHelper.getWritableDatabase();
        // Deleting an id with no row changes nothing, and the later steps still run.
        db.delete("download_manager_queue", "id = ?", new String[]{""+queueId});
        db.close();
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLitePreparedStatement state = null;
                try {
                    state = MessagesStorage.getInstance().getDatabase().executeFast("DELETE FROM download_manager_messages WHERE queue_id = ?");
                    state.bindInteger(1, queueId);
                    state.step();
                } catch (Throwable e) {
                    FileLog.e(e);
                } finally {
                    if (state != null) {
                        state.dispose();
                    }
                }
            }
        });

        NotificationCenter.getInstance().postNotificationName(NotificationCenter.downloadQueueRemoved, queueId);
    }

    /**
     * Rebuilds intents that match addSchedule's: same service, request code and action. Alarm
     * cancellation matches on these and ignores extras, so both alarms of the queue are cancelled.
     * For a queue with no alarms it has no effect.
     */
    public void removeSchedule(Context context, int queueId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, DownloadManagerService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("queue_id", queueId);
        i.putExtras(bundle);
        i.setAction("startQueue");
        am.cancel(PendingIntent.getService(context, queueId, i, PendingIntent.FLAG_UPDATE_CURRENT));

        i.setAction("stopQueue");
        am.cancel(PendingIntent.getService(context, queueId, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Writes each queue's list position as its ordering. For example, [3, 1, 2] gives queue 3
     * ordering 0, queue 1 ordering 1 and queue 2 ordering 2. Queues missing from the list keep
     * their old ordering, and an id with no row updates nothing.
     */
    public void reorderQueues(ArrayList<Integer> queues) {
        android.database.sqlite.SQLiteDatabase db = tDBHelper.getWritableDatabase();
        for (int a = 0; a < queues.size(); a++) {
            ContentValues cv = new ContentValues();
            cv.put("ordering", a);
            db.update("download_manager_queue", cv, "id = ?", new String[]{String.valueOf(queues.get(a))});
        }
        db.close();
    }

    /**
     * Restores the defaults addQueue writes while keeping id and name, saves them through
     * updateQueue, and returns the same object.
     */
    public DownloadQueue resetQueue(DownloadQueue queue) {
        queue.schedule = false;
        queue.dayOfWeek = 0b1111111;
        queue.startTime = 2 * 60;
        queue.stopTime = 8 * 60;
        queue.startWifi = false;
        queue.stopWifi = false;
        queue.startData = false;
        queue.stopData = false;
        queue.simultaneous = 1;
        updateQueue(queue);
        return queue;
    }

    /**
     * Overwrites every settings column of the row whose id equals queue.id, then posts
     * downloadQueueUpdated. ordering and downloads are not written. An unknown id matches no row
     * and nothing is inserted, but the notification is still posted.
     */
    public void updateQueue(DownloadQueue queue) {
        ContentValues cv = new ContentValues();
        // Writing id leaves it at the value it already has, because the update matches on that
        // same id.
        cv.put("id", queue.id);
        cv.put("name", queue.name);
        cv.put("schedule", queue.schedule);
        cv.put("start_time", queue.startTime);
        cv.put("stop_time", queue.stopTime);
        cv.put("start_wifi", queue.startWifi);
        cv.put("stop_wifi", queue.stopWifi);
        cv.put("start_data", queue.startData);
        cv.put("stop_data", queue.stopData);
        cv.put("day_of_week", queue.dayOfWeek);
        cv.put("simultaneous", queue.simultaneous);

        android.database.sqlite.SQLiteDatabase db = tDBHelper.getWritableDatabase();
        db.update("download_manager_queue", cv, "id = ?", new String[]{""+queue.id});
        db.close();

        NotificationCenter.getInstance().postNotificationName(NotificationCenter.downloadQueueUpdated, queue.id);
    }

    /**
     * Holder for one queue's settings as stored in download_manager_queue. startTime and stopTime
     * are minutes since midnight. downloads has no column and is 0 from getQueue and getQueues.
     */
    public static class DownloadQueue {
        public int id;
        public String name;
        public boolean schedule;
        public int startTime;
        public int stopTime;
        public boolean startWifi;
        public boolean stopWifi;
        public boolean startData;
        public boolean stopData;
        /**
         * 0b1111111 (127) is the default this class writes, in addQueue and in resetQueue.
         */
        public int dayOfWeek;
        public int simultaneous;
        public int downloads;

        /**
         * Arguments are id, name, schedule, start and stop minutes, the start and stop wifi flags,
         * the start and stop data flags, the day mask, simultaneous, and downloads.
         */
        public DownloadQueue(int i, String n, boolean sh, int startT, int stopT, boolean startW, boolean stopW, boolean startD, boolean stopD, int week, int sim, int dl) {
            id = i;
            name = n;
            schedule = sh;
            startWifi = startW;
            stopWifi = stopW;
            startData = startD;
            stopData = stopD;
            startTime = startT;
            stopTime = stopT;
            dayOfWeek = week;
            simultaneous = sim;
            downloads = dl;
        }
    }
}
