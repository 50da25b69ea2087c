/*
 * Opens messages.db in the app's files folder once per process, through getInstance, and creates
 * the download_manager_messages table if it is absent. Callers reach the database with getDatabase
 * and a single background thread with getStorageQueue, whose tasks run one at a time in posting
 * order.
 */
package org.telegram.messenger;

import java.io.File;

import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLitePreparedStatement;

public class MessagesStorage {

    private static MessagesStorage instance;

    private final DispatchQueue storageQueue = new DispatchQueue("storageQueue");
    private final SQLiteDatabase database;

    public static synchronized MessagesStorage getInstance() {
        if (instance == null) {
            instance = new MessagesStorage();
        }
        return instance;
    }

    private MessagesStorage() {
        database = new SQLiteDatabase(new File(ApplicationLoader.applicationContext.getFilesDir(), "messages.db").getPath());
        // Column order matters: DownloadManagerController inserts with a positional VALUES list.
        SQLitePreparedStatement state = database.executeFast("CREATE TABLE IF NOT EXISTS download_manager_messages(mid INTEGER, uid INTEGER, queue_id INTEGER, date INTEGER, data BLOB, "
                + "PRIMARY KEY (mid, uid, queue_id))");
        // The key (mid, uid, queue_id) lets one message sit in several queues, but only once in
        // each.
        state.step();
        state.dispose();
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
