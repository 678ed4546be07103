/*
 * Tears down an AudioSink's playback resources on the sink's own handler thread.
 * DecoderSession.releaseSession posts it to the front of that thread's queue.
 */
package media.playback;

import android.os.HandlerThread;

public class AudioReleaseTask implements Runnable {
    public final AudioSink sink;

    @Override
    public void run () {
        // INIT and ERROR_RELEASED return at once, so running the task a second time does nothing.
        switch (sink.state) {
            case INIT:
                return;
            case PLAYING:
                sink.state = AudioSink.AudioSinkState.INIT;
                break;
            case ERROR:
                sink.state = AudioSink.AudioSinkState.ERROR_RELEASED;
                break;
            case ERROR_RELEASED:
                return;
        }

        AudioSink.stopAndReleaseTrack(sink);
        // The thread quits only after the track is released, and clearing both fields stops later
        // posts through this sink.
        HandlerThread thread = sink.thread;
        if (thread == null) return;
        thread.quit();
        sink.thread = null;
        sink.handler = null;
    }
    
    public AudioReleaseTask (AudioSink sink) {
        this.sink = sink;
    }
}
