package ad.controller;

/**
 * Ad format of a slot. Only ordinals 6 and 7 are played (AdPlayability); 0 to 5 are formats
 * nothing in this SDK uses.
 */
public enum AdFlag {
    UNUSED_0,
    UNUSED_1,
    UNUSED_2,
    UNUSED_3,
    UNUSED_4,
    UNUSED_5,
    /**
     * Ordinal 6. Play checks go by ordinal, so insert nothing before this and keep the order.
     */
    CUSTOM_LAYOUT,
    VIDEO_REWARD
}
