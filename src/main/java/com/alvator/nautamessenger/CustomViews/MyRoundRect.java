/*
 * Draws a filled shape scaled to the view's full size, in a colour taken from the layout attribute
 * or opaque white. The constructor builds the drawable once, and onSizeChanged resizes its bounds
 * before onDraw paints it.
 */
package com.alvator.nautamessenger.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

import com.alvator.nautamessenger.R;

public class MyRoundRect extends View {

    private final ShapeDrawable mDrawable;

    public MyRoundRect(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Null outer radii keep the outer edge square. The 1-pixel inset on every side defines an
        // inner rectangle, and its radii of 1000 round that inner rectangle's corners as far as
        // its size allows.
        RoundRectShape mRoundRectShape = new RoundRectShape(null, new RectF(1,1,1,1),
                new float[]{1000,1000,1000,1000,
                1000,1000,1000,1000});

        mDrawable = new ShapeDrawable(mRoundRectShape);
        int color = Color.parseColor("#FFFFFFFF");
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRoundRect);
            // Index 0 is the first attribute of the MyRoundRect styleable; white is kept when the
            // layout does not set it.
            color = a.getColor(0, color);
            a.recycle();
        }
        mDrawable.getPaint().setColor(color);
        // These bounds hold only until onSizeChanged supplies the measured size.
        mDrawable.setBounds(0,0,55,55);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Matching the bounds to the view makes onDraw fill the whole view.
        mDrawable.setBounds(0, 0, w, h);
    }

    protected void onDraw(Canvas canvas) {
        mDrawable.draw(canvas);
    }
}
