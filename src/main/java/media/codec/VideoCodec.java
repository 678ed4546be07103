package media.codec;

import ads.core.ErrorInfo;
import android.media.MediaFormat;
import android.view.Surface;

import app.media.MediaSample;

import java.nio.ByteBuffer;

/**
 * AsyncCodec ignores calls made outside the running state, and getOutputBuffer then returns null.
 */
public interface VideoCodec {
    /**
     * onInputAvailable returns false when the buffer is not taken yet. AsyncCodec then offers it
     * again after 100 ms.
     */
    interface Callback {
        // Function behavior on error
        void onError(VideoCodec sender, ErrorInfo error);
        // Function behavior after input buffer is available
        boolean onInputAvailable(VideoCodec sender, InputBuffer inputBuffer);
        // Function behavior after output buffer is available
        void onOutputAvailable(VideoCodec sender, FrameBuffer frameBuffer);
        // Function behavior after switching output buffer format
        void onFormatChanged(VideoCodec sender, MediaFormat mediaFormat);
    }

    // Config video codec format/ output to surface
    void configure(MediaFormat format, Surface outSurface);

    // Release an output buffer, optionally rendering it
    void releaseOutput(FrameBuffer frameBuffer, boolean render);

    // Queue a filled input buffer to the codec
    void queueInput(InputBuffer inputBuffer, MediaSample sample, int size);

    // Return ByteBuffer from output buffer index.
    ByteBuffer getOutputBuffer(int index);

    // Release current video codec's configuration to released state
    void release();
}
