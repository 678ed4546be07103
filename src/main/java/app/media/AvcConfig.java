package app.media;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The H.264 decoder configuration of an avcC box: the NAL length size and the SPS / PPS sets.
 */
public class AvcConfig {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    public final int nalLengthSize;
    public final List<byte[]> sps = new ArrayList<>();
    public final List<byte[]> pps = new ArrayList<>();

    public AvcConfig(byte[] avcC) {
        // The low two bits of byte 4 hold the length size minus one: 0x03 gives 4-byte lengths.
        nalLengthSize = (avcC[4] & 0x03) + 1;
        // The low five bits of byte 5 count the SPS sets, which start at byte 6; 0xE1 means one.
        int pos = readSets(avcC, 6, avcC[5] & 0x1F, sps);
        // The PPS count is a full byte right after the last SPS.
        readSets(avcC, pos + 1, avcC[pos] & 0xFF, pps);
    }

    private static int readSets(byte[] b, int pos, int count, List<byte[]> into) {
        for (int i = 0; i < count; i++) {
            // Each set is a 16-bit big-endian length, then that many bytes; 0x00 0x1A means 26.
            int length = ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
            byte[] set = new byte[length];
            System.arraycopy(b, pos + 2, set, 0, length);
            into.add(set);
            pos += 2 + length;
        }
        // The offset just past the last set, where the next field starts.
        return pos;
    }

    /** csd-0 for MediaCodec: every SPS behind a start code. */
    public byte[] csd0() {
        return withStartCodes(sps);
    }

    /** csd-1 for MediaCodec: every PPS behind a start code. */
    public byte[] csd1() {
        return withStartCodes(pps);
    }

    private static byte[] withStartCodes(List<byte[]> sets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] set : sets) {
            // Each set goes out as 00 00 00 01 followed by its bytes.
            out.write(START_CODE, 0, 4);
            out.write(set, 0, set.length);
        }
        return out.toByteArray();
    }

    /**
     * Turns a sample's NAL length prefixes into start codes (Annex B). With 4-byte lengths the
     * sample is changed in place.
     */
    public byte[] toAnnexB(byte[] sample) {
        // A 4-byte prefix is exactly as long as a start code, so it is overwritten with no copy.
        ByteArrayOutputStream out = nalLengthSize == 4 ? null : new ByteArrayOutputStream(sample.length + 16);
        int pos = 0;
        // A remainder shorter than one prefix is left as it is in place, or dropped when copying.
        while (pos + nalLengthSize <= sample.length) {
            int length = 0;
            for (int i = 0; i < nalLengthSize; i++) {
                length = (length << 8) | (sample[pos + i] & 0xFF);
            }
            if (out == null) {
                System.arraycopy(START_CODE, 0, sample, pos, 4);
            } else {
                out.write(START_CODE, 0, 4);
                // A length running past the end of the sample is cut to the bytes there.
                out.write(sample, pos + nalLengthSize, Math.min(length, sample.length - pos - nalLengthSize));
            }
            // With 2-byte lengths, 00 05 and five bytes move pos on by 7.
            pos += nalLengthSize + length;
        }
        return out == null ? sample : out.toByteArray();
    }

}
