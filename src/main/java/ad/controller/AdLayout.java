/*
 * Lays out a full-screen ad from one of four configuration sources, which Config turns into
 * per-orientation frames, background keys and optional end card, close button, play overlay and
 * control settings. After construction, buildLayout binds and attaches the overlay view once. From
 * then on, onMeasure picks the frame for the current shape, resizes the overlay view to it and
 * reruns setupViews whenever the measure spec changes, so every overlay is rebuilt. Views made by
 * setupViews are recorded in viewTriggers with their animation type; taps and control-bar seeks
 * show or hide them. Playback feeds back through updateProgress and onMovieProgress, and
 * computeOrientation turns the orientation setting and current rotation into an activity
 * orientation constant.
 */
package ad.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import adconfig.ActionType;
import adconfig.AdPosition;
import adconfig.AnimationType;
import adconfig.BaseConfig;
import adconfig.CloseButtonConfig;
import adconfig.ControlsConfig;
import adconfig.EndCardConfig;
import adconfig.InterstitialConfig;
import adconfig.OrientationSetting;
import adconfig.PlayOverlayConfig;
import adconfig.ShowOptions;
import adconfig.SizeRatio;
import adconfig.TapAction;
import adconfig.UnitConfig;
import adconfig.VideoConfig;
import ads.model.AdResponse;
import ads.model.CacheKey;
import ads.model.AdSize;
import ads.core.DeviceInfo;
import ads.core.Lifecycle;
import ads.core.Orientation;
import ads.core.Resizable;
import creative.AssetGroup;
import creative.HitArea;
import creative.AssetContent;
import creative.MovieAsset;
import creative.ItemType;
import creative.AssetRef;
import app.adview.factory.ImageLoader;
import app.playback.PlaybackSession;
import util.ViewPair;

/**
 * Hosts the ad overlay view, an optional background image and the tracked overlay views, and picks the
 * portrait or landscape frame from the measured size.
 */
public class AdLayout extends FrameLayout implements Resizable, Lifecycle {
    /**
     * Icon put inside tapOverlay while the surface is muted; pauseOverlay is used while it is not.
     * Either may be null when AdViewHelper.createView returns no view.
     */
    public View playOverlay;
    public View pauseOverlay;
    /**
     * Last measure specs handled by onMeasure. They start at 0, so any other first spec triggers
     * frame selection and setupViews, and a repeat of the same specs skips that work.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;
    /**
     * Every view added through addTrackedView, with how it appears. handleTap toggles the ON_TAP
     * entries and setupViews removes all keys from the layout before rebuilding. Because this is a
     * HashMap, the order in which views are shown is unspecified.
     */
    public final Map<View, AnimationType> viewTriggers = new HashMap<>();
    /**
     * Set only when config.controls is non-null; while it is null, updateProgress leaves the
     * controls alone.
     */
    public ControlBar controlBar = null;
    public FrameLayout tapOverlay = null;
    /**
     * Shared params that make the play or pause icon fill tapOverlay.
     */
    public final FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    public final Activity activity;
    public final AdSurface surface;
    public final PlaybackSession session;
    public final AdViewController playbackController;
    public final Config config;
    public final DeviceInfo deviceInfo;
    public final AdContainerHolder containerHolder;
    public HtmlClickCallback clickCallback;
    public AdOverlayView.OnItemClickListener itemClickListener;
    public final AdOverlayView overlayView;
    /**
     * Replaced by the loaded image in buildLayout when a background key exists; otherwise the
     * placeholder made by the constructor is never attached.
     */
    public ImageView backgroundView;
    public final SwipeDismissTouchListener.SwipeOwner swipeOwner;
    public final ImageLoader imageLoader;

    /**
     * Holds every source in one shape: a frame and a background per orientation plus optional
     * overlay parts. Only the VideoConfig constructor sets playOverlay; the others leave it null.
     */
    public static class Config {
        public final OrientationSetting orientationSetting;
        public final Boolean skipEnabled;
        public final Boolean clickOption;
        public final TapAction tapAction;
        public final ShowOptions showOptions;
        public final EndCardConfig endCard;
        public final CloseButtonConfig closeButton;
        public final PlayOverlayConfig playOverlay;
        public final ControlsConfig controls;
        public final AssetGroup portraitFrame;
        public final AssetGroup landscapeFrame;
        public final CacheKey portraitBackground;
        public final CacheKey landscapeBackground;

        /**
         * A missing landscape frame or landscape background falls back to its portrait value, so
         * callers can pick by orientation without a null check on the landscape side.
         */
        public Config(BaseConfig baseConfig) {
            this.orientationSetting = baseConfig.orientationSetting;
            this.skipEnabled = baseConfig.skipEnabled;
            this.clickOption = baseConfig.clickOption;
            this.tapAction = baseConfig.tapAction;
            this.showOptions = baseConfig.showOptions;
            this.endCard = baseConfig.endCard;
            this.closeButton = baseConfig.closeButton;
            this.playOverlay = null;
            this.controls = baseConfig.controls;
            this.portraitFrame = baseConfig.portraitFrame;
            AssetGroup adFrame = baseConfig.landscapeFrame;
            this.landscapeFrame = adFrame != null ? adFrame : this.portraitFrame;
            this.portraitBackground = baseConfig.portraitBackground;
            CacheKey cacheKey = baseConfig.landscapeBackground;
            this.landscapeBackground = cacheKey != null ? cacheKey : this.portraitBackground;
        }

        /**
         * Builds one frame from the ad's size and uses it for both orientations. No background is
         * set, so buildLayout adds none.
         */
        public Config(InterstitialConfig interstitialConfig, AdResponse adSpec) {
            this.orientationSetting = interstitialConfig.orientationSetting;
            this.skipEnabled = interstitialConfig.skipEnabled;
            this.clickOption = interstitialConfig.clickOption;
            ActionType actionType = interstitialConfig.actionType;
            this.tapAction = interstitialConfig.tapAction;
            this.showOptions = interstitialConfig.showOptions;
            this.endCard = interstitialConfig.endCard;
            this.closeButton = interstitialConfig.closeButton;
            this.playOverlay = null;
            this.controls = interstitialConfig.controls;
            this.portraitFrame = buildLayout(actionType, adSpec);
            this.landscapeFrame = this.portraitFrame;
            this.portraitBackground = null;
            this.landscapeBackground = null;
        }

        /**
         * Same shape as the interstitial constructor: one generated frame shared by both
         * orientations and no backgrounds.
         */
        public Config(UnitConfig unitConfig, AdResponse adSpec) {
            this.orientationSetting = unitConfig.orientationSetting;
            this.skipEnabled = unitConfig.skipEnabled;
            this.clickOption = unitConfig.clickOption;
            ActionType actionType = unitConfig.actionType;
            this.tapAction = unitConfig.tapAction;
            this.showOptions = unitConfig.showOptions;
            this.endCard = unitConfig.endCard;
            this.closeButton = unitConfig.closeButton;
            this.playOverlay = null;
            this.controls = unitConfig.controls;
            this.portraitFrame = buildLayout(actionType, adSpec);
            this.landscapeFrame = this.portraitFrame;
            this.portraitBackground = null;
            this.landscapeBackground = null;
        }

        /**
         * Like the BaseConfig constructor, with the same landscape fallbacks, but it also carries
         * the play overlay settings.
         */
        public Config(VideoConfig videoConfig) {
            this.orientationSetting = videoConfig.orientationSetting;
            this.skipEnabled = videoConfig.skipEnabled;
            this.clickOption = videoConfig.clickOption;
            this.tapAction = videoConfig.tapAction;
            this.showOptions = videoConfig.showOptions;
            this.endCard = videoConfig.endCard;
            this.closeButton = videoConfig.closeButton;
            this.playOverlay = videoConfig.playOverlay;
            this.controls = videoConfig.controls;
            this.portraitFrame = videoConfig.portraitFrame;
            AssetGroup adFrame = videoConfig.landscapeFrame;
            this.landscapeFrame = adFrame != null ? adFrame : this.portraitFrame;
            this.portraitBackground = videoConfig.portraitBackground;
            CacheKey cacheKey = videoConfig.landscapeBackground;
            this.landscapeBackground = cacheKey != null ? cacheKey : this.portraitBackground;
        }

        // A single full-size content item, plus a full-size tap item for pause/resume or redirect actions
        public final AssetGroup buildLayout(ActionType actionType, AdResponse adSpec) {
            AdSize size = adSpec.size;
            int width = size.width;
            int height = size.height;
            ArrayList<HitArea> items = new ArrayList<>();
            // NONE and DISPLAY_ELEMENTS add no tap item. Otherwise ordinal 1 maps to PAUSE_RESUME,
            // ordinal 2 to REDIRECT, and any other ordinal to a null item type.
            if (actionType != ActionType.NONE && actionType != ActionType.DISPLAY_ELEMENTS) {
                int ordinal = actionType.ordinal();
                items.add(new HitArea(ordinal != 1 ? ordinal != 2 ? null : ItemType.REDIRECT : ItemType.PAUSE_RESUME, 0, 0, 1, width, height, null, null));
            }
            ArrayList<AssetRef> layoutItems = new ArrayList<>();
            // The content item is a new MovieAsset spanning the whole frame; for example, a
            // 320x480 ad gives a 320x480 group with one 320x480 item.
            AssetContent content = AssetContent.create(new MovieAsset());
            layoutItems.add(new AssetRef(content, 0, 0, 1, width, height, null, null));
            return new AssetGroup(width, height, layoutItems, items);
        }
    }

    /**
     * Only stores collaborators and creates the overlay view and a placeholder background view;
     * nothing is attached until buildLayout runs.
     */
    public AdLayout(Activity activity, AdEnvironment environment, AdSurface surface, PlaybackSession session, AdViewController playbackController, Config config, AdContainerHolder containerHolder, HtmlClickCallback clickCallback, AdOverlayView.OnItemClickListener itemClickListener, SwipeDismissTouchListener.SwipeOwner swipeOwner) {
        super(activity);
        this.activity = activity;
        this.surface = surface;
        this.session = session;
        this.playbackController = playbackController;
        this.config = config;
        this.deviceInfo = environment.deviceInfo;
        this.containerHolder = containerHolder;
        this.clickCallback = clickCallback;
        this.itemClickListener = itemClickListener;
        this.overlayView = new AdOverlayView(activity, environment);
        this.backgroundView = new ImageView(activity);
        this.swipeOwner = swipeOwner;
        this.imageLoader = session.imageLoader;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        try {
            // Frame choice, resizing and the setupViews rebuild run only when a spec differs from
            // the last one handled.
            if (this.lastWidthSpec != widthSpec || this.lastHeightSpec != heightSpec) {
                this.lastWidthSpec = widthSpec;
                this.lastHeightSpec = heightSpec;
                int width = View.MeasureSpec.getSize(widthSpec);
                int height = View.MeasureSpec.getSize(heightSpec);
                AdOverlayView overlayView = this.overlayView;
                AssetGroup currentFrame = overlayView.assetGroup;
                AssetGroup targetFrame;
                // Only a strictly wider area picks landscape; a square area such as 1080x1080 uses
                // the portrait frame.
                if (width > height) {
                    targetFrame = this.config.landscapeFrame;
                } else {
                    targetFrame = this.config.portraitFrame;
                }
                // This is a reference comparison, so a config whose orientations share one frame
                // object sets it once and keeps it across rotations.
                if (currentFrame != targetFrame) {
                    overlayView.setAssetGroup(targetFrame);
                }
                // The overlay view is sized to the frame's aspect ratio inside the measured area; see
                // createVideoLayoutParams.
                this.overlayView.setLayoutParams(createVideoLayoutParams(width, height));
                // Rebuilds every tracked overlay; this is how the end card, close button and
                // control bar follow size changes.
                setupViews();
            }
        } catch (Throwable th) {
            CrashReporter.reportError(th);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Runs when this layout is tapped, through the listener setupViews installs. Ordinal 1 toggles
     * hold on the surface, ordinal 2 passes config.clickOption to handleClick, and ordinal 3 shows
     * or hides tracked views. A null tapAction or any other ordinal does nothing.
     */
    public void handleTap() {
        TapAction tapAction = this.config.tapAction;
        if (tapAction == null) {
            return;
        }
        int ordinal = tapAction.ordinal();
        boolean showAll = true;
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    return;
                }
                Map<View, AnimationType> map = this.viewTriggers;
                ShowOptions showOptions = this.config.showOptions;
                // Show every tracked view unless a tap-triggered one is already visible, then hide those instead
                for (Map.Entry<View, AnimationType> entry : map.entrySet()) {
                    View key = entry.getKey();
                    if (entry.getValue() == AnimationType.ON_TAP && key.getParent() != null) {
                        showAll = false;
                        break;
                    }
                }
                if (showAll) {
                    for (View view : map.keySet()) {
                        // showWithAnimation receives the whole map along with each view, plus the
                        // configured ShowOptions, which may be null.
                        AdViewHelper.showWithAnimation(map, view, this, showOptions);
                    }
                } else {
                    for (Map.Entry<View, AnimationType> entry : map.entrySet()) {
                        View key = entry.getKey();
                        if (entry.getValue() == AnimationType.ON_TAP) {
                            // The hide path fades only ON_TAP views, with no delay; views with
                            // other animation types are left as they are.
                            AdViewHelper.fadeOut(key, 0);
                        }
                    }
                }
                return;
            }
            this.playbackController.handleClick(this.config.clickOption);
            return;
        }
        this.playbackController.surface.toggleHold();
    }

    /**
     * Must run once after construction: it wires the overlay view and attaches the background and overlay
     * view before the overlays.
     */
    public void buildLayout() {
        // The layout is set as the overlay view's lifecycle before binding. The swipe owner is
        // passed only when skipping is enabled, and skipEnabled must be non-null because it is
        // unboxed here.
        AdOverlayView overlayView = this.overlayView;
        overlayView.lifecycle = this;
        overlayView.bind(this.surface, this.session, this.clickCallback, this.itemClickListener, this.config.skipEnabled.booleanValue() ? this.swipeOwner : null);
        this.containerHolder.attach(this.overlayView);
        CacheKey cacheKey;
        // The background is chosen once, from the current size. If this runs before layout, width
        // and height are both 0 and the portrait background is used; onMeasure never revisits this
        // choice.
        if (getWidth() > getHeight()) {
            cacheKey = this.config.landscapeBackground;
        } else {
            cacheKey = this.config.portraitBackground;
        }
        if (cacheKey != null) {
            // Added before the overlay view so the background sits underneath it in z-order.
            addView(this.backgroundView = this.imageLoader.createImageView(this.activity, cacheKey), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The overlay view starts at 0x0; onMeasure replaces these params with the frame-fitted
        // size from createVideoLayoutParams.
        addView(this.overlayView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        // First build of the tracked overlays; onMeasure repeats it on every spec change.
        setupViews();
    }

    /**
     * Recreates the tracked overlays in a fixed order: end card, close button, play overlay,
     * control bar. A part is skipped when its config is null or when AdViewHelper.createView
     * yields no view. Each new view goes through addPositionedView, so it lands in viewTriggers.
     */
    public void setupViews() {
        // Each call builds fresh views, so the previous ones are handed to
        // AdViewHelper.removeAllViews first.
        AdViewHelper.removeAllViews(this.viewTriggers.keySet());
        // Installed again on every call; the new listener replaces the old one.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AdLayout.this.handleTap();
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }
        });
        if (this.config.endCard != null) {
            final EndCardConfig endCardConfig = this.config.endCard;
            View endCardView = AdViewHelper.createView(this.activity, this.imageLoader, endCardConfig.image);
            if (endCardView != null) {
                // Clicks on the end card go to onEndCardClick. Errors are reported, not rethrown,
                // here and in every listener below.
                endCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AdLayout.this.playbackController.onEndCardClick();
                        } catch (Throwable th) {
                            CrashReporter.reportError(th);
                        }
                    }
                });
                addPositionedView(endCardView, endCardConfig.size, endCardConfig.position, endCardConfig.animation);
            }
        }
        if (this.config.closeButton != null) {
            final CloseButtonConfig closeButtonConfig = this.config.closeButton;
            View closeButtonView = AdViewHelper.createView(this.activity, this.imageLoader, closeButtonConfig.image);
            if (closeButtonView != null) {
                // A close-button click goes through handleClick with the same clickOption that tap
                // action ordinal 2 uses.
                closeButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AdLayout.this.playbackController.handleClick(AdLayout.this.config.clickOption);
                        } catch (Throwable th) {
                            CrashReporter.reportError(th);
                        }
                    }
                });
                addPositionedView(closeButtonView, closeButtonConfig.size, closeButtonConfig.position, closeButtonConfig.animation);
            }
        }
        if (this.config.playOverlay != null) {
            final PlayOverlayConfig playOverlayConfig = this.config.playOverlay;
            this.playOverlay = AdViewHelper.createView(this.activity, this.imageLoader, playOverlayConfig.playImage);
            this.pauseOverlay = AdViewHelper.createView(this.activity, this.imageLoader, playOverlayConfig.pauseImage);
            // Container for whichever icon updateOverlay picks. A click on it toggles the
            // surface's mute state, and the icon swaps on the next updateProgress call.
            this.tapOverlay = new FrameLayout(this.activity);
            // Runs before tapOverlay is attached, so the matching icon is already inside when it
            // is first shown.
            updateOverlay();
            this.tapOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AdViewController playbackController = AdLayout.this.playbackController;
                        boolean muted = !playbackController.surface.isMuted();
                        playbackController.surface.setMuted(muted);
                    } catch (Throwable th) {
                        CrashReporter.reportError(th);
                    }
                }
            });
            addPositionedView(this.tapOverlay, playOverlayConfig.size, playOverlayConfig.position, playOverlayConfig.animation);
        }
        if (this.config.controls != null) {
            // ControlBar calls this listener when the user lets go of the seek bar.
            ControlBar controlBar = new ControlBar(this.activity, this.playbackController, this.deviceInfo, this.config.controls, new ControlBar.SeekListener() {
                @Override
                public void onSeek(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // A finished movie is replayed first, then seeked.
                        if (AdLayout.this.playbackController.isCompleted()) {
                            AdLayout.this.playbackController.replay();
                        }
                        if (!AdLayout.this.playbackController.surface.isPlaying()) {
                            AdSurface surface = AdLayout.this.playbackController.surface;
                            if (surface != null) {
                                surface.notifySeek();
                            }
                        }
                        AdViewController playbackController = AdLayout.this.playbackController;
                        // Turns the bar position into a playback position; for example, progress
                        // 50 of max 100 with duration 30000 gives 15000.
                        playbackController.seek(progress * playbackController.surface.getDuration() / seekBar.getMax());
                    }
                    // Runs even when fromUser is false, so releasing the bar without a recorded
                    // drag still shows the control bar again.
                    AdViewHelper.showWithAnimation(AdLayout.this.viewTriggers, AdLayout.this.controlBar, AdLayout.this, AdLayout.this.config.showOptions);
                }
            });
            this.controlBar = controlBar;
            // The bar is anchored bottom-centre and sized by the barScale that ControlBar computed
            // for its own height.
            addPositionedView(controlBar, controlBar.barScale, AdPosition.BOTTOM_CENTER, this.config.controls.animation);
        }
    }

    /**
     * Shows the play icon while muted and the pause icon otherwise, detaching the other icon
     * first. It returns early when there is no play overlay config, when the chosen icon is null,
     * or when that icon is already attached, so calling it on every progress update never adds an
     * icon twice.
     */
    public final void updateOverlay() {
        View view;
        if (this.tapOverlay == null || this.config.playOverlay == null) {
            return;
        }
        if (this.playbackController.surface.isMuted()) {
            AdViewHelper.removeFromParent(this.pauseOverlay);
            view = this.playOverlay;
            if (view == null || view.getParent() != null) {
                return;
            }
        } else {
            AdViewHelper.removeFromParent(this.playOverlay);
            view = this.pauseOverlay;
            if (view == null || view.getParent() != null) {
                return;
            }
        }
        this.tapOverlay.addView(view, this.fillParams);
    }

    /**
     * Takes the playback position, moves the seek bar, rewrites the elapsed-time label and
     * refreshes every button icon, then updates the play overlay.
     */
    public void updateProgress(int position) {
        ControlBar controlBar = this.controlBar;
        if (controlBar != null) {
            // Skipped while the user drags, so playback updates do not fight the drag. Example:
            // max 100, position 15000, duration 60000 gives progress 25. The duration is the value
            // ControlBar read at construction.
            if (!controlBar.seeking) {
                controlBar.seekBar.setProgress((controlBar.seekBar.getMax() * position) / controlBar.duration);
            }
            controlBar.timeLabel.setText(controlBar.formatTime(position));
            for (ViewPair<Object, ImageView> viewPair : controlBar.buttonViews) {
                Bitmap icon = controlBar.getIcon(viewPair.first);
                if (icon != null) {
                    viewPair.second.setImageBitmap(icon);
                }
            }
        }
        updateOverlay();
    }

    /**
     * Fits the current frame's aspect ratio inside width x height and centres it, comparing cross
     * products in integers. For a 320x480 frame in a 1080x1920 area, 480*1080=518400 is less than
     * 320*1920=614400, so width is the limit and the result is 1080x1620. Otherwise height is the
     * limit and the width is scaled instead.
     */
    public final FrameLayout.LayoutParams createVideoLayoutParams(int width, int height) {
        AssetGroup adFrame = this.overlayView.assetGroup;
        if (adFrame == null) {
            // Without a frame the overlay view gets no space.
            return new FrameLayout.LayoutParams(0, 0);
        }
        if (adFrame.baseHeight * width < adFrame.baseWidth * height) {
            return new FrameLayout.LayoutParams(width, (adFrame.baseHeight * width) / adFrame.baseWidth, Gravity.CENTER);
        }
        return new FrameLayout.LayoutParams((adFrame.baseWidth * height) / adFrame.baseHeight, height, Gravity.CENTER);
    }

    /**
     * Records the view in viewTriggers before deciding whether to attach it. Ordinal 0 attaches at
     * once. Ordinal 1 attaches only when showOptions.showInitially is set, then fades out after
     * hideDelay if one is given. Any other ordinal stays detached until handleTap or the seek
     * listener shows it.
     */
    public void addTrackedView(View view, FrameLayout.LayoutParams layoutParams, AnimationType animationType) {
        this.viewTriggers.put(view, animationType);
        view.setLayoutParams(layoutParams);
        int ordinal = animationType.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                ShowOptions showOptions = this.config.showOptions;
                if (showOptions != null && showOptions.showInitially) {
                    addView(view);
                    Integer hideDelay = this.config.showOptions.hideDelay;
                    if (hideDelay != null) {
                        AdViewHelper.fadeOut(view, hideDelay);
                    }
                }
            }
        } else {
            addView(view);
        }
    }

    /**
     * Size comes from the screen orientation and width, not from this layout's measured size;
     * gravity then places the view by adPosition before it is tracked.
     */
    public void addPositionedView(View view, SizeRatio sizeRatio, AdPosition adPosition, AnimationType animationType) {
        Orientation orientation = this.deviceInfo.getScreenOrientation();
        int screenWidth = this.deviceInfo.getScreenWidth();
        this.deviceInfo.getScreenHeight();
        FrameLayout.LayoutParams layoutParams = AdViewHelper.createLayoutParams(orientation, sizeRatio, screenWidth);
        AdViewHelper.applyGravity(layoutParams, adPosition);
        addTrackedView(view, layoutParams, animationType);
    }

    /**
     * Forwards progress only to the overlay view; the controls are refreshed through
     * updateProgress.
     */
    @Override
    public void onMovieProgress(int position, int duration) {
        this.overlayView.onMovieProgress(position, duration);
    }

    /**
     * Empties only the overlay view's children; tracked views on this layout stay in place.
     */
    public void clearContent() {
        this.overlayView.removeAllViews();
    }

    // Returns an ActivityInfo screen orientation constant matching the setting and the current rotation
    public int computeOrientation() {
        Activity activity = this.activity;
        OrientationSetting orientationSetting = this.config.orientationSetting;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Ordinal 0 follows the current rotation, ordinal 1 locks to landscape, ordinal 2 locks to
        // portrait, and any other value gives unspecified.
        int ordinal = orientationSetting.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                // The portrait lock uses the reverse variant only when the display sits at 180
                // degrees.
                if (rotation != Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            // The landscape lock falls through to reverse landscape only at 270 degrees.
            if (rotation != Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            // Rotation-following case: 0 gives portrait, 90 landscape, 180 reverse portrait, and
            // 270 falls through to reverse landscape.
            if (rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            if (rotation == Surface.ROTATION_180) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            if (rotation != Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
}
