/*
 * Holds one ad as returned to the caller: its identity, timing, size, click handling, cacheable
 * resources, creatives and targeting, nearly all final and set once through the constructor.
 * Instances come from AdResponseBuilder.build, which also computes the resources list passed in.
 * The lookup methods only read fields: findCreativeByKey goes from a marker key through idMappings
 * to a creative index, findTarget and getTargetIds search targets and extensions, and
 * isPartialCacheMovie combines adType, cacheType and timeWindow.
 */
package ads.model;

import ad.controller.AdKind;
import ads.cache.CacheEntry;
import ads.creative.Creative;
import ads.target.Target;
import ads.target.TargetExtension;
import ads.target.TargetId;
import tracking.Beacon;

import model.VideoInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdResponse {
    public final AdKind adType;
    public final String adId;
    public final String networkName;
    public final Long timestampMs;
    public final CcId ccId;
    public final Long delayMs;
    public final AdSize size;
    public final Integer priority;
    public final CacheType cacheType;

    /**
     * Only its presence is tested in this class: isPartialCacheMovie needs it non-null, and its
     * start and end are never read here.
     */
    public final TimeWindow timeWindow;

    public final ClickAction clickAction;

    public final String landingPageUrl;

    public final String clickUrl;
    public final List<String> impressionUrls;
    public final List<String> clickUrls;
    public final int frequencyCap;

    public final CacheKey mainResource;
    public final CacheKey endCardResource;
    public final CacheKey htmlResource;
    // the poster image shown before the movie plays
    public final CacheKey companionResource;

    public final CacheKey jsResource;

    public final String headline;
    public final String body;
    public final String callToAction;
    public final String brandName;

    //creatives
    public final List<KeyIndex> idMappings;
    /**
     * findCreativeByKey matches creatives by their index field, not by list position; if two
     * creatives share an index the earlier one in the list wins.
     */
    public final List<Creative> creatives;

    /**
     * May be null; getTargetIds merges these target IDs with those of targets.
     */
    public final List<TargetExtension> extensions;
    public final double scoreWeight;
    public final Target primaryTarget;
    public final Target secondaryTarget;

    /**
     * May be null; findTarget and getTargetIds treat null as no targets.
     */
    public final List<Target> targets;

    public final CacheEntry placement;

    public final String adMarkup;
    // every resource the ad needs cached
    public final List<CacheKey> resources;
    // the movie's length, and the visible share the view needs to count as shown
    public final Integer durationMs;
    public final double visibilityThreshold;
    public final List<Beacon> beacons;
    // the partial-cache player's buffer setting; null gives its 2 s default
    public VideoInfo videoInfo;


    /**
     * Assigns every argument to its field with no validation or copying, so a list passed here is
     * the same object the response exposes and later changes to it show through. videoInfo is not
     * among the parameters and stays null until assigned afterwards.
     */
    public AdResponse(String adId, AdKind adType, String networkName, Long timestampMs, CcId ccId, Long delayMs,
               AdSize size, Integer priority,
               CacheType cacheType, TimeWindow timeWindow,
               ClickAction clickAction, RedirectType redirectType,
               String landingPageUrl, String clickUrl, List<String> impressionUrls, List<String> clickUrls, int frequencyCap,
               CacheKey mainResource, CacheKey endCardResource, CacheKey companionResource, CacheKey htmlResource, CacheKey jsResource,
               String headline, String body, String callToAction, String brandName,
               List<KeyIndex> idMappings, List<Creative> creatives, List<TargetExtension> extensions,
               double scoreWeight, Target primaryTarget, Target secondaryTarget,
               List<Target> targets,
               CacheEntry placement,
               String adMarkup, List<CacheKey> resources,
               Integer durationMs, double visibilityThreshold, List<Beacon> beacons) {
        this.adId = adId;
        this.adType = adType;
        this.networkName = networkName;
        this.timestampMs = timestampMs;
        this.ccId = ccId;
        this.delayMs = delayMs;
        this.size = size;
        this.priority = priority;
        this.frequencyCap = frequencyCap;
        this.cacheType = cacheType;
        this.timeWindow = timeWindow;
        this.clickAction = clickAction;
        this.landingPageUrl = landingPageUrl;
        this.clickUrl = clickUrl;


        this.impressionUrls = impressionUrls;

        this.clickUrls = clickUrls;

        this.mainResource = mainResource;
        this.endCardResource = endCardResource;
        this.htmlResource = htmlResource;
        this.companionResource = companionResource;

        this.jsResource = jsResource;

        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.brandName = brandName;

        this.idMappings = idMappings;
        this.creatives = creatives;

        this.extensions = extensions;

        this.scoreWeight = scoreWeight;
        this.primaryTarget = primaryTarget;
        this.secondaryTarget = secondaryTarget;

        this.targets = targets;

        this.placement = placement;

        this.adMarkup = adMarkup;
        this.resources = resources;
        this.durationMs = durationMs;
        this.visibilityThreshold = visibilityThreshold;
        this.beacons = beacons;
    }

    /**
     * @return The creative mapped to the provided key or null if no match found.
     */
    public static Creative findCreativeByKey(AdResponse adResponse, String markerId) {
        if (adResponse == null || markerId == null) {
            return null;
        }
        Integer keyToMatch = null;//Because index start from 0, set invalid initial value as null, not 0
        // idMappings must be non-null here. The scan does not break, so when a key appears more
        // than once the last mapping wins; e.g. [("a",0),("b",2),("a",1)] with markerId "a" leaves
        // keyToMatch at 1.
        for (KeyIndex km : adResponse.idMappings) {
            if (markerId.equals(km.key)) {
                keyToMatch = km.index;
            }
        }
        if (keyToMatch == null) {
            return null;
        }
        // Returns the first creative whose index equals the mapped one; a mapping naming an index
        // that no creative has yields null.
        for (Creative creative : adResponse.creatives) {
            if (keyToMatch.equals(creative.index)) {
                return creative;
            }
        }
        return null;
    }

    /**
     * @param targetId Unique identifier of the target.
     * @return The target with the provided UniqueId or null if no match found.
     */
    public Target findTarget(TargetId targetId) {
        // A null targets list means no match; once targets is set, targetId must be non-null
        // because equals is called on it.
        if (targets == null) {
            return null;
        }
        // Linear scan returning the first target whose targetId equals the argument, so with
        // duplicate IDs the earliest target wins.
        for (Target target : targets) {
            if (targetId.equals(target.targetId)) {
                return target;
            }
        }

        return null;
    }

    /**
     * Gets the set of unique target IDs, which is the union of the ad's "targets" and "extensions"
     * target IDs.
     *
     * @return The set of unique target IDs.
     */
    public Set<TargetId> getTargetIds() {
        // A HashSet merges the two sources, so an ID present in both targets and extensions
        // appears once, by TargetId's equals and hashCode; entries with a null ID are skipped.
        Set<TargetId> targetIds = new HashSet<>();
        if (targets != null) {
            for (Target target : targets) {
                if (target.targetId != null) {
                    targetIds.add(target.targetId);
                }
            }
        }
        if (extensions != null) {
            for (TargetExtension extension : extensions) {
                if (extension.targetId != null) {
                    targetIds.add(extension.targetId);
                }
            }
        }

        return targetIds;
    }


    public boolean isPartialCacheMovie() {
        // All three must hold: a MOVIE with FULL_CACHE_PLAYER, or a PARTIAL_CACHE_PLAYER movie
        // whose timeWindow is null, returns false.
        return adType == AdKind.MOVIE
                && cacheType == CacheType.PARTIAL_CACHE_PLAYER
                && timeWindow != null;
    }
}
