package creative;

/** A tap area in base coordinates, with what a tap does and when the area is live. */
public class HitArea {
    public final ItemType type;
    /**
     * Same base coordinates as the assets of its AssetGroup, scaled the same way.
     */
    public final int x;
    public final int y;
    /**
     * Stacking order among the tap areas, as for assets.
     */
    public final int zOrder;
    public final int width;
    public final int height;
    public final VisibilityRule visibilityRule;
    public final String url;

    public HitArea(ItemType type, int x, int y, int zOrder, int width, int height, VisibilityRule visibilityRule, String url) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.zOrder = zOrder;
        this.width = width;
        this.height = height;
        this.visibilityRule = visibilityRule;
        this.url = url;
    }
}
