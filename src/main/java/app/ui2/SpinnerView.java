/*
 * A black overlay with a centered image that spins continuously. The rotation starts in the
 * constructor and pivots on the image's center. It makes one full turn every 2000 ms at constant
 * speed and restarts from 0 each cycle.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import icons.Icons;

public class SpinnerView extends FrameLayout {

    public SpinnerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Alpha applies to the whole view, children included, so the spinner image is also drawn
        // at 30% opacity.
        setAlpha(0.3f);
        ImageView spinnerView = new ImageView(context);
        spinnerView.setImageBitmap(Icons.spinnerBitmap);
        Animation animator = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        spinnerView.startAnimation(animator);
        // The spinner is fixed at 105 by 105 pixels, whatever the screen density.
        addView(spinnerView, new FrameLayout.LayoutParams(105, 105, Gravity.CENTER));
    }
}
