/*
 * Opens an entry: unless the entry is closed, it writes an empty file to the fallback directory,
 * enables the entry under its lock and reports success. If listeners were already waiting, a
 * PendingDispatch is posted so their reads start now, because load dispatches by itself only on
 * entries that are enabled or closed.
 */
package app.adview.factory;

import storage.FetchTask;
import util.ReadResult;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class EntryOpenTask implements Runnable {
    public final DiskCacheEntry entry;
    public final DiskCacheEntry.OpenListener listener;

    public EntryOpenTask(DiskCacheEntry entry, DiskCacheEntry.OpenListener listener) {
        this.entry = entry;
        this.listener = listener;
    }

    @Override
    public void run() {
        synchronized (entry.lock) {
            if (entry.closed) {
                listener.onError(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_OPEN));
                return;
            }
        }
        FetchTask fetchTask = (FetchTask) entry.fallbackDir;
        // A zero-length write; if it fails, the entry stays disabled and the error goes to the
        // listener.
        ReadResult<?> writeResult = fetchTask.storage.write(fetchTask.key, new byte[0]);
        if (!writeResult.success) {
            listener.onError(writeResult.error);
            return;
        }
        boolean shouldDispatch;
        synchronized (entry.lock) {
            shouldDispatch = !entry.listeners.isEmpty();
            DiskCacheEntry.setEnabled(entry, true);
        }
        listener.onSuccess();
        if (shouldDispatch) {
            entry.handler.post(new PendingDispatch(entry));
        }
    }
}
