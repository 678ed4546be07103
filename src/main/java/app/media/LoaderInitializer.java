package app.media;

import app.adview.factory.DiskCacheEntry;
import app.playback.PlaybackSession;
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
        LoaderDispatcher dispatcher = this.dispatcher;
        state.parser = new MediaTrackReader(dispatcher.context);
        state.buffer = new ByteChain(0);
        DiskCacheEntry loaderSource = dispatcher.loaderSource;
        CacheLoader loader =
                new CacheLoader(
                        loaderSource,
                        dispatcher.trackInfo,
                        dispatcher,
                        dispatcher.sinkHolder);
        state.source = loader;
        ReadResult sourceOpened;
        if (loaderSource.isActive()) {
            ReadResult diskResult = loader.trackInfo.getSize();
            if (!diskResult.success) {
                sourceOpened = BooleanResult.failure(diskResult.error);
            } else {
                int downloadedSize = (Integer) diskResult.value;
                if (downloadedSize < 0) {
                    sourceOpened = BooleanResult.failure(
                            new ErrorInfo(
                                    ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                                     String.format(
                                            "CcId: %s, Requested offset: %d, Downloaded file size: %d",
                                            loader.reader.descriptor.ccId,
                                            0,
                                            downloadedSize),
                                    null, null));
                } else {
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
            LoaderHost sinkHolder = loader.loaderHost;
            PlaybackSession readRef = loader.reader;
            LoadTask loadTask = new LoadTask(sinkHolder, readRef, loader);
            sinkHolder.handler.post(loadTask);
            sourceOpened = BooleanResult.success();
        }
        if (!sourceOpened.success) {
            dispatcher.setError(state, sourceOpened.error);
        }
    }

}
