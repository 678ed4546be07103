/*
 * Checks two parts of the ad model. AdResponseBuilder.build copies the builder's fields into an
 * AdResponse. It also gathers every resource key it can reach, from the builder itself and from
 * each creative's asset tree, into one ordered list. AdPlayability.canPlay decides whether a built
 * ad may play for a given slot, format flag, cache level and time. The static playable builder is
 * a baseline that AdSelectionTest also imports, together with SLOT and NOW. Tests there change one
 * field of it at a time, so each change produces exactly one reason for rejection.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ad.controller.AdFlag;
import ad.controller.AdKind;

import ads.asset.CreativeAssets;
import ads.asset.DisplayAssets;
import ads.asset.EndCardAssets;
import ads.asset.HtmlAssets;
import ads.asset.ImageAsset;
import ads.asset.InterstitialAssets;
import ads.asset.MediaAssets;
import ads.asset.MediaRef;
import ads.asset.PlayableAsset;
import ads.asset.TrackerRef;
import ads.asset.VideoAsset;
import ads.asset.VideoAssets;
import ads.core.AdPlayability;
import ads.core.CacheLevel;
import ads.creative.Bundle;
import ads.creative.Creative;
import ads.layout.AssetRef;
import ads.layout.DynamicBundle;
import ads.layout.Layout;
import ads.layout.LayoutAsset;
import ads.layout.SlotConfig;
import ads.layout.UrlList;
import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import ads.model.AdSize;
import ads.model.CacheKey;
import ads.model.CacheType;
import ads.model.CcId;
import ads.model.KeyIndex;

/** AdResponseBuilder: the ad and every resource key it needs, in order; AdPlayability. */
public class AdModelTest {
    /**
     * The only slot that playable maps, to creative index 0; canPlay rejects any other slot id for
     * such an ad.
     */
    static final String SLOT = "SLOT1";
    /**
     * A fixed clock for every canPlay and selection call, so expiry checks compare against a known
     * number rather than the real time.
     */
    static final long NOW = 1_000_000L;

    /** A fully cached movie for SLOT, playable as CUSTOM_LAYOUT and VIDEO_REWARD until NOW + 1000. */
    static AdResponseBuilder playable(String adId, String network) {
        AdResponseBuilder b = new AdResponseBuilder();
        b.adId = adId;
        b.networkName = network;
        b.timestampMs = 0L;
        b.ccId = new CcId(1, 2, 3);
        // delayMs acts as the expiry here. canPlay passes at NOW + 1000 and fails at NOW + 1001,
        // so the bound is inclusive.
        b.delayMs = NOW + 1000;
        b.size = new AdSize(640, 360);
        b.priority = 1;
        // The url embeds the ad id, so ads built from this helper have distinct main keys.
        // AdSelectionTest looks this key up in a loaded session's asset record.
        b.mainResource = new CacheKey("https://127.0.0.1/" + adId + ".mp4", "video/mp4", 640, 360);
        Creative c = new Creative();
        c.creativeId = 0;
        c.index = 0;
        c.primaryUrl = "u1";
        // VIDEO_REWARD needs this secondary url, while CUSTOM_LAYOUT still plays without it.
        c.secondaryUrl = "u2";
        b.creatives.add(c);
        // Without this mapping the ad fits no slot: canPlay refuses it, and the show path reports
        // CREATIVE_NOT_FOUND.
        b.idMappings.add(new KeyIndex(SLOT, 0));
        return b;
    }

    /**
     * Keys made from the same url compare equal, which the companion assertion in
     * buildCollectsEveryResourceInOrder relies on.
     */
    static CacheKey k(String url) {
        return CacheKey.ofUrl(url);
    }

    static MediaRef m(String url) {
        MediaRef ref = new MediaRef();
        // A null url leaves the resource null, and build skips it instead of adding a null key.
        ref.resource = url == null ? null : k(url);
        return ref;
    }

    static Layout layout(String url) {
        LayoutAsset asset = new LayoutAsset();
        asset.resource = k(url);
        AssetRef ref = new AssetRef();
        ref.asset = asset;
        Layout layout = new Layout();
        // There is a single asset ref, so a test can reach the asset with get(0) and hang bundles
        // and lists on it.
        layout.assetRefs = Arrays.asList(ref);
        return layout;
    }

    /**
     * Fills every resource slot that the builder and a creative offer, each with a distinct url,
     * so the order of the collected list can be checked by url alone.
     */
    @Test
    public void buildCollectsEveryResourceInOrder() {
        AdResponseBuilder b = new AdResponseBuilder();
        b.adId = "ad-1";
        b.mainResource = k("main");
        b.endCardResource = k("endCard");
        b.companionResource = k("poster");
        b.jsResource = k("js");
        b.durationMs = 15000;

        Creative c = new Creative();
        c.layout = layout("layout");
        LayoutAsset a = c.layout.assetRefs.get(0).asset;
        a.dynamicBundle = new DynamicBundle();
        a.dynamicBundle.resources = Arrays.asList(k("dyn"));
        a.bundle = new Bundle();
        a.bundle.resources = Arrays.asList(k("bundle"));
        a.slotConfig = new SlotConfig();
        a.slotConfig.snippet = k("snippet");
        a.slotConfig.slot = k("slot");
        a.urlList = new UrlList();
        a.urlList.resources = Arrays.asList(k("url1"), k("url2"));

        HtmlAssets html = new HtmlAssets();
        html.video = new VideoAsset();
        html.video.media = m("htmlVideo");
        html.image = new ImageAsset();
        html.image.media = m(null); // a media without a file adds nothing
        html.playable = new PlayableAsset();
        html.playable.media = m("htmlPlayable");
        html.playable.dynamicSource = m("htmlDynamic");
        EndCardAssets ec = new EndCardAssets();
        ec.image = new ImageAsset();
        ec.image.media = m("ecImage");
        ec.vast = k("ecVast");
        ec.layout = layout("ecLayout");
        ec.nestedLayout = layout("ecNested");
        MediaAssets media = new MediaAssets();
        media.video = new VideoAsset();
        media.video.media = m("mediaVideo");
        media.playable = k("mediaPlayable");
        TrackerRef tracker = new TrackerRef();
        tracker.media = m("tracker");
        media.trackers = Arrays.asList(tracker);
        InterstitialAssets in = new InterstitialAssets();
        in.dynamicSource = k("inDynamic");
        in.mraid = k("inMraid");
        in.layout = layout("inLayout");

        c.assets = new CreativeAssets();
        c.assets.displayAssets = new DisplayAssets();
        c.assets.displayAssets.htmlAssets = html;
        c.assets.displayAssets.endCardAssets = ec;
        c.assets.videoAssets = new VideoAssets();
        c.assets.videoAssets.mediaAssets = media;
        c.assets.videoAssets.interstitialAssets = in;
        b.creatives.add(c);

        AdResponse ad = b.build();

        List<String> urls = new ArrayList<>();
        for (CacheKey key : ad.resources) {
            urls.add(key.url);
        }
        // The builder's own four keys come first. Next come the asset keys of the html, end card,
        // media and interstitial groups. The layout keys come last: the creative's layout, then
        // its dynamic bundle, bundle, snippet, slot and url list, then the end card's two layouts
        // and the interstitial layout. That makes 24 keys in all.
        assertEquals(Arrays.asList("main", "endCard", "poster", "js",
                "htmlVideo", "htmlPlayable", "htmlDynamic", "ecImage", "ecVast",
                "mediaVideo", "mediaPlayable", "tracker", "inDynamic", "inMraid",
                "layout", "dyn", "bundle", "snippet", "slot", "url1", "url2",
                "ecLayout", "ecNested", "inLayout"), urls);
        assertEquals("ad-1", ad.adId);
        assertEquals(k("poster"), ad.companionResource);
        assertEquals(Integer.valueOf(15000), ad.durationMs);
        // No html resource was set, and build does not fill one in from the other keys.
        assertNull(ad.htmlResource);
    }

    @Test
    public void canPlayChecksExpiryCacheLevelAndTheFormatsUrl() {
        AdPlayability p = new AdPlayability();
        AdResponse ad = playable("ad-1", "net").build();
        assertTrue(p.canPlay(ad, SLOT, AdFlag.CUSTOM_LAYOUT, CacheLevel.COMPLETE, NOW));
        assertTrue(p.canPlay(ad, SLOT, AdFlag.VIDEO_REWARD, CacheLevel.COMPLETE, NOW + 1000));
        assertFalse("expired", p.canPlay(ad, SLOT, AdFlag.CUSTOM_LAYOUT, CacheLevel.COMPLETE, NOW + 1001));
        // With the builder's default cache type the movie plays from a full cache, so ENOUGH falls
        // short and COMPLETE is required.
        assertFalse("full cache needs COMPLETE", p.canPlay(ad, SLOT, AdFlag.CUSTOM_LAYOUT, CacheLevel.ENOUGH, NOW));
        assertFalse("other slot", p.canPlay(ad, "SLOT2", AdFlag.CUSTOM_LAYOUT, CacheLevel.COMPLETE, NOW));
        // A flag that no format plays is refused even when everything else fits.
        assertFalse("unplayable format", p.canPlay(ad, SLOT, AdFlag.UNUSED_5, CacheLevel.COMPLETE, NOW));

        AdResponseBuilder partial = playable("ad-2", "net");
        // A partial-cache ad passes even at CacheLevel.NEVER, as long as the format's url is
        // present.
        partial.cacheType = CacheType.PARTIAL_CACHE_PLAYER;
        partial.creatives.get(0).secondaryUrl = null;
        AdResponse partialAd = partial.build();
        assertTrue(p.canPlay(partialAd, SLOT, AdFlag.CUSTOM_LAYOUT, CacheLevel.NEVER, NOW));
        assertFalse("VIDEO_REWARD needs the secondary url",
                p.canPlay(partialAd, SLOT, AdFlag.VIDEO_REWARD, CacheLevel.NEVER, NOW));

        AdResponseBuilder image = playable("ad-3", "net");
        // An image ad also passes at CacheLevel.NEVER with the default cache type, whereas a fully
        // cached movie fails even at ENOUGH.
        image.adType = AdKind.IMAGE;
        assertTrue(p.canPlay(image.build(), SLOT, AdFlag.CUSTOM_LAYOUT, CacheLevel.NEVER, NOW));
    }
}
