/*
 * Draws a circular progress indicator: a filled oval, an arc for the part remaining and an arc for
 * the part done, all inset 5 pixels from the view's edges. onMovieProgress stores the latest value
 * and total and asks for a redraw. onSizeChanged rebuilds the bounds that onDraw uses.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.View;

import ad.controller.AdViewHelper;
import ad.controller.CrashReporter;
import ad.controller.DebugLogger;

import ads.core.Resizable;

import config.ColorScheme;

public class CircleProgressView extends View implements Resizable {

    public int progress = 1;
    
    /**
     * progress and total both start at 1, so onDraw can divide by total before any update arrives.
     * A total of 0 passed in later would throw ArithmeticException.
     */
    public int total = 1;
    
    public RectF bounds;
    
    public final Paint fillPaint;
    
    public final Paint remainingPaint;
    
    public final Paint progressPaint;

    public final DebugLogger logger;
    
    public CircleProgressView(Context context, ColorScheme theme, DebugLogger logger) {
        super(context);
        this.logger = logger;
        remainingPaint = new Paint();
        remainingPaint.setColor(AdViewHelper.parseColor(theme.remainingColor));
        remainingPaint.setStyle(Style.STROKE);
        progressPaint = new Paint();
        progressPaint.setColor(AdViewHelper.parseColor(theme.progressColor));
        progressPaint.setStyle(Style.STROKE);
        progressPaint.setStrokeWidth(5);
        fillPaint = new Paint();
        fillPaint.setColor(AdViewHelper.parseColor(theme.fillColor));
        // Before layout, the width and height are 0, so this rectangle is inverted. onSizeChanged
        // replaces it.
        bounds = new RectF(5, 5, getWidth()-5, getHeight()-5);
    }
    
    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        try {
            bounds = new RectF(5, 5, width-5, height-5);
            invalidate();
        } catch (Throwable e) {
            CrashReporter.reportError(e);
        }
    }

    @Override
    public void onMovieProgress(int value, int total) {
        this.progress = value;
        this.total = total;
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(bounds, fillPaint);
        // Angles run clockwise from 3 o'clock, so 270 and -90 are both 12 o'clock. With progress
        // 250 and total 1000, integer division gives 90. The progress arc then sweeps 90 degrees
        // clockwise, and the remaining arc sweeps 270 degrees counterclockwise, so together they
        // close the circle.
        canvas.drawArc(bounds, 270, -(360-(progress*360/total)), false, remainingPaint);
        canvas.drawArc(bounds, -90, progress*360/total, false, progressPaint);
    }
}
