/*
 * Reads the stss table into a list of key-frame sample numbers in file order, after skipping the
 * version and flags word.
 */
package media.mp4;

import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * stss: the 1-based numbers of the key frames.
 */
public class SyncSampleBox extends Box {

    public final List<Integer> sampleNumbers = new ArrayList<>();

    public SyncSampleBox(ByteChain chain) {
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            sampleNumbers.add(chain.readInt());
        }
    }

}
