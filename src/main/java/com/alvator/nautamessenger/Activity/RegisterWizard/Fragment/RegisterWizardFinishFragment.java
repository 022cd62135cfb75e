/*
 * A wizard page that only inflates its layout and raises it with an elevation; unlike the other
 * register pages it passes no input fields to the host activity.
 */
package com.alvator.nautamessenger.Activity.RegisterWizard.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvator.nautamessenger.R;

public class RegisterWizardFinishFragment extends Fragment {
    private static final String ARG_POSITION = "position";

    /**
     * Fragments need a public no-argument constructor because the framework re-creates them by
     * reflection.
     */
    public RegisterWizardFinishFragment() {
    }

    /**
     * The position goes into the arguments bundle, which the framework keeps when it re-creates
     * the fragment.
     */
    public static RegisterWizardFinishFragment newInstance(int position) {
        RegisterWizardFinishFragment f = new RegisterWizardFinishFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_wizard_register_finish, container, false);

        // The value is in pixels and only takes effect from API 21 on.
        ViewCompat.setElevation(rootView, 50);
        return rootView;
    }

}
