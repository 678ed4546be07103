/*
 * Immutable record of a byte range: its offset and length, with the ByteBuffer holding it.
 */
package app.media;

import java.nio.ByteBuffer;

public class DataChunk {

    public final int offset;
    public final int length;
    public final ByteBuffer buffer;

    public DataChunk(int offset, int length, ByteBuffer buffer) {
        this.offset = offset;
        this.length = length;
        this.buffer = buffer;
    }

}
