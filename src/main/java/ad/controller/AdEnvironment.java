package ad.controller;

import ads.core.DeviceInfo;
import app.adview.factory.CacheHolder;
import media.download.LoaderHost;
import requests.HttpClient;
import requests.JsonSerializer;

/**
 * The objects the SDK shares, built once when it is configured.
 */
public class AdEnvironment {
    public final CacheHolder cacheStore;
    public final JsonSerializer serializer;
    public final HttpClient httpClient;
    public final DebugLogger logger;
    public final DeviceInfo deviceInfo;
    /** The looper of the partial-cache player. */
    public final LooperProvider looperProvider;
    /** The download thread the partial-cache player's loader uses. */
    public final LoaderHost cacheSettings;

    public AdEnvironment(CacheHolder cacheStore, JsonSerializer serializer, HttpClient httpClient, DebugLogger logger,
                         DeviceInfo deviceInfo, LooperProvider looperProvider, LoaderHost cacheSettings) {
        this.cacheStore = cacheStore;
        this.serializer = serializer;
        this.httpClient = httpClient;
        this.logger = logger;
        this.deviceInfo = deviceInfo;
        this.looperProvider = looperProvider;
        this.cacheSettings = cacheSettings;
    }
}
