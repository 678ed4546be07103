package ad.controller;

/**
 * Holds the SDK's environment once it is configured.
 */
public class AdEnvironmentFactory {
    private static final AdEnvironmentFactory instance = new AdEnvironmentFactory();

    /**
     * Null until AdsConfigurator.configure sets it under a lock on this instance. It is volatile
     * so other threads see it once set.
     */
    public volatile AdEnvironment environment;

    public static AdEnvironmentFactory getInstance() {
        return instance;
    }
}
