package app.cache.config;

import java.util.Collection;

import ad.controller.AdFlag;
import c2.FlagState;

/** One slot's server config. */
public class TimingConfig {
    /** The formats the slot serves. */
    public Collection<AdFlag> adTypes;
    /**
     * The id of the slot that all the other fields describe.
     */
    public String slotId;
    /** Whether the slot serves requests that require the optional feature. */
    public boolean supportsFeature;
    /** Whether the server is asked before an ad is shown in this slot. */
    public boolean needsCheck;
    /** The slot's sound setting. */
    public FlagState soundMode;
    /** The share of requests dropped at random, from 0 (none) to 1 (all). */
    public double suppressionRate;
}
