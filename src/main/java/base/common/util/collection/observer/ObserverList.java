/*
 * Duplicate-free observer list backed by a copy-on-write array, so iteration sees a snapshot and
 * does not throw when observers are added or removed during it.
 */
package base.common.util.collection.observer;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverList<E> implements Iterable<E> {
    private final CopyOnWriteArrayList<E> mObservers = new CopyOnWriteArrayList<>();

    /**
     * Returns false for null or for an observer already present, and leaves the list unchanged in
     * those cases.
     */
    public boolean add(E observer) {
        return observer != null && mObservers.addIfAbsent(observer);
    }

    public boolean remove(E observer) {
        return mObservers.remove(observer);
    }

    public boolean isEmpty() {
        return mObservers.isEmpty();
    }

    public void clear() {
        mObservers.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return mObservers.iterator();
    }
}
