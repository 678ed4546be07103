/*
 * Delivers a new codec output format to the callback on the caller's looper; the delivery is
 * dropped if the codec is no longer RUNNING.
 */
package media.codec;

import android.media.MediaFormat;

public class FormatChangedTask implements Runnable {
    public final AsyncCodec codec;
    public final MediaFormat format;

    public FormatChangedTask(AsyncCodec codec, MediaFormat format) {
        this.codec = codec;
        this.format = format;
    }

    @Override
    public void run() {
        if (this.codec.state != AsyncCodec.State.RUNNING) {
            return;
        }

        this.codec.callback.onFormatChanged(this.codec, this.format);
    }
}
