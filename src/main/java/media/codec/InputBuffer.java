/*
 * Pairs a codec input buffer index with its ByteBuffer; equality and hash use only the index, so
 * two wrappers for the same slot match even when their buffers differ.
 */
package media.codec;

import android.annotation.TargetApi;

import java.nio.ByteBuffer;

@TargetApi(16)
public class InputBuffer {
    public final int index;
    public final ByteBuffer buffer;

    public InputBuffer(int index, ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (!(other instanceof InputBuffer)) {
            return false;
        }

        int otherIndex = ((InputBuffer) other).index;
        return this.index == otherIndex;
    }

    @Override
    public int hashCode() {
        return this.index;
    }
}
