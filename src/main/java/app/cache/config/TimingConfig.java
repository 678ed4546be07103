package app.cache.config;

/** One slot's server config. */
public class TimingConfig {
    /** The share of requests dropped at random, from 0 (none) to 1 (all). */
    public double suppressionRate;
}
