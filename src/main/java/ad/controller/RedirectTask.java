/*
 * The REDIRECT event is sent and the URL and action are chosen on the calling thread. A beacon is
 * only queued there. Opening a dialog or a browser is posted to the controller's main handler,
 * because showing fragments and starting activities are main-thread work on Android.
 */
package ad.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ads.core.EventSenders;
import ads.model.AdResponse;
import ads.model.ClickAction;
import app.playback.PlaybackSession;
import app.ui2.WebDialogFragment;
import requests.BeaconRequest;
import stats.AdEvent;
import util.ReadResult;

/**
 * A click-through, run on its own thread: sends the REDIRECT event, then follows the ad's click
 * action. With consent the ad's tracking click URL is followed; without, its landing page when
 * it has one.
 */
public class RedirectTask implements Runnable {
    public final AdController controller;
    public final AdEvent event;
    public final PlaybackSession session;
    public final boolean gdprConsent;

    public RedirectTask(AdController controller, AdEvent event, PlaybackSession session, boolean gdprConsent) {
        this.controller = controller;
        this.event = event;
        this.session = session;
        this.gdprConsent = gdprConsent;
    }

    @Override
    public void run() {
        controller.sendEvent(event);
        AdResponse ad = session.descriptor;
        // A missing landing page falls back to the click URL even without consent. For example,
        // with consent false a landing page of "x" gives "x", and a null landing page gives
        // clickUrl.
        final String url = gdprConsent || ad.landingPageUrl == null ? ad.clickUrl : ad.landingPageUrl;
        // A missing click action is handled like opening the browser.
        ClickAction action = ad.clickAction == null ? ClickAction.REDIRECT_IN_BROWSER : ad.clickAction;
        // The REDIRECT event is already sent, so a click is counted even when nothing opens.
        if (url == null || action == ClickAction.NONE) {
            return;
        }
        // BEACON only requests the URL in the background through the beacon queue and shows
        // nothing to the user.
        if (action == ClickAction.BEACON) {
            EventSenders senders = controller.environment.eventSenders;
            senders.beaconQueue.enqueue(new BeaconRequest(url, senders.client));
            return;
        }
        controller.mainHandler.post(new AdCallback() {
            @Override
            public void runTask() {
                ReadResult<Activity> activity = controller.findActivity();
                // The web dialog needs an activity's fragment manager. When none is found, a
                // webview action falls through to the browser intent below.
                if (action == ClickAction.REDIRECT_IN_WEBVIEW && activity.success) {
                    WebDialogFragment dialog = new WebDialogFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString(WebDialogFragment.URL_KEY, url);
                    dialog.setArguments(arguments);
                    dialog.show(activity.value.getFragmentManager(), WebDialogFragment.TAG);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets startActivity work when the controller's context is not an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                controller.context.startActivity(intent);
            }
        });
    }
}
