/*
 * Hosts an ad's inline and full-screen AdLayouts inside one FrameLayout that lives in an AdDialog.
 * It swaps between the two layouts and sets the activity orientation that each layout computes.
 * Hit-area clicks from the overlay arrive in onItemClick and are routed to AdController, to the
 * close paths or to a URL. closeFullScreen and release share the closing flag, so whichever runs
 * first does the teardown, dismisses the dialog and restores the orientation captured at
 * construction; later close requests are ignored or fall through to closing the ad. Building and
 * adding layouts is posted to the main looper's handler.
 */
package ad.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import ads.core.DeviceInfo;
import ads.core.Resizable;
import ads.layout.AdMedia;
import app.playback.PlaybackSession;
import app.ui2.AdDialog;
import creative.HitArea;
import stats.AdEvent;
import tracking.EventKind;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 인라인 / 전면 광고 레이아웃을 전환하고 관리한다.
 */
public class AdViewController implements Resizable, AdOverlayView.OnItemClickListener, AdDialog.DialogHost {
  public final Activity activity;
  public final AdSurface surface;
  public final AdController controller;
  public final PlaybackSession adData;
  public final AdMedia adResponse;
  public final AdContainerHolder viewHolder;
  public final HtmlClickCallback clickCallback;
  public final AdEnvironment environment;
  public final DeviceInfo deviceInfo;
  public final FrameLayout container;
  public final AdDialog adDialog;
  /**
   * Orientation the activity requested when this controller was built; closeFullScreen and release
   * put it back.
   */
  public final int requestedOrientation;
  /**
   * Read once from the surface; closeFullScreen passes it on for playback mode ordinal 3.
   */
  public final boolean autoRotate;
  public final SwipeDismissTouchListener.SwipeOwner swipeOwner;
  public final Handler mainHandler;
  public AdLayout inlineView;
  public AdLayout fullscreenView;

  /**
   * Set by whichever of closeFullScreen or release runs first and never cleared, so the teardown
   * happens only once per controller.
   */
  public final AtomicBoolean closing = new AtomicBoolean(false);

  /**
   * Usable size from the last updateLayoutInsets call; because both start at zero, the first call
   * with a nonzero size always triggers a relayout.
   */
  public int lastWidth = 0;
  public int lastHeight = 0;

  public AdViewController(Activity activity, AdSurface surface, AdController controller, PlaybackSession adData, AdMedia adResponse,
                          AdContainerHolder viewHolder, HtmlClickCallback clickCallback, AdEnvironment environment) {
    this.activity = activity;
    this.surface = surface;
    this.controller = controller;
    this.adData = adData;
    this.adResponse = adResponse;
    this.viewHolder = viewHolder;
    this.clickCallback = clickCallback;
    this.environment = environment;
    this.deviceInfo = environment.deviceInfo;
    // One parsed color is shared by the container and the dialog so both backgrounds match.
    int backgroundColor = AdViewHelper.parseColor(adResponse.backgroundColor);
    this.container = new FrameLayout(activity);
    this.container.setBackgroundColor(backgroundColor);
    adDialog = new AdDialog(activity, this, container, backgroundColor);
    requestedOrientation = activity.getRequestedOrientation();
    this.mainHandler = new Handler(Looper.getMainLooper());
    autoRotate = surface.isAutoRotate();
    swipeOwner = new SwipeDismissTouchListener.SwipeOwner() {
      // The movie holds while the overlay is dragged and goes on when it springs back; a swipe
      // that dismisses it closes full screen.
      @Override
      public void onSwipeStarted() {
        AdViewController.this.surface.toggleHold();
      }

      @Override
      public void onSwipeCancelled() {
        AdViewController.this.surface.toggleHold();
      }

      @Override
      public void onDismissed() {
        closeFullScreen();
      }
    };
  }

  /**
   * Either layout may be null. Progress goes only to the layouts that exist.
   */
  @Override
  public void onMovieProgress(int position, int duration) {
    if (inlineView != null) {
      inlineView.onMovieProgress(position, duration);
    }
    if (fullscreenView != null) {
      fullscreenView.onMovieProgress(position, duration);
    }
  }

  /**
   * Jump to a new time position
   */
  public void seek(int msec) {
    // The view and session come from the controller's current references, not this object's
    // fields; if either is gone, both the seek and its event are skipped.
    AdSurface currentView = controller.adView.get();
    PlaybackSession adData = controller.adData.get();
    if (adData != null && currentView != null) {
      // The position before seeking goes into the event and the target into the st extra, e.g.
      // seek(15000) from 3000 sends SEEK at 3000 with st="15000".
      int prevTime = currentView.getCurrentPosition();
      currentView.seekTo(msec);
      HashMap<String, String> extras = new HashMap<String, String>();
      extras.put("st", msec + "");
      AdEvent event = controller.createEvent(EventKind.SEEK, prevTime);
      event.extras = extras;
      controller.sendEvent(event);
    }
  }

  public void closeInline(boolean autoClose) {
    // Once teardown has begun the click is dropped. Otherwise it counts as an ordinary click, and
    // with autoClose a ForegroundPollTask checks up to 26 times, 200 ms apart, and closes full
    // screen as soon as the app is no longer in the foreground.
    if (closing.get()) {
      return;
    }
    controller.handleClick(false);
    if (autoClose) {
      mainHandler.post(new ForegroundPollTask(this));
    }
  }

  public void closeFullScreen() {
    // getAndSet makes this the only teardown, even when close is requested twice or release has
    // already run.
    if (closing.getAndSet(true)) {
      return;
    }
    if (inlineView != null) {
      inlineView.clearContent();
    }
    if (fullscreenView != null) {
      fullscreenView.clearContent();
    }
    // Modes 1 and 2 report true and false, mode 3 reports the auto-rotate setting read at
    // construction, and any other mode sends no notice.
    switch (adResponse.playback.mode.ordinal()) {
      case 1:
        controller.onFullScreenClosed(true);
        break;
      case 2:
        controller.onFullScreenClosed(false);
        break;
      case 3:
        controller.onFullScreenClosed(autoRotate);
        break;
      default:
        break;
    }
    adDialog.dialog.dismiss();
    // The position is read before exitFullScreen so that the close or exit event reports where
    // playback stood.
    int prevTime = surface.getCurrentPosition();
    surface.exitFullScreen();
    activity.setRequestedOrientation(requestedOrientation);
    // A reward ad is closed outright. Any other ad leaves full screen on the main handler and
    // sends EXIT_FULL_SCREEN, but only while the controller still holds both a view and a session.
    if (adData.slotRequest.adFlag == AdFlag.VIDEO_REWARD) {
      controller.close(prevTime);
    } else {
      AdSurface currentView = controller.adView.get();
      PlaybackSession session = controller.adData.get();
      if (session != null && currentView != null) {
        controller.mainHandler.post(new ExitFullScreenTask(controller, currentView, session));
        controller.fullscreenHost = null;
        controller.sendEvent(controller.createEvent(EventKind.EXIT_FULL_SCREEN, prevTime));
      }
    }
  }

  /**
   * On API level 28 and above the display cutout insets are used, otherwise no insets.
   * The insets are set as margins of the container, and the layouts are rebuilt when the available size changes.
   */
  public void updateLayoutInsets() {
    Window window = adDialog.dialog.getWindow();
    WindowInsets rootWindowInsets;
    DisplayCutout cutout;
    AdDialog.Padding padding;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (rootWindowInsets = window.getDecorView().getRootWindowInsets()) != null
        && (cutout = rootWindowInsets.getDisplayCutout()) != null) {
      padding = adDialog.new Padding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
          cutout.getSafeInsetBottom());
    } else {
      padding = adDialog.new Padding(0, 0, 0, 0);
    }
    ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).setMargins(padding.left, padding.top, padding.right, padding.bottom);

    // Compare the size with the last size.
    int width = deviceInfo.getScreenWidth() - padding.left - padding.right;
    // Example: a 1080 by 2340 screen with an 80 px top cutout gives 1080 by 2260; a later call
    // with the same insets changes nothing and skips the relayout.
    int height = deviceInfo.getScreenHeight() - padding.top - padding.bottom;

    if (width != lastWidth || height != lastHeight) {
      lastWidth = width;
      lastHeight = height;

      if (inlineView != null) {
        inlineView.requestLayout();
      }
      if (fullscreenView != null) {
        fullscreenView.requestLayout();
      }
    }
  }

  /**
   * Show FullScreen View in place of the inline view.
   */
  public void showFullScreen() {
    // Clears the container and tears down the inline layout first, so at most one layout is
    // attached at a time. The old full-screen layout is emptied and dropped even when no new one
    // can be built.
    container.removeAllViews();
    if (inlineView != null) {
      inlineView.clearContent();
      inlineView.removeAllViews();
      inlineView = null;
    }
    if (fullscreenView != null) {
      fullscreenView.removeAllViews();
    }
    fullscreenView = null;
    // Ordinal 0 builds a banner layout from the full-screen banner and the session descriptor;
    // ordinal 1 builds an HTML layout only when HTML is present. Otherwise nothing is shown and
    // the orientation is left as it was.
    switch (adResponse.fullScreen.type.ordinal()) {
      case 0:
        fullscreenView = new AdLayout(activity, environment, surface, adData, this, new AdLayout.Config(adResponse.fullScreen.banner, adData.descriptor), viewHolder,
            clickCallback, this, swipeOwner);
        break;
      case 1:
        if (adResponse.fullScreen.html != null) {
          fullscreenView = new AdLayout(activity, environment, surface, adData, this, new AdLayout.Config(adResponse.fullScreen.html), viewHolder,
              clickCallback, this, swipeOwner);
        }
        break;
      default:
        break;
    }
    if (fullscreenView != null) {
      // The orientation is set before the layout is built, and the build and add are posted
      // through ShowViewTask.
      int newOrientation = fullscreenView.computeOrientation();
      activity.setRequestedOrientation(newOrientation);
      mainHandler.post(new ShowViewTask(this));
    }
  }

  /**
   * Uses the full-screen config while a full-screen layout exists, otherwise the inline one. HTML
   * takes priority over banner, and with neither the answer is false.
   */
  public final boolean isAutoClose() {
    if (isFullScreenShowing()) {
      if (adResponse.fullScreen.html != null) {
        return adResponse.fullScreen.html.autoClose;
      } else if (adResponse.fullScreen.banner == null) {
        return false;
      }
      return adResponse.fullScreen.banner.autoClose;
    }
    if (adResponse.inline.html != null) {
      return adResponse.inline.html.autoClose;
    } else if (adResponse.inline.banner == null) {
      return false;
    }
    return adResponse.inline.banner.autoClose;
  }

  public int getCurrentPosition() {
    return surface.getCurrentPosition();
  }

  public int getDuration() {
    return surface.getDuration();
  }

  public boolean isCompleted() {
    return surface.isPlaybackCompleted();
  }

  public void replay() {
    controller.replayCurrent();
  }

  /** A click on the layout; clickOption true marks it as one that is not tracked. */
  public void handleClick(Boolean clickOption) {
    // Boolean.TRUE.equals treats null as false.
    controller.handleClick(Boolean.TRUE.equals(clickOption));
  }

  public void onEndCardClick() {
    controller.handleClick(false);
  }

  /**
   * Takes the layouts down and dismisses the dialog without closing the ad or sending events (the
   * ad failed). Like closeFullScreen it runs once.
   */
  public void release() {
    if (closing.getAndSet(true)) {
      return;
    }
    if (inlineView != null) {
      inlineView.clearContent();
    }
    if (fullscreenView != null) {
      fullscreenView.clearContent();
    }
    adDialog.dialog.dismiss();
    activity.setRequestedOrientation(requestedOrientation);
  }

  @Override
  public void onItemClick(HitArea hitArea, int position) {
    // Ordinal 0 and unknown types are ignored. Ordinal 2 closes inline with the current auto-close
    // setting and 4 toggles pause. Ordinal 5 returns to the inline layout and recovers unless
    // teardown has begun. Ordinal 6 closes full screen the first time, but once teardown has begun
    // it closes the ad at the click position.
    switch (hitArea.type.ordinal()) {
      case 1:
        controller.handleClick(false);
        break;
      case 2:
        closeInline(isAutoClose());
        break;
      case 3:
        environment.logger.logMessage("PLAY_IN_FULLSCREEN feature is currently not supported (ResizableFullScreen).");
        closeInline(isAutoClose());
        break;
      case 4:
        controller.setPaused(!controller.isPaused());
        break;
      case 5:
        if (!closing.get()) {
          closeAd();
        }
        break;
      case 6:
        if (!closing.get()) {
          closeFullScreen();
        } else {
          controller.close(position);
        }
        break;
      case 7:
        final String landingPageUrl = hitArea.url;
        if (landingPageUrl == null) {
          // A URL hit area without a URL does nothing.
          return;
        }
        controller.openUrl(landingPageUrl);
        break;
      default:
        break;
    }
  }

  public boolean isFullScreenShowing() {
    return fullscreenView != null;
  }

  public void closeAd() {
    showInlineBanner();
    controller.recover();
  }

  /**
   * Mirror of showFullScreen. An inline type other than ordinal 0 or 1, or ordinal 1 without
   * html, returns with no inline layout and the orientation unchanged.
   */
  public final void showInlineBanner() {
    container.removeAllViews();
    if (fullscreenView != null) {
      fullscreenView.clearContent();
      fullscreenView.removeAllViews();
      fullscreenView = null;
    }
    if (inlineView != null) {
      inlineView.removeAllViews();
    }
    inlineView = null;
    AdLayout.Config config = null;
    switch (adResponse.inline.type.ordinal()) {
      case 0:
        config = new AdLayout.Config(adResponse.inline.banner, adData.descriptor);
        break;
      case 1:
        if (adResponse.inline.html != null) {
          config = new AdLayout.Config(adResponse.inline.html);
        }
        break;
      default:
        return;
    }
    if (config == null) {
      return;
    }
    inlineView = new AdLayout(activity, environment, surface, adData, this, config, viewHolder, clickCallback, this,
        swipeOwner);
    int newOrientation = inlineView.computeOrientation();
    activity.setRequestedOrientation(newOrientation);
    // Built and added on the main handler like the full-screen path; errors there are reported
    // through AdCallback rather than thrown.
    mainHandler.post(new AdCallback() {
      @Override
      public void runTask() {
        // inlineView is read when the task runs, not when it was posted.
        inlineView.buildLayout();
        container.addView(inlineView);
      }
    });
  }

  /**
   * 앱 프로세스가 포그라운드에 있는지 확인한다.
   */
  public static boolean isAppForeground(final Context context) {
    // getRunningAppProcesses may return null, which counts as not in the foreground.
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> running = activityManager.getRunningAppProcesses();
    if (running != null) {
      String packageName = context.getPackageName();
      for (ActivityManager.RunningAppProcessInfo info : running) {
        // A process counts only when its name is exactly the package name and its importance is
        // IMPORTANCE_FOREGROUND; a visible but not foreground process gives false.
        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
          return true;
        }
      }
    }
    return false;
  }
}
