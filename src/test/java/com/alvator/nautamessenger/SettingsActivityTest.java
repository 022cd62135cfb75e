/*
 * Drives the settings, connection, help and about screens under Robolectric, reaching each one as
 * a user does. A signed-in chat list (NMActivity) is set up first, a drawer menu item is fired,
 * and the Intent it starts is used to build the target activity. World.start resets the app's
 * singletons before each test, and World.signedIn must write the stored sign-in before the chat
 * list is created. The tests then check that settings reach the live messaging: the server port
 * decides whether a send fails or is delivered, and the persistent-connection switch changes the
 * shown status.
 */
package com.alvator.nautamessenger;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.Demo;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The chat list the drawer helper reads; each test must assign it before calling drawer, or
     * findViewById is called on null.
     */
    private NMActivity list;

    @Before
    public void setUp() throws Exception {
        // Nulls the app singletons and resets static state, so each test starts from a fresh app
        // while the one pair of servers is reused.
        World.start();
    }

    /**
     * Fires a drawer entry as if tapped and returns the Intent the chat list started;
     * getNextStartedActivity consumes it, so each call yields the next started activity.
     */
    private Intent drawer(int item) throws Exception {
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Polling condition for World.waitFor that holds once the entry's sentOrRead equals the wanted
     * flag; Boolean.equals on a null value is false, so the wait goes on until a result is set.
     */
    private Callable<Boolean> sent(final ChatRoomEntry entry, final boolean sent) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(sent).equals(entry.sentOrRead);
            }
        };
    }

    @Test
    public void settingsShowEveryPreferenceAndTakeEffect() throws Exception {
        new Phone("es", Demo.OUTSIDE_PHONE);
        // A sign-in without mail: pref_use_mail is false and both tutorial flags are true, so the
        // chat list opens straight on chats.
        World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, drawer(R.id.settings)).setup();
        // The settings screen's preferences live in a PreferenceFragment placed in the content
        // frame, found here by android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Every listed key must resolve to a preference on the screen; the key's string is the
        // assertion message, naming the one that is missing.
        for (int key : new int[]{R.string.pref_direct_server_address_key, R.string.pref_direct_server_port_key, R.string.pref_mail_to_address_key,
                R.string.pref_force_nauta_mail, R.string.pref_mail_account_imap_address_key, R.string.pref_mail_account_imap_port_key,
                R.string.pref_mail_account_imap_use_ssl_key, R.string.pref_mail_account_smtp_address_key, R.string.pref_mail_account_smtp_port_key,
                R.string.pref_mail_account_smtp_use_ssl_key, R.string.pref_persist_mail_connection, R.string.pref_auto_manage_mobile_data,
                R.string.pref_auto_manage_mobile_data_with_root, R.string.pref_notifications_enabled_key, R.string.pref_notifications_new_message_ringtone,
                R.string.pref_notifications_new_message_vibrate, R.string.pref_pre_add_new_contact_no_remember, R.string.is_master})
            assertNotNull(list.getString(key), fragment.findPreference(list.getString(key)));

        // the box selects an imaps store: SSL from the start, not STARTTLS
        assertEquals("IMAP con SSL", fragment.findPreference(list.getString(R.string.pref_mail_account_imap_use_ssl_key)).getTitle().toString());
        ((EditTextPreference) fragment.findPreference(list.getString(R.string.pref_direct_server_port_key))).setText("7071");
        // With port 7071 saved and the screen paused, the next send is expected to end with
        // sentOrRead false; the same send after switching back to 7070 is delivered, so the port
        // change has taken effect by the time the screen pauses.
        controller.pause();
        ChatRoomEntry lost = ChatsManager.getSingleton(list).sendMessage(Demo.FRIEND_PHONE, "hola", "text");
        World.waitFor("the failed send", sent(lost, false));

        // Resuming before the second edit puts the screen back in the foreground, so the new port
        // is again written while it is active and applied at the next pause.
        controller.resume();
        ((EditTextPreference) fragment.findPreference(list.getString(R.string.pref_direct_server_port_key))).setText("7070");
        controller.pause();
        ChatRoomEntry delivered = ChatsManager.getSingleton(list).sendMessage(Demo.FRIEND_PHONE, "hola", "text");
        World.waitFor("the sent message", sent(delivered, true));
    }

    @Test
    public void connectionScreenTeachesOnceAndSwitchesTheLiveConnection() throws Exception {
        // A Cuban number with a mail account, and the second tutorial flag cleared, so the chat
        // list must first send the user to the connection screen.
        new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tuto2_displayed", false).commit();
        NMActivity first = Robolectric.buildActivity(NMActivity.class).create().get();
        // The chat list finishes during create and starts ConnectionActivity with the tutorial
        // extra set to true.
        assertTrue(first.isFinishing());
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertTrue(tutorial.getBooleanExtra("tutorial", false));
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, tutorial).setup().get();
        // Continue records the tutorial as shown and starts the chat list, which this time stays
        // open.
        World.click(connection.findViewById(R.id.connection_continue));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(connection).getBoolean("tuto2_displayed", false));
        list = Robolectric.buildActivity(NMActivity.class, shadowOf(connection).getNextStartedActivity()).setup().get();
        assertFalse(list.isFinishing());
        World.settle();

        // Opened from the drawer rather than as the tutorial, the screen hides its continue
        // button.
        final ConnectionActivity screen = Robolectric.buildActivity(ConnectionActivity.class, drawer(R.id.connection)).setup().get();
        assertFalse(screen.findViewById(R.id.connection_continue).isShown());
        final TextView status = (TextView) screen.findViewById(R.id.connection_status);
        // a message waits, so the first fetch after connecting takes a while: the switch goes off during it
        World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.CUBA_PHONE, "text", "hola Ana", null);
        // Checking the switch writes the persistent-connection preference at once, which the next
        // assertion reads back.
        final Switch persistent = (Switch) screen.findViewById(R.id.persistent_connection);
        persistent.setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("pref_persist_mail_connection", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Busy-waits on the real clock, up to 20 s, for the chat list's sync manager to be syncing
        // and report Connected; the looper is idled before and after so posted status updates
        // reach the text view.
        for (long end = System.currentTimeMillis() + 20000; !(list.syncManager.isSyncing && list.syncManager.getIdleStatus() == SyncManagerListener.IdleStatus.Connected)
                && System.currentTimeMillis() < end; )
            Thread.sleep(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(screen.getString(R.string.conectado), status.getText().toString());
        // Unchecking must bring the status text to manual mode and clear the preference.
        persistent.setChecked(false);
        World.waitFor("the manual mode", new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(screen.getString(R.string.manualmode));
            }
        });
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("pref_persist_mail_connection", true));
        // A second connection screen, built without an intent, shows manual mode too, so the
        // status does not depend on the instance that changed it.
        ConnectionActivity again = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        assertEquals(screen.getString(R.string.manualmode), ((TextView) again.findViewById(R.id.connection_status)).getText().toString());
    }

    @Test
    public void helpAndAbout() throws Exception {
        new Phone("es", Demo.OUTSIDE_PHONE);
        World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        list = Robolectric.setupActivity(NMActivity.class);
        // Help loads the bundled FAQ page from the assets into its WebView, and About shows the
        // expected name and version text.
        FaqActivity help = Robolectric.buildActivity(FaqActivity.class, drawer(R.id.nav_help)).setup().get();
        assertEquals("file:///android_asset/faq.html", shadowOf((WebView) help.findViewById(R.id.wv)).getLastLoadedUrl());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, drawer(R.id.nav_about)).setup().get();
        assertEquals("NautaMessenger 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
