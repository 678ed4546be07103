package media.codec;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.media.MediaSample;

import java.nio.ByteBuffer;

/**
 * The API 21 form of AsyncCodec: MediaCodec itself reports input slots, outputs, format changes
 * and errors through setCallback on the caller's looper (below API 23, on the looper of the thread
 * that made the codec, which TrackRenderer and SampleSink do on that looper). The states follow
 * AsyncCodec: configure moves INIT to RUNNING, only the first error enters ERROR, and release
 * moves to RELEASED.
 */
@TargetApi(21)
public class CodecDriver implements VideoCodec {
    public final MediaCodec codec;
    public final VideoCodec.Callback callback;
    public final Handler handler;
    /**
     * Every call checks it, so after an error or release the work calls do nothing.
     */
    public DriverState state;

    public enum DriverState {
        INIT,
        RUNNING,
        RELEASED,
        ERROR,
    }

    public CodecDriver(MediaCodec codec, VideoCodec.Callback callback, Looper looper) {
        this.codec = codec;
        this.callback = callback;
        this.handler = new Handler(looper);
        this.state = DriverState.INIT;
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        // Outside RUNNING an index may no longer belong to a live codec, so no buffer is given.
        if (this.state != DriverState.RUNNING) {
            return null;
        }

        try {
            return this.codec.getOutputBuffer(index);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_GET_OUTPUT_BUFFER_ERROR, e));
            return null;
        }
    }

    @Override
    public void queueInput(InputBuffer inputBuffer, MediaSample sample, int size) {
        if (this.state != DriverState.RUNNING) {
            return;
        }

        try {
            // Offset 0, since the slot is filled from its start. The sample flags (key frame and
            // the like) reach the codec unchanged.
            this.codec.queueInputBuffer(inputBuffer.index, 0, size, sample.timeUs, sample.flags);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_QUEUE_INPUT_BUFFER_ERROR, e));
        }
    }

    @Override
    public void releaseOutput(FrameBuffer frameBuffer, boolean render) {
        if (this.state != DriverState.RUNNING) {
            return;
        }

        try {
            // render true sends the frame to the surface; false drops it.
            this.codec.releaseOutputBuffer(frameBuffer.index, render);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_RELEASE_OUTPUT_BUFFER_ERROR, e));
        }
    }

    @Override
    public void configure(MediaFormat format, Surface outSurface) {
        // Runs once. A second call, or one after an error or release, does nothing.
        if (this.state != DriverState.INIT) {
            return;
        }

        try {
            // The callback must be set before configure for the codec to run asynchronously.
            MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                    if (state != DriverState.RUNNING) {
                        return;
                    }

                    ByteBuffer buffer;
                    try {
                        buffer = codec.getInputBuffer(index);
                    } catch (Exception e) {
                        reportError(new ErrorInfo(ErrorCode.CODEC_GET_INPUT_BUFFER_ERROR, e));
                        return;
                    }

                    InputBuffer inputBuffer = new InputBuffer(index, buffer);
                    if (!callback.onInputAvailable(CodecDriver.this, inputBuffer)) {
                        // MediaCodec reports each free slot only once, so a slot the track could
                        // not fill is offered again 100 ms later on the handler.
                        handler.postDelayed(new RetryTask(CodecDriver.this, inputBuffer), 100);
                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
                    if (state != DriverState.RUNNING) {
                        return;
                    }

                    callback.onOutputAvailable(CodecDriver.this, new FrameBuffer(index, info));
                }

                @Override
                public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                    // Reported with the codec's numeric error code. Only the first error reaches
                    // the callback.
                    reportError(new ErrorInfo(ErrorCode.CODEC_CALLBACK_ERROR, "code " + CodecErrors.getErrorCode(e), e, null));
                }

                @Override
                public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                    if (state != DriverState.RUNNING) {
                        return;
                    }

                    callback.onFormatChanged(CodecDriver.this, mediaFormat);
                }
            };
            // Below API 23 the callbacks come on the looper of the thread that made the codec.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, callbacks go to the handler's looper.
                this.codec.setCallback(codecCallback, this.handler);
            } else {
                this.codec.setCallback(codecCallback);
            }
            // No crypto and flags 0, which configures a decoder.
            this.codec.configure(format, outSurface, null, 0);
        } catch (Exception e) {
            this.reportError(new ErrorInfo(ErrorCode.CODEC_CONFIGURE_ERROR, e));
            // reportError has set ERROR, so start is never reached and the state never becomes
            // RUNNING.
            return;
        }

        // Set before start, because the callbacks act only in RUNNING.
        this.state = DriverState.RUNNING;
        try {
            this.codec.start();
        } catch (Exception e) {
            // A failed start moves RUNNING to ERROR, which stops the callbacks from acting.
            this.reportError(new ErrorInfo(ErrorCode.CODEC_START_ERROR, e));
        }
    }

    @Override
    public void release() {
        // Idempotent: a second release does nothing.
        if (this.state == DriverState.RELEASED) {
            return;
        }

        this.state = DriverState.RELEASED;
        // Drops pending retries; callbacks the codec already queued see RELEASED and do nothing.
        this.handler.removeCallbacksAndMessages(null);
        // Frees the codec whether it came from INIT, RUNNING or ERROR.
        this.codec.release();
    }

    public void reportError(ErrorInfo error) {
        // Only the first error reaches the callback.
        if (this.state == DriverState.ERROR) {
            return;
        }

        // Set before notifying, so an error raised from inside the callback is not reported again.
        this.state = DriverState.ERROR;
        this.callback.onError(this, error);
    }
}
