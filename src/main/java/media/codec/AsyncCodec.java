/*
 * Wraps a MediaCodec in a callback style. configure starts the codec and a dedicated
 * HandlerThread. Every 10 ms that thread polls for one free input buffer and one output event,
 * then posts each result to the caller's looper as a task. Those tasks, tryDeliverInput and the
 * callbacks run on that looper, and each task drops its work unless state is still RUNNING. State
 * moves from INIT to RUNNING on a successful configure, to ERROR on the first reported failure,
 * and to RELEASED on release, which stops the poll thread and frees the codec on it.
 */
package media.codec;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import app.media.MediaSample;

import java.nio.ByteBuffer;

@TargetApi(16)
public class AsyncCodec implements VideoCodec {
    /**
     * The identity hash code makes the thread name unique per instance.
     */
    public final String threadName = AsyncCodec.class.getName() + System.identityHashCode(this);
    public final VideoCodec.Callback callback;
    public final Handler handler;
    public final MediaCodec codec;
    /**
     * volatile because the poll thread reads state while the caller's looper writes it.
     */
    public volatile State state;
    /**
     * Set by configure and cleared by release's teardown on the poll thread; it is null before
     * configure and after teardown.
     */
    public Handler threadHandler;
    public HandlerThread thread;

    public enum State {
        INIT,
        RUNNING,
        RELEASED,
        ERROR,
    }

    /**
     * Offers the buffer to the callback; if it is refused while still RUNNING, a DeliverInputTask
     * retries after 100 ms, repeating until the buffer is accepted or the state changes.
     */
    public static void tryDeliverInput(AsyncCodec codec, InputBuffer buffer) {
        boolean isDelivered = codec.callback.onInputAvailable(codec, buffer);
        if (isDelivered) {
            // Buffer accepted.
            return;
        }

        if (codec.state != State.RUNNING) {
            // No more action required.
            return;
        }

        // Input not accepted yet. Let's wait and try again later.
        codec.handler.postDelayed(new DeliverInputTask(codec, buffer), 100);
    }

    /*
     * Constructs an async codec wrapper from a MediaCodec object. The provided
     * MediaCodec object is assumed to be in INIT state.
     */
    public AsyncCodec(MediaCodec codec, VideoCodec.Callback callback, Looper looper) {
        this.codec = codec;
        this.callback = callback;
        // All callbacks, tasks and delivery retries run on this caller-supplied looper.
        this.handler = new Handler(looper);
        this.state = State.INIT;
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        // Returns null unless RUNNING; a bad index or codec failure also returns null after the
        // error is reported.
        if (this.state != State.RUNNING) {
            return null;
        }

        try {
            return this.codec.getOutputBuffers()[index];
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_GET_OUTPUT_BUFFER_ERROR, e));
            return null;
        }
    }

    @Override
    public void queueInput(InputBuffer inputBuffer, MediaSample sample, int size) {
        // Ignored unless RUNNING; data is taken from offset 0 of the buffer, and the sample's
        // timestamp and flags are passed through unchanged.
        if (this.state != State.RUNNING) {
            return;
        }

        try {
            this.codec.queueInputBuffer(inputBuffer.index,
                    0, size,
                    sample.timeUs, sample.flags);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_QUEUE_INPUT_BUFFER_ERROR, e));
        }
    }

    @Override
    public void releaseOutput(FrameBuffer frameBuffer, boolean render) {
        if (this.state != State.RUNNING) {
            return;
        }

        try {
            // With render true the frame goes to the configured Surface; with false the buffer is
            // only returned to the codec.
            this.codec.releaseOutputBuffer(frameBuffer.index, render);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_RELEASE_OUTPUT_BUFFER_ERROR, e));
            return;
        }
    }

    @Override
    public void configure(MediaFormat format, Surface outSurface) {
        // Valid only from INIT; a failure in configure or start reports an error and returns
        // before any poll thread exists.
        if (this.state != State.INIT) {
            return;
        }

        try {
            // No crypto and flags set to 0, so the codec is configured as a decoder.
            this.codec.configure(format, outSurface, null, 0);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_CONFIGURE_ERROR, e));
            return;
        }

        try {
            this.codec.start();
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_START_ERROR, e));
            return;
        }

        // State becomes RUNNING before the thread starts, so the first poll pass sees it when
        // fetching input buffers.
        this.state = State.RUNNING;
        this.thread = new HandlerThread(this.threadName);
        this.thread.start();
        this.threadHandler = new Handler(this.thread.getLooper());
        // The first pass runs 10 ms after configure, and each pass reschedules itself 10 ms later
        // while threadHandler is set.
        this.threadHandler.postDelayed(new Runnable() {
            public void run() {
                do { // Not really a loop. This is to group together "break" statements.
                    int inputBufferIndex;
                    try {
                        // A timeout of 0 makes the dequeue non-blocking; a negative index means no
                        // input buffer is free on this pass.
                        inputBufferIndex = codec.dequeueInputBuffer(0);
                    } catch (Exception e) {
                        reportError(new ErrorInfo(ErrorCode.CODEC_DEQUEUE_INPUT_BUFFER_ERROR, e));
                        break;
                    }

                    if (inputBufferIndex < 0) {
                        break;
                    }

                    ByteBuffer inputBuffer = null;
                    // State is checked again because release or an error may have occurred on the
                    // caller's looper since the last pass.
                    if (state == State.RUNNING) {
                        try {
                            inputBuffer = codec.getInputBuffers()[inputBufferIndex];
                        } catch (Exception e) {
                            reportError(new ErrorInfo(ErrorCode.CODEC_GET_INPUT_BUFFER_ERROR, e));
                        }
                    }

                    if (inputBuffer == null) {
                        break;
                    }

                    // The slot is handed to the caller's looper, where tryDeliverInput offers it
                    // to the callback.
                    handler.post(new InputReadyTask(AsyncCodec.this, inputBufferIndex, inputBuffer));
                } while (false);

                do { // Not really a loop. This is to group together "break" statements.
                    MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex;
                    try {
                        // Non-blocking; negative results other than a format change are ignored
                        // for this pass.
                        outputBufferIndex = codec.dequeueOutputBuffer(outputInfo, 0);
                    } catch (Exception e) {
                        reportError(new ErrorInfo(ErrorCode.CODEC_DEQUEUE_OUTPUT_BUFFER_ERROR, e));
                        break;
                    }

                    if (outputBufferIndex >= 0) {
                        // A fresh BufferInfo is made on each pass, so each posted task keeps its
                        // own size, offset and timestamp.
                        handler.post(new OutputReadyTask(AsyncCodec.this, outputBufferIndex, outputInfo));
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat mediaFormat;
                        try {
                            mediaFormat = codec.getOutputFormat();
                        } catch (Exception e) {
                            reportError(new ErrorInfo(ErrorCode.CODEC_GET_OUTPUT_FORMAT_ERROR, e));
                            break;
                        }

                        handler.post(new FormatChangedTask(AsyncCodec.this, mediaFormat));
                    }
                } while(false);

                // After release's teardown threadHandler is null, so the pass stops rescheduling
                // itself.
                if (threadHandler != null) {
                    threadHandler.postDelayed(this, 10);
                }
            }
        }, 10);
    }

    // Release codec.
    @Override
    public void release() {
        if (this.state == State.RELEASED) {
            return;
        }

        // Marking RELEASED first makes any task that still runs drop out; removing the
        // caller-looper callbacks also discards pending ones.
        this.state = State.RELEASED;
        this.handler.removeCallbacksAndMessages(null);
        final Handler codecHandler = this.threadHandler;
        if (codecHandler == null) {
            // Not configured yet, so there is no codec thread to stop.
            return;
        }

        // Posting at the front of the queue lets teardown run before any pending poll pass, and
        // the codec is released on the poll thread; this call does not wait for it.
        codecHandler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                codecHandler.removeCallbacksAndMessages(null);
                if (thread != null) {
                    thread.quit();
                }
                thread = null;
                threadHandler = null;
                codec.release();
            }
        });
    }

    public void reportError(final ErrorInfo error) {
        // Errors met on the poll thread are handed to the caller's looper, where the state lives.
        if (Looper.myLooper() != this.handler.getLooper()) {
            this.handler.post(new Runnable() {
                public void run() {
                    reportError(error);
                }
            });
            return;
        }

        // Only the first error reaches the callback, and none after release. ERROR is not
        // RELEASED, so release still tears down afterwards.
        if (this.state == State.ERROR || this.state == State.RELEASED) {
            return;
        }

        this.state = State.ERROR;
        // State is already ERROR when the callback runs, so any task it triggers sees ERROR and
        // does nothing.
        this.callback.onError(this, error);
    }
}
