/*
 * Writes one cache file from startOffset onward through a stream opened on the first write. That
 * first write cuts the file to startOffset, or lengthens a shorter file to it, and then appends
 * from there. Every public method is synchronized, so flushes from another thread are serialised
 * with writes. Failures never throw: each one goes to the optional callback with a write-failed
 * ErrorInfo.
 */
package storage;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

/**
 * Writes one cache file from a start offset: the bytes before it are kept, the rest is cut off
 * when the first write opens the file. Writes are buffered until flush or close. Errors go to the
 * callback.
 */
public class FileRecord {
    public final int startOffset;
    public final String key;
    public final DiskStorage storage;
    public final Handler handler;
    public final Callback callback;
    public final Object cacheKey;
    /**
     * Stays null until the first write that gets past the opening steps; flush and close do
     * nothing while it is null.
     */
    private OutputStream out;
    /**
     * Once set it stays set; later writes fail and later closes return at once.
     */
    private boolean closed;

    public FileRecord(int startOffset, String key, DiskStorage storage, Handler handler, Callback callback, Object cacheKey) {
        this.startOffset = startOffset;
        this.key = key;
        this.storage = storage;
        this.handler = handler;
        this.callback = callback;
        this.cacheKey = cacheKey;
    }

    public synchronized void write(byte[] data, int offset, int length) {
        File file = storage.getFile(key);
        try {
            if (closed) {
                throw new IOException("record closed");
            }
            if (out == null) {
                // With startOffset 100, an existing 250 byte file is cut to 100 bytes, so the
                // appended data starts at byte 100.
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.setLength(startOffset);
                }
                // Append mode makes writes start at the length just set; the buffer holds them
                // until flush or close.
                out = new BufferedOutputStream(new FileOutputStream(file, true));
            }
            out.write(data, offset, length);
        } catch (IOException | SecurityException e) {
            // A failed open leaves out null, so the next write tries to open the file again; a
            // failed write leaves the stream open.
            fail(file, e);
        }
    }

    public synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
            fail(storage.getFile(key), e);
        }
    }

    public synchronized void close() {
        // Repeated closes do nothing, and a close before any write creates no file.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            fail(storage.getFile(key), e);
        }
    }

    private void fail(File file, Exception e) {
        // Without a callback, errors are dropped silently.
        if (callback != null) {
            callback.onWriteError(this, DiskStorage.failed(ErrorCode.FIVE_DIRECTORY_WRITE_FAILED, file, e));
        }
    }

    public interface Callback {
        void onWriteError(FileRecord record, ErrorInfo error);
    }
}
