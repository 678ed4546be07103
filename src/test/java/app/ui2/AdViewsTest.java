/*
 * Exercises views that work without an ad controller: a SwipeDismissTouchListener on a 300 by 300
 * view, the web dialog's back handling, and the countdown, image progress and spinner widgets.
 * setUp hosts the view in an activity and records each swipe and tap callback as a string in
 * calls, in firing order. gesture() builds a motion sequence timed from one shared down time and
 * dispatches it. idle() advances the main looper's clock so animations and delayed callbacks
 * finish before the recorded calls are checked.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ad.controller.DebugLogger;
import ad.controller.SwipeDismissTouchListener;
import app.adview.factory.CacheSnapshot;
import app.adview.factory.ImageLoader;
import config.ColorScheme;
import creative.UrlPair;
import ads.model.CacheKey;

/** The ad views that run without the ad controller: swipe to dismiss, the web dialog, the progress widgets. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    private Activity activity;
    private FrameLayout view;
    /**
     * Callback names in firing order; taps record their coordinates truncated to whole pixels.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        view = new FrameLayout(activity);
        // The fixed 300 by 300 size gives swipe thresholds and the collapse a known starting size.
        root.addView(view, new FrameLayout.LayoutParams(300, 300));
        activity.setContentView(root);
        // Runs pending layout so the view has its size before any touch arrives.
        idle(0);
        view.setOnTouchListener(new SwipeDismissTouchListener(view, null,
                (x, y) -> calls.add("tap " + (int) x + "," + (int) y),
                new SwipeDismissTouchListener.SwipeOwner() {
                    @Override public void onSwipeStarted() { calls.add("started"); }
                    @Override public void onSwipeCancelled() { calls.add("cancelled"); }
                    @Override public void onDismissed() { calls.add("dismissed"); }
                }));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends DOWN, MOVEs and UP through the points {t, x, y}; returns whether UP was handled. */
    private boolean gesture(int[]... points) {
        // Every event shares this down time, and each point's t is added to it as the event time.
        long down = SystemClock.uptimeMillis();
        boolean handled = false;
        for (int i = 0; i < points.length; i++) {
            // The first point is DOWN and the last is UP; two points give DOWN and UP only.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + points[i][0], action, points[i][1], points[i][2], 0);
            // Dispatching through the view reaches the touch listener set in setUp.
            handled = view.dispatchTouchEvent(event);
            // Recycling returns the event to the pool once it has been dispatched.
            event.recycle();
        }
        // Only the result of the final dispatch, the UP, is returned.
        return handled;
    }

    @Test
    public void flingDismissesTheView() {
        // 60 px in 30 ms on both axes: short of half the view, but a fling.
        assertTrue(gesture(new int[]{0, 50, 50}, new int[]{10, 70, 70}, new int[]{20, 90, 90}, new int[]{30, 110, 110}));
        // 2000 ms lets the dismiss animation and its callback finish.
        idle(2000);
        assertEquals(List.of("started", "dismissed"), calls);
        // The collapse ends with the view restored for whoever shows it next.
        assertEquals(300, view.getLayoutParams().height);
        assertEquals(1f, view.getAlpha(), 0f);

        // A straight fling across dismisses too.
        calls.clear();
        // Motion on the x axis alone, at the same 60 px in 30 ms.
        assertTrue(gesture(new int[]{0, 50, 50}, new int[]{10, 70, 50}, new int[]{20, 90, 50}, new int[]{30, 110, 50}));
        idle(2000);
        assertEquals(List.of("started", "dismissed"), calls);
    }

    @Test
    public void shortSlowDragSpringsBack() {
        // 30 px over 1.5 s is far short of half the 300 px width and too slow for a fling.
        assertTrue(gesture(new int[]{0, 50, 50}, new int[]{500, 80, 50}, new int[]{1000, 80, 50}, new int[]{1500, 80, 50}));
        // Right after release, before the spring-back runs, the view still shows the drag's offset
        // or fade.
        assertTrue(view.getTranslationX() != 0 || view.getAlpha() < 1);
        idle(2000);
        assertEquals(List.of("started", "cancelled"), calls);
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void tapReachesTheClickTarget() {
        // Down and up at one point 50 ms apart form a tap, reported with that point's coordinates.
        assertTrue(gesture(new int[]{0, 100, 120}, new int[]{50, 100, 120}));
        idle(2000);
        assertEquals(List.of("tap 100,120"), calls);
    }

    @Test
    public void webDialogOpensItsUrlAndBackStepsThroughHistory() {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle args = new Bundle();
        args.putString(WebDialogFragment.URL_KEY, "https://example.com/landing");
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), WebDialogFragment.TAG);
        // Runs the show transaction at once so the dialog exists before the looper is idled.
        activity.getFragmentManager().executePendingTransactions();
        idle(0);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        assertEquals("https://example.com/landing", shadowOf(web).getLastLoadedUrl());

        // The user follows a link on the page.
        shadowOf(web).pushEntryToHistory("https://example.com/landing");
        shadowOf(web).pushEntryToHistory("https://example.com/next");
        // The stand-in WebView does not pass keys to its listener, so the test hands them over.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        // Each back press with history left makes one goBack call and is consumed.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // With no history left, back is left to the dialog.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
    }

    private static WebView findWebView(View v) {
        // Depth-first search that returns the first WebView found, or null if the tree has none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void progressWidgetsFollowThePosition() {
        ColorScheme colors = new ColorScheme();
        colors.remainingColor = "#888888";
        colors.progressColor = "#ffffff";
        colors.fillColor = "#000000";
        colors.textColor = "#ffffff";
        // The 10000 given here is the movie length the countdown starts from.
        CountdownView countdown = new CountdownView(activity, colors, 10000, new DebugLogger());
        countdown.onMovieProgress(2500, 10000);
        // 2500 of 10000 ms leaves 7500 ms, shown as 7 whole seconds.
        assertEquals("7", countdown.countdownText.getText().toString());
        assertEquals(2500, countdown.progressRing.progress);
        assertEquals(10000, countdown.progressRing.total);

        UrlPair bar = new UrlPair();
        bar.backgroundKey = CacheKey.ofUrl("https://example.com/track.png");
        bar.progressKey = CacheKey.ofUrl("https://example.com/done.png");
        // The cache snapshot is empty, so neither progress image is cached.
        ImageProgressLayout progress = new ImageProgressLayout(activity, new ImageLoader(new CacheSnapshot(new HashMap<>())), bar);
        view.addView(progress, new FrameLayout.LayoutParams(300, 20));
        // Lays the widget out at 300 px wide before progress is applied.
        idle(0);
        progress.onMovieProgress(250, 1000);
        // 250 of 1000 is a quarter of the 300 px width, which gives 75 px.
        assertEquals(75, progress.progressImage.getLayoutParams().width);

        // The spinner shows its placeholder image.
        ImageView spinnerImage = (ImageView) new SpinnerView(activity).getChildAt(0);
        assertNotNull(spinnerImage.getDrawable());
    }
}
