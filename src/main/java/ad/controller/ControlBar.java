package ad.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * Playback control bar: optional left and right buttons around the time labels and a 0 to 100 seek
 * bar.
 */
public class ControlBar extends FrameLayout {
    /**
     * True while a user drag has moved the bar; updateProgress leaves the bar alone meanwhile.
     */
    public boolean seeking;
    public final List<ViewPair<Object, ImageView>> progressMarkers = new ArrayList<>();
    public final Context context;
    public final AdViewController controller;
    public final int duration;
    public final Bitmap pauseBitmap;
    public final Bitmap playBitmap;
    public final Bitmap soundOnBitmap;
    public final Bitmap soundOffBitmap;
    public final Bitmap replayBitmap;
    public final SeekBar seekBar;
    public final SizeRatio barScale;
    public final TextView timeLabel;

    public interface SeekListener {
        void onSeek(SeekBar seekBar, int i, boolean z);
    }

    public ControlBar(Context context, AdViewController playbackController, DeviceInfo displayMetrics, final ControlsConfig config, final SeekListener seekListener) {
        super(context);
        this.context = context;
        this.controller = playbackController;
        // Duration is read once; progress math divides by it, so it must be non-zero.
        this.duration = playbackController.getDuration();
        int position = playbackController.getCurrentPosition();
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
        this.seekBar.setMax(100);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public int pendingProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i2, boolean z) {
                try {
                    // Drags are recorded only when seeking is enabled; otherwise the stop handler
                    // reports the bar's own progress as a non-user seek.
                    if (config.seekEnabled && z) {
                        ControlBar.this.seeking = true;
                        this.pendingProgress = i2;
                    }
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    Animation animation = ControlBar.this.getAnimation();
                    if (animation != null) {
                        // Detaching the listener before cancelling keeps the bar's hide animation
                        // from completing while the user drags.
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
                    // The flag is cleared before the callback so a failing listener cannot leave
                    // the bar stuck in seeking mode.
                    int progress = ControlBar.this.seeking ? this.pendingProgress : seekBar.getProgress();
                    boolean z = ControlBar.this.seeking;
                    ControlBar.this.seeking = false;
                    try {
                        seekListener.onSeek(seekBar, progress, z);
                    } catch (Throwable th) {
                        CrashReporter.reportError(th);
                    }
                } catch (Throwable th2) {
                    CrashReporter.reportError(th2);
                }
            }
        });
        // Example: position 15000 of 60000 ms starts the bar at 25.
        this.seekBar.setProgress((this.seekBar.getMax() * position) / this.duration);
        this.barScale = new SizeRatio();
        this.barScale.portraitWidth = Double.valueOf(0.9d);
        this.barScale.portraitHeight = Double.valueOf(0.111d);
        this.barScale.landscapeWidth = Double.valueOf(0.9d);
        this.barScale.landscapeHeight = Double.valueOf(0.0625d);
        Orientation orientation = displayMetrics.getScreenOrientation();
        int screenWidth = displayMetrics.getScreenWidth();
        displayMetrics.getScreenHeight();
        // With large icons, buttons are at least 48 dp plus a ninth, so the 90% icon inside still
        // measures 48 dp.
        int minButtonSize = (config.largeIcons.booleanValue() ? displayMetrics.dpToPx(48) : 0) * 10 / 9;
        Orientation portrait = Orientation.PORTRAIT;
        int minimumHeight = this.seekBar.getProgressDrawable().getMinimumHeight();
        int barHeight;
        int buttonSize;
        if (orientation == portrait) {
            double width = screenWidth;
            double widthRatio = this.barScale.portraitWidth;
            // Height is the ratio of the bar width, but never below the seek drawable or the
            // minimum button size.
            barHeight = Math.max(Math.max(minimumHeight, (int) (widthRatio * width * this.barScale.portraitHeight.doubleValue())), minButtonSize);
            double widthRatio2 = this.barScale.portraitWidth;
            // A button is a tenth of the bar width, with the same minimum.
            buttonSize = Math.max((int) (widthRatio2 * width) / 10, minButtonSize);
            double widthRatio3 = this.barScale.portraitWidth;
            // Keep the height actually used, relative to the bar width
            this.barScale.portraitHeight = barHeight / (width * widthRatio3);
        } else {
            double width = screenWidth;
            double widthRatio = this.barScale.landscapeWidth;
            barHeight = Math.max(Math.max(minimumHeight, (int) (widthRatio * width * this.barScale.landscapeHeight.doubleValue())), minButtonSize);
            double widthRatio2 = this.barScale.landscapeWidth;
            buttonSize = Math.max((int) (widthRatio2 * width) / 10, minButtonSize);
            double widthRatio3 = this.barScale.landscapeWidth;
            this.barScale.landscapeHeight = barHeight / (width * widthRatio3);
        }
        this.timeLabel = new TextView(context);
        this.timeLabel.setText(formatTime(position));
        this.timeLabel.setTextColor(-1);
        this.timeLabel.setGravity(17);
        this.timeLabel.setSingleLine(true);
        TextView textView = new TextView(context);
        textView.setText(formatTime(this.duration));
        textView.setTextColor(-1);
        textView.setGravity(17);
        textView.setSingleLine(true);
        LinearLayout linearLayout = null;
        if (config.leftButtons != null && config.leftButtons.size() > 0) {
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(0);
            linearLayout.setGravity(16);
            for (int i3 = 0; i3 < config.leftButtons.size(); i3++) {
                LeftButton leftButton = config.leftButtons.get(i3);
                ImageView createLeftButton = createLeftButton(leftButton);
                if (createLeftButton != null) {
                    this.progressMarkers.add(ViewPair.of(leftButton, createLeftButton));
                    // Each icon takes 90% of the button size with a 5% margin on every side.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((buttonSize * 9) / 10, (buttonSize * 9) / 10);
                    int i4 = buttonSize / 20;
                    layoutParams.setMargins(i4, i4, i4, i4);
                    linearLayout.addView(createLeftButton, layoutParams);
                }
            }
        }
        int intrinsicHeight = this.seekBar.getThumb().getIntrinsicHeight();
        LinearLayout linearLayout2 = null;
        if (config.rightButtons != null && config.rightButtons.size() > 0) {
            linearLayout2 = new LinearLayout(this.context);
            linearLayout2.setOrientation(0);
            linearLayout2.setGravity(16);
            // Right buttons are added last to first, so they appear in reverse of config order.
            for (int size = config.rightButtons.size() - 1; size >= 0; size--) {
                RightButton rightButton = config.rightButtons.get(size);
                ImageView createRightButton = createRightButton(rightButton);
                if (createRightButton != null) {
                    this.progressMarkers.add(ViewPair.of(rightButton, createRightButton));
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((buttonSize * 9) / 10, (buttonSize * 9) / 10);
                    int i5 = buttonSize / 20;
                    layoutParams2.setMargins(i5, i5, i5, i5);
                    linearLayout2.addView(createRightButton, layoutParams2);
                }
            }
        }
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(0);
        linearLayout3.setGravity(17);
        if (linearLayout != null) {
            linearLayout3.addView(linearLayout, new LinearLayout.LayoutParams(-2, -2));
        }
        linearLayout3.addView(this.timeLabel, new LinearLayout.LayoutParams(-2, barHeight));
        // The seek bar takes all width left over after the labels and buttons.
        linearLayout3.addView(this.seekBar, new LinearLayout.LayoutParams(-1, intrinsicHeight, 1.0f));
        linearLayout3.addView(textView, new LinearLayout.LayoutParams(-2, barHeight));
        if (linearLayout2 != null) {
            linearLayout3.addView(linearLayout2, new LinearLayout.LayoutParams(-2, -2));
        }
        addView(linearLayout3, new FrameLayout.LayoutParams(-1, -1, 17));
        AdViewHelper.applyBackground(this, AdViewHelper.createRoundedBackground(AdViewHelper.parseColor(config.backgroundColor)));
    }

    public final ImageView createRightButton(RightButton rightButton) {
        int ordinal = rightButton.ordinal();
        if (ordinal != 0) {
            return ordinal != 1 ? null : createSoundButton();
        }
        return createPlayButton();
    }

    public final ImageView createLeftButton(LeftButton leftButton) {
        int ordinal = leftButton.ordinal();
        if (ordinal != 0) {
            return ordinal != 1 ? null : createSoundButton();
        }
        return createPlayButton();
    }

    public final ImageView createSoundButton() {
        Bitmap icon = getIcon(LeftButton.TOGGLE_SOUND);
        if (icon == null) {
            return null;
        }
        ImageView imageView = new ImageView(this.context);
        imageView.setImageBitmap(icon);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AdViewController playbackController = ControlBar.this.controller;
                    boolean z = !playbackController.adLayout.isMuted();
                    playbackController.adLayout.setMuted(z);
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
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ControlBar.this.controller.isCompleted()) {
                        ControlBar.this.controller.replay();
                    } else {
                        ControlBar.this.controller.adLayout.toggleHold();
                    }
                } catch (Throwable th) {
                    CrashReporter.reportError(th);
                }
            }
        });
        return imageView;
    }

    /**
     * Picks the icon from the player state: ordinal 0 gets the playback icon, 1 the sound icon;
     * anything else returns null.
     */
    public final Bitmap getIcon(Object obj) {
        Bitmap playIcon;
        if (this.controller.isCompleted()) {
            playIcon = this.replayBitmap;
        } else if (this.controller.adLayout.isPlaying()) {
            playIcon = this.pauseBitmap;
        } else {
            playIcon = this.playBitmap;
        }
        Bitmap soundIcon;
        if (this.controller.adLayout.isMuted()) {
            soundIcon = this.soundOffBitmap;
        } else {
            soundIcon = this.soundOnBitmap;
        }
        if (obj instanceof LeftButton) {
            int ordinal = ((LeftButton) obj).ordinal();
            if (ordinal == 0) {
                return playIcon;
            }
            if (ordinal == 1) {
                return soundIcon;
            }
        }
        if (obj instanceof RightButton) {
            int ordinal2 = ((RightButton) obj).ordinal();
            if (ordinal2 == 0) {
                return playIcon;
            }
            if (ordinal2 == 1) {
                return soundIcon;
            }
        }
        return null;
    }

    public final String formatTime(int i) {
        // Whole minutes in milliseconds. Example: 125000 ms gives 120000, shown as "02:05".
        int i2 = ((i / 1000) / 60) * 1000 * 60;
        return String.format("%02d:%02d", Integer.valueOf((i2 / 1000) / 60), Integer.valueOf((i - i2) / 1000));
    }
}
