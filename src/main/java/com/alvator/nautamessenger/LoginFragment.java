/*
 * Runs the sign-in screen. Once the phone-state permission is available, Init reads the network
 * country and the device number to prefill the country-code and number fields. The detected
 * region, and later the code typed or picked (53 or another), decide through the pref_use_mail
 * preference whether requests travel by mail or go straight to the server. Pressing login builds
 * an E.164 number, hashes the password with SHA256Hash and sends an ACTION_LOGIN request through
 * the NMClient singleton, tagged with a fresh UUID held in waiting. Replies and failures return
 * through the CommunicatorListener callbacks, which switch to the UI thread, clear the checking
 * flag and either restore the form with a dialog or hand the response to MessageHandler; Init
 * assigns every view field these callbacks touch, so it must run first.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvator.nautamessenger.Activity.RegisterWizard.RegisterWizardActivity;
import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.alvator.nautamessenger.CustomViews.MyScrollView;
import com.alvator.nautamessenger.CustomViews.RobotoTextView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Acts as the listener for three sources: NMClient and the mail client report sends, replies and
 * errors through CommunicatorListener; MyScrollView reports window size changes; and onStartSync
 * comes from the sync listener interface and is also called directly by checkResponse.
 */
public class LoginFragment extends Fragment implements CommunicatorListener, MyScrollView.MyScrollViewListener, SyncManagerListener {

    /**
     * Obtained as a singleton in Init. It sends the login request and gives access to the mail
     * client, which looks for the reply.
     */
    NMClient nmClient;
    private RobotoTextView upText;
    private MyScrollView sv;
    private LinearLayout ll;
    private ActionBar ab;
    private RobotoTextView statusText, retryButton, cancelButton, titleButton;
    private EditText user, password;
    private ProgressBar pb;
    /**
     * UUID of the login request that is waiting for a reply, or null when none is pending. login
     * sets it, onMessageSent saves it to pref_waitingformaillogin, Init reads it back from there,
     * and cancelling sets it to null.
     */
    private String waiting;
    /**
     * The values are powers of two, so they can be OR-ed into one status word. updateViews tests
     * bit 1 (ON_CUBA) and bit 4 (IDLE); OUTSIDE_CUBA only fills bit 2, so a missing bit 1 is what
     * means outside.
     */
    private static final int STATUS_ON_CUBA = 1;
    private static final int STATUS_OUTSIDE_CUBA = 2;
    private static final int STATUS_IDLE = 4;
    private static final int STATUS_SENDING_MESSAGE = 8;
    private static final int STATUS_WAITING_RESPONSE = 16;
    private static final int STATUS_CHECKING_RESPONSE = 32;
    private static final int STATUS_ERROR = 64;
    /**
     * Built in Init from the detected country code and the prefilled number, and passed to the
     * registration wizard. It stays null if either field is empty or the number fails to parse.
     */
    public String myE164number = null;
    /**
     * onRequestPermissionsResult checks this code to know the result belongs to the phone-state
     * request.
     */
    private final int REQUEST_READ_PHONE_STATE = 0;;
    /**
     * Set while a mail check started by checkResponse is running, so a second check cannot start
     * before the first one ends. onMessageReceived, onErrorMessageReceived and
     * onCommunicationError set it back to false.
     */
    private boolean checking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu (settings, mail account, about) is only offered when mail transport is
        // active at the time the fragment is created.
        setHasOptionsMenu(NMConstants.isUsingMail());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login_fragment_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout. Views are looked up later in Init, because Init may have to
        // wait for the permission dialog.
        View v = inflater.inflate(R.layout.layout_login, container, false);
        return v;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From API 23 on, READ_PHONE_STATE is granted at run time, so Init waits for
        // onRequestPermissionsResult. On older versions the permission is granted at install time
        // and Init runs at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int checkpermission = getActivity().checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
            if (checkpermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
            } else {
                Init();
            }
        } else {
            Init();
        }
    }

    /**
     * Works in this order: binds the views, detects the country and chooses the transport,
     * prefills the phone number, computes myE164number, attaches all click and text listeners, and
     * finally restores the verification panel if a login is still pending. All TelephonyManager
     * reads here depend on the phone-state permission.
     */
    private void Init() {
        final View v = getView();
        upText = (RobotoTextView) v.findViewById(R.id.up_text);
        // Assumes the host activity is an NMActivity. The action bar may be null, so the animation
        // setting is applied only when one exists.
        ab = ((NMActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setShowHideAnimationEnabled(true);
        }

        user = (EditText) v.findViewById(R.id.user);
        password = (EditText) v.findViewById(R.id.password);
        Button login = (Button) v.findViewById(R.id.login);
        TextView new_account = (TextView) v.findViewById(R.id.createAccount);
        statusText = (RobotoTextView) v.findViewById(R.id.statustext);
        cancelButton = (RobotoTextView) v.findViewById(R.id.cancel_button);
        retryButton = (RobotoTextView) v.findViewById(R.id.retryverification);
        titleButton = (RobotoTextView) v.findViewById(R.id.titletext);
        TextView forgot_password = (TextView) v.findViewById(R.id.forgotPassword);
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is http_uri + server address + forgot-password path. The address comes
                // from the direct-server preference, or from the built-in server_address string
                // when that preference is unset.
                String server_address = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_direct_server_address_key),
                        getString(R.string.server_address));
                String url = getString(R.string.http_uri)
                        .concat(server_address)
                        .concat(getString(R.string.forgot_password_path));
                openWebPage(url);
            }
        });
        pb = (ProgressBar) v.findViewById(R.id.waitingBar);
        sv = (MyScrollView) v.findViewById(R.id.sv);
        final EditText cCode = (EditText) v.findViewById(R.id.cCode);

        //seleccionar conexión automatica dependiendo de la ubicacion
        TelephonyManager tMan = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cased so it matches the region codes PhoneNumberUtil expects. When the network
        // country is unknown this is empty, and getCountryCodeForRegion then returns 0, so the
        // field keeps its layout default.
        String c_locale = tMan.getNetworkCountryIso().toUpperCase();
        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(c_locale);
        if (cc != 0 ){
            cCode.setText(String.valueOf(cc));
        }
        // When the is_master preference is set, the stored mail choice is left alone. Otherwise it
        // is overwritten from the detected region: mail for the region named by R.string.cu,
        // direct for any other. The following setUseMail call pushes the result into the activity.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.is_master), false)){
            if (c_locale.equals(getString(R.string.cu))) {
                upText.setText(R.string.iniciar_desde_cuba);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean(getString(R.string.pref_use_mail), true)
                        .apply();
            } else {
                upText.setText(R.string.iniciar_fuera_de_cuba);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean(getString(R.string.pref_use_mail), false)
                        .apply();
            }
        }
        ((NMActivity) getActivity()).setUseMail(NMActivity.SetPreferences(getActivity()));
        // The SIM's own number, which may be null or empty on many devices. setMyNumberText gets
        // the first chance to place it in the number field, using the detected region.
        String thisNumber = tMan.getLine1Number();
        if (!ContactHelper.setMyNumberText(user, thisNumber, true, c_locale)) {
            // Fallback when the SIM number could not be used: read the owner's profile number.
            // This needs READ_CONTACTS, which is a run-time check on API 23 and above and is
            // granted at install time before that.
            if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M)){

                thisNumber = ContactHelper.getMyNumberFromProfile(getActivity());

                // Reduces the profile number to its national part, because the country code lives
                // in its own field; for example +53 followed by eight digits leaves just the eight
                // digits. If parsing fails, the raw profile value is written instead.
                try {
                    thisNumber = String.valueOf(PhoneNumberUtil.getInstance().parse(thisNumber,
                            c_locale).
                            getNationalNumber());
                } catch (NumberParseException e1) {
                    e1.printStackTrace();
                }
                ContactHelper.setMyNumberText(user, thisNumber);
            }
        }
        // Done only when both fields hold text. For example, code "53" and number "51234567" parse
        // as "+5351234567" and format to E.164 as "+5351234567".
        if (!(cCode.getText().toString().isEmpty() || user.getText().toString().isEmpty())) {
            try {
                PhoneNumberUtil pUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber pn = pUtil.parse("+" + cCode.getText().toString() + user.getText().toString(), c_locale);
                String formatted = pUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
                if (formatted != null && !formatted.equals("") && formatted.length() > 0) {
                    myE164number = formatted;
                }
            } catch (NumberParseException e1) {
                e1.printStackTrace();
            }
        }
        // A TreeSet keeps the picker entries sorted and without duplicates, and the set lives
        // across clicks. The "(Otro código de país)" entry starts with '(' and so sorts ahead of
        // the country names that begin with letters, which puts it at index 0, where the picker's
        // handler looks for it.
        final Set<String> cCodes = new TreeSet<>();
        cCodes.add("(Otro c\u00f3digo de pa\u00eds)");
        cCodes.add("Cuba (+53)");
        cCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the code field chooses the transport again: exactly "53" selects
                // mail, anything else selects direct. Typing "5" and then "3" therefore selects
                // direct first and then mail. The watcher is attached after the initial setText,
                // so prefilling does not trigger it, but the picker's setText does.
                if (s.toString().equals("53")){
                    updateViews(STATUS_ON_CUBA | STATUS_IDLE);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getActivity().getString(R.string.pref_use_mail),
                            true).apply();
                }else {
                    updateViews(STATUS_OUTSIDE_CUBA | STATUS_IDLE);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getActivity().getString(R.string.pref_use_mail),
                            false).apply();
                }
                ((NMActivity)getActivity()).setUseMail(NMActivity.SetPreferences(getActivity()));
            }
        });
        cCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String country;
                int code;
                // Rebuilds the list on every click from every locale the runtime knows. Only
                // locales with a display country name and a known calling code are added, labelled
                // like "Cuba (+53)".
                Locale[] availableLocales = Locale.getAvailableLocales();
                for (Locale locale : availableLocales) {
                    country = locale.getDisplayCountry(Locale.getDefault());
                    if (!country.equals("")) {
                        code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(locale.getCountry().toUpperCase());
                        if (code != 0) {
                            cCodes.add(country + " (+" + code + ")");
                        }
                    }
                }
                final CharSequence codesArray[] = cCodes.toArray(new String[cCodes.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.seleccione_un_pais))
                        .setItems(codesArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the "other code" entry. Instead of filling a value,
                                // it makes the field focusable and focuses it so the user can type
                                // the code.
                                if (which == 0) {
                                    cCode.setFocusable(true);
                                    cCode.setFocusableInTouchMode(true);
                                    cCode.requestFocus();
                                } else {
                                    String code = codesArray[which].toString();
                                    // Takes the digits between "(+" and the next ")". For "Cuba
                                    // (+53)", firstIndex lands just after "(+" and the substring
                                    // is "53".
                                    int firstIndex = code.indexOf("(+") + 2;
                                    code = code.substring(firstIndex, code.indexOf(")", firstIndex));
                                    // The transport preference is written here, and then
                                    // setText(code) fires the text watcher, which writes it again
                                    // with the same result for the same code.
                                    if (code.length() >= 1) {
                                        if (code.equals("53")){
                                            upText.setText(R.string.iniciar_desde_cuba);
                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getActivity().getString(R.string.pref_use_mail), true).apply();
                                        }
                                        else {
                                            upText.setText(R.string.iniciar_fuera_de_cuba);
                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getActivity().getString(R.string.pref_use_mail), false).apply();
                                        }
                                        ((NMActivity)getActivity()).setUseMail(NMActivity.SetPreferences(getActivity()));

                                        cCode.setText(code);
                                    }
                                }
                            }
                        })
                        .show();
            }
        });

        // Retry needs the IMAP credentials to read the reply. If either is missing, a dialog asks
        // for them, saves them, refreshes the preferences, starts the mail service when
        // persistence is on, and only then checks. Otherwise it checks straight away.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imapUser = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_imap_username_key), "");
                String imapPassword = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_imap_password_key), "");
                if (imapPassword.equals("") || imapUser.equals("")) {
                    View dv = View.inflate(getActivity(), R.layout.mail_query_dialog, null);
                    final EditText imapUserEditText = (EditText) dv.findViewById(R.id.email);
                    final EditText imapPasswordEditText = (EditText) dv.findViewById(R.id.password);
                    imapUserEditText.setText(imapUser);
                    imapPasswordEditText.setText(imapPassword);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.datos_correo_nauta))
                            .setView(dv)
                            .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String user = imapUserEditText.getText().toString();
                                    String pass = imapPasswordEditText.getText().toString();

                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_imap_username_key),
                                            user).apply();
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_imap_password_key),
                                            pass).apply();

                                    NMActivity.SetPreferences(getActivity());
                                    // The background mail service starts only when mail transport
                                    // is active and the persist-connection preference is true.
                                    if (NMConstants.isUsingMail() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_persist_mail_connection), false)) {
                                        getActivity().startService(new Intent(getActivity().getApplicationContext(), NautaMessengerMailService.class));
                                    }
                                    checkResponse();
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                            .show();
                }else {
                    checkResponse();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.cancelar_inicio_de_sesion))
                        .setMessage(getString(R.string.si_abortas_inicio_de_sesion))
                        .setPositiveButton(getString(R.string.abortar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the abort forgets the pending request both in storage
                                // and in memory, so checkResponse has nothing to look for. It then
                                // hides the verification panel and shows the form. Choosing "keep
                                // waiting" changes nothing.
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(getString(R.string.pref_waitingformaillogin)).apply();
                                waiting = null;
                                pb.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                                titleButton.setVisibility(View.INVISIBLE);
                                cancelButton.setVisibility(View.INVISIBLE);
                                retryButton.setVisibility(View.INVISIBLE);
                                sv.setVisibility(View.VISIBLE);
                            }
                        }).setNegativeButton(getString(R.string.continuar_esperando), null)
                        .show();
            }
        });

        nmClient = NMClient.getSingleton(getActivity());
        // Restores a pending request that onMessageSent saved earlier, so a rebuilt screen keeps
        // waiting for the same reply.
        waiting = (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_waitingformaillogin), null));
        sv.setListener(this);

        ll = (LinearLayout) v.findViewById(R.id.ll);

        // A one-element array, because the anonymous listener below must reassign it, and captured
        // locals have to be effectively final.
        final String phone[] = {null};
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends IME_ACTION_DONE through new input connections of both fields before their
                // text is read. A field that returns no connection is skipped.
                EditorInfo ai1 = new EditorInfo();
                EditorInfo ai2 = new EditorInfo();
                InputConnection inputConnection1 = user.onCreateInputConnection(ai1);
                InputConnection inputConnection2 = password.onCreateInputConnection(ai2);
                if (inputConnection1 != null) {
                    inputConnection1.performEditorAction(EditorInfo.IME_ACTION_DONE);
                }
                if (inputConnection2 != null) {
                    inputConnection2.performEditorAction(EditorInfo.IME_ACTION_DONE);
                }
                // Cleared on every press, so a number from an earlier attempt is never reused.
                phone[0] = null;
                try {
                    if (!cCode.getText().toString().equals("") && !user.getText().toString().equals("")) {
                        // The password must be at least 4 characters. This is checked before the
                        // number is parsed, so a short password shows only the password dialog.
                        if (password.getText().toString().equals("") || password.getText().toString().length() < 4) {
                            showNotValidPasswordDialog();
                            return;
                        }
                        TelephonyManager tMan = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        // The current network region is read again at click time and used as the
                        // default region for parsing.
                        String c_locale = tMan.getNetworkCountryIso().toUpperCase();
                        PhoneNumberUtil pUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber pn = pUtil.parse("+" + cCode.getText().toString() + user.getText().toString(), c_locale);
                        String formatted = pUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
                        if (formatted != null && !formatted.equals("") && formatted.length() > 0) {
                            phone[0] = formatted;
                        }
                    } else {
                        showNotValidNumberDialog();
                        return;
                    }
                } catch (NumberParseException e1) {
                    e1.printStackTrace();
                }
                // Null here covers both a parse exception and an empty formatted result, and both
                // show the same invalid-number dialog.
                if (phone[0] == null) {
                    showNotValidNumberDialog();
                } else {
                    // In direct mode the login is sent at once. In mail mode it also needs the
                    // mail address, SMTP user and SMTP password; if any of them is empty, the
                    // credentials dialog comes first.
                    if (!NMConstants.isUsingMail()){
                        login(phone[0], SHA256Hash(password.getText().toString()));
                    }else {
                        String userMailAddress = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_address_key), "");
                        String smtpUser = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_smtp_username_key), "");
                        String smtpPassword = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_smtp_password_key), "");
                        String imapUser = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_imap_username_key), "");
                        String imapPassword = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_imap_password_key), "");
                        if (smtpPassword.equals("") || smtpUser.equals("") || userMailAddress.equals("")) {
                            View dv = View.inflate(getActivity(), R.layout.mail_query_dialog, null);
                            final EditText imapUserEditText = (EditText) dv.findViewById(R.id.email);
                            final EditText imapPasswordEditText = (EditText) dv.findViewById(R.id.password);
                            imapUserEditText.setText(smtpUser);
                            imapPasswordEditText.setText(smtpPassword);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.datos_correo_nauta))
                                    .setView(dv)
                                    .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String user = imapUserEditText.getText().toString();
                                            String pass = imapPasswordEditText.getText().toString();

                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_smtp_username_key),
                                                    user).apply();
                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_smtp_password_key),
                                                    pass).apply();
                                            // The name typed as the SMTP user also becomes the
                                            // account address and the IMAP user, and the password
                                            // becomes the IMAP password, but only where those
                                            // values were still empty. Values that already exist
                                            // are kept.
                                            if (userMailAddress.equals("")) {
                                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_address_key),
                                                        user).apply();
                                            }
                                            if (imapUser.equals("")) {
                                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_imap_username_key),
                                                        user).apply();
                                            }
                                            if (imapPassword.equals("")) {
                                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_mail_account_imap_password_key),
                                                        pass).apply();
                                            }
                                            NMActivity.SetPreferences(getActivity());
                                            if (NMConstants.isUsingMail() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_persist_mail_connection), false)) {
                                                getActivity().startService(new Intent(getActivity().getApplicationContext(), NautaMessengerMailService.class));
                                            }
                                            // The login goes out only after the credentials are
                                            // saved and SetPreferences has applied them.
                                            // Cancelling the dialog sends nothing.
                                            login(phone[0], SHA256Hash(password.getText().toString()));
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                                    .show();
                        } else {
                            login(phone[0], SHA256Hash(password.getText().toString()));
                        }
                    }
                }
            }
        });

        new_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the prefilled E.164 number to the wizard. It is null when Init could not
                // build one.
                startActivity(new Intent(getActivity(), RegisterWizardActivity.class).putExtra("E164Number", myE164number));
            }
        });

        // Resuming a pending login: the form is hidden and the verification panel is shown with
        // retry and cancel. If the activity was started with the "sync" extra set to true, the
        // check starts right away.
        if (waiting != null) {
            sv.setVisibility(View.GONE);
            titleButton.setText(R.string.verificacion_de_identidad);
            statusText.setText(R.string.antes_de_comenzar_debe_verificar);
            cancelButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            titleButton.setVisibility(View.VISIBLE);

            if (getActivity().getIntent().getBooleanExtra("sync", false)) {
                checkResponse();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Preferences may have changed in another screen while this one was paused, so the activity is
     * updated with them again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((NMActivity) getActivity()).setUseMail(NMActivity.SetPreferences(getActivity()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                // An empty result array (for example, a cancelled request) counts as a denial. The
                // activity is closed, because this screen is never built without the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Init();
                } else {
                    Toast.makeText(getActivity(), "Permiso no autorizado", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            }
        }
    }

    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        // When no app can open the link, nothing happens.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void showNotValidNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.numero_no_valido)).setMessage(getString(R.string.el_numero_entrado_no_es_valido)).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .show();
    }

    private void showNotValidPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.password_no_valido)).setMessage(getString(R.string.password_not_valid)).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .show();
    }

    /**
     * Uses the in-memory UUID, or the stored one if the field is null. It does nothing when no
     * login is pending or a check is already running. Before asking the mail client, it removes
     * notification 15 and switches the panel to the checking state; the outcome arrives later
     * through onMessageReceived or an error callback.
     */
    public void checkResponse() {
        if (!checking) {
            String uuid = waiting != null ? waiting : PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_waitingformaillogin), null);
            if (uuid != null) {
                checking = true;
                NotificationManager inm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                inm.cancel(15);
                onStartSync();
                nmClient.getMailClient().checkResponse(uuid, this);
            }
        }
    }

    //envia peticion al servidor.
    private void login(String user, String password) {
        // Receives the E.164 number and the already hashed password. In mail mode it saves the
        // phone and the account address used for this login and shows the "sending" texts. A new
        // UUID is made for each call, and it is saved to preferences only when onMessageSent
        // confirms the send.
        sv.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
        if (NMConstants.isUsingMail()) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_login_phone), user).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_login_mail), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_address_key), null)).apply();
            statusText.setVisibility(View.VISIBLE);
            titleButton.setVisibility(View.VISIBLE);
            titleButton.setText(R.string.enviando_datos);
            statusText.setText(R.string.estamos_enviando_la_informacion);
        }

        HashMap<String, String> obj = new HashMap<>();
        obj.put("login", user);
        obj.put("password", password);

        MessengerRequest request = new MessengerRequest(RequestActions.RequestAction.ACTION_LOGIN, obj);
        waiting = UUID.randomUUID().toString();
        // The last argument tags the request with the UUID, so the reply can be matched to it
        // later. The boolean selects mail or direct transport.
        nmClient.SendRequest(request, this, NMConstants.isUsingMail(), waiting);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The configmail item opens the mail dialog filled with the stored IMAP user and password.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.settings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }else if (id == R.id.configmail) {
            String imapUser = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_imap_username_key), "");
            String imapPassword = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_mail_account_imap_password_key), "");
            configMail(getActivity(), imapUser, imapPassword);
        } else if (id == R.id.about) {
            startActivity(new Intent(getActivity(), AboutActivity.class));
        }

        // Every item is also passed to the superclass, and its return value is used even for the
        // items handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so any activity can open the mail-account dialog. If the address fails
     * EmailAddressValidator or the password is empty, it shows a toast and opens a new dialog
     * filled with what was typed. On success, one address and one password fill the IMAP user and
     * password, the account address and the SMTP user and password.
     */
    public static void configMail(final Activity ctx, String user, String pass) {
        View dv = ctx.getLayoutInflater().inflate(R.layout.mail_query_dialog, null);
        final EditText imapUserEditText = (EditText) dv.findViewById(R.id.email);
        final EditText imapPasswordEditText = (EditText) dv.findViewById(R.id.password);
        imapUserEditText.setText(user);
        imapPasswordEditText.setText(pass);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.datos_correo_nauta))
                .setView(dv)
                .setPositiveButton(ctx.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = imapUserEditText.getText().toString();
                        String pass = imapPasswordEditText.getText().toString();

                        EmailAddressValidator val = new EmailAddressValidator();
                        if (!val.isValidAddressOnly(user)) {
                            Toast.makeText(ctx, "La direcci\u00f3n de correo no es v\u00e1lida", Toast.LENGTH_LONG).show();
                            configMail(ctx, user, pass);
                            return;
                        }

                        if (pass.length() < 1) {
                            Toast.makeText(ctx, "Escriba una contrase\u00f1a nauta", Toast.LENGTH_LONG).show();
                            configMail(ctx, user, pass);
                            return;
                        }

                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.pref_mail_account_imap_username_key),
                                user).apply();
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.pref_mail_account_imap_password_key),
                                pass).apply();

                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.pref_mail_account_address_key),
                                user).apply();
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.pref_mail_account_smtp_username_key),
                                user).apply();
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.pref_mail_account_smtp_password_key),
                                pass).apply();
                        // A sync manager may not exist yet, so unlockAuth is called only when
                        // tryGetSingleton returns one.
                        if (MessagesSyncManager.tryGetSingleton() != null) {
                            MessagesSyncManager.tryGetSingleton().unlockAuth();
                        }

                        NMActivity.SetPreferences(ctx);
                        if (NMConstants.isUsingMail() && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_persist_mail_connection), false)) {
                            ctx.startService(new Intent(ctx.getApplicationContext(), NautaMessengerMailService.class));
                        }
                    }
                }).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .show();
    }

    //hash SHA-256 del texto
    public static String SHA256Hash(String text) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA-256");
            // getBytes without a charset uses the platform's default encoding, so the digest
            // depends on that encoding for non-ASCII passwords.
            byte[] result = digester.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte aResult : result) {
                sb.append(Integer.toString((aResult & 0xff) + 100, 16).substring(1));
            }
            text = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Every Java platform must provide SHA-256, so the catch branch above is not expected to
        // run in practice.
        return text;
    }

    @Override
    public void onMessageReceived(Context ctx, final MessengerResponse response, String mailResponseUuid) {
        // Replies can arrive off the UI thread, and after the fragment has been detached, in which
        // case they are dropped. A null response means the mail check found no approval yet, so
        // the pending panel returns with retry and cancel. A real response is handed on after the
        // mail client's last-seen marker is saved.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checking = false;
                if (response == null) {
                    titleButton.setText(R.string.confirmacion_pendiente);
                    statusText.setText(R.string.no_hemos_encontrado_aprobacion);
                    pb.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                } else {
                    if (NMConstants.isUsingMail()) {
                        nmClient.getMailClient().saveLastSeen(nmClient.getMailClient().getLastSeen());
                    }
                    // The answer signs the user in as any other answer does.
                    MessageHandler.getSingleton(getActivity()).onMessageReceived(getActivity(), response, mailResponseUuid);
                }
            }
        });
    }

    @Override
    public void onMessageSent(String mailResponseUuid) {
        if (getActivity() == null)
            return;
        // The UUID is saved before the UI update. From then on, checkResponse and a rebuilt screen
        // can find the pending request.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_waitingformaillogin), waiting).apply();
		getActivity().runOnUiThread(new Runnable() {
            @Override
			public void run() {
                Toast.makeText(getActivity(), R.string.mensaje_enviado, Toast.LENGTH_SHORT).show();
                // In mail mode, a successful send only means the request was mailed, so the panel
                // moves to identity verification and waits for the user to retry. In direct mode
                // only the toast is shown.
                if (NMConstants.isUsingMail()) {
                    titleButton.setText(R.string.verificacion_de_identidad);
                    statusText.setText(R.string.antes_de_comenzar_debe_verificar);
                    cancelButton.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                }
			}
		});
    }

    @Override
    public void onMessageSendError(String mailResponseUuid, final String error) {
        // The mail could not be sent: the progress and status views are hidden, the form comes
        // back, and the error text from the transport is shown in a dialog.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.INVISIBLE);
                titleButton.setVisibility(View.INVISIBLE);
                sv.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_al_entrar))
                        .setMessage(getString(R.string.no_se_ha_enviado_el_correo) + "\n" + error)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    //errores del servidor
    @Override
    public void onErrorMessageReceived(final MessengerResponse errorResponse) {
        // In mail mode the stored UUID is removed, so a server rejection ends the pending login.
        // Error codes 1 and 2 each get their own dialog; any other code only brings back the form.
        checking = false;
        if (NMConstants.isUsingMail()) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(getString(R.string.pref_waitingformaillogin)).apply();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.INVISIBLE);
                sv.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);
                titleButton.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                switch (errorResponse.errorcode) {
                    case 1:
                        builder.setTitle(R.string.error_al_entrar)
                                .setMessage(getString(R.string.su_cuenta_no_ha_sido_activada))
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        break;
                    case 2:
                        builder.setTitle(R.string.error_al_entrar)
                                .setMessage(getString(R.string.no_se_pudo_iniciar_sesion))
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                        break;
                }
            }
        });
    }

    //errores de comunicación
    @Override
    public void onCommunicationError(MessengerRequest request, final String error) {
        // In mail mode the verification panel stays in place with the error text, and retry and
        // cancel are offered so the same pending request can be checked again. In direct mode the
        // form comes back with a dialog.
        checking = false;
        FragmentActivity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.INVISIBLE);
                    if (NMConstants.isUsingMail()) {
                        titleButton.setText(R.string.ups);
                        statusText.setText(getString(R.string.no_podemos_comunicarnos_con_servidor_de_correo) + "\n" + error);
                        cancelButton.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    } else {
                        sv.setVisibility(View.VISIBLE);
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.error_al_entrar)
                                .setMessage(getString(R.string.no_comunicacion_con_nm) + error)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    @Override
    public void onTransferProgress(MessengerRequest request, long progress, String filename) {
    }

    @Override
    public void onReduceWindow(int h) {
        if (h < ll.getHeight()) {

        }
    }

    @Override
    public void onRestoreWindow(int h) {
        if (h > (ll.getHeight() + ab.getHeight())) {

        }
    }

    /**
     * Shows the "checking confirmation" state. Retry and cancel are hidden, so no second check can
     * start from the buttons until a callback shows them again.
     */
    @Override
    public void onStartSync() {
        retryButton.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        titleButton.setText(R.string.revisando_confirmacion);
        statusText.setText(R.string.viendo_datos_de_inicio_correctos);
    }

    @Override
    public void onEndSync(String error, int newMessages, int numNMMessages) {

    }

    @Override
    public void onIdleConnectionStatusChange(IdleStatus newStatus) {

    }

    /**
     * Example: STATUS_ON_CUBA | STATUS_IDLE is 5, and 5 & 1 == 1 and 5 & 4 == 4 give the Cuba
     * text. STATUS_OUTSIDE_CUBA | STATUS_IDLE is 6, where 6 & 1 == 0 takes the else branch and 6 &
     * 4 == 4 gives the outside text. Without the IDLE bit, nothing changes.
     */
    private void updateViews(int ViewStatus){
        if ((ViewStatus & 1) == 1){
            if ((ViewStatus & 4) == 4){
                upText.setText(R.string.iniciar_desde_cuba);
            }
        }else {
            if ((ViewStatus & 4) == 4) {
                upText.setText(R.string.iniciar_fuera_de_cuba);
            }
        }
    }
}
