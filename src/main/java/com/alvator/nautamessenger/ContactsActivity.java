/*
 * Lists the app's saved contacts in a searchable RecyclerView. From that list the user can pick a
 * contact to return to the caller, add one from the system phone picker, delete one or invite one.
 * The activity also drives contact syncing through the shared ContactsManager. It registers itself
 * as a front-end listener on the manager in onCreate and removes itself in onDestroy. The manager
 * calls back with load counts, sync status changes, sync prompts and permission requests, and
 * those callbacks update the swipe spinner, the sync menu item and the adapter. The inner
 * ContactListAdapter holds the full list plus a filtered view and always reports one extra row for
 * a footer.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvator.nautamessenger.Communication.Protocol.Constants;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.NMClient;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives ContactsManager's front-end callbacks. Those that touch views post their work through
 * runOnUiThread, so they can be invoked from any thread.
 */
public class ContactsActivity extends AppCompatActivity implements ContactsManager.ContactFrontEndListener {
    /**
     * States reported by manager.getStatus() or pushed through onSyncStatusChanged.
     * showCurrentStatus turns the spinner on only for ContactsSyncBusy; for three of the others it
     * also shows a snackbar.
     */
    public enum ContactsStatus {
        ContactsSyncBusy,
        ContactsSyncError,
        ContactsMessageSent,
        ContactsSynced,
        ContactsWaitingResponse,
    }
    /**
     * Request code for the system phone picker started in selectContact and matched in
     * onActivityResult.
     */
    private static final int REQUEST_SELECT_PHONE_NUMBER = 1;
    /**
     * Request code for the READ_CONTACTS permission. It shares the value 1 with
     * REQUEST_SELECT_PHONE_NUMBER, but permission results and activity results arrive through
     * separate callbacks.
     */
    private final int READ_CONTACTS = 1;
    /**
     * Set by onNeedReadContactsPermission and held until the permission result arrives, when it is
     * passed to manager.setAllContacts.
     */
    private boolean preventSyncAfterLoadValue;
    NMClient nmClient;
    /**
     * The pull-to-refresh layout whose spinner doubles as the sync-busy indicator; only refresh()
     * and onRefresh toggle it.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView rv;
    public ContactListAdapter adapter;
    DBHandler dbHandler;
    ContactsManager manager;
    MessageHandler messageHandler;
    SearchView sv;
    private FloatingActionButton fab;

    /**
     * Null until onCreateOptionsMenu runs, so every use elsewhere checks for null first.
     */
    private MenuItem syncMenuItem;
    /**
     * Cached menu state that onContactsLoaded writes and onCreateOptionsMenu applies; it starts
     * false, which keeps the sync item hidden until a load reports unsynced contacts.
     */
    private boolean showMenu;
    private String menuTitle;

    /**
     * Non-null while a confirm-before-add or sync dialog built through it is open. Each dialog's
     * dismiss listener resets it to null, and both dialog methods refuse to open a new one while
     * it is set.
     */
    private AlertDialog.Builder builder;

    private boolean needsContactSyncing = false;

    /**
     * A null argument falls back to manager.getStatus(). The snackbar branches create views
     * directly, so callbacks from other threads reach this method through onSyncStatusChanged,
     * which posts the call to the UI thread. The spinner calls go through refresh, which posts on
     * its own.
     */
    public void showCurrentStatus(ContactsStatus overrideStatus) {
        ContactsStatus status;
        if (overrideStatus == null) status = manager.getStatus(); else     //if the user supplies a status value, use it instead of the global one
            status = overrideStatus;
        switch (status) {
            case ContactsSyncBusy: {
                refresh(true);
                break;
            }
            case ContactsSyncError: {
                // The three message snackbars appear only when NMConstants.isUsingMail() is true.
                // The spinner is stopped regardless.
                if (NMConstants.isUsingMail())
                    Snackbar.make(findViewById(R.id.coord), R.string.problema_de_sincronizacion, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                refresh(false);
                break;
            }
            case ContactsMessageSent: {
                if (NMConstants.isUsingMail())
                    Snackbar.make(findViewById(R.id.coord), R.string.se_ha_enviado_el_mensaje, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                refresh(false);
                break;
            }
            case ContactsWaitingResponse: {
                if (NMConstants.isUsingMail())
                    Snackbar.make(findViewById(R.id.coord), R.string.en_espera_de_respuesta, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                refresh(false);
                break;
            }
            case ContactsSynced: {
                refresh(false);
                break;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = DBHandler.getSingleton(ContactsActivity.this);
        setContentView(R.layout.activity_contacts);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);     //show the back button
        nmClient = NMClient.getSingleton(ContactsActivity.this);

        rv = (RecyclerView) findViewById(R.id.contactList);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe turns the spinner on and reloads local contacts; the spinner
                        // stays on until showCurrentStatus receives a status other than
                        // ContactsSyncBusy.
                        mSwipeRefreshLayout.setRefreshing(true);
                        manager.loadLocalContacts();
                    }
                }
        );

        sv = (SearchView) findViewById(R.id.search);
        // Submitting returns false, so SearchView keeps its default behaviour. Every text change,
        // including clearing, goes through filter.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return true;
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.add_contact_fab);
        rv.setLayoutManager(new LinearLayoutManager(this));

        messageHandler = MessageHandler.getSingleton(ContactsActivity.this);
        manager = ContactsManager.getSingleton(this);
        // The listener is registered only after this load call. The busy check below then syncs
        // the spinner with a sync that may already be running.
        manager.loadLocalContacts();
        manager.addFrontEndListener(this);

        if (manager.getStatus() == ContactsStatus.ContactsSyncBusy) {
            refresh(true);
        }

        adapter = new ContactListAdapter(this);

        //If the app is just resuming and there is already data, restore it
        if (savedInstanceState != null) {
            adapter.setContacts(savedInstanceState.<ContactData>getParcelableArrayList("contacts"));
        }
        else {          //otherwise load the contacts from the database
            List<ContactData> contactDatas = dbHandler.GetContacts();
            adapter.setContacts(contactDatas);
            // An empty database shows a loading hint, because contacts are expected to arrive from
            // the manager's load.
            if (contactDatas.size() == 0)
                Snackbar.make(findViewById(R.id.coord), R.string.loading_contacts, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
        }

        rv.setAdapter(adapter);

        //scroll to the first uninvited contact, if needed
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("invite_triggered")) {
            int firstUninvitedContactIndex = adapter.getFirstUninvitedContactIndex();
            if (firstUninvitedContactIndex != -1) rv.scrollToPosition(firstUninvitedContactIndex);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectContact();
            }
        });
    }

    /**
     * Posts the spinner change to the UI thread, so callers on any thread can use it. True shows
     * the spinner and false hides it.
     */
    private void refresh(final boolean refresh) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (refresh)
                    mSwipeRefreshLayout.setRefreshing(true);
                else
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the singleton manager from calling back into a destroyed activity.
        manager.removeFrontEndListener(this);
    }

    /**
     * A null or empty query restores the full list; any other text filters it. Calls that arrive
     * before the adapter exists are ignored.
     */
    public void filter(String val) {
        if (adapter != null) {
            if (val == null || val.isEmpty()) adapter.flushFilter(); else
                adapter.setFilter(val);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the full list, not the filtered one; onCreate restores from the same key.
        outState.putParcelableArrayList("contacts", adapter.getContacts());
    }

    /**
     * Opens the system picker for phone-number rows. If no installed app handles ACTION_PICK for
     * that type, nothing happens.
     */
    public void selectContact() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_SELECT_PHONE_NUMBER);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (reqCode == REQUEST_SELECT_PHONE_NUMBER) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Get the URI and query the content provider for the phone number
                Uri contactUri = data.getData();
                // Columns read from the picked phone row: the raw number, the provider's
                // normalized number, the phone type, the owning contact id and the display name.
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                };

                // If the cursor returned is valid, get the phone number
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                String number;
                String nNumber;
                boolean isMobile;
                long id;
                String displayName;
                // Only the first row of the result is used, and the cursor is closed on both the
                // success and the empty path.
                if (cursor != null && cursor.moveToFirst()) {       //if we were able to query phone data successfully

                    /* Number query */
                    int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);        //get the column index of number
                    number = cursor.getString(numberIndex);                           //get the string version of the number

                    // Keeps a leading "+" and then only ASCII digits. For example, "+53 (5)
                    // 123-4567" becomes "+5351234567" and "555-0100" becomes "5550100". A "+"
                    // anywhere other than the start is dropped.
                    String newNumber = "";
                    //add the + at the beginning
                    if(number.startsWith("+")) newNumber = "+";

                    //sanitize the phone number into a raw numerals string
                    for(char digit : number.toCharArray())
                    {
                        if (digit =='0' || digit=='1' || digit=='2' || digit=='3' || digit=='4' || digit =='5' || digit=='6' || digit=='7' || digit=='8' || digit=='9')
                            newNumber = newNumber.concat(String.valueOf(digit));
                    }
                    number = newNumber;

                    /* Normalized number query */
                    int nNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);       //get the column index of normalized number
                    // The normalized number becomes the contact's stored number when present. A
                    // null or empty value sends the flow into the country-code dialog below.
                    nNumber = cursor.getString(nNumberIndex);

                    /* Type query */
                    int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);     //get the column index of number type
                    final int mobileCode = 2;
                    // A row whose TYPE column equals 2 counts as mobile and is added immediately.
                    // Every other type first passes through showContinueAddingDialog.
                    isMobile = (cursor.getInt(typeIndex) == mobileCode);

                    /* Contact ID query */
                    int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);       //get the column index of ID
                    // The id is read with getInt and widened into the long; it is later turned
                    // into a string for ContactData.
                    id = cursor.getInt(idIndex);

                    /* Contact name query */
                    int displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);       //get the column index of display name
                    displayName = cursor.getString(displayNameIndex);   //get the string version of the contact name

                    cursor.close();

                    // A final copy of the sanitized number, needed because the anonymous callbacks
                    // below capture it.
                    final String finalNumber = number;

                    //create an instance of the callbacks to reuse
                    final AddContactCallbacks cb = new AddContactCallbacks() {
                        @Override
                        public void userAgree(boolean agree) {
                            if (!agree) return;
                            // The contact is built from the picker's id as a string, the
                            // normalized number and the display name; for the country-code path,
                            // contact_data is filled in later by the dialog.
                            final ContactData cd = new ContactData(String.valueOf(id),
                                    nNumber,
                                    displayName);
                            if (adapter != null) {
                                // With a normalized number the contact goes straight to the
                                // adapter. Without one, a dialog asks for a country code and
                                // previews the resulting number as the user types.
                                if (nNumber != null && !nNumber.isEmpty())
                                    adapter.addContact(cd, ContactsActivity.this);
                                else {      //if there is no international number, ask for the country code

                                    final View v = getLayoutInflater().inflate(R.layout.coutry_code_dialog, null);
                                    final EditText et = (EditText) v.findViewById(R.id.cc);
                                    final TextView fn = (TextView) v.findViewById(R.id.finalNumber);
                                    final TextView cn = (TextView) v.findViewById(R.id.c_name);

                                    // The preview starts as the sanitized number marked as
                                    // non-standard, until a country code is typed.
                                    fn.setText("Teléfono: ".concat(finalNumber + "(No estándar)"));

                                    if (displayName != null && !displayName.isEmpty())
                                        cn.setText(displayName);

                                    et.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            // Recomputes the preview after every edit. For
                                            // example, code "1" with number "2025550100" is
                                            // formatted in E.164 as "+12025550100" and shown
                                            // followed by the region code in parentheses. The
                                            // library's unknown-region code ZZ is replaced by a
                                            // fixed label.
                                            PhoneNumberUtil pUtil = PhoneNumberUtil.getInstance();
                                            String code = et.getText().toString();
                                            // With the code field emptied, the preview reverts and
                                            // cd.contact_data keeps whatever value it already had.
                                            if (code.isEmpty()) {
                                                fn.setText(finalNumber.concat("(No estándar)"));
                                                return;
                                            }
                                            Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber()
                                                    .setCountryCode(Integer.valueOf(code))
                                                    .setNationalNumber(Long.valueOf(finalNumber));
                                            String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.valueOf(code)).toUpperCase();
                                            String formatted = pUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
                                            if (formatted != null && !formatted.equals("") && formatted.length() > 0) {
                                                if (regionCode.equals("ZZ"))
                                                    regionCode = "Desconocido";
                                                fn.setText(formatted.concat("(").concat(regionCode).concat(")"));
                                                // Stores the formatted number on the contact, so the
                                                // positive button adds it in that form.
                                                cd.contact_data = formatted;
                                            } else {
                                                fn.setText(finalNumber.concat("(No estándar)"));
                                                cd.contact_data = finalNumber;
                                                return;
                                            }
                                        }
                                    });
                                    new AlertDialog.Builder(ContactsActivity.this)
                                            .setTitle("Escriba el código de país")
                                            .setView(v)
                                            .setNegativeButton(R.string.cancel, null)
                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // If no formatted number was stored, the sanitized
                                                    // number is used with a leading "+" guaranteed. For
                                                    // example, "5550100" is saved as "+5550100", while
                                                    // "+5351234567" is kept as is.
                                                    if (cd.contact_data == null || cd.contact_data.isEmpty())
                                                        if (finalNumber.startsWith("+")) cd.contact_data = finalNumber; else
                                                            cd.contact_data = "+".concat(finalNumber);
                                                    adapter.addContact(cd, ContactsActivity.this);
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    };

                    // Non-mobile numbers need confirmation first; mobile ones are added at once.
                    if (!isMobile) showContinueAddingDialog(cb); else cb.userAgree(true);
                } else if (cursor != null)
                    cursor.close();
            }
        }
    }

    @Override
    public void onContactsLoaded(int syncedContactsCount, int noSyncedContactsCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The menu may not exist yet, so visibility and title are also cached in showMenu
                // and menuTitle, and onCreateOptionsMenu applies them. With syncedContactsCount 0
                // the title offers to sync everyone; otherwise the plural text is chosen by the
                // unsynced count, e.g. 3 picks the "other" form with 3 inserted. With none left
                // unsynced the item is hidden.
                if (noSyncedContactsCount > 0) {

                    if (syncMenuItem != null) syncMenuItem.setVisible(true);
                    showMenu = true;

                    if (syncedContactsCount == 0) {
                        if (syncMenuItem != null) syncMenuItem.setTitle(R.string.sincronizar_todos_los_contactos);
                        menuTitle = getString(R.string.sincronizar_todos_los_contactos);
                    }
                    else if (syncedContactsCount > 0 && this != null) {
                        menuTitle = getResources().getQuantityString(R.plurals.sync_contacts_menu_text, noSyncedContactsCount, noSyncedContactsCount);
                        if (syncMenuItem != null) syncMenuItem.setTitle(menuTitle);
                    }
                } else {
                    if (syncMenuItem != null) syncMenuItem.setVisible(false);
                    showMenu = false;
                }
                // After every load report the adapter is refilled from the database, whatever the
                // counts were.
                adapter.setContacts(dbHandler.GetContacts());
            }
        });
    }

    @Override
    public void onNeedSyncing(int noSyncedContactsCount) {
        showSyncDialog(noSyncedContactsCount);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onNeedReadContactsPermission(boolean preventSyncAfterLoad) {
        this.preventSyncAfterLoadValue = preventSyncAfterLoad;          //save the sync preferences for later use

        if (this != null)
            this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS);
    }

    @Override
    public void onSyncStatusChanged(final ContactsStatus newStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCurrentStatus(newStatus);
            }
        });
    }

    @Override
    public void onSyncError(String errorMessage) {
        Toast.makeText(ContactsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Single callback carrying the user's answer to the continue-adding prompt; true means add the
     * contact and false means stop.
     */
    private interface AddContactCallbacks {
        void userAgree(boolean agree);
    }

    /**
     * If the never-ask preference is set, the callback gets true with no dialog. While another
     * builder dialog is open the request is dropped, and the callback is never called. The dismiss
     * listener also fires after either button, because clicking a button dismisses the dialog. The
     * callback therefore gets true and then false, and the false call returns early.
     */
    private void showContinueAddingDialog(final AddContactCallbacks cb) {
        boolean continueAddingNeverShow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_pre_add_new_contact_no_remember), false);
        if (continueAddingNeverShow) {
            cb.userAgree(true);
            return;
        }

        if (builder == null) {          //only show the dialog if the user has not dismissed another dialog too soon
            builder = new AlertDialog.Builder(ContactsActivity.this);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    builder = null;
                    cb.userAgree(false);
                }
            });

            builder
                    .setTitle(getString(R.string.pre_add_new_contact_title))
                    .setMessage(getString(R.string.pre_add_contact_text))
                    .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //continue
                            cb.userAgree(true);
                        }
                    })
                    .setNegativeButton(R.string.continuar_siempre, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Continue always" stores the preference, so later non-mobile picks
                            // skip this dialog, then proceeds like "Continue".
                            PreferenceManager.getDefaultSharedPreferences(ContactsActivity.this).edit()
                                    .putBoolean(getString(R.string.pref_pre_add_new_contact_no_remember), true).apply();
                            cb.userAgree(true);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case READ_CONTACTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //sync all the contacts (including contacts that the user seen before and decided not to sync

                    showCurrentStatus(ContactsStatus.ContactsSyncBusy);
                    manager.setAllContacts(preventSyncAfterLoadValue);
                } else {
                    //no permission granted
                    Toast.makeText(this, R.string.contacts_not_loaded, Toast.LENGTH_LONG).show();
                    showCurrentStatus(ContactsStatus.ContactsSyncError);
                }
                break;
            }
        }
    }

    /**
     * Forwards to the adapter and does nothing before the adapter exists.
     */
    public void setContactHasAccount(String c_data) {
        if (adapter != null)
            adapter.setContactHasAccount(c_data);
    }


    /**
     * Returns early while another builder dialog is open, so the sync prompt never stacks on top
     * of one. The dismiss listener frees the builder for the next prompt. A failure in show is
     * printed and otherwise ignored.
     */
    private void showSyncDialog(int notSyncedContactsCount) {
        if (this == null || builder != null) return;

        builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                builder = null;
            }
        });

        builder
                // The count goes in the title: a dialog with a message would show no list for the box.
                .setTitle(getResources().getQuantityString(R.plurals.sync_contacts_dialog_text, notSyncedContactsCount, notSyncedContactsCount))
                .setPositiveButton(getString(R.string.sincronizar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {        //dont save the choice, so the user get asked for asnync whenever there is this kind of contact
                         manager.syncContacts();
                    }
                })
                .setNegativeButton(getString(R.string.quizasluego), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.no_volver_a_mostrar)}, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(ContactsActivity.this).edit()
                                .putBoolean(Constants.dontshowsyncmessage, isChecked).apply();             //Store the users choice to stop nagging

                    }
                })
        ;
        try {
            builder.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts, menu);

        syncMenuItem = menu.findItem(R.id.action_sync_contacts);
        syncMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Tapping the sync item starts a manager sync directly, without the confirmation
                // dialog.
                manager.syncContacts();
                return true;
            }
        });
        syncMenuItem.setVisible(showMenu);
        syncMenuItem.setTitle(menuTitle);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!sv.isIconified()) {
            sv.setQuery("", false);
            sv.setIconified(true);
        } else
            super.onBackPressed();
    }

    /**
     * Positions index into filteredContacts while filtered is true and into allContacts otherwise.
     * The row at the index equal to that list's size is the footer. For example, three contacts
     * produce four rows, with position 3 as the footer.
     */
    class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The same list object is kept for the adapter's life: setContacts clears and refills it,
         * and getContacts hands out this live list for saving state.
         */
        private ArrayList<ContactData> allContacts = new ArrayList<ContactData>() {};
        /**
         * Rebuilt on every setFilter call, so contacts added later appear in it only after the
         * next filter change.
         */
        private ArrayList<ContactData> filteredContacts;
        private final Context context;
        /**
         * Key, read from a string resource, under which the tapped contact's number is returned to
         * the caller.
         */
        private final String EXTRA_C_DATA;
        /**
         * getItemViewType returns VIEW_ITEM_NORMAL for contact rows and VIEW_ITEM_FOOTER for the
         * extra last row.
         */
        private final int VIEW_ITEM_NORMAL = 0;
        private final int VIEW_ITEM_FOOTER = 1;
        private final ContactPictureLoader pictureLoader;
        private boolean filtered = false;

        ContactListAdapter(Context context) {
            this.context = context;
            this.EXTRA_C_DATA = context.getString(R.string.extra_c_data);
            pictureLoader = ContactPictureLoader.getSingleton(context);
        }

        /**
         * Drops the filter and redraws the full list.
         */
        public void flushFilter() {
            filteredContacts = new ArrayList<ContactData>();
            filtered = false;
            notifyDataSetChanged();
        }

        /**
         * Keeps contacts whose name or number contains the query, ignoring case. For example, "an"
         * keeps "Ana" and "Juan". The search always starts from allContacts, so each query narrows
         * the full list, not the previous result.
         */
        public void setFilter(String query) {
            filteredContacts = new ArrayList<ContactData>();

            for(ContactData item : allContacts) {
                if (!item.contact_name.toLowerCase().contains(query.toLowerCase()) && !item.contact_data.toLowerCase().contains(query.toLowerCase())) continue;
                filteredContacts.add(item);
            }
            filtered = true;
            notifyDataSetChanged();
        }

        ArrayList<ContactData> getContacts() {
            return allContacts;
        }

        /**
         * Searches the full list, which is what onCreate shows before any filter is applied.
         */
        int getFirstUninvitedContactIndex() {
            for (int i = 0; i < allContacts.size(); i++)
                if (!allContacts.get(i).has_account) return i;
            return -1;
        }

        /**
         * The list contents change on the calling thread; only the redraw is posted to the UI
         * thread.
         */
        void setContacts(List<ContactData> contacts) {
            allContacts.clear();
            allContacts.clear();
            allContacts.addAll(contacts);
            ContactsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;

            if (viewType == VIEW_ITEM_NORMAL) {
                View v = LayoutInflater.from(ContactsActivity.this).inflate(R.layout.contact_list_item, parent, false);
                vh = new ContactViewHolder(v);
                ((ContactViewHolder) vh).contactName = (TextView) v.findViewById(R.id.contactName);
                ((ContactViewHolder) vh).contactPhone = (TextView) v.findViewById(R.id.contact_phone);
                ((ContactViewHolder) vh).contactCircle = (ImageView) v.findViewById(R.id.contactCircle);
                ((ContactViewHolder) vh).inviteBtn = (Button) v.findViewById(R.id.inviteBtn);
                ((ContactViewHolder) vh).list_item = (LinearLayout) v.findViewById(R.id.list_item);
            }
            else if (viewType == VIEW_ITEM_FOOTER) {
                View v = LayoutInflater.from(ContactsActivity.this).inflate(R.layout.contact_list_footer_item, parent, false);
                vh = new FooterViewHolder(v);
            }
            else {
                View v = LayoutInflater.from(ContactsActivity.this).inflate(R.layout.invite_friends_item, parent, false);
                vh = new InviteFriendsViewHolder(v);
                ((InviteFriendsViewHolder) vh).pictureName = (TextView) v.findViewById(R.id.pictureName);
            }
            return vh;

        }

        @Override
        public int getItemViewType(int position) {
            ArrayList<ContactData> contacts = null;
            if (filtered)
                contacts = filteredContacts;
                else contacts = allContacts;
            return (position == contacts.size() ? VIEW_ITEM_FOOTER : VIEW_ITEM_NORMAL);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ArrayList<ContactData> contacts = null;
            if (filtered)
                contacts = filteredContacts;
            else contacts = allContacts;
            if (holder instanceof ContactViewHolder) {
                final ContactData ctx = contacts.get(position);

                // The picture is requested by the contact's local id parsed as an int, with the
                // name passed along.
                pictureLoader.loadContactPicture(Integer.parseInt(ctx.local_id), ctx.contact_name, ((ContactViewHolder) holder).contactCircle);

                ((ContactViewHolder) holder).contactName.setText(String.valueOf(ctx.contact_name));
                ((ContactViewHolder) holder).contactPhone.setText(String.valueOf(ctx.contact_data));

                ((ContactViewHolder) holder).list_item.setOnClickListener(new View.OnClickListener() {
                    // Tapping a contact returns its number to the caller under EXTRA_C_DATA and
                    // closes this screen.
                    @Override
                    public void onClick(View v) {
                        ContactsActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_C_DATA, ctx.contact_data));
                        ContactsActivity.this.finish();
                    }
                });

                // Captures the list shown at bind time, so a long press deletes from that same
                // list even if the filter changes later.
                final ArrayList<ContactData> list = contacts;
                ((ContactViewHolder) holder).list_item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.eliminar_contacto))
                                .setMessage(context.getString(R.string.esta_accion_no_se_puede_deshacer_contacto))
                                .setPositiveButton(context.getString(R.string.eliminar), new DialogInterface.OnClickListener() {
                                    // Both deletes and the remove read getAdapterPosition before
                                    // notifyItemRemoved runs, so they all see the same position.
                                    // The deletes must come before list.remove, because removing
                                    // shifts later items down. The removal applies to the list on
                                    // screen and to the full one.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //Delete from ChatList
                                        dbHandler.deleteChatListEntry(String.valueOf(list.get(holder.getAdapterPosition()).contact_data));

                                        //Delete from Contacts
                                        dbHandler.deleteContact(String.valueOf(list.get(holder.getAdapterPosition()).contact_data));

                                        allContacts.remove(list.remove(holder.getAdapterPosition()));
                                        notifyItemRemoved(holder.getAdapterPosition());
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.cancel), null)
                                .show();
                        return true;
                    }
                });

                // INVISIBLE hides the invite button while keeping its space, so rows with and
                // without accounts line up.
                if (ctx.has_account) {
                    ((ContactViewHolder) holder).inviteBtn.setVisibility(View.INVISIBLE);
                } else {
                    ((ContactViewHolder) holder).inviteBtn.setVisibility(View.VISIBLE);
                }

                ((ContactViewHolder) holder).inviteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The invite uses email when ContactHelper finds an address for the
                        // contact, and SMS otherwise. The SMS address is the stored number with
                        // "+" removed, so "+5351234567" becomes "5351234567". Either path goes
                        // through a chooser, and any exception shows a short toast.
                        String contactMail = ContactHelper.getContactMail(context, ctx.local_id);
                        if (contactMail == null || contactMail.equals("")) {
                            try {
                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                sendIntent.setType("text/plain");
                                sendIntent.setData(Uri.parse("smsto:"));
                                sendIntent.putExtra("address", ctx.contact_data.replace("+", ""));
                                sendIntent.putExtra("sms_body", context.getString(R.string.nauta_messenger_invitation_sms, context.getPackageName()));
                                startActivity(Intent.createChooser(sendIntent, "Invitar con:"));
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.no_se_ha_podido_invitar, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
                                shareIntent.setType("text/plain");
                                shareIntent.setData(Uri.parse("mailto:"));
                                shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contactMail});
                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Instala esta esta app");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.nauta_messenger_invitation_mail, context.getPackageName()));
                                startActivity(Intent.createChooser(shareIntent, "Invitar con:"));
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.no_se_ha_podido_invitar, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            int size;
            if (filtered) {
                size = filteredContacts.size();
            }
            else size = allContacts.size();
            return ++size;
        }

        /**
         * Its fields are assigned in onCreateViewHolder right after construction.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {
            ImageView contactCircle;
            TextView contactName;
            TextView contactPhone;
            Button inviteBtn;
            LinearLayout list_item;

            public ContactViewHolder(View itemView) {
                super(itemView);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        class InviteFriendsViewHolder extends RecyclerView.ViewHolder {
            TextView pictureName;

            public InviteFriendsViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Marks every contact whose number equals c_data, not just the first, and posts a redraw
         * for each matching index.
         */
        public void setContactHasAccount(String c_data) {
            for (int i = 0; i < allContacts.size(); i++) {
                ContactData cd = allContacts.get(i);
                if (cd.contact_data.equals(c_data)) {
                    allContacts.get(i).server_id = "1";
                    allContacts.get(i).has_account = true;
                    final int finalI = i;
                    ContactsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(finalI);
                        }
                    });
                }
            }
        }

        /**
         * Scrolls to the end first. A contact whose number already exists is not added: a toast
         * appears, the list scrolls to the existing entry and -1 is returned. Otherwise the
         * contact is appended and written to the database. On success local contacts are reloaded.
         * On failure the contact is taken back out of the list. The adapter is not notified here;
         * the new row shows when the list is next refreshed.
         */
        public long addContact(ContactData cd, final Context ctx) {
            rv.scrollToPosition(allContacts.size());
            long res = -1;
            int i = 0;
            for (ContactData contact : allContacts) {
                String contact_data = contact.contact_data;
                if (!contact_data.equals(cd.contact_data)) { i++; continue; }       //if the numbers dont match continue
                else {
                    Toast.makeText(ctx, "El contacto ya existe", Toast.LENGTH_SHORT).show();
                    try {
                        rv.scrollToPosition(i);
                    } catch (Exception e) { e.printStackTrace(); }
                    return res;
                }
            }

            // The database insert runs only after the list append. A returned id of -1 is treated
            // as failure and rolled back below.
            if (allContacts.add(cd)) res = dbHandler.InsertContact(String.valueOf(cd.local_id), cd.contact_name, cd.contact_data);
            if (res != -1) {
                manager.loadLocalContacts();
                Toast.makeText(ctx, "Contacto guardado.", Toast.LENGTH_SHORT).show();
            }
            else {
                allContacts.remove(cd);
                Toast.makeText(ctx, "No se pudo agregar el " +
                    "contacto.", Toast.LENGTH_LONG).show();
            }
            return res;
        }
    }
}
