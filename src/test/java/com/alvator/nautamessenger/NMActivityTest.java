/*
 * Robolectric tests of the chat list activity against the stub phone, server and mail provided
 * through World. Each test seeds accounts, contacts, messages or preferences first and only then
 * opens NMActivity, because the list reads them when it starts. row() settles World and returns
 * the bound row view at an adapter position; text() and notified() read a view's text or a posted
 * notification's title. status() and lastMessage() build Callables that World.waitFor polls until
 * background sync, socket pushes or connection changes reach the screen. The tests cover list
 * display, search and navigation, first-run dialogs, pull-to-refresh mail sync and its errors,
 * chat mode, and the direct socket link with reconnection.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.Demo;
import stubs.MessengerServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NMActivityTest {

    /**
     * Assigned in each test before any helper runs; the Callables from status() and lastMessage()
     * read this field each time they are called, not when they are built.
     */
    private NMActivity list;

    @Before
    public void setUp() throws Exception {
        World.start();
    }

    private View row(int position) throws Exception {
        // Settling first lets pending adapter updates bind their holders;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the next line then throws NullPointerException.
        World.settle();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.chatList);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String notified(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Returns null when no notification with that id has been posted, so callers can compare
        // it with equals without a null check.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void chatListShowsTheChatsAndLeadsToEveryScreen() throws Exception {
        new Phone("es", Demo.OUTSIDE_PHONE);
        World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        DBHandler db = DBHandler.getSingleton(RuntimeEnvironment.getApplication());
        // The contact gives the first number a name; both numbers get a message, and only the
        // first is marked read. The list then shows the later, unread, unnamed number in row 1
        // with its new-message signal, and Marta in row 2 without it.
        db.InsertContact("1", "Marta", "+34600000001");
        ChatsManager.getSingleton(RuntimeEnvironment.getApplication()).onNewMessage("+34600000001", "01/12/26 9:00AM", "hola vieja", "text", null, null, 0L);
        ChatsManager.getSingleton(RuntimeEnvironment.getApplication()).onNewMessage("+34600000002", "02/12/26 9:00AM", "nuevo", "text", null, null, 0L);
        db.setReadedMessages("+34600000001");
        list = Robolectric.setupActivity(NMActivity.class);

        assertEquals("+34600000002", text(row(1), R.id.contactName));
        assertTrue(row(1).findViewById(R.id.new_mess_signal).isShown());
        assertEquals("Marta", text(row(2), R.id.contactName));
        assertFalse(row(2).findViewById(R.id.new_mess_signal).isShown());

        SearchView search = (SearchView) list.findViewById(R.id.search);
        search.setIconified(false);
        // The query "mar" changes the item count from 4 to 3; onBackPressed closes the search and
        // brings the count back to 4.
        search.setQuery("mar", false);
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.chatList)).getAdapter().getItemCount());
        list.onBackPressed();
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.chatList)).getAdapter().getItemCount());

        World.click(row(2).findViewById(R.id.list_item));
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The started ChatActivity gets the chat's number in the "c_data" extra.
        assertEquals("+34600000001", chat.getStringExtra("c_data"));

        // Long-pressing row 1 and confirming deletes that chat, leaving one chat in the database
        // and moving Marta up to row 1.
        row(1).findViewById(R.id.list_item).performLongClick();
        World.settle();
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, db.getChatsList().size());
        assertEquals("Marta", text(row(1), R.id.contactName));

        NavigationView nav = (NavigationView) list.findViewById(R.id.nav_view);
        // The connection entry is hidden for this account, which was signed in without mail data.
        assertFalse(nav.getMenu().findItem(R.id.connection).isVisible());
        // items and screens are parallel arrays: entry i of items must open the activity at entry
        // i of screens, so both must keep the same length and order.
        int[] items = {R.id.my_account, R.id.settings, R.id.nav_help, R.id.nav_about};
        Class<?>[] screens = {AccountActivity.class, SettingsActivity.class, FaqActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        // The rate entry opens a market URI built from the app's package name.
        assertEquals("market://details?id=com.alvator.nautamessenger", shadowOf(list).getNextStartedActivity().getDataString());

        World.click(list.findViewById(R.id.add_message_fab));
        assertEquals(ContactsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Publicidad", ((TextView) list.findViewById(R.id.adView)).getText().toString());
        assertTrue(list.findViewById(R.id.adView).isShown());

        // A message that arrives while the search "mar" is active and contains the query still
        // shows in row 1, with the count at 4; after the search closes, the next new message again
        // takes row 1.
        search.setIconified(false);
        search.setQuery("mar", false);
        ChatsManager.getSingleton(list).onNewMessage("+34600000003", "03/12/26 8:00AM", "mar en calma", "text", null, null, 0L);
        assertEquals("mar en calma", text(row(1), R.id.lastMessage));
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.chatList)).getAdapter().getItemCount());
        list.onBackPressed();
        ChatsManager.getSingleton(list).onNewMessage("+34600000004", "03/12/26 9:00AM", "después de buscar", "text", null, null, 0L);
        assertEquals("después de buscar", text(row(1), R.id.lastMessage));
    }

    @Test
    public void firstRunHintRateDialogAndRefusedContacts() throws Exception {
        new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        // tuto1_displayed false and num_syncs 6 are committed before the list opens, which here
        // leads to both the rating dialog and the tutorial overlay; the network is also set to
        // connected Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tuto1_displayed", false).putInt("num_syncs", 6).commit();
        ChatsManager.getSingleton(RuntimeEnvironment.getApplication()).onNewMessage(Demo.FRIEND_PHONE, "01/12/26 9:00AM", "hola", "text", null, null, 0L);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        list = Robolectric.setupActivity(NMActivity.class);
        World.settle();

        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The negative button of the rating dialog stores no_remember_like so the prompt is not
        // repeated.
        World.click(rate.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("no_remember_like", false));

        // While the overlay shows, the add button is disabled; one click on the overlay hides it
        // and records tuto1_displayed.
        assertTrue(list.findViewById(R.id.animationOverlayLayout).isShown());
        assertFalse(list.findViewById(R.id.add_message_fab).isEnabled());
        World.click(list.findViewById(R.id.animationOverlayLayout));
        assertFalse(list.findViewById(R.id.animationOverlayLayout).isShown());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("tuto1_displayed", false));

        // With READ_CONTACTS denied, the add button requests that permission; the test then
        // delivers the denied result itself and expects the contacts_not_loaded toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        World.click(list.findViewById(R.id.add_message_fab));
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        list.onRequestPermissionsResult(NMActivity.REQUEST_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.contacts_not_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshFetchesTheServiceMails() throws Exception {
        new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        // A wrong IMAP password is stored first, so the first pull fails and posts notification 38
        // with the wrong-data text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_mail_account_imap_password_key", "mala").commit();
        World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.CUBA_PHONE, "text", "hola Ana", null);
        list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        World.pull(list);
        World.waitFor("the wrong password notice", new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(38);
                return n != null && "Datos nauta incorrectos.".equals(n.extras.getString(Notification.EXTRA_TEXT));
            }
        });
        // Entering the right password in the configmail dialog lets the next sync fetch the
        // friend's message; the list grows to 3 items and notification 41 announces new messages.
        shadowOf(list).clickMenuItem(R.id.configmail);
        World.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.password)).setText(Demo.CUBA_PASSWORD);
        World.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        World.waitFor("the message in the list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((RecyclerView) list.findViewById(R.id.chatList)).getAdapter().getItemCount() == 3;
            }
        });
        World.waitFor("the new messages notice", new Callable<Boolean>() {
            public Boolean call() {
                return "Tiene mensajes nuevos".equals(notified(41));
            }
        });
        assertEquals("hola Ana", text(row(1), R.id.lastMessage));
        // The sync also raises last_seen above its default of 1 and leaves no undeleted mail in
        // the inbox.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getLong("last_seen", 1) > 1);
        assertEquals(0, World.mail.inbox(Demo.CUBA_MAIL).getNonDeletedMessages().size());

        // a mail that fails is reported by its sync alone
        javax.mail.internet.MimeMessage broken = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
        // The broken mail has the service header but a plain text body, and it is stored straight
        // into the inbox without going through the server.
        broken.setHeader("X-Nm-Cdserviceidentifiername", "NautaMessenger");
        broken.setText("roto");
        World.mail.inbox(Demo.CUBA_MAIL).store(broken);
        // For each text the inbox must reach 2 undeleted mails, the broken one plus the new one,
        // before the pull; on the "dos" round this also means the broken mail stayed while "uno"
        // was removed.
        for (final String text : new String[]{"uno", "dos"}) {
            World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.CUBA_PHONE, "text", text, null);
            World.waitFor("the mail", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return World.mail.inbox(Demo.CUBA_MAIL).getNonDeletedMessages().size() == 2;
                }
            });
            World.pull(list);
            World.waitFor("the sync's notice", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // The == compares two booleans: for "uno" the left side is true, so
                    // notification 42 must read the sync error; for "dos" it is false, so the
                    // error title must be gone; both rounds also need the text in row 1.
                    return text.equals("uno") == "Error al sincronizar".equals(notified(42)) && lastMessage(text).call();
                }
            });
        }

        // Port "1" makes the next pull fail with the sync error, while row 1 still shows the last
        // fetched text "dos".
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("pref_mail_account_imap_port_key", "1").commit();
        World.pull(list);
        World.waitFor("the sync error", new Callable<Boolean>() {
            public Boolean call() {
                return "Error al sincronizar".equals(notified(42));
            }
        });
        assertEquals("dos", text(row(1), R.id.lastMessage));
    }

    /**
     * The expected text is a string resource id, resolved through the activity each time the
     * Callable runs.
     */
    private Callable<Boolean> status(final int text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) list.findViewById(R.id.connectionStatusView)).getText().toString().equals(list.getString(text));
            }
        };
    }

    private Callable<Boolean> lastMessage(final String message) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                RecyclerView rv = (RecyclerView) list.findViewById(R.id.chatList);
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(1);
                // Returns false instead of throwing while row 1 is not bound yet, so waitFor keeps
                // polling.
                return holder != null && holder.itemView.findViewById(R.id.lastMessage) != null && text(holder.itemView, R.id.lastMessage).equals(message);
            }
        };
    }

    @Test
    public void chatModeBringsTheMailsAsTheyArrive() throws Exception {
        new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        // pref_persist_mail_connection turns on chat mode, so the list connects on its own and new
        // mail shows up without a pull.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_persist_mail_connection", true).commit();
        list = Robolectric.setupActivity(NMActivity.class);
        World.waitFor("the connection", status(R.string.conectado));
        World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.CUBA_PHONE, "text", "en vivo", null);
        World.waitFor("the message without a refresh", lastMessage("en vivo"));
        // The test waits for the sync to finish and settles World before it feeds idle statuses,
        // so a running sync does not overwrite the status labels it checks.
        World.waitFor("the idle connection again", new Callable<Boolean>() {
            public Boolean call() {
                return !list.syncManager.isSyncing;
            }
        });
        World.settle();

        // The idle statuses are passed straight to the listener method; each must show its own
        // label in the status view.
        list.onIdleConnectionStatusChange(SyncManagerListener.IdleStatus.Waiting);
        World.waitFor("the waiting notice", status(R.string.esperando));
        list.onIdleConnectionStatusChange(SyncManagerListener.IdleStatus.Connecting);
        World.waitFor("the connecting notice", status(R.string.conectando));

        // Stopping chat mode switches the status view to the manual mode label.
        list.syncManager.stopChatMode();
        World.waitFor("the manual mode notice", status(R.string.manualmode));
    }

    @Test
    public void directLinkBringsMessagesAndContactsWhoJoin() throws Exception {
        new Phone("es", Demo.OUTSIDE_PHONE);
        // The server account lists the contact, and the local database has it under a name, so a
        // join by that number can be shown as that contact.
        MessengerServer.Account me = World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        me.contacts.add("+34699000111");
        DBHandler.getSingleton(RuntimeEnvironment.getApplication()).InsertContact("7", "Nuria", "+34699000111");
        list = Robolectric.setupActivity(NMActivity.class);
        World.waitFor("the idle connection", status(R.string.conectado));
        World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.OUTSIDE_PHONE, "text", "por el socket", null);
        World.waitFor("the pushed message", lastMessage("por el socket"));

        // Logging in as the contact with its security hash through the ACTION_LOGIN2 request makes
        // the server announce the join; the list shows the join text, the contact gets
        // has_account, and notification 1 carries the contact's name and the ahora_podemos_chatear
        // text.
        Map<String, String> login = new HashMap<>();
        login.put("phone", "+34699000111");
        login.put("security_hash", MessengerServer.securityHash("+34699000111"));
        World.request(RequestActions.RequestAction.ACTION_LOGIN2, login, null);
        World.waitFor("the joined notice", lastMessage("Acabo de unirme a NautaMessenger!"));
        assertTrue(DBHandler.getSingleton(list).GetContacts().get(0).has_account);
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(list.getString(R.string.ahora_podemos_chatear), shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Nuria", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // the second drop comes with no push since the reconnection
        for (int drop = 0; drop < 2; drop++) {
            // Each drop must take the status through conectando back to conectado, with the server
            // seeing the account online again.
            World.server.dropIdleConnections();
            World.waitFor("the lost connection", status(R.string.conectando));
            World.waitFor("the new connection", status(R.string.conectado));
            assertTrue(World.server.online(Demo.OUTSIDE_PHONE));
        }
    }
}
