/*
 * Opens telegraph.db through one shared helper built on the application context, so it holds no
 * shorter-lived Context.
 */
package org.telegram.messenger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TelegraphSQLiteOpenHelper extends SQLiteOpenHelper {

    private static TelegraphSQLiteOpenHelper instance;

    public static synchronized TelegraphSQLiteOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TelegraphSQLiteOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    private TelegraphSQLiteOpenHelper(Context context) {
        super(context, "telegraph.db", null, 1);
    }

    /**
     * SQLiteOpenHelper runs onCreate only when the file is new, so the table is made once; id
     * INTEGER PRIMARY KEY is SQLite's row id.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // times are minutes since midnight, day_of_week one bit per weekday, flags 1 or 0
        db.execSQL("CREATE TABLE download_manager_queue (id INTEGER PRIMARY KEY, name TEXT, schedule INTEGER, start_time INTEGER, stop_time INTEGER, "
                + "start_wifi INTEGER, stop_wifi INTEGER, start_data INTEGER, stop_data INTEGER, day_of_week INTEGER, simultaneous INTEGER, ordering INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
