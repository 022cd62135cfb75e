package com.alvator.nautamessenger.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text with the icon font of the assets, the one ContactHelper also
 * uses for the placeholder picture.
 */
public class MaterialDesignIconsTextView extends TextView {

    private static Typeface typeface;

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MaterialDesignIcons.ttf");
        setTypeface(typeface);
    }
}
