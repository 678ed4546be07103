package ad.controller;

/**
 * The public error type that reaches an ad's listener.
 */
public enum AdErrorType {
    NETWORK_ERROR,
    NO_AD,
    SUPPRESSED,
    BAD_APP_ID,
    BAD_SLOT_ID,
    INTERNAL_ERROR
}
