/*
 * Draws a progress ring as an arc from the top (-90 degrees) sweeping clockwise by the progress
 * value, or a quarter arc that keeps turning while spinning. setProgress and spin only set state
 * and invalidate, and onDraw reads that state.
 */
package com.alvator.nautamessenger.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: setProgress takes degrees from 0 to 360 (360 is done), spin shows
 * a turning arc while the size is not known yet.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private boolean spinning = false;
    private float spinStart = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.parseColor("#1565C0"));
    }

    public void setProgress(int progress) {
        spinning = false;
        this.progress = progress;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the arc by 4 pixels per side so the 6-pixel stroke, which straddles its path,
        // stays inside the view.
        bounds.set(4, 4, getWidth() - 4, getHeight() - 4);
        if (spinning) {
            canvas.drawArc(bounds, spinStart, 90, false, paint);
            // Each frame moves the start 10 degrees and asks for a redraw after 30 ms, so a full
            // turn takes 36 frames, roughly 1.1 s; the loop ends only when setProgress clears
            // spinning.
            spinStart = (spinStart + 10) % 360;
            postInvalidateDelayed(30);
        } else {
            canvas.drawArc(bounds, -90, progress, false, paint);
        }
    }
}
