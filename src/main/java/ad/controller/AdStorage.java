package ad.controller;

import ads.model.AdResponse;

/** Where the files of the cached ads are kept. */
public interface AdStorage {
    /** Frees the stored files of an ad that has left the cached state. */
    void removeAd(AdResponse ad);
}
