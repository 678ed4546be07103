package ad.controller;

import android.view.View;

/** Consumes long presses, so an HTML asset shows no text selection or context menu. */
public class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the press handled, so no default long-press behaviour runs.
        return true;
    }
}
