/*
 * Holds three final fields, a ShowType, an AdResponse and a string id, all set once in the
 * constructor.
 */
package app.model;

import ads.model.AdResponse;

public class AdItem {

    public final ShowType showType;

    public final AdResponse adData;

    public final String adId;

    public AdItem(ShowType showType, AdResponse adData, String adId) {
        this.showType = showType;
        this.adData = adData;
        this.adId = adId;
    }
}
