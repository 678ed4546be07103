/*
 * Represents one cached file, backed by a primary and a fallback directory that are both cast to
 * FetchTask, with a lock guarding its flags, waiting listeners, pending request and current
 * record. Each operation first checks closed under the lock and fails with a code that names the
 * operation, then does its storage work outside the lock. EntryOpenTask enables the entry,
 * PendingDispatch reads the file for waiting listeners, and CacheTrimmer with EntryCleanup closes
 * the entry and deletes both files.
 */
package app.adview.factory;

import android.os.Handler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import storage.ByteData;
import storage.CacheDirectory;
import storage.DiskStorage;
import storage.FetchTask;
import storage.FileRecord;
import storage.FileSession;
import storage.RecordNotifier;
import util.BooleanResult;
import util.ReadResult;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class DiskCacheEntry {
    public final Handler handler;
    public final CacheDirectory cacheDir;
    public final CacheDirectory fallbackDir;
    public final Object lock = new Object();

    public boolean enabled;    //锁内读写
    public boolean closed; //锁内读写

    /**
     * Listeners waiting for the file's bytes; PendingDispatch and EntryCleanup swap in a fresh
     * list under the lock and notify the old list outside it.
     */
    public List<EntryListener> listeners; //锁内读写
    /**
     * Shared LoadRequest that ImageLoader creates on the first load, so concurrent loads of one
     * key share a single read and decode.
     */
    public LoadRequest pendingRequest;     //锁内读写


    /**
     * Held weakly, so openSession and EntryCleanup act on the record only while it is still
     * reachable.
     */
    public WeakReference<FileRecord> currentRecord; //锁内读写

    public DiskCacheEntry(Handler handler, CacheDirectory cacheDir, CacheDirectory fallbackDir, boolean enabled) {
        this.handler = handler;
        this.cacheDir = cacheDir;
        this.fallbackDir = fallbackDir;
        this.enabled = enabled;
        this.closed = false;
        this.listeners = new ArrayList<>();
        this.pendingRequest = null;
        this.currentRecord = null;
    }

    /**
     * Writes the flag without taking the lock, so callers hold entry.lock, as EntryOpenTask does;
     * returns the value passed in.
     */
    public static boolean setEnabled(DiskCacheEntry entry, boolean enabled) {
        entry.enabled = enabled;
        return enabled;
    }

    /**
     * Two entries are equal when the keys of their primary directories match, whatever their
     * handlers or fallback directories.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DiskCacheEntry.class != o.getClass()) return false;
        DiskCacheEntry other = (DiskCacheEntry) o;
        return other.getKey().equals(this.getKey());
    }

    public int hashCode() {
        return this.getKey().hashCode();
    }

    /**
     * Returns the size of the primary file, or a success of 0 when the file does not exist; a
     * failed existence check is passed on as a failure.
     */
    public ReadResult<Integer> getSize() {
        synchronized (lock) {
            if (closed) {
                return ReadResult.failure(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_GET_SIZE));
            }
        }
        FetchTask task = (FetchTask) cacheDir;
        ReadResult<Boolean> existResult = task.storage.exists(task.key);
        if (existResult.success) {
            return existResult.value ? task.storage.size(task.key) : ReadResult.success(0);
        }
        return ReadResult.failure(existResult.error);
    }

    /**
     * If a record from createRecord is still reachable, a RecordNotifier for it is posted to the
     * record's own handler before the new session is built.
     */
    public ReadResult<FileSession> openSession(int size, FileSession.Listener listener) {
        FileRecord localRecord;
        synchronized (lock) {
            if (closed) {
                return ReadResult.failure(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_OPEN_SESSION));
            }
            localRecord = currentRecord != null ? currentRecord.get() : null;
        }
        if (localRecord != null) {
            localRecord.handler.post(new RecordNotifier(localRecord));
        }
        FetchTask task = (FetchTask) cacheDir;
        FileSession session = new FileSession(size, task.key, task.storage, handler, listener, task.cacheKey);
        return ReadResult.success(session);
    }

    public boolean isActive() {
        synchronized (lock) {
            return !closed && enabled;
        }
    }

    /**
     * The record is built before the closed check; on an open entry it replaces currentRecord, so
     * only the latest record is tracked.
     */
    public ReadResult<FileRecord> createRecord(int size, FileRecord.Callback callback) {
        FetchTask task = (FetchTask) cacheDir;
        FileRecord record = new FileRecord(size, task.key, task.storage, handler, callback, task.cacheKey);
        synchronized (lock) {
            if (closed) {
                return ReadResult.failure(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_CREATE_RECORD));
            }
            currentRecord = new WeakReference<>(record);
        }
        return ReadResult.success(record);
    }

    /**
     * Sets the primary file's readable permission for all users, because ownerOnly is false; this
     * fails if the existence check fails or if the file system refuses the change.
     */
    public BooleanResult setReadable(boolean readable) {
        synchronized (lock) {
            if (closed) {
                return BooleanResult.failure(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_SET_READABLE));
            }
        }
        FetchTask fetchTask = (FetchTask) cacheDir;
        DiskStorage storage = fetchTask.storage;
        ReadResult<Boolean> existsResult = storage.exists(fetchTask.key);
        if (!existsResult.success) {
            return BooleanResult.failure(existsResult.error);
        }

        File cacheFile = storage.getFile(fetchTask.key);
        try {
            if (!cacheFile.setReadable(readable, false)) {
                return BooleanResult.failure(new ErrorInfo(
                        ErrorCode.FIVE_DIRECTORY_SET_READABLE_FAILED,
                        "File path: " + cacheFile.getAbsolutePath(),
                        null,
                        null
                ));
            }
            return BooleanResult.success();
        } catch (SecurityException e) {
            return BooleanResult.failure(new ErrorInfo(
                    ErrorCode.FIVE_DIRECTORY_SET_READABLE_SECURITY_EXCEPTION,
                    "File path: " + cacheFile.getAbsolutePath(),
                    e,
                    null
            ));
        }
    }

    public final String getKey() {
        return ((FetchTask) cacheDir).key;
    }

    /**
     * Returns null instead of a failure when reading the path throws a SecurityException.
     */
    public String getAbsolutePath() {
        FetchTask fetchTask = (FetchTask) cacheDir;
        File file = fetchTask.storage.getFile(fetchTask.key);
        ReadResult<String> pathResult;
        try {
            String path = file.getAbsolutePath();
            pathResult = ReadResult.success(path);
        } catch (SecurityException e) {
            pathResult = ReadResult.failure(new ErrorInfo(ErrorCode.FIVE_DIRECTORY_GET_ABSOLUTE_PATH_FAILED, e));
        }
        return pathResult.success ? pathResult.value : null;
    }

    /**
     * Receives the outcome of EntryOpenTask; success means the fallback file was written and the
     * entry was enabled.
     */
    public interface OpenListener {
        void onError(ErrorInfo error);

        void onSuccess();
    }

    public interface EntryListener {
        void onError(ErrorInfo error);

        void onData(ByteData data);
    }
}
