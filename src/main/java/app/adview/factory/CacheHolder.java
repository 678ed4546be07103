/*
 * Holds the current cache state behind a lock and records every state it takes in a history queue.
 * Updates go through a StateUpdater that is applied inside the lock. Weakly held listeners are
 * notified only when an update changes the mode to a non-null value, and their callbacks run after
 * the lock is released.
 */
package app.adview.factory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import util.ListQueue;

public class CacheHolder {
    public final Object lock = new Object();
    public CacheState state;

    public ListQueue<CacheState> history;

    public ListQueue<CacheStateListener> listeners;

    public CacheHolder(CacheState initial) {
        this.state = initial;
        this.history = new ListQueue<>();
        this.history.add(state);
        this.listeners = new ListQueue<CacheStateListener>();
    }

    public void addListener(CacheStateListener listener) {
        listeners.references.add(new WeakReference<>(listener));
    }

    /**
     * Applies updater to the current state under the lock, so concurrent updates run one after
     * another and each sees the previous result; for example, a mode going from A to null notifies
     * nobody.
     */
    public void updateState(StateUpdater updater) {
        CacheState oldState;
        CacheState newState;
        List<CacheStateListener> notifySnapshot;
        boolean modeChanged;

        synchronized (lock) {
            oldState = state;
            newState = updater.apply(oldState);
            state = newState;
            history.add(newState);
            // Draining removes the listeners, so each is notified at most once; a listener must
            // re-register for later changes. An update that does not notify keeps them.
            modeChanged = oldState.mode != newState.mode && newState.mode != null;
            notifySnapshot = modeChanged ? listeners.drain() : Collections.<CacheStateListener>emptyList();
        }

        // Listeners run outside the lock, so other threads can read or update the state while the
        // callbacks execute.
        if (modeChanged) {
            for (CacheStateListener l : notifySnapshot) {
                l.onStateChanged(newState);
            }
        }
    }

    public CacheState getState() {
        synchronized (lock) {
            return state;
        }
    }

    public interface StateUpdater {
        CacheState apply(CacheState current);
    }
}
