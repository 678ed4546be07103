package storage;

import android.os.Handler;

import java.io.RandomAccessFile;

/**
 * A sequential reader of one cache file from a start offset. The reads run as tasks on handler
 * (media.disk.ReadTask and CloseTask), which open file lazily, advance position and set closed.
 */
public class FileSession {
    public final String key;
    public final DiskStorage storage;
    public final Handler handler;
    public final Listener listener;
    public final Object cacheKey;
    /**
     * Starts at startOffset, so a session opened at 0 reads the whole file.
     */
    public long position;
    public RandomAccessFile file;
    /**
     * No lock guards these public fields; the tasks on handler read and set them.
     */
    public boolean closed;

    public FileSession(int startOffset, String key, DiskStorage storage, Handler handler, Listener listener, Object cacheKey) {
        this.position = startOffset;
        this.key = key;
        this.storage = storage;
        this.handler = handler;
        this.listener = listener;
        this.cacheKey = cacheKey;
    }

    public interface Listener {
        /** byteCount is 0 at the end of the data and -1 on a read error. */
        void writeData(FileSession source, byte[] data, int byteCount);
    }
}
