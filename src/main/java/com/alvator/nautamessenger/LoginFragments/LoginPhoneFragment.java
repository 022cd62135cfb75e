/*
 * Provides the login step where the user enters a phone number and a country calling code. The
 * view is created prefilled from the SIM line number, or on older Android from the profile number,
 * and the code comes from the network country. The code field's text watcher keeps the title, the
 * activity's Cuba flag and the mail preference in line with whether the code is 53. Tapping the
 * code field opens a sorted country list built from the installed locales.
 */
package com.alvator.nautamessenger.LoginFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvator.nautamessenger.ContactHelper;
import com.alvator.nautamessenger.CustomViews.RobotoTextView;
import com.alvator.nautamessenger.LoginWizardActivity;
import com.alvator.nautamessenger.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class LoginPhoneFragment extends Fragment {
    public EditText phoneEditText;
    public EditText codeEditText;
    RobotoTextView titleText;
    public LoginPhoneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.layout_login_fragment_phone, container, false);
            // Gives the card an elevation of 50 so it is drawn with a raised shadow.
            ViewCompat.setElevation(rootView, 50);
        phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit);
        codeEditText = (EditText) rootView.findViewById(R.id.code_edit);
        titleText = (RobotoTextView) rootView.findViewById(R.id.up_text);
        TelephonyManager tMan = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The upper-cased network country ISO code, such as "CU", is the region used both to parse
        // numbers and to look up the default calling code.
        String c_locale = tMan.getNetworkCountryIso().toUpperCase();
        String thisNumber = tMan.getLine1Number();
        boolean ok = ContactHelper.setMyNumberText(phoneEditText, thisNumber, true, c_locale);
        // The profile fallback runs only when the line number could not be applied and the device
        // is below API 23. If parsing fails, the raw profile string is used as it is.
        if(!ok && Build.VERSION.SDK_INT<23){
            thisNumber = ContactHelper.getMyNumberFromProfile(getContext());
            try {
                thisNumber = String.valueOf(PhoneNumberUtil.getInstance().parse(thisNumber, c_locale).getNationalNumber());
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            ContactHelper.setMyNumberText(phoneEditText, thisNumber);
        }
        // Returns 0 when the region is unknown or empty, so no code is prefilled.
        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(c_locale);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A code of exactly "53" selects the Cuba flow and turns on the mail preference.
                // Any other text, including an empty field, selects the flow for outside Cuba.
                if(s.toString().equals("53")){
                    titleText.setText(R.string.iniciar_desde_cuba);
                    ((LoginWizardActivity)getActivity()).setIsOnCuba(true);
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(getString(R.string.pref_use_mail), true).apply();
                }
                else{
                    titleText.setText(R.string.iniciar_fuera_de_cuba);
                    ((LoginWizardActivity)getActivity()).setIsOnCuba(false);
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(getString(R.string.pref_use_mail), false).apply();
                }
            }
        });
        // The watcher is registered first, so this setText already runs afterTextChanged and sets
        // the flag and preference for the detected country.
        if(cc!=0)
            codeEditText.setText(String.valueOf(cc));
        // The TreeSet sorts the entries and drops duplicates. Because of that, refilling it on
        // every tap does not grow the list. The dialog treats index 0 as the "other code" entry,
        // so that label has to sort before every country entry.
        final Set<String> cCodes =  new TreeSet<String>();
        cCodes.add(getString(R.string.otro_codigo_de_pais));
        cCodes.add("Cuba (+53)");
        codeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Locale[] locs = Locale.getAvailableLocales();
                for (Locale loc : locs) {
                    // Locales with no country give an empty display name and are skipped. For
                    // example, a French locale gives "France", region "FR" and code 33, which adds
                    // "France (+33)".
                    String k = loc.getDisplayCountry(Locale.getDefault());
                    if(k.equals(""))
                        continue;
                    int cd = PhoneNumberUtil.getInstance().getCountryCodeForRegion(loc.getCountry().toUpperCase());
                    if(cd!=0)
                        cCodes.add(k+" (+"+cd+")");
                }
                // The array is final so the dialog callback can map the chosen index back to its
                // label.
                final CharSequence[] codesArray = cCodes.toArray(new String[cCodes.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.seleccione_un_pais))
                        .setItems(codesArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the first entry makes the field focusable and focuses
                                // it, so the user can type a code by hand.
                                if(which==0) {
                                    codeEditText.setFocusable(true);
                                    codeEditText.setFocusableInTouchMode(true);
                                    codeEditText.requestFocus();
                                }
                                else {
                                    String code = codesArray[which].toString();
                                    // Takes the digits between "(+" and the ")" after it, e.g.
                                    // "Cuba (+53)" gives "53".
                                    int firstIndex = code.indexOf("(+") + 2;
                                    code = code.substring(firstIndex, code.indexOf(")", firstIndex));
                                    // An empty substring leaves the current code and the watcher's
                                    // state untouched.
                                    if (code.length() >= 1)
                                        codeEditText.setText(code);
                                }
                            }
                        }).show();
            }
        });
        return rootView;
    }

}
