/*
 * Places a centered countdown number over a CircleProgressView ring. At construction, maxProgress
 * fixes the ratio of text size to view height, and each resize applies that ratio. Each progress
 * update rewrites the countdown text and writes value and total straight into the ring before
 * redrawing both.
 */
package app.ui2;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import ad.controller.AdViewHelper;
import ad.controller.CrashReporter;
import ad.controller.DebugLogger;

import ads.core.Resizable;

import config.ColorScheme;

public class CountdownView extends FrameLayout implements Resizable {

    public final float textSizeRatio;

    public final TextView countdownText;

    public final CircleProgressView progressRing;

    public final DebugLogger logger;

    public CountdownView(Context context, ColorScheme theme, int maxProgress, DebugLogger logger) {
        super(context);
        this.logger = logger;
        progressRing = new CircleProgressView(context, theme, logger);
        addView(progressRing, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        countdownText = new TextView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The view has no height yet, so this sets the text size to 0 px. onSizeChanged sets the
        // real size from textSizeRatio.
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);
        countdownText.setTextColor(AdViewHelper.parseColor(theme.textColor));
        countdownText.setSingleLine();
        addView(countdownText, params);
        // Longer countdowns need more digits, so the text is drawn smaller.
        if (maxProgress >= 100000) {
            textSizeRatio = 0.5f;
        } else if (maxProgress >= 10000) {
            textSizeRatio = 0.65f;
        } else {
            textSizeRatio = 0.8f;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // The text size follows the new height, and errors are reported so they don't break
            // layout.
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * textSizeRatio);
        } catch (Throwable e) {
            CrashReporter.reportError(e);
        }
    }

    @Override
    public void onMovieProgress(int value, int maxProgress) {
        // Integer division truncates: value 12500 of 30000 leaves 17500, which shows as 17.
        // Locale.ENGLISH keeps Western digits whatever the device locale.
        countdownText.setText(String.format(Locale.ENGLISH, "%d", (maxProgress - value) / 1000));
        progressRing.progress = value;
        progressRing.total = maxProgress;
        progressRing.invalidate();
        invalidate();
    }
}
