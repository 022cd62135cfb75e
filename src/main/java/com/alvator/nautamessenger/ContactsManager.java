/*
 * Loads the device's mobile phone contacts into the local database, splits them into synced and
 * unsynced sets, and sends contact-sync requests through NMClient, reporting progress to
 * registered front-end listeners. A load runs through refreshContacts(true, ...), which checks the
 * contacts permission, marks the status busy and starts SetAllContacts. When that task finishes it
 * notifies listeners and may chain into syncContacts, which sends ACTION_SYNC_CONTACTS from
 * SyncContacts. The CommunicatorListener callbacks then move the shared status field through
 * setStatus. Syncing reads the two contact sets filled by the load, so refreshContacts loads first
 * whenever they are still null.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Process-wide instance obtained through getSingleton; it passes itself to NMClient as the
 * listener, so request results come back to the callbacks below.
 */
public class ContactsManager implements CommunicatorListener{

    /**
     * Contact requests carry no file transfer, so progress is ignored.
     */
    @Override
    public void onTransferProgress(MessengerRequest request, long progress, String filename) {
    }

    /**
     * Callbacks through which screens follow loading and syncing; every registered listener gets
     * each event in registration order.
     */
    public static interface ContactFrontEndListener{
        public void onContactsLoaded(int syncedContacts, int unsyncedContacts);

        public void onNeedSyncing(int numContacts);

        public void onSyncStatusChanged(ContactsActivity.ContactsStatus status);

        public void onSyncError(String error);

        /**
         * Fired only on API 23 and later when READ_CONTACTS is not granted; the flag is handed
         * back so the caller can retry loadLocalContacts with the same choice once permission is
         * given.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onNeedReadContactsPermission(boolean preventSyncAfterLoad);
    }
    /**
     * While this is ContactsSyncBusy, syncContacts and setAllContacts refuse to start another
     * task; the other values are set by the load and network callbacks.
     */
    ContactsActivity.ContactsStatus status = ContactsActivity.ContactsStatus.ContactsSynced;

    private List<ContactFrontEndListener> mListeners = new ArrayList<>();


    /**
     * Records that a sync prompt was due after a load but no listener was registered to receive
     * onNeedSyncing.
     */
    private boolean needsContactSyncing = false;

    public static ContactsManager singleton;

    public ContactsActivity.ContactsStatus getStatus() {
        return status;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument.
     */
    public static ContactsManager getSingleton(Context context){
        if(singleton == null){
            singleton = new ContactsManager(context);
        }
        return singleton;
    }

    private ContactsManager(Context ctx){
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        context = ctx.getApplicationContext();
        nmClient = NMClient.getSingleton(context);
        dbHandler = DBHandler.getSingleton(context);
        messageHandler = MessageHandler.getSingleton(context);
    }

    public void addFrontEndListener(ContactFrontEndListener listener){
        mListeners.add(listener);
    }

    public void removeFrontEndListener(ContactFrontEndListener listener){
        mListeners.remove(listener);
    }

    /**
     * Background load that merges device contacts into the database, then refreshes the synced and
     * unsynced snapshots used by SyncContacts.
     */
    private class SetAllContacts extends AsyncTask<Void, Void, Void>{
        private boolean preventSyncAfterLoad = false;

        SetAllContacts(boolean preventSyncAfterLoad){
            super();
            this.preventSyncAfterLoad = preventSyncAfterLoad;
        }

        @Override
        protected Void doInBackground(Void... params) {

            TreeSet<ContactSimpleData> phoneContacts = getContactsForSync();

            // TreeSet.add returns false when an element equal under the set's ordering already
            // exists, so the loop below inserts only device contacts the database does not yet
            // hold.
            TreeSet<ContactSimpleData> contactSimpleData = dbHandler.getLocalContactsSimpleDataforSync();

            for(ContactSimpleData cd:phoneContacts){
                if(contactSimpleData.add(cd)){
                    // An id of -1 means the insert failed; the contact is still counted in the
                    // set, and the outcome is only logged.
                    long id = dbHandler.InsertContact(String.valueOf(cd.local_id), cd.contact_name, cd.contact_data);
                    if(id != -1){
                        android.util.Log.e("Success", cd.contact_data+"-"+cd.contact_name+"-"+ cd.local_id);
                    } else{
                        android.util.Log.e("Failed", cd.contact_data+"-"+cd.contact_name+"-"+ cd.local_id);
                    }
                }
            }

            // These snapshots replace the previous ones and are what onPostExecute counts and what
            // SyncContacts sends.
            contactsNeedingSync = dbHandler.getLocalContactsSimpleDataforSync(DBHandler.ContactSyncStatus.SYNC_STATUS_NOT_SYNCED);

            syncedContactsSimpleData = dbHandler.getLocalContactsSimpleDataforSync(DBHandler.ContactSyncStatus.SYNC_STATUS_SYNCED);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            for(ContactFrontEndListener listener:mListeners){
                listener.onContactsLoaded(syncedContactsSimpleData.size(), contactsNeedingSync.size());
            }

            // Direct-connection path: preventSyncAfterLoad only suppresses the follow-up network
            // request, not the status reset.
            if(!NMConstants.isUsingMail()){
                NMActivity.showLikeDialog(context);
                if(preventSyncAfterLoad){
                    status = ContactsActivity.ContactsStatus.ContactsSynced;
                    for(ContactFrontEndListener listener:mListeners){
                        listener.onSyncStatusChanged(status);
                    }
                } else {
                    status = ContactsActivity.ContactsStatus.ContactsSynced;
                    for(ContactFrontEndListener listener:mListeners){
                        listener.onSyncStatusChanged(status);
                    }
                    // Unsynced contacts are pushed to the server; when there are none, the server
                    // is instead asked for unsynced contacts using just the auth token.
                    if(contactsNeedingSync.size() > 0) {
                        syncContacts();
                    }else {
                        Map<String, String> obj = new HashMap<>();
                        obj.put("auth_token", NMConstants.getAuthToken());

                        nmClient.SendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_GET_UNSYNCED_CONTACTS, obj), ContactsManager.this, NMConstants.isUsingMail(), null);
                    }
                }
            } else{
                status = ContactsActivity.ContactsStatus.ContactsSynced;
                for(ContactFrontEndListener listener:mListeners){
                    listener.onSyncStatusChanged(status);
                }
                // Mail path: the user is prompted only if no sync request id is stored under
                // synccontactsuuid and the dontshowsyncmessage preference is not set; otherwise
                // the like dialog is shown.
                if(contactsNeedingSync.size() > 0) {
                    if(PreferenceManager.getDefaultSharedPreferences(context).getString("synccontactsuuid", null) == null && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dontshowsyncmessage", false)) {
                        if (mListeners.isEmpty()) {
                            needsContactSyncing = true;
                        } else {
                            for (ContactFrontEndListener listener : mListeners) {
                                listener.onNeedSyncing(contactsNeedingSync.size());
                            }
                        }
                    } else{
                        NMActivity.showLikeDialog(context);
                    }
                } else {
                    NMActivity.showLikeDialog(context);
                }
            }
        }

        private TreeSet<ContactSimpleData> getContactsForSync(){

            TreeSet<ContactSimpleData> contacts = new TreeSet<>(new Comparator<ContactSimpleData>() {
                @Override
                public int compare(ContactSimpleData lhs, ContactSimpleData rhs) {
                    // Only the hash codes of contact_data are compared, so entries with equal
                    // hashes count as duplicates. The first one added wins, and because rows
                    // arrive by ascending CONTACT_ID, contacts 12 and 40 sharing a value keep
                    // contact 12.
                    return Integer.compare(lhs.contact_data.hashCode(), rhs.contact_data.hashCode());
                }
            });


            // Selects Data rows of the phone MIME type whose phone type is mobile, with normalized
            // number and display name, ordered by CONTACT_ID.
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?", new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)}, ContactsContract.Data.CONTACT_ID + " ASC");

            if (c != null) {
                // An empty cursor is closed and an empty set is returned; a null cursor also
                // yields an empty set.
                if(c.getCount() < 1){
                    c.close();
                    return contacts;
                }
                c.moveToFirst();
                do {
                    String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    String name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    long id = c.getLong(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    // Rows with a null or empty normalized number are skipped entirely.
                    if (phone != null && !phone.isEmpty()){
                        contacts.add(new ContactSimpleData(String.valueOf(id), phone, name));
                    }
                } while (c.moveToNext());
                c.close();
            }

            return contacts;
        }
    }

    Context context;

    NMClient nmClient;

    DBHandler dbHandler;

    MessageHandler messageHandler;

    /**
     * Both stay null until the first SetAllContacts finishes; refreshContacts tests
     * syncedContactsSimpleData for null to decide whether a load must come before a sync.
     */
    private TreeSet<ContactSimpleData> contactsNeedingSync, syncedContactsSimpleData;

    @Override
    public void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid) {
        messageHandler.onMessageReceived(context, response, mailResponseUuid);
        setStatus(ContactsActivity.ContactsStatus.ContactsSynced);

    }

    @Override
    public void onMessageSent(String mailResponseUuid) {
        // Applies the same NOT_SYNCED/WAITING status update that SyncContacts makes before
        // sending. A failure is only printed, so the status still becomes ContactsMessageSent.
        try {
            dbHandler.setContactsSyncStatus(DBHandler.ContactSyncStatus.SYNC_STATUS_NOT_SYNCED, DBHandler.ContactSyncStatus.SYNC_STATUS_WAITING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setStatus(ContactsActivity.ContactsStatus.ContactsMessageSent);
    }

    @Override
    public void onMessageSendError(String mailResponseUuid, String error) {

        // No error text reaches listeners here, only the ContactsSyncError status change.
        setStatus(ContactsActivity.ContactsStatus.ContactsSyncError);
    }

    @Override
    public void onErrorMessageReceived(MessengerResponse errorResponse) {
        setStatus(ContactsActivity.ContactsStatus.ContactsSyncError);
        for(ContactFrontEndListener listener:mListeners){
            listener.onSyncError(errorResponse.errorstring);
        }
    }

    @Override
    public void onCommunicationError(MessengerRequest request, String error) {
        setStatus(ContactsActivity.ContactsStatus.ContactsSyncError);
        for(ContactFrontEndListener listener:mListeners){
            listener.onSyncError(error);
        }
    }

    /**
     * Builds and sends the sync request from the snapshots left by SetAllContacts, so it must not
     * run before a load has filled them.
     */
    private class SyncContacts extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            boolean firstSync;
            // With no contact yet marked synced, the server is told this is the first sync; for
            // example, 0 synced and 30 unsynced sends "true".
            if(syncedContactsSimpleData.size() <= 0){
                firstSync = true;
            } else {
                firstSync = false;
            }

            if(contactsNeedingSync.size() > 0){
                String auth = NMConstants.getAuthToken();
                Map<String, String> obj = new HashMap<>();
                obj.put("auth_token", auth);
                obj.put("contacts", new Gson().toJson(contactsNeedingSync));
                obj.put("firstsync", String.valueOf(firstSync));
                // Without an auth token, the stored securityhash preference is sent so the request
                // can still be identified.
                if(auth == null || auth.equals("")){
                    obj.put("phonehash", PreferenceManager.getDefaultSharedPreferences(context).getString("securityhash", ""));
                }
                obj.put("phone", PreferenceManager.getDefaultSharedPreferences(context).getString("vphone", ""));

                // A fresh id per request, stored under synccontactsuuid. Its presence suppresses
                // the onNeedSyncing prompt after later loads, and it is passed as the request's
                // mail response id.
                String syncContactsUUID = UUID.randomUUID().toString();

                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("synccontactsuuid", syncContactsUUID).apply();

                try {
                    // The database status is updated before sending; an exception is printed and
                    // the request still goes out.
                    dbHandler.setContactsSyncStatus(DBHandler.ContactSyncStatus.SYNC_STATUS_NOT_SYNCED, DBHandler.ContactSyncStatus.SYNC_STATUS_WAITING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nmClient.SendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_SYNC_CONTACTS, obj),ContactsManager.this, NMConstants.isUsingMail(), syncContactsUUID);
            } else{
                // Nothing is waiting to sync, so a fresh load runs instead.
                loadLocalContacts();
            }
            return null;
        }
    }

    /**
     * A busy status only shows a toast; otherwise a sync runs, which loads contacts first if they
     * were never loaded.
     */
    public void syncContacts(){
        if(status == ContactsActivity.ContactsStatus.ContactsSyncBusy){
            Toast.makeText(context, R.string.ya_se_esta_sincronizando, Toast.LENGTH_SHORT).show();
        } else {
            refreshContacts();
        }
    }

    @Nullable
    public AsyncTask<Void, Void, Void> setAllContacts(boolean preventSyncAfterLoad){
        if(status == ContactsActivity.ContactsStatus.ContactsSyncBusy) {
            return null;
        } else {
            return new SetAllContacts(preventSyncAfterLoad).execute();
        }
    }

    private void refreshContacts(){
        refreshContacts(false, false);
    }

    /**
     * With onlyLoad true it starts SetAllContacts; otherwise it starts SyncContacts, or falls back
     * to a load when no load has happened yet.
     */
    private void refreshContacts(boolean onlyLoad, boolean preventSyncAfterLoad){
        if(onlyLoad){
            // Runtime permission applies from API 23; when it is missing, only listeners are
            // asked, and the status stays unchanged.
            if (Build.VERSION.SDK_INT >= 23) {
                int checkpermission = context.checkSelfPermission(Manifest.permission.READ_CONTACTS);
                if (checkpermission != PackageManager.PERMISSION_GRANTED) {
                    for(ContactFrontEndListener listener:mListeners){
                        listener.onNeedReadContactsPermission(preventSyncAfterLoad);
                    }
                } else {
                    // Busy is set before the task starts, so further sync or load requests are
                    // refused until onPostExecute resets the status.
                    status = ContactsActivity.ContactsStatus.ContactsSyncBusy;
                    for(ContactFrontEndListener listener:mListeners){
                        listener.onSyncStatusChanged(status);
                    }
                    new SetAllContacts(preventSyncAfterLoad).execute();
                }
            } else {
                status = ContactsActivity.ContactsStatus.ContactsSyncBusy;
                for(ContactFrontEndListener listener:mListeners){
                    listener.onSyncStatusChanged(status);
                }
                new SetAllContacts(preventSyncAfterLoad).execute();
            }
        } else{
            if(syncedContactsSimpleData == null){
                // After this load, onPostExecute itself starts the sync unless
                // preventSyncAfterLoad is set or mail mode is active.
                refreshContacts(true, preventSyncAfterLoad);
            } else {
                status = ContactsActivity.ContactsStatus.ContactsSyncBusy;
                for(ContactFrontEndListener listener:mListeners){
                    listener.onSyncStatusChanged(status);
                }
                new SyncContacts().execute();
            }
        }
    }

    public void loadLocalContacts(){
        loadLocalContacts(false);
    }

    /**
     * Always goes through the permission check, status change and SetAllContacts path;
     * preventSyncAfterLoad stops the automatic sync that would follow.
     */
    public void loadLocalContacts(boolean preventSyncAfterLoad){
        refreshContacts(true,preventSyncAfterLoad);
    }

    /**
     * Public entry for status changes; every registered listener is told, including when the value
     * is unchanged.
     */
    public void setStatus(ContactsActivity.ContactsStatus status){
        this.status = status;
        for(ContactFrontEndListener listener:mListeners){
            listener.onSyncStatusChanged(status);
        }
    }
}
