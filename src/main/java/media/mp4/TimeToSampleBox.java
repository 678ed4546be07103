package media.mp4;

import app.media.SyncRequest;
import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * stts: the runs of samples that last the same number of ticks (decode times).
 */
public class TimeToSampleBox extends Box {

    /**
     * One run of sampleCount samples, each lasting sampleDelta ticks.
     */
    public static class Entry {
        public int sampleCount;
        public int sampleDelta;

        public Entry() {
        }
    }

    public final List<Entry> entries = new ArrayList<>();

    public TimeToSampleBox(ByteChain chain) {
        // Skips the version and flags word that comes before the entry count.
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            entries.add(new SyncRequest(this, chain));
        }
    }

}
