// Stand-in for Google's Consent SDK (com.google.ads.consent): the consent form, a dialog with the
// two choices.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Loads the form; the listener hears onConsentFormLoaded() on a later pass of the main thread. */
    public void load() {
        // Loading always succeeds here on the next main-thread pass without fetching anything,
        // whereas the real form fetches its content and can report onConsentFormError.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onConsentFormLoaded();
            }
        });
    }

    /** Shows the loaded form; the choice is stored and reported to onConsentFormClosed. */
    public void show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
            .setTitle("Ads")
            .setMessage("May ads be chosen for you from your use of this app?\nPrivacy policy: " + privacyUrl)
            .setCancelable(false);
        if (personalizedOption) {
            dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                ConsentInformation.getInstance(context).setConsentStatus(status);
                // userPrefersAdFree is always FALSE in this stub, which has no ad-free choice; the
                // real form reports whether the user picked the ad-free option.
                listener.onConsentFormClosed(status, Boolean.FALSE);
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers personalized ads. */
        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
