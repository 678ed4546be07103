/*
 * Hands a decoded output slot and its BufferInfo to the callback as a FrameBuffer on the caller's
 * looper; it is skipped when the codec is no longer RUNNING.
 */
package media.codec;

import android.media.MediaCodec;

public class OutputReadyTask implements Runnable {
    public final AsyncCodec codec;
    public final int index;
    public final MediaCodec.BufferInfo info;

    public OutputReadyTask(AsyncCodec codec, int index, MediaCodec.BufferInfo info) {
        this.codec = codec;
        this.index = index;
        this.info = info;
    }

    @Override
    public void run() {
        if (this.codec.state != AsyncCodec.State.RUNNING) {
            return;
        }

        this.codec.callback.onOutputAvailable(this.codec, new FrameBuffer(this.index, this.info));
    }
}
