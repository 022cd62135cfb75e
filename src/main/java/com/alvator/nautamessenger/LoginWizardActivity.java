/*
 * Runs a login wizard on a five-page ViewPager that a user passes through before the main
 * NMActivity opens. onCreate skips the wizard when a stored auth token exists; otherwise a
 * READ_PHONE_STATE grant leads to initActivity, which chooses the first page from the stored
 * verified phone and security hash. On the phone path, doPhoneStuff and sendSms send a random
 * six-digit code by SMS to the entered number, and incomingReceiver accepts the matching message,
 * stores the hash and calls doVerifiedStuff. That method either sends an ACTION_LOGIN2 request
 * through WebClient or moves to the mail page, where doNautaStuff sends the same request through
 * MailClient. The CommunicatorListener callbacks move their results onto the UI thread, store the
 * returned token and open NMActivity.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardMailFragment;
import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardNautaPasswordFragment;
import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MailCommunicator.MailClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.alvator.nautamessenger.Communication.WebCommunicator.WebClient;
import com.alvator.nautamessenger.CustomViews.MyScrollView;
import com.alvator.nautamessenger.LoginFragments.LoginNautaFragment;
import com.alvator.nautamessenger.LoginFragments.LoginPhoneFragment;
import com.alvator.nautamessenger.LoginFragments.LoginPhoneVerifyFragment;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The activity listens to MyScrollView height changes to show or hide the action bar, and to the
 * communicators for login results. Fields such as lastPhone, sechash, lastSmsText and adapter are
 * shared between the button handlers, the two SMS receivers and those callbacks.
 */
public class LoginWizardActivity extends AppCompatActivity implements MyScrollView.MyScrollViewListener, CommunicatorListener {

    /**
     * Keeps a fixed set of five pages and caches each fragment in an array indexed by the ITEM_*
     * constants. Because of this cache, the activity's getItem calls return the same instances the
     * pager displays, so it can reach their views and methods directly.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Chooses the branch after phone verification. When true, doVerifiedStuff moves to the
         * mail-account page. When false, it calls login2 directly, and updateNavigator hides the
         * two mail pages instead of the verify page.
         */
        boolean isOnCuba = true;

        @Override
        public CharSequence getPageTitle(int position) {
            // The pages have no titles; the dot string in navigator shows the position instead.
            return null;
        }

        @Override
        public int getCount() {
            // Must stay equal to ITEMS_COUNT and to the cases in getItem, because updateNavigator
            // loops up to this count.
            return 5;
        }

        void setIsOnCuba(boolean isCuba) {
            if (isOnCuba != isCuba) {
                isOnCuba = isCuba;
            }
        }

        /**
         * Read only when getItem first builds the phone-verify fragment, so setting it later has
         * no effect on an instance that already exists.
         */
        boolean isVerified = false;
        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * One slot per page constant, 0 to 4. A slot stays null until its page is first requested.
         */
        final Fragment[] fragments = new Fragment[ITEMS_COUNT];

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case ITEM_PHONE:
                    if (fragments[i] == null)
                        fragments[i] = new LoginPhoneFragment();
                    return fragments[i];
                case ITEM_PHONE_VERIFY:
                    if (fragments[i] == null)
                        fragments[i] = LoginPhoneVerifyFragment.newInstance(isVerified, vphone);
                    return fragments[i];
                case ITEM_NAUTA_ACCOUNT:
                    if (fragments[i] == null)
                        fragments[i] = new LoginNautaFragment();
                    return fragments[i];
                case ITEM_NAUTA_ACCOUNT_VERIFY:
                    if (fragments[i] == null)
                        fragments[i] = RegisterWizardMailFragment.newInstance(i);
                    return fragments[i];
                case ITEM_FINISH:
                    if (fragments[i] == null)
                        fragments[i] = RegisterWizardNautaPasswordFragment.newInstance(i);
                    return fragments[i];
            }
            return null;
        }

        // After a recreation the pager reuses the fragments the fragment manager restored, and
        // those are the ones getItem must hand on.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }
    }

    /**
     * The same action string is used for the PendingIntent in sendSms and for the filter of the
     * sent-status receiver, so the two must match.
     */
    private static final String sent = "com.alvator.nautamessenger.STATUS_SMS_SENT";
    /**
     * Page indices in pager order. getItem, the next-button dispatcher and updateNavigator all
     * depend on these values.
     */
    private static final int ITEM_PHONE = 0;
    private static final int ITEM_PHONE_VERIFY = 1;
    private static final int ITEM_NAUTA_ACCOUNT = 2;
    private static final int ITEM_NAUTA_ACCOUNT_VERIFY = 3;
    private static final int ITEM_FINISH = 4;

    /**
     * cancelLogin returns to ITEM_FIRST, and updateNavigator(true) hides both buttons on
     * ITEM_LAST.
     */
    private static final int ITEM_FIRST = ITEM_PHONE;
    private static final int ITEM_LAST = ITEM_FINISH;
    private static final int ITEMS_COUNT = 5;

    /**
     * Request codes that tell the two permission requests apart in onRequestPermissionsResult.
     */
    private final int REQUEST_READ_PHONE_STATE = 0;
    private final int REQUEST_SEND_SMS = 1;

    /**
     * The click listener of this button is replaced at runtime by initActivity, doVerifiedStuff,
     * onErrorMessageReceived and cancelLogin.
     */
    public TextView previousButton;
    private TextView nextButton;
    private TextView navigator;

    private ViewPager pager;
    /**
     * Upper-cased network country ISO, used as the default region by PhoneNumberUtil.parse when a
     * number has no leading plus.
     */
    private String c_locale;
    /**
     * Created on the first login2 call and reused on retries.
     */
    WebClient wc;
    /**
     * Assigned only in onPageSelected. It is read by onReduceWindow and onRestoreWindow.
     */
    private LinearLayout ll;
    private ActionBar ab;
    BroadcastReceiver incomingReceiver;

    /**
     * Verified phone number loaded from the "vphone" preference and passed to the phone-verify
     * fragment when it is created.
     */
    String vphone;
    private MyPagerAdapter adapter;
    /**
     * Number currently being verified, in E.164 form after doPhoneStuff. It is also the number
     * sent in the login requests, and it starts as the stored "vphone" value.
     */
    private String lastPhone;
    /**
     * Base64 AES value derived from lastPhone by computeHash and sent with the phone number as
     * "security_hash".
     */
    private String sechash;

    /**
     * Exact text of the last code SMS. Both receivers compare incoming data against it, so
     * unrelated SMS messages and stale send results are ignored.
     */
    private String lastSmsText;
    private int lastrand;

    /**
     * SecureRandom makes the six-digit code unpredictable.
     */
    Random r = new SecureRandom();


    ProgressBar progressBar;
    /**
     * Kept as a field so that incomingReceiver can close an open cancel dialog once verification
     * succeeds.
     */
    AlertDialog cancelDialog;

    /**
     * Reports the send status of the code SMS. It is registered in initActivity and registered
     * again on every sendSms call.
     */
    BroadcastReceiver receiver;
    IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain set to false, the defaults from R.xml.prefs are applied only the first
        // time, so values the user changed later are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        NMConstants.setAuthToken(PreferenceManager.getDefaultSharedPreferences(this).getString("user_auth", ""));

        if (!NMConstants.getAuthToken().equals("")) {
            Intent intent = new Intent(this, NMActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
                } else {
                    initActivity();
                }
            } else {
                initActivity();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initActivity();
                } else {
                    Toast.makeText(this, "Permiso no autorizado", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            case REQUEST_SEND_SMS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSms();
                } else {
                    Toast.makeText(this, "Permiso no autorizado", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // While the previous button is visible and the mail page is not showing, back does the
        // same as that button, which usually opens the cancel dialog. Otherwise the default back
        // handling finishes the activity.
        if (previousButton.getVisibility()==View.VISIBLE && pager.getCurrentItem()!=ITEM_NAUTA_ACCOUNT)
            previousButton.performClick();
        else
            super.onBackPressed();
    }

    private void initActivity() {

        // Builds the UI, restores any earlier verification from preferences, chooses the starting
        // page and registers both SMS receivers. The receivers are registered only here, which is
        // why onDestroy checks them for null.
        setContentView(R.layout.activity_wizard_register);

        vphone = PreferenceManager.getDefaultSharedPreferences(this).getString("vphone", "");
        // Both fields read "vphone", so a resumed session reuses the stored verified number for
        // the login request.
        lastPhone = PreferenceManager.getDefaultSharedPreferences(this).getString("vphone", "");
        sechash = PreferenceManager.getDefaultSharedPreferences(this).getString("securityhash", "");

        ab = getSupportActionBar();

        int positionToSet = ITEM_PHONE;

        previousButton = (TextView) findViewById(R.id.activity_wizard_media_previous);
        nextButton = (TextView) findViewById(R.id.activity_wizard_media_next);
        navigator = (TextView) findViewById(R.id.activity_wizard_media_possition);

        // Without both a stored phone number and a stored hash, the wizard starts at the phone
        // page and hides the previous button.
        if (vphone.equals("") || sechash.equals("")) {
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            // In mail mode the wizard resumes on the mail page. If "waitinguid" is already set,
            // doNautaStuff has already sent the request, so NMActivity opens at once.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_use_mail), false)) {
                NMConstants.setUsingMail(true);
                positionToSet = ITEM_NAUTA_ACCOUNT;
                String waitingUid = PreferenceManager.getDefaultSharedPreferences(this).getString("waitinguid", null);
                if (waitingUid != null) {
                    Intent intent = new Intent(this, NMActivity.class);
                    startActivity(intent);
                    this.finish();
                    return;
                }
            } else {
                NMConstants.setUsingMail(false);
                positionToSet = ITEM_PHONE_VERIFY;
            }
            // On a resumed session the previous button offers cancelLogin, which clears the stored
            // verification.
            previousButton.setVisibility(View.VISIBLE);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelLogin();
                }
            });
        }

        pager = (ViewPager) findViewById(R.id.activity_wizard_media_pager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar3);

        FragmentManager fragmentManager = getSupportFragmentManager();

        adapter = new MyPagerAdapter(fragmentManager);
        // The adapter flag follows the using-mail mode chosen above.
        adapter.setIsOnCuba(NMConstants.isUsingMail());
        pager.setAdapter(adapter);
        // When resuming on the verify page outside mail mode, the verify fragment is created
        // marked as already verified.
        if (positionToSet == ITEM_PHONE_VERIFY && !adapter.isOnCuba) {
            adapter.isVerified = true;
        }
        pager.setCurrentItem(positionToSet);
        updateNavigator();

        // Returning true consumes every touch, which turns off swiping. Pages change only through
        // setCurrentItem calls in this class.
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                // Refreshes ll from the root view each time a page is selected.
                ll = (LinearLayout) pager.getRootView().findViewById(R.id.ll);

            }

        });

        TelephonyManager tMan = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        c_locale = tMan.getNetworkCountryIso().toUpperCase();

        // Runs the step for the page currently showing. cancelLogin installs an identical
        // dispatcher after doVerifiedStuff has replaced this one.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (pager.getCurrentItem()) {
                    case ITEM_PHONE:
                        doPhoneStuff();
                        break;
                    case ITEM_PHONE_VERIFY:
                        doVerifiedStuff();
                        break;
                    case ITEM_NAUTA_ACCOUNT:
                        doNautaStuff();
                        break;
                    case ITEM_NAUTA_ACCOUNT_VERIFY:
                        doNautaVerifyStuff();
                        break;
                    case ITEM_FINISH:
                        finish();
                        break;
                }
            }
        });

        incomingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PDU is decoded on its own. On API 23 and later the "format" extra is
                // passed, so 3GPP and 3GPP2 messages are both decoded.
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                String format = intent.getStringExtra("format");

                for (int i = 0; i < pdus.length; i++) {
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    String msgText = msgs[i].getMessageBody();
                    String phone = msgs[i].getOriginatingAddress();
                    String phonep = "";

                    try {
                        // Also computes the national form of lastPhone, because the sender address
                        // may arrive with or without the country code. For example, "+15551234567"
                        // gives "5551234567".
                        phonep = String.valueOf(PhoneNumberUtil.getInstance().parse(lastPhone, c_locale).getNationalNumber());
                    } catch (Exception e) {
                        // Leave the national number empty when parsing fails
                    }

                    // Only our own verification SMS, sent from the number being verified, counts
                    if (!msgText.equals(lastSmsText) || !(phone.equals(lastPhone) || phone.equals(phonep)))
                        continue;

                    // Stores the hash and the number, so a later launch resumes past the phone
                    // page in initActivity.
                    sechash = computeHash(lastPhone);

                    PreferenceManager.getDefaultSharedPreferences(LoginWizardActivity.this).edit().putString("vphone", lastPhone).apply();
                    PreferenceManager.getDefaultSharedPreferences(LoginWizardActivity.this).edit().putString("securityhash", sechash).apply();

                    // Registered with priority 500. Aborting this ordered broadcast stops
                    // lower-priority receivers from getting the code message.
                    this.abortBroadcast();

                    if (cancelDialog != null)
                        cancelDialog.dismiss();
                    // Cancels the verify fragment's countdown and moves on to either the login
                    // request or the mail page.
                    doVerifiedStuff();
                }
            }
        };

        // The phone and body extras come from the PendingIntent built in sendSms. A result whose
        // extras do not match the latest send is ignored.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                String body = extras.getString("body");
                String phone = extras.getString("phone");

                if (!body.equals(lastSmsText) || !phone.equals(lastPhone)) {
                    return;
                }

                // RESULT_OK means the radio accepted the SMS. Every other code is reported as a
                // failed send.
                int resultCode = this.getResultCode();
                progressBar.setVisibility(View.GONE);

                switch (resultCode) {

                    case Activity.RESULT_OK:
                        // Shows the verify page and restarts its countdown while incomingReceiver
                        // waits for the code to arrive.
                        pager.setCurrentItem(ITEM_PHONE_VERIFY);

                        LoginPhoneVerifyFragment vpf3 = (LoginPhoneVerifyFragment) adapter.getItem(ITEM_PHONE_VERIFY);
                        vpf3.restartCountdown();
                        Toast.makeText(LoginWizardActivity.this, "Mensaje enviado", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(LoginWizardActivity.this, "No se pudo enviar el mensaje", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        filter = new IntentFilter(sent);

        registerReceiver(receiver, filter);
        // The receiver for incoming SMS uses priority 500, which abortBroadcast in
        // incomingReceiver relies on.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(500);
        registerReceiver(incomingReceiver, intentFilter);
    }

    /**
     * Encrypts the UTF-8 bytes of the phone number with AES in ECB mode and PKCS7 padding, then
     * Base64-encodes the result. Any exception prints a stack trace and returns the empty string,
     * and incomingReceiver stores that empty value as it is.
     */
    public String computeHash(String phoneNumber) {
        String toReturn = "";
        try {
            byte[] tempVph = phoneNumber.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // Placeholder: the 32-byte AES key goes here
            int[] k = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // Narrows each int to a byte. Thirty-two entries give a 32-byte key, which means
            // AES-256.
            byte[] key = new byte[k.length];
            for (int i = 0; i < k.length; i++) {
                key[i] = (byte) k[i];
            }
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] cryptedPhone = cipher.doFinal(tempVph);

            // Base64.DEFAULT wraps long lines and ends the output with a newline, so the stored
            // hash contains that newline character.
            toReturn = Base64.encodeToString(cryptedPhone, Base64.DEFAULT);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Sends ACTION_LOGIN2 with the phone number and security_hash over WebClient to the server and
     * port set in preferences. If the verify fragment cannot start its checking state, the
     * exception is printed and the request is still sent. The buttons stay hidden until
     * onMessageReceived, onErrorMessageReceived or onCommunicationError responds.
     */
    private void login2(String vphone, String sechash) {
        try {
            ((LoginPhoneVerifyFragment) adapter.getItem(ITEM_PHONE_VERIFY)).startChecking();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> obj = new HashMap<>();
        obj.put("phone", vphone);
        obj.put("security_hash", sechash);

        MessengerRequest request = new MessengerRequest(RequestActions.RequestAction.ACTION_LOGIN2,
                obj);
        if (wc == null) {
            wc = new WebClient(this);
        }

        String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_direct_server_address_key),
                        getString(R.string.server_address));
        // The port preference is stored as a string, so a non-numeric value makes Integer.valueOf
        // throw here.
        int port =
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(getString(R.string.pref_direct_server_port_key),
                                getString(R.string.server_port)));

        wc.setConnectionData(server, port);
        wc.sendRequest(request, this);
    }

    /**
     * Input connection of the country-code field. It is created in doPhoneStuff and used by
     * sendSms, so sendSms depends on doPhoneStuff having run first.
     */
    InputConnection ic;

    /**
     * Joins "+", the country code and the local number, then formats the result as E.164. For
     * example, code "1" and number "5551234567" give "+15551234567". A parse failure leaves
     * phonenumber null. The empty-code check comes before the null check, so a missing code always
     * shows its own message.
     */
    private void doPhoneStuff() {
        String phonenumber = null;
        String countrycode = "";
        // Validate
        LoginPhoneFragment lpn = ((LoginPhoneFragment) adapter.getItem(ITEM_PHONE));

        ic = lpn.codeEditText.onCreateInputConnection(new EditorInfo());
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            countrycode = lpn.codeEditText.getText().toString();
            Phonenumber.PhoneNumber byNumber = phoneUtil.parse("+" + countrycode + lpn.phoneEditText.getText().toString(), c_locale);

            String e164Number = phoneUtil.format(byNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            if (e164Number != null && !e164Number.equals("") && e164Number.length() > 0) {
                phonenumber = e164Number;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        if (countrycode.isEmpty() || countrycode.equals("")) {
            Toast.makeText(LoginWizardActivity.this, R.string.select_country_code, Toast.LENGTH_LONG).show();
        } else if (phonenumber == null) {
            Toast.makeText(LoginWizardActivity.this, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // lastPhone is set before the dialog opens, because sendSms and both receivers read
            // it.
            lastPhone = phonenumber;
            builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trySendSms();
                }
            }).setNegativeButton(R.string.cancel, null).setTitle("Enviar SMS").setMessage("Enviaremos un mensaje(SMS) con este telefono para verificar su numero. Esto puede costarle dinero.").show();
        }
    }

    /**
     * Stops the verify countdown first, so it cannot fire after this step. Outside mail mode it
     * logs in directly. Otherwise it shows the mail page and connects next to doNautaStuff and
     * previous to cancelLogin.
     */
    private void doVerifiedStuff() {
        LoginPhoneVerifyFragment vpf4 = (LoginPhoneVerifyFragment) adapter.getItem(ITEM_PHONE_VERIFY);
        if (vpf4 != null && vpf4.ct != null)
            vpf4.ct.cancel();

        if (!adapter.isOnCuba) {
            login2(lastPhone, sechash);
        } else {
            pager.setCurrentItem(ITEM_NAUTA_ACCOUNT);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("Siguiente");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doNautaStuff();
                }
            });
            previousButton.setVisibility(View.VISIBLE);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelLogin();
                }
            });
        }
    }

    /**
     * Checks the address format, and also the suffix R.string.nauta_sifix while the
     * pref_force_nauta_mail preference is true, which is its default. It then saves the entered
     * credentials under both the SMTP and IMAP preference keys and sends ACTION_LOGIN2 by mail.
     * onMessageSent opens NMActivity, and onMessageSendError restores the buttons.
     */
    private void doNautaStuff() {
        LoginNautaFragment mainFragment = (LoginNautaFragment) adapter.getItem(ITEM_NAUTA_ACCOUNT);
        String nautaMail = mainFragment.userEdit.getText().toString();
        String nautaPassword = mainFragment.passwordEdit.getText().toString();

        // Validate
        EmailAddressValidator validator = new EmailAddressValidator();

        if (!validator.isValidAddressOnly(nautaMail)) {
            Toast.makeText(LoginWizardActivity.this, R.string.correo_no_valido, Toast.LENGTH_LONG).show();
        } else if (PreferenceManager.getDefaultSharedPreferences(LoginWizardActivity.this).getBoolean(getString(R.string.pref_force_nauta_mail), true) && !nautaMail.endsWith(getString(R.string.nauta_sifix))) {
            Toast.makeText(LoginWizardActivity.this, R.string.escriba_un_correo_nauta_valido, Toast.LENGTH_LONG).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);

            MailClient mc = new MailClient(this);

            String smtp_server =
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .getString(getString(R.string.pref_mail_account_smtp_address_key),
                                    getString(R.string.default_smtp_server_address));
            // The SMTP port preference defaults to "25" and is parsed as an int, so non-numeric
            // text throws.
            int smtp_port =
                    Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
                            .getString(getString(R.string.pref_mail_account_smtp_port_key),
                                    "25"));
            String from = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.pref_mail_account_address_key),
                            "");
            String to = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.pref_mail_to_address_key),
                            getString(R.string.default_mail_server_address));
            boolean smtp_use_ssl =
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(getString(R.string.pref_mail_account_smtp_use_ssl_key),
                                    false);

            // Random identifier for this mail request. It is passed to MailClient and stored under
            // "waitinguid" and pref_waitingformaillogin. initActivity uses "waitinguid" to skip
            // the wizard on the next launch.
            uid = UUID.randomUUID().toString();

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_login_mail), nautaMail).apply();
            mc.setSmtpConnectionData(from, to, nautaMail, nautaPassword,
                    smtp_server, smtp_port, smtp_use_ssl);

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_mail_account_smtp_username_key), nautaMail).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_mail_account_imap_username_key), nautaMail).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_mail_account_smtp_password_key), nautaPassword).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_mail_account_imap_password_key), nautaPassword).apply();

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("waitinguid", uid).apply();


            HashMap<String, String> obj = new HashMap<>();
            obj.put("phone", lastPhone);
            obj.put("security_hash", sechash);

            PreferenceManager.getDefaultSharedPreferences(LoginWizardActivity.this).edit().putString(getString(R.string.pref_waitingformaillogin), uid).apply();

            mc.sendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_LOGIN2,
                    obj), this, uid);
        }
    }

    private void doNautaVerifyStuff() {
        // Nothing to do here
    }

    String uid;

    /**
     * On Android M and later, SEND_SMS is requested at runtime when missing. A grant continues in
     * onRequestPermissionsResult by calling sendSms.
     */
    private void trySendSms() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(
                        new String[]{Manifest.permission.SEND_SMS},
                        REQUEST_SEND_SMS);
            } else {
                sendSms();
            }
        } else {
            sendSms();
        }
    }

    private void sendSms() {
        // Unregistering before registering keeps exactly one registration of the status receiver.
        // This relies on initActivity having registered it before.
        unregisterReceiver(receiver);
        registerReceiver(receiver, filter);
        nextButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        String SENT = sent;

        // nextInt(900000) returns a value from 0 to 899999, so the code always has six digits. For
        // example, 42 gives 100042.
        lastrand = 100000 + r.nextInt(900000); // 100000-999999

        lastSmsText = "NautaMessenger verification code: " + lastrand;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. For this reason the status receiver checks phone and body against the latest
        // values.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT).putExtra("phone", lastPhone).putExtra("body", lastSmsText), PendingIntent.FLAG_UPDATE_CURRENT);

        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);

        // The code goes to lastPhone itself. incomingReceiver completes verification only when
        // that same text arrives from that number.
        SmsManager.getDefault().sendTextMessage(lastPhone, null, lastSmsText, sentPI, null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (incomingReceiver != null)
            unregisterReceiver(incomingReceiver);
        if (receiver != null)
            unregisterReceiver(receiver);
    }


    @Override
    public void onMessageReceived(final Context context, final MessengerResponse response,
                                  String messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                if (response.action == RequestActions.RequestAction.ACTION_LOGIN2) {
                    if (response.success) {
                        String auth_token = response.parameters.get("user_auth");
                        NMConstants.setAuthToken(auth_token);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_auth",
                                auth_token).apply();
                        Intent intent = new Intent(LoginWizardActivity.this, NMActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(LoginWizardActivity.this, "Su dispositivo esta en la lista negra. Pongase en contacto con el soporte técnico.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    @Override
    public void onMessageSent(String messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginNautaFragment lpf = (LoginNautaFragment) adapter.getItem(ITEM_NAUTA_ACCOUNT);
                Intent intent = new Intent(LoginWizardActivity.this, NMActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onMessageSendError(String messageId, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder aldialog = new AlertDialog.Builder(LoginWizardActivity.this).
                        setTitle("Ups!").setMessage("No se ha podido enviar el mensaje de inicio de sesion.\n" + error).setPositiveButton("Aceptar", null);
                aldialog.show();
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onErrorMessageReceived(final MessengerResponse errorResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                LoginPhoneVerifyFragment vpf2 = (LoginPhoneVerifyFragment) adapter.getItem(ITEM_PHONE_VERIFY);
                vpf2.verifyingTitle.setText("Ups!");
                vpf2.verifyingText.setText("No se ha podido iniciar sesion.\n" + errorResponse.errorstring);
                nextButton.setText("REINTENTAR");
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doVerifiedStuff();
                    }
                });
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setText("ATRAS");
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelLogin();
                    }
                });
                previousButton.setVisibility(View.VISIBLE);

                nextButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * After confirmation, clears the phone number and hash in memory and in preferences, returns
     * to the first page and installs the page dispatcher on next again. The dialog is kept in
     * cancelDialog so incomingReceiver can close it.
     */
    public void cancelLogin() {
        cancelDialog = new AlertDialog.Builder(this).setTitle("Cancelar inicio de sesión").setMessage("Si cancela este inicio de sesion tendrá que volver a verificar su telefono.").setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lastPhone = null;
                sechash = null;
                PreferenceManager.getDefaultSharedPreferences(LoginWizardActivity.this).edit().remove("vphone").remove("securityhash").apply();
                pager.setCurrentItem(ITEM_FIRST);
                updateNavigator();
                previousButton.setVisibility(View.INVISIBLE);
                nextButton.setText(R.string.siguiente);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (pager.getCurrentItem()) {
                            case ITEM_PHONE:
                                doPhoneStuff();
                                break;
                            case ITEM_PHONE_VERIFY:
                                doVerifiedStuff();
                                break;
                            case ITEM_NAUTA_ACCOUNT:
                                doNautaStuff();
                                break;
                            case ITEM_NAUTA_ACCOUNT_VERIFY:
                                doNautaVerifyStuff();
                                break;
                            case ITEM_FINISH:
                                finish();
                                break;
                        }
                    }
                });
                nextButton.setVisibility(View.VISIBLE);
            }
        }).setNegativeButton("No cancelar", null).create();
        cancelDialog.show();
    }

    @Override
    public void onCommunicationError(MessengerRequest messengerRequest, String error) {
        onErrorMessageReceived(new MessengerResponse(false, 1, error, null, RequestActions.RequestAction.ACTION_LOGIN2));
    }

    @Override
    public void onTransferProgress(MessengerRequest messengerRequest, long progress, String name) {

    }


    /**
     * Forwards to the adapter, so initActivity must have created it first.
     */
    public void setIsOnCuba(boolean isCuba) {
        adapter.setIsOnCuba(isCuba);
    }

    @Override
    public void onReduceWindow(int newHeight) {
        if (newHeight < ll.getHeight()) {
            ab.hide();
        }
    }

    MenuItem settingsItem;

    @Override
    protected void onStart() {
        super.onStart();
        if (settingsItem != null) {
            settingsItem.setVisible(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getString(R.string.is_master), false));
        }
    }

    @Override
    public void onRestoreWindow(int newHeight) {
        if (newHeight > (ll.getHeight() + ab.getHeight())) {
            ab.show();
        }
    }

    private boolean enCuba() {
        return adapter.isOnCuba;
    }

    private boolean enFuera() {
        return !adapter.isOnCuba;
    }

    private void updateNavigator() {
        updateNavigator(false);
    }

    /**
     * Builds one dot for each page that applies to the current mode, with a full dot for the
     * current page. When isOnCuba is true the verify page is left out; when it is false the two
     * mail pages are left out. For example, with isOnCuba false on page 1, the dots are empty,
     * full, empty for pages 0, 1 and 4. With updateMine set, the buttons are also set by position,
     * and both are hidden on ITEM_LAST.
     */
    private void updateNavigator(boolean updateMine) {

        String nav = "";
        for (int a = 0; a < adapter.getCount(); a++) {

            // Skip the pages that don't apply to the current location
            if (
                    (a != ITEM_PHONE_VERIFY || !enCuba()) &&
                            (a != ITEM_NAUTA_ACCOUNT || !enFuera()) &&
                            (a != ITEM_NAUTA_ACCOUNT_VERIFY || !enFuera())
                    ) {

                if (a == pager.getCurrentItem()) {
                    nav += getString(R.string.material_icon_point_full) + "  ";
                } else {
                    nav += getString(R.string.material_icon_point_empty) + "  ";
                }
            }
        }

        navigator.setText(nav);

        if (updateMine) {
            if (pager.getCurrentItem() == ITEM_FIRST) {
                previousButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
            }

            // On the last page, hide both buttons
            if (pager.getCurrentItem() == ITEM_LAST) {
                previousButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Moves forward one page unless the pager is on its last page, then redraws the dots.
     */
    private void pagerDoNext() {
        if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        updateNavigator();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        settingsItem = menu.findItem(R.id.settings);
        settingsItem.setVisible(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.is_master), false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.faq) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (id == R.id.settings) {
            Intent intent = new Intent(LoginWizardActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.dac) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.location).setItems(new CharSequence[]{getString(R.string.en_cuba), getString(R.string.fuera_de_cuba)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        startActivity(new Intent(LoginWizardActivity.this, DeleteAccountActivity.class));
                    } else {
                        String server =
                                PreferenceManager.getDefaultSharedPreferences(LoginWizardActivity.this)
                                        .getString(getString(R.string.pref_direct_server_address_key),
                                                getString(R.string.server_address));
                        String url = getString(R.string.http_uri) + server + getString(R.string.delete_account_path);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }).show();
        }

        return true;
    }
}
