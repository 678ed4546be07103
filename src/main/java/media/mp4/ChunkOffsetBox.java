/*
 * Parses the stco table into chunk offsets, widening each unsigned 32-bit value to a long.
 */
package media.mp4;

import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * stco: the file offset of each chunk, 32 bits.
 */
public class ChunkOffsetBox extends Box {

    public final List<Long> chunkOffsets = new ArrayList<>();

    public ChunkOffsetBox(ByteChain chain) {
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            // The unsigned read keeps offsets at or above 2^31 positive and gives the same list
            // type as co64.
            chunkOffsets.add(chain.readUnsignedInt());
        }
    }

}
