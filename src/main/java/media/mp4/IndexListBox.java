package media.mp4;

import app.media.IndexRequest;
import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * dref: the data references of a track (url / urn boxes), kept by index only.
 */
public class IndexListBox extends Box {

    public static class Entry {
        public Entry() {
        }
    }

    public final List<Entry> entries = new ArrayList<>();

    public IndexListBox(ByteChain chain) {
        chain.readInt();
        int count = chain.readInt();
        for (int i = 0; i < count; i++) {
            long start = chain.position();
            // Each entry is a whole box. Its size moves the cursor past it without parsing its
            // contents.
            chain.seek(start + chain.readUnsignedInt());
            entries.add(new IndexRequest(this, i));
        }
    }

}
