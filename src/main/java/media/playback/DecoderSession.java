package media.playback;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import media.codec.VideoCodec;
import media.codec.FrameBuffer;
import media.codec.InputBuffer;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

import app.media.MediaSample;

/**
 * Receives codec and sink callbacks for one track; each callback first checks that it comes from
 * the current codec so late events from a released codec are dropped.
 */
@TargetApi(16)
public class DecoderSession implements VideoCodec.Callback, AudioSinkListener.AudioSinkErrorListener {
  // implement CodecListener ------------------------------------------------------------------------------------------
  @Override
  public void onFormatChanged (VideoCodec codec, MediaFormat format) {
    if (
            state == DecoderState.INIT ||
                    state == DecoderState.ERROR ||
                    state == DecoderState.ERROR_RELEASED ||
                    this.codec != codec
            ) return;
    // With nothing queued the format goes straight to the sink; otherwise it waits behind queued
    // buffers so earlier audio is not played in the new format.
    if (pendingOutputs.isEmpty()) {
      // apply the new format directly when nothing is queued
      ((AudioSink) sink).startTrack(format);
    } else {
      // keep the format change in order with the queued buffers
      pendingOutputs.addLast(new OutputItem(OutputType.OUTPUT_FORMAT_CHANGE, null, format));
    }
  }
  @Override
  public void onOutputAvailable (final VideoCodec codec, final FrameBuffer buffer) {
    if (
            state == DecoderState.INIT ||
                    state == DecoderState.ERROR ||
                    state == DecoderState.ERROR_RELEASED ||
                    this.codec != codec
            ) return;

    // an empty buffer carries no audio
    if (buffer.info.size == 0) return;

    // the first output buffer moves the decoder out of the preparing state
    boolean notify = false;
    if (state == DecoderState.PREPARING) {
      state = DecoderState.READY;
      notify = true;
    }

    // Direct writes happen only while the queue is empty, so a buffer never overtakes queued
    // output.
    if (pendingOutputs.isEmpty() && buffer.info.presentationTimeUs < startTimeUs) {
      // direct submit to sink when output pipeline is empty and the timestamp is before the start time
      byte[] bytes = readOutputBytes(buffer);
      AudioSink audioSink = (AudioSink) sink;
      audioSink.handler.post(new AudioWriteTask(audioSink, bytes));
    } else {
      // add buffer to the end of the pending queue to prevent out-of-order playback
      pendingOutputs.addLast(new OutputItem(OutputType.OUTPUT_BUFFER, buffer, null));
    }
    // post the state change to the renderer's thread
    if (notify) {
      TrackRenderer renderer = (TrackRenderer) owner;
      // Only the first non-empty buffer after preparing posts this, so the renderer is told once
      // per start.
      TrackStateHandler stateHandler = new TrackStateHandler(renderer);
      renderer.handler.post(new CallbackRunner(renderer, stateHandler));
    }
  }
  @Override
  public boolean onInputAvailable (VideoCodec codec, InputBuffer buffer) {
    if (
            state == DecoderState.INIT ||
                    state == DecoderState.ERROR ||
                    state == DecoderState.ERROR_RELEASED ||
                    this.codec != codec
            ) return false;

    // read a sample from the source to decode
    SampleQueue stream = ((TrackRenderer) owner).session.audioQueue;
    // A sample is moved to readySamples as it is fed, which lets prepareDecoder put it back after
    // a seek.
    MediaSample next = stream.pendingSamples.pollFirst();
    if (next != null) stream.readySamples.addLast(next);

    // submit the sample to the codec
    if (next != null) {
      ByteBuffer inputBuffer = buffer.buffer;
      ((Buffer) inputBuffer).rewind();
      // Assumes the sample fits the codec input buffer; a larger sample makes put throw.
      inputBuffer.put(next.data, next.offset, next.size);
      ((Buffer) inputBuffer).rewind();
      // Returning false tells the wrapper no input was queued because no sample is pending.
      codec.queueInput(buffer, next, next.size);
      return true;
    } else {
      return false;
    }
  }

  // private data structures ------------------------------------------------------------------------------------------
  public enum DecoderState {
    INIT, // idle, no codec running
    PREPARING, // waiting for the first output buffer
    READY, // first output buffer received
    PLAYING,
    ERROR, // an error was reported
    ERROR_RELEASED // released after an error
  }
  public enum OutputType {
    OUTPUT_BUFFER,
    OUTPUT_FORMAT_CHANGE
  }
  public class OutputItem {
    public OutputType type;
    public FrameBuffer buffer;
    public MediaFormat format;

    public OutputItem (OutputType type, FrameBuffer buffer, MediaFormat format) {
      this.type = type;
      this.buffer = buffer;
      this.format = format;
    }
  }

  // interfaces -------------------------------------------------------------------------------------------------------
  public interface DecoderListener {
  }

  // state ------------------------------------------------------------------------------------------------------------
  public MediaFormat format;  // input format of the track
  public DecoderState state;  // current state of the decoder
  public AudioSinkListener sink;  // container for the audio playback resources
  public VideoCodec codec;  // handle for the codec resources
  public final Looper looper;
  public final DecoderListener owner;
  public long startTimeUs;    // output buffers before this timestamp are written to the sink right away
  public final Deque<OutputItem> pendingOutputs;  // pending output buffers that have not been processed yet

  public DecoderSession (MediaFormat format, Looper looper, DecoderListener owner) {
    this.format = format;
    this.state = DecoderState.INIT;
    this.looper = looper;
    this.owner = owner;
    this.pendingOutputs = new ArrayDeque<>();
  }

  @Override
  public void onError (VideoCodec codec, ErrorInfo e) {
    // Only the first error is reported; later codec or sink errors are ignored until release.
    if (
            state == DecoderState.ERROR ||
                    state == DecoderState.ERROR_RELEASED
            ) return;
    state = DecoderState.ERROR;
    ((TrackRenderer) owner).reportError(new ErrorInfo(ErrorCode.AUDIO_CODEC_ERROR, null, null, e));
  }

  public void onSinkError (AudioSinkListener sink, ErrorInfo e) {
    if (
            state == DecoderState.ERROR ||
                    state == DecoderState.ERROR_RELEASED
            ) return;
    state = DecoderState.ERROR;
    ((TrackRenderer) owner).reportError(e);
  }

  /**
   * Copies the output bytes and hands the buffer back to the codec, so the buffer must not be read
   * after this.
   */
  public final byte[] readOutputBytes (FrameBuffer buffer) {
    byte[] bytes;
    int index = buffer.index;
    MediaCodec.BufferInfo info = buffer.info;
    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
    ((Buffer) outputBuffer).position(info.offset);
    bytes = new byte[info.size];
    outputBuffer.get(bytes, 0, bytes.length);
    codec.releaseOutput(buffer, false);
    return bytes;
  }

  /**
   * Safe to call repeatedly; an errored session ends in ERROR_RELEASED so it stays unusable,
   * others return to INIT and can be prepared again.
   */
  public void releaseSession () {
    if (
            state == DecoderState.INIT ||
                    state == DecoderState.ERROR_RELEASED
            ) return;

    // update state
    if (state == DecoderState.ERROR) {
      state = DecoderState.ERROR_RELEASED;
    } else {
      state = DecoderState.INIT;
    }

    // tear down the audio resources
    if (codec != null) {
      codec.release();
      codec = null;
    }
    if (sink != null) {
      AudioSink audioSink = (AudioSink) sink;
      Handler sinkHandler = audioSink.handler;
      if (sinkHandler != null) {
        // Release goes to the front of the sink queue so pending writes are skipped once the sink
        // leaves PLAYING.
        sinkHandler.postAtFrontOfQueue(new AudioReleaseTask(audioSink));
      }
      sink = null;
    }
    // empty the pending outputs
    pendingOutputs.clear();
  }
}
