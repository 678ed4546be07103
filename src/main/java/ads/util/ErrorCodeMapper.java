/*
 * Collapses ad error types into integer codes: network errors give 2, no-ad and suppressed give 3,
 * bad app or slot ids give 1, and every other type gives 0.
 */
package ads.util;

import ad.controller.AdErrorType;

public class ErrorCodeMapper {
    public static int mapErrorToCode(AdErrorType adErrorType) {
        switch (adErrorType) {
            case NETWORK_ERROR:
                return 2;
            case NO_AD:
            case SUPPRESSED:
                return 3;
            case BAD_APP_ID:
            case BAD_SLOT_ID:
                return 1;
            default:
                return 0;
        }
    }
}
