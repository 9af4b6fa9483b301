/*
 * Keeps a synchronized list of ThreadedUpdater observers and fans data out to them. Registration
 * sets a type or handler on the observer and adds it only once, using equals to detect duplicates.
 * notifyObservers copies the list under the lock and calls each update outside it, so callbacks
 * may register or unregister without disturbing the loop.
 */
package com.galnotra.sdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ObserverList<T extends ThreadedUpdater> {

    public List<T> observers;

    public ObserverList() {
        observers = new ArrayList<T>();
    }

    public int getCount() {
        return observers.size();
    }

    public void register(T observer) {
        registerWithType(observer, 0);
    }

    /**
     * A null observer throws before the lock is taken. setType runs even when the observer is
     * already present, so registering again changes its type without adding a second entry.
     */
    public void registerWithType(T observer, int type) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized(this) {
            observer.setType(type);
            if (!this.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void registerWithHandler(T observer, Handler handler) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized(this) {
            observer.setHandler(handler);
            if (!this.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    private void addAllNonNull(List<T> dest, List<T> source) {
        if (dest == null || source == null) {
            return;
        }
        for (T t : source) {
            if (t != null) {
                dest.add(t);
            }
        }
    }

    /**
     * Observers added during this call are not notified until the next call, and null entries are
     * left out of the snapshot.
     */
    public void notifyObservers(Object data) {
        List<T> array;
        synchronized(this) {
            array = new ArrayList<T>();
            addAllNonNull(array, observers);
        }

        for (T t : array) {
            t.update(this, data);
        }
    }

    public synchronized void clear() {
        observers.clear();
    }

    public synchronized boolean contains(T observer) {
        if (observer == null) {
            return false;
        }
        return observers.contains(observer);
    }

    public synchronized void unregister(T observer) {
        if (observer == null) {
            return;
        }
        try {
            observers.remove(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks backwards so that removing an entry does not shift the ones still to visit. It matches
     * the exact runtime class only, so subclasses stay; observer must be non-null because its
     * getClass is called.
     */
    public synchronized void unregisterSameClass(T observer) {
        for (int index = observers.size() - 1; index >= 0; index--) {
            T origin = (T) observers.get(index);
            if (origin.getClass().equals(observer.getClass())) {
                this.unregister(origin);
            }
        }
    }
}
