/*
 * Keeps an IMAP connection to INBOX open in IDLE, so new mail raises a status-bar notification
 * with a count of unprocessed messages. Start commands, the reconnect broadcast and binder calls
 * hand work to ServiceHandler, which runs on its own HandlerThread. Each IdleExecutor run then
 * works on a new thread: it connects, opens INBOX read-only, registers this service as the
 * message-count listener and blocks in idle(). When a run ends, onPostExecute starts the next one
 * while the persistence preference is on. After a failure the worker parks on one of four lock
 * objects, each woken by a different event: network return, new credentials, lifting of
 * preventIdle, or a shorter waiting time. The store, the inbox, the credentials and the
 * new-message counter are fields shared by the handler thread, the worker threads and the main
 * thread.
 */
package com.alvator.nautamessenger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.alvator.nautamessenger.Communication.MailCommunicator.IMAPConnectionProperties;
import com.alvator.nautamessenger.Communication.MailCommunicator.MailUtils;
import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;

/**
 * Also serves as the MessagesSyncManager listener, for end-of-sync notices, and as the JavaMail
 * message-count listener on INBOX.
 */
public class NautaMessengerMailService1 extends Service implements SyncManagerListener, MessageCountListener {
    /**
     * The three codes travel in Message.arg1 and are dispatched by handleMessage; any other value
     * is ignored.
     */
    private final static int MESSAGE_START_IDLE = 0;
    private final static int MESSAGE_RESTART_IDLE = 1;
    private final static int MESSAGE_CHANGE_WAITING_TIME = 2;
    private final static String ANY = "Any";
    private final static String WIFI = "Wi-Fi";
    /**
     * One action string serves both the reconnectReceiver filter and the PendingIntent built in
     * notifyBadConnection, so tapping an error notification reaches that receiver.
     */
    private final static String INTENT_TRY_TO_RECONNECT = "TRY_TO_RECONNECT";
    /**
     * Fixed to ANY, so shouldConnect only asks whether some network is active; the WIFI branch
     * never applies.
     */
    private final static String preferredConnection = ANY;
    /**
     * Milliseconds (900000 is 15 minutes). It is both the delay before the keep-alive NOOP and the
     * minimum spacing between runs after a failure. It is reloaded from preferences in onCreate.
     */
    private int mWaitingTime = 900000;
    private ServiceHandler mServiceHandler;
    private IMAPStore mailStore;
    private Session mailSession;
    /**
     * Credentials handed to mailStore.connect; onStartCommand compares fresh preference values
     * against them to detect a change.
     */
    private String curuser;
    private String curpass;
    private IMAPFolder inbox;
    /**
     * Woken by NetworkReceiver when a network becomes active; a worker waits here after an error
     * while there is no network.
     */
    private final Object connectionLocker = new Object();
    /**
     * A worker waits here after an authentication failure; onStartCommand wakes it when the
     * credentials change.
     */
    private final Object authLocker = new Object();
    /**
     * A worker waits here at the start of a run while idling is prevented; preventIdle(false)
     * wakes it.
     */
    private final Object preventIdle = new Object();
    /**
     * Used for the timed spacing wait at the end of a run; updateWaitingTimer wakes it when the
     * time is shortened.
     */
    private final Object waiter = new Object();
    private NetworkReceiver networkReceiver;
    private BroadcastReceiver reconnectReceiver;
    private List<NewMailActivityListener> mailActivityListeners = new ArrayList<>();
    MessagesSyncManager messagesSyncManager;
    private IMAPConnectionProperties mProps = new IMAPConnectionProperties();
    /**
     * Count of new messages not yet handled. It is raised by messagesAdded, overwritten from the
     * server count when INBOX is opened, and read when building the activity notification.
     */
    private volatile int nMMessages=0;

    /**
     * Returned by onBind. Clients get the service instance, can start a run, and can register
     * listeners.
     */
    public class MailServiceBinder extends Binder {
        public NautaMessengerMailService1 getService() {
            return NautaMessengerMailService1.this;
        }

        public void startIdling() {
            // Calls the handler method directly on the caller's thread instead of posting a
            // message.
            mServiceHandler.startIdling();
        }

        public void addNewActivityListener(NewMailActivityListener listener) {
            // The contains check keeps a listener from being registered twice.
            if (!mailActivityListeners.contains(listener))
                mailActivityListeners.add(listener);
        }
    }

    @Override
    public void onCreate() {
        Log.e("nms","onCreate");
        // The preference is stored as a string, so a value that is not a decimal integer makes
        // Integer.valueOf throw and ends onCreate.
        mWaitingTime = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_persist_mail_connection_time","900000"));
        // The store is only built here from saved preferences when no MessagesSyncManager
        // singleton exists yet.
        if (!MessagesSyncManager.exists()) {
            IMAPConnectionProperties props = MailUtils.getImapSettingsFromPrefs(this);
            initIMAP(props);
            NMActivity.SetPreferences(getApplicationContext());
        }
        messagesSyncManager=MessagesSyncManager.getSingleton(this);
        // Registering here is what routes onEndSync calls to this service.
        messagesSyncManager.addSyncListener(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter reconnectFilter = new IntentFilter(NautaMessengerMailService1.INTENT_TRY_TO_RECONNECT);

        // handleMessage runs on this background-priority thread, not the main thread; the blocking
        // IMAP work itself runs on executor threads.
        HandlerThread thread = new HandlerThread(getString(R.string.ServiceStartArguments),
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        networkReceiver = new NetworkReceiver();
        // Fired by tapping an error notification. It shows the indeterminate connecting
        // notification, if notifications are enabled, then asks the handler to close the store and
        // start a fresh run.
        reconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = mServiceHandler.obtainMessage();
                msg.arg1 = MESSAGE_RESTART_IDLE;
                Log.e("nms","receiver reconnect intent");
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NautaMessengerMailService1.this);
                mBuilder.setSmallIcon(R.drawable.ic_idle_connecting)
                        .setContentTitle("Conectando")
                        .setContentText("Estableciendo conexión").setProgress(0, 0, true);
                // Id 38 is shared by the connecting and error notifications, so each replaces the
                // other, and cancel(38) clears whichever is showing.
                int mNotificationId = 38;
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getBoolean(getString(R.string.pref_notifications_enabled_key),true))
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
                mServiceHandler.sendMessage(msg);
            }
        };

        // Both receivers stay registered for the service's lifetime and are unregistered in
        // onDestroy.
        registerReceiver(reconnectReceiver, reconnectFilter);
        registerReceiver(networkReceiver, filter);
        // The initial snapshot that the first onStartCommand compares against.
        curuser = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_mail_account_imap_username_key),"");
        curpass = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_mail_account_imap_password_key),"");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("nms", "startcommand");
        Message msg = mServiceHandler.obtainMessage();
        mProps.IMAPUser = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_mail_account_imap_username_key),"");
        mProps.IMAPPassword = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_mail_account_imap_password_key),"");
        if (!(mProps.IMAPUser.equals(curuser) && mProps.IMAPPassword.equals(curpass))) {
            msg.arg1 = MESSAGE_RESTART_IDLE;
            curuser = mProps.IMAPUser;
            curpass = mProps.IMAPPassword;
            synchronized (authLocker) {
                Log.e("nms", "releasing auth lock");
                authLocker.notifyAll();
            }
        } else msg.arg1 = MESSAGE_START_IDLE;
        mServiceHandler.sendMessage(msg);
        return START_STICKY;
    }

    public void preventIdle(boolean prevent) {
        // Delegates to the handler; see ServiceHandler.preventIdle for the two directions.
        Log.e("nms", "preventidle" + String.valueOf(prevent));
        mServiceHandler.preventIdle(prevent);
    }

    /**
     * Acts only when notifications are enabled. A count of zero or below is clamped to 0 and
     * nothing is shown. A positive count is shown unless a sync is in progress. For example, a
     * count of 3 gives a title starting "[3]"; tapping opens NMActivity with NUM_NEW_MESSAGES=3
     * and DO_SYNC=true.
     */
    private void notifyNewActivity(){
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_notifications_enabled_key), true)) {
            if (nMMessages<=0) {
                Log.e("nms","init to zero coz "+nMMessages);
                nMMessages=0;
                Log.e("nmms","returning coz there aren't new messages");
            }
            else{
                if(!messagesSyncManager.isSyncing) {
                    // Build the notification
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                    mBuilder.setSmallIcon(R.drawable.ic_notif_pending);
                    mBuilder.setContentTitle("["+nMMessages+"] correos sin procesar.");
                    mBuilder.setContentText("Click para comprobar [INBOX]");

                    Intent activityIntent = new Intent(getApplicationContext(), NMActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME).putExtra("NUM_NEW_MESSAGES", nMMessages).putExtra("DO_SYNC", true);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing
                    // its extras, so the newest count reaches the activity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentIntent(pendingIntent);

                    // Sound is set only when a ringtone preference is present. The vibrate flag is
                    // read only inside that branch, so with no ringtone there is no vibration
                    // either. The pattern is 0 ms delay, then 1000 ms of vibration.
                    String ringtone=PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_notifications_new_message_ringtone), "");
                    if(!ringtone.equals("")){
                        mBuilder.setSound(Uri.parse(ringtone));
                        boolean vibrate= PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_notifications_new_message_vibrate), false);
                        if(vibrate)
                            mBuilder.setVibrate(new long[] { 0, 1000});
                    }

                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    // Green LED, 1000 ms on and 5000 ms off.
                    mBuilder.setLights(Color.GREEN, 1000, 5000);

                    // mNotificationId is a unique integer for your notification
                    int mNotificationId = 15;
                    NotificationManager mNotifyMgr =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                }
            }
        }
    }
    /**
     * A plain default-priority notice with id 157 and no tap action; only onEndSync triggers it.
     */
    private void notifyNewMail() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_notifications_enabled_key), true)) {
            // Build the notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_notif_mail);
            mBuilder.setContentTitle("Tiene eMail sin leer");
            mBuilder.setContentText("Verifique con su gestor de correos");


            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // mNotificationId is a unique integer for your notification
            int mNotificationId = 157;
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * Increments and decrements synchronize on the service instance; the field is volatile so
     * other threads see the new value.
     */
    public synchronized void incrementNewMessagesCount(int addValue){
        Log.e("nms","inc "+addValue+" from "+nMMessages);
        nMMessages+=addValue;
    }

    public synchronized void decrementNewMessagesCount(int lessValue){
        Log.e("nms","dec "+lessValue+" from "+nMMessages);
        nMMessages-=lessValue;
    }

    public void resetNewMessagesCount(){
        nMMessages=0;
    }

    /**
     * Always stores the properties. The session and store are built only on the first call; later
     * calls leave the existing session in place. STARTTLS is taken from the IMAPSsl flag. If
     * building fails, the error is printed and mailStore stays null, which makes startIdling do
     * nothing.
     */
    public void initIMAP(IMAPConnectionProperties imapProps) {
        mProps=imapProps;
        Log.e("nms","initimap");
        if (mailSession == null) {
            try {
                Properties properties = new Properties();
                properties.put("mail.imap.host", imapProps.IMAPServer);
                properties.put("mail.imap.port", String.valueOf(imapProps.IMAPPort));
                properties.put("mail.imap.connectionpooltimeout", 25);
                properties.put("mail.imap.starttls.enable", String.valueOf(imapProps.IMAPSsl));
                mailSession = Session.getInstance(properties);
                mailStore = (IMAPStore) mailSession.getStore("imap");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartSync() {

    }

    @Override
    public void onEndSync(String error, int newMessages, int numNMMessages) {
        if(numNMMessages<newMessages)
            notifyNewMail();
    }

    @Override
    public void onIdleConnectionStatusChange(SyncManagerListener.IdleStatus newStatus) {

    }

    @Override
    public void messagesAdded(MessageCountEvent e) {
        incrementNewMessagesCount(e.getMessages().length);
        Log.e("nms","onenmmessage");
        notifyNewActivity();
    }

    @Override
    public void messagesRemoved(MessageCountEvent e) {

    }


    /**
     * Listens for CONNECTIVITY_ACTION. It wakes a worker parked for lack of network only when
     * shouldConnect reports an active network; a lost network wakes nothing.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ids","onreceive");
            boolean tryToReconnect = shouldConnect();
            if (tryToReconnect) {
                synchronized (connectionLocker) {
                    Log.e("nms","releasing connection locker lock");
                    connectionLocker.notifyAll();
                }
            }
        }
    }

    /**
     * With preferredConnection ANY and no active network, both clauses are true, so the result is
     * false. With a mobile network, the second clause is false, so the result is true. The WIFI
     * case would require a Wi-Fi network type.
     */
    private boolean shouldConnect() {
        boolean connected = true;
        ConnectivityManager conn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if ((!preferredConnection.equals(WIFI) || networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                && (!preferredConnection.equals(ANY) || networkInfo == null)) {
            connected = false;
        }
        Log.e("nms","shouldConnect "+String.valueOf(connected));
        return connected;
    }

    /**
     * Does nothing when the value is unchanged. Otherwise the field changes at once, and the
     * handler thread later copies it into internalWaitingTimer. startIdling runs immediately on
     * the caller's thread, before that message is handled.
     */
    public void changeWaitingTime(int waitingTime) {
        if(mWaitingTime!=waitingTime) {
            mWaitingTime = waitingTime;
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = MESSAGE_CHANGE_WAITING_TIME;
            mServiceHandler.sendMessage(msg);
            mServiceHandler.startIdling();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object that refers to the same service.
        return new MailServiceBinder();
    }

    @Override
    public void onDestroy() {
        Log.e("ids","ondestroy");
        // The null checks allow for onCreate having stopped before the receivers were created.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (reconnectReceiver != null) {
            unregisterReceiver(reconnectReceiver);
        }
        // The handler's thread and posts end; the store closes off the main thread, and with no
        // store no new run starts.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
        // The store is copied to a local before the field is cleared, so the background task still
        // has a store to close.
        final IMAPStore store = mailStore;
        mailStore = null;
        if (store != null)
            mServiceHandler.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.close();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            });
    }
    /**
     * Owns the run state and allows at most one IdleExecutor at a time through the idling flag.
     */
    private final class ServiceHandler extends Handler {
        /**
         * Each task gets its own thread, so a blocking idle() never delays the NOOP tasks or the
         * store close that share this executor.
         */
        final Executor executor = new ThreadPerTaskExecutor();
        /**
         * The most recent exception from connecting or opening.
         */
        Exception storeError;
        IdleExecutor idleExecutor;
        /**
         * Set when a run is launched. It is cleared by onPostExecute, by restartIdling, or by a
         * NOOP that is about to interrupt IDLE.
         */
        boolean idling = false;
        private boolean preventingIdle = false;
        /**
         * Copied from mWaitingTime when the handler is created. Afterwards it changes only in
         * updateWaitingTimer, on the handler thread.
         */
        private int internalWaitingTimer = mWaitingTime;
        /**
         * Elapsed realtime at which the current run scheduled its NOOP. A value of 0 means the
         * end-of-run spacing wait is skipped.
         */
        private long lastMilliseconds = 0;

        /**
         * True after a failure, so the next run waits out the spacing. False once idle() returns
         * normally, so the next run starts at once.
         */
        boolean shouldWaitBeforeNextExecution =true;


        /**
         * One cycle: wait if prevented, schedule a keep-alive, connect, open, idle, handle
         * failures, then optionally wait before the next cycle.
         */
        private class IdleExecutor extends AsyncTask<Void, Void, Void> {
            /**
             * Set once the run has ended or parked on a lock, so a NOOP that fires later does
             * nothing.
             */
            boolean cancelChecker = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Only a run started while idling is prevented blocks here, until
                // preventIdle(false) notifies.
                if (preventingIdle) {
                    synchronized (preventIdle) {
                        try {
                            Log.e("nms", "waiting prevent idle lock");
                            preventIdle.wait();
                            Log.e("nms", "post prevent idle lock");
                        } catch (InterruptedException e) {
                            Log.e("nms", "interrupted prevent idle lock");
                            e.printStackTrace();
                        }
                    }
                }
                Log.e("nms","IdleExecutor doInBackground()");
                // Keep-alive NOOP sent after the waiting time unless this run has finished
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(cancelChecker){
                            Log.e("nms","cancelling nooping");
                        }
                        else {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void[] params) {
                                    Log.e("nms", "nooping");
                                    try {

                                        if (inbox != null) {
                                            idling = false;
                                            inbox.doCommand(new IMAPFolder.ProtocolCommand() {
                                                @Override
                                                public Object doCommand(IMAPProtocol p)
                                                        throws ProtocolException {
                                                    p.noop();
                                                    return null;
                                                }
                                            });
                                            Log.e("nms", "endnooping");
                                        }
                                    } catch (MessagingException e) {
                                        Log.e("nms", "catchnooping:"+e.getMessage());
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.executeOnExecutor(executor);
                        }
                    }
                };
                // With the default 900000, the NOOP fires 15 minutes after this point unless
                // cancelChecker was set first.
                postDelayed(runnable, internalWaitingTimer);
                lastMilliseconds = SystemClock.elapsedRealtime();
                Log.e("nms","idle in background");
                try {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Connects only when the store is not connected. Bad credentials throw
                    // AuthenticationFailedException and are handled by the outer catch.
                    if (!mailStore.isConnected()) {
                        Log.e("nms","connecting");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NautaMessengerMailService1.this);
                        mBuilder.setSmallIcon(R.drawable.ic_idle_connecting)
                                .setContentTitle("Conectando")
                                .setContentText("Estableciendo conexión").setProgress(0, 0, true);
                        int mNotificationId = 38;
                        if(PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getBoolean(getString(R.string.pref_notifications_enabled_key),true))
                        mNotifyMgr.notify(mNotificationId, mBuilder.build());

                        mailStore.connect(curuser, curpass);
                    }
                    else{
                        Log.e("nms","already connected");
                    }
                    // Once the store is connected, this clears the connecting notification or any
                    // earlier error notification.
                    mNotifyMgr.cancel(38);
                    try {
                        // The folder object is fetched once and reused. After the store is closed
                        // it reports not open, so it is opened again here.
                        if (inbox == null)
                            inbox = (IMAPFolder) mailStore.getFolder("INBOX");
                        if (!inbox.isOpen()) {
                            Log.e("nms","open inbox");
                            inbox.open(Folder.READ_ONLY);

                            // The initial count and the listener are set up only when a
                            // "user_auth" preference exists. The listener is removed before it is
                            // added, so reopening never registers the service twice.
                            String token = PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getString("user_auth",null);
                            if(token!=null) {
                                if (inbox.hasNewMessages()) {
                                    // This assigns rather than adds: the count becomes the
                                    // server's new-message count at open time.
                                    nMMessages = inbox.getNewMessageCount();
                                    Log.e("ids", "hasnewmessages1");
                                    notifyNewActivity();
                                }
                                inbox.removeMessageCountListener(NautaMessengerMailService1.this);
                                inbox.addMessageCountListener(NautaMessengerMailService1.this);
                            }
                        }
                        Log.e("nms", "sending idle command");
                        // Blocks until the server reports a change or the connection is
                        // interrupted; message-count events are delivered while it waits.
                        inbox.idle();
                        Log.e("nms", "idle command returned");
                        shouldWaitBeforeNextExecution = false;
                    } catch (Exception e) {
                        cancelChecker=true;
                        Log.e("nms", "catching idle"+e.getMessage());
                        String exmessage=e.getMessage();
                        if (exmessage == null)
                            exmessage = e.toString();
                        notifyBadConnection(0, exmessage);
                        // a failure spaces the next run, unless the network comes back below
                        shouldWaitBeforeNextExecution = true;
                        if (!shouldConnect()) {
                            synchronized (connectionLocker) {
                                cancelChecker = true;
                                try {
                                    Log.e("nms", "waiting connection lock");
                                    connectionLocker.wait();
                                    Log.e("nms", "post connection lock");
                                } catch (InterruptedException icond) {
                                    Log.e("nms", "interrupted connection lock");
                                    icond.printStackTrace();
                                }
                                shouldWaitBeforeNextExecution = PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).
                                        getString(getString(R.string.pref_connect_on_connection_available),"wait").equals("wait");
                            }
                        }
                    }
                }
                catch (AuthenticationFailedException e) {
                    notifyBadConnection(1, "Usuario y/o contraseña nauta incorrectos");
                    Log.e("ids", "stopingself");
                    synchronized (authLocker) {
                        cancelChecker = true;
                        try {
                            Log.e("nms", "waiting auth lock");
                            authLocker.wait();
                            Log.e("nms", "post auth lock");
                        } catch (InterruptedException icond) {
                            Log.e("nms", "interrupted auth lock");
                            icond.printStackTrace();
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("nms", "error connecting "+e.getMessage());
                    String exmessage=e.getMessage();
                    if(exmessage==null)
                        exmessage=e.toString();
                    notifyBadConnection(1,exmessage);
                    shouldWaitBeforeNextExecution = true;
                    storeError = e;
                    e.printStackTrace();
                    if (!shouldConnect()) {
                        synchronized (connectionLocker) {
                            cancelChecker = true;
                            try {
                                Log.e("nms", "waiting connection lock");
                                connectionLocker.wait();
                                Log.e("nms", "post connection lock");
                            } catch (InterruptedException icond) {
                                Log.e("nms", "interrupted connection lock");
                                icond.printStackTrace();
                            }
                            shouldWaitBeforeNextExecution = PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).
                                getString(getString(R.string.pref_connect_on_connection_available),"wait").equals("wait");
                        }
                    }
                }
                // Example: the NOOP was scheduled at 1000000, the timer is 900000 and it is now
                // 1300000, so the worker waits 600000 ms. A shorter timer wakes the wait early.
                long curtime = SystemClock.elapsedRealtime();
                cancelChecker=true;
                if(!shouldWaitBeforeNextExecution){
                    Log.e("nms","no need to wait");
                }
                else {
                    Log.e("nms","needs to wait");
                    if (lastMilliseconds != 0 && curtime < lastMilliseconds + internalWaitingTimer) {
                        Log.e("nms", "needs wait");
                        try {
                            Log.e("nms", "waiting" + (lastMilliseconds + internalWaitingTimer - curtime));
                            synchronized (waiter) {
                                Log.e("nms", "waiting waiter lock");
                                waiter.wait(lastMilliseconds + internalWaitingTimer - curtime);
                                Log.e("nms", "post waiter lock");
                            }
                        } catch (InterruptedException waito) {
                            Log.e("nms", "needs wait interrupted");
                            waito.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                cancelChecker=true;
                Log.e("nms","idlexecutor onposteecute");
                idling = false;
                if(PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getBoolean(getString(R.string.pref_persist_mail_connection),false)) {
                    startIdling();
                }
            }
        }

        /**
         * Starts every task on a fresh thread, with no pooling or queueing.
         */
        class ThreadPerTaskExecutor implements Executor {
            @Override
            public void execute(@NonNull Runnable r) {
                new Thread(r).start();
            }
        }

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.e("nms", "handlemessage");
            if (msg.arg1 == MESSAGE_START_IDLE) {
                Log.e("nms", "handlemessage start idle");
                startIdling();
            }
            else if (msg.arg1 == MESSAGE_RESTART_IDLE) {
                Log.e("nms", "handlemessage restart idle");
                restartIdling();
            }
            else if(msg.arg1==MESSAGE_CHANGE_WAITING_TIME){
                Log.e("nms", "handlemessage update waiting timer");
                updateWaitingTimer();
            }
        }

        /**
         * Called from the handler thread, from the main thread by onPostExecute, and from binder
         * callers. A null store does nothing, a disabled persistence preference stops the service,
         * and an active run is left alone.
         */
        private void startIdling() {
            if (mailStore != null) {
                if (!PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getBoolean(getString(R.string.pref_persist_mail_connection), false)) {
                    stopSelf();
                } else {
                    Log.e("nms", "startIdling()");
                    if (!idling) {
                        idling = true;
                        Log.e("nms", "startIdling aproved");
                        idleExecutor = new IdleExecutor();
                        idleExecutor.executeOnExecutor(executor);
                    }
                }
            }
        }

        /**
         * cancel(true) interrupts the worker thread, which ends any lock wait it is parked in with
         * InterruptedException.
         */
        private void restartIdling() {
            Log.e("nms", "restartIdling()");
            if (idling && idleExecutor != null)
                idleExecutor.cancel(true);
            // closing the store ends a blocking idle, and the new run logs in afresh
            try {
                if (mailStore != null)
                    mailStore.close();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            // Cleared here because a cancelled task never runs the onPostExecute that would
            // normally clear it.
            idling = false;
            startIdling();
        }

        /**
         * Zeroing lastMilliseconds cancels the spacing wait for a run that is finishing. Lifting
         * the prevention wakes a parked worker and starts a run. Setting it while a run exists
         * sends a NOOP that ends the current IDLE, so the next run blocks on preventIdle at its
         * start.
         */
        void preventIdle(boolean prevent) {
            Log.e("nms", "prevent idle " + String.valueOf(prevent));
            preventingIdle = prevent;
            lastMilliseconds = 0;
            if (!preventingIdle) {
                synchronized (preventIdle) {
                    Log.e("nms", "releasing prevent idle lock");
                    preventIdle.notifyAll();
                }
                startIdling();
            }
            else if (idleExecutor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(inbox!=null)
                                inbox.doCommandIgnoreFailure(new IMAPFolder.ProtocolCommand() {
                                    @Override
                                    public Object doCommand(IMAPProtocol p)
                                            throws ProtocolException {
                                        p.noop();
                                        return null;
                                    }
                                });
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
        /**
         * Runs on the handler thread. The wait is woken only when the time shrinks: going from
         * 900000 to 300000 ends the current spacing wait early, while a longer time leaves it
         * running.
         */
        private void updateWaitingTimer(){
            Log.e("nms", "updateWaitingTimer()");
            if(mWaitingTime<internalWaitingTimer){
                synchronized (waiter) {
                    Log.e("nms", "releasing waiter lock");
                    waiter.notifyAll();
                }
            }
            internalWaitingTimer=mWaitingTime;
        }

        /**
         * Severity 0 means an unstable connection with the message as subtext; above 0 means a
         * connection problem with the message inside the text. Tapping either sends the reconnect
         * broadcast through a one-shot PendingIntent. Sound and vibration follow the same ringtone
         * rule as the activity notification.
         */
        private void notifyBadConnection(int severity, String message) {
            Log.e("nms", "notify badconnection");
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NautaMessengerMailService1.this);
            mBuilder.setSmallIcon(R.drawable.ic_idle_error);
            if (severity == 0) {
                mBuilder.setContentTitle("Conexion inestable");
                mBuilder.setContentText("\"Click para reconectar [Pueden existir retrasos en las notificaciones]");
                if (message != null) mBuilder.setSubText(message);
                mBuilder.setColor(Color.RED);
            }
            if (severity > 0) {
                mBuilder.setColor(Color.RED);
                mBuilder.setContentTitle("Problema de conexion");
                if (message != null) mBuilder.setContentText("Click para reconectar [" + message + "]");
                else mBuilder.setContentText(("Click para reconectar"));
            }
            mBuilder.setLights(Color.RED, 1000, 4000);

            PendingIntent pi = PendingIntent.getBroadcast(NautaMessengerMailService1.this, 10, new Intent(NautaMessengerMailService1.INTENT_TRY_TO_RECONNECT),
                    PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(pi);

            String ringtone=PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getString(getString(R.string.pref_notifications_new_message_ringtone), "");
            if(!ringtone.equals("")){
                mBuilder.setSound(Uri.parse(ringtone));
                boolean vibrate= PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getBoolean(getString(R.string.pref_notifications_new_message_vibrate), false);
                if(vibrate)
                    mBuilder.setVibrate(new long[] { 0, 1000});
            }

            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            int mNotificationId = 38;
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(PreferenceManager.getDefaultSharedPreferences(NautaMessengerMailService1.this).getBoolean(getString(R.string.pref_notifications_enabled_key),true))
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * The callback type clients register through MailServiceBinder.addNewActivityListener.
     */
    public interface NewMailActivityListener {
        void onNewActivity();
    }
}
