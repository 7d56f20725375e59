package com.d;

import java.util.Observable;

/**
 * Singleton that notifies its observers of a change; notification is synchronized.
 */
public class ChangeNotifier extends Observable {

    private static ChangeNotifier instance = new ChangeNotifier();

    public static ChangeNotifier getInstance() {
        return instance;
    }

    private ChangeNotifier() {
    }

    public void notifyChange(Object o) {
        synchronized (this) {
            setChanged();
            notifyObservers(o);
        }
    }
}
