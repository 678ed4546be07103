/*
 * Time-to-sample entry read from the source: a count of samples, followed by the duration each of
 * them lasts.
 */
package app.media;

import media.mp4.TimeToSampleBox;
import media.util.ByteChain;

public class SyncRequest extends TimeToSampleBox.Entry {

    public final ByteChain sourceBuffer;

    public SyncRequest(TimeToSampleBox enclosingBox, ByteChain source) {
        super();
        sourceBuffer = source;
        sampleCount = sourceBuffer.readInt();
        sampleDelta = sourceBuffer.readInt();
    }

}
