package media.mp4;

import media.util.ByteChain;

/**
 * mdhd: the track's time scale (ticks per second).
 */
public class MediaHeaderBox extends Box {

    public final long timescale;

    public MediaHeaderBox(ByteChain chain) {
        int version = chain.readInt() >>> 24;
        // Version 1 has 64-bit creation and modification times (16 bytes); version 0 has 32-bit
        // ones (8 bytes).
        chain.skip(version == 1 ? 16 : 8);
        timescale = chain.readUnsignedInt();
    }

}
