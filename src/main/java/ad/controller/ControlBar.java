/*
 * Builds a horizontal playback control strip on a rounded background: optional left buttons,
 * elapsed-time label, seek bar, total-duration label and optional right buttons. The constructor
 * reads the duration and current position from the AdViewController once, picks icon bitmaps and
 * computes bar and button sizes. It writes the final height ratio back into barScale so the owner
 * can position the bar. User drags set seeking and are reported through SeekListener when tracking
 * stops. The owner pushes later position updates into seekBar, timeLabel and buttonViews, using
 * getIcon to refresh each button.
 */
package ad.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import adconfig.ControlsConfig;
import adconfig.LeftButton;
import adconfig.RightButton;
import adconfig.SizeRatio;
import ads.core.DeviceInfo;
import ads.core.Orientation;
import icons.Icons;
import util.ViewPair;

public class ControlBar extends FrameLayout {
    /**
     * True from the first recorded user drag change until the drag ends; the owner skips its own
     * progress updates while it is set.
     */
    public boolean seeking;
    /**
     * Each shown button paired with its LeftButton or RightButton key: left buttons first, then
     * right buttons in reverse config order. getIcon uses the key to pick the current bitmap.
     */
    public final List<ViewPair<Object, ImageView>> buttonViews = new ArrayList<>();
    public final Context context;
    public final AdViewController controller;
    /**
     * Read once at construction; it is the divisor for progress and the value shown in the
     * duration label.
     */
    public final int duration;
    public final Bitmap pauseBitmap;
    public final Bitmap playBitmap;
    public final Bitmap soundOnBitmap;
    public final Bitmap soundOffBitmap;
    public final Bitmap replayBitmap;
    public final SeekBar seekBar;
    /**
     * Bar width and height as fractions of screen width, per orientation. The constructor replaces
     * the current orientation's height with the ratio actually used.
     */
    public final SizeRatio barScale;
    public final TextView timeLabel;

    public interface SeekListener {
        void onSeek(SeekBar seekBar, int progress, boolean fromUser);
    }

    public ControlBar(Context context, AdViewController playbackController, DeviceInfo deviceInfo, final ControlsConfig config, final SeekListener seekListener) {
        super(context);
        this.context = context;
        this.controller = playbackController;
        this.duration = playbackController.getDuration();
        int position = playbackController.getCurrentPosition();
        // Large icons come from the bundled set; otherwise the platform's media play and pause
        // drawables are used, with the small sound and replay icons.
        if (config.largeIcons.booleanValue()) {
            this.pauseBitmap = Icons.largePause;
            this.playBitmap = Icons.largePlay;
            this.soundOnBitmap = Icons.largeSoundOn;
            this.soundOffBitmap = Icons.largeSoundOff;
            this.replayBitmap = Icons.largeReplay;
        } else {
            this.pauseBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_pause);
            this.playBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play);
            this.soundOnBitmap = Icons.soundOn;
            this.soundOffBitmap = Icons.soundOff;
            this.replayBitmap = Icons.replay;
        }
        this.seekBar = new SeekBar(context);
        // Progress runs from 0 to 100, so the owner converts it to time as progress * duration /
        // 100.
        this.seekBar.setMax(100);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public int pendingProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Only user drags are recorded, and only when seekEnabled is set; otherwise
                    // seeking stays false.
                    if (config.seekEnabled && fromUser) {
                        ControlBar.this.seeking = true;
                        this.pendingProgress = progress;
                    }
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // Cancels any show or hide animation on the bar so it stays put while being
                    // dragged. The listener is removed first so cancelling does not run its end
                    // callback.
                    Animation animation = ControlBar.this.getAnimation();
                    if (animation != null) {
                        animation.setAnimationListener(null);
                        animation.cancel();
                    }
                    ControlBar.this.clearAnimation();
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // The listener is always called: with the recorded drag value and true after a
                    // recorded drag, otherwise with the current progress and false.
                    int progress = ControlBar.this.seeking ? this.pendingProgress : seekBar.getProgress();
                    boolean fromUser = ControlBar.this.seeking;
                    ControlBar.this.seeking = false;
                    try {
                        seekListener.onSeek(seekBar, progress, fromUser);
                    } catch (Throwable th) {
                        CrashReporter.reportError(th);
                    }
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }
        });
        // Starting position, for example 15000 of 60000 gives 25.
        this.seekBar.setProgress((this.seekBar.getMax() * position) / this.duration);
        this.barScale = new SizeRatio();
        this.barScale.portraitWidth = Double.valueOf(0.9d);
        this.barScale.portraitHeight = Double.valueOf(0.111d);
        this.barScale.landscapeWidth = Double.valueOf(0.9d);
        this.barScale.landscapeHeight = Double.valueOf(0.0625d);
        Orientation orientation = deviceInfo.getScreenOrientation();
        int screenWidth = deviceInfo.getScreenWidth();
        deviceInfo.getScreenHeight();
        // Large icons set a minimum of 48dp plus a ninth, so 144px at 3x density becomes 160;
        // without large icons the minimum is 0.
        int minButtonSize = (config.largeIcons.booleanValue() ? deviceInfo.dpToPx(48) : 0) * 10 / 9;
        int minimumHeight = this.seekBar.getProgressDrawable().getMinimumHeight();
        int barHeight;
        int buttonSize;
        if (orientation == Orientation.PORTRAIT) {
            double width = screenWidth;
            double widthRatio = this.barScale.portraitWidth;
            // Bar height is the largest of the progress drawable's minimum height, the scaled
            // ratio and the button minimum. For a 1080px-wide portrait screen with large icons at
            // 3x, the bar is 972 wide and the ratio gives 107, so the height is 160. buttonSize is
            // max(97, 160) = 160, and portraitHeight becomes 160/972.
            barHeight = Math.max(Math.max(minimumHeight, (int) (widthRatio * width * this.barScale.portraitHeight.doubleValue())), minButtonSize);
            buttonSize = Math.max((int) (widthRatio * width) / 10, minButtonSize);
            // Keep the height actually used, relative to the bar width
            this.barScale.portraitHeight = barHeight / (width * widthRatio);
        } else {
            // Landscape repeats the same computation with the landscape ratios.
            double width = screenWidth;
            double widthRatio = this.barScale.landscapeWidth;
            barHeight = Math.max(Math.max(minimumHeight, (int) (widthRatio * width * this.barScale.landscapeHeight.doubleValue())), minButtonSize);
            buttonSize = Math.max((int) (widthRatio * width) / 10, minButtonSize);
            this.barScale.landscapeHeight = barHeight / (width * widthRatio);
        }
        this.timeLabel = new TextView(context);
        this.timeLabel.setText(formatTime(position));
        this.timeLabel.setTextColor(Color.WHITE);
        this.timeLabel.setGravity(Gravity.CENTER);
        this.timeLabel.setSingleLine(true);
        TextView durationLabel = new TextView(context);
        durationLabel.setText(formatTime(this.duration));
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setGravity(Gravity.CENTER);
        durationLabel.setSingleLine(true);
        LinearLayout leftLayout = null;
        if (config.leftButtons != null && config.leftButtons.size() > 0) {
            leftLayout = new LinearLayout(context);
            leftLayout.setOrientation(LinearLayout.HORIZONTAL);
            leftLayout.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < config.leftButtons.size(); i++) {
                LeftButton leftButton = config.leftButtons.get(i);
                ImageView buttonView = createLeftButton(leftButton);
                if (buttonView != null) {
                    this.buttonViews.add(ViewPair.of(leftButton, buttonView));
                    // Each button takes nine tenths of buttonSize, with a twentieth as margin on
                    // every side; for example 144 plus 8 and 8 fills a 160 slot.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((buttonSize * 9) / 10, (buttonSize * 9) / 10);
                    int margin = buttonSize / 20;
                    layoutParams.setMargins(margin, margin, margin, margin);
                    leftLayout.addView(buttonView, layoutParams);
                }
            }
        }
        // The seek bar row is as tall as the thumb's intrinsic height.
        int intrinsicHeight = this.seekBar.getThumb().getIntrinsicHeight();
        LinearLayout rightLayout = null;
        if (config.rightButtons != null && config.rightButtons.size() > 0) {
            rightLayout = new LinearLayout(this.context);
            rightLayout.setOrientation(LinearLayout.HORIZONTAL);
            rightLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Right buttons are added in reverse config order.
            for (int i = config.rightButtons.size() - 1; i >= 0; i--) {
                RightButton rightButton = config.rightButtons.get(i);
                ImageView buttonView = createRightButton(rightButton);
                if (buttonView != null) {
                    this.buttonViews.add(ViewPair.of(rightButton, buttonView));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((buttonSize * 9) / 10, (buttonSize * 9) / 10);
                    int margin = buttonSize / 20;
                    layoutParams.setMargins(margin, margin, margin, margin);
                    rightLayout.addView(buttonView, layoutParams);
                }
            }
        }
        LinearLayout barLayout = new LinearLayout(context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        barLayout.setGravity(Gravity.CENTER);
        if (leftLayout != null) {
            barLayout.addView(leftLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        barLayout.addView(this.timeLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, barHeight));
        // Weight 1 lets the seek bar take whatever width the labels and button groups leave.
        barLayout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, intrinsicHeight, 1.0f));
        barLayout.addView(durationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, barHeight));
        if (rightLayout != null) {
            barLayout.addView(rightLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        addView(barLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        AdViewHelper.applyBackground(this, AdViewHelper.createRoundedBackground(AdViewHelper.parseColor(config.backgroundColor)));
    }

    /**
     * Ordinal 0 builds the play button and ordinal 1 the sound button; any other ordinal gives
     * null and the caller skips it.
     */
    public final ImageView createRightButton(RightButton rightButton) {
        int ordinal = rightButton.ordinal();
        if (ordinal != 0) {
            return ordinal != 1 ? null : createSoundButton();
        }
        return createPlayButton();
    }

    /**
     * Uses the same ordinal mapping as createRightButton.
     */
    public final ImageView createLeftButton(LeftButton leftButton) {
        int ordinal = leftButton.ordinal();
        if (ordinal != 0) {
            return ordinal != 1 ? null : createSoundButton();
        }
        return createPlayButton();
    }

    /**
     * Returns null when getIcon has no bitmap for this key, and the caller then leaves the button
     * out.
     */
    public final ImageView createSoundButton() {
        Bitmap icon = getIcon(LeftButton.TOGGLE_SOUND);
        if (icon == null) {
            return null;
        }
        ImageView imageView = new ImageView(this.context);
        imageView.setImageBitmap(icon);
        // Toggles mute; the icon changes on the owner's next progress update, not here.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AdViewController playbackController = ControlBar.this.controller;
                    boolean muted = !playbackController.surface.isMuted();
                    playbackController.surface.setMuted(muted);
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }
        });
        return imageView;
    }

    public final ImageView createPlayButton() {
        Bitmap icon = getIcon(LeftButton.PAUSE_RESUME);
        if (icon == null) {
            return null;
        }
        ImageView imageView = new ImageView(this.context);
        imageView.setImageBitmap(icon);
        // Replays a finished movie, otherwise toggles hold; the icon changes on the next progress
        // update.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ControlBar.this.controller.isCompleted()) {
                        ControlBar.this.controller.replay();
                    } else {
                        ControlBar.this.controller.surface.toggleHold();
                    }
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }
        });
        return imageView;
    }

    /**
     * The play-type icon is replay when completed, pause while playing and play otherwise; the
     * sound icon is off when muted and on otherwise. For either enum, ordinal 0 gets the play-type
     * icon and ordinal 1 the sound icon; anything else, including a non-enum key, gets null.
     */
    public final Bitmap getIcon(Object button) {
        Bitmap playIcon;
        if (this.controller.isCompleted()) {
            playIcon = this.replayBitmap;
        } else if (this.controller.surface.isPlaying()) {
            playIcon = this.pauseBitmap;
        } else {
            playIcon = this.playBitmap;
        }
        Bitmap soundIcon;
        if (this.controller.surface.isMuted()) {
            soundIcon = this.soundOffBitmap;
        } else {
            soundIcon = this.soundOnBitmap;
        }
        if (button instanceof LeftButton) {
            int ordinal = ((LeftButton) button).ordinal();
            if (ordinal == 0) {
                return playIcon;
            }
            if (ordinal == 1) {
                return soundIcon;
            }
        }
        if (button instanceof RightButton) {
            int ordinal = ((RightButton) button).ordinal();
            if (ordinal == 0) {
                return playIcon;
            }
            if (ordinal == 1) {
                return soundIcon;
            }
        }
        return null;
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds, so 125000 gives 02:05. Minutes
     * do not wrap into hours, so 3725000 gives 62:05.
     */
    public final String formatTime(int ms) {
        int minutesMs = ((ms / 1000) / 60) * 1000 * 60;
        return String.format("%02d:%02d", (minutesMs / 1000) / 60, (ms - minutesMs) / 1000);
    }
}
