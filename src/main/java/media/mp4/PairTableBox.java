package media.mp4;

import app.media.DispatchRequest;
import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * sbgp: sample to group (sample count, group description index per entry); the values are not
 * kept.
 */
public class PairTableBox extends Box {

    public static class Entry {
        public Entry() {
        }
    }

    public final List<Entry> entries = new ArrayList<>();

    public PairTableBox(ByteChain chain) {
        // The version is the top byte of the version-and-flags int.
        int version = chain.readInt() >>> 24;
        // The grouping type.
        chain.readInt();
        if (version == 1) {
            // Version 1 adds grouping_type_parameter before the entry count.
            chain.readInt();
        }
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            entries.add(new DispatchRequest(this, chain));
        }
    }

}
