/*
 * Returns the numeric error code carried by a MediaCodec.CodecException.
 */
package media.codec;

import android.media.MediaCodec;

public final class CodecErrors {
    public static int getErrorCode(MediaCodec.CodecException exception){
        return exception.getErrorCode();
    }
}
