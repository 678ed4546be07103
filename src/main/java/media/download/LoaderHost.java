package media.download;

import android.os.Handler;

/**
 * The thread that movie downloads run on.
 */
public class LoaderHost {

    /**
     * Each chunk read of a download is posted to this handler.
     */
    public final Handler handler;

    public LoaderHost(Handler handler) {
        this.handler = handler;
    }

}
