/*
 * Sets the sans-serif typeface but keeps the style, such as bold or italic, that the XML
 * attributes gave, or normal when no typeface was set.
 */
package com.alvator.nautamessenger.CustomViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in Roboto, the system's sans-serif family.
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif", getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle()));
    }
}
