/*
 * Screen that asks the server to delete the user's account by sending it a mail. A press on the
 * button switches the view and starts a background thread. That thread logs in to an SMTP server
 * with the typed address and password and mails a JSON-encoded delete request to the app's default
 * server address. The result comes back through onMessageSent or onMessageSendError, which move to
 * the UI thread and rewire the single button: on success it closes the screen, and on failure it
 * restores the first form. The other listener callbacks do nothing here.
 */
package com.alvator.nautamessenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.google.gson.Gson;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

public class DeleteAccountActivity extends AppCompatActivity implements CommunicatorListener,View.OnClickListener {

    ProgressBar pb;
    EditText user, password;
    ViewSwitcher vs;
    Button deleteBtn;
    TextView description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_activity);
        pb = (ProgressBar) findViewById(R.id.deleteAccountProgressBar);
        user = (EditText) findViewById(R.id.nauta_address);
        password = (EditText) findViewById(R.id.nauta_pass);
        vs = (ViewSwitcher) findViewById(R.id.delete_account_vs);
        deleteBtn = (Button) findViewById(R.id.delete_account_btn);
        description = (TextView) findViewById(R.id.delete_account_description);
        deleteBtn.setOnClickListener(this);
    }

    @Override
    public void onMessageReceived(Context context, MessengerResponse response,String mailResponseUuid) {

    }

    /**
     * The worker thread calls this right after sendMessage returns, so the UI changes are posted
     * with runOnUiThread; the uuid argument is not used and the caller passes null.
     */
    @MainThread
    @Override
    public void onMessageSent(final String mailResponseUuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteBtn.setVisibility(View.VISIBLE);
                description.setText(R.string.se_ha_enviado_la_solicitud);
                deleteBtn.setText(R.string.cerrar);
                pb.setVisibility(View.GONE);
                // Replacing the listener turns the same button into a close button that finishes
                // the activity.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onMessageSendError(String mailResponseUuid, final String error) {

        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                // The error text is appended directly after the localized prefix.
                description.setText(getString(R.string.no_se_pudo_enviar_solicitud) + error);
                deleteBtn.setText(R.string.aceptar);
                pb.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.VISIBLE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Showing child 0 again and reinstalling the activity as listener restores
                        // the first form, so another press runs onClick and retries.
                        vs.setDisplayedChild(0);
                        description.setText(R.string.eliminaremos_la_cuenta);
                        deleteBtn.setText(R.string.eliminar_cuenta);
                        deleteBtn.setOnClickListener(DeleteAccountActivity.this);
                    }
                });
            }
        });

    }

    @Override
    public void onErrorMessageReceived(MessengerResponse errorResponse) {

    }

    @Override
    public void onCommunicationError(MessengerRequest request,String error) {

    }

    @Override
    public void onTransferProgress(MessengerRequest request,long progress, String filename) {

    }

    @Override
    public void onClick(View v) {
        // Hiding the button before the thread starts keeps a second press from launching another
        // send while this one runs.
        vs.setDisplayedChild(1);
        deleteBtn.setVisibility(View.GONE);
        description.setText(R.string.enviando_solicitud);
        pb.setVisibility(View.VISIBLE);

        // SMTP I/O runs on its own thread because Android does not allow network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Properties props = new Properties();
                    // With STARTTLS enabled the plain connection on port 25 is upgraded to TLS
                    // when the server offers it, before credentials are sent.
                    props.put("mail.smtp.starttls.enable", "true");

                    Session session = Session.getInstance(props);
                    // The credentials travel in the URLName, so the argument-less connect() below
                    // authenticates with them.
                    SMTPTransport smtpTransport = new SMTPTransport(session, new URLName("smtp", "smtp.nauta.cu", 25, null, user.getText().toString(), password.getText().toString()));

                    SMTPMessage message = new SMTPMessage(session);
                    message.setFrom(new InternetAddress(user.getText().toString(), "client"));
                    message.setSubject("Delete account");
                    Gson gson = new Gson();
                    // The body is the Gson JSON of a delete-account request with an empty
                    // parameter map, the same request type the rest of the app sends.
                    String messageContent = gson.toJson(
                            new MessengerRequest(RequestActions.RequestAction.ACTION_DELETE_ACCOUNT, new HashMap<String, String>()));
                    message.setText(messageContent, "UTF-8", "plain");
                    // This is set after setText, so it overrides the transfer encoding that
                    // setText chose.
                    message.setHeader("Content-Transfer-Encoding", "7bit");

                    Set<Address> addresses = new HashSet<>();
                    addresses.add(new InternetAddress(getString(R.string.default_mail_server_address)));

                    smtpTransport.connect();
                    smtpTransport.sendMessage(message, addresses.toArray(new Address[addresses.size()]));
                    // Success is reported as soon as sendMessage returns, before the transport is
                    // closed.
                    onMessageSent(null);
                    smtpTransport.close();
                } catch (AuthenticationFailedException e) {
                    onMessageSendError(null, "Usuario o contraseña incorrecto.");
                } catch (Exception e) {
                    onMessageSendError(null, e.getMessage());
                }
            }
        }).start();
    }
}
