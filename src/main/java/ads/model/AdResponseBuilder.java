/*
 * Collects an ad's properties in mutable public fields and turns them into an AdResponse in build.
 * The constructor sets defaults for kind, cache type, click and redirect handling, frequency cap
 * and score weight, and starts the mapping, creative and extension lists empty. build derives the
 * full list of cache keys the ad needs: the top-level resources first, then for each creative the
 * keys of its display, end-card, media and interstitial assets, and last the keys referenced by
 * every layout gathered along the way. All other fields pass through unchanged.
 */
package ads.model;

import ad.controller.AdKind;
import ads.asset.EndCardAssets;
import ads.asset.HtmlAssets;
import ads.asset.ImageAsset;
import ads.asset.InterstitialAssets;
import ads.asset.MediaAssets;
import ads.asset.PlayableAsset;
import ads.asset.TrackerRef;
import ads.asset.VideoAsset;
import ads.cache.CacheEntry;
import ads.creative.Bundle;
import ads.creative.Creative;
import ads.layout.AssetRef;
import ads.layout.DynamicBundle;
import ads.layout.Layout;
import ads.layout.SlotConfig;
import ads.layout.UrlList;
import ads.target.Target;
import ads.target.TargetExtension;
import tracking.Beacon;

import java.util.ArrayList;
import java.util.List;

/** Builder for immutable {@link AdResponse} objects. */
public class AdResponseBuilder {

    /**
     * Callers assign these fields directly before calling build; any not set in the constructor
     * starts as null, 0 or 0.0.
     */
    public AdKind adType;

    public String adId;

    public String networkName;

    public Long timestampMs;

    public CcId ccId;
    public Long delayMs;

    public AdSize size;

    public Integer priority;

    public CacheType cacheType;
    /**
     * Only meaningful with cacheType; AdResponse.isPartialCacheMovie needs it non-null for a
     * PARTIAL_CACHE_PLAYER movie to count.
     */
    public TimeWindow timeWindow;

    public ClickAction clickAction;
    /**
     * Handed to the AdResponse constructor by build; defaults to REDIRECT_IN_BROWSER.
     */
    public RedirectType redirectType;
    public String landingPageUrl;

    public String clickUrl;

    public List<String> impressionUrls;
    public List<String> clickUrls;

    public int frequencyCap;

    public CacheKey mainResource;
    public CacheKey endCardResource;
    public CacheKey htmlResource;
    public CacheKey jsResource;
    public CacheKey companionResource;



    public String headline;
    public String body;
    public String callToAction;
    public String brandName;

    /**
     * These start as empty lists in the constructor; build loops over creatives with no null
     * check, so creatives must not be set to null.
     */
    public List<KeyIndex> idMappings;
    public List<Creative> creatives;
    public List<TargetExtension> extensions;

    public double scoreWeight;
    public Target primaryTarget;
    public Target secondaryTarget;

    public List<Target> targets;

    public CacheEntry placement;

    public String adMarkup;

    public Integer durationMs;
    /**
     * Not set in the constructor, so it is 0.0 unless assigned.
     */
    public double visibilityThreshold;
    public List<Beacon> beacons;

    /** Default constructor. */
    public AdResponseBuilder() {
        // The defaults describe a fully cached movie whose clicks open in the external browser;
        // every other reference field stays null until set.
        this.adType = AdKind.MOVIE; //default
        this.cacheType = CacheType.FULL_CACHE_PLAYER;//default
        this.clickAction = ClickAction.REDIRECT_IN_BROWSER;//default
        this.redirectType = RedirectType.REDIRECT_IN_BROWSER;//default

        // A cap of 1 and a score weight of 0.5 apply unless the caller overrides them.
        frequencyCap = 1;//default

        idMappings = new ArrayList<>();
        creatives = new ArrayList<>();
        extensions = new ArrayList<>();
        scoreWeight = 0.5;//default
    }


    /**
     * Builds the ad response with the provided properties.
     *
     * @return The immutable {@link AdResponse} with the given properties.
     */
    public AdResponse build() {

        if(adId==null ||
                networkName==null ||
                timestampMs==null ||
                ccId==null ||
                delayMs==null ||
                size==null ||
                priority==null ||
                mainResource==null ||
                primaryTarget==null ||
                secondaryTarget==null){

        }

        // Built fresh on each call, so calling build twice does not mix lists. mainResource goes
        // first and is added even when null; the optional top-level keys follow in fixed order:
        // end card, companion, html, js. E.g. with only main and js set the list starts [main,
        // js].
        List<CacheKey> resources = new ArrayList<>();
        resources.add(mainResource);
        if (endCardResource != null) {
            resources.add(endCardResource);
        }
        if (companionResource != null) {
            resources.add(companionResource);
        }
        if (htmlResource != null) {
            resources.add(htmlResource);
        }
        if (jsResource != null) {
            resources.add(jsResource);
        }

        // For each creative, layouts gathers the creative's own layout plus any end-card and
        // interstitial layouts found below; they are scanned for further keys only after all asset
        // keys of that creative have been added.
        for(Creative creative:creatives){
            List<Layout> layouts = new ArrayList<>();

            if (creative.layout != null) {
                layouts.add(creative.layout);
            }

            if(creative.assets!=null) { //collect resource urls of the creative's assets
                // When assets is non-null, displayAssets and videoAssets are both read without
                // null checks, so both must be present.
                HtmlAssets htmlAssets = creative.assets.displayAssets.htmlAssets;
                if(htmlAssets!=null){
                    VideoAsset video = htmlAssets.video;
                    if(video!=null){
                        CacheKey videoUrl = video.media.resource;
                        if(videoUrl!=null){
                            resources.add(videoUrl);
                        }
                    }
                }
                if(htmlAssets!=null){
                    ImageAsset image = htmlAssets.image;
                    if(image!=null){
                        CacheKey imgUrl = image.media.resource;
                        if(imgUrl!=null){
                            resources.add(imgUrl);
                        }
                    }
                }
                if(htmlAssets!=null){
                    PlayableAsset playable = htmlAssets.playable;
                    if(playable!=null){
                        CacheKey playableUrl = playable.media.resource;
                        if(playableUrl!=null){
                            resources.add(playableUrl);
                        }
                    }
                }
                // Reads the same playable again for its dynamic source; a set playable must have a
                // non-null dynamicSource, whose resource may still be null.
                if(htmlAssets!=null){
                    PlayableAsset playable = htmlAssets.playable;
                    if(playable!=null){
                        CacheKey dynamicSource = playable.dynamicSource.resource;
                        if(dynamicSource!=null){
                            resources.add(dynamicSource);
                        }
                    }
                }

                EndCardAssets endCardAssets = creative.assets.displayAssets.endCardAssets;
                if(endCardAssets != null ){
                    VideoAsset video = endCardAssets.video;
                    if(video!=null){
                        CacheKey videoUrl = video.media.resource;
                        if(videoUrl!=null){
                            resources.add(videoUrl);
                        }
                    }
                }
                if(endCardAssets!=null){
                    ImageAsset image = endCardAssets.image;
                    if(image!=null){
                        CacheKey imgUrl = image.media.resource;
                        if(imgUrl!=null){
                            resources.add(imgUrl);
                        }
                    }
                }
                if(endCardAssets!=null){
                    PlayableAsset playable = endCardAssets.playable;
                    if(playable!=null){
                        CacheKey playableUrl = playable.media.resource;
                        if(playableUrl!=null){
                            resources.add(playableUrl);
                        }
                    }
                }
                if(endCardAssets!=null){
                    PlayableAsset playable = endCardAssets.playable;
                    if(playable!=null){
                        CacheKey dynamicSource = playable.dynamicSource.resource;
                        if(dynamicSource!=null){
                            resources.add(dynamicSource);
                        }
                    }
                }
                // The end card's vast and mraid entries are plain CacheKeys, added directly when
                // present.
                if(endCardAssets !=null ){
                    CacheKey vastUrl =  endCardAssets.vast;
                    if(vastUrl!=null){
                        resources.add(vastUrl);
                    }
                }
                if(endCardAssets !=null ){
                    CacheKey mraid =  endCardAssets.mraid;
                    if(mraid!=null){
                        resources.add(mraid);
                    }
                }
                // The end card's layout is added without a null check and must be present, since
                // the layout loop below reads assetRefs from every entry; its nested layout is
                // optional.
                if(endCardAssets!=null){
                    layouts.add(endCardAssets.layout);
                    Layout nested = creative.assets.displayAssets.endCardAssets.nestedLayout;
                    if(nested!=null){
                        layouts.add(nested);
                    }
                }

                // Media assets hold playable as a bare CacheKey, unlike display assets where it
                // sits inside a PlayableAsset.
                MediaAssets mediaAssets = creative.assets.videoAssets.mediaAssets;
                if (mediaAssets != null) {
                    VideoAsset video = mediaAssets.video;
                    if (video != null) {
                        CacheKey videoUrl = video.media.resource;
                        if (videoUrl != null) {
                            resources.add(videoUrl);
                        }
                    }

                    ImageAsset image = mediaAssets.image;
                    if (image != null) {
                        CacheKey imgUrl = image.media.resource;
                        if (imgUrl != null) {
                            resources.add(imgUrl);
                        }
                    }

                    CacheKey playableUrl = mediaAssets.playable;
                    if (playableUrl != null) {
                        resources.add(playableUrl);
                    }

                    // Every tracker adds its media's resource, with no null check on the key.
                    List<TrackerRef> vastTrackingEventRefs = mediaAssets.trackers;
                    if (vastTrackingEventRefs != null) {
                        for (TrackerRef vastTrackingEvent : vastTrackingEventRefs) {
                            resources.add(vastTrackingEvent.media.resource);
                        }
                    }

                }

                // Interstitial assets keep dynamicSource, vast and mraid as bare keys; as with the
                // end card, their layout must be non-null and their nested layout is optional.
                InterstitialAssets interstitialAssets = creative.assets.videoAssets.interstitialAssets;
                if (interstitialAssets != null) {
                    VideoAsset video = interstitialAssets.video;
                    if(video!=null){
                        CacheKey videoUrl = video.media.resource;
                        if(videoUrl!=null){
                            resources.add(videoUrl);
                        }
                    }

                    ImageAsset image = interstitialAssets.image;
                    if(image!=null){
                        CacheKey imgUrl = image.media.resource;
                        if(imgUrl!=null){
                            resources.add(imgUrl);
                        }
                    }
                    CacheKey  dynamicSource = interstitialAssets.dynamicSource;
                    if(dynamicSource!=null){
                        resources.add(dynamicSource);
                    }

                    CacheKey vast = interstitialAssets.vast;
                    if (vast != null) {
                        resources.add(vast);
                    }

                    CacheKey mraid = interstitialAssets.mraid;
                    if(mraid != null ){
                        resources.add(mraid);
                    }

                    layouts.add(interstitialAssets.layout);
                    Layout nested = interstitialAssets.nestedLayout;
                    if(nested!=null){
                        layouts.add(nested);
                    }
                }

            }


            //Collect the resources referenced by each layout
            for (Layout layout : layouts) {
                // Each asset reference can add several keys: its own resource, all keys of a
                // dynamic bundle, a bundle or a URL list, and the snippet and slot of a slot
                // config. E.g. one ref with a resource and a two-key bundle adds three entries.
                // Nothing removes duplicates, so a key reached through both an asset and a layout
                // appears twice.
                for (AssetRef assetRef : layout.assetRefs) {
                    CacheKey mainUrl = assetRef.asset.resource;
                    if (mainUrl != null) {
                        resources.add(mainUrl);
                    }
                    // dynamicBundle.resources and urls.resources must be non-null when their
                    // holder is set, whereas bundle.resources may be null.
                    DynamicBundle dynamicBundle = assetRef.asset.dynamicBundle;
                    if (dynamicBundle != null) {
                        resources.addAll(dynamicBundle.resources);
                    }
                    Bundle bundle = assetRef.asset.bundle;
                    if (bundle != null &&  bundle.resources != null) {
                        resources.addAll(bundle.resources);
                    }
                    // Snippet and slot are checked separately, so a slot config may supply either,
                    // both or neither.
                    SlotConfig slotConfig = assetRef.asset.slotConfig;
                    if (slotConfig != null) {
                        CacheKey snippetKey = assetRef.asset.slotConfig.snippet;
                        if (snippetKey != null) {
                            resources.add(snippetKey);
                        }
                    }
                    if (slotConfig != null) {
                        CacheKey slotKey = assetRef.asset.slotConfig.slot;
                        if (slotKey != null) {
                            resources.add(slotKey);
                        }

                    }
                    UrlList urls = assetRef.asset.urlList;
                    if (urls != null) {
                        resources.addAll(urls.resources);
                    }
                }
            }
        }


        // Arguments are positional and several share a type, so their order must match the
        // AdResponse constructor exactly: there companionResource comes before htmlResource, and
        // swapping two CacheKey or String arguments would still compile but fill the wrong fields.
        // resources is the locally built list; the builder has no field for it.
        return new AdResponse(
                adId,
                adType,
                networkName,
                timestampMs,
                ccId,
                delayMs,
                size,
                priority,
                cacheType,
                timeWindow,
                clickAction,
                redirectType,
                landingPageUrl,
                clickUrl,
                impressionUrls,
                clickUrls,
                frequencyCap,
                mainResource,
                endCardResource,
                companionResource,
                htmlResource,
                jsResource,
                headline,
                body,
                callToAction,
                brandName,
                idMappings,
                creatives,
                extensions,

                scoreWeight,
                primaryTarget,
                secondaryTarget,
                targets,

                placement,
                adMarkup,
                resources,
                durationMs,
                visibilityThreshold,
                beacons
        );

    }
}
