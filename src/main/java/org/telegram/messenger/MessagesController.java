/*
 * Keeps the users and chats seen so far in memory, in one shared instance made on the first
 * getInstance call. putUsers and putChats store each item under its id, so an item whose id is
 * already held replaces the older one.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;

public class MessagesController {

    private static MessagesController instance;

    /**
     * Concurrent maps let several threads put and read without an outer lock.
     */
    private final ConcurrentHashMap<Integer, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, TLRPC.Chat> chats = new ConcurrentHashMap<>();

    public static synchronized MessagesController getInstance() {
        if (instance == null) {
            instance = new MessagesController();
        }
        return instance;
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
        for (TLRPC.User user : users) {
            this.users.put(user.id, user);
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> chats, boolean fromCache) {
        for (TLRPC.Chat chat : chats) {
            this.chats.put(chat.id, chat);
        }
    }
}
