/*
 * A wizard page for the password and its confirmation. After inflating its layout, it gives both
 * EditText references to RegisterWizardActivity through its public fields, and the activity
 * compares and reads them from there. The fields are filled only when this page's view exists and
 * only when the host is that activity.
 */
package com.alvator.nautamessenger.Activity.RegisterWizard.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvator.nautamessenger.Activity.RegisterWizard.RegisterWizardActivity;
import com.alvator.nautamessenger.R;

public class RegisterWizardPasswordFragment extends Fragment {
    private static final String ARG_POSITION = "position";

    public RegisterWizardPasswordFragment() {
    }

    public static RegisterWizardPasswordFragment newInstance(int position) {
        RegisterWizardPasswordFragment f = new RegisterWizardPasswordFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_wizard_register_password, container, false);

        ViewCompat.setElevation(rootView, 50);
        // The second field, password_edit2, becomes retypePasswordEditText. Both are looked up
        // anew whenever the view is re-created.
        EditText passwordEditText = (EditText) rootView.findViewById(R.id.password_edit);
        EditText retypePasswordEditText = (EditText) rootView.findViewById(R.id.password_edit2);
        Activity act = this.getActivity();
        // Under any other host the references stay local and the page works only as a display.
        if (act instanceof RegisterWizardActivity) {
            ((RegisterWizardActivity) act).passwordEditText = passwordEditText;
            ((RegisterWizardActivity) act).retypePasswordEditText = retypePasswordEditText;
        }
        return rootView;
    }

}
