/*
 * Gives the clock as unix seconds through one shared instance.
 */
package org.telegram.tgnet;

public class ConnectionsManager {

    private static ConnectionsManager instance;

    public static synchronized ConnectionsManager getInstance() {
        if (instance == null) {
            instance = new ConnectionsManager();
        }
        return instance;
    }

    /** The current time in unix seconds. */
    public int getCurrentTime() {
        // Division truncates: 1999 ms gives 1, so the value holds for a whole second.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
