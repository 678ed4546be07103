package media.util;

import app.media.DataChunk;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The bytes of a file received so far, kept as a chain of chunks and addressed by absolute file
 * offset. Reads are big-endian and advance a cursor; reading bytes that are not held throws
 * IndexOutOfBoundsException.
 */
public class ByteChain {

    public final List<DataChunk> chunks = new ArrayList<>();
    public long start;
    public long end;
    public long cursor;

    /**
     * Start, end and cursor begin at the base offset, so nothing is held until the first append.
     */
    public ByteChain(int baseFileOffset) {
        start = baseFileOffset;
        end = baseFileOffset;
        cursor = baseFileOffset;
    }

    /** Appends len bytes of b (kept, not copied) received for fileOffset; the part already held is dropped. */
    public void append(int fileOffset, byte[] b, int startIndex, int len) {
        // Appends must be contiguous, because chunkIndex assumes there are no holes between
        // chunks.
        if (fileOffset > end) {
            throw new IllegalStateException("Gap before offset " + fileOffset + ", held up to " + end);
        }
        // Example: end 100, fileOffset 90, len 30 gives skip 10, so a 20-byte chunk is added at
        // 100. If the whole range is already held, skip equals len and nothing is added.
        int skip = (int) Math.min(len, end - fileOffset);
        if (len - skip > 0) {
            // The chunk is placed at end, which equals fileOffset + skip, so the chunks stay
            // sorted and touching.
            chunks.add(new DataChunk((int) end, len - skip, ByteBuffer.wrap(b, startIndex + skip, len - skip).slice()));
            end += len - skip;
        }
    }

    public long end() {
        return end;
    }

    /** Whether the len bytes at off are all held. */
    public boolean has(long off, long len) {
        return off >= start && off + len <= end;
    }

    public void seek(long off) {
        cursor = off;
    }

    public long position() {
        return cursor;
    }

    public void skip(long n) {
        cursor += n;
    }

    private int chunkIndex(long off) {
        if (off < start || off >= end) {
            throw new IndexOutOfBoundsException("Offset " + off + " not held (" + start + ".." + end + ")");
        }
        // Binary search for the last chunk whose offset is at or below off. The range check above
        // guarantees there is one.
        int lo = 0;
        int hi = chunks.size() - 1;
        while (lo < hi) {
            // Rounds mid up so that lo = mid always makes progress and the loop ends.
            int mid = (lo + hi + 1) >>> 1;
            if (chunks.get(mid).offset <= off) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    public int readUnsignedByte() {
        DataChunk chunk = chunks.get(chunkIndex(cursor));
        return chunk.buffer.get((int) (cursor++ - chunk.offset)) & 0xFF;
    }

    public int readUnsignedShort() {
        // Big-endian: the first byte read is the high one. Each byte finds its own chunk, so a
        // value may span two chunks.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readUnsignedInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        return (readUnsignedInt() << 32) | readUnsignedInt();
    }

    public void readBytes(byte[] dest, int offset, int len) {
        // The whole range is checked before anything is copied, so dest is never partly filled.
        if (len > 0 && !has(cursor, len)) {
            throw new IndexOutOfBoundsException("Bytes " + cursor + "+" + len + " not held (" + start + ".." + end + ")");
        }
        // A len of 0 reads nothing and never looks up a chunk, even when the cursor is outside the
        // held range.
        for (int i = len > 0 ? chunkIndex(cursor) : 0; len > 0; i++) {
            DataChunk chunk = chunks.get(i);
            int from = (int) (cursor - chunk.offset);
            int n = Math.min(len, chunk.length - from);
            ByteBuffer view = chunk.buffer.duplicate();
            view.position(from);
            view.get(dest, offset, n);
            offset += n;
            len -= n;
            cursor += n;
        }
    }

    /** A new array holding the len bytes at off; the cursor does not move. */
    public byte[] copy(long off, int len) {
        byte[] out = new byte[len];
        long saved = cursor;
        cursor = off;
        readBytes(out, 0, len);
        cursor = saved;
        return out;
    }

    /** Drops the chunks that end at or before off. */
    public void discardBefore(long off) {
        int n = 0;
        // Only whole chunks are dropped. A chunk that straddles off stays, so start can remain
        // below off.
        while (n < chunks.size() && chunks.get(n).offset + chunks.get(n).length <= off) {
            n++;
        }
        if (n > 0) {
            chunks.subList(0, n).clear();
            // With every chunk gone, start moves to end, so nothing is held until more is
            // appended.
            start = chunks.isEmpty() ? end : chunks.get(0).offset;
        }
    }

}
