/*
 * Removes from the ad cache every ad that lists a given cache key among its resources. It scans
 * the current cache state for those ads and hands their ids to AdStore.removeAds.
 */
package ad.controller;

import app.adview.factory.CacheState;
import ads.model.CacheKey;
import ads.model.AdResponse;
import ads.model.CcId;

import java.util.ArrayList;

public class AdLookup {
  public final AdStore store;

  public AdLookup(AdStore store) {
    this.store = store;
  }

  public void collectAdsFor(CacheKey resource) {
    CacheState state = store.cache.getState();
    // iterate through all responses
    // collect all that have the given resource
    ArrayList<CcId> ids = new ArrayList<CcId>();
    for (AdResponse response : state.source.ads) {
      for (CacheKey res : response.resources) {
        // The break records each ad's id once, even when several of its resources match.
        if (res.equals(resource)) {
          ids.add(response.ccId);
          break;
        }
      }
    }
    store.removeAds(ids);
  }
}
