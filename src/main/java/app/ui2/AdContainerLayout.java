/*
 * A FrameLayout whose one-argument addView applies the current layoutParams field to the child, so
 * callers don't pass layout parameters themselves.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdContainerLayout extends FrameLayout {

    public FrameLayout.LayoutParams layoutParams;

    public AdContainerLayout(Context context, FrameLayout.LayoutParams layoutParams) {
        super(context);
        this.layoutParams = layoutParams;
    }

    @Override
    public void addView(View child) {
        addView(child, layoutParams);
    }
}
