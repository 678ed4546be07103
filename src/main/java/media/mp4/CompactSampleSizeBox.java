/*
 * Unpacks the stz2 table into one int size per sample, reading fields of the width the box
 * declares.
 */
package media.mp4;

import media.util.ByteChain;

/**
 * stz2: a size per sample in fields of 4, 8 or 16 bits (4-bit fields high nibble first).
 */
public class CompactSampleSizeBox extends Box {

    public final int[] sampleSizes;

    public CompactSampleSizeBox(ByteChain chain) {
        chain.readInt();
        // Skips the three reserved bytes before the one-byte field size.
        chain.skip(3);
        int fieldSize = chain.readUnsignedByte();
        sampleSizes = new int[chain.readInt()];
        int packed = 0;
        for (int i = 0; i < sampleSizes.length; i++) {
            if (fieldSize == 4) {
                // Even indices read a fresh byte and take its high nibble, and odd ones take its
                // low nibble, so byte 0x3A gives sizes 3 and then 10.
                if (i % 2 == 0) {
                    packed = chain.readUnsignedByte();
                    sampleSizes[i] = packed >> 4;
                } else {
                    sampleSizes[i] = packed & 0x0F;
                }
            } else if (fieldSize == 8) {
                sampleSizes[i] = chain.readUnsignedByte();
            } else {
                // Any field size other than 4 or 8 is read as 16 bits.
                sampleSizes[i] = chain.readUnsignedShort();
            }
        }
    }

}
