/*
 * Stand-in (stubs/) for the device the app runs on, over Robolectric's shadows: the permissions
 * a user grants, the network country and the SIM's line number, the apps that open links, take and
 * show pictures, the contacts (Contacts.java) and their picker, the connectivity broadcast, the
 * drawing of windows (view animations end as time passes), and the SMS round trip of the
 * phone check (an SMS sent to the own number reports RESULT_OK to its sent intent and comes back
 * as SMS_RECEIVED from that number).
 */
package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public final String number;
    public final Contacts contacts;

    /**
     * country: ISO code of the network ("cu"); number: the SIM's line number in E.164 form.
     */
    public Phone(String country, String number) throws Exception {
        this.number = number;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso(country);
        shadowOf(tm).setLine1Number(number);
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.addPhone(contacts.profile, 0, "Yo", number, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // the system draws the windows, a frame as time passes, so view animations run to their end
        ShadowView.setUseRealDrawTraversals(true);
        ShadowChoreographer.setPaused(true);
        // the system's sticky connectivity broadcast: a network is up
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        install("browser", Intent.ACTION_VIEW, null, "http", "https", "market");
        install("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        install("gallery", Intent.ACTION_VIEW, "image/*", "content");
        install("contacts", Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    }

    /** An app of the phone that handles the action for the given type and schemes. */
    private static void install(String name, String action, String type, String... schemes) throws Exception {
        ComponentName app = new ComponentName("phone." + name, "phone." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes)
            filter.addDataScheme(scheme);
        if (type != null)
            filter.addDataType(type);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    /**
     * Carries the last SMS the app sent: reports it sent and, when it went to this phone's own
     * number, delivers it back. Returns the text, or null when nothing was sent.
     */
    public String deliverLastSms() throws PendingIntent.CanceledException {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms == null)
            return null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        if (sms.getSentIntent() != null)
            sms.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        if (sms.getDestinationAddress().equals(number))
            receiveSms(number, sms.getText());
        return sms.getText();
    }

    /**
     * An SMS arriving from the given number.
     */
    public void receiveSms(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
    }

    /**
     * A 3GPP SMS-DELIVER PDU in UCS-2: no SMSC, originating address, PID, DCS, time stamp, text.
     */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        boolean international = from.startsWith("+");
        String digits = international ? from.substring(1) : from;
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] timestamp = {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** A contact with one phone number (normalized may be null) and maybe an e-mail. */
    public long addContact(long id, String name, String number, String normalized, int type, String mail) {
        if (mail != null)
            contacts.addEmail(id, name, mail);
        return contacts.addPhone(contacts.data, id, name, number, normalized, type);
    }

    /** The contact picker answers the activity's last ACTION_PICK with the phone row. */
    public void pickContact(Activity activity, long dataId) {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
    }

    /**
     * The camera app answers the activity's last ACTION_IMAGE_CAPTURE request: it writes a picture
     * of the given colour to the requested output and returns RESULT_OK.
     */
    public void takePicture(Activity activity, int color) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        OutputStream out = activity.getContentResolver().openOutputStream(output);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
