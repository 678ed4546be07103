/*
 * Sets up a load on the loader thread. It gives the LoadState a fresh MediaTrackReader, an empty
 * ByteChain and a CacheLoader that reports to the dispatcher. When the cache entry reports active,
 * the file is taken as complete at its current size and a ReadyTask is posted. Otherwise a
 * LoadTask starts the download on the loader host's thread. Failures go straight to setError with
 * the given state, since this already runs with it.
 */
package app.media;

import app.adview.factory.DiskCacheEntry;
import callback.ClockListener;
import media.download.LoadTask;
import media.download.LoaderHost;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import media.util.ByteChain;
import util.BooleanResult;
import util.ReadResult;

public class LoaderInitializer implements ClockListener {

    public final LoaderDispatcher dispatcher;

    public LoaderInitializer(LoaderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void accept(Object object) {
        LoadState state = (LoadState) object;
        state.parser = new MediaTrackReader(dispatcher.errorLogger);
        state.buffer = new ByteChain(0);
        DiskCacheEntry entry = dispatcher.entry;
        CacheLoader loader =
                new CacheLoader(
                        entry,
                        dispatcher.adData,
                        dispatcher,
                        dispatcher.loaderHost);
        state.source = loader;
        ReadResult sourceOpened;
        if (entry.isActive()) {
            ReadResult<Integer> diskResult = loader.entry.getSize();
            if (!diskResult.success) {
                sourceOpened = BooleanResult.failure(diskResult.error);
            } else {
                int downloadedSize = diskResult.value;
                // A negative size is reported with requested offset 0.
                if (downloadedSize < 0) {
                    sourceOpened = BooleanResult.failure(
                            new ErrorInfo(
                                    ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                                     String.format(
                                            "CcId: %s, Requested offset: %d, Downloaded file size: %d",
                                            loader.adData.descriptor.ccId,
                                            0,
                                            downloadedSize),
                                    null, null));
                } else {
                    // The counters are shared with other threads, so they are set under the lock;
                    // endOfStream marks downloadedSize as the final size.
                    synchronized (loader.lock) {
                        loader.endOfStream = true;
                        loader.currentOffset = 0;
                        loader.downloadedLength = downloadedSize;
                    }
                    LoaderDispatcher sink = (LoaderDispatcher) loader.sink;
                    sink.postToLoader(new ReadyTask(sink));
                    sourceOpened = BooleanResult.success();
                }
            }
        } else {
            synchronized (loader.lock) {
                loader.currentOffset = 0;
            }
            LoaderHost loaderHost = loader.loaderHost;
            // Only currentOffset is reset here; downloadedLength stays 0 until the download
            // reports data.
            loaderHost.handler.post(new LoadTask(loaderHost, loader.adData, loader));
            sourceOpened = BooleanResult.success();
        }
        if (!sourceOpened.success) {
            dispatcher.setError(state, sourceOpened.error);
        }
    }

}
