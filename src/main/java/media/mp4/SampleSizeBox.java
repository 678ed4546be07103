package media.mp4;

import media.util.ByteChain;

/**
 * stsz: one size for every sample, or a size per sample when sampleSize is 0.
 */
public class SampleSizeBox extends Box {

    public final int sampleSize;
    public final int sampleCount;
    public final int[] sampleSizes;

    public SampleSizeBox(ByteChain chain) {
        chain.readInt();
        sampleSize = chain.readInt();
        sampleCount = chain.readInt();
        // A size of 0 means a size per sample follows. Otherwise sampleSizes is null and every
        // sample has sampleSize.
        if (sampleSize == 0) {
            sampleSizes = new int[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                sampleSizes[i] = chain.readInt();
            }
        } else {
            sampleSizes = null;
        }
    }

}
