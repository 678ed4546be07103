/*
 * Sets up the ad manager on create: the three unit ids, then initialize, then the exit dialog and
 * the share directory. After that the banner follows the activity's lifecycle: it is resumed after
 * super.onResume, and paused and destroyed before the matching super call. Back presses open the
 * exit dialog.
 */
package app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.ads.AdManager;
import app.ui.ExitDialog;
import app.ui.SocialShare;

/**
 * The launcher: starts the ads and consent, and asks before leaving.
 */
public class MainActivity extends Activity {
    static final String PUBLISHER_ID = "pub-0000000000000000";
    /** The ad SDK's app id. */
    static final String SDK_APP_ID = "security-app";
    static final String BANNER_UNIT_ID = "banner-unit";
    static final String INTERSTITIAL_UNIT_ID = "interstitial-unit";
    static final String REWARD_UNIT_ID = "reward-unit";
    /**
     * The directory name handed to SocialShare.ensureDirectory in onCreate.
     */
    static final String SHARE_DIRECTORY = "share";
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is an empty FrameLayout; this class adds nothing to it.
        setContentView(new FrameLayout(this));
        adManager = new AdManager();
        // All three unit ids before initialize: the loads it starts need them.
        adManager.setBannerUnitId(BANNER_UNIT_ID, false);
        adManager.setInterstitialUnitId(INTERSTITIAL_UNIT_ID);
        adManager.setRewardUnitId(REWARD_UNIT_ID);
        adManager.initialize(this, PUBLISHER_ID, SDK_APP_ID, false, "");
        // Created once here, so that onBackPressed has a dialog to show.
        ExitDialog.createExitDialog(this);
        SocialShare.ensureDirectory(this, SHARE_DIRECTORY);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so a back press does not finish the activity in this
        // method.
        ExitDialog.showExitDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resumeBanner();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity's own pause runs.
        adManager.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The banner is released before the activity is torn down.
        adManager.destroyBanner();
        super.onDestroy();
    }
}
