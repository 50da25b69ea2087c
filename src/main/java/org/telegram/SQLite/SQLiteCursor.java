/*
 * Reads query results row by row over an Android Cursor: the cursor starts before the first row,
 * so next must return true before any value is read, and dispose closes it when done.
 */
package org.telegram.SQLite;

import android.database.Cursor;

import org.telegram.tgnet.NativeByteBuffer;

public class SQLiteCursor {

    private final Cursor cursor;

    SQLiteCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean next() {
        return cursor.moveToNext();
    }

    public int intValue(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    public long longValue(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    /** A buffer to read the column's bytes from, or null for a NULL column. */
    public NativeByteBuffer byteBufferValue(int columnIndex) {
        // Blob bytes are wrapped for reading from their start.
        return cursor.isNull(columnIndex) ? null : new NativeByteBuffer(cursor.getBlob(columnIndex));
    }

    public void dispose() {
        cursor.close();
    }
}
