package model;

/**
 * Playback settings of a movie creative; the partial-cache player buffers bufferDurationMs ahead.
 */
public class VideoInfo {
    public final int bufferDurationMs;

    /**
     * Stored as given, with no range check.
     */
    public VideoInfo(int bufferDurationMs) {
        this.bufferDurationMs = bufferDurationMs;
    }
}
