/*
 * Parses the co64 table into a list of 64-bit chunk offsets, one per chunk in file order.
 */
package media.mp4;

import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * co64: the file offset of each chunk, 64 bits.
 */
public class ChunkLargeOffsetBox extends Box {

    public final List<Long> chunkOffsets = new ArrayList<>();

    public ChunkLargeOffsetBox(ByteChain chain) {
        // Skips the version and flags word of the full box.
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            chunkOffsets.add(chain.readLong());
        }
    }

}
