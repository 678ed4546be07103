package ads.core;

public interface Resizable {
    /**
     * Called with the movie's position and duration as it plays.
     */
    void onMovieProgress(int positionMs, int durationMs);
}
