/*
 * Reports height changes to one registered listener: a smaller height goes to onReduceWindow and a
 * larger one to onRestoreWindow, each with the new height, while an unchanged height reports
 * nothing.
 */
package com.alvator.nautamessenger.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells when its height shrinks (the soft keyboard opens) or grows again.
 */
public class MyScrollView extends ScrollView {

    public interface MyScrollViewListener {
        void onReduceWindow(int newHeight);

        void onRestoreWindow(int newHeight);
    }

    private MyScrollViewListener listener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MyScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nothing is reported without a listener, and nothing when oldh is 0, which is the first
        // layout rather than a real shrink or growth.
        if (listener == null || oldh == 0)
            return;
        if (h < oldh)
            listener.onReduceWindow(h);
        else if (h > oldh)
            listener.onRestoreWindow(h);
    }
}
