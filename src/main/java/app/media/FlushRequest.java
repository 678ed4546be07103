/*
 * Entry for a PairListBox that skips two 32-bit integers in the source and keeps a reference to
 * it.
 */
package app.media;

import media.mp4.PairListBox;
import media.util.ByteChain;

public class FlushRequest extends PairListBox.Entry {

    public final ByteChain sourceBuffer;

    public FlushRequest(PairListBox enclosingBox, ByteChain source) {
        this.sourceBuffer = source;
        source.readInt();
        source.readInt();
    }

}
