/*
 * Computes a new cache state that drops ads whose ids are listed for removal, appends new ads and
 * entries, and then keeps only entries whose id belongs to a remaining ad. Scores and cache mode
 * are replaced wholesale by the values given at construction, and the state is stamped with the
 * store's current time. The caller's removed list is cleared and refilled on each apply, so
 * afterwards it holds the ads that were taken out.
 */
package ad.controller;

import app.adview.factory.CacheHolder;
import app.adview.factory.CacheState;
import ads.core.SourceType;
import ads.model.AdResponse;
import ads.model.AdScore;
import ads.model.CcId;
import app.cache.config.CacheMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes and adds ads in the cached state.
 */
public class AdStoreMerger implements CacheHolder.StateUpdater {
  public final AdStore store;
  public final List<AdResponse> removed;
  public final List<CcId> removedIds;
  public final List<AdResponse> added;
  public final Map addedEntries;
  public final Map<String, List<AdScore>> scores;
  public final CacheMode mode;

  public AdStoreMerger(AdStore store, List<AdResponse> removed, List<CcId> removedIds, List<AdResponse> added,
                       Map addedEntries, Map<String, List<AdScore>> scores, CacheMode mode) {
    this.store = store;
    this.removed = removed;
    this.removedIds = removedIds;
    this.added = added;
    this.addedEntries = addedEntries;
    this.scores = scores;
    this.mode = mode;
  }

  @Override
  public CacheState apply(CacheState state) {
    SourceType source = state.source;
    List<AdResponse> ads = new ArrayList<AdResponse>(source.ads);
    Map entries = new HashMap(source.entries);

    // collect and drop the ads with the removed ids
    removed.clear();
    for (AdResponse ad : ads) {
      if (removedIds.contains(ad.ccId)) {
        removed.add(ad);
      }
    }
    ads.removeAll(removed);

    ads.addAll(this.added);

    entries.putAll(this.addedEntries);

    // drop entries whose ad is no longer present
    Set<CcId> availableKeys = new HashSet<CcId>();
    for (AdResponse ad : ads) {
      availableKeys.add(ad.ccId);
    }
    // Ids are collected first so the map is not changed while its key set is being iterated.
    // Example: ads A and B, removedIds {B}, added C, old entries for A and B, added entries for C
    // and D. B goes, leaving A and C, so the entries for B and D are deleted while A and C keep
    // theirs.
    List<CcId> delete = new ArrayList<CcId>();
    for (CcId ccId : (Set<CcId>) entries.keySet()) {
      if (!availableKeys.contains(ccId)) {
        delete.add(ccId);
      }
    }
    for (CcId ccId : delete) {
      entries.remove(ccId);
    }

    source = new SourceType(ads, entries, this.scores);

    return new CacheState(source, this.mode, store.timer.getNow());
  }
}
