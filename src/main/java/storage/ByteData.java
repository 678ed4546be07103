package storage;

/**
 * The bytes of a cache file; the first length bytes of data are valid.
 */
public class ByteData {
    /**
     * Can be longer than length if the file shrank while it was read. Ignore the bytes past
     * length.
     */
    public final byte[] data;
    public final int length;

    public ByteData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
