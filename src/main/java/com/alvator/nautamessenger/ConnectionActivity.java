/*
 * Binds a switch and a status label to the MessagesSyncManager singleton. The switch starts from
 * the pref_persist_mail_connection preference. Turning it on saves true and asks the manager to
 * start chat mode; turning it off only calls stopChatMode. The label shows the idle status read at
 * creation and then follows each change reported through SyncManagerListener, until onDestroy
 * removes the listener.
 */
package com.alvator.nautamessenger;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;

/**
 * The mail connection: explains pull to refresh and the persistent (chat mode) connection, turns
 * the persistent connection on or off and shows its live status. Opened with "tutorial" the first
 * time mail mode is used; going on from there returns to the chat list.
 */
public class ConnectionActivity extends AppCompatActivity implements SyncManagerListener {

    private MessagesSyncManager syncManager;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        final boolean tutorial = getIntent().getBooleanExtra("tutorial", false);
        NMActivity.SetPreferences(this);
        syncManager = MessagesSyncManager.getSingleton(this);
        statusView = (TextView) findViewById(R.id.connection_status);

        Switch persistent = (Switch) findViewById(R.id.persistent_connection);
        persistent.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_persist_mail_connection), false));
        persistent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The preference is written before tryStartChatMode, so it is already on when
                    // the manager is asked to start.
                    PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this).edit().putBoolean(getString(R.string.pref_persist_mail_connection), true).apply();
                    syncManager.tryStartChatMode();
                } else {
                    syncManager.stopChatMode();
                }
            }
        });

        Button next = (Button) findViewById(R.id.connection_continue);
        // The continue button exists only in the tutorial flow; opened from elsewhere, the screen
        // is left with back.
        next.setVisibility(tutorial ? View.VISIBLE : View.GONE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that this tutorial was shown, then replaces this screen with NMActivity;
                // finish drops it from the back stack.
                PreferenceManager.getDefaultSharedPreferences(ConnectionActivity.this).edit().putBoolean("tuto2_displayed", true).apply();
                startActivity(new Intent(ConnectionActivity.this, NMActivity.class));
                finish();
            }
        });
        // The status is read once here, and the listener registered next delivers later changes.
        showStatus(syncManager.getIdleStatus());
        syncManager.addSyncListener(this);
    }

    @Override
    protected void onDestroy() {
        syncManager.removeSyncListener(this);
        super.onDestroy();
    }

    private void showStatus(final IdleStatus status) {
        // runOnUiThread lets onIdleConnectionStatusChange be called from any thread while the
        // label is still changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connected shows green, Disconnected shows manual mode in blue, and Waiting shows
                // red. Any other value, including null, shows connecting in orange.
                if (status == IdleStatus.Connected) {
                    statusView.setText(R.string.conectado);
                    statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_green)));
                } else if (status == IdleStatus.Disconnected) {
                    statusView.setText(R.string.manualmode);
                    statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_blue_notification)));
                } else if (status == IdleStatus.Waiting) {
                    statusView.setText(R.string.esperando);
                    statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_red)));
                } else {
                    statusView.setText(R.string.conectando);
                    statusView.setBackgroundColor(Color.parseColor(getString(R.string.color_orange)));
                }
            }
        });
    }

    /**
     * Sync start and end are not shown here; only the idle connection status matters to this
     * screen.
     */
    @Override
    public void onStartSync() {
    }

    @Override
    public void onEndSync(String error, int newMessages, int numNMMessages) {
    }

    @Override
    public void onIdleConnectionStatusChange(IdleStatus newStatus) {
        showStatus(newStatus);
    }
}
