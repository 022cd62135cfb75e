/*
 * Robolectric tests of the registration wizard, reached as a user reaches it, through the
 * createAccount button of the chat list. open() registers a stub Phone, commits the tutorial and
 * mail preferences, opens the list, checks that the started intent carries the number as
 * E164Number and builds the wizard from that intent. It then picks the in-Cuba or out-of-Cuba
 * location, which decides the pages that follow. Tests move through the pages with next(), check
 * the toast from each rejected page, then use finishSays with World.waitFor until the finish page
 * shows the server's answer, and inspect the stub server's account.
 */
package com.alvator.nautamessenger;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvator.nautamessenger.Activity.RegisterWizard.RegisterWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.MessengerServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterWizardActivityTest {

    private RegisterWizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        World.start();
    }

    /** Opens registration from the sign-in form of the chat list, as a user does. */
    private void open(String country, String number, boolean cuba) throws Exception {
        new Phone(country, number);
        // The flags are committed before the list is created, so it reads them on start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tuto2_displayed", true).putBoolean("tuto1_displayed", true).putBoolean("pref_use_mail", true).commit();
        NMActivity list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        World.click(list.findViewById(R.id.createAccount));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(number, intent.getStringExtra("E164Number"));
        wizard = Robolectric.buildActivity(RegisterWizardActivity.class, intent).setup().get();
        World.settle();
        // The location text chooses the path: the Cuba path asks for a mail of the required kind
        // and a clave page, while the other path does not.
        wizard.countryEditText.setText(wizard.getString(cuba ? R.string.location_en_cuba : R.string.location_out_of_cuba));
    }

    private void next() throws Exception {
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
    }

    private Callable<Boolean> finishSays(final int text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) wizard.findViewById(R.id.fragment_wizard_finish_text)).getText().toString().equals(wizard.getString(text));
            }
        };
    }

    @Test
    public void registerOutsideCuba() throws Exception {
        open("cu", "+5358887777", false);
        // a swipe does not pass the pages' checks
        View pager = wizard.findViewById(R.id.activity_wizard_media_pager);
        // A synthetic leftward swipe: DOWN at x 300, then 28 MOVE events from x 290 to 20 in steps
        // of 10, timed from t+10 to t+280 by t+300-x, then UP at x 20 and t+290, all at y 200.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 290; x >= 20; x -= 10)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 290, MotionEvent.ACTION_UP, 20, 200, 0));
        World.settle();
        // The pager must still be on page 0, because only the next button runs the page checks.
        assertEquals(0, ((ViewPager) pager).getCurrentItem());
        // The first next leaves page 0; the second, with no user name, is rejected with the
        // user-name toast.
        next();
        next();
        assertEquals(wizard.getString(R.string.escriba_un_nombre_de_usuario), ShadowToast.getTextOfLatestToast());
        wizard.userNameEditText.setText("luis");
        next();
        // "abc" fails the length check, and "secreto" against "secreta" fails the match check;
        // each failure shows its own toast.
        wizard.passwordEditText.setText("abc");
        next();
        assertEquals(wizard.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        wizard.passwordEditText.setText("secreto");
        wizard.retypePasswordEditText.setText("secreta");
        next();
        assertEquals(wizard.getString(R.string.passwords_not_match), ShadowToast.getTextOfLatestToast());
        wizard.retypePasswordEditText.setText("secreto");
        next();
        // Differing mail addresses are rejected with mail_not_match before anything is sent.
        wizard.mailEditText.setText("luis@example.com");
        wizard.mailEditText2.setText("luis@example.org");
        next();
        assertEquals(wizard.getString(R.string.mail_not_match), ShadowToast.getTextOfLatestToast());
        wizard.mailEditText2.setText("luis@example.com");
        next();
        World.waitFor("the server's answer", finishSays(R.string.instructional_mail_sent));
        MessengerServer.Account account = World.server.accounts.get("+5358887777");
        assertEquals("luis", account.user);
        // The server stores the password as the hash LoginFragment.SHA256Hash gives, not the plain
        // text.
        assertEquals(LoginFragment.SHA256Hash("secreto"), account.passwordHash);
    }

    @Test
    public void registerFromCubaByMail() throws Exception {
        // The stub mail account's password is the one later typed as the clave, so the wizard can
        // send the request mail from it.
        World.mail.addAccount("rosa@nauta.cu", "rosa1234");
        open("cu", "+5353334444", true);
        next();
        wizard.userNameEditText.setText("rosa");
        next();
        wizard.passwordEditText.setText("clave1");
        wizard.retypePasswordEditText.setText("clave1");
        next();
        // On the Cuba path the first matching address is still refused, with the
        // escriba_un_correo_nauta_valido toast.
        wizard.mailEditText.setText("rosa@gmail.com");
        wizard.mailEditText2.setText("rosa@gmail.com");
        next();
        assertEquals(wizard.getString(R.string.escriba_un_correo_nauta_valido), ShadowToast.getTextOfLatestToast());
        wizard.mailEditText.setText("rosa@nauta.cu");
        wizard.mailEditText2.setText("rosa@nauta.cu");
        next();
        wizard.claveNautaEditText.setText("rosa1234");
        next();
        World.waitFor("the request mail", finishSays(R.string.request_response_mail_sent));
        // The finish text can appear before the server has created the account, so a second wait
        // polls for the account before its mail and hash are checked.
        World.waitFor("the server's account", new Callable<Boolean>() {
            public Boolean call() {
                return World.server.accounts.get("+5353334444") != null;
            }
        });
        assertEquals("rosa@nauta.cu", World.server.accounts.get("+5353334444").mail);
        assertNotNull(World.server.accounts.get("+5353334444").passwordHash);
    }
}
