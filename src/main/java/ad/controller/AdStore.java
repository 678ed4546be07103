/*
 * Holds the ad cache together with its storage and removes ads from both. removeAds first rewrites
 * the cached state through the cache holder's updater, then deletes each removed ad from storage.
 * The updater builds fresh lists and maps, so the previous state's collections are not modified.
 */
package ad.controller;

import app.adview.factory.CacheHolder;
import app.adview.factory.CacheState;
import app.adview.factory.CacheTrimmer;
import ads.core.SourceType;
import ads.model.AdResponse;
import ads.model.CcId;
import ads.time.Clock;
import ads.tracking.Tracker;
import ads.util.TimeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdStore {
  public final CacheHolder cache;
  public final AdStorage storage;
  public final CacheTrimmer trimmer;
  public final Tracker tracker;
  public final Clock clock;
  public final TimeProvider timer;

  public final Object lock = new Object();

  public long lastUpdate = 0;

  public AdStore(CacheHolder cache, AdStorage storage, CacheTrimmer trimmer, Tracker tracker, Clock clock, TimeProvider timer) {
    this.cache = cache;
    this.storage = storage;
    this.trimmer = trimmer;
    this.tracker = tracker;
    this.clock = clock;
    this.timer = timer;
  }

  public final void removeAds(final Collection<CcId> targets) {
    final List<AdResponse> removed = new ArrayList<AdResponse>();
    // The updater fills removed as a side effect, and the storage loop below runs after
    // updateState returns. Because removed is cleared at the start of apply, if apply runs more
    // than once the loop sees only the last run's matches.
    cache.updateState(new CacheHolder.StateUpdater() {
      @Override
      public CacheState apply(CacheState state) {
        SourceType source = state.source;
        List<AdResponse> ads = new ArrayList<AdResponse>(source.ads);
        Map entries = new HashMap(source.entries);
        removed.clear();
        for (AdResponse ad : ads) {
          if (targets.contains(ad.ccId)) {
            removed.add(ad);
          }
        }
        ads.removeAll(removed);
        for (CcId ccId : targets) {
          // Entries are removed for every target id, even ids that matched no ad; removing a
          // missing key from a HashMap does nothing.
          entries.remove(ccId);
        }
        source = new SourceType(ads, entries, source.scores);
        // The new state keeps the old mode and scores but is stamped with the current time.
        return new CacheState(source, state.mode, timer.getNow());
      }
    });
    for (AdResponse ad : removed) {
      ((AdStorageImpl) storage).removeAd(ad);
    }
  }
}
