// Stand-in for Google's Consent SDK (com.google.ads.consent): the answer to a consent status
// update.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
