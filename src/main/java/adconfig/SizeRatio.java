package adconfig;

/** A control's width as a share of the ad's width, and its height as a share of its own width. */
public class SizeRatio {
    public Double portraitWidth;
    /**
     * E.g. width 0.2 and height 1.0 on a 500 px wide ad give a 100 x 100 px control.
     */
    public Double portraitHeight;
    public Double landscapeWidth;
    public Double landscapeHeight;
}
