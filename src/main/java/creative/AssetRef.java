/*
 * Places one asset in an AssetGroup frame, with every field fixed at construction.
 */
package creative;

/** An asset placed in a frame, with its stacking order and when it shows. */
public class AssetRef {
    public final AssetContent content;
    /**
     * x, y, width and height are in the group's base coordinates, which the overlay scales to its
     * own size.
     */
    public final int x;
    public final int y;
    public final int zOrder;
    public final int width;
    public final int height;
    public final VisibilityRule visibilityRule;
    /**
     * Tells viewability measurement why this asset's view covers the movie.
     */
    public final Obstruction obstruction;

    public AssetRef(AssetContent content, int x, int y, int zOrder, int width, int height, VisibilityRule visibilityRule, Obstruction obstruction) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.zOrder = zOrder;
        this.width = width;
        this.height = height;
        this.visibilityRule = visibilityRule;
        this.obstruction = obstruction;
    }
}
