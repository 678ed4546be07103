package ads.core;

import ad.controller.AdConfigStore;
import media.download.LoaderHost;
import requests.HttpClient;

/** Where and how the ad load task fetches the ad list, downloads the ads' files and keeps the last list. */
public class AdRequestConfig {
    /** The ad server's ad list endpoint. */
    public final String url;
    public final HttpClient client;
    /** The thread the downloads of the ads' files run on. */
    public final LoaderHost loaderHost;
    /** The stored copy of the last ad list, read back when the SDK starts again. */
    public final AdConfigStore configStore;

    /**
     * All four are kept as passed; nothing is checked for null here.
     */
    public AdRequestConfig(String url, HttpClient client, LoaderHost loaderHost, AdConfigStore configStore) {
        this.url = url;
        this.client = client;
        this.loaderHost = loaderHost;
        this.configStore = configStore;
    }
}
