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
    public final PlaybackSession adData;
    public final CacheLoader loader;

    public LoadTask(LoaderHost host, PlaybackSession adData, CacheLoader loader) {
        this.host = host;
        this.adData = adData;
        this.loader = loader;
    }

    @Override
    public void run() {
        // loader.sink must be a LoaderDispatcher; anything else throws ClassCastException here.
        LoaderDispatcher dispatcher = (LoaderDispatcher) loader.sink;
        // Runs at once on this thread. The loader is the download listener, and its dispatcher
        // receives the errors.
        new Downloader(host, adData.descriptor.mainResource.url, loader.entry, loader, dispatcher::postError).run();
    }

}
