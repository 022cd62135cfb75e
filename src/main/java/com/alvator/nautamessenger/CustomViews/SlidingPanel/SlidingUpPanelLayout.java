package com.alvator.nautamessenger.CustomViews.SlidingPanel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The chat screen's sliding panel, the AndroidSlidingUpPanel library's layout under the
 * project's own name; PanelState and setPanelState come from it.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
