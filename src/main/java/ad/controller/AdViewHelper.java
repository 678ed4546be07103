/*
 * Static helpers for sizing, positioning, styling, animating and removing ad views, plus a few
 * small utilities. Layout params are sized from a base width using ratios chosen by orientation,
 * then positioned by applyGravity. createView builds a label or an image view from an AdSpec.
 * showWithAnimation adds that view to a FrameLayout with a fade-in and can schedule fadeOut, which
 * detaches the view on the main thread once its fade ends. cancelAnimation runs before each new
 * animation so that an old listener cannot act on the view. The remaining helpers merge flag
 * states, keep a persisted random user id and wrap a connection's socket factory.
 */
package ad.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import ads.model.CacheKey;
import c2.FlagState;
import adconfig.AdPosition;
import adconfig.AdSpec;
import adconfig.AnimationType;
import adconfig.LabelSpec;
import adconfig.ShowOptions;
import adconfig.SizeRatio;
import app.adview.factory.ImageLoader;
import s1.TlsSocketFactory;
import ads.core.Orientation;

public class AdViewHelper {
    /**
     * Width is baseWidth times the orientation's width ratio, and height is that width times the
     * height ratio. For example, base 1000 with ratios 0.8 and 0.5 gives 800 by 400; the int casts
     * truncate.
     */
    public static FrameLayout.LayoutParams createLayoutParams(Orientation orientation, SizeRatio sizeRatio, int baseWidth) {
        int width;
        double heightRatio;
        if (orientation == Orientation.PORTRAIT) {
            width = (int)(baseWidth * sizeRatio.portraitWidth);
            heightRatio = sizeRatio.portraitHeight;
        } else {
            width = (int)(baseWidth * sizeRatio.landscapeWidth);
            heightRatio = sizeRatio.landscapeHeight;
        }
        return new FrameLayout.LayoutParams(
                width,
                (int)(width * heightRatio));
    }

    public static void applyGravity(FrameLayout.LayoutParams layoutParams, AdPosition adPosition) {
        int gravity;
        // Positions are matched by enum ordinal, not by constant name, so reordering AdPosition
        // changes the result; ordinal 0 or any ordinal above 9 leaves the existing gravity
        // unchanged.
        switch (adPosition.ordinal()) {
            case 1: gravity = Gravity.LEFT | Gravity.TOP; break;
            case 2: gravity = Gravity.RIGHT | Gravity.TOP; break;
            case 3: gravity = Gravity.LEFT | Gravity.BOTTOM; break;
            case 4: gravity = Gravity.RIGHT | Gravity.BOTTOM; break;
            case 5: gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; break;
            case 6: gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; break;
            case 7: gravity = Gravity.CENTER; break;
            case 8: gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; break;
            case 9: gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; break;
            default: return;
        }
        layoutParams.gravity = gravity;
    }

    public static void applyBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static GradientDrawable createRoundedBackground(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(5.0f);
        return gradientDrawable;
    }

    /**
     * Colors are accepted with or without a leading '#'. Any failure, including a null input that
     * throws on startsWith, yields opaque black.
     */
    public static int parseColor(String color) {
        try {
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            return Color.parseColor(color);
        } catch (Throwable th) {
            return Color.BLACK;
        }
    }

    // ordinal 0 builds a text label, ordinal 1 an image from the loader
    public static View createView(Context context, ImageLoader imageLoader, AdSpec adSpec) {
        // Any other layout type, or a missing label or cache key, yields null, so callers must
        // handle a null view.
        int ordinal = adSpec.layoutType.ordinal();
        if (ordinal == 0) {
            LabelSpec labelSpec = adSpec.labelSpec;
            if (labelSpec == null) {
                return null;
            }
            TextView textView = new TextView(context);
            textView.setText(labelSpec.text);
            textView.setTextColor(parseColor(labelSpec.textColor));
            int backgroundColor = parseColor(labelSpec.backgroundColor);
            // Matches createRoundedBackground, plus a 1-pixel border drawn in the text color.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(5.0f);
            gradientDrawable.setStroke(1, parseColor(labelSpec.textColor));
            applyBackground(textView, gradientDrawable);
            textView.setGravity(Gravity.CENTER);
            return textView;
        }
        if (ordinal == 1) {
            CacheKey cacheKey = adSpec.cacheKey;
            if (cacheKey == null) {
                return null;
            }
            return imageLoader.createImageView(context, cacheKey);
        }
        return null;
    }

    public static int getArea(Rect rect) {
        // There is no validation: a Rect inverted on one axis gives a negative area.
        return (rect.bottom - rect.top) * (rect.right - rect.left);
    }

    public static void cancelAnimation(View view) {
        // The listener is cleared before cancel so that the cancelled animation's end callback,
        // such as fadeOut's removal, does not run.
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation.cancel();
        }
        view.clearAnimation();
    }

    public static void fadeOut(View view, int delay) {
        // The handler is bound to the main looper, so the delayed start and the removal both run
        // on the UI thread whatever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        cancelAnimation(view);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(100L);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted rather than done inline, so the view hierarchy is not changed
                // from inside the animation callback.
                handler.post(new AdCallback() {
                    @Override
                    public void runTask() {
                        AdViewHelper.removeFromParent(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // A delay of zero starts the 100 ms fade at once; any other value waits that many
        // milliseconds before starting.
        if (delay == 0) {
            view.startAnimation(alphaAnimation);
        } else {
            handler.postDelayed(new AdCallback() {
                @Override
                public void runTask() throws Exception {
                    view.startAnimation(alphaAnimation);
                }
            }, delay);
        }
    }

    public static void showWithAnimation(Map<View, AnimationType> map, View view, FrameLayout frameLayout, ShowOptions showOptions) {
        if (view == null) {
            return;
        }
        cancelAnimation(view);
        // Only views registered in the map are animated. Animation-type ordinal 1 is the only case
        // handled; any other type returns after the earlier animation has been cancelled.
        AnimationType animationType = map.get(view);
        if (animationType == null) {
            return;
        }
        if (animationType.ordinal() == 1) {
            // A view that already has a parent is neither re-added nor faded in again, but the
            // hide delay below still applies to it.
            if (view.getParent() == null) {
                frameLayout.addView(view);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(100L);
                // fillAfter keeps the view fully opaque after the fade-in ends.
                alphaAnimation.setFillAfter(true);
                view.startAnimation(alphaAnimation);
            }
            if (showOptions != null) {
                Integer hideDelay = showOptions.hideDelay;
                if (hideDelay != null) {
                    fadeOut(view, hideDelay.intValue());
                }
            }
        }
    }

    /**
     * Each view's animation is cancelled before removal so that no pending fade callback acts on
     * it later. The collection is then cleared, so it must support clear().
     */
    public static void removeAllViews(Collection<View> collection) {
        for (View view : collection) {
            cancelAnimation(view);
            removeFromParent(view);
        }
        collection.clear();
    }

    public static void setSslSocketFactory(HttpsURLConnection httpsURLConnection) throws NoSuchAlgorithmException {
        // The connection's current factory is passed to the TlsSocketFactory constructor.
        // HttpsURLConnection requires this call before the connection is made.
        httpsURLConnection.setSSLSocketFactory(new TlsSocketFactory(httpsURLConnection.getSSLSocketFactory()));
    }

    public static boolean isInRange(double value, double threshold) {
        // A threshold of zero or below only requires a positive value. Otherwise the threshold is
        // capped at 0.99: threshold 1.0 passes for value 0.99, while threshold 0.5 needs at least
        // 0.5.
        return threshold <= 0.0d ? value > 0.0d : value >= Math.min(threshold, 0.99d);
    }

    public static float getElevation(View view) {
        // View.getZ exists only from API 21, so older devices report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0.0f;
        }
        return view.getZ();
    }

    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // Only a ViewGroup parent can remove a child; with any other parent the view stays
        // attached.
        if (parent != null && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * FORCE_DISABLED anywhere in the arguments wins. Otherwise the first state in argument order
     * that is not UNSPECIFIED wins; with no arguments, or all UNSPECIFIED, the result is
     * UNSPECIFIED.
     */
    public static FlagState mergeFlags(FlagState... flagStates) {
        for (FlagState flagState : flagStates) {
            if (flagState == FlagState.FORCE_DISABLED) {
                return flagState;
            }
        }
        for (FlagState flagState : flagStates) {
            if (flagState != FlagState.UNSPECIFIED) {
                return flagState;
            }
        }
        return FlagState.UNSPECIFIED;
    }

    public static String getUserId(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A stored value of another type throws ClassCastException, which is treated like a
            // missing id.
            String userId = defaultSharedPreferences.getString("com.five_corp.ad.user.id", null);
            if (userId != null) {
                return userId;
            }
        } catch (ClassCastException unused) {
        }
        // A fresh random UUID is saved with apply, which updates the in-memory preferences at once
        // and writes to disk asynchronously, so later calls return the same id.
        String uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("com.five_corp.ad.user.id", uuid);
        edit.apply();
        return uuid;
    }
}
