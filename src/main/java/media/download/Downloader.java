package media.download;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import app.adview.factory.DiskCacheEntry;
import app.adview.factory.EntryOpenTask;
import callback.ClockListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import storage.FileRecord;
import util.ReadResult;

/**
 * Downloads the rest of a movie into its cache entry on the loader host's thread: an HTTP GET with
 * a Range from the bytes already on disk, each chunk written through the entry's FileRecord and
 * then reported to the listener. It suspends while the listener wants no data, until
 * resumeDownload. At the end the record is closed and the entry marked complete (EntryOpenTask).
 * Failures go to errorSink.
 */
public class Downloader implements Runnable, FileRecord.Callback, DiskCacheEntry.OpenListener {

    public static class ResponseHandler extends Response {

        public final Downloader downloader;

        public ResponseHandler(Downloader downloader, int statusCode, long contentLength) {
            super(statusCode, contentLength);
            this.downloader = downloader;
        }

    }

    private static final int CHUNK_SIZE = 8192;

    public final LoaderHost host;
    public final String url;
    public final DiskCacheEntry entry;
    public final DownloadListener listener;
    public final ClockListener<ErrorInfo> errorSink;
    public FileRecord record;
    public int offset;
    /**
     * Read and written under this lock, because resumeDownload runs on the consumer's thread.
     */
    public boolean suspended; // guarded by this
    public boolean failed;
    private HttpURLConnection connection;
    private InputStream input;

    public Downloader(LoaderHost host, String url, DiskCacheEntry entry, DownloadListener listener,
                      ClockListener<ErrorInfo> errorSink) {
        this.host = host;
        this.url = url;
        this.entry = entry;
        this.listener = listener;
        this.errorSink = errorSink;
    }

    /**
     * Connects; run on host.handler. A server that ignores the Range (200) sends the whole file,
     * which is then written again from 0; 416 means every byte is already on disk.
     */
    @Override
    public void run() {
        ReadResult<Integer> size = entry.getSize();
        if (!size.success) {
            fail(size.error);
            return;
        }
        offset = size.value;
        int status;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // offset is the number of bytes already on disk, so the request asks only for the
            // rest.
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // The body starts at byte 0, so the record is created at 0 and the file is written
                // again.
                offset = 0;
            } else if (status != HttpURLConnection.HTTP_PARTIAL && !(status == 416 && offset > 0)) {
                throw new IOException("HTTP status " + status);
            }
        } catch (IOException | RuntimeException e) {
            fail(new ErrorInfo(ErrorCode.MOVIE_DOWNLOAD_NETWORK_ERROR, "URL: " + url, e, null));
            return;
        }
        // Created only after the status is known, so that the record starts where the body
        // belongs.
        ReadResult<FileRecord> created = entry.createRecord(offset, this);
        if (!created.success) {
            fail(created.error);
            return;
        }
        record = created.value;
        boolean complete = status == 416;
        // A complete file needs no more data, so the listener is not asked.
        boolean pausedNow = !complete && !listener.isLoading(offset);
        // Set before updateState, so a resumeDownload called from inside it finds the flag and
        // posts the first read.
        synchronized (this) {
            suspended = pausedNow;
        }
        listener.updateState(offset, complete, new ResponseHandler(this, status, connection.getContentLength()), pausedNow);
        if (complete) {
            finish();
        } else if (!pausedNow) {
            readChunk();
        }
    }

    /** Goes on with a suspended download; called from the consumer's thread. */
    public void resumeDownload() {
        synchronized (this) {
            // Only the call that clears the flag posts a read, so one suspension gets at most one
            // readChunk chain.
            if (!suspended) {
                return;
            }
            suspended = false;
        }
        host.handler.post(this::readChunk);
    }

    private void readChunk() {
        if (failed) {
            return;
        }
        if (!listener.isLoading(offset)) {
            // Set before pause, so a resume that follows the pause posts a read.
            synchronized (this) {
                suspended = true;
            }
            listener.pause();
            // The consumer may have started again before it saw the pause.
            if (!listener.isLoading(offset)) {
                return;
            }
            // If a resume has already cleared the flag, it has posted its own read. This call
            // stops, so only one chain reads.
            synchronized (this) {
                if (!suspended) {
                    return;
                }
                suspended = false;
            }
        }
        // A new array for every chunk, because the listener may keep the data it is given.
        byte[] data = new byte[CHUNK_SIZE];
        int n;
        try {
            // The stream is opened on the first chunk, after the status has been checked.
            if (input == null) {
                input = connection.getInputStream();
            }
            n = input.read(data);
        } catch (IOException e) {
            fail(new ErrorInfo(ErrorCode.MOVIE_DOWNLOAD_NETWORK_ERROR, "URL: " + url + ", offset: " + offset, e, null));
            return;
        }
        // -1 means the body has ended.
        if (n < 0) {
            finish();
            return;
        }
        // Written and flushed before the chunk is reported, so the listener only hears of bytes
        // that are on disk.
        record.write(data, 0, n);
        record.flush();
        // A write error reported through onWriteError sets failed; the chunk is then not reported
        // and the chain ends.
        if (failed) {
            return;
        }
        // The chunk is reported at its start. For example, offset 8192 and n 8192 report at 8192,
        // and the next read starts at 16384.
        int at = offset;
        offset += n;
        listener.onDownloadData(data, 0, n, at);
        // One chunk per post, so other tasks and resumes run between chunks.
        host.handler.post(this::readChunk);
    }

    private void finish() {
        connection.disconnect();
        // Closing the record can report an error, which sets failed and skips the completion
        // below.
        record.close();
        if (failed) {
            return;
        }
        listener.onEndOfStream();
        // This downloader gets the result as onSuccess or onError.
        entry.handler.post(new EntryOpenTask(entry, this));
    }

    private void fail(ErrorInfo error) {
        // Only the first error is reported; later ones are dropped.
        if (failed) {
            return;
        }
        failed = true;
        if (connection != null) {
            connection.disconnect();
        }
        if (record != null) {
            record.close();
        }
        errorSink.accept(error);
    }

    @Override
    public void onWriteError(FileRecord record, ErrorInfo error) {
        fail(error);
    }

    @Override
    public void onSuccess() {
        // The entry is complete; later plays read it from disk.
    }

    @Override
    public void onError(ErrorInfo error) {
        fail(error);
    }

}
