package adconfig;

/** The close button: its image or label, size, position and when it shows. */
public class CloseButtonConfig {
    public AdSpec image;
    /**
     * Width is a share of the ad's width; height is a share of the button's own width.
     */
    public SizeRatio size;
    public AdPosition position;
    public AnimationType animation;
}
