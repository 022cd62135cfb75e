/*
 * When started, puts the mail sync manager into chat mode if the persist-mail-connection
 * preference is on; it offers no binding.
 */
package com.alvator.nautamessenger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;

public class NautaMessengerMailService extends Service {

    @Override
    public void onCreate() {
        Log.e("svc", "svc create");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("svc", "start command");

        // Preference on: start chat mode and return 1, START_STICKY, so the system recreates the
        // service after killing it; off: return 2, START_NOT_STICKY, with nothing started.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                getApplicationContext().getString(R.string.pref_persist_mail_connection),false))
            MessagesSyncManager.getSingleton(getApplicationContext()).tryStartChatMode(true);
        else
            return 2;

        return 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("svc", "svc destroy");
    }
}
