/*
 * Checks three helpers: reading slot ids and integers with JsonValueWrapper, mapping AdErrorType
 * to numeric codes, and splitting the SDK version into its three parts.
 */
package ads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ad.controller.AdErrorType;
import com.google.android.gms.ads.mediation.VersionInfo;
import org.junit.Test;

public class AdsUtilTest {

    @Test
    public void slotIdComesFromTheKeyOrABareValue() {
        assertEquals("s1", JsonValueWrapper.parse("{\"FIVE_SLOT_ID\":\"s1\"}").getSlotId());
        assertEquals("s2", JsonValueWrapper.parse("\"s2\"").getSlotId());
        // A bare integer gives its text, but a fractional number gives null.
        assertEquals("42", JsonValueWrapper.parse("42").getSlotId());
        assertNull(JsonValueWrapper.parse("{\"other\":\"s1\"}").getSlotId());
        assertNull(JsonValueWrapper.parse("4.5").getSlotId());
        // Malformed text or null input yields no wrapper at all.
        assertNull(JsonValueWrapper.parse("{bad"));
        assertNull(JsonValueWrapper.parse(null));
        assertEquals(7, JsonValueWrapper.parse("{\"n\":7}").getIntOrDefault("n", -1));
        // A value that is not a number falls back to the default.
        assertEquals(-1, JsonValueWrapper.parse("{\"n\":\"x\"}").getIntOrDefault("n", -1));
    }

    @Test
    public void errorTypesMapToTheirCodes() {
        assertEquals(2, ErrorCodeMapper.mapErrorToCode(AdErrorType.NETWORK_ERROR));
        assertEquals(3, ErrorCodeMapper.mapErrorToCode(AdErrorType.NO_AD));
        // Several error types share one code.
        assertEquals(3, ErrorCodeMapper.mapErrorToCode(AdErrorType.SUPPRESSED));
        assertEquals(1, ErrorCodeMapper.mapErrorToCode(AdErrorType.BAD_APP_ID));
        assertEquals(1, ErrorCodeMapper.mapErrorToCode(AdErrorType.BAD_SLOT_ID));
        assertEquals(0, ErrorCodeMapper.mapErrorToCode(AdErrorType.INTERNAL_ERROR));
    }

    @Test
    public void sdkVersionParsesIntoItsThreeParts() {
        VersionInfo version = SdkVersionParser.getVersionInfo();
        assertEquals("1.5.0", version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getMicroVersion());
    }
}
