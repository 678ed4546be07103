/*
 * Checks how WireFormat reads an ad-list reply into the model. AD is one full ad, and list()
 * embeds it in a reply together with a per-slot score, slot metadata and one cached-ad operation.
 * The first test checks each part: field names, enums read by numeric code or by name, defaults
 * for absent or null values, and values the builder derives. The second test alters one thing in
 * AD at a time and expects the whole parse to throw JSONException through fails().
 */
package requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;

import ad.controller.AdFlag;
import ad.controller.AdKind;
import ads.model.AdResponse;
import ads.model.CacheKey;
import ads.model.CacheType;
import ads.model.CachedAdOperation;
import ads.model.CcId;
import c2.FlagState;
import tracking.Milestone;

/** The wire format's rules: names, codes, constructor classes, defaults, and what fails the read. */
public class WireFormatTest {
    /**
     * The same ccId appears in the ad, in the slot score and in the extra, and each must read as
     * CcId(4, 5, 6).
     */
    static final String CC = "{\"campaignId\": 4, \"campaignVersion\": 5, \"creativeId\": 6}";
    /**
     * frequencyCap is null yet reads as 1. delayMs is larger than an int can hold. "unknown" is a
     * field the model lacks, and it must not fail the read.
     */
    static final String AD = "{\"adId\": \"a\", \"adType\": 1, \"cacheType\": 2, \"networkName\": \"n\", \"ccId\": " + CC + ","
            + " \"delayMs\": 4102444800000, \"frequencyCap\": null, \"timeWindow\": {\"startMs\": 1, \"endMs\": 2},"
            + " \"mainResource\": {\"url\": \"m.mp4\", \"mimeType\": \"video/mp4\", \"width\": 3, \"height\": 4, \"id\": \"movie\"},"
            + " \"creatives\": [{\"index\": 0, \"creativeId\": 0, \"assets\": {\"displayAssets\": {\"htmlAssets\":"
            + " {\"image\": {\"media\": {\"resource\": {\"url\": \"i.png\"}}}}}, \"videoAssets\": {}}}],"
            + " \"beacons\": [{\"event\": \"VT_100\", \"url\": \"b\"}], \"videoInfo\": {\"bufferDurationMs\": 700}, \"unknown\": [1]}";

    /**
     * The slot id "s" links the score entry to the metadata slot. adTypes and soundMode are given
     * by name, while operationType uses a numeric code.
     */
    static String list(String ad) {
        return "{\"ads\": [" + ad + "], \"adsByName\": {\"s\": [{\"ccId\": " + CC + ", \"score\": 7}]},"
                + " \"metadata\": {\"slots\": [{\"slotId\": \"s\", \"adTypes\": [\"VIDEO_REWARD\"], \"soundMode\": \"DISABLED\"}], \"ttl\": 9},"
                + " \"extras\": [{\"operationType\": 1, \"ccId\": " + CC + ", \"nextPlayableTimestampMs\": 8}]}";
    }

    @Test
    public void readsTheModelByFieldNamesEnumCodesOrNamesAndConstructors() throws Exception {
        ads.core.AdResponse reply = WireFormat.parseAdList(list(AD));
        AdResponse ad = reply.ads.get(0);
        assertEquals(AdKind.MOVIE, ad.adType);
        assertEquals(CacheType.PARTIAL_CACHE_PLAYER, ad.cacheType);
        // cacheType code 2 reads as PARTIAL_CACHE_PLAYER, which makes the ad a partial-cache
        // movie.
        assertTrue(ad.isPartialCacheMovie());
        assertEquals(new CcId(4, 5, 6), ad.ccId);
        assertEquals(1, ad.frequencyCap);
        // 4102444800000 exceeds Integer.MAX_VALUE (2147483647), so the value survives only if
        // delayMs is read as a long.
        assertEquals(4102444800000L, (long) ad.delayMs);
        CacheKey movie = ad.mainResource;
        // isPermanent is not in the JSON, yet the main resource comes back marked permanent.
        assertEquals(Arrays.asList("m.mp4", "video/mp4", 3, 4, true, "movie"),
                Arrays.asList(movie.url, movie.mimeType, movie.width, movie.height, movie.isPermanent, movie.id));
        // the builder collects every file the ad needs
        assertEquals(Arrays.asList(movie, CacheKey.ofUrl("i.png")), ad.resources);
        // The beacon event is read by its name, whereas adType was read by code.
        assertEquals(Milestone.VT_100, ad.beacons.get(0).event);
        assertEquals(700, ad.videoInfo.bufferDurationMs);
        assertEquals(7, reply.adsByName.get("s").get(0).score);
        assertEquals(Arrays.asList(AdFlag.VIDEO_REWARD), reply.metadata.slots.get(0).adTypes);
        assertEquals(FlagState.DISABLED, reply.metadata.slots.get(0).soundMode);
        assertEquals(9, reply.metadata.ttl);
        // sendErrorLogs is absent from the metadata and defaults to false.
        assertFalse(reply.metadata.sendErrorLogs);
        CachedAdOperation operation = reply.extras.get(0);
        // operationType code 1 reads as SET_NEXT_PLAYABLE_TIMESTAMP_MS.
        assertEquals(CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS, operation.operationType);
        assertEquals(new CcId(4, 5, 6), operation.ccId);
        assertEquals(8L, (long) operation.nextPlayableTimestampMs);
        // With no "ads" key, the show-check reply leaves ads null rather than empty.
        assertNull(WireFormat.parseShowCheck("{\"mode\": 5}").ads);
    }

    @Test
    public void aValueTheModelCannotHoldFailsTheRead() {
        // 7 matches no AdKind code.
        fails(AD.replace("\"adType\": 1", "\"adType\": 7"));
        // No Milestone is named VT_50.
        fails(AD.replace("\"VT_100\"", "\"VT_50\""));
        // adType accepts only a code, never the name.
        fails(AD.replace("\"adType\": 1", "\"adType\": \"MOVIE\""));
        // A fractional width cannot fill an int field.
        fails(AD.replace("\"width\": 3", "\"width\": 3.5"));
        // ccId must be an object; the key string form is refused.
        fails(AD.replace("\"ccId\": " + CC, "\"ccId\": \"4-5-6\""));
        // beacons must be an array, even for a single entry.
        fails(AD.replace("[{\"event\": \"VT_100\", \"url\": \"b\"}]", "{\"event\": \"VT_100\", \"url\": \"b\"}"));
        // creatives is set to null and the array is moved under an unknown key. The null fails the
        // read, although unknown keys alone are ignored.
        fails(AD.replace("\"creatives\": [{", "\"creatives\": null, \"c\": [{"));
        // Dropping the opening brace makes the text malformed.
        fails(AD.substring(1));
    }

    /**
     * Only JSONException is caught. If the parse succeeds, fail() throws an AssertionError that
     * escapes and fails the test.
     */
    static void fails(String ad) {
        try {
            WireFormat.parseAdList(list(ad));
            fail("read: " + ad);
        } catch (JSONException expected) {
            // the whole list is refused
        }
    }
}
