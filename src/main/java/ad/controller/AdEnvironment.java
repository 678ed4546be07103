package ad.controller;

import app.adview.factory.CacheHolder;
import requests.HttpClient;
import requests.JsonSerializer;

/**
 * The objects the SDK shares, built once when it is configured.
 */
public class AdEnvironment {
    public final CacheHolder cacheStore;
    public final JsonSerializer serializer;
    public final HttpClient httpClient;

    public AdEnvironment(CacheHolder cacheStore, JsonSerializer serializer, HttpClient httpClient) {
        this.cacheStore = cacheStore;
        this.serializer = serializer;
        this.httpClient = httpClient;
    }
}
