/*
 * Shows the account screen and drives logout, re-authorization and account deletion using values
 * kept in the default shared preferences. onCreate reads the stored auth token, phone, mail and
 * security hash, then picks the logged-in or logged-out page of a ViewSwitcher. It also wires
 * buttons whose dialogs and mail requests run later, on click. Logout wipes the local database and
 * preferences, keeps only the phone and security hash, runs the static LogoutInterface hook and
 * ends the process. The instance field links the asynchronous request callbacks back to this
 * activity until onDestroy clears it.
 */
package com.alvator.nautamessenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;

import java.util.HashMap;

public class AccountActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for REQUEST_CODE (10) are reported, as a short toast of the result code and
        // the intent's string form.
        if (requestCode == REQUEST_CODE) {
            Toast.makeText(this, resultCode + "-" + data.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Kept as a field because the request callbacks reach it through instance; child 1 shows while
     * the login request is in flight, and child 0 comes back when the send succeeds or fails.
     */
    ViewSwitcher viewSwitcher2;

    /**
     * Hook run after the logout confirmation is dismissed, just before the process exits.
     */
    public interface LogoutInterface {
        void onLogout();
    }

    /**
     * Static, so one listener is shared by every AccountActivity and outlives any single one;
     * setLoi replaces it and clearLoi drops it.
     */
    static LogoutInterface logoutInterface;

    /**
     * Set to this only at the end of the logged-in branch of onCreate and reset in onDestroy; the
     * mail callbacks check it for null before touching the UI.
     */
    private AccountActivity instance = null;
    private static int REQUEST_CODE = 10;

    public static void setLoi(LogoutInterface l) {
        logoutInterface = l;
    }

    public static void clearLoi() {
        logoutInterface = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account);
        // Mail mode defaults to true when the preference was never written.
        boolean use_mail = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_use_mail), true);
        String auth_token = PreferenceManager.getDefaultSharedPreferences(this).getString("user_auth", "");
        final String phone = PreferenceManager.getDefaultSharedPreferences(this).getString("vphone", "");
        String mail = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_login_mail), "");
        final String final_auth_token = auth_token;
        // Read once here for the re-authorization request built in the click listener below.
        final String sechash = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).getString("securityhash", "");

        ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        viewSwitcher2 = (ViewSwitcher) findViewById(R.id.viewSwitcher2);

        TextView username = (TextView) findViewById(R.id.user_name);
        TextView userPhone = (TextView) findViewById(R.id.user_phone);
        TextView userMail = (TextView) findViewById(R.id.user_mail);
        ImageView contactImage = (ImageView) findViewById(R.id.contact_picture);
        final Button closeAccount = (Button) findViewById(R.id.close_session);
        // Shows the logged-in page when a token exists, or in mail mode when both phone and mail
        // are stored. For example, use_mail true with vphone and mail set but user_auth empty
        // gives the logged-in page, the phone marked as waiting for authorization, and the request
        // button.
        if (!auth_token.isEmpty() || (use_mail && !phone.equals("") && !mail.equals(""))) {
            viewSwitcher.setDisplayedChild(1);

            closeAccount.setEnabled(true);
            closeAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(AccountActivity.this).setTitle("Cerrar sesión").setMessage("Se eliminarán todos los datos de la aplicación incluyendo sus mensajes. No podrá usar la aplicación hasta que inicie sesión nuevamente").setPositiveButton("Cerrar sesión", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Phone and security hash must be read before the wipe below, since
                            // clearing the default preferences would lose them; they are written
                            // back afterwards so they survive logout.
                            String vphone = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).getString("vphone", "");
                            final String sechash = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).getString("securityhash", "");
                            // Teardown order: stop message sync and the idle service, then clear
                            // the database, the default preferences and the address_list
                            // preferences.
                            MessagesSyncManager.getSingleton(AccountActivity.this).finish();
                            stopService(new Intent(AccountActivity.this, NautaMessengerIdleService.class));
                            DBHandler.getSingleton(AccountActivity.this).clear();
                            PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit().clear().apply();
                            getSharedPreferences("address_list", MODE_PRIVATE).edit().clear().apply();

                            // With readAgain true, every default from R.xml.prefs is applied again
                            // even if defaults were set before, refilling the just-emptied
                            // preferences.
                            PreferenceManager.setDefaultValues(AccountActivity.this, R.xml.prefs, true);

                            PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit().putString("vphone", vphone).apply();
                            PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit().putString("securityhash", sechash).apply();

                            new AlertDialog.Builder(AccountActivity.this)
                                    .setTitle("Se cerró su sesión")
                                    .setMessage("Se cerrará la aplicación para completar la acción.")
                                    .setPositiveButton(R.string.aceptar, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // On dismissal the activity finishes, the logout hook
                                            // runs if one is registered, and System.exit(0) then
                                            // ends the whole process.
                                            AccountActivity.this.finish();
                                            if (logoutInterface != null)
                                                logoutInterface.onLogout();

                                            System.exit(0);
                                        }
                                    })
                                    .show();

                        }
                    }).setNegativeButton("Cancelar", null).show();
                }
            });
            if (use_mail) {
                userMail.setVisibility(View.VISIBLE);
                userMail.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_login_mail), ""));
            }
            // With no token yet, the phone is labelled as awaiting authorization and a button lets
            // the user resend the login request.
            if (final_auth_token.isEmpty()) {
                userPhone.setText(phone + "(Esperando autorización)");
                Button reqAuth = (Button) findViewById(R.id.requestAuth);

                reqAuth.setVisibility(View.VISIBLE);
                reqAuth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request carries phone, security hash and relogin=yes and goes out as
                        // an ACTION_LOGIN2 request through the mail client.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("phone", phone);
                        params.put("security_hash", sechash);
                        params.put("relogin", "yes");

                        // Passed as the last argument of sendRequest; it is null when the
                        // preference is absent.
                        String uid = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).getString(getString(R.string.pref_waitingformaillogin), null);

                        // Shows the progress child until one of the callbacks below switches back
                        // to child 0.
                        viewSwitcher2.setDisplayedChild(1);

                        NMClient.getSingleton(AccountActivity.this).getMailClient().sendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_LOGIN2, params), new CommunicatorListener() {
                            @Override
                            public void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid) {

                            }

                            @Override
                            public void onMessageSent(String mailResponseUuid) {
                                // UI work is posted through runOnUiThread on instance, and skipped
                                // when instance is null, as after onDestroy.
                                if (instance != null)
                                    instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    instance.viewSwitcher2.setDisplayedChild(0);
                                                    new AlertDialog.Builder(instance).setMessage("Se han enviado sus datos para verificación por parte del servidor. Recibirá un mensaje con los resultados. Puede seguir usando la aplicacion mientras tanto.").setPositiveButton("Ok", null).show();
                                                }
                                            });
                                        }
                                    });
                            }

                            @Override
                            public void onMessageSendError(String mailResponseUuid, final String error) {
                                // Recovery matches the communication-error case: restore child 0
                                // and show the error text under a generic failure message.
                                if (instance != null)
                                    instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            instance.viewSwitcher2.setDisplayedChild(0);
                                            new AlertDialog.Builder(instance).setMessage("Hubo un error al enviar la petición. Inténtelo más tarde.\n" + error).setPositiveButton("Ok", null).show();
                                        }
                                    });

                            }

                            @Override
                            public void onErrorMessageReceived(MessengerResponse errorResponse) {

                            }

                            @Override
                            public void onCommunicationError(MessengerRequest request, final String error) {
                                if (instance != null)
                                    instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            instance.viewSwitcher2.setDisplayedChild(0);
                                            new AlertDialog.Builder(instance).setMessage("Hubo un error al enviar la petición. Inténtelo más tarde.\n" + error).setPositiveButton("Ok", null).show();
                                        }
                                    });
                            }

                            @Override
                            public void onTransferProgress(MessengerRequest request, long bytesTransfered, String filename) {

                            }
                        }, uid);
                    }
                });
            } else {
                userPhone.setText(phone);
            }

            // The avatar is the user's own picture, fetched and processed by ContactHelper.
            contactImage.setImageBitmap(ContactHelper.processBitmap(ContactHelper.getMyImage(this)));

            username.setText(R.string.my_account);
            // Only reached in the logged-in branch, so instance stays null on a logged-out screen.
            instance = this;
        }

        // Attached in both login states. The dialog's first item (index 0, en_cuba) opens
        // DeleteAccountActivity, and the other item opens a browser.
        findViewById(R.id.delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AccountActivity.this).setTitle(R.string.location).setItems(new CharSequence[]{getString(R.string.en_cuba), getString(R.string.fuera_de_cuba)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0)
                            startActivity(new Intent(AccountActivity.this, DeleteAccountActivity.class));
                        else {
                            // The server address comes from the direct-server preference and falls
                            // back to the server_address resource; the URL is http_uri + address +
                            // delete_account_path.
                            String server_address = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).getString(getString(R.string.pref_direct_server_address_key), getString(R.string.server_address));
                            String url = getString(R.string.http_uri).concat(server_address).concat(getString(R.string.delete_account_path));
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                }).show();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once instance is cleared, late callbacks from the login request skip their UI updates.
        instance = null;
    }
}
