/*
 * Stand-in (stubs/) for the ad SDK's AdView: no ad is loaded; the view shows a plain placeholder
 * band in the ad's place.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#EEEEEE"));
        setTextColor(Color.parseColor("#616161"));
    }

    public void loadAd(AdRequest request) {
        setText("Publicidad");
    }
}
