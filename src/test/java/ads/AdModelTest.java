package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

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
import ads.model.CacheKey;

/** AdResponseBuilder: the ad and every resource key it needs, in order. */
public class AdModelTest {

    static CacheKey k(String url) {
        return CacheKey.ofUrl(url);
    }

    static MediaRef m(String url) {
        MediaRef ref = new MediaRef();
        ref.resource = url == null ? null : k(url);
        return ref;
    }

    static Layout layout(String url) {
        LayoutAsset asset = new LayoutAsset();
        asset.resource = k(url);
        AssetRef ref = new AssetRef();
        ref.asset = asset;
        Layout layout = new Layout();
        layout.assetRefs = Arrays.asList(ref);
        return layout;
    }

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
        assertEquals(Arrays.asList("main", "endCard", "poster", "js",
                "htmlVideo", "htmlPlayable", "htmlDynamic", "ecImage", "ecVast",
                "mediaVideo", "mediaPlayable", "tracker", "inDynamic", "inMraid",
                "layout", "dyn", "bundle", "snippet", "slot", "url1", "url2",
                "ecLayout", "ecNested", "inLayout"), urls);
        assertEquals("ad-1", ad.adId);
        assertEquals(k("poster"), ad.companionResource);
        assertEquals(Integer.valueOf(15000), ad.durationMs);
        assertNull(ad.htmlResource);
    }
}
