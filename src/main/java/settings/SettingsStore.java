package settings;

import util.ListQueue;

/**
 * Holds the current settings and the listeners told of a change. Writers replace settings under
 * lock and call the listeners after releasing it.
 */
public class SettingsStore {
    public final Object lock = new Object();
    /**
     * Writers assign this under lock; readers go through getSettings.
     */
    public Settings settings;
    /** Held weakly, so a listener is not kept alive by the store. */
    public final ListQueue<SettingsListener> listeners = new ListQueue<>();

    public SettingsStore(Settings initial) {
        this.settings = initial;
    }

    public void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    /**
     * Reading under the lock shows the value a writer last set.
     */
    public Settings getSettings() {
        synchronized (lock) {
            return settings;
        }
    }
}
