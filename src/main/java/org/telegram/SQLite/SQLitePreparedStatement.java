/*
 * Runs one compiled SQL statement: values are bound to its placeholders by index, counted from 1
 * as in SQLite, then step executes it and dispose closes it.
 */
package org.telegram.SQLite;

import android.database.sqlite.SQLiteStatement;

import org.telegram.tgnet.NativeByteBuffer;

public class SQLitePreparedStatement {

    private final SQLiteStatement statement;

    SQLitePreparedStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindInteger(int index, int value) {
        // SQLite stores integers as 64 bits, so the int is widened to long.
        statement.bindLong(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    /** Binds the bytes written to the buffer so far. */
    public void bindByteBuffer(int index, NativeByteBuffer buffer) {
        statement.bindBlob(index, buffer.toByteArray());
    }

    public void step() {
        statement.execute();
    }

    public void dispose() {
        statement.close();
    }
}
