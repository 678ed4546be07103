/*
 * Finishes closing an entry on its handler. It takes the waiting listeners and the current record
 * under the lock, closes the record, and deletes the file in both directories. Then it fails each
 * listener it took with CACHE_ENTRY_REMOVED.
 */
package app.adview.factory;

import java.util.ArrayList;
import java.util.List;

import storage.FetchTask;
import storage.FileRecord;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class EntryCleanup implements Runnable {
    public final DiskCacheEntry entry;

    public EntryCleanup(DiskCacheEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        List<DiskCacheEntry.EntryListener> pending;
        FileRecord localRecord = null;
        synchronized (entry.lock) {
            pending = entry.listeners;
            // Listeners added after this swap are not failed here; an ImageLoader.load on the
            // closed entry posts a PendingDispatch that reports them as closed.
            entry.listeners = new ArrayList<>();
            if (entry.currentRecord != null) {
                localRecord = entry.currentRecord.get();
            }
        }
        if (localRecord != null) localRecord.close();

        FetchTask cacheTask = (FetchTask) entry.cacheDir;
        cacheTask.storage.delete(cacheTask.key);

        FetchTask fallbackTask = (FetchTask) entry.fallbackDir;
        fallbackTask.storage.delete(fallbackTask.key);

        for (DiskCacheEntry.EntryListener l : pending) {
            l.onError(new ErrorInfo(ErrorCode.CACHE_ENTRY_REMOVED));
        }
    }
}
