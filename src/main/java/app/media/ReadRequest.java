/*
 * Entry for a PairEntryBox that skips two 32-bit integers in the source and keeps only the buffer.
 */
package app.media;

import media.mp4.PairEntryBox;
import media.util.ByteChain;

public class ReadRequest extends PairEntryBox.Entry {

    public final ByteChain source;

    public ReadRequest(PairEntryBox enclosingBox, ByteChain source) {
        super();
        this.source = source;
        source.readInt();
        source.readInt();
    }

}
