/*
 * A state updater that ignores the current cache state and returns the value fixed at
 * construction, so applying it replaces the state outright.
 */
package ad.controller;

import app.adview.factory.CacheHolder;
import app.adview.factory.CacheState;

public class ConstantTransformer implements CacheHolder.StateUpdater {
    public final CacheState value;

    public ConstantTransformer(AdStore unused, CacheState value) {
        this.value = value;
    }

    @Override
    public CacheState apply(CacheState oldValue) {
        return this.value;
    }
}
