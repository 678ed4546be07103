package media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;

/**
 * One decoded output slot of a codec: its index and the buffer info the codec gave with it.
 */
@TargetApi(16)
public class FrameBuffer {
    public final int index;
    /**
     * Its presentationTimeUs decides when the frame is due.
     */
    public final MediaCodec.BufferInfo info;

    public FrameBuffer(int index, MediaCodec.BufferInfo info) {
        this.index = index;
        this.info = info;
    }
}
