/*
 * Inflates the Nauta login page and exposes its user and password fields as public fields for the
 * wizard code to read.
 */
package com.alvator.nautamessenger.LoginFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvator.nautamessenger.R;

/**
 * Login wizard page for the Nauta mail account and its password.
 */
public class LoginNautaFragment extends Fragment {

    public EditText userEdit;
    public EditText passwordEdit;

    public LoginNautaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_login_fragment_nauta, container, false);
        // userEdit and passwordEdit stay null until onCreateView runs, and after each new
        // inflation they point at the newest views.
        userEdit = (EditText) v.findViewById(R.id.user_edit);
        passwordEdit = (EditText) v.findViewById(R.id.password_edit);
        return v;
    }
}
