package tracking;

import android.os.Handler;

/** Runs the impressions of loaded sessions on its handler. */
public class ImpressionTracker {
    /**
     * Posts to a Handler run in order on its thread.
     */
    public final Handler handler;

    public ImpressionTracker(Handler handler) {
        this.handler = handler;
    }
}
