/*
 * Wraps a TLRPC.Message for the app's screens; getId and getDialogId read the wrapped message, so
 * they throw NullPointerException when it was built from null.
 */
package org.telegram.messenger;

import java.util.HashMap;

import org.telegram.tgnet.TLRPC;

public class MessageObject {

    public TLRPC.Message messageOwner;

    public MessageObject(TLRPC.Message message, HashMap<Integer, TLRPC.User> users, boolean generateLayout) {
        messageOwner = message;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return messageOwner.dialog_id;
    }
}
