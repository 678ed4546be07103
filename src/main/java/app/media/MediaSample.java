package app.media;

import android.media.MediaCodec;

/**
 * One compressed sample for a decoder. flags are MediaCodec buffer flags: 1 key frame, 4 end of
 * stream.
 */
public class MediaSample {

    /**
     * data is kept, not copied; offset and size pick the sample within it.
     */
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean endOfStream;

    public MediaSample(byte[] data, int offset, int size, long timeUs, int flags) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        // Derived once from flags: flags 5 is a key frame that also ends the stream.
        this.endOfStream = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

}
