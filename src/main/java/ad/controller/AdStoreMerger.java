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

  public AdStoreMerger(AdStore repository, List<AdResponse> removed, List<CcId> removedIds, List<AdResponse> added,
                       Map addedEntries, Map<String, List<AdScore>> scores, CacheMode mode) {
    this.store = repository;
    this.removed = removed;
    this.removedIds = removedIds;
    this.added = added;
    this.addedEntries = addedEntries;
    this.scores = scores;
    this.mode = mode;
  }

  @Override
  public CacheState apply(CacheState state) {
    // Order: drop removed ids, append added ads, merge added entries, then prune entries with no
    // ad. Pruning runs last, so it drops stale old entries and added entries without an ad.
    SourceType archive = state.source;
    List<AdResponse> adInfo = new ArrayList<AdResponse>(archive.ads);
    Map responses = new HashMap(archive.entries);

    // collect and drop the ads with the removed ids
    removed.clear();
    // removed is cleared and refilled on each apply, giving the caller that pass's dropped ads.
    for (AdResponse info : adInfo) {
      if (removedIds.contains(info.ccId)) {
        removed.add(info);
      }
    }
    adInfo.removeAll(removed);

    adInfo.addAll(this.added);

    responses.putAll(this.addedEntries);

    // drop entries whose ad is no longer present
    Set<CcId> availableKeys = new HashSet<CcId>();
    for (AdResponse res : adInfo) {
      availableKeys.add(res.ccId);
    }
    // Keys are collected before removal, so the map's key set is not modified during iteration.
    List<CcId> delete = new ArrayList<CcId>();
    for (CcId hashId : (Set<CcId>) responses.keySet()) {
      if (!availableKeys.contains(hashId)) {
        delete.add(hashId);
      }
    }
    for (CcId hashId : delete) {
      responses.remove(hashId);
    }

    // Scores and mode replace the old ones rather than merging.
    archive = new SourceType(adInfo, responses, this.scores);

    return new CacheState(archive, this.mode, store.timer.getNow());
  }
}
