package media.download;

/**
 * What a Downloader reports to the consumer of the movie.
 */
public interface DownloadListener {

    /** Whether the consumer still wants data; the download suspends while it does not. */
    boolean isLoading(int offset);

    /**
     * Called once when the download starts. fileSize is the number of bytes already in the file,
     * endOfStream whether they are the whole file, reconnecting whether the download is suspended
     * now (response's downloader resumes it).
     */
    void updateState(int fileSize, boolean endOfStream, Response response, boolean reconnecting);

    /** A chunk that has been written to the file at offsetFromResourceFileHead; data is never reused. */
    void onDownloadData(byte[] data, int offsetFromStartByteInclusive, int size, int offsetFromResourceFileHead);

    /** The whole file has been written. */
    void onEndOfStream();

    /** The download has suspended itself. */
    void pause();

}
