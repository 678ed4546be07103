/*
 * Entry for a PairTableBox that consumes two 32-bit integers from the source without keeping them,
 * and keeps the buffer.
 */
package app.media;

import media.mp4.PairTableBox;
import media.util.ByteChain;

public class DispatchRequest extends PairTableBox.Entry {

    public final ByteChain sourceBuffer;

    public DispatchRequest(PairTableBox enclosingBox, ByteChain source) {
        super();
        this.sourceBuffer = source;
        source.readInt();
        source.readInt();
    }

}
