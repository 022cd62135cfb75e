/*
 * Hosts a preference fragment built from the prefs XML resource, and on every pause calls
 * NMActivity.SetPreferences with this activity.
 */
package com.alvator.nautamessenger;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows and edits the preferences of res/xml/prefs.xml.
 */
public class SettingsActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start; after a recreation the fragment manager
        // restores the old one, and adding again would stack a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The clients take the new server and mail settings at once.
        NMActivity.SetPreferences(this);
    }
}
