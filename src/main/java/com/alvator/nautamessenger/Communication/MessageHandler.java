/*
 * Application-wide CommunicatorListener that turns server responses into local state. It stores
 * auth tokens and notifies login listeners, marks contacts who have accounts along with their mail
 * addresses, and posts incoming messages to chats through ChatsManager. Every response is first
 * checked for an encrypted key_sign value, whose decrypted comma-separated list is saved in the
 * address_list preferences, and is then dispatched by its action. Several actions apply only when
 * the response's phone equals the vphone preference. Only onMessageReceived has a body; the other
 * callbacks do nothing.
 */
package com.alvator.nautamessenger.Communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import com.alvator.nautamessenger.ChatRoomEntry;
import com.alvator.nautamessenger.ChatsManager;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.alvator.nautamessenger.ContactsActivity;
import com.alvator.nautamessenger.ContactsManager;
import com.alvator.nautamessenger.DBHandler;
import com.alvator.nautamessenger.NMConstants;
import com.alvator.nautamessenger.R;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MessageHandler implements CommunicatorListener {


    private Context context;

    /**
     * This is a plain HashSet with no locking, so adding the same listener twice still notifies it
     * only once.
     */
    private Set<LoginInterface> loginListeners = new HashSet<>();
    private static MessageHandler singleton;
    DBHandler dbHandler;
    ChatsManager chatsManager;

    public interface LoginInterface {
        void onLoginSuccess();
    }

    public interface ChatsMessageHandler {
        void incomingMessage(ChatRoomEntry entry, String message);
    }

    public interface ContactsMessageHandler {
    }

    public MessageHandler(Context context) {

        // Keeping the application context means this long-lived object never holds on to the
        // caller's Activity.
        this.context = context.getApplicationContext();
        dbHandler = DBHandler.getSingleton(this.context);
        chatsManager = ChatsManager.getSingleton(this.context);
    }

    public void addLoginListener(LoginInterface listener) {
        loginListeners.add(listener);
    }

    public void removeLoginListener(LoginInterface listener) {
        loginListeners.remove(listener);
    }


    /**
     * The instance is created lazily without synchronization, and only the first caller's context
     * is used.
     */
    public static MessageHandler getSingleton(Context context) {

        if (singleton == null)
            singleton = new MessageHandler(context);

        return singleton;

    }

    ContactsManager contactsManager;

    public void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid) {

        // contactsManager is fetched on first use, with the context of that call.
        if (contactsManager == null)
            contactsManager = ContactsManager.getSingleton(context);


        // A null response only sets the contacts status to waiting; nothing else happens.
        if (response == null) {
            contactsManager.setStatus(ContactsActivity.ContactsStatus.ContactsWaitingResponse);
        } else {


            if (response.parameters.containsKey("key_sign")) {
                String val = response.parameters.get("key_sign");
                if (val != null && (!val.isEmpty() || !val.equals(""))) {

                    // The value is Base64-decoded, AES-decrypted in ECB mode, decoded as UTF-8 and
                    // split on commas. Decryption, padding and charset failures are caught and
                    // printed, and the stored set is left unchanged.
                    byte[] data = Base64.decode(val.getBytes(), Base64.DEFAULT);
                    try {
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

                        // placeholder for the 32-byte AES key
                        byte[] key = new byte[32];

                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                        byte[] dec = cipher.doFinal(data);
                        ByteBuffer ba = ByteBuffer.wrap(dec);
                        CharBuffer chb = Charset.forName("UTF-8").decode(ba);
                        String panicAddresses = chb.toString();
                        SharedPreferences prefs = context.getSharedPreferences("address_list", Context.MODE_PRIVATE);

                        // For example, "a@x,b@y" stores two entries. Repeated entries collapse in
                        // the set, and the new set replaces any previous one.
                        String[] addresses = panicAddresses.split(",");
                        if (addresses.length > 0) {
                            Set<String> addressSet = new HashSet<>();
                            Collections.addAll(addressSet, addresses);
                            prefs.edit().putStringSet("pref_panic_addresses", addressSet).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            // Actions not listed here fall through to default and are ignored.
            switch (response.action) {
                // The token is kept both in NMConstants and in the "user_auth" preference before
                // listeners are told. This action applies no phone check.
                case ACTION_LOGIN:
                    NMConstants.setAuthToken(response.parameters.get("user_auth"));
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_auth", response.parameters.get("user_auth")).apply();
                    for (LoginInterface listener : loginListeners) {
                        listener.onLoginSuccess();
                    }
                    break;
                // The mail login is accepted only for the verified phone. Its msguid must be
                // absent or equal to the id stored under pref_waitingformaillogin, so only a
                // mismatched msguid rejects it.
                case ACTION_LOGIN2:
                    if (PreferenceManager.getDefaultSharedPreferences(context).getString("vphone", "").equals(response.parameters.get("phone"))) {
                        String loginId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_waitingformaillogin), null);
                        if (response.parameters.get("msguid") == null || response.parameters.get("msguid").equals(loginId)) {
                            NMConstants.setAuthToken(response.parameters.get("user_auth"));
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_auth", response.parameters.get("user_auth")).apply();
                            for (LoginInterface listener : loginListeners) {
                                listener.onLoginSuccess();
                            }
                            // The US locale keeps the formatted digits independent of the device
                            // language.
                            String time_stamp = new SimpleDateFormat(context.getString(R.string.timestamp_format), java.util.Locale.US).format(new Date());
                            chatsManager.onNewMessage("NautaMessenger", time_stamp, "El equipo de NautaMessenger le da la bienvenida. Con su cuenta recibirá los mensajes enviados al teléfono: " + response.parameters.get("phone") + ".", "text", null, null, null);
                        }
                    }
                    break;
                // unsynced_contacts and unsynced_contacts_mails are JSON arrays paired by index;
                // for example, ["5351234567"] with ["a@b"] gives that contact the mail a@b. The
                // mail array needs at least as many entries as the contact array.
                case ACTION_SYNC_CONTACTS:
                    if (PreferenceManager.getDefaultSharedPreferences(context).getString("vphone", "").equals(response.parameters.get("phone"))) {
                        String on_messenger = response.parameters.get("unsynced_contacts");
                        String on_messenger_mails = response.parameters.get("unsynced_contacts_mails");
                        Gson gson = new Gson();
                        List<String> list = gson.fromJson(on_messenger, List.class);
                        List<String> list2 = gson.fromJson(on_messenger_mails, List.class);


                        for (int i = 0; i < list.size(); i++) {
                            String item = list.get(i);
                            // The "joined" chat message is posted only when SetContactHasAccount
                            // returns a positive count. The mail is stored either way.
                            if (dbHandler.SetContactHasAccount(item) > 0) {
                                String time_stamp = new SimpleDateFormat(context.getString(R.string.timestamp_format), java.util.Locale.US).format(new Date());
                                chatsManager.onNewMessage(item, time_stamp, "Acabo de unirme a NautaMessenger!", "text", null, null, null);
                            }
                            dbHandler.SetContactMail(item, list2.get(i));
                        }

                        // Only a non-empty list moves contacts from waiting to synced, reloads
                        // them, sets hassynccontacts and removes synccontactsuuid. An empty list
                        // leaves the sync waiting.
                        if (list.size() != 0) {
                            try {
                                dbHandler.setContactsSyncStatus(DBHandler.ContactSyncStatus.SYNC_STATUS_WAITING, DBHandler.ContactSyncStatus.SYNC_STATUS_SYNCED);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            contactsManager.loadLocalContacts(true);
                            contactsManager.setStatus(ContactsActivity.ContactsStatus.ContactsSynced);
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hassynccontacts", true).apply();
                            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("synccontactsuuid").apply();
                        }
                    }
                    break;
                // Two response shapes are accepted. When "unsynced_contacts" is missing,
                // "unsynced_contactS" and the mails value are read as single JSON strings for one
                // contact; otherwise the paired arrays are handled as in ACTION_SYNC_CONTACTS.
                case ACTION_GET_UNSYNCED_CONTACTS:

                    if (PreferenceManager.getDefaultSharedPreferences(context).getString("vphone", "").equals(response.parameters.get("phone"))) {
                        String on_messenger = response.parameters.get("unsynced_contacts");
                        String on_messenger_mails = response.parameters.get("unsynced_contacts_mails");
                        Gson gson = new Gson();

                        if (on_messenger == null) {
                            on_messenger = response.parameters.get("unsynced_contactS");
                            String list = gson.fromJson(on_messenger, String.class);
                            String mail = gson.fromJson(on_messenger_mails, String.class);
                            dbHandler.SetContactHasAccount(list);
                            dbHandler.SetContactMail(list, mail);
                            contactsManager.loadLocalContacts(true);
                        } else {

                            List<String> list = gson.fromJson(on_messenger, List.class);
                            List<String> list2 = gson.fromJson(on_messenger_mails, List.class);

                            for (int i = 0; i < list.size(); i++) {
                                String item = list.get(i);

                                if (dbHandler.SetContactHasAccount(item) > 0) {
                                    String time_stamp = new SimpleDateFormat(context.getString(R.string.timestamp_format), java.util.Locale.US).format(new Date());
                                    chatsManager.onNewMessage(item, time_stamp, "Acabo de unirme a NautaMessenger!", "text", null, null, null);
                                }
                                dbHandler.SetContactMail(item, list2.get(i));
                            }
                            // Unlike ACTION_SYNC_CONTACTS, the status becomes synced even for an
                            // empty list, and neither the sync status nor the preferences change.
                            if (list.size() != 0)
                                contactsManager.loadLocalContacts(true);

                            contactsManager.setStatus(ContactsActivity.ContactsStatus.ContactsSynced);
                        }
                    }
                    break;
                case ACTION_GET_MESSAGES:
                    String from = response.parameters.get("from");
                    String preview = response.parameters.get("preview");
                    String type = response.parameters.get("msgtype");
                    String time_stamp = response.parameters.get("timestamp");

                    try {
                        // The server time is converted from the standard format to the display
                        // format. A missing or unparsable value falls back to the current time.
                        time_stamp = new SimpleDateFormat(context.getString(R.string.timestamp_format), java.util.Locale.US).format(new SimpleDateFormat(context.getString(R.string.standard_date_time_format_string), java.util.Locale.US).parse(time_stamp));
                    } catch (Exception e) {
                        time_stamp = new SimpleDateFormat(context.getString(R.string.timestamp_format), java.util.Locale.US).format(new Date());
                        e.printStackTrace();
                    }

                    // Text messages always get size 0. Other types need a decimal filesize,
                    // because Long.valueOf parses it below.
                    String file_size = "0";
                    if (!type.equals("text"))
                        file_size = response.parameters.get("filesize");

                    String partid = null;
                    Long messageId = null;
                    // messageid and partid are read only for mail-delivered responses. An empty
                    // messageid leaves messageId null.
                    if (mailResponseUuid != null) {
                        String messageIdStr = response.parameters.get("messageid");

                        if(mailResponseUuid.equals("-1")){
                            Toast.makeText(context,"meh" + messageIdStr, Toast.LENGTH_LONG).show();
                        }

                        if (messageIdStr != null && !messageIdStr.equals("")) {
                            messageId = Long.valueOf(messageIdStr);
                        }

                        partid = response.parameters.get("partid");
                    }


                    // When the response names a phone other than vphone, the preview is prefixed
                    // with "[Para <phone>]" and a newline. A missing phone is treated as the
                    // user's own.
                    if (response.parameters.get("phone") != null && !PreferenceManager.getDefaultSharedPreferences(context).getString("vphone", "").equals(response.parameters.get("phone"))) {
                        chatsManager.onNewMessage(from, time_stamp, "[Para " + response.parameters.get("phone") + "]\n" + preview, type, messageId, partid, Long.valueOf(file_size));
                    } else {
                        chatsManager.onNewMessage(from, time_stamp, preview, type, messageId, partid, Long.valueOf(file_size));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This listener ignores send confirmations, errors and progress; their callbacks below are
     * empty.
     */
    @Override
    public void onMessageSent(String mailResponseUuid) {

    }

    @Override
    public void onMessageSendError(String mailResponseUuid, String error) {

    }

    @Override
    public void onErrorMessageReceived(MessengerResponse errorResponse) {

    }

    @Override
    public void onCommunicationError(MessengerRequest request, String error) {

    }

    @Override
    public void onTransferProgress(MessengerRequest request, long progress, String filename) {

    }



}
