package creative;

import java.util.List;

/**
 * One overlay frame: the assets and tap areas placed in base coordinates of baseWidth by
 * baseHeight, which the overlay scales to its own size.
 */
public class AssetGroup {
    /**
     * A base coordinate scales by overlay size over base size. For example, x 50 with baseWidth
     * 100 on a 400 px wide overlay lands at 200 px.
     */
    public final int baseWidth;
    public final int baseHeight;
    /** Sorted in place by zOrder on each layout pass. */
    public final List<AssetRef> assets;
    public final List<HitArea> hitAreas;

    public AssetGroup(int baseWidth, int baseHeight, List<AssetRef> assets, List<HitArea> hitAreas) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        // Kept without copying, so the in-place sort also reorders the caller's list, and the list
        // must be mutable.
        this.assets = assets;
        this.hitAreas = hitAreas;
    }
}
