/*
 * Pairs a ShowPolicy value with a list of AdItem entries, both stored in final fields.
 */
package app.model;

import java.util.List;

public class AdGroup {

    public final ShowPolicy mode;

    public final List<AdItem> ads;

    public AdGroup(ShowPolicy mode, List<AdItem> ads) {
        this.mode = mode;
        this.ads = ads;
    }
}
