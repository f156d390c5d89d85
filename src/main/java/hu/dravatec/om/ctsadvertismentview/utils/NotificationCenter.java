/*
 * A static publish/subscribe registry keyed by message name. addObserver files an observer under a
 * name, postNotification calls update on each observer filed under that name, and removeObserver
 * takes one out. Delivery is synchronous on the posting thread, in registration order. Because the
 * map is static, registrations last until they are removed, whatever happens to the objects that
 * made them.
 */
package hu.dravatec.om.ctsadvertismentview.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class NotificationCenter {

    public interface NCObserver {
        void update(Object sender, Object message);
    }

    private static final Hashtable<String, ArrayList<NCObserver> > messageObservers = new Hashtable<String, ArrayList<NCObserver> >();

    /**
     * Adding the same observer twice for one name is ignored (checked by contains), so it is
     * called once per post. The observer is returned so the caller can keep it for removeObserver.
     */
    public static NCObserver addObserver(String messageName, NCObserver observer) {
        Log.i("NotificationCenter", "Adding observer for: " + messageName + " " + observer.getClass().getName());
        ArrayList<NCObserver> observers = messageObservers.get(messageName);
        if(observers == null) {
            // A name's list is created on first registration and is kept even after it empties.
            observers = new ArrayList<NCObserver>();
            messageObservers.put(messageName, observers);
        }
        if(!observers.contains(observer)) {
            observers.add(observer);
        }
        return observer;
    }

    public static void removeObserver(String messageName, NCObserver observer) {
        Log.i("NotificationCenter", "Removing observer for: " + messageName + " " + observer.getClass().getName());
        ArrayList<NCObserver> observers = messageObservers.get(messageName);
        if(observers == null) {
            return;
        }
        // A name with no list is a no-op. Since duplicates are never added, at most one entry
        // matches.
        observers.remove(observer);
    }

    public static void postNotification(final Object sender, final String messageName, final Object message) {
        Log.i("NotificationCenter", "Notifying observers about: " + messageName);

        ArrayList<NCObserver> observers = messageObservers.get(messageName);
        if(observers == null) {
            Log.i("NotificationCenter", "No observers for: " + messageName);
            return;
        }

        // An update must not add or remove observers for the same name, because that changes the
        // ArrayList while it is being iterated and its iterator throws
        // ConcurrentModificationException.
        for(NCObserver observer : observers) {
            observer.update(sender, message);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears the shared static map, so collecting any instance drops the registrations for
        // every name.
        messageObservers.clear();
        super.finalize();
    }
}
