package tracking;

import android.util.Log;

import app.playback.PlaybackSession;

/** The impression of one loaded session: logs which ad was delivered to which slot. */
public class ImpressionRunnable implements Runnable {
    public final ImpressionTracker tracker;
    public final PlaybackSession session;

    public ImpressionRunnable(ImpressionTracker tracker, PlaybackSession session) {
        this.tracker = tracker;
        this.session = session;
    }

    @Override
    public void run() {
        // Runs on the tracker's handler. It only writes to the log.
        Log.i("ImpressionTracker", "impression: ad " + session.descriptor.adId
                + " in slot " + session.slotRequest.slotId);
    }
}
