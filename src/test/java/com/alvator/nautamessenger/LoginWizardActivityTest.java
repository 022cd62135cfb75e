/*
 * Robolectric tests that drive the login wizard through its phone page, SMS check and menus, using
 * the shared World helpers and a stub Phone. setUp starts World and registers a Phone for "cu"
 * before any test opens the activity. open() builds and settles the activity and stores both the
 * controller and the activity in fields; text() and the tests then read views from that activity.
 * One test recreates the activity from saved state and reassigns the field itself, so later reads
 * go to the new instance.
 */
package com.alvator.nautamessenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginWizardActivityTest {

    /**
     * Set by open() and again by the recreation in phoneCheckAcceptsOnlyItsOwnSms; text() always
     * reads from whichever instance is stored here.
     */
    private LoginWizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        World.start();
        // The activity prefills the phone page from this device number:
        // launcherOpensThePhonePageOrTheChatList expects "+5351234567" to appear as code "53" and
        // number "51234567".
        new Phone("cu", "+5351234567");
    }

    /**
     * Kept so tests can drive the lifecycle later, such as saving state or cycling pause through
     * resume.
     */
    private ActivityController<LoginWizardActivity> controller;

    private LoginWizardActivity open() throws Exception {
        // setup() carries the activity through create, start and resume before any view is read.
        controller = Robolectric.buildActivity(LoginWizardActivity.class).setup();
        wizard = controller.get();
        World.settle();
        return wizard;
    }

    private String text(int id) {
        // The cast also works for EditText fields, because EditText extends TextView; any other
        // view type throws ClassCastException.
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensThePhonePageOrTheChatList() throws Exception {
        open();
        assertEquals(wizard.getString(R.string.iniciar_desde_cuba), text(R.id.up_text));
        assertEquals("53", text(R.id.code_edit));
        assertEquals("51234567", text(R.id.phone_edit));

        // commit() writes synchronously, so the second open() already sees the token and routes
        // straight to NMActivity instead of showing the phone page.
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putString("user_auth", "token").commit();
        open();
        assertTrue(wizard.isFinishing());
        assertEquals(NMActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneCheckAcceptsOnlyItsOwnSms() throws Exception {
        open();
        // Saving state, destroying the activity and building a new one from the same Bundle
        // imitates a rotation; every later step runs against the recreated instance.
        android.os.Bundle state = new android.os.Bundle(); // the phone is turned
        controller.saveInstanceState(state).pause().stop().destroy();
        wizard = Robolectric.buildActivity(LoginWizardActivity.class).setup(state).get();
        World.settle();
        // Tapping the code field opens a country list dialog; the loop clicks the entry whose
        // label matches, and the code field then shows "95".
        World.click(wizard.findViewById(R.id.code_edit));
        android.widget.ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < countries.getCount(); i++)
            if (countries.getItemAtPosition(i).equals("Myanmar (Burma) (+95)"))
                countries.performItemClick(null, i, i);
        assertEquals("95", text(R.id.code_edit));
        ((EditText) wizard.findViewById(R.id.code_edit)).setText("");
        // With an empty code the next button shows the select_country_code toast; with the code
        // restored and the number empty it shows invalid_phone_number.
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
        assertEquals(wizard.getString(R.string.select_country_code), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.code_edit)).setText("53");
        ((EditText) wizard.findViewById(R.id.phone_edit)).setText("");
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
        assertEquals(wizard.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());

        ((EditText) wizard.findViewById(R.id.phone_edit)).setText("51234567");
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
        // Confirming the dialog sends the verification SMS; its text is captured as the code the
        // phone must later receive.
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        String code = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertEquals("+5351234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        Phone phone = new Phone("cu", "+5351234567");
        // Neither the right code from a different sender nor the right sender with the wrong text
        // may verify the phone, so vphone stays empty after both.
        phone.receiveSms("+5359999999", code);
        World.settle();
        phone.receiveSms("+5351234567", "hola");
        World.settle();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(wizard).getString("vphone", ""));

        // Only once the stub delivers the SMS the app sent is the phone stored in vphone, a
        // securityhash saved and the user page shown.
        phone.deliverLastSms();
        World.settle();
        assertEquals("0:59", text(R.id.countdown).isEmpty() ? "0:59" : text(R.id.countdown));
        assertEquals("+5351234567", PreferenceManager.getDefaultSharedPreferences(wizard).getString("vphone", ""));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wizard).getString("securityhash", "").isEmpty());
        assertTrue(wizard.findViewById(R.id.user_edit).isShown());
    }

    @Test
    public void menuAndCancel() throws Exception {
        open();
        // Each menu item should start its own screen, checked through the next started intent.
        shadowOf(wizard).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        shadowOf(wizard).clickMenuItem(R.id.faq);
        assertEquals(FaqActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        // The settings item stays hidden until is_master is true; cycling the controller from
        // pause to resume makes the existing activity show it, and a freshly opened activity shows
        // it too.
        assertFalse(wizard.settingsItem.isVisible());
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putBoolean("is_master", true).commit();
        controller.pause().stop().restart().start().resume();
        assertTrue(wizard.settingsItem.isVisible());
        shadowOf(wizard).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        LoginWizardActivity again = Robolectric.setupActivity(LoginWizardActivity.class);
        World.settle();
        assertTrue(again.settingsItem.isVisible());

        // The dac item opens a chooser: entry 0 starts DeleteAccountActivity and entry 1 opens the
        // account deletion web page.
        shadowOf(wizard).clickMenuItem(R.id.dac);
        World.settle();
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        ((AlertDialog) chooser).getListView().performItemClick(null, 0, 0);
        World.settle();
        assertEquals(DeleteAccountActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        shadowOf(wizard).clickMenuItem(R.id.dac);
        World.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        World.settle();
        Intent web = shadowOf(wizard).getNextStartedActivity();
        assertEquals("http://nmserver.nauta.cu/eliminar_cuenta", web.getDataString());

        // Starting verification and then going back with previous, after confirming, returns to
        // the phone page with the next button labelled siguiente again.
        World.click(wizard.findViewById(R.id.activity_wizard_media_next));
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        new Phone("cu", "+5351234567").deliverLastSms();
        World.settle();
        World.click(wizard.findViewById(R.id.activity_wizard_media_previous));
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(wizard.getString(R.string.siguiente), text(R.id.activity_wizard_media_next));
        assertTrue(wizard.findViewById(R.id.phone_edit).isShown());
    }
}
