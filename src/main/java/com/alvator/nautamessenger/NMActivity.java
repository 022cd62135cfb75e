/*
 * Runs the main chat-list screen in one of two modes picked from preferences: mail mode, where
 * MessagesSyncManager syncs mail and reports sync and idle status, or direct mode, where a started
 * and bound NautaMessengerIdleService holds the server connection. onCreate loads chats from
 * DBHandler into the inner ChatListAdapter and registers this activity with the sync manager,
 * ChatsManager and, when needed, MessageHandler; onDestroy removes those registrations. Callbacks
 * from these singletons are posted to the UI thread before they touch views. The adapter renders
 * an invite header, the chat rows and a footer, and can show a search-filtered subset. Status
 * changes drive an animated banner, and picking a contact runs from a permission check to
 * ContactsActivity and then to ChatActivity.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alvator.nautamessenger.Communication.MailCommunicator.IMAPConnectionProperties;
import com.alvator.nautamessenger.Communication.MailCommunicator.MailUtils;
import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.CustomViews.MaterialDesignIconsTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of several singletons and of AccountActivity so they can call
 * back into it. Most of those callbacks hand their UI work to runOnUiThread.
 */
public class NMActivity
		extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, AccountActivity.LogoutInterface, GlobalServiceInterface, SyncManagerListener, ChatsManager.MessageProcessingListener, MessageHandler.LoginInterface, Animation.AnimationListener
{
	public static boolean invite_triggered = false;
	/**
	 * Permission request code for the invite header. onRequestPermissionsResult maps it to
	 * SELECT_CONTACT_ACTION_INVITE.
	 */
	final static int REQUEST_READ_CONTACTS_INVITE = 4;
	/**
	 * Extra key read from the ContactsActivity result and copied onto the ChatActivity intent.
	 */
	private static final String EXTRA_C_DATA = "c_data";
	/**
	 * Activity request codes for ContactsActivity: 1 comes from the floating button and 3 from the
	 * invite header. onActivityResult adds the invite flag for 3 only.
	 */
	final static int SELECT_CONTACT_ACTION = 1,
			SELECT_CONTACT_ACTION_INVITE = 3;
	/**
	 * Permission request code used by the floating button. A grant leads to SELECT_CONTACT_ACTION.
	 */
	final static int REQUEST_READ_CONTACTS = 2;
	/**
	 * Drawer view with the connection id. setUseMail enables it only in mail mode.
	 */
	View connectionItem;
	/**
	 * Set false by onStart and onResume and true by onPause, so it is true only while the activity
	 * is not in the foreground.
	 */
	public boolean isPaused;
	/**
	 * Set only in mail mode and null in direct mode, which is why onDestroy checks it before
	 * removing the listener.
	 */
	MessagesSyncManager syncManager;
	private NautaMessengerIdleService idleService;
	FloatingActionButton fab;
	private ImageView hand;
	/**
	 * Becomes true once the tutorial overlay has been shown in this instance, or when the stored
	 * tuto1_displayed flag was already set. onResume checks it so the overlay is not built twice.
	 */
	boolean disptut = false;
	/**
	 * Binder received in onServiceConnected. onDestroy uses it to call detachService before
	 * unbinding.
	 */
	private NautaMessengerIdleService.myBinder idleServiceBinder;
	private ChatListAdapter chatListAdapter;
	private SwipeRefreshLayout srl;
	String auth_token;
	DBHandler dbHandler;
	/**
	 * 60 dp converted to pixels; for example, a density of 2.0 gives 120.
	 */
	float ballHeight;
	/**
	 * Set only in mail mode while no auth token is stored. It is then registered for login
	 * callbacks, and onDestroy unregisters it.
	 */
	MessageHandler mHandler;

	NMClient nmClient;
	private ServiceConnection idleServiceConnection;
	private TextView statusView;
	SearchView sv;
	RecyclerView rv;
	Toolbar toolbar;

	ViewSwitcher viewSwitcher;
	private RelativeLayout animationOverlayLayout;
	private Animation animMove;

	/**
	 * Closes the tutorial overlay: stops the looping hand animation, hides the overlay and gives
	 * the floating button back its elevation and clicks. It then stores tuto1_displayed so neither
	 * onCreate nor a later launch shows the overlay again.
	 */
	public void disableAnimation(View view) {
		Log.d("GameActivity", "#### disableAnimation");

		hand.clearAnimation();
		animationOverlayLayout.setVisibility(View.GONE);
		fab.setCompatElevation(9f);
		fab.setEnabled(true);

		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tuto1_displayed", true).apply();
	}

	/**
	 * Copies syncManager.isSyncing to the pull-to-refresh spinner, and only in mail mode. The
	 * value goes into a final local so the posted runnable applies the state read at call time.
	 * Nothing is posted when the spinner already matches.
	 */
	public void updateRefreshingStatus() {
		if (NMConstants.isUsingMail() && srl != null) {
			final boolean refreshing = syncManager.isSyncing;
			if (srl.isRefreshing() != refreshing) runOnUiThread(new Runnable() {
				public void run() {
					srl.setRefreshing(refreshing);
				}
			});
		}
	}

	/**
	 * The invite header holder is created once by the adapter. setConnectedStatus scales its
	 * list_item alongside the status banner.
	 */
	ChatListAdapter.InviteFriendsViewHolder getInviteFriendsViewHolder() {
		return chatListAdapter.getInviteFriendsViewHolder();
	}

	/**
	 * Adds nothing to the saved state. onCreate reads savedInstanceState only to check whether it
	 * is null, so the ad loads on a fresh start only.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restarts animMove each time it ends, so the hand keeps looping until disableAnimation calls
	 * clearAnimation.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		Log.d("GameActivity", "#### onAnimationEnd");
		if (animation == animMove) hand.startAnimation(animMove);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Sets up the views, the operating mode, the chat list and the listeners. In mail mode, until
	 * the second tutorial flag is stored, it only redirects to ConnectionActivity and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// If the superclass setup throws, the activity finishes and shows a toast asking the user
		// to start from the launcher; nothing below runs.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			finish();
			Toast.makeText(this, R.string.inicie_desde_el_launcher, Toast.LENGTH_LONG).show();
			return;
		}
		// Passing false writes the defaults from the prefs XML only the first time, so stored
		// values are kept.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

		// An empty string means no token is stored. Later the mail branch compares against this
		// empty value to decide whether to show the activation notice.
		NMConstants.setAuthToken(PreferenceManager.getDefaultSharedPreferences(this).getString("user_auth", ""));

		nmClient = NMClient.getSingleton(this);
		// SetPreferences configures the client for the chosen mode and returns that mode, which
		// every isUsingMail branch below depends on.
		NMConstants.setUsingMail(SetPreferences(this));

		// In mail mode the connection tutorial must be seen first. This activity starts
		// ConnectionActivity with the tutorial extra and finishes without setting a layout, so
		// none of the views below are initialized.
		if (NMConstants.isUsingMail() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tuto2_displayed", false)) {
			startActivity(new Intent(this, ConnectionActivity.class).putExtra("tutorial", true));
			finish();
		} else {
			setContentView(R.layout.activity_nm);

			fab = (FloatingActionButton) findViewById(R.id.add_message_fab);

			if (NMConstants.isUsingMail()) {
				// The tutorial overlay is shown only when tuto1_displayed is false and the
				// persistent mail connection preference is off.
				disptut = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tuto1_displayed", false);
				if (!disptut && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_persist_mail_connection), false)) {
					disptut = true;
					hand = (ImageView) findViewById(R.id.hand);

					animationOverlayLayout = (RelativeLayout) findViewById(R.id.animationOverlayLayout);
					animationOverlayLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							disableAnimation(view);
						}
					});
					animationOverlayLayout.setVisibility(View.VISIBLE);
					animMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);

					animMove.setAnimationListener(this);

					// Brings the overlay to the front, zeroes the button's elevation so it is not
					// drawn above the overlay, and disables the button until the overlay is
					// dismissed.
					animationOverlayLayout.bringToFront();

					fab.setCompatElevation(0f);
					fab.setEnabled(false);

					hand.startAnimation(animMove);
				}
			}

			rv = (RecyclerView) findViewById(R.id.chatList);
			statusView = (TextView) findViewById(R.id.connectionStatusView);

			srl = (SwipeRefreshLayout) findViewById(R.id.swiperefreshchats);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// On API 23 and above, READ_CONTACTS is a runtime permission. Without it the
					// code requests the permission, and onRequestPermissionsResult opens
					// ContactsActivity after a grant. Below 23 the permission comes with
					// installation, so the contacts screen opens directly.
					if (Build.VERSION.SDK_INT >= 23) {
						if (checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
								PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
									REQUEST_READ_CONTACTS);
						} else {
							startActivityForResult(
									new Intent(NMActivity.this, ContactsActivity.class),
									SELECT_CONTACT_ACTION);
						}
					} else {
						startActivityForResult(new Intent(NMActivity.this, ContactsActivity.class),
								SELECT_CONTACT_ACTION);
					}

				}
			});


			viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// The search view sits inside the toolbar. Each text change filters the chat list.
			// Returning false on submit leaves submission to the default handling.
			sv = (SearchView) this.toolbar.findViewById(R.id.search);
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					setFilter(s);
					return true;
				}
			});


			setSupportActionBar(toolbar);

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			// The toggle ties the toolbar's navigation icon to the drawer. syncState after
			// registering makes the icon match the drawer's current state.
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
					this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

			drawer.addDrawerListener(toggle);
			connectionItem = drawer.findViewById(R.id.connection);
			toggle.syncState();

			NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

			navigationView.setNavigationItemSelectedListener(this);

			ActionBar actionBar = getSupportActionBar();

			auth_token = PreferenceManager.getDefaultSharedPreferences(this).getString("user_auth", "");
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setElevation(0.0f);
			}

			if (NMConstants.isUsingMail()) {
				syncManager = MessagesSyncManager.getSingleton(this);
			}

			// Direct mode loads the ad only on a fresh start, shows switcher child 1 and hides the
			// connection menu item, since that screen only applies to mail.
			if (!NMConstants.isUsingMail()) {
				if (savedInstanceState == null) {
					AdView mAdView = (AdView) findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
					mAdView.setVisibility(View.VISIBLE);
				}
				viewSwitcher.setVisibility(View.VISIBLE);
				viewSwitcher.setDisplayedChild(1);
				navigationView.getMenu().findItem(R.id.connection).setVisible(false);
			} else if (NMConstants.getAuthToken().equals("")) {
				findViewById(R.id.read_more).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(NMActivity.this)

								.setPositiveButton("Ok", null)
								.setTitle("Esperando activación")
								.setMessage("Puede que el servidor deba verificar tu cuenta antes de que comiences a recibir mensajes. Si no recibes mensajes, puedes volver a pedir verificación desde la sección \"Cuentas\"")
								.setNegativeButton("Cuentas", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Passes this activity to AccountActivity.setLoi before
										// starting it; onDestroy calls clearLoi. This activity
										// implements AccountActivity.LogoutInterface, whose
										// onLogout finishes it.
										AccountActivity.setLoi(NMActivity.this);
										startActivity(new Intent(NMActivity.this, AccountActivity.class));
									}
								})
								.show();
					}
				});
				viewSwitcher.setVisibility(View.VISIBLE);
				viewSwitcher.setDisplayedChild(0);
				mHandler = MessageHandler.getSingleton(this);
				mHandler.addLoginListener(this);
			}
			viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

			DBHandler.getSingleton(this);

			// For example, a density of 3.0 gives 180 pixels.
			ballHeight = getResources().getDisplayMetrics().density * 60;

			if (NMConstants.isUsingMail()) {
				// Pull-to-refresh asks the sync manager for new mail. The spinner is stopped by
				// updateRefreshingStatus from the sync callbacks, not here. Direct mode has no
				// manual sync, so refresh is disabled.
				srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					public void onRefresh() {
						syncManager.getNewMail();
					}
				});
			} else {
				srl.setEnabled(false);
			}

			rv.setLayoutManager(new LinearLayoutManager(this));
			chatListAdapter = new ChatListAdapter();

			dbHandler = DBHandler.getSingleton(this);
			// Chats come from the database. showLikeDialog runs only when at least one chat
			// exists, and each such run counts toward its display threshold.
			List<ChatListEntry> che = dbHandler.getChatsList();
			chatListAdapter.setChats(che);
			if (che.size() > 0)
				showLikeDialog(this);
			rv.setAdapter(chatListAdapter);
			// Shows the current spinner and idle status before registering as a sync listener, so
			// the screen starts in the correct state even if no status change follows.
			if (NMConstants.isUsingMail()) {
				syncManager = MessagesSyncManager.getSingleton(this);
				updateRefreshingStatus();
				setConnectedStatus(syncManager.getIdleStatus());
				syncManager.addSyncListener(this);
			}

			// Incoming messages reach the adapter through onIncomingMessage; onDestroy removes
			// this listener.
			ChatsManager.getSingleton(this).addMessageProcessingListener(this);

			if (NMConstants.isUsingMail()) {
				// In mail mode the idle chat connection starts here only when the user has chosen
				// a persistent mail connection.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_persist_mail_connection), false))
					syncManager.tryStartChatMode();
			} else {
				// startService keeps the service running on its own. The bind flag 0 does not
				// create the service, so the bind depends on the explicit start above.
				startService(new Intent(getApplicationContext(), NautaMessengerIdleService.class));
				idleServiceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
						idleServiceBinder = (NautaMessengerIdleService.myBinder) iBinder;
						// getService receives this activity; onDestroy later calls detachService
						// with it. The banner starts as Connected or Connecting depending on the
						// service's connected flag.
						idleService = idleServiceBinder.getService(NMActivity.this);
						if (idleService.connected) {
							setConnectedStatus(IdleStatus.Connected);
						} else
							setConnectedStatus(IdleStatus.Connecting);
					}

					@Override
					public void onServiceDisconnected(ComponentName componentName) {
						// A lost binding is shown as Connecting, the same status onDisconnect
						// uses.
						setConnectedStatus(IdleStatus.Connecting);
					}


				};
				bindService(new Intent(getApplicationContext(), NautaMessengerIdleService.class), idleServiceConnection, 0);
			}
		}
	}

	/**
	 * Both contact-pick request codes open ChatActivity with the chosen contact data. The invite
	 * code first adds the invite flag and falls through. A cancelled pick or any other request
	 * code starts nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = new Intent(NMActivity.this, ChatActivity.class);
		switch (requestCode) {
			case SELECT_CONTACT_ACTION_INVITE:
				intent.putExtra("invite_triggered", true);
				// falls through
			case SELECT_CONTACT_ACTION:
				if (resultCode == Activity.RESULT_OK) {
					intent.putExtra(EXTRA_C_DATA, data.getExtras().getString(EXTRA_C_DATA));
					startActivity(intent);
				}
				break;
		}

	}

	/**
	 * Reads the mode preference, which defaults to mail, stores it in NMConstants and configures
	 * the matching client on the NMClient singleton: the web client with a server and port, or the
	 * mail client with IMAP settings and SMTP account data. Ports are stored as strings and parsed
	 * with Integer.valueOf, so a stored non-numeric port throws NumberFormatException. Returns the
	 * mode so callers can branch on it.
	 */
	public static boolean SetPreferences(Context ctx) {
		boolean use_mail =
				PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_use_mail), true);

		NMConstants.setUsingMail(use_mail);
		NMClient nmClient = NMClient.getSingleton(ctx);
		if (!use_mail) {
			String directServer = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_direct_server_address_key), ctx.getString(R.string.server_address));
			int directPort = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_direct_server_port_key), ctx.getString(R.string.server_port)));
			nmClient.getWebClient().setConnectionData(directServer, directPort);
		} else {
			IMAPConnectionProperties props = MailUtils.getImapSettingsFromPrefs(ctx);

			String smtpServer = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_mail_account_smtp_address_key), ctx.getString(R.string.default_smtp_server_address));

			// The SMTP port falls back to "25" when none is stored; the other SMTP strings fall
			// back to empty strings or resource defaults.
			int smtpPort = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_mail_account_smtp_port_key), "25"));

			String smtpUser = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_mail_account_smtp_username_key), "");

			String smtpPassword = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_mail_account_smtp_password_key), "");

			String smtpFrom = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_mail_account_address_key), "");


			String smtpTo = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pref_mail_to_address_key), ctx.getString(R.string.default_mail_server_address));

			boolean smtpUseSsl = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_mail_account_smtp_use_ssl_key), false);
			nmClient.getMailClient().setImapConnectionData(props);
			nmClient.getMailClient().setSmtpConnectionData(smtpFrom, smtpTo, smtpUser, smtpPassword, smtpServer, smtpPort, smtpUseSsl);


		}
		return use_mail;
	}

	/**
	 * Back first closes an open search. Setting the query to empty fires onQueryTextChange, which
	 * restores the unfiltered list. Next it closes an open drawer, and only then does the default
	 * back action run.
	 */
	@Override
	public void onBackPressed() {
		if (!sv.isIconified()) {
			sv.setQuery("", false);
			sv.setIconified(true);
		} else {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Each drawer item opens its screen. Every path closes the drawer and returns true so the item
	 * counts as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.my_account) {
			AccountActivity.setLoi(this);
			startActivity(new Intent(this, AccountActivity.class));
		} else if (id == R.id.connection) {
			startActivity(new Intent(this, ConnectionActivity.class));
		} else if (id == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.nav_help) {
			startActivity(new Intent(this, FaqActivity.class));
		} else if (id == R.id.nav_rate) {
			// Tries the store app link for this package first. If no activity can handle it,
			// ActivityNotFoundException triggers the web store page instead.
			String appName = getApplicationContext().getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ appName)));
			} catch (ActivityNotFoundException ex) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
						+ appName)));
			}
		} else if (id == R.id.nav_about) {
			startActivity(new Intent(this, AboutActivity.class));
		}

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Changes the global mode flag and enables the drawer's connection entry only in mail mode.
	 */
	public void setUseMail(boolean useMail) {
		NMConstants.setUsingMail(useMail);
		if (connectionItem != null) connectionItem.setEnabled(NMConstants.isUsingMail());
	}

	@Override
	public void onLogout() {
		finish();
	}

	/**
	 * Posted to the UI thread before setConnectedStatus. Connecting to Connected is the usual
	 * transition after a disconnect.
	 */
	@Override
	public void onConnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setConnectedStatus(IdleStatus.Connected);
			}
		});


	}

	@Override
	public void onDisconnect() {
		// A disconnect is shown as Connecting, not Disconnected.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setConnectedStatus(IdleStatus.Connecting);
			}
		});


	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		isPaused = false;
	}

	@Override
	public void onNewContact(String c_data) {

	}

	public void setFilter(String text) {

		// An empty query goes back to the full list, which incoming messages keep up to date.
		if (chatListAdapter != null) {
			if (text.isEmpty()) chatListAdapter.flushFilter(); else chatListAdapter.setFilter(text);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		Intent i = new Intent(NMActivity.this, ContactsActivity.class);

		// Both request codes relaunch ContactsActivity, an invite with SELECT_CONTACT_ACTION_INVITE
		// and the invite flag as an extra on that intent.
		switch (requestCode) {

			case REQUEST_READ_CONTACTS_INVITE:
				i.putExtra("invite_triggered", true);
				// falls through
			case REQUEST_READ_CONTACTS:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startActivityForResult(i, requestCode == REQUEST_READ_CONTACTS_INVITE ? SELECT_CONTACT_ACTION_INVITE : SELECT_CONTACT_ACTION);
				else {

					Toast.makeText(this, R.string.contacts_not_loaded, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}


	/**
	 * Reloads the chats from the database every time the screen returns to the front, so changes
	 * made in other screens appear. setChats runs an active search again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		chatListAdapter.setChats(dbHandler.getChatsList());
		// This repeats the overlay setup from onCreate, in mail mode only, while disptut is false.
		if (NMConstants.isUsingMail() && !disptut && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_persist_mail_connection), false)) {
			disptut = true;
			hand = (ImageView) findViewById(R.id.hand);

			animationOverlayLayout = (RelativeLayout) findViewById(R.id.animationOverlayLayout);
			animationOverlayLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					disableAnimation(view);
				}
			});
			animationOverlayLayout.setVisibility(View.VISIBLE);
			animMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);

			animMove.setAnimationListener(this);

			animationOverlayLayout.bringToFront();

			fab.setCompatElevation(0f);
			fab.setEnabled(false);

			hand.startAnimation(animMove);
		}
		isPaused = false;

	}

	@Override
	public void onStartSync() {
		updateRefreshingStatus();
	}


	@Override
	public void onEndSync(String error, int newMessages, int numNMMessages) {
		updateRefreshingStatus();
	}

	/**
	 * Idle-status changes from the sync manager feed the same banner logic as the service
	 * callbacks.
	 */
	@Override
	public void onIdleConnectionStatusChange(IdleStatus newStatus) {
		setConnectedStatus(newStatus);

	}

	/**
	 * Counts calls in num_syncs until it reaches 6, then offers the rating dialog. Stored values 0
	 * to 5 are increased by one and stored; for example, a stored 5 becomes 6, so the seventh call
	 * reaches the dialog branch. In mail mode the dialog appears only on Wi-Fi, and never after
	 * the user declines, which stores no_remember_like. Past the threshold it can appear on every
	 * later call.
	 */
	public static void showLikeDialog(final Context context) {
		int numtimes = PreferenceManager.getDefaultSharedPreferences(context).getInt("num_syncs", 0);
		if (numtimes < 6)
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("num_syncs", ++numtimes).apply();
		else {
			boolean wa = wifiActive(context);

			if ((!NMConstants.isUsingMail() || wa) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_remember_like", false)) {
				try {
					final AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setView(R.layout.like_dialog);

					// Rating opens the store page with the same app-then-web fallback as the
					// drawer and stores already_vote. That flag only changes the label of the
					// decline button.
					alert.setPositiveButton(context.getString(R.string.like), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String appName = context.getApplicationContext().getPackageName();
							try {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
										+ appName)));
							} catch (ActivityNotFoundException ex) {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
										+ appName)));
							}
							PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("already_vote", true).apply();
						}
					});
					boolean alreadyvoted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("already_vote", false);
					alert.setNegativeButton(alreadyvoted ? R.string.already_like : R.string.no_like, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("no_remember_like", true).apply();
						}
					});

					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Removes every listener registered in onCreate. Clearing chatListAdapter makes
	 * onIncomingMessage runnables that run afterwards skip their update. The service binder is
	 * detached before unbinding, and only when a connection was created, which happens in direct
	 * mode.
	 */
	@Override
	public void onDestroy() {
		try {
			AccountActivity.clearLoi();
			if (syncManager != null)
				syncManager.removeSyncListener(this);
			chatListAdapter = null;
			ChatsManager.getSingleton(this).removeMessageProcessingListener(this);
			if (idleServiceConnection != null) {
				if (idleServiceBinder != null)
					idleServiceBinder.detachService(this);
				unbindService(idleServiceConnection);
			}
			if (mHandler != null) mHandler.removeLoginListener(this);
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sync item calls syncManager directly. All items also go on to the superclass handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.sync_all) {
			syncManager.getNewMail();
		} else if (id == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.about) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Last status passed to setConnectedStatus. It starts null, so the first call always shows the
	 * banner, and repeating a status does not replay the animation.
	 */
	IdleStatus currentStatus;

	/**
	 * Slides the status banner to translationY 0 while shrinking the invite header to 0.7 scale
	 * over 400 ms. For Connected, once that ends, the banner slides up by its own height and the
	 * header returns to scale 1. Disconnected does the same after a 2000 ms delay. Waiting and
	 * Connecting leave the banner visible with their color and text.
	 */
	private void setConnectedStatus(final IdleStatus status) {
		if (currentStatus != status) {
			currentStatus = status;
			runOnUiThread(new Runnable() {
				public void run() {

					Log.e("mainstatus", status.toString());
					AnimatorSet as = new AnimatorSet();
					as.setDuration(400);
					ObjectAnimator animator1 = ObjectAnimator.ofFloat(statusView, "translationY", 0f).setDuration(400);
					ObjectAnimator animator2 = ObjectAnimator.ofFloat(getInviteFriendsViewHolder().list_item, "scaleY", .7f);
					ObjectAnimator animator3 = ObjectAnimator.ofFloat(getInviteFriendsViewHolder().list_item, "scaleX", .7f);
					if (currentStatus == IdleStatus.Connected) {
						statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_green)));
						statusView.setText(R.string.conectado);

						animator1.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// Checks currentStatus again when the slide-in ends. If the status
								// changed within those 400 ms, for example from Connected to
								// Connecting, the banner stays visible for the newer status.
								if (currentStatus == IdleStatus.Connected) {
									AnimatorSet as = new AnimatorSet();
									// Moving the banner by minus its height hides it above its
									// resting place; a 48 px banner, for example, ends at -48.
									ObjectAnimator animator1 = ObjectAnimator.ofFloat(statusView, "translationY", -1f * statusView.getHeight()).setDuration(400);
									ObjectAnimator animator2 = ObjectAnimator.ofFloat(getInviteFriendsViewHolder().list_item, "scaleY", 1f);
									ObjectAnimator animator3 = ObjectAnimator.ofFloat(getInviteFriendsViewHolder().list_item, "scaleX", 1f);
									as.play(animator1).with(animator2).with(animator3);
									Log.e("animator", "play1");
									as.start();
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
					} else if (currentStatus == IdleStatus.Disconnected) {
						statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_blue_notification)));
						statusView.setText(R.string.manualmode);
						animator1.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (currentStatus == IdleStatus.Disconnected) {
									AnimatorSet as = new AnimatorSet();
									ObjectAnimator animator1 = ObjectAnimator.ofFloat(statusView, "translationY", -1f * statusView.getHeight()).setDuration(400);
									ObjectAnimator animator2 = ObjectAnimator.ofFloat(getInviteFriendsViewHolder().list_item, "scaleY", 1f);
									ObjectAnimator animator3 = ObjectAnimator.ofFloat(getInviteFriendsViewHolder().list_item, "scaleX", 1f);
									as.play(animator1).with(animator2).with(animator3);
									Log.e("animator", "play4");
									// Disconnected (manual mode) keeps its banner visible for 2000
									// ms before sliding away.
									as.setStartDelay(2000);
									as.start();
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
					} else if (currentStatus == IdleStatus.Waiting) {
						Log.e("mf", "howstatus red");
						statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_red)));
						statusView.setText(R.string.esperando);
					} else {
						Log.e("mf", "howstatus orange");
						statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_orange)));
						statusView.setText(R.string.conectando);

					}

					// Every status plays the banner and header animations together. The listener
					// attached above only adds the slide-out step for Connected and Disconnected.
					as.play(animator1).with(animator2).with(animator3);
					as.start();
					Log.e("animation", "playing animation1");

				}
			});
		}
	}

	/**
	 * Called by ChatsManager, possibly off the UI thread, so the adapter update is posted. After
	 * onDestroy the adapter is null and the update is skipped.
	 */
	@Override
	public boolean onIncomingMessage(final ChatRoomEntry entry, final String from) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatListAdapter != null)
					chatListAdapter.incomingMessage(entry, from);
			}
		});
		return false;
	}

	/**
	 * Reports true only for an active Wi-Fi network. No active network gives false.
	 */
	private static boolean wifiActive(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


		NetworkInfo networkInfo = conn.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public void onMessageProcessed(long id, boolean sent) {

	}

	@Override
	public void onShowAddOpportunity(ChatRoomEntry entry) {

	}

	/**
	 * After login succeeds, the activation notice switcher is hidden on the UI thread.
	 */
	@Override
	public void onLoginSuccess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewSwitcher.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Adapter positions: 0 is the invite header, 1 to n are the chats and n+1 is the footer. The
	 * chats come from the full list, or from filteredChatListEntries while filtered is true.
	 */
	class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * The view type codes are 0 for a chat, 1 for the invite header (a local in
		 * getItemViewType) and 3 for the footer.
		 */
		private final int VIEW_ITEM_NORMAL = 0;
		private final int VIEW_ITEM_FOOTER = 3;

		private boolean filtered = false;
		/**
		 * The full chat list, changed in place by setChats, incomingMessage and chat deletion. The
		 * filtered list is rebuilt from it.
		 */
		private final ArrayList<ChatListEntry> chatListEntries = new ArrayList<ChatListEntry>() {
		};
		DBHandler dbHandler;
		private final ContactPictureLoader pictureLoader = ContactPictureLoader.getSingleton(NMActivity.this);
		/**
		 * Null until the first setFilter or flushFilter call. It is read only while filtered is
		 * true, apart from the null-guarded removal in the delete dialog.
		 */
		private ArrayList<ChatListEntry> filteredChatListEntries;
		/**
		 * One header holder for the adapter's lifetime. It is not recyclable and is returned by
		 * onCreateViewHolder for the header type, so the view animated by setConnectedStatus is
		 * the one on screen.
		 */
		InviteFriendsViewHolder inviteFriendsViewHolder;

		public ChatListAdapter() {
			dbHandler = DBHandler.getSingleton(NMActivity.this);
			View v = LayoutInflater.from(NMActivity.this).inflate(R.layout.invite_friends_item, null, false);

			inviteFriendsViewHolder = new InviteFriendsViewHolder(v);
			inviteFriendsViewHolder.setIsRecyclable(false);
			inviteFriendsViewHolder.pictureName = (MaterialDesignIconsTextView) v.findViewById(R.id.activity_wizard_media_possition);
			inviteFriendsViewHolder.list_item = (LinearLayout) v.findViewById(R.id.list_item);
		}

		/**
		 * Clears the filtered subset and redraws the full list.
		 */
		public void flushFilter() {
			filteredChatListEntries = new ArrayList<>();
			filtered = false;
			notifyDataSetChanged();
		}

		/**
		 * Keeps entries whose last message, contact data or contact name contains the query,
		 * ignoring case; for example, "ana" matches the name "Ana". It always scans the full list.
		 */
		public void setFilter(String queryText) {
			filteredChatListEntries = new ArrayList<>();
			for (ChatListEntry item : chatListEntries)
				if (item.last_message.toLowerCase().contains(queryText.toLowerCase())
						|| item.c_data.toLowerCase().contains(queryText.toLowerCase())
						|| item.c_name.toLowerCase().contains(queryText.toLowerCase()))
					filteredChatListEntries.add(item);
			filtered = true;
			notifyDataSetChanged();
		}


		class InviteFriendsViewHolder extends RecyclerView.ViewHolder {
			LinearLayout list_item;

			MaterialDesignIconsTextView pictureName;

			public InviteFriendsViewHolder(View itemView) {
				super(itemView);
			}


		}

		public InviteFriendsViewHolder getInviteFriendsViewHolder() {
			return inviteFriendsViewHolder;
		}

		/**
		 * Header requests reuse the prebuilt header holder instead of inflating a new view.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh;
			if (viewType == VIEW_ITEM_NORMAL) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
				vh = new ViewHolder(v);
				((ViewHolder) vh).contactName = (TextView) v.findViewById(R.id.contactName);
				((ViewHolder) vh).lastMessage = (TextView) v.findViewById(R.id.lastMessage);
				((ViewHolder) vh).list_item = (LinearLayout) v.findViewById(R.id.list_item);
				((ViewHolder) vh).contactCircle = (ImageView) v.findViewById(R.id.contactCircle);
				((ViewHolder) vh).newMessages = (MaterialDesignIconsTextView) v.findViewById(R.id.new_mess_signal);
			} else if (viewType == VIEW_ITEM_FOOTER) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_footer_item, parent, false);
				vh = new FooterViewHolder(v);
			} else vh = inviteFriendsViewHolder;

			return vh;
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			TextView contactName, lastMessage;
			ImageView contactCircle;
			MaterialDesignIconsTextView newMessages;

			LinearLayout list_item;

			public ViewHolder(View itemView) {
				super(itemView);
			}
		}

		class FooterViewHolder extends RecyclerView.ViewHolder {

			public FooterViewHolder(View itemView) {
				super(itemView);
			}


		}

		public void setChats(List<ChatListEntry> entries) {
			chatListEntries.clear();
			chatListEntries.addAll(entries);
			// a search being shown is run again over the new list
			if (filtered)
				setFilter(sv.getQuery().toString());
			else
				notifyDataSetChanged();
		}

		// Position 0 is the invite header, the position after the last chat is the footer.
		@Override
		public int getItemViewType(int position) {
			int VIEW_ITEM_INVITE_FRIENDS = 1;

			if (position == 0)
				return VIEW_ITEM_INVITE_FRIENDS;
			// For example, with 3 chats and no filter the count is 5: position 0 is the header,
			// positions 1 to 3 are chats and 4 is the footer.
			if ((filtered && position == filteredChatListEntries.size() + 1) ||
					(!filtered && position == chatListEntries.size() + 1))
				return VIEW_ITEM_FOOTER;
			else
				return VIEW_ITEM_NORMAL;
		}

		/**
		 * Header clicks start the invite flow with the same permission check as the floating
		 * button, using the invite codes. Chat rows use position minus one as the list index
		 * because of the header; the footer binds nothing.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof InviteFriendsViewHolder) {
				((InviteFriendsViewHolder) holder).list_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Runtime permission check on API 23 and above; after a grant,
						// onRequestPermissionsResult continues the flow.
						if (Build.VERSION.SDK_INT >= 23) {
							if (checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
									PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
										REQUEST_READ_CONTACTS_INVITE);
							} else {
								startActivityForResult(
										new Intent(NMActivity.this, ContactsActivity.class).putExtra("invite_triggered", true),
										SELECT_CONTACT_ACTION_INVITE);
							}
						} else {
							startActivityForResult(
									new Intent(NMActivity.this, ContactsActivity.class).putExtra("invite_triggered", true),
									SELECT_CONTACT_ACTION_INVITE);
						}
					}
				});

			} else if (holder instanceof FooterViewHolder) {

			} else if (holder instanceof ViewHolder) {
				final ChatListEntry entry;
				if (filtered) entry = filteredChatListEntries.get(position - 1);
				else entry = chatListEntries.get(position - 1);
				((ViewHolder) holder).contactName.setText(entry.c_name);
				((ViewHolder) holder).lastMessage.setText(entry.last_message);
				// Unread chats show the new-message marker and a darker last-message color.
				if (entry.new_message) {
					((ViewHolder) holder).lastMessage.setTextColor(Color.parseColor("#000000"));
					((ViewHolder) holder).newMessages.setVisibility(View.VISIBLE);

				} else {
					((ViewHolder) holder).lastMessage.setTextColor(Color.parseColor("#4f4f4f"));
					((ViewHolder) holder).newMessages.setVisibility(View.GONE);
				}
				final ChatListEntry boundEntry = entry;
				((ViewHolder) holder).list_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opening a chat passes its contact data under the extra key from
						// resources.
						Intent intent = new Intent(NMActivity.this, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						intent.putExtra(getString(R.string.extra_c_data), boundEntry.c_data);
						startActivity(intent);
					}
				});

				((ViewHolder) holder).list_item.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NMActivity.this);
						builder
								.setTitle(getString(R.string.eliminar_chat))
								.setMessage(getString(R.string.esta_accion_no_se_puede_deshacer_chat))
								.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Removes the row from the database first. Only a non-zero
										// result removes the entry from both lists and animates
										// the removal at the holder's current adapter position.
										if (dbHandler.deleteChatListEntry(String.valueOf(boundEntry.c_data)) != 0) {
											chatListEntries.remove(boundEntry);
											if (filteredChatListEntries != null)
												filteredChatListEntries.remove(boundEntry);
											notifyItemRemoved(holder.getAdapterPosition());
										}
									}
								})
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {

									}
								}).show();
						return true;
					}
				});
				// Loads the contact picture into the row's circle, using the contact data and
				// name.
				pictureLoader.loadContactPicture(entry.c_data, entry.c_name, ((ViewHolder) holder).contactCircle);

			}
		}

		@Override
		public int getItemCount() {
			// Two extra rows, for the header and the footer, on top of whichever list is active.
			return this.filtered ? filteredChatListEntries.size() + 2 : chatListEntries.size() + 2;
		}

		/**
		 * Marks the sender's chat unread, sets its last message and moves it to the top. A new
		 * chat while a search is shown runs the search again.
		 */
		public void incomingMessage(final ChatRoomEntry entry, final String from) {
			for (int i = 0; i < chatListEntries.size(); i++) {
				if (chatListEntries.get(i).c_data.equals(from)) {
					{
						chatListEntries.get(i).new_message = true;
						chatListEntries.get(i).last_message = entry.body;
						if (i != 0) {
							// Moving the entry from index i to index 0 changes adapter rows 1 to
							// i+1, since row numbers are offset by the header. For example, with i
							// = 2 the entry moves from row 3 to row 1 and rows 1, 2 and 3 are
							// refreshed.
							chatListEntries.add(0, chatListEntries.remove(i));
							notifyItemRangeChanged(1, i + 1);
						} else
							notifyItemChanged(1);
						return;
					}
				}
			}
			// No chat with this sender yet: add a new entry at the top
			ChatListEntry chatListEntry = new ChatListEntry();
			chatListEntry.last_message = entry.body;
			chatListEntry.new_message = true;
			chatListEntry.c_data = from;
			// The displayed name comes from the database by sender, and the entry becomes the
			// first row.
			chatListEntry.c_name = dbHandler.getContactName(from);
			chatListEntries.add(0, chatListEntry);
			if (filtered)
				setFilter(sv.getQuery().toString());
			else
				notifyItemInserted(1);

		}
	}


}
