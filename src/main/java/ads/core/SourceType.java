package ads.core;

import java.util.List;
import java.util.Map;

import ads.model.AdResponse;
import ads.model.AdScore;
import ads.model.CcId;

/**
 * The cached ad inventory: the ads, the next playable time of each ad, and the ads' scores per
 * slot id. The list and maps are kept as passed in.
 */
public class SourceType {
    public final List<AdResponse> ads;
    public final Map<CcId, Long> entries;
    public final Map<String, List<AdScore>> scores;

    public SourceType(List<AdResponse> ads, Map<CcId, Long> entries, Map<String, List<AdScore>> scores) {
        this.ads = ads;
        this.entries = entries;
        this.scores = scores;
    }
}
