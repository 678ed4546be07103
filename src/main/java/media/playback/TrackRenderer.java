package media.playback;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;

import media.codec.AsyncCodec;
import media.codec.CodecDriver;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

import app.media.PlaybackClock;
import app.media.SourceSession;

import media.player.ErrorStateCallback;
import media.player.GuardedPostCallbackTask;
import media.player.PlayerCore;

/**
 * Owns one track's decoder lifecycle; every state change is expected to run on the looper passed
 * to the constructor.
 */
@TargetApi(16)
public class TrackRenderer implements DecoderSession.DecoderListener {
  // renderer state machine
  public static enum RenderState {
    INIT_SOUND_TRACK_LESS,
    PLAYING_SOUND_TRACK_LESS,
    INIT_ENABLED,
    PREPARING_ENABLED,
    PREPARING_UNMUTE,
    PLAYING_ENABLED,
    INIT_DISABLED,
    PLAYING_DISABLED
  }

  /**
   * Starts without a sound track; only stop, release and the state handler move it.
   */
  public RenderState state = RenderState.INIT_SOUND_TRACK_LESS;

  // track reporting: the error is posted to the front of the player's queue
  public void reportError (ErrorInfo error) {
    // The error goes to the front of the player's queue so it is handled before work already
    // queued; stateHandler must be a PlayerCore.
    PlayerCore player = (PlayerCore) stateHandler;
    ErrorStateCallback errorCallback = new ErrorStateCallback(player, error);
    player.handler.postAtFrontOfQueue(new GuardedPostCallbackTask(player, errorCallback));
  }

  public final Handler handler;
  public final SourceSession session;
  public final RenderCallback stateHandler;

  /**
   * Returns playing states to their matching init state; the three decoder-backed states release
   * the decoder first so no codec is left running.
   */
  public void stop (SourceSession session) {
    // leave the playing states and release the decoder if it was started
   switch (state) {
       case INIT_SOUND_TRACK_LESS:
           break;
       case PLAYING_SOUND_TRACK_LESS:
         state= RenderState.INIT_SOUND_TRACK_LESS;
           break;
       case INIT_ENABLED:
           break;
       case PREPARING_ENABLED:
       case PREPARING_UNMUTE:
       case PLAYING_ENABLED:
           session.audioDecoder.releaseSession();
           state = RenderState.INIT_ENABLED;
           break;
       case INIT_DISABLED:
           break;
       case PLAYING_DISABLED:
           state = RenderState.INIT_DISABLED;
           break;
   }


    }

  /**
   * Every state that may hold a decoder releases it and drops the reference, so session.audioDecoder
   * is null afterwards; the two sound-track-less states are left as they are.
   */
  public void release (SourceSession session) {
    // free decoding resource
    switch (state){
        case INIT_SOUND_TRACK_LESS:
            break;
        case PLAYING_SOUND_TRACK_LESS:
            break;
        case INIT_ENABLED:
        case PLAYING_ENABLED:
        case PREPARING_ENABLED:
        case PREPARING_UNMUTE:
        case INIT_DISABLED:
        case PLAYING_DISABLED:
            session.audioDecoder.releaseSession();
            // Callers must not touch session.audioDecoder after this without installing a new one.
            session.audioDecoder = null;
            state = RenderState.INIT_SOUND_TRACK_LESS;
            break;
    }
  }

  public TrackRenderer (Looper looper, SourceSession session, RenderCallback stateHandler) {
    this.handler = new Handler(looper);
    this.session = session;
    this.stateHandler = stateHandler;
  }

  public final void prepareDecoder (SourceSession session) {
    SampleQueue audioQueue = session.audioQueue;
    long timeUs = session.position;

    // move ready samples at or after the position back into the pending queue
    while (
            !audioQueue.readySamples.isEmpty() &&
                    timeUs <= audioQueue.readySamples.peekLast().timeUs
            ) {
      // Samples are moved newest first and added to the front, so pending keeps ascending time
      // order; with position 5000 and ready 3000, 6000, 8000, the samples 6000 and 8000 go back
      // and 3000 is dropped.
      audioQueue.pendingSamples.addFirst(audioQueue.readySamples.pollLast());
    }
    audioQueue.readySamples.clear();

    // start the clock from the first pending sample, or from the position if none is pending
    long startTimeUs = audioQueue.pendingSamples.isEmpty()?
            timeUs :
            audioQueue.pendingSamples.peekFirst().timeUs;

    // keep the clock paused until decoding has started
    PlaybackClock clock = ((PlayerCore)stateHandler).clock;
    // The clock is reset even when the decoder is already running and the method returns early
    // below.
    clock.paused = true;
    clock.startTime = startTimeUs;
    clock.elapsedTime = 0;
    clock.firstFrame = true;
    // start decoding
    DecoderSession decoder = session.audioDecoder;
    // Only an idle decoder is started; preparing, ready, playing and error sessions keep their
    // codec.
    if (decoder.state != DecoderSession.DecoderState.INIT) return;
    decoder.state = DecoderSession.DecoderState.PREPARING;
    // With a start time of 0 no output buffer is earlier than it, so buffers only take the direct
    // path to the sink while none are queued.
    decoder.startTimeUs = 0;
    decoder.pendingOutputs.clear();

    String mime = decoder.format.getString(MediaFormat.KEY_MIME);
    MediaCodec codec;
    try {
      codec = MediaCodec.createDecoderByType(mime);
    } catch (IOException e) {
      ((TrackRenderer) decoder.owner).reportError(new ErrorInfo(ErrorCode.AUDIO_CODEC_CREATE_FAILED, null, e, null));
      return;
    }
    // Level 21 and up use CodecDriver, older levels AsyncCodec; both report back to
    // this session on its looper.
    decoder.codec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?
            new CodecDriver(codec, decoder, decoder.looper) :
            new AsyncCodec(codec, decoder, decoder.looper);
    decoder.codec.configure(decoder.format, null);

    AudioSink sink = new AudioSink(decoder);
    decoder.sink = sink;
    MediaFormat rawAudioFormat = decoder.format;
    // start the audio thread and create the AudioTrack on it
    if (sink.state == AudioSink.AudioSinkState.INIT) {
      sink.thread = new HandlerThread(sink.tag);
      sink.thread.start();
      sink.handler = new Handler(sink.thread.getLooper());
      sink.state = AudioSink.AudioSinkState.PLAYING;
      sink.handler.post(new AudioTrackInitTask(sink, rawAudioFormat));
    }
  }

    public interface RenderCallback {
    }
}
