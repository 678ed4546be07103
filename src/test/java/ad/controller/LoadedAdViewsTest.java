/*
 * Drives one loaded ad through its views under Robolectric. setUp gives the ad's first creative
 * nine overlay assets on a 160x120 base and two hit areas on the same rectangle. It also sets up
 * an inline banner layout with landscape orientation, a control bar, a close button and an end
 * card, then builds the AdFixture on that ad. Tests load the ad through an AdHolderView or a
 * RewardAdWrapper, start it with AdFixture.play, and move time with AdFixture.idle and tick. They
 * then check views, player state, the listener calls gathered in calls and sdk.events(); tearDown
 * releases the controller's ad view, so each test must set controller.
 */
package ad.controller;

import static ad.controller.AdFixture.SLOT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adconfig.*;
import ads.creative.Creative;
import ads.model.AdResponseBuilder;
import ads.model.CacheKey;
import app.adview.factory.CacheImageView;
import app.ui2.CountdownView;
import app.ui2.ImageProgressLayout;
import config.ColorScheme;
import config.ResourceBundle;
import creative.*;
import icons.Icons;

/**
 * The ad views on a loaded ad of the SDK (AdFixture): the movie view, the overlay's assets and
 * taps, the full-screen layout with its control bar, and the HTML asset's action URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadedAdViewsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the listener or recorders each test passes in; tests compare it to whole call
     * sequences such as Load, Start, Pause, Resume.
     */
    final List<String> calls = new ArrayList<>();
    Activity activity;
    FrameLayout frame;
    AdFixture sdk;
    AdController controller;
    /** The overlay's assets in base 160x120, shown at 320x240. */
    AssetRef movieSlot, title, countdown, progress, slideshow, html, later, quiet;

    /**
     * White start-aligned text on black at font size 8; shown at twice the base, the title's text
     * size is asserted as 16.
     */
    static AssetContent text(String s) {
        AssetContent c = new AssetContent();
        c.type = AssetType.TEXT;
        c.text = new TextElement();
        c.text.text = s;
        c.text.alignment = TextElement.Alignment.START;
        c.text.textColor = "#ffffff";
        c.text.backgroundColor = "#000000";
        c.text.fontSize = 8;
        return c;
    }

    /**
     * Sets only the type; the caller fills the field that type reads, such as countdown,
     * progressImage, slideshow or html.
     */
    static AssetContent content(AssetType type) {
        AssetContent c = new AssetContent();
        c.type = type;
        return c;
    }

    /**
     * The screen condition is always ANY; start and end are passed as null for the ALWAYS and
     * AFTER_COMPLETE kinds, and as 1000 and 1900 ms for the RANGE rule of later.
     */
    static VisibilityRule rule(TimeCondition.Kind kind, Integer start, Integer end, VisibilityRule.SoundCondition sound) {
        VisibilityRule r = new VisibilityRule();
        r.timeCondition = new TimeCondition();
        r.timeCondition.kind = kind;
        r.timeCondition.startMs = start;
        r.timeCondition.endMs = end;
        r.soundCondition = sound;
        r.screenCondition = VisibilityRule.ScreenCondition.ANY;
        return r;
    }

    /**
     * The close button is later found among the layout's trigger views by this text being X; the
     * other TextView is taken as the end card.
     */
    static LabelSpec label(String text) {
        LabelSpec l = new LabelSpec();
        l.text = text;
        l.textColor = "#ffffff";
        l.backgroundColor = "#000000";
        return l;
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // The creative is changed in place before build at the end of setUp, so the built ad
        // carries every asset, hit area and layout setting below.
        AdResponseBuilder ad = AdFixture.ad("a", 1);
        Creative c = ad.creatives.get(0);
        AssetContent ring = content(AssetType.COUNTDOWN);
        ring.countdown = new ColorScheme();
        ring.countdown.remainingColor = ring.countdown.progressColor = ring.countdown.fillColor = ring.countdown.textColor = "#808080";
        AssetContent bar = content(AssetType.PROGRESS_IMAGE);
        bar.progressImage = new UrlPair();
        bar.progressImage.backgroundKey = CacheKey.ofUrl("https://127.0.0.1/track.png");
        bar.progressImage.progressKey = CacheKey.ofUrl("https://127.0.0.1/done.png");
        AssetContent slides = content(AssetType.SLIDESHOW);
        slides.slideshow = new ResourceList();
        slides.slideshow.images = Arrays.asList(CacheKey.ofUrl("https://127.0.0.1/s1.png"), CacheKey.ofUrl("https://127.0.0.1/s2.png"));
        slides.slideshow.intervalMs = 3000;
        // The href placeholders are replaced when the page is loaded: the HTML test reads back
        // four hrefs and expects the client to take each.
        AssetContent page = content(AssetType.HTML);
        page.html = new ResourceBundle();
        page.html.viewportWidth = 160;
        page.html.html = "<a href='{{install-url}}'>i</a><a href='{{choice3-url}}'>c</a><a href='{{replay-url}}'>r</a><a href='{{back-url}}'>b</a>";
        AssetContent image = content(AssetType.IMAGE);
        image.image = CacheKey.ofUrl("https://127.0.0.1/logo.png");
        // listed out of stacking order: the overlay stacks them by zOrder
        c.content.assets.addAll(Arrays.asList(
                title = new AssetRef(text("Title"), 10, 5, 3, 60, 20, null, null),
                movieSlot = new AssetRef(AssetContent.create(new MovieAsset()), 0, 0, 1, 160, 120, null, null),
                new AssetRef(image, 0, 100, 2, 20, 20, null, null),
                countdown = new AssetRef(ring, 140, 0, 4, 20, 20, null, null),
                progress = new AssetRef(bar, 0, 116, 5, 160, 4, null, null),
                slideshow = new AssetRef(slides, 120, 80, 6, 40, 30, null, null),
                html = new AssetRef(page, 20, 40, 7, 60, 30, null, null),
                later = new AssetRef(text("later"), 0, 60, 8, 40, 20,
                        rule(TimeCondition.Kind.RANGE, 1000, 1900, VisibilityRule.SoundCondition.ANY), null),
                quiet = new AssetRef(text("quiet"), 0, 80, 9, 40, 20,
                        rule(TimeCondition.Kind.ALWAYS, null, null, VisibilityRule.SoundCondition.OFF), null)));
        // the right half pauses; once the movie is over, the same place closes
        c.content.hitAreas.clear();
        // Both areas span base x 80–160 and y 60–120, which at 2x is x 160–320 and y 120–240: a
        // tap at (240, 180) lands in them and one at (20, 20) does not; the close area has the
        // higher zOrder, 2.
        c.content.hitAreas.add(new HitArea(ItemType.PAUSE_RESUME, 80, 60, 1, 80, 60, null, null));
        c.content.hitAreas.add(new HitArea(ItemType.CLOSE_FULLSCREEN, 80, 60, 2, 80, 60,
                rule(TimeCondition.Kind.AFTER_COMPLETE, null, null, VisibilityRule.SoundCondition.ANY), null));
        // the full-screen reward plays in the inline banner layout, with controls
        UnitConfig layout = c.video.inline.banner;
        // The reward test expects the activity's requested orientation to be landscape while shown
        // and unspecified after closeFullScreen.
        layout.orientationSetting = OrientationSetting.LANDSCAPE;
        layout.clickOption = true;
        layout.tapAction = TapAction.TOGGLE_PLAYBACK;
        layout.controls = new ControlsConfig();
        layout.controls.animation = AnimationType.ALWAYS;
        layout.controls.largeIcons = true;
        layout.controls.seekEnabled = true;
        layout.controls.leftButtons = Arrays.asList(LeftButton.PAUSE_RESUME);
        layout.controls.rightButtons = Arrays.asList(RightButton.TOGGLE_SOUND);
        layout.controls.backgroundColor = "#80000000";
        // Width ratio 0.25 and height ratio 0.5: the test expects the close button a quarter of
        // the screen width wide and half of that high, so a 480-pixel-wide screen would give 120
        // by 60.
        SizeRatio size = new SizeRatio();
        size.portraitWidth = size.landscapeWidth = 0.25;
        size.portraitHeight = size.landscapeHeight = 0.5;
        layout.closeButton = new CloseButtonConfig();
        layout.closeButton.image = new AdSpec();
        layout.closeButton.image.layoutType = AdSpec.LayoutType.TEXT;
        layout.closeButton.image.labelSpec = label("X");
        layout.closeButton.size = size;
        layout.closeButton.position = AdPosition.TOP_RIGHT;
        layout.closeButton.animation = AnimationType.ALWAYS;
        layout.endCard = new EndCardConfig();
        layout.endCard.image = new AdSpec();
        layout.endCard.image.layoutType = AdSpec.LayoutType.TEXT;
        layout.endCard.image.labelSpec = label("Install");
        layout.endCard.size = size;
        layout.endCard.position = AdPosition.BOTTOM_LEFT;
        layout.endCard.animation = AnimationType.ALWAYS;
        sdk = new AdFixture(activity, folder.newFolder(), ad.build());
    }

    /** The attach timer outlives the test: a view left shown would take its ticks into the next test. */
    @After
    public void tearDown() {
        controller.releaseAdView();
    }

    /** A native ad view in a 320x240 frame, loaded. */
    AdHolderView holder(boolean autoPlay) {
        AdHolderView view = new AdHolderView(activity, SLOT, AdFixture.listen(calls), 0, autoPlay, true);
        // 320x240 is twice the 160x120 base, which is why the overlay assertions double each
        // asset's place and size.
        frame.addView(view, new FrameLayout.LayoutParams(320, 240));
        AdFixture.idle(0);
        return view;
    }

    /** One tick of the attach timer, run at once on the main looper. */
    static void tick(AdController controller) {
        // Idling the looper runs whatever the tick posted to the main thread before the caller
        // asserts.
        controller.onTick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v, int x, int y) {
        // Down and up at one point, 50 ms apart, form a tap; the idle then runs what the tap
        // posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AdFixture.idle(0);
    }

    @Test
    public void movieWaitsForStartPlaybackPausesWhenHiddenAndPushesProgressToTheOverlay() {
        AdHolderView view = holder(false);
        controller = view.loader.controller;
        AdFixture.play(activity.getWindow(), controller);
        PlayerCallbacks movie = (PlayerCallbacks) controller.adView.get();
        // shown, but without autoplay the first frame waits for startPlayback
        tick(controller);
        assertEquals(PlayerCallbacks.PlayerState.FIRST_FRAME_RENDERED, movie.state);
        view.startPlayback();
        assertEquals(PlayerCallbacks.PlayerState.PLAYING, movie.state);
        AdFixture.idle(600);
        tick(controller);
        AdOverlayView overlay = view.loader.adView;
        CountdownView ring = (CountdownView) overlay.assetViews.get(countdown);
        // the position the tick pushed (the layout pass it asks for moves the clock on)
        int position = ring.progressRing.progress;
        assertTrue(position > 500 && position < 1000);
        assertEquals("1", ring.countdownText.getText().toString());
        ImageProgressLayout bar = (ImageProgressLayout) overlay.assetViews.get(progress);
        // The progress image's width is 320 times the fraction played of the 2000 ms movie: a
        // position of 600 gives 320 * 600 / 2000 = 96.
        assertEquals(320 * position / 2000, bar.progressImage.getLayoutParams().width);

        // Hiding the holder pauses the movie and showing it resumes, each reported as a listener
        // call and as an event, as the final asserts check.
        view.setVisibility(View.GONE);
        assertEquals(PlayerCallbacks.PlayerState.PAUSED, movie.state);
        AdFixture.idle(0);
        view.setVisibility(View.VISIBLE);
        assertEquals(PlayerCallbacks.PlayerState.PLAYING, movie.state);
        AdFixture.idle(0);
        assertEquals(Arrays.asList("Load", "Start", "Pause", "Resume"), calls);
        assertEquals(Arrays.asList("LOAD", "PAUSE", "RESUME"), sdk.events());
    }

    @Test
    public void overlayScalesItsAssetsFollowsTheirRulesAndTapsReachTheHitAreas() {
        // autoPlay is true here, so play starts the movie without startPlayback.
        AdHolderView view = holder(true);
        controller = view.loader.controller;
        AdOverlayView overlay = view.loader.adView;
        AdFixture.play(activity.getWindow(), controller);
        PlayerCallbacks movie = (PlayerCallbacks) controller.adView.get();
        // Sound on keeps quiet, whose rule needs sound OFF, hidden at the first tick.
        movie.setMuted(false);
        tick(controller);
        // each shown asset at twice its base place and size, stacked by zOrder
        List<View> stack = new ArrayList<>();
        for (AssetRef ref : overlay.assetGroup.assets) {
            View v = ref == movieSlot ? movie : overlay.assetViews.get(ref);
            // At the first tick later is before its 1000–1900 ms range and quiet's sound rule
            // fails, so each has no view or one without a parent.
            if (ref == later || ref == quiet) {
                assertTrue(v == null || v.getParent() == null);
                continue;
            }
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
            // For example the title at base (10, 5) sized 60x20 gets margins 20 and 10 and size
            // 120x40.
            assertEquals(Arrays.asList(ref.x * 2, ref.y * 2, ref.width * 2, ref.height * 2),
                    Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
            stack.add(v);
        }
        List<View> children = new ArrayList<>();
        for (int i = 0; i < overlay.getChildCount(); i++) children.add(overlay.getChildAt(i));
        // The overlay's children must come in the same order as assetGroup.assets, the movie view
        // included.
        assertEquals(stack, children);
        assertEquals(16f, ((TextView) overlay.assetViews.get(title)).getTextSize(), 0.01f);
        FrameLayout slides = (FrameLayout) overlay.assetViews.get(slideshow);
        assertEquals("https://127.0.0.1/s1.png", ((CacheImageView) slides.getChildAt(0)).key.url);

        // a tap outside the hit areas does nothing; on the right half it pauses, then resumes
        tap(overlay, 20, 20);
        assertFalse(controller.isPaused());
        tap(overlay, 240, 180);
        assertTrue(controller.isPaused());
        // The third tap resumes, so the idle below plays the movie on.
        tap(overlay, 240, 180);

        AdFixture.idle(600);
        // Muting before this tick meets quiet's OFF rule, and the time played by now falls in
        // later's 1000–1900 ms range, so both are attached below; the slideshow has moved on to
        // its second image.
        movie.setMuted(true);
        tick(controller);
        assertEquals("https://127.0.0.1/s2.png", ((CacheImageView) slides.getChildAt(0)).key.url);
        assertSame(overlay, overlay.assetViews.get(later).getParent());
        assertSame(overlay, overlay.assetViews.get(quiet).getParent());
        // 1500 ms more passes both the end of later's range and the 2000 ms movie, so later is
        // detached and the movie completed.
        AdFixture.idle(1500);
        assertTrue(movie.isPlaybackCompleted());
        assertNull("past its end", overlay.assetViews.get(later).getParent());
        // After completion the same tap hits the CLOSE_FULLSCREEN area, whose AFTER_COMPLETE rule
        // now holds, and the controller closes.
        tap(overlay, 240, 180);
        assertEquals(LoadState.CLOSED, controller.getState());
        // Only the first six calls are fixed; any after them are not checked.
        assertEquals(Arrays.asList("Load", "Start", "Pause", "Resume", "ViewThrough", "Close"), calls.subList(0, 6));
    }

    @Test
    public void fullScreenLayoutWithControlBarEndCardAndCloseButton() throws Exception {
        // The reward goes through its own load and show instead of holder, with recorders writing
        // into calls.
        RewardAdWrapper reward = new RewardAdWrapper(activity, SLOT);
        reward.setLoadListener(AdFixture.recorder(AdLoadListener.class, calls));
        reward.setViewEventListener(AdFixture.recorder(AdViewEventListener.class, calls));
        reward.load();
        AdFixture.idle(0);
        reward.show(activity);
        AdFixture.idle(0);
        controller = reward.controller.adController;
        AdLayout layout = controller.fullscreenHost.inlineView;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The full-screen ad's player lives in the host's dialog, so that dialog's window, not the
        // activity's, goes to play.
        AdFixture.play(controller.fullscreenHost.adDialog.dialog.getWindow(), controller);
        PlayerCallbacks movie = (PlayerCallbacks) controller.adView.get();
        ControlBar bar = layout.controlBar;
        assertSame(layout, bar.getParent());
        // Index 0 holds the left button (pause/resume) and index 1 the right one (toggle sound),
        // each with its ImageView in second.
        ImageView play = bar.buttonViews.get(0).second;
        ImageView sound = bar.buttonViews.get(1).second;

        // the attach timer's ticks move the bar and keep its icons on the player's state
        AdFixture.idle(400);
        int before = movie.getCurrentPosition();
        tick(controller);
        int progress = bar.seekBar.getProgress();
        // The bar runs 0–100 over the 2000 ms movie, so it must lie between the positions before
        // and after the tick: 400 ms before gives at least 20.
        assertTrue(before > 0 && 100 * before / 2000 <= progress && progress <= 100 * movie.getCurrentPosition() / 2000);
        assertSame(Icons.largePause, ((BitmapDrawable) play.getDrawable()).getBitmap());
        boolean muted = movie.isMuted();
        sound.performClick();
        play.performClick();
        // The clicks take effect after the idle, and the tick that follows updates both icons from
        // the player's state.
        AdFixture.idle(0);
        tick(controller);
        assertEquals(!muted, movie.isMuted());
        assertSame(muted ? Icons.largeSoundOn : Icons.largeSoundOff, ((BitmapDrawable) sound.getDrawable()).getBitmap());
        assertEquals(PlayerCallbacks.PlayerState.PAUSED, movie.state);
        assertSame(Icons.largePlay, ((BitmapDrawable) play.getDrawable()).getBitmap());

        // a drag to the middle of the bar seeks to 1000 ms
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar.seekBar).getOnSeekBarChangeListener();
        // fromUser true marks this as a drag; the seek is sent when tracking stops, and its post
        // later carries st 1000.
        seek.onProgressChanged(bar.seekBar, 50, true);
        seek.onStopTrackingTouch(bar.seekBar);
        // a tap on the layout resumes (TapAction TOGGLE_PLAYBACK)
        layout.performClick();
        AdFixture.idle(0);
        assertEquals(PlayerCallbacks.PlayerState.PLAYING, movie.state);

        View endCard = null;
        View close = null;
        // viewTriggers holds the layout's tappable views; the two TextViews are the text close
        // button and the end card.
        for (View v : layout.viewTriggers.keySet()) {
            if (v instanceof TextView) {
                if ("X".equals(((TextView) v).getText().toString())) close = v;
                else endCard = v;
            }
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) close.getLayoutParams();
        int width = sdk.env.deviceInfo.getScreenWidth() / 4;
        assertEquals(Arrays.asList(Gravity.RIGHT | Gravity.TOP, width, width / 2), Arrays.asList(p.gravity, p.width, p.height));
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) endCard.getLayoutParams()).gravity);
        // The end card's click opens the ad's click URL in a new activity, awaited since it may be
        // started after performClick returns.
        endCard.performClick();
        AdFixture.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://127.0.0.1/click/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // the close button clicks through too, untracked (clickOption)
        close.performClick();
        AdFixture.await(() -> sdk.events().size() == 6);
        assertEquals(Arrays.asList("LOAD", "PAUSE", "SEEK", "RESUME", "REDIRECT", "REDIRECT"), sdk.events());
        List<String> posts = new ArrayList<>(sdk.http);
        assertTrue(posts.stream().anyMatch(s -> s.contains("\"kind\":\"SEEK\"") && s.contains("\"st\":\"1000\"")));
        // Two REDIRECT posts, one per click; only one of them carries skipTracking true.
        assertEquals(2, posts.stream().filter(s -> s.contains("\"kind\":\"REDIRECT\"")).count());
        assertTrue(posts.stream().anyMatch(s -> s.contains("\"kind\":\"REDIRECT\"") && s.contains("\"skipTracking\":true")));
        // Closing the full screen gives back an unspecified requested orientation.
        controller.fullscreenHost.closeFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void htmlAssetActionUrlsReachTheController() throws Exception {
        AdHolderView view = holder(false);
        controller = view.loader.controller;
        WebView web = (WebView) view.loader.adView.assetViews.get(html);
        // The HTML as handed to the WebView, with the placeholders already filled in.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        List<String> urls = new ArrayList<>();
        for (Matcher m = Pattern.compile("href='([^']*)'").matcher(page); m.find(); ) urls.add(m.group(1));
        assertEquals(4, urls.size());
        // An ordinary page URL is left to the WebView, while each action URL is taken by the
        // client.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1/page"));
        for (String url : urls) {
            assertTrue(url, web.getWebViewClient().shouldOverrideUrlLoading(web, url));
        }
        // the click's REDIRECT is sent from the redirect thread
        AdFixture.await(() -> sdk.events().size() == 5);
        AdFixture.idle(0);
        assertEquals(LoadState.CLOSED, controller.getState());
        List<String> events = sdk.events();
        // Sorted, since the REDIRECT comes from another thread and the order of the events is not
        // fixed.
        Collections.sort(events);
        assertEquals(Arrays.asList("CLOSE", "LOAD", "QUESTIONNAIRE", "REDIRECT", "REPLAY"), events);
        // The choice3 link sends its choice number as extras ch 3.
        assertTrue(sdk.http.toString().contains("\"extras\":{\"ch\":\"3\"}"));
        assertEquals(Arrays.asList("Load", "Click", "Replay", "Close"), calls);
    }
}
