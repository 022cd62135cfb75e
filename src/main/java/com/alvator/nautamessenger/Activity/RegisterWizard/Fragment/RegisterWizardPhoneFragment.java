/*
 * Builds the phone-entry page of the registration wizard. It prefills the phone number, the
 * numeric calling code and an in-Cuba/out-of-Cuba location field from the telephony service, and
 * the user can then change the code by typing it or picking it from a dialog. The code field
 * drives both the location field and the pref_use_mail preference: code 53 selects the first
 * location entry and stores true, and any other value selects the second entry and stores false.
 * Once the view is built, the three fields are handed to a hosting RegisterWizardActivity, which
 * reads them directly.
 */
package com.alvator.nautamessenger.Activity.RegisterWizard.Fragment;

import android.app.Activity;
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

import com.alvator.nautamessenger.Activity.RegisterWizard.RegisterWizardActivity;
import com.alvator.nautamessenger.ContactHelper;
import com.alvator.nautamessenger.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class RegisterWizardPhoneFragment extends Fragment {
    private static final String ARG_POSITION = "position";


    public RegisterWizardPhoneFragment() {
    }

    /**
     * Stores the wizard page position in the arguments bundle, so it survives the fragment being
     * recreated by the framework.
     */
    public static RegisterWizardPhoneFragment newInstance(int position) {
        RegisterWizardPhoneFragment f = new RegisterWizardPhoneFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_wizard_register_phone, container, false);

        ViewCompat.setElevation(rootView, 50);
        final EditText phoneEditText = (EditText) rootView.findViewById(R.id.phone_edit);
        final EditText codeEditText = (EditText) rootView.findViewById(R.id.code_edit);
        final EditText countryEditText = (EditText) rootView.findViewById(R.id.country_edit);

        TelephonyManager tMan = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // ISO 3166-1 alpha-2 country code of the current network operator
        String c_locale = tMan.getNetworkCountryIso().toUpperCase();
        // getLine1Number may return null or an empty string on many devices, which is why a
        // fallback follows.
        String thisNumber = tMan.getLine1Number();
        // When the SIM line number can't be set, pre-M devices try the owner's profile number
        // instead and reduce it to its national part. For example, "+5351234567" with region "CU"
        // yields 51234567. If parsing fails, the unreduced profile value is still passed on.
        if (!ContactHelper.setMyNumberText(phoneEditText, thisNumber, true, c_locale)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                thisNumber = ContactHelper.getMyNumberFromProfile(getContext());
                try {
                    thisNumber = String.valueOf(PhoneNumberUtil.getInstance().parse(thisNumber, c_locale).getNationalNumber());
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                ContactHelper.setMyNumberText(phoneEditText, thisNumber);
            }
        }

        // libphonenumber returns 0 for an unknown or empty region, and the code field is then left
        // empty. For example, "CU" gives 53 and "US" gives 1.
        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(c_locale);
        if (cc != 0)
            codeEditText.setText(String.valueOf(cc));

        // Index 0 means in Cuba and index 1 means outside Cuba. Every listener below indexes into
        // this array, so the order must stay as it is.
        final CharSequence[] locaList = {getString(R.string.location_en_cuba), getString(R.string.location_out_of_cuba)};

        // The initial location follows the network country and is chosen independently of the code
        // field.
        if (c_locale.trim().equals("CU"))
            countryEditText.setText(locaList[0]);
        else
            countryEditText.setText(locaList[1]);
        // Picking a location here only changes the text; unlike editing the code, it leaves
        // pref_use_mail untouched.
        countryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.esta_viviendo))
                        .setItems(locaList, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                countryEditText.setText(locaList[which]);
                            }
                        }).show();
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The watcher is attached after the prefill above, so the prefilled code never writes
            // pref_use_mail; only later typing and dialog picks do.
            @Override
            public void afterTextChanged(Editable s) {
                // The comparison is exact, so "053" or " 53" count as outside Cuba.
                if (s.toString().equals("53")) {
                    countryEditText.setText(locaList[0]);
                    PreferenceManager.getDefaultSharedPreferences(RegisterWizardPhoneFragment.this.getContext()).edit().putBoolean(RegisterWizardPhoneFragment.this.getString(R.string.pref_use_mail), true).apply();
                } else {
                    countryEditText.setText(locaList[1]);
                    PreferenceManager.getDefaultSharedPreferences(RegisterWizardPhoneFragment.this.getContext()).edit().putBoolean(RegisterWizardPhoneFragment.this.getString(R.string.pref_use_mail), false).apply();
                }
            }
        });

        // TreeSet sorts by natural String order and drops duplicates, and the same set is reused
        // on every click. The dialog treats index 0 as the "other" entry, which holds only while
        // that string sorts before every "Country (+n)" entry.
        final Set<String> cCodes = new TreeSet<>();//Keeps the list sorted;
        cCodes.add(this.getString(R.string.otro_codigo_de_pais));
        cCodes.add("Cuba (+53)");
        codeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click rescans all locales. Locales that share a country and display name,
                // such as en_US and es_US, collapse into one entry.
                Locale[] availableLocales = Locale.getAvailableLocales();
                for (Locale locale : availableLocales) {
                    String country = locale.getDisplayCountry(Locale.getDefault());//Localized country name
                    if (!country.equals("")) {
                        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(locale.getCountry().toUpperCase());
                        if (code != 0)
                            cCodes.add(country + " (+" + code + ")");
                    }
                }

                final CharSequence[] codesArray = cCodes.toArray(new String[cCodes.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(RegisterWizardPhoneFragment.this.getString(R.string.seleccione_un_pais))
                        .setItems(codesArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                                // Choosing "other" makes the field keyboard-editable and focuses
                                // it, so the user can type a code by hand.
                                if (which == 0) {//Other
                                    codeEditText.setFocusable(true);
                                    codeEditText.setFocusableInTouchMode(true);
                                    codeEditText.requestFocus();
                                } else {
                                    String code = codesArray[which].toString();
                                    // For "Cuba (+53)", "(+" is found at index 5, so firstIndex is
                                    // 7. The closing parenthesis is at 9, which gives "53".
                                    int firstIndex = code.indexOf("(+") + 2;
                                    code = code.substring(firstIndex, code.indexOf(")", firstIndex));

                                    if (code.length() >= 1) {
                                        if (code.equals("53"))
                                            countryEditText.setText(locaList[0]);
                                        else
                                            countryEditText.setText(locaList[1]);
                                        // This setText fires the TextWatcher, which sets the
                                        // location again and stores pref_use_mail.
                                        codeEditText.setText(code);
                                    }
                                }
                            }
                        }).show();
            }
        });
        // The activity keeps these references to read the entered values. Nothing is handed over
        // when the host is another activity.
        Activity act = this.getActivity();
        if (act instanceof RegisterWizardActivity) {

            ((RegisterWizardActivity) act).countryEditText = countryEditText;
            ((RegisterWizardActivity) act).codeEditText = codeEditText;
            ((RegisterWizardActivity) act).phoneEditText = phoneEditText;
        }
        return rootView;
    }

}
