package media.mp4;

import java.nio.charset.StandardCharsets;
import media.util.ByteChain;

/**
 * Reads the box at the cursor of a ByteChain that holds all of it, with the boxes inside a
 * container, and leaves the cursor at the box's end.
 */
public class BoxReader {

    /**
     * Big-endian bytes as ISO-8859-1 characters. For example, 0x6D6F6F76 gives "moov".
     */
    public static String fourCc(int value) {
        byte[] b = {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads one box that ends at or before limit. A size of 1 is followed by a 64-bit size; a size
     * of 0 runs to limit.
     */
    public Box read(ByteChain chain, long limit) {
        long offset = chain.position();
        // Read unsigned, because a 32-bit size can exceed an int.
        long size = chain.readUnsignedInt();
        String type = fourCc(chain.readInt());
        if (size == 1) {
            size = chain.readLong();
        } else if (size == 0) {
            // A size of 0 runs to limit; for example, limit 1000 and offset 900 give 100.
            size = limit - offset;
        }
        if (type.equals("uuid")) {
            // A uuid box carries a 16-byte extended type after the type field.
            chain.skip(16);
        }
        long end = offset + size;
        // Below 8 bytes there is no room for a header, and this also rejects a negative 64-bit
        // size. A box past limit would overrun its parent.
        if (size < 8 || end > limit) {
            throw new IllegalStateException("Box " + type + " at " + offset + " has size " + size);
        }
        Box box = create(type, chain, end);
        box.type = type;
        box.offset = offset;
        box.size = size;
        // Seeking to the end skips bytes a parser did not read, so the next box starts at the
        // right place.
        chain.seek(end);
        return box;
    }

    private Box create(String type, ByteChain chain, long end) {
        switch (type) {
            case "moov":
            case "mdia":
            case "minf":
            case "dinf":
            case "edts":
            case "udta":
                return readChildren(new Box(), chain, end);
            case "meta":
                // ISO meta is a FullBox; the QuickTime form starts with its first child.
                if (chain.readInt() != 0) {
                    chain.skip(-4);
                }
                return readChildren(new Box(), chain, end);
            case "trak":
                return readChildren(new TrackBox(), chain, end);
            case "stbl":
                return readChildren(new SampleTableBox(), chain, end);
            case "mdhd":
                return new MediaHeaderBox(chain);
            case "hdlr":
                return new HandlerBox(chain);
            case "stsd":
                return new SampleDescriptionBox(chain);
            case "stsc":
                return new SampleToChunkBox(chain);
            case "stts":
                return new TimeToSampleBox(chain);
            case "stsz":
                return new SampleSizeBox(chain);
            case "stz2":
                return new CompactSampleSizeBox(chain);
            case "stss":
                return new SyncSampleBox(chain);
            case "stco":
                return new ChunkOffsetBox(chain);
            case "co64":
                return new ChunkLargeOffsetBox(chain);
            case "ctts":
                return new PairEntryBox(chain);
            case "sbgp":
                return new PairTableBox(chain);
            case "stsh":
                return new PairListBox(chain);
            case "dref":
                return new IndexListBox(chain);
            case "ilst":
                return new ItemListBox(chain, end);
            default:
                return new Box();
        }
    }

    private Box readChildren(Box box, ByteChain chain, long end) {
        // Fewer than 8 bytes cannot hold a header; read's final seek steps over such a tail.
        while (chain.position() + 8 <= end) {
            box.children.add(read(chain, end));
        }
        return box;
    }

}
