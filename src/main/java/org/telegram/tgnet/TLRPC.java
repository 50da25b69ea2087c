/*
 * Holds the TL types used here and the binary form of a message: TL_message.serializeToStream
 * writes its constructor, id, date and attachPath little-endian, and getObjectSize gives the bytes
 * this needs. Reading goes the other way: the caller reads the constructor, TLdeserialize picks
 * the class and reads id and date, and readAttachPath then reads the path.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {

    public static class User {
        public int id;
    }

    public static class Chat {
        public int id;
    }

    public static class messages_Messages {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class Message {
        public int id;
        /** Local: not serialized, the row or the chat that holds the message gives it. */
        public long dialog_id;
        public int date;
        /** The local path of the file this message sends; written after the message's own fields. */
        public String attachPath = "";

        /**
         * An unknown constructor throws when exception is set, and otherwise gives null without
         * reading.
         */
        public static Message TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            Message result = null;
            if (constructor == TL_message.constructor) {
                result = new TL_message();
            }
            if (result == null && exception) {
                throw new RuntimeException(String.format("can't parse magic %x in Message", constructor));
            }
            if (result != null) {
                result.readParams(stream, exception);
            }
            return result;
        }

        public void readParams(NativeByteBuffer stream, boolean exception) {
        }

        public void serializeToStream(NativeByteBuffer stream) {
        }

        /** The bytes that serializeToStream writes. */
        public int getObjectSize() {
            return 0;
        }

        /**
         * Called after TLdeserialize, since the path follows id and date in the stream; a short
         * stream gives an empty string rather than an exception.
         */
        public void readAttachPath(NativeByteBuffer stream, int currentUserId) {
            attachPath = stream.readString(false);
        }
    }

    public static class TL_message extends Message {
        public static final int constructor = 0x5d3a7f21;

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt32(exception);
            date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt32(date);
            stream.writeString(attachPath);
        }

        @Override
        public int getObjectSize() {
            // Constructor, id and date take 4 bytes each, then the string: with attachPath
            // /files/photo.jpg, 12 + 4 + 16 = 32.
            return 4 + 4 + 4 + NativeByteBuffer.stringSize(attachPath);
        }
    }
}
