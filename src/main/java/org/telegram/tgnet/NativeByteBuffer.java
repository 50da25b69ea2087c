package org.telegram.tgnet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A little-endian buffer for serialized TL objects, kept on the Java heap.
 */
public class NativeByteBuffer {

    private final ByteBuffer buffer;

    public NativeByteBuffer(int size) {
        this(new byte[size]);
    }

    /** Reads the given bytes from their start. */
    public NativeByteBuffer(byte[] bytes) {
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void writeInt32(int x) {
        buffer.putInt(x);
    }

    /** The length as int32, then the UTF-8 bytes. */
    public void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeInt32(bytes.length);
        buffer.put(bytes);
    }

    /** The bytes that writeString(s) writes. */
    public static int stringSize(String s) {
        return 4 + s.getBytes(StandardCharsets.UTF_8).length;
    }

    public int readInt32(boolean exception) {
        return canRead(4, exception) ? buffer.getInt() : 0;
    }

    public String readString(boolean exception) {
        int length = readInt32(exception);
        if (!canRead(length, exception)) {
            return "";
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Whether count more bytes can be read; when they can't, throws if exception is set. */
    private boolean canRead(int count, boolean exception) {
        if (count >= 0 && buffer.remaining() >= count) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("can't read " + count + " bytes, " + buffer.remaining() + " left");
        }
        return false;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /** Heap buffers need no pool: the garbage collector frees them. */
    public void reuse() {
    }
}
