package media.mp4;

import app.media.FlushRequest;
import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * stsh: shadow sync samples (shadowed and sync sample number per entry); the values are not kept.
 */
public class PairListBox extends Box {

    public static class Entry {
        public Entry() {
        }
    }

    public final List<Entry> entries = new ArrayList<>();

    public PairListBox(ByteChain chain) {
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            // BoxReader.read seeks to the box's end afterwards, whatever is consumed here.
            entries.add(new FlushRequest(this, chain));
        }
    }

}
