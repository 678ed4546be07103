/*
 * Reads the stsc run table: after the version and flags word and an entry count, each entry is
 * constructed as a PrepareRequest given this box and the chain.
 */
package media.mp4;

import app.media.PrepareRequest;
import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * stsc: the runs of chunks that hold the same number of samples.
 */
public class SampleToChunkBox extends Box {

    public static class Entry {
        public int firstChunk;
        public int samplesPerChunk;

        public Entry() {
        }
    }

    public final List<Entry> entries = new ArrayList<>();

    public SampleToChunkBox(ByteChain chain) {
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            entries.add(new PrepareRequest(this, chain));
        }
    }

}
