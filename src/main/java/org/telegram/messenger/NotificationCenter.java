/*
 * Lets code subscribe to numbered events and broadcast them with arguments, through one shared
 * instance. Observers are listed per id; adding one twice keeps a single entry, and removing an
 * unknown one does nothing. A post calls each observer listed at that moment, in order of adding,
 * on the posting thread, so a post from a background thread reaches observers there.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

    public static final int downloadsDidLoaded = 1;
    public static final int downloadsCountDidLoaded = 2;
    public static final int downloadQueueUpdated = 3;
    public static final int downloadQueueRemoved = 4;

    private static NotificationCenter instance;

    private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> list;
        synchronized (this) {
            // A copy, so that an observer may remove itself while it is told.
            list = observers.containsKey(id) ? new ArrayList<>(observers.get(id)) : new ArrayList<>();
        }
        for (NotificationCenterDelegate observer : list) {
            // The lock is released before calling, so a slow observer does not block other
            // threads' adds, removes or posts.
            observer.didReceivedNotification(id, args);
        }
    }
}
