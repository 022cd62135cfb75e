package com.alvator.nautamessenger;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginWizardActivityTest {

    @Test
    public void launcherOpensThePhonePage() {
        new Phone("cu", "+5351234567");
        LoginWizardActivity activity = Robolectric.setupActivity(LoginWizardActivity.class);
        TextView next = (TextView) activity.findViewById(R.id.activity_wizard_media_next);
        assertEquals("Siguiente", next.getText().toString());
        assertEquals("53", ((EditText) activity.findViewById(R.id.code_edit)).getText().toString());
    }
}
