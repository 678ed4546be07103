package adconfig;

/** The play/pause overlay: one image for each state, its size, position and when it shows. */
public class PlayOverlayConfig {
    /**
     * Each state has its own image; size and position apply to both.
     */
    public AdSpec playImage;
    public AdSpec pauseImage;
    public SizeRatio size;
    public AdPosition position;
    public AnimationType animation;
}
