package media.download;

import app.media.CacheLoader;
import app.media.LoaderDispatcher;
import app.playback.PlaybackSession;

/**
 * Starts the download of a movie that is not fully cached, on the loader host's thread; the
 * loader follows it and download errors go to the loader's dispatcher.
 */
public class LoadTask implements Runnable {

    public final LoaderHost host;
    public final PlaybackSession reader;
    public final CacheLoader loader;

    public LoadTask(LoaderHost host, PlaybackSession reader, CacheLoader loader) {
        this.host = host;
        this.reader = reader;
        this.loader = loader;
    }

    @Override
    public void run() {
        LoaderDispatcher dispatcher = (LoaderDispatcher) loader.sink;
        new Downloader(host, reader.descriptor.mainResource.url, loader.trackInfo, loader, dispatcher::postError).run();
    }

}
