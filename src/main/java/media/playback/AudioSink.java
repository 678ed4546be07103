/*
 * Holds everything for one audio output: the AudioTrack, a HandlerThread with its Handler, and a
 * state field. The init, write and release tasks run on that thread and check the state field
 * before touching the track. Errors move the state to ERROR and reach the owning DecoderSession,
 * which reports them to the renderer.
 */
package media.playback;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

@TargetApi(16)
public class AudioSink implements AudioSinkListener {
  // AudioTrack callback
  public static final AudioTrack.OnPlaybackPositionUpdateListener positionListener =
          new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached (AudioTrack track) {

            }
            @Override
            public void onPeriodicNotification (AudioTrack track) {

            }
          };

  public enum AudioSinkState {
    INIT,
    PLAYING,
    ERROR,
    ERROR_RELEASED
  }

  public AudioSinkState state;
  public AudioTrack track;
  public HandlerThread thread;
  public Handler handler;
  public final AudioSinkErrorListener listener;
  /**
   * Used as the HandlerThread name in TrackRenderer.prepareDecoder. The identity hash keeps the
   * names of separate sinks apart.
   */
  public final String tag = AudioSink.class.getName()+System.identityHashCode(this);

  public AudioSink (AudioSinkErrorListener listener) {
    this.listener = listener;
    state = AudioSinkState.INIT;
  }

  // API --------------------------------------------------------------------------------------------------------------
  public void startTrack (MediaFormat format) {
    // The handler exists only after TrackRenderer.prepareDecoder has started the sink thread. The
    // track is rebuilt on that thread, after any writes already queued there.
    handler.post(new AudioTrackInitTask(this, format));
  }

  // helpers ----------------------------------------------------------------------------------------------------------
  public static void setError (AudioSink sink, ErrorInfo error) {
    // Only the first error reaches the listener, because later ones are dropped while the state is
    // ERROR or ERROR_RELEASED.
    if (
            sink.state == AudioSinkState.ERROR ||
                    sink.state == AudioSinkState.ERROR_RELEASED
            ) return;

    sink.state = AudioSinkState.ERROR;
    ((DecoderSession) sink.listener).onSinkError(sink, error);
  }

  public static void stopAndReleaseTrack (AudioSink sink) {
    if (sink.track != null) {
      try {
        // A failing stop is reported, but the track is still released and cleared below, so a
        // later call finds it null.
        sink.track.stop();
      } catch (Exception e) {
        ((DecoderSession) sink.listener).onSinkError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_STOP_FAILED, null, e, null));
      }
      sink.track.release();
      sink.track = null;
    }
  }
  }
