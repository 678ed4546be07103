// Stand-in for Google's Consent SDK (com.google.ads.consent): the events of a consent form,
// under the short names the app calls: c() loaded, d() opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded and can be shown. */
    public void c() {
    }

    /** The form has opened. */
    public void d() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
