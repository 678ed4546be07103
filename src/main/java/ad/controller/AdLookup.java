package ad.controller;

import app.adview.factory.CacheState;
import ads.model.AdCreativeHolder;
import ads.model.AdResponse;
import ads.model.LoadTarget;

import java.util.ArrayList;

public class AdLookup {
  public final AdStore repository;

  public AdLookup(AdStore repository) {
    this.repository = repository;
  }

  public void collectAdsFor(AdCreativeHolder resource) {
    // Reads the state once. Every ad holding an equal resource is collected once, thanks to the
    // break, and all are then removed in one update.
    CacheState state = repository.cache.getState();
    // iterate through all responses
    // collect all that have the given resource
    ArrayList<LoadTarget> ids = new ArrayList<LoadTarget>();
    for (AdResponse response : state.source.ads) {
      for (AdCreativeHolder res : response.resources) {
        if (res.equals(resource)) {
          ids.add(response.ccId);
          break;
        }
      }
    }
    repository.removeAds(ids);
  }
}
