/*
 * Sample-to-chunk entry: reads the first chunk number and the samples per chunk from the source,
 * then skips a third integer.
 */
package app.media;

import media.mp4.SampleToChunkBox;
import media.util.ByteChain;

public class PrepareRequest extends SampleToChunkBox.Entry {

    public final ByteChain sourceBuffer;

    public PrepareRequest(SampleToChunkBox enclosingBox, ByteChain sourceBuffer) {
        super();
        this.sourceBuffer = sourceBuffer;
        firstChunk = sourceBuffer.readInt();
        samplesPerChunk = sourceBuffer.readInt();
        sourceBuffer.readInt();
    }

}
