/*
 * Manages the view stack of a video ad and the state around playback: the loading spinner, keeping
 * the screen on, and a screenshot of the current frame. The constructor stacks an optional cached
 * image, the video view, the screenshot view and the spinner into contentView. The instance
 * methods post their work to the main thread. The static helpers act at once, are shared with the
 * Runnable task classes, and must run on the main thread. Screenshot failures go to errorReporter,
 * which must be a PlayerCallbacks.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ad.controller.PlayerCallbacks;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

import ads.model.CacheKey;

import app.adview.factory.ImageLoader;

import media.player.VideoTextureView;

import util.ReadResult;

public class PlaybackEvents {

    public interface ErrorReporter {
    }

    public final ViewGroup contentView;
    public final VideoTextureView adView;
    public final SpinnerView loadingView;
    public final ImageView screenshotView;
    public final ViewGroup rootView;

    /**
     * This Handler is bound to the main looper, so posted changes run on the UI thread in the
     * order they were posted, whichever thread calls.
     */
    public final Handler mainHandler;

    public final PlaybackEvents.ErrorReporter errorReporter;

    public PlaybackEvents(
            Context context,
            PlaybackEvents.ErrorReporter errorReporter,
            ViewGroup rootLayout,
            ViewGroup contentView,
            ImageLoader imageLoader,
            CacheKey cacheKey,
            VideoTextureView adView
    ) {
        System.identityHashCode(this);
        this.errorReporter = errorReporter;
        this.rootView = rootLayout;
        this.contentView = contentView;
        this.adView = adView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.screenshotView = new ImageView(context);
        this.screenshotView.setVisibility(View.GONE);
        this.loadingView = new SpinnerView(context);
        this.loadingView.setVisibility(View.GONE);
        // With a cache key, an image view is queued first, so it sits beneath the video.
        if (cacheKey != null) {
            this.addContentView(imageLoader.createImageView(context, cacheKey));
        }
        // Order matters because a FrameLayout draws later children on top: the spinner covers the
        // screenshot, which covers the video. Each add is posted, so the views appear only once
        // the main thread runs the queue.
        this.addContentView(adView.getView());
        this.addContentView(this.screenshotView);
        this.addContentView(this.loadingView);
    }

    /**
     * Only shows the spinner; hideLoading hides it again.
     */
    public void showLoading() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PlaybackEvents.this.loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void addContentView(final View view) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PlaybackEvents.this.contentView.addView(view);
            }
        });
    }

    /**
     * Lets the screen turn off and freezes the current frame, run on the main thread.
     */
    public void showScreenshot() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                allowScreenOff(PlaybackEvents.this);
                takeScreenshot(PlaybackEvents.this);
            }
        });
    }

    /**
     * Reverses showLoading and showScreenshot, so live video shows again with the screen kept on.
     */
    public void resumeDisplay() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PlaybackEvents.this.rootView.setKeepScreenOn(true);
                hideLoading(PlaybackEvents.this);
                PlaybackEvents.this.screenshotView.setVisibility(View.GONE);
            }
        });
    }

    public static void allowScreenOff(PlaybackEvents events) {
        events.rootView.setKeepScreenOn(false);
    }

    public static void hideLoading(PlaybackEvents events) {
        events.loadingView.setVisibility(View.GONE);
    }

    /**
     * Runs right away and touches views, so it is called from code already on the main thread.
     */
    public static void takeScreenshot(PlaybackEvents events) {
        VideoTextureView adView = events.adView;
        ReadResult<Bitmap> bitmapReadResult = null;
        Bitmap bitmap = null;
        // Copy the current video frame into a bitmap.
        try {
            // RGB_565 uses 2 bytes per pixel, so a 1080x1920 frame takes about 4.1 MB. A zero
            // width or height makes createBitmap throw, which the Exception branch catches.
            Bitmap target = Bitmap.createBitmap(adView.textureView.getWidth(), adView.textureView.getHeight(), Bitmap.Config.RGB_565);
            bitmap = adView.textureView.getBitmap(target);
        } catch (OutOfMemoryError e) {
            bitmapReadResult = ReadResult.failure(new ErrorInfo(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY, null, e, null));
        } catch (Exception e) {
            bitmapReadResult = ReadResult.failure(new ErrorInfo(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, null, e, null));
        }
        // The three outcomes become one ReadResult. A caught exception has already set a failure.
        // A null bitmap from getBitmap means the surface is not available. Otherwise the result is
        // a success.
        if (bitmapReadResult == null) {
            if (bitmap == null) {
                bitmapReadResult = ReadResult.failure(new ErrorInfo(ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
            } else {
                bitmapReadResult = ReadResult.success(bitmap);
            }
        }
        // On failure, the screenshot view is left as it was and only the error is reported.
        if (!bitmapReadResult.success) {
            ((PlayerCallbacks) events.errorReporter).onMoviePlayerError(bitmapReadResult.error);
            return;
        }
        events.screenshotView.setImageBitmap(bitmapReadResult.value);
        events.screenshotView.setVisibility(View.VISIBLE);
    }
}
