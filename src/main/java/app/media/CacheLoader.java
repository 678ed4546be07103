/*
 * Feeds the bytes of one cached media file to the loader thread, first by reading from a disk
 * session and then, once caught up, by taking bytes straight from the download. startLoading opens
 * a FileSession at currentOffset, and scheduleLoad posts reads of at most 8192 bytes. Each read
 * result comes back in writeData, which forwards the bytes as a SampleAppendTask and calls
 * scheduleLoad again. onDownloadData and updateState move downloadedLength as the download grows,
 * and onEndOfStream marks it complete. The counters are shared with the download and disk threads
 * under lock, and errors and tasks are posted to the sink, cast to LoaderDispatcher, after the
 * lock is released.
 */
package app.media;

import app.adview.factory.DiskCacheEntry;
import app.playback.PlaybackSession;
import media.disk.CloseTask;
import media.disk.ReadTask;
import media.download.DownloadListener;
import media.download.Downloader;
import media.download.LoaderHost;
import media.download.Response;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import storage.FileSession;
import util.ReadResult;

public class CacheLoader implements LoaderListener, DownloadListener, FileSession.Listener {

    public final DiskCacheEntry entry;
    public final PlaybackSession adData;
    public final Object lock;
    public final ListenerRef sink;
    public final LoaderHost loaderHost;
    /**
     * The session that disk reads go to; writeData ignores results from any other session, and
     * stopLoading clears it.
     */
    public FileSession activeSource;
    /**
     * True between startLoading and stopLoading; scheduleLoad issues no reads while it is false.
     */
    public boolean loading;
    /**
     * Set once the download is complete, so downloadedLength is then the final file size.
     */
    public boolean endOfStream;
    /**
     * Next file offset to deliver to the loader; it grows by each forwarded read or download
     * chunk.
     */
    public int currentOffset;
    /**
     * Bytes of the file known to be available, from the disk size or from the end of the last
     * download chunk.
     */
    public int downloadedLength;
    /**
     * True while disk reads are still catching up; false once currentOffset has reached
     * downloadedLength of an unfinished download, after which onDownloadData forwards new chunks
     * itself.
     */
    public boolean pendingStart;
    /**
     * Set when every byte has been delivered; startLoading and scheduleLoad then do nothing.
     */
    public boolean reachedEnd;
    /**
     * Set while the download is paused or reconnecting; startLoading clears it and resumes the
     * download through pendingResponse.
     */
    public boolean paused;
    public Response pendingResponse;

    public CacheLoader(DiskCacheEntry entry, PlaybackSession adData, ListenerRef sink, LoaderHost loaderHost) {
        this.lock = new Object();
        this.entry = entry;
        this.adData = adData;
        this.sink = sink;
        this.loaderHost = loaderHost;
        activeSource = null;
        loading = false;
        endOfStream = false;
        currentOffset = 0;
        downloadedLength = 0;
        // Starts in disk-reading mode until scheduleLoad or startLoading finds nothing left on
        // disk to read.
        pendingStart = true;
        reachedEnd = false;
        paused = false;
        pendingResponse = null;
    }

    /**
     * The offset argument is not used; the answer is only the loading flag.
     */
    @Override
    public boolean isLoading(int offset) {
        synchronized (lock) {
            return loading;
        }
    }

    /**
     * Records the download's state and posts a ReadyTask to the loader thread, unless a finished
     * file is shorter than the offset already reached. Example: currentOffset 5000 with a complete
     * 4000-byte file posts the exceed-length error instead.
     */
    @Override
    public void updateState(int fileSize, boolean endOfStream, Response response, boolean reconnecting) {
        int requestedOffset;
        // The state is captured under the lock so that the check and the posting below can run
        // outside it.
        synchronized (lock) {
            requestedOffset = currentOffset;
            this.endOfStream = endOfStream;
            downloadedLength = fileSize;
            paused = reconnecting;
            pendingResponse = response;
        }
        if (endOfStream && requestedOffset > fileSize) {
            ErrorCode errorCode = ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED;
            ErrorInfo error = new ErrorInfo(
                    errorCode,
                     String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d", adData.descriptor.ccId, requestedOffset, fileSize),
                    null, null);
            LoaderDispatcher dispatcher = (LoaderDispatcher) sink;
            dispatcher.postError(error);
            return;
        }
        LoaderDispatcher dispatcher = (LoaderDispatcher) sink;
        dispatcher.postToLoader(new ReadyTask(dispatcher));
    }

    /**
     * Called with each disk read result. Advances currentOffset by byteCount and forwards positive
     * counts, tagged with the starting offset. It then always calls scheduleLoad for the next
     * chunk, even after an error or a result from a stale session.
     */
    public void writeData(FileSession source, byte[] data, int byteCount) {
        handle:
        {
            ErrorInfo error;
            int offset;
            synchronized (lock) {
                // Data from a session that is no longer active is ignored, but loading still continues
                if (activeSource != source) break handle;
                error = null;
                offset = currentOffset;
                // A negative count posts an error and leaves currentOffset unchanged.
                if (byteCount < 0) {
                    error = new ErrorInfo(ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_NEGATIVE_SIZE,
                            String.format("CcId: %s, Current offset: %d, Downloaded file size: %d, length: %d", adData.descriptor.ccId, currentOffset, downloadedLength, byteCount));
                } else {
                    // The offset is advanced before the checks, which use the read's starting
                    // offset.
                    currentOffset = offset + byteCount;
                    // A read starting exactly at the end of a finished file means nothing is left,
                    // so delivery is complete.
                    if (endOfStream && offset == downloadedLength) {
                        reachedEnd = true;
                    } else if (offset > downloadedLength) {
                        // A read that started past downloadedLength is an error; the message shows
                        // the already advanced currentOffset.
                        ErrorCode exceedCode = ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH;
                        error = new ErrorInfo(
                                exceedCode,
                                 String.format("CcId: %s, Current offset: %d, Downloaded file size: %d", adData.descriptor.ccId, currentOffset, downloadedLength),
                                null, null);
                    }
                }
            }
            if (error != null) {
                ((LoaderDispatcher) sink).postError(error);
            } else if (byteCount > 0) {
                // A zero-byte read forwards nothing. The arguments follow the order used in
                // onDownloadData: count, start index within data (0 here), file offset, then the
                // bytes.
                LoaderDispatcher dispatcher = (LoaderDispatcher) sink;
                dispatcher.postToLoader(new SampleAppendTask(dispatcher, this, byteCount, 0, offset, data));
            }
        }

        // With a stale session, the next read goes through the current activeSource.
        scheduleLoad();
    }

    /**
     * Requests the next disk read when more bytes are known than have been delivered. It stops
     * when delivery is complete or loading is off. When an unfinished download has been fully
     * delivered, it switches to live mode by clearing pendingStart. An offset beyond
     * downloadedLength of an unfinished download is an error.
     */
    public final void scheduleLoad() {
        ErrorInfo error;
        int bytesToRead;
        synchronized (lock) {
            if (reachedEnd) return;
            if (!loading) return;
            if (!endOfStream && currentOffset >= downloadedLength) {
                if (currentOffset == downloadedLength) {
                    pendingStart = false;
                    return;
                }
                error = new ErrorInfo(ErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d", adData.descriptor.ccId, currentOffset, downloadedLength),
                        null, null);
            } else {
                pendingStart = true;
                // activeSource is read under the lock; the nested synchronized on the same lock is
                // reentrant.
                FileSession session = activeSource;
                synchronized (lock) {
                    // Reads go in chunks of at most 8192 bytes: with downloadedLength 20000 and
                    // currentOffset 16384, the read is 3616 bytes. When endOfStream holds and both
                    // values are equal, the count is 0; a result starting at downloadedLength of a
                    // finished file is what makes writeData set reachedEnd.
                    bytesToRead = Math.min(downloadedLength - currentOffset, 8192);
                }
                // The read runs on the session's own handler, and its result arrives later through
                // writeData.
                session.handler.post(new ReadTask(session, bytesToRead));
                return;
            }
        }
        ((LoaderDispatcher) sink).postError(error);
    }

    /**
     * Does nothing if already loading or finished. Otherwise it switches to live mode when all
     * downloaded bytes are delivered, reports an offset beyond them, or opens a disk session at
     * currentOffset. Afterwards it resumes a paused download and starts the read loop, both
     * outside the lock.
     */
    public void startLoading() {
        boolean needsReconnect;
        boolean needsResume;
        ErrorInfo resumeError;
        synchronized (lock) {
            if (loading) return;
            if (reachedEnd) return;
            loading = true;
            resumeError = null;
            if (!endOfStream && currentOffset >= downloadedLength) {
                if (currentOffset == downloadedLength) {
                    pendingStart = false;
                } else {
                    ErrorCode exceedCode = ErrorCode.MOVIE_FILE_IO_MEDIATOR_START_LOADING_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH;
                    resumeError = new ErrorInfo(
                            exceedCode,
                             String.format("CcId: %s, Current offset: %d, Downloaded file size: %d", adData.descriptor.ccId, currentOffset, downloadedLength),
                            null, null);
                }
            } else {
                pendingStart = true;
                // A failed open is posted as the error, and no read is scheduled.
                ReadResult<FileSession> diskSession = entry.openSession(currentOffset, this);
                if (diskSession.success) {
                    activeSource = diskSession.value;
                } else {
                    resumeError = diskSession.error;
                }
            }
            needsResume = pendingStart;
            // loading was set true above, so this is true exactly when the download was paused.
            needsReconnect = paused && loading;
            if (needsReconnect) paused = false;
        }
        if (resumeError != null) {
            ((LoaderDispatcher) sink).postError(resumeError);
            return;
        }
        // pendingResponse must be a Downloader.ResponseHandler here; otherwise the cast throws.
        if (needsReconnect) {
            ((Downloader.ResponseHandler) pendingResponse).downloader.resumeDownload();
        }
        // Only disk mode needs reads; in live mode the download pushes bytes through
        // onDownloadData.
        if (needsResume) {
            scheduleLoad();
        }
    }

    /**
     * Closing is posted to the session's handler, so it runs after reads already queued there.
     * Clearing activeSource makes writeData ignore any results still on their way.
     */
    public void stopLoading() {
        synchronized (lock) {
            loading = false;
            if (activeSource != null) {
                activeSource.handler.post(new CloseTask(activeSource));
                activeSource = null;
            }
        }
    }

    /**
     * Handles a chunk written by the download at file offset offsetFromResourceFileHead. A
     * negative size, or a chunk starting before downloadedLength, is an error. While not loading
     * or still in disk mode, only downloadedLength moves, and disk reads pick the bytes up later.
     * In live mode the chunk must start at currentOffset; both counters then move to its end, and
     * the bytes are forwarded directly. Example: with both counters at 4096, a 1024-byte chunk at
     * 4096 moves both to 5120.
     */
    @Override
    public void onDownloadData(byte[] data, int offsetFromStartByteInclusive, int size, int offsetFromResourceFileHead) {
        ErrorInfo error;
        synchronized (lock) {
            error = null;
            if (size < 0) {
                error = new ErrorInfo(ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_NEGATIVE,
                        String.format("CcId: %s, Downloaded file size: %d, offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", adData.descriptor.ccId, downloadedLength, offsetFromStartByteInclusive, size, offsetFromResourceFileHead),
                        null, null);
            } else if (downloadedLength > offsetFromResourceFileHead) {
                error = new ErrorInfo(ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH,
                        String.format("CcId: %s, Downloaded file size: %d, Received data offset: %d", adData.descriptor.ccId, downloadedLength, offsetFromResourceFileHead),
                        null, null);
            } else {
                if (loading) {
                    if (pendingStart) {
                        downloadedLength = offsetFromResourceFileHead + size;
                        return;
                    }
                    if (currentOffset != offsetFromResourceFileHead) {
                        error = new ErrorInfo(ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_CURRENT_OFFSET_MISMATCH,
                                String.format("CcId: %s, Current offset: %d, Received data offset: %d", adData.descriptor.ccId, currentOffset, offsetFromResourceFileHead),
                                null, null);
                    } else {
                        downloadedLength = offsetFromResourceFileHead + size;
                        currentOffset = downloadedLength;
                    }
                } else {
                    downloadedLength = offsetFromResourceFileHead + size;
                    return;
                }
            }
        }
        if (error != null) {
            ((LoaderDispatcher) sink).postError(error);
        } else {
            LoaderDispatcher dispatcher = (LoaderDispatcher) sink;
            dispatcher.postToLoader(
                    new SampleAppendTask(dispatcher, this,
                        size, offsetFromStartByteInclusive, offsetFromResourceFileHead, data));
        }
    }

    /**
     * If live mode had already delivered every downloaded byte, delivery is complete now;
     * otherwise a later read starting at downloadedLength sets reachedEnd in writeData.
     */
    @Override
    public void onEndOfStream() {
        synchronized (lock) {
            endOfStream = true;
            if (currentOffset == downloadedLength) {
                reachedEnd = true;
            }
        }
    }

    /**
     * Only records the pause; the next startLoading calls resumeDownload and clears the flag.
     */
    @Override
    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

}
