/*
 * Builds MP4 boxes byte by byte and checks what the box reader, the track reader, the byte chain
 * and the avcC parser make of them. Each box gets a 32-bit big-endian size that counts its 8-byte
 * header, then its four-letter type, then its body. Most inputs are split into two ByteChain
 * chunks at an offset that falls inside a field, so the readers must join values across chunk
 * edges. The expected values are worked out by hand from the ISO base media file format layouts.
 */
package media.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.media.AvcConfig;
import app.media.MediaTrackReader;
import app.media.TrackReader;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import media.util.ByteChain;
import org.junit.Test;

/** The layout rules of the MP4 boxes, the byte chain and the avcC record, on hand-made bytes. */
public class BoxRulesTest {

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Writes each value as four big-endian bytes and keeps only its low 32 bits, so 400 becomes 00
     * 00 01 90.
     */
    private static byte[] ints(long... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                out[i * 4 + b] = (byte) (values[i] >>> (24 - 8 * b));
            }
        }
        return out;
    }

    /**
     * Keeps the low 8 bits of each value, so 0xFD is stored as the byte -3.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * The size counts the header, so box("udta") with no body is 8 bytes: 00 00 00 08 followed by
     * the type.
     */
    private static byte[] box(String type, byte[]... body) {
        byte[] content = cat(body);
        return cat(ints(8 + content.length), type.getBytes(StandardCharsets.ISO_8859_1), content);
    }

    /** A chain holding data in two chunks, split at cut. */
    private static ByteChain chain(byte[] data, int cut) {
        ByteChain chain = new ByteChain(0);
        // The first chunk is a copy, so the two chunks sit in different arrays and cannot be read
        // as one block.
        chain.append(0, Arrays.copyOf(data, cut), 0, cut);
        chain.append(cut, data, cut, data.length - cut);
        return chain;
    }

    @Test
    public void sampleTableMapsChunksSizesTimesAndKeyFrames() {
        // stsc gives chunks 1 and 2 two samples each and chunk 3 onward one sample each. stz2
        // packs 4-bit sizes, high nibble first, so 0x35 0x27 0x14 give 3, 5, 2, 7, 1, 4. stts
        // gives four deltas of 10 and two of 20. stss marks samples 1 and 4 (1-based) as key
        // frames.
        byte[] stbl = box("stbl",
                box("stsc", ints(0, 2, 1, 2, 1, 3, 1, 1)),
                box("stz2", ints(0), bytes(0, 0, 0, 4), ints(6), bytes(0x35, 0x27, 0x14)),
                box("co64", ints(0, 4, 0, 100, 0, 200, 0, 300, 1, 400)),
                box("stts", ints(0, 2, 4, 10, 2, 20)),
                box("stss", ints(0, 2, 1, 4)));
        // The cut at 37 lands inside stsc's second entry, so that entry's first 32-bit field spans
        // both chunks.
        SampleTableBox table = (SampleTableBox) new BoxReader().read(chain(stbl, 37), stbl.length);
        // The fourth co64 entry has high word 1 and low word 400, so it must read as 0x100000190
        // and not be cut to 32 bits.
        assertEquals(0x100000190L, (long) TrackReader.findChildOfType(table, ChunkLargeOffsetBox.class).chunkOffsets.get(3));

        TrackReader.SampleIndex index = new TrackReader.SampleIndex(1000, table, null);
        assertEquals(6, index.sampleCount);
        int[] sizes = {3, 5, 2, 7, 1, 4};
        // Samples 0 and 1 share chunk 1 at 100, so sample 1 starts at 100 + 3. Samples 2 and 3
        // share chunk 2 at 200, and chunks 3 and 4 hold one sample each.
        long[] offsets = {100, 103, 200, 202, 300, 0x100000190L};
        // With a timescale of 1000, a delta of 10 is 10000 us. Times therefore run 0, 10000, 20000
        // and 30000, then 40000 and 60000 after the two deltas of 20.
        long[] times = {0, 10000, 20000, 30000, 40000, 60000};
        int[] flags = {1, 0, 0, 1, 0, 4};
        for (int i = 0; i < 6; i++) {
            assertEquals("size " + i, sizes[i], index.getSampleSize(i));
            assertEquals("time " + i, times[i], index.sampleTimesUs[i]);
            assertEquals("flags " + i, flags[i], index.getSampleFlags(i));
            assertEquals("offset " + i, offsets[i], index.getSampleOffset(i));
        }
    }

    @Test
    public void metadataWaitsForTheWholeMoovBehindLargeSizedBoxes() {
        // The mdat header has size 1, so its real size, 26, follows as a 64-bit value. ftyp takes
        // 16 bytes and mdat 26, so moov starts at 42 and the file is 58 bytes long.
        byte[] file = cat(box("ftyp", ints(0, 0)), ints(1), "mdat".getBytes(StandardCharsets.ISO_8859_1),
                ints(0, 26), new byte[10], box("moov", box("udta")));
        MediaTrackReader reader = new MediaTrackReader(null);
        ByteChain chain = new ByteChain(0);
        chain.append(0, file, 0, file.length - 4);
        // With moov's last 4 bytes missing, parsing stops and boxOffset stays at moov's start.
        assertFalse(reader.parseMetadata(chain));
        assertEquals(42, reader.boxOffset);
        chain.append(file.length - 4, file, file.length - 4, 4);
        assertTrue(reader.parseMetadata(chain));

        // The header claims 40 bytes but only 16 are there, which the reader must reject.
        byte[] tooLong = cat(ints(40), "moov".getBytes(StandardCharsets.ISO_8859_1), box("free"));
        assertThrows(IllegalStateException.class, () -> new BoxReader().read(chain(tooLong, 4), tooLong.length));
    }

    @Test
    public void audioEntryTakesRateAndChannelsFromEsds() {
        byte[] esds = box("esds", ints(0), bytes(0x03, 25, 0, 1, 0x20, 0, 0),
                bytes(0x04, 17, 0x40, 0x15), new byte[11], bytes(0x05, 2, 0x12, 0x10), bytes(0x06, 1, 2));
        // The mp4a entry itself states 1 channel, 16-bit samples, and 22050 Hz as 16.16 fixed
        // point.
        byte[] stsd = box("stsd", ints(0, 1), box("mp4a", new byte[6], bytes(0, 1), ints(0, 0),
                bytes(0, 1, 0, 16), ints(0, 22050L << 16), esds));
        SampleDescriptionBox box = (SampleDescriptionBox) new BoxReader().read(chain(stsd, 50), stsd.length);
        assertEquals("mp4a", box.format);
        // In the AAC AudioSpecificConfig layout, 0x12 0x10 means object type 2, rate index 4
        // (44100 Hz) and 2 channels. These esds values must win over the entry's own figures.
        assertArrayEquals(bytes(0x12, 0x10), box.audioSpecificConfig);
        assertEquals(44100, box.sampleRate);
        assertEquals(2, box.channelCount);
    }

    @Test
    public void byteChainReadsAcrossChunksAndDropsOnlyConsumedOnes() {
        byte[] data = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        ByteChain chain = new ByteChain(0);
        chain.append(0, data, 0, 3);
        chain.append(3, data, 3, 5);
        // The third chunk overlaps the second at positions 6 and 7. The chain accepts it and ends
        // at 10.
        chain.append(6, data, 6, 4);
        assertEquals(10, chain.end());
        chain.seek(1);
        // Reads 2, 3, 4 and 5 big-endian across the first two chunks.
        assertEquals(0x02030405, chain.readInt());
        assertArrayEquals(bytes(3, 4, 5, 6, 7, 8, 9), chain.copy(2, 7));
        // Only the chunk [0, 3) lies wholly before 5. The chunk [3, 8) still holds position 5, so
        // it is kept.
        chain.discardBefore(5);
        assertFalse(chain.has(2, 1));
        assertTrue(chain.has(3, 7));
        // Appending at 11 would leave a gap after the end at 10.
        assertThrows(IllegalStateException.class, () -> chain.append(11, data, 0, 1));
    }

    @Test
    public void avcConfigWithTwoByteLengthsGivesStartCodes() {
        // The low two bits of 0xFD are 01, so NAL lengths take 2 bytes. 0xE1 declares one SPS of
        // length 2, and one PPS of length 2 follows it.
        AvcConfig config = new AvcConfig(bytes(1, 0x42, 0, 0x0B, 0xFD, 0xE1, 0, 2, 0x67, 1, 1, 0, 2, 0x68, 2));
        assertEquals(2, config.nalLengthSize);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 1), config.csd0());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x68, 2), config.csd1());
        // Each 2-byte length prefix, here 2 and then 1, is replaced by a 4-byte start code.
        assertArrayEquals(bytes(0, 0, 0, 1, 0xAA, 0xBB, 0, 0, 0, 1, 0xCC),
                config.toAnnexB(bytes(0, 2, 0xAA, 0xBB, 0, 1, 0xCC)));
    }

}
