// Stand-in for Google's Consent SDK (com.google.ads.consent): the events of a consent form.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded and can be shown. */
    public void onConsentFormLoaded() {
    }

    /** The form has opened. */
    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
