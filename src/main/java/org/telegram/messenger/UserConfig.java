package org.telegram.messenger;

public class UserConfig {

    /** The signed-in user's id, set by signing in (not part of this code); 0 while nobody is. */
    public static int clientUserId;

    public static int getClientUserId() {
        return clientUserId;
    }
}
