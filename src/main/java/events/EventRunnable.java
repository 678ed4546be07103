package events;

import app.playback.PlaybackSession;

/**
 * The load event of one session: stamps the session with its load time, which the ad's later
 * events carry. Written under the session's monitor, as getStartTime reads it.
 */
public class EventRunnable implements Runnable {
    public final EventNotifier notifier;
    public final PlaybackSession session;

    public EventRunnable(EventNotifier notifier, PlaybackSession session) {
        this.notifier = notifier;
        this.session = session;
    }

    @Override
    public void run() {
        // The same monitor as getStartTime, so a reader on another thread sees the new time.
        synchronized (session) {
            // Wall-clock ms, so it compares with later System.currentTimeMillis stamps.
            session.startTime = System.currentTimeMillis();
        }
    }
}
