/*
 * Screen that shows the FAQ: it inflates a layout that holds a WebView and loads the faq.html page
 * bundled in the app's assets folder.
 */
package com.alvator.nautamessenger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);
        WebView wv=(WebView) findViewById(R.id.wv);
        wv.loadUrl("file:///android_asset/faq.html");
    }
}
