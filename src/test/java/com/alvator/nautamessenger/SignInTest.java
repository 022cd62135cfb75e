/*
 * Exercises signing in: the wizard that verifies a phone by an SMS round trip and then signs in
 * with a mail account or straight at the server, and the waiting panel in the chat list that signs
 * a known phone in with a password. Each test starts from World.start, builds a Phone for the
 * country and number, drives views with World.click and polls with World.waitFor, since the app's
 * network work runs on other threads and reports back through the main looper. Success is judged
 * by the user_auth preference holding the server's token and by the chat list opening or its
 * viewSwitcher hiding; failure by toasts and dialog text.
 */
package com.alvator.nautamessenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvator.nautamessenger.LoginFragments.LoginNautaFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

import stubs.Demo;
import stubs.MessengerServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Kept so verifyPhone can hand the app the SMS it sent for verification.
     */
    private Phone phone;
    private LoginWizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        World.start();
    }

    /** Opens the wizard and verifies the phone by the SMS round trip. */
    private void verifyPhone(String country, String number) throws Exception {
        phone = new Phone(country, number);
        wizard = Robolectric.setupActivity(LoginWizardActivity.class);
        World.settle();
        // Next asks to confirm the number in a dialog; its positive button starts verification,
        // and deliverLastSms hands the sent SMS back to the app.
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        phone.deliverLastSms();
        World.settle();
    }

    /**
     * Holds once the wizard has started an activity; peek leaves the Intent queued so the test can
     * still take it with getNextStartedActivity.
     */
    private Callable<Boolean> chatListOpened() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(wizard).peekNextStartedActivity() != null;
            }
        };
    }

    @Test
    public void signInFromCuba() throws Exception {
        verifyPhone("cu", Demo.CUBA_PHONE);
        // A completed verification stores the number under vphone.
        assertEquals(Demo.CUBA_PHONE, PreferenceManager.getDefaultSharedPreferences(wizard).getString("vphone", ""));
        // Index 2 of the wizard's fragments is taken as the mail sign-in page, whose user and
        // password fields the test fills.
        LoginNautaFragment page = (LoginNautaFragment) wizard.getSupportFragmentManager().getFragments().get(2);
        TextView next = (TextView) wizard.findViewById(R.id.activity_wizard_media_next);

        // A non-nauta address is refused with one toast and a malformed nauta address with
        // another, both before any activity starts.
        page.userEdit.setText("ana@gmail.com");
        World.click(next);
        assertEquals(wizard.getString(R.string.escriba_un_correo_nauta_valido), ShadowToast.getTextOfLatestToast());
        page.userEdit.setText("ana@@nauta.cu");
        World.click(next);
        assertEquals(wizard.getString(R.string.correo_no_valido), ShadowToast.getTextOfLatestToast());

        page.userEdit.setText(Demo.CUBA_MAIL);
        // A wrong password is only rejected by the mail server: the failure arrives as an
        // AlertDialog whose message ends with the server's reason, and no activity is started.
        page.passwordEdit.setText("wrong");
        World.click(next);
        World.waitFor("the send error", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().endsWith("\nUsuario o contraseña incorrectos."));
        assertNull(shadowOf(wizard).peekNextStartedActivity());

        page.passwordEdit.setText(Demo.CUBA_PASSWORD);
        World.click(next);
        World.waitFor("the chat list", chatListOpened());
        assertEquals(NMActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        // The second tutorial is marked as shown so the chat list opens on chats instead of the
        // connection screen.
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putBoolean("tuto2_displayed", true).commit();
        final NMActivity list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        // Before the first sync read_more is shown; the pull to refresh makes the app ask the
        // server, and the wait ends when a token lands in user_auth.
        assertTrue(list.findViewById(R.id.read_more).isShown());
        World.pull(list);
        World.waitFor("the server's answer", new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceManager.getDefaultSharedPreferences(list).getString("user_auth", "").isEmpty();
            }
        });
        World.settle();
        // After the answer the viewSwitcher is hidden, the stored token equals the server
        // account's token, and the newest chat's last message contains the user's number.
        assertFalse(list.findViewById(R.id.viewSwitcher).isShown());
        assertEquals(World.server.accounts.get(Demo.CUBA_PHONE).token, PreferenceManager.getDefaultSharedPreferences(list).getString("user_auth", ""));
        assertTrue(DBHandler.getSingleton(list).getChatsList().get(0).last_message.contains(Demo.CUBA_PHONE));
        // Row 1 fades in; waiting for full alpha lets the animation finish inside the test.
        final View welcome = ((RecyclerView) list.findViewById(R.id.chatList)).findViewHolderForAdapterPosition(1).itemView;
        World.waitFor("the welcome row in full", new Callable<Boolean>() {
            public Boolean call() {
                return welcome.isShown() && welcome.getAlpha() == 1f;
            }
        });
    }

    @Test
    public void signInOutsideCubaRetriesWhenTheServerIsAway() throws Exception {
        // Port 7071 is saved before the wizard starts, so verification cannot reach the server and
        // the wizard shows its error page with the retry label.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_direct_server_port_key", "7071").commit();
        verifyPhone("es", Demo.OUTSIDE_PHONE);
        World.waitFor("the error page", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) wizard.findViewById(R.id.activity_wizard_media_next)).getText().toString().equals("REINTENTAR");
            }
        });
        assertEquals("Ups!", ((TextView) wizard.findViewById(R.id.verifyingTitle)).getText().toString());

        // Restoring 7070 and pressing the same button retries, which now signs in and stores the
        // server's token.
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putString("pref_direct_server_port_key", "7070").commit();
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
        World.waitFor("the chat list", chatListOpened());
        String token = PreferenceManager.getDefaultSharedPreferences(wizard).getString("user_auth", "");
        assertEquals(World.server.accounts.get(Demo.OUTSIDE_PHONE).token, token);

        ActivityController<NMActivity> list = Robolectric.buildActivity(NMActivity.class, shadowOf(wizard).getNextStartedActivity()).setup();
        // The chat list opens an idle connection to the server; the settles and the full pause,
        // stop and destroy let the list's lifecycle run to its end while the looper is still
        // driven.
        World.waitFor("the idle connection", new Callable<Boolean>() {
            public Boolean call() {
                return World.server.online(Demo.OUTSIDE_PHONE);
            }
        });
        World.settle();
        World.settle();
        list.pause().stop().destroy();
        World.settle();
    }

    /**
     * Seeds a server account for the number with token eva-token and the SHA-256 hash of clave1,
     * marks both tutorials shown and mail mode on, then opens the chat list and fills the country
     * code and national number on its waiting panel; clave1 is the password the tests expect to
     * succeed.
     */
    private NMActivity waitingPanel(String country, String code, String national) throws Exception {
        phone = new Phone(country, "+" + code + national);
        MessengerServer.Account eva = new MessengerServer.Account();
        eva.phone = "+" + code + national;
        eva.token = "eva-token";
        eva.passwordHash = LoginFragment.SHA256Hash("clave1");
        World.server.accounts.put(eva.phone, eva);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tuto2_displayed", true).putBoolean("tuto1_displayed", true).putBoolean("pref_use_mail", true).commit();
        NMActivity list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        ((EditText) list.findViewById(R.id.cCode)).setText(code);
        ((EditText) list.findViewById(R.id.user)).setText(national);
        return list;
    }

    @Test
    public void passwordSignInFromTheWaitingPanel() throws Exception {
        // The mail account the waiting panel will use; forgot-password is checked by the URL of
        // the Intent it starts.
        World.mail.addAccount("eva@nauta.cu", "eva1234");
        final NMActivity list = waitingPanel("cu", "53", "54445555");
        World.click(list.findViewById(R.id.forgotPassword));
        assertEquals("http://nmserver.nauta.cu/recuperar_clave", shadowOf(list).getNextStartedActivity().getDataString());

        // The config-mail menu entry opens a dialog; an address without @ is refused with a toast,
        // the latest dialog is fetched again, and the corrected address is saved as the SMTP user
        // name.
        shadowOf(list).clickMenuItem(R.id.configmail);
        World.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("eva.nauta.cu");
        ((EditText) dialog.findViewById(R.id.password)).setText("eva1234");
        World.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("La dirección de correo no es válida", ShadowToast.getTextOfLatestToast());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("eva@nauta.cu");
        World.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("eva@nauta.cu", PreferenceManager.getDefaultSharedPreferences(list).getString("pref_mail_account_smtp_username_key", ""));

        ((EditText) list.findViewById(R.id.password)).setText("clave9");
        World.click(list.findViewById(R.id.login));
        World.waitFor("the request mail", shown(list, R.id.retryverification));
        World.waitFor("the server's answer", answered("eva@nauta.cu"));
        World.click(list.findViewById(R.id.retryverification));
        World.waitFor("the wrong password dialog", shown(list, R.id.sv));
        assertEquals(list.getString(R.string.no_se_pudo_iniciar_sesion),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        ((EditText) list.findViewById(R.id.password)).setText("clave1");
        World.click(list.findViewById(R.id.login));
        World.waitFor("the request mail", shown(list, R.id.retryverification));
        // Cancelling while waiting asks for confirmation; accepting returns to the login panel.
        World.click(list.findViewById(R.id.cancel_button));
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(list.findViewById(R.id.sv).isShown());

        World.click(list.findViewById(R.id.login));
        World.waitFor("the request mail", shown(list, R.id.retryverification));
        World.waitFor("the server's answer", answered("eva@nauta.cu"));
        // the answer is held back: a check finds nothing yet and can be made again
        MailFolder inbox = World.mail.inbox("eva@nauta.cu");
        // The answers are copied out before the inbox is emptied so they can be put back after the
        // empty check.
        List<MimeMessage> answers = new ArrayList<>();
        for (StoredMessage m : inbox.getNonDeletedMessages())
            answers.add(m.getMimeMessage());
        inbox.deleteAllMessages();
        World.click(list.findViewById(R.id.retryverification));
        World.waitFor("the pending answer", shown(list, R.id.retryverification));
        // With no answer found, the title reads pending and cancel stays available for another
        // try.
        assertEquals(list.getString(R.string.confirmacion_pendiente), ((TextView) list.findViewById(R.id.titletext)).getText().toString());
        assertTrue(list.findViewById(R.id.cancel_button).isShown());
        // Putting the answers back lets the next retry find them and finish the sign-in with
        // eva-token.
        for (MimeMessage m : answers)
            inbox.appendMessage(m, new Flags(), new Date());
        World.click(list.findViewById(R.id.retryverification));
        World.waitFor("the chat list signed in", signedIn(list, "eva-token"));
    }

    private Callable<Boolean> shown(final NMActivity list, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewById(id).isShown();
            }
        };
    }

    /**
     * Holds once the address's inbox has any message not marked deleted.
     */
    private Callable<Boolean> answered(final String address) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return World.mail.inbox(address).getNonDeletedMessages().size() > 0;
            }
        };
    }

    /**
     * Holds when user_auth equals the given token and the waiting panel's viewSwitcher is hidden.
     */
    private Callable<Boolean> signedIn(final NMActivity list, final String token) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return token.equals(PreferenceManager.getDefaultSharedPreferences(list).getString("user_auth", ""))
                        && !list.findViewById(R.id.viewSwitcher).isShown();
            }
        };
    }

    @Test
    public void wrongPasswordOutsideCubaShowsTheError() throws Exception {
        // With a Spanish number the test waits for no request mail: the wrong password clave2
        // shows the error dialog directly, and clave1 then signs in.
        NMActivity list = waitingPanel("es", "34", "655443322");
        ((EditText) list.findViewById(R.id.password)).setText("clave2");
        World.click(list.findViewById(R.id.login));
        World.waitFor("the error dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(list.getString(R.string.no_se_pudo_iniciar_sesion),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((EditText) list.findViewById(R.id.password)).setText("clave1");
        World.click(list.findViewById(R.id.login));
        World.waitFor("the chat list signed in", signedIn(list, "eva-token"));
    }
}
