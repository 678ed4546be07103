package adconfig;

/** The end card: its image or label, size, position and when it shows. */
public class EndCardConfig {
    public AdSpec image;
    public SizeRatio size;
    public AdPosition position;
    /**
     * ON_TAP makes the end card fade in on a tap and out again.
     */
    public AnimationType animation;
}
