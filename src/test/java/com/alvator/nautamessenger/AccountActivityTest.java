/*
 * Robolectric tests of the account screen reached from the chat list's drawer. One covers an
 * account waiting for authorization that sends its data again and then logs out; the other deletes
 * the account through the web page or by mail, first with a wrong and then with the right
 * password. Each test starts with World.start and a "cu" phone, signs in and opens the screen
 * through open(). Results that appear later are awaited with World.waitFor, which takes a
 * description and a condition.
 */
package com.alvator.nautamessenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubs.Demo;
import stubs.MessengerServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private AccountActivity account;

    @Before
    public void setUp() throws Exception {
        // Each test runs with a phone for country "cu" and the demo Cuban number, and the account
        // signed in below uses the same number.
        World.start();
        new Phone("cu", Demo.CUBA_PHONE);
    }

    /** Opens the account from the chat list's drawer. */
    private void open() throws Exception {
        // Follows a user's path: it starts the chat list, triggers the drawer's my_account item
        // and builds AccountActivity from the intent the list started, so the test fails if that
        // menu item stops launching it.
        NMActivity list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.my_account, 0);
        account = Robolectric.buildActivity(AccountActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        World.settle();
    }

    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    /**
     * Holds only when the newest dialog is showing and its message view starts with the given
     * text; every step is null-checked, so it can be polled before any dialog exists.
     */
    private Callable<Boolean> dialogSays(final String start) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                        && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith(start);
            }
        };
    }

    @Test
    public void waitingAccountAsksAgainAndLogsOut() throws Exception {
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        // Removes the server account and the user_auth preference and stores a security hash and a
        // waiting-login id, which puts the app in the waiting-for-authorization state.
        World.server.accounts.remove(Demo.CUBA_PHONE);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("user_auth")
                .putString("securityhash", MessengerServer.securityHash(Demo.CUBA_PHONE))
                .putString("pref_waitingformaillogin", "uid-1").commit();
        // A stored contact lets the logout show that it clears the contacts table.
        DBHandler.getSingleton(RuntimeEnvironment.getApplication()).InsertContact("1", "Pedro", Demo.FRIEND_PHONE);
        open();
        // The phone line carries the waiting marker appended directly to the number.
        assertEquals(Demo.CUBA_PHONE + "(Esperando autorización)", text(R.id.user_phone));
        assertEquals(Demo.CUBA_MAIL, text(R.id.user_mail));

        // Requesting authorization must both show the notice and create the server account again
        // with the stored mail.
        World.click(account.findViewById(R.id.requestAuth));
        World.waitFor("the sent notice", dialogSays("Se han enviado sus datos"));
        World.waitFor("the server's account", new Callable<Boolean>() {
            public Boolean call() {
                return World.server.accounts.get(Demo.CUBA_PHONE) != null;
            }
        });
        assertEquals(Demo.CUBA_MAIL, World.server.accounts.get(Demo.CUBA_PHONE).mail);

        // After the confirmed logout, the checks show what is kept (phone, security hash, server
        // address) and what is dropped (SMTP user name, waiting-login id), plus the emptied
        // contacts and the two services stopped in order, mail service first.
        World.click(account.findViewById(R.id.close_session));
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialogSays("Se cerrará la aplicación").call());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(account);
        assertEquals(Demo.CUBA_PHONE, prefs.getString("vphone", ""));
        assertEquals(MessengerServer.securityHash(Demo.CUBA_PHONE), prefs.getString("securityhash", ""));
        assertFalse(prefs.contains("pref_mail_account_smtp_username_key"));
        assertFalse(prefs.contains("pref_waitingformaillogin"));
        assertEquals("nmserver.nauta.cu", prefs.getString("pref_direct_server_address_key", ""));
        assertTrue(DBHandler.getSingleton(account).GetContacts().isEmpty());
        assertEquals(NautaMessengerMailService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(NautaMessengerIdleService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deleteAccountByMailRetriesAfterAWrongPassword() throws Exception {
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        open();
        // Item 1 of the delete dialog opens the deletion web page; item 0 starts
        // DeleteAccountActivity, which is built below from that intent.
        World.click(account.findViewById(R.id.delete_account));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        World.settle();
        assertEquals("http://nmserver.nauta.cu/eliminar_cuenta", shadowOf(account).getNextStartedActivity().getDataString());
        World.click(account.findViewById(R.id.delete_account));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        World.settle();
        final DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        final TextView description = (TextView) delete.findViewById(R.id.delete_account_description);

        ((EditText) delete.findViewById(R.id.nauta_address)).setText(Demo.CUBA_MAIL);
        ((EditText) delete.findViewById(R.id.nauta_pass)).setText("otra");
        // A wrong password comes first, so the description ends with the refusal; the next click
        // resets the description and keeps the password field visible for another try.
        World.click(delete.findViewById(R.id.delete_account_btn));
        World.waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return description.getText().toString().endsWith("Usuario o contraseña incorrecto.");
            }
        });
        World.click(delete.findViewById(R.id.delete_account_btn));
        assertEquals(delete.getString(R.string.eliminaremos_la_cuenta), description.getText().toString());
        assertTrue(delete.findViewById(R.id.nauta_pass).isShown());

        ((EditText) delete.findViewById(R.id.nauta_pass)).setText(Demo.CUBA_PASSWORD);
        // With the right password the request is sent and the server account goes away; a last
        // click on the same button finishes the activity.
        World.click(delete.findViewById(R.id.delete_account_btn));
        World.waitFor("the sent request", new Callable<Boolean>() {
            public Boolean call() {
                return description.getText().toString().equals(delete.getString(R.string.se_ha_enviado_la_solicitud));
            }
        });
        World.waitFor("the deleted account", new Callable<Boolean>() {
            public Boolean call() {
                return World.server.accounts.get(Demo.CUBA_PHONE) == null;
            }
        });
        World.click(delete.findViewById(R.id.delete_account_btn));
        assertTrue(delete.isFinishing());
    }
}
