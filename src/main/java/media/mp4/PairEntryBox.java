package media.mp4;

import app.media.ReadRequest;
import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * ctts: composition time offsets (sample count, offset per entry); the values are not kept.
 */
public class PairEntryBox extends Box {

    public static class Entry {
        public Entry() {
        }
    }

    public final List<Entry> entries = new ArrayList<>();

    public PairEntryBox(ByteChain chain) {
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            // BoxReader.read seeks to the box's end afterwards, whatever is consumed here.
            entries.add(new ReadRequest(this, chain));
        }
    }

}
