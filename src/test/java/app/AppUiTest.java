/*
 * Checks MainActivity's back dialog and the InAppReview, SocialShare and UrlOpener helpers, each
 * on an activity from AppFixture.start. The tests read what the helpers leave behind: the latest
 * alert dialog, intents recorded by the activity's shadow, and log lines. Several tests install
 * packages or register activities in the shadow package manager so the helpers take another
 * branch.
 */
package app;

import static app.AppFixture.idle;
import static app.AppFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import app.ui.InAppReview;
import app.ui.SocialShare;
import app.ui.UrlOpener;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The exit dialog, review, share and URL jobs on the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppUiTest {

    @Test
    public void backAsksBeforeFinishing() throws Exception {
        MainActivity activity = start().get();
        // Start creates the share directory under the files directory, where the share tests place
        // images.
        assertTrue(new File(activity.getFilesDir(), "share").isDirectory());
        activity.onBackPressed();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button closes the dialog and keeps the activity running; after a second
        // back press the positive button finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing() || activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertEquals("はい", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reviewRequestLaunchesTheFlow() throws Exception {
        MainActivity activity = start().get();
        InAppReview.requestReview(activity);
        // The flow launch is the second message under the review tag and names the activity class.
        assertEquals("launchReviewFlow app.MainActivity", ShadowLog.getLogsForTag("ReviewManager").get(1).msg);
    }

    @Test
    public void lineShareOpensLineOrSaysItIsMissing() throws Exception {
        MainActivity activity = start().get();
        // Without the LINE package the share shows an alert with that message and starts no
        // activity.
        SocialShare.shareToLine(activity, "hello");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("LINEがインストールされていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.getNextStartedActivity());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        // With the package installed, the same call opens a VIEW intent whose URI carries the text
        // after the msg/text path.
        SocialShare.shareToLine(activity, "hello");
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("line://msg/text/hello"), intent.getData());
    }

    @Test
    public void chooserSharesTextOrAPngThroughTheFileProvider() throws Exception {
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);
        SocialShare.shareToChooser(activity, "body", "title", null);
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Title and body join with one space.
        assertEquals("title body", send.getStringExtra(Intent.EXTRA_TEXT));

        File png = new File(new File(activity.getFilesDir(), "share"), "shot.png");
        new FileOutputStream(png).close();
        // With a null title the text keeps its leading space, and a file under files/share goes
        // out as a FileProvider content URI with type image/png.
        SocialShare.shareToChooser(activity, "body", null, png.getPath());
        send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(" body", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://app.security.fileprovider/files/share/shot.png", uri.toString());
    }

    @Test
    public void twitterSharesGoToTwitterOrFallBack() throws Exception {
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);
        SocialShare.shareTextToTwitter(activity, "tweet");
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // With no composer activity known, the text share is implicit, with no component set.
        assertNull(intent.getComponent());

        // The image share names the package directly; the file is never created, since only its
        // path is turned into the content URI.
        SocialShare.shareImageToTwitter(activity, "tweet", new File(activity.getFilesDir(), "share/a.png").getPath());
        intent = shadow.getNextStartedActivity();
        assertEquals("com.twitter.android", intent.getPackage());
        assertEquals("image/png", intent.getType());
        assertEquals("content://app.security.fileprovider/files/share/a.png", intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        // Registering a composer that accepts text/plain sends makes the text share name that
        // component explicitly.
        pm.addActivityIfNotPresent(composer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(composer, filter);
        SocialShare.shareTextToTwitter(activity, "tweet");
        assertEquals(composer, shadow.getNextStartedActivity().getComponent());
    }

    @Test
    public void imageShareWithoutTwitterOpensTheWebIntent() throws Exception {
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);
        // checkActivities makes a start fail when nothing resolves it, so the share to the
        // uninstalled package cannot start and the code falls back to a web intent, which the
        // registered browser accepts.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        SocialShare.shareImageToTwitter(activity, "tweet", new File(activity.getFilesDir(), "share/a.png").getPath());
        // The fallback puts the message in the text query parameter.
        assertEquals(Uri.parse("http://twitter.com/intent/tweet?text=tweet"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void urlOpensInAViewIntent() throws Exception {
        MainActivity activity = start().get();
        UrlOpener.openUrl(activity, "https://example.org/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL becomes the intent's data unchanged.
        assertEquals(Uri.parse("https://example.org/help"), intent.getData());
    }
}
