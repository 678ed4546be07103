package util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that holds its items weakly.
 */
public class ListQueue<T> {
    public final List<WeakReference<T>> references = new ArrayList<>();

    public synchronized void add(T item) {
        references.add(new WeakReference<>(item));
    }

    /** The live items; the list is cleared. */
    public synchronized List<T> drain() {
        // snapshot takes the same lock again, which Java monitors allow.
        List<T> items = snapshot();
        references.clear();
        return items;
    }

    /** The live items; the list keeps them. */
    public synchronized ArrayList<T> snapshot() {
        ArrayList<T> items = new ArrayList<>();
        for (WeakReference<T> reference : references) {
            // Items the GC has collected are skipped, but their references stay in the list until
            // drain.
            T item = reference.get();
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
