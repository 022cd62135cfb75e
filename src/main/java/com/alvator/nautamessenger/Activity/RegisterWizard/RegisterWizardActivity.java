/*
 * Runs a six-page sign-up wizard (phone, user name, password, mail, mail password, finish) and
 * then sends an account-creation request, asking for READ_PHONE_STATE first on Android 6.0 and
 * later. Each page's next button calls a do*Stuff method that validates input, stores it in the
 * fields and calls pagerDoNext to move on. The country chosen on the phone page sets the adapter's
 * isOnCuba flag, and enCuba/enFuera read that flag to skip the mail-password page, pick the mail
 * rules and choose the transport. On the finish page doLastStuff builds the request, and the
 * CommunicatorListener callbacks report the outcome on the UI thread.
 */
package com.alvator.nautamessenger.Activity.RegisterWizard;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardFinishFragment;
import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardMailFragment;
import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardNautaPasswordFragment;
import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardPasswordFragment;
import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardPhoneFragment;
import com.alvator.nautamessenger.Activity.RegisterWizard.Fragment.RegisterWizardUsernameFragment;
import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MailCommunicator.MailClient;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.alvator.nautamessenger.CustomViews.MyScrollView;
import com.alvator.nautamessenger.CustomViews.RobotoTextView;
import com.alvator.nautamessenger.EmailAddressValidator;
import com.alvator.nautamessenger.LoginFragment;
import com.alvator.nautamessenger.NMActivity;
import com.alvator.nautamessenger.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegisterWizardActivity extends AppCompatActivity implements CommunicatorListener, MyScrollView.MyScrollViewListener
{
	/**
	 * ITEM_FIRST shares ITEM_PHONE's value and ITEM_LAST shares ITEM_FINISH's, so first/last
	 * checks and per-page checks hit the same pages; ITEMS_COUNT sizes both getCount and the
	 * adapter's fragment array.
	 */
	private static final int ITEM_FIRST = 0;
	private static final int ITEM_PHONE = 0;
	private static final int ITEM_USER_NAME = 1;
	private static final int ITEM_PASSWORD = 2;
	private static final int ITEM_MAIL = 3;
	private static final int ITEM_CLAVE_NAUTA = 4;
	private static final int ITEM_FINISH = 5;
	private static final int ITEM_LAST = 5;
	private static final int ITEMS_COUNT = 6;

	private final int REQUEST_READ_PHONE_STATE = 0;
	/**
	 * These public input fields are never assigned in this class, yet the do*Stuff methods read
	 * them, so they must be set before the matching next press.
	 */
	public EditText phoneEditText;
	public EditText countryEditText;
	public EditText codeEditText;
	public EditText userNameEditText;
	public EditText passwordEditText;
	public EditText retypePasswordEditText;
	public EditText mailEditText;
	public EditText mailEditText2;
	public EditText claveNautaEditText;
	NMClient nmClient;
	/**
	 * Values taken from the wizard pages as they pass validation; doLastStuff reads them all when
	 * it builds the request, so a page skipped outside Cuba leaves nautaPassword unset.
	 */
	private String mail;
	private String password;
	private String nautaPassword;
	private String username;
	private String phone;
	private String country;
	/**
	 * Upper-cased network country code from the TelephonyManager, passed as the default region
	 * when parsing the phone number.
	 */
	private String c_locale;
	/**
	 * Number passed in the "E164Number" intent extra; when present, a typed number that differs
	 * from it needs confirmation.
	 */
	private String myE164number;
	private ActionBar ab;
	private RobotoTextView titleText;
	private RobotoTextView detailText;
	private RobotoTextView retry;
	private TextView previousButton;
	private TextView nextButton;
	private TextView navigator;
	private MyScrollView sv;
	private LinearLayout ll;
	private ProgressBar pb;
	private ViewPager pager;
	private MyPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		nmClient = NMClient.getSingleton(this);
		myE164number = getIntent().getStringExtra("E164Number");
		// On API 23+ Init runs only once READ_PHONE_STATE is granted, either now or in
		// onRequestPermissionsResult; older versions have the permission at install time.
		if (Build.VERSION.SDK_INT >= 23)
		{
			int checkpermission;
			checkpermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (checkpermission != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
			else
				Init();
		}
		else
		{
			Init();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_READ_PHONE_STATE:
				// An empty grantResults array counts as a denial, which closes the activity, so
				// the wizard never runs without the permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Init();
				}
				else
				{
					Toast.makeText(this, "Permiso no autorizado", Toast.LENGTH_LONG).show();
					this.finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// The previous button is hidden on the first page and on the finish page, so back leaves
		// the activity there and goes one step back elsewhere, including the two-page jump outside
		// Cuba.
		if (previousButton.getVisibility() == View.VISIBLE)
			previousButton.performClick();
		else
			super.onBackPressed();
	}

	/**
	 * Builds the UI and wires the pager, buttons and page listener; it reads the telephony
	 * country, which is why it waits for the phone-state permission.
	 */
	private void Init()
	{
		NMActivity.SetPreferences(this);

		setContentView(R.layout.activity_wizard_register);
		ab = getSupportActionBar();

		pager = (ViewPager) findViewById(R.id.activity_wizard_media_pager);
		previousButton = (TextView) findViewById(R.id.activity_wizard_media_previous);
		nextButton = (TextView) findViewById(R.id.activity_wizard_media_next);
		navigator = (TextView) findViewById(R.id.activity_wizard_media_possition);
		previousButton.setVisibility(View.INVISIBLE);
		FragmentManager fragmentManager = getSupportFragmentManager();

		adapter = new MyPagerAdapter(fragmentManager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(ITEM_FIRST);
		setNavigator();

		// Returning true consumes every touch on the pager, so swiping is off and pages change
		// only through the buttons, which run validation.
		pager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// The scroll view and layout are looked up again on each page change, and this
				// activity is set as scroll listener so onReduceWindow/onRestoreWindow can hide or
				// show the action bar.
				sv = (MyScrollView) pager.getRootView().findViewById(R.id.sv);
				ll = (LinearLayout) pager.getRootView().findViewById(R.id.ll);
				sv.setListener(RegisterWizardActivity.this);

				// The mail page's title, description and hint depend on the country chosen
				// earlier: a Nauta address in Cuba, any mail address elsewhere.
				if (position == ITEM_MAIL)
				{
					RobotoTextView ct = (RobotoTextView) pager.getRootView().findViewById(R.id.c_elect_title);
					RobotoTextView cd = (RobotoTextView) pager.getRootView().findViewById(R.id.c_elect_tdescription);
					if (enCuba())
					{
						ct.setText(R.string.direccion_nauta);
						cd.setText(R.string.enviaremos_un_correo);
						mailEditText.setHint(R.string.direccion_de_correo_nauta);
					}
					else
					{
						ct.setText(R.string.correo_electronico);
						cd.setText(R.string.enviaremos_correo_para_activar);
						mailEditText.setHint(R.string.correo_electronico);
					}
				}
				// Reaching the finish page starts account creation at once; the retry link runs
				// the same doLastStuff again after an error.
				if (position == ITEM_FINISH)
				{
					pb = (ProgressBar) pager.getRootView().findViewById(R.id.progressBar);
					titleText = (RobotoTextView) pager.getRootView().findViewById(R.id.fragment_wizard_finish_title);
					detailText = (RobotoTextView) pager.getRootView().findViewById(R.id.fragment_wizard_finish_text);
					retry = (RobotoTextView) findViewById(R.id.retry_account_creation);
					retry.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							doLastStuff();
						}
					});
					doLastStuff();
				}
				setNavigator();
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Outside Cuba the mail-password page is skipped, so going back from finish (5)
				// lands on mail (3) instead of 4.
				if (enFuera() && pager.getCurrentItem() == ITEM_FINISH)
					pager.setCurrentItem(pager.getCurrentItem() - 2);
				else
					pager.setCurrentItem(pager.getCurrentItem() - 1);
				setNavigator();
			}
		});

		TelephonyManager tMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		c_locale = tMan.getNetworkCountryIso().toUpperCase();

		// Next dispatches on the current page to its validator; each validator decides whether to
		// advance, and on the finish page next closes the activity.
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (pager.getCurrentItem())
				{
					case ITEM_PHONE:
						doPhoneStuff();
						break;
					case ITEM_USER_NAME:
						doUserNameStuff();
						break;
					case ITEM_PASSWORD:
						doPasswordStuff();
						break;
					case ITEM_MAIL:
						doMailStuff();
						break;
					case ITEM_CLAVE_NAUTA:
						doClaveNautaStuff();
						break;
					case ITEM_FINISH:
						RegisterWizardActivity.this.finish();
						break;
				}
			}
		});
	}

	/**
	 * Builds an E.164 number from the country code and local number: code "34" and number
	 * "600000000" parse "+34600000000", which formats to "+34600000000". A parse failure leaves
	 * phone null.
	 */
	private void doPhoneStuff()
	{
		phone = null;
		String code = "";
		PhoneNumberUtil pUtil;
		try
		{
			pUtil = PhoneNumberUtil.getInstance();
			code = codeEditText.getText().toString();
			Phonenumber.PhoneNumber pn = pUtil.parse("+" + code + phoneEditText.getText().toString(), c_locale);
			String formatted = pUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
			if (formatted != null && !formatted.equals("") && formatted.length() > 0)
				phone = formatted;
		}
		catch (NumberParseException e)
		{
			e.printStackTrace();
		}
		country = countryEditText.getText().toString();
		// The missing-code and missing-location messages come before the invalid-number one, even
		// though parsing already ran with the empty code.
		if (code.isEmpty() || code.equals(""))
		{
			Toast.makeText(this, R.string.select_country_code, Toast.LENGTH_LONG).show();
		}
		else if (country.isEmpty())
		{
			Toast.makeText(this, R.string.select_location, Toast.LENGTH_LONG).show();
		}
		else
		{
			// isOnCuba is set before advancing, so the next pages and setNavigator already use
			// this country's flow.
			adapter.setIsOnCuba(country.equals(getString(R.string.location_en_cuba)));
			if (phone == null)
				Toast.makeText(this, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
			else if (myE164number != null && !phone.equals(myE164number))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.review_your_number))
						.setMessage(getString(R.string.odd_phone_number_message))
						.setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								pagerDoNext();
							}
						})
						.setNegativeButton(getString(R.string.revisar), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						})
						.show();
			}
			else
			{
				pagerDoNext();
			}
		}
	}

	private void doUserNameStuff()
	{
		username = userNameEditText.getText().toString();
		if (username.isEmpty())
			Toast.makeText(this, R.string.escriba_un_nombre_de_usuario, Toast.LENGTH_LONG).show();
		else
			pagerDoNext();
	}

	private void doPasswordStuff()
	{
		password = passwordEditText.getText().toString();
		// Passwords must be at least 4 characters and typed the same twice before the wizard
		// advances.
		if (password.length() < 4)
			Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_LONG).show();
		else if (!passwordEditText.getText().toString().equals(retypePasswordEditText.getText().toString()))
			Toast.makeText(this, R.string.passwords_not_match, Toast.LENGTH_LONG).show();
		else
		{
			// The pager moves to the mail page first; the device's accounts are then offered to
			// prefill both mail fields, only when GET_ACCOUNTS is granted or not needed.
			pagerDoNext();
			if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
			{
				final EmailAddressValidator val = new EmailAddressValidator();
				Account acc[] = AccountManager.get(this).getAccounts();
				final List<String> accounts = new ArrayList<>();
				for (Account ac : acc)
				{
					// In Cuba only POP3 email accounts with a valid address count, and when the
					// force-Nauta preference (default true) is on, the address must also end in
					// the nauta_sifix string.
					if (enCuba())
					{
						if (ac.type.equals("com.android.email.pop3") && val.isValidAddressOnly(ac.name))
						{
							//Si se fuerza el email de nauta solo se considera una opcion si es uno de nauta
							if (PreferenceManager.getDefaultSharedPreferences(RegisterWizardActivity.this).getBoolean(getString(R.string.pref_force_nauta_mail), true))
							{
								if (ac.name.endsWith(getString(R.string.nauta_sifix)))
									accounts.add(ac.name);
							}
							else
								accounts.add(ac.name);
						}
					}
					else
					{
						// Outside Cuba any account name that is a valid address is kept, once
						// each; the Cuba branch does not check for duplicates.
						if (val.isValidAddressOnly(ac.name) && !accounts.contains(ac.name))
							accounts.add(ac.name);
					}
				}

				// One match fills both mail fields directly; several open a chooser, whose
				// "entrada_manual" button leaves the fields as they are; no match changes nothing.
				if (accounts.size() == 1)
				{
					mailEditText.setText(accounts.get(0));
					mailEditText2.setText(accounts.get(0));
				}
				else if (accounts.size() > 1)
				{
					new android.app.AlertDialog.Builder(this)
							.setTitle(R.string.use_predefined_account)
							.setItems(accounts.toArray(new CharSequence[accounts.size()]), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mailEditText.setText(accounts.get(which));
									mailEditText2.setText(accounts.get(which));
								}
							})
							.setNegativeButton(R.string.entrada_manual, null)
							.show();
				}
			}
		}
	}

	/**
	 * Three checks, in order: a valid address, a Nauta address when in Cuba with the force-Nauta
	 * preference on (default true), and both mail fields equal.
	 */
	private void doMailStuff()
	{
		mail = mailEditText.getText().toString();
		EmailAddressValidator val = new EmailAddressValidator();
		if (!val.isValidAddressOnly(mail))
		{
			Toast.makeText(this, R.string.correo_no_valido, Toast.LENGTH_LONG).show();
		}
		else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_force_nauta_mail), true)
				&& enCuba() && !mail.endsWith(getString(R.string.nauta_sifix)))
		{
			Toast.makeText(this, R.string.escriba_un_correo_nauta_valido, Toast.LENGTH_LONG).show();
		}
		else if (!mailEditText.getText().toString().equals(mailEditText2.getText().toString()))
		{
			Toast.makeText(this, R.string.mail_not_match, Toast.LENGTH_LONG).show();
		}
		else
		{
			pagerDoNext();
		}
	}

	/**
	 * Only reached in Cuba; any non-empty value is accepted as the mail account password used
	 * later for SMTP.
	 */
	private void doClaveNautaStuff()
	{
		nautaPassword = claveNautaEditText.getText().toString();
		if (nautaPassword.isEmpty())
			Toast.makeText(this, R.string.escriba_password_de_correo_nauta, Toast.LENGTH_LONG).show();
		else
			pagerDoNext();
	}

	@SuppressWarnings("deprecation")
	private void doLastStuff()
	{
		// In Cuba the last input page was the mail-password field; elsewhere the two mail fields.
		// Each gets the done editor action when an input connection was created.
		InputConnection connection, mailConnection = null;
		if (enCuba())
			connection = claveNautaEditText.onCreateInputConnection(new EditorInfo());
		else
		{
			connection = mailEditText.onCreateInputConnection(new EditorInfo());
			mailConnection = mailEditText2.onCreateInputConnection(new EditorInfo());
		}

		if (connection != null)
			connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
		if (mailConnection != null)
			mailConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);

		// Puts the finish page into its waiting state: spinner on, next, previous and retry hidden
		// until a callback reports the result.
		titleText.setText(R.string.estamos_terminando);
		detailText.setText(R.string.estamos_creando_su_cuenta);
		pb.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		previousButton.setVisibility(View.INVISIBLE);
		retry.setVisibility(View.INVISIBLE);

		HashMap<String, String> params = new HashMap<>();
		params.put("country", country);
		params.put("user", username);
		// The password is passed through LoginFragment.SHA256Hash, not sent as typed.
		params.put("password", LoginFragment.SHA256Hash(password));
		params.put("phone", phone);
		params.put("mail", mail);
		if (enCuba())
		{//Si estamos en cuba se envia el email utilizado y se configura el SMTP con la clave del correo de nauta
			// In Cuba the mail address doubles as the nautauser value and as SMTP sender and
			// login, with the mail password typed on the previous page.
			params.put("nautauser", mail);

			String smtpTo = PreferenceManager.getDefaultSharedPreferences(RegisterWizardActivity.this).getString(getString(R.string.pref_mail_to_address_key), getString(R.string.default_mail_server_address));
			boolean forceNauta = PreferenceManager.getDefaultSharedPreferences(RegisterWizardActivity.this).getBoolean(getString(R.string.pref_force_nauta_mail), true);

			MailClient client = nmClient.getMailClient();
			String nauta_server_address = getString(R.string.smtp_server_address);
			int nauta_server_port = getResources().getInteger(R.integer.smtp_server_port);
			// With force-Nauta on, the SMTP server and port come from app resources with the final
			// flag false; otherwise they come from stored preferences, with port "25" and SSL
			// false as defaults.
			if (forceNauta)
			{
				client.setSmtpConnectionData(mail, smtpTo, mail, nautaPassword, nauta_server_address, nauta_server_port, false);
			}
			else
			{
				nauta_server_address = PreferenceManager.getDefaultSharedPreferences(RegisterWizardActivity.this).getString(getString(R.string.pref_mail_account_smtp_address_key), nauta_server_address);
				// A stored port string that is not a number makes Integer.valueOf throw
				// NumberFormatException here.
				int smtpPort = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(RegisterWizardActivity.this).getString(getString(R.string.pref_mail_account_smtp_port_key), "25"));
				client.setSmtpConnectionData(mail, smtpTo, mail, nautaPassword, nauta_server_address, smtpPort, PreferenceManager.getDefaultSharedPreferences(RegisterWizardActivity.this).getBoolean(getString(R.string.pref_mail_account_smtp_use_ssl_key), false));
			}
			// The Cuba path passes true as the third SendRequest argument; the other path passes
			// false after setting the web client's server.
			nmClient.SendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_CREATE_USER, params), this, true, null);
		}
		else
		{
			params.put("nautauser", "");
			// The web client knows the server only when the app started in direct mode.
			String directServer = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_direct_server_address_key), getString(R.string.server_address));
			// The direct server address and port come from preferences, falling back to the app's
			// server_address and server_port resources; the port string must parse as an integer.
			nmClient.getWebClient().setConnectionData(directServer, Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_direct_server_port_key), getString(R.string.server_port))));
			nmClient.SendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_CREATE_USER, params), this, false, null);
		}
	}

	/**
	 * Does nothing on the last page except refresh the navigator; outside Cuba, mail (3) jumps to
	 * finish (5).
	 */
	private void pagerDoNext()
	{
		if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1)
		{
			if (enFuera() && pager.getCurrentItem() == ITEM_MAIL)
				pager.setCurrentItem(pager.getCurrentItem() + 2);
			else
				pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
		setNavigator();
	}

	@SuppressWarnings("deprecation")
	private void setNavigator()
	{
		String navigation = "";
		// Draws one dot per page, skipping the mail-password page outside Cuba: there, on mail
		// (3), it shows empty, empty, empty, full, empty, five dots for six pages.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if ((i == ITEM_CLAVE_NAUTA) && enFuera())
				continue;
			if (i == pager.getCurrentItem())
				navigation += getString(R.string.material_icon_point_full) + "  ";
			else
				navigation += getString(R.string.material_icon_point_empty) + "  ";
		}
		navigator.setText(navigation);

		//Si está en el primer item esconder el previousItem
		if (pager.getCurrentItem() == ITEM_FIRST)
			previousButton.setVisibility(View.INVISIBLE);
		else
			previousButton.setVisibility(View.VISIBLE);

		//Si está en el ultimo item esconder el nextItem y el previousItem
		if (pager.getCurrentItem() == ITEM_LAST)
		{
			// Both buttons are hidden on the finish page; the result callbacks show next again as
			// "finalizar", or previous plus retry after an error.
			previousButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}
		else
			nextButton.setVisibility(View.VISIBLE);

		//Cambiar el texto del nextButton en el ultimo paso antes de crear la cuenta
		if ((pager.getCurrentItem() == ITEM_MAIL && enFuera()) || (pager.getCurrentItem() == ITEM_CLAVE_NAUTA && enCuba()))
			nextButton.setText(R.string.crear_cuenta);
		else
			nextButton.setText(R.string.siguiente);
	}

	/**
	 * Result callbacks may arrive off the UI thread, so each posts its UI change with
	 * runOnUiThread; the null checks skip updates when the finish page was never set up.
	 */
	@Override
	public void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (titleText != null && detailText != null)
				{
					titleText.setText(R.string.hemos_terminado);
					detailText.setText(R.string.instructional_mail_sent);
					pb.setVisibility(View.GONE);
					// Success shows the next button as "finalizar", which now finishes the
					// activity through the finish-page branch of the next handler.
					nextButton.setText(R.string.finalizar);
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Reports that the creation request went out by mail, using a different detail text from
	 * onMessageReceived.
	 */
	@Override
	public void onMessageSent(String mailResponseUuid)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (titleText != null && detailText != null)
				{
					titleText.setText(R.string.hemos_terminado);
					detailText.setText(R.string.request_response_mail_sent);
					pb.setVisibility(View.GONE);
					nextButton.setText(R.string.finalizar);
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Mail-send failures append the error text to the message and show previous and retry, so the
	 * user can go back to fix input or resend.
	 */
	@Override
	public void onMessageSendError(String mailResponseUuid, final String error)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (titleText != null && detailText != null)
				{
					titleText.setText(R.string.ups);
					detailText.setText(getString(R.string.send_account_creation_message_failed).concat(error));
					pb.setVisibility(View.GONE);
					previousButton.setVisibility(View.VISIBLE);
					retry.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onErrorMessageReceived(final MessengerResponse errorResponse)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (titleText != null && detailText != null)
				{
					titleText.setText(R.string.ups);
					// Server-side errors show the response's errorstring on a new line under the
					// generic creation-failure text.
					detailText.setText(getString(R.string.problem_creating_account) + "\n" + errorResponse.errorstring);
					pb.setVisibility(View.GONE);
					previousButton.setVisibility(View.VISIBLE);
					retry.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onCommunicationError(MessengerRequest request, final String error)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (titleText != null)
				{
					titleText.setText(R.string.ups);
					// Connection failures show the error on a new line and offer the same previous
					// and retry choices.
					detailText.setText(getString(R.string.problem_connecting_server) + "\n" + error);
					pb.setVisibility(View.GONE);
					previousButton.setVisibility(View.VISIBLE);
					retry.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onTransferProgress(MessengerRequest request, long progress, String filename)
	{
	}

	/**
	 * Hides the action bar when the visible height h drops below the page layout's height.
	 */
	@Override
	public void onReduceWindow(int h)
	{
		if (h < ll.getHeight())
			ab.hide();
	}

	@Override
	public void onRestoreWindow(int h)
	{
		// The action bar comes back only once h exceeds layout plus bar height: layout 800 and bar
		// 100 hide below 800 and show above 900, with no change in between.
		if (h > ll.getHeight() + ab.getHeight())
			ab.show();
	}

	/**
	 * Both read the adapter flag, which starts true, so the Cuba flow is assumed until the phone
	 * page sets the country.
	 */
	private boolean enCuba()
	{
		return adapter.isOnCuba;
	}

	private boolean enFuera()
	{
		return !adapter.isOnCuba;
	}

	/**
	 * Holds the six wizard pages and the isOnCuba flag that the activity uses to branch its flow.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter
	{
		boolean isOnCuba = true;
		final Fragment[] fragments = new Fragment[ITEMS_COUNT];

		MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return null;
		}

		@Override
		public int getCount()
		{
			return ITEMS_COUNT;
		}

		/**
		 * Assigns only when the value differs, which ends with the field equal to the argument
		 * either way.
		 */
		void setIsOnCuba(boolean isOnCuba)
		{
			if (this.isOnCuba != isOnCuba)
				this.isOnCuba = isOnCuba;
		}

		/**
		 * Creates each page once per adapter with newInstance(position) and caches it in the
		 * fragments array by position; positions outside 0–5 return null.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Fragment ret = null;
			switch (position)
			{
				case ITEM_PHONE:
					if (fragments[position] == null)
						fragments[position] = RegisterWizardPhoneFragment.newInstance(position);
					ret = fragments[position];

					break;
				case ITEM_USER_NAME:
					if (fragments[position] == null)
						fragments[position] = RegisterWizardUsernameFragment.newInstance(position);
					ret = fragments[position];
					break;
				case ITEM_PASSWORD:
					if (fragments[position] == null)
						fragments[position] = RegisterWizardPasswordFragment.newInstance(position);
					ret = fragments[position];
					break;
				case ITEM_MAIL:
					if (fragments[position] == null)
						fragments[position] = RegisterWizardMailFragment.newInstance(position);
					ret = fragments[position];
					break;
				case ITEM_CLAVE_NAUTA:
					if (fragments[position] == null)
						fragments[position] = RegisterWizardNautaPasswordFragment.newInstance(position);
					ret = fragments[position];
					break;
				case ITEM_FINISH:
					if (fragments[position] == null)
						fragments[position] = RegisterWizardFinishFragment.newInstance(position);
					ret = fragments[position];
					break;
			}
			return ret;
		}
	}
}
