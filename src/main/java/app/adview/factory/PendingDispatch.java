/*
 * Runs on an entry's handler to serve its waiting listeners. It takes the listener list under the
 * lock. If the entry is closed it fails them all; otherwise it reads the primary file once and
 * hands the same bytes or the same error to each listener.
 */
package app.adview.factory;

import java.util.ArrayList;
import java.util.List;

import storage.FetchTask;
import storage.ByteData;
import util.ReadResult;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class PendingDispatch implements Runnable {
    public final DiskCacheEntry entry;

    public PendingDispatch(DiskCacheEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        List<DiskCacheEntry.EntryListener> pending;
        boolean closed;
        synchronized (entry.lock) {
            pending = entry.listeners;
            closed = entry.closed;
            // Returns early when no listener is waiting, leaving the list in place, so extra posts
            // for the same entry do nothing.
            if (pending.isEmpty()) return;
            entry.listeners = new ArrayList<>();
        }
        if (closed) {
            for (DiskCacheEntry.EntryListener l : pending) {
                l.onError(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_READ));
            }
            return;
        }
        FetchTask fetchTask = (FetchTask) entry.cacheDir;
        ReadResult<ByteData> readResult = fetchTask.storage.read(fetchTask.key);
        if (readResult.success) {
            for (DiskCacheEntry.EntryListener l : pending) {
                l.onData(readResult.value);
            }
            return;
        }
        for (DiskCacheEntry.EntryListener l : pending) {
            l.onError(readResult.error);
        }
    }
}
