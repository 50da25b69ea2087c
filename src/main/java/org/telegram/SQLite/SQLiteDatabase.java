package org.telegram.SQLite;

/**
 * The app's message database, over Android's own SQLite. Errors are thrown as
 * android.database.SQLException.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(String fileName) {
        database = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(fileName, null);
    }

    public SQLiteCursor queryFinalized(String sql) {
        return new SQLiteCursor(database.rawQuery(sql, null));
    }

    public SQLitePreparedStatement executeFast(String sql) {
        return new SQLitePreparedStatement(database.compileStatement(sql));
    }
}
