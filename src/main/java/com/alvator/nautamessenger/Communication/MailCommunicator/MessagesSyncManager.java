/*
 * Keeps one shared mail connection manager for the app: it owns the JavaMail session, a lazily
 * built IMAP store with its INBOX folder, and an SMTP transport. Callers hand operations to
 * startOperation. IMAP operations and send operations go into two separate queues, each drained by
 * an AsyncTask on its own single-thread executor. When the persist-connection preference is on
 * ("chat mode"), the Idler thread keeps the inbox in IMAP IDLE. It reconnects after failures,
 * waiting on a connectivity broadcast or on unlockAuth. Sync start and end pass through
 * onStartSync and onEndSync, which post notifications and fan out to the registered
 * SyncManagerListeners.
 */
package com.alvator.nautamessenger.Communication.MailCommunicator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.alvator.nautamessenger.ChatsManager;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.NMActivity;
import com.alvator.nautamessenger.NMConstants;
import com.alvator.nautamessenger.NautaMessengerMailService;
import com.alvator.nautamessenger.R;
import com.alvator.nautamessenger.SyncManagerListener;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPSSLTransport;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.UidTerm;
import javax.mail.util.ByteArrayDataSource;

/**
 * Implements SyncManagerListener itself, so sync events from the mail client, the idle thread and
 * the count listener all pass through onStartSync and onEndSync here before being forwarded to
 * syncListeners.
 */
public class MessagesSyncManager implements SyncManagerListener {
    /**
     * Static monitor that messagesAdded holds for its whole processing. The idle loop enters and
     * leaves it with empty blocks, so it cannot re-enter idle while a pushed batch is still being
     * processed and expunged.
     */
    private final static Object idleLock = new Object();
    private static final String ANY = "Any";
    /**
     * Fixed to ANY, so shouldConnect accepts any active network type.
     */
    private static final String sPref = ANY;
    private static final String WIFI = "Wi-Fi";
    private static MessagesSyncManager syncManagerSingleton;
    /**
     * Set by onStartSync and getNewMail, cleared by onEndSync; while true, getNewMail refuses a
     * new request and returns false.
     */
    public boolean isSyncing;
    /**
     * Last status broadcast by notifyConnectionStatus; starts as Disconnected and changes nowhere
     * else.
     */
    private IdleStatus currentStatus = IdleStatus.Disconnected;
    /**
     * Copy-on-write so the idle thread, sync threads and UI code can iterate it while others add
     * or remove listeners; adding the same listener twice keeps one entry.
     */
    private Set<SyncManagerListener> syncListeners = new CopyOnWriteArraySet<>();
    /**
     * Main-looper handler assigned by getSingleton just after construction; the idle loop uses it
     * to schedule the periodic sync, so sync() runs on the main thread.
     */
    private Handler handler;


    /**
     * Built during field initialisation, which starts IdlerThread at once; that thread then blocks
     * in waitIfStopped until start() is called.
     */
    Idler idler = new Idler();
    private Exception transportError = null;


    /**
     * Concurrent queues because startOperation adds from caller threads while the executor threads
     * poll them.
     */
    private final Queue<MailOperation> storeOperations = new ConcurrentLinkedQueue<>();
    private final Queue<MailOperation> transportOperations = new ConcurrentLinkedQueue<>();
    /**
     * Holds a failure from the connect/open steps of the current drain; while set, it is reported
     * to every failing operation in place of that operation's own exception, and it is cleared
     * when the drain ends.
     */
    private Exception storeError = null;
    private int mWaitingTime = 1000 * 60 * 15;
    private NetworkReceiver receiver;

    /**
     * The idle thread waits on this when no network is active; NetworkReceiver notifies it once a
     * network appears.
     */
    private final Object connectionLocker = new Object();
    /**
     * Both lockForAuth (store executor thread) and the idle thread wait here after an
     * authentication failure; unlockAuth wakes them all.
     */
    private final Object authLocker = new Object();
    private NotificationManager mNotifyMgr;

    private QueueListener mQueueListener;
    /**
     * Re-entry guard for processStoreQueue, true only while a task is draining the store queue.
     */
    private boolean storeQueueBusy;
    /**
     * True while processTransportQueue is draining, guarding it the same way storeQueueBusy guards
     * the store queue.
     */
    private boolean transportQueueIdle;
    /**
     * Separate single-thread executors, so store drains run one at a time, transport drains run
     * one at a time, and the two queues proceed in parallel.
     */
    private SerialExecutor storeExecutor = new SerialExecutor();
    private SerialExecutor transportExecutor = new SerialExecutor();
    private int numNewMessages = 0;
    /**
     * Mirrors the persist-connection preference as last read by tryStartChatMode; the idle loop
     * keeps idling only while it is true.
     */
    private boolean chatModeEnabled;
    /**
     * Attached to the inbox when initInbox first creates the folder.
     */
    private MessageCountListener countListener;
    private final Context context;
    private Session mailSession;
    private IMAPConnectionProperties imapProps;
    private SMTPConnectionProperties smtpProps;
    /**
     * Store, transport and inbox are created once and then reused for the life of the singleton,
     * so later preference changes do not rebuild them.
     */
    private IMAPStore store;
    private Transport transport;
    @Nullable
    private IMAPFolder inbox;

    /**
     * The count listener handles new messages pushed by the server while the inbox is open. It
     * processes them under idleLock, expunges and ends the sync; a MessagingException ends it with
     * the message plus the stack trace text as the error.
     */
    private MessagesSyncManager(Context context) {
        mailSession = null;
        chatModeEnabled = false;
        countListener = new MessageCountAdapter() {
            @Override
            public void messagesAdded(MessageCountEvent ev) {
                Log.e("idle", "messages added");
                synchronized (idleLock) {
                    onStartSync();
                    try {
                        NMClient.getSingleton(MessagesSyncManager.this.context).getMailClient().processMessages(ev.getMessages());
                        Log.e("msm", "expunging 4");

                        inbox.expunge();

                        onEndSync(null, 0, 0);
                    } catch (MessagingException e) {
                        e.printStackTrace();
                        String el = "";
                        for (StackTraceElement element : e.getStackTrace())
                            el += element.toString() + "\n";
                        onEndSync(e.getMessage() + "\n" + el, 0, 0);
                    }
                }
            }
        };

        // Keeps the application context, which lives as long as the process, since this singleton
        // outlives whatever component first asked for it.
        this.context = context.getApplicationContext();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        receiver = new NetworkReceiver();
        // Registered once, for the life of the singleton; connectivity changes wake the idle
        // thread if it is waiting for a network.
        this.context.registerReceiver(receiver, filter);
        mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Connect timeouts of 10000 ms (10 s) for plain and SSL IMAP and SMTP.
        // Session.getDefaultInstance only uses these properties when it creates the shared default
        // session, so an earlier caller's properties would win.
        Properties props = new Properties();
        props.put("mail.imap.connectiontimeout", "10000");
        props.put("mail.imaps.connectiontimeout", "10000");
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtps.connectiontimeout", "10000");
        mailSession = Session.getDefaultInstance(props);
        // Starts the idle thread immediately when the persist-connection preference is already on.
        tryStartChatMode();
    }

    /**
     * Synchronized so only one instance is ever built; the main-looper handler is attached right
     * after construction.
     */
    public static synchronized MessagesSyncManager getSingleton(Context context) {
        if (syncManagerSingleton == null) {
            syncManagerSingleton = new MessagesSyncManager(context);
            Looper looper = Looper.getMainLooper();
            syncManagerSingleton.handler = new Handler(looper);
        }
        return syncManagerSingleton;
    }

    /**
     * Returns null until getSingleton has been called once.
     */
    public static MessagesSyncManager tryGetSingleton() {
        return syncManagerSingleton;
    }

    /**
     * Routes by type: IMAP operations go to the store queue and send operations to the transport
     * queue, and any other type is silently ignored. The listener is attached before onEnqueue and
     * must not be null. Each call submits a fresh task; the first one drains the queue and later
     * ones find it empty or drain later additions.
     */
    void startOperation(MailOperation op, OperationListener listener) {
        if (op instanceof IMAPOperation) {
            storeOperations.add(op);
            op.setListener(listener);
            listener.onEnqueue();
            new StoreExecutor().executeOnExecutor(storeExecutor);
        } else if (op instanceof SendMessageOperation) {
            transportOperations.add(op);
            op.setListener(listener);
            listener.onEnqueue();
            new TransportExecutor().executeOnExecutor(transportExecutor);
        }
    }

    private void processStoreQueue() {
        if (mQueueListener != null) {
            mQueueListener.StoreQueueStart();
        }

        // Every enqueue starts a new task, and storeExecutor runs them one after the other: a task
        // drains the whole queue, and a later one drains what was added after that.
        if (!storeQueueBusy) {
            // Marking busy before polling keeps a second task from entering the body while a drain
            // is running.
            storeQueueBusy = true;
            MailOperation op = storeOperations.poll();
            if (op != null) {
                try {
                    // Builds the store if needed, connects and opens the inbox. On bad
                    // credentials, lockForAuth posts the auth notification and blocks this
                    // executor thread until unlockAuth, so later store tasks wait behind it.
                    initIMAP();
                    connectIMAP();
                    initInbox();
                } catch (AuthenticationFailedException e) {
                    lockForAuth();

                } catch (Exception e) {
                    storeError = e;
                    e.printStackTrace();
                }
                try {
                    Log.e("msm", "geting new inbox");

                    // This retries the open in case the first attempt ended early with an
                    // exception, connecting first if the store is not connected (for example after
                    // the right password has unlocked the wait). A failure here is kept in storeError.
                    if (!store.isConnected())
                        connectIMAP();
                    initInbox();
                } catch (Exception e) {
                    storeError = e;
                    e.printStackTrace();
                }
            }

            // Each operation gets onStart and then onSuccess with the negation of run's result.
            // For example, a search returns true and reports onSuccess(false), while an attachment
            // fetch cancelled before starting returns false and reports onSuccess(true).
            while (op != null) {
                op.getListener().onStart();

                try {
                    boolean retval = !op.run();
                    op.getListener().onSuccess(retval);
                } catch (Exception e) {
                    // A setup failure takes precedence over the operation's own exception. A null
                    // message is replaced by an exception built from toString, so listeners always
                    // receive some text.
                    if (storeError != null) {
                        if (storeError.getMessage() == null)
                            storeError = new Exception(storeError.toString());
                        op.getListener().onFail(storeError);
                    } else {
                        if (e.getMessage() == null)
                            e = new Exception(e.toString());
                        op.getListener().onFail(e);
                    }
                }
                op = storeOperations.poll();
            }
            storeError = null;

            // Without the persist preference, the inbox is closed with expunge and the store
            // disconnected after every drain; with it, the connection stays open for the idle loop
            // and is only expunged. Failures here are just logged.
            try {
                if (!PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(context.getString(R.string.pref_persist_mail_connection), false)) {
                    inbox.close(true);
                    store.close();
                } else {
                    Log.e("msm", "expunging 0");
                    inbox.expunge();
                }
            } catch (Exception e) {
                Log.e("error", "closing folder");
                e.printStackTrace();
            }

            if (mQueueListener != null) {
                mQueueListener.StoreQueueEnd();
            }
            storeQueueBusy = false;
        }
    }
    /**
     * Compared by reference. initSMTP, connectSMTP and SendMessageOperation.run all dereference
     * these properties, so they must be set before the first send.
     */
    void setSmtpConnectionData(SMTPConnectionProperties smtpProps) {
        if (smtpProps != this.smtpProps) {
            this.smtpProps = smtpProps;
        }
    }
    /**
     * Stops only the mail service; the idle thread and the queues keep their state.
     */
    public void finish() {
        context.stopService(new Intent(context, NautaMessengerMailService.class));
    }

    private void processTransportQueue() {


        if (mQueueListener != null) {
            mQueueListener.TransportQueueStart();
        }

        if (!transportQueueIdle) {
            transportQueueIdle = true;


            MailOperation op = transportOperations.poll();
            // The transport object is built even when the queue is empty, but it is connected only
            // when there is an operation to run.
            initSMTP();

            if (op != null && !transport.isConnected()) {
                try {
                    connectSMTP();

                } catch (Exception e) {
                    // A connect failure is not rethrown here; each operation then fails in run and
                    // reports this stored error.
                    transportError = e;
                    e.printStackTrace();
                }
            }

            while (op != null) {
                op.getListener().onStart();

                try {
                    // The return value of run is ignored; every successful send reports
                    // onSuccess(false).
                    op.run();
                    op.getListener().onSuccess(false);
                } catch (Exception e) {
                    if (transportError != null) {
                        if (transportError.getMessage() == null)
                            transportError = new Exception(transportError.toString());
                        op.getListener().onFail(transportError);
                    } else {
                        if (e.getMessage() == null)
                            e = new Exception(e.toString());
                        op.getListener().onFail(e);
                    }
                }
                op = transportOperations.poll();
            }
            transportError = null;
            try {
                // The transport is closed after every drain, so each batch of sends opens a fresh
                // SMTP connection.
                transport.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mQueueListener != null) {
                mQueueListener.TransportQueueEnd();
            }
            transportQueueIdle = false;
        }
    }

    public IMAPFetchMessagesOperation fetchMessagesByUIDOperation(long[] uids) {
        return new IMAPFetchMessagesOperation(uids);
    }

    IMAPFetchAttachmentOperation fetchAttachmentOperation(long messageUid, String path, long expectedSize) {
        return new IMAPFetchAttachmentOperation(messageUid, path, expectedSize);
    }

    IMAPSearchOperation searchOperation(SearchTerm term) {
        return new IMAPSearchOperation(term);
    }

    /**
     * The transport captured here is the field's current value, which is null until the first
     * transport drain has built it.
     */
    SendMessageOperation sendOperation(String subject, String text) {
        return new SendMessageOperation(transport, subject, text);
    }

    SendMessageOperation sendOperation(String subject, String text, Attachment attachment) {
        return new SendMessageOperation(transport, subject, text, attachment);

    }

    /**
     * Returns false without doing anything if a sync is already running; otherwise marks syncing
     * and asks the idler to sync.
     */
    public boolean getNewMail() {
        return getNewMail(0);
    }


    private boolean getNewMail(int newmessages) {
        boolean accepted = true;
        if (isSyncing) {
            accepted = false;
        } else {
            numNewMessages = newmessages;

            isSyncing = true;
            idler.sync();
        }
        return accepted;
    }

    /**
     * Marks syncing before forwarding, so getNewMail rejects requests from listeners reacting to
     * this event.
     */
    @Override
    public void onStartSync() {


        isSyncing = true;
        for (SyncManagerListener listener : syncListeners) {
            listener.onStartSync();
        }

    }

    /**
     * One notification builder serves both the new-message notification (id 41) and the error
     * notification (id 42). A sync without error cancels any earlier error notification, and the
     * auth notification (id 38) is handled separately.
     */
    @Override
    public void onEndSync(String error, int newMessages, int numNMMessages) {


        isSyncing = false;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_notif_message);

        // Sound, and vibration with it, are set only when the ringtone preference holds a
        // non-empty URI; the vibrate pattern waits 0 ms and then vibrates for 1000 ms.
        String ringtone = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_notifications_new_message_ringtone), "");
        if (!ringtone.equals("")) {
            mBuilder.setSound(Uri.parse(ringtone));
            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.pref_notifications_new_message_vibrate), false);
            if (vibrate) {
                mBuilder.setVibrate(new long[]{0, 1000});
            }

        }
        int mNotificationId = 0;
        if(error==null)
            mNotifyMgr.cancel(42);


        // The new-message notification needs mail mode, notifications enabled (default true) and a
        // non-zero pending count. For example, with pendingMessages 3 the plural text is built for
        // 3. The count is then reset to 0 so the next sync does not announce it again.
        if (NMConstants.isUsingMail() &&
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(context.getString(R.string.pref_notifications_enabled_key), true)) {

            if (ChatsManager.pendingMessages != 0) {


                mBuilder.setContentTitle("Tiene mensajes nuevos");

                mBuilder.setContentText(context.getResources().getQuantityString(R.plurals.new_messages_plural, ChatsManager.pendingMessages, ChatsManager.pendingMessages));


                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                mBuilder.setLights(0xff00ff00, 1000, 5000);
                mNotificationId = 41; // for new messages
                // NEW_TASK is needed because the activity is launched from a non-activity context;
                // CLEAR_TASK replaces any existing task stack.
                Intent acti = new Intent(context, NMActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, acti, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(pendingIntent);

                mNotifyMgr.notify(mNotificationId, mBuilder.build());

                ChatsManager.pendingMessages = 0;
            }

        }
        isSyncing = false;

        // Listeners are told after the new-message notification has been posted and the pending
        // count reset.
        for (SyncManagerListener listener : syncListeners)
            listener.onEndSync(error, newMessages, numNMMessages);


        // The error notification reuses the builder, so it keeps the sound settings and, when
        // messages were pending in the same call, the lights and content intent; it is posted only
        // when notifications are enabled.
        if (error != null) {

            mBuilder.setContentTitle("Error al sincronizar");
            mBuilder.setContentText(error);

            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            mNotificationId = 42;
            if(PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.pref_notifications_enabled_key), true))
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }

        // Re-reads the persist preference after every sync, restarting chat mode if it was
        // switched on meanwhile.
        tryStartChatMode();
    }

    @Override
    public void onIdleConnectionStatusChange(IdleStatus newStatus) {
    }

    /**
     * Blocks the calling thread until unlockAuth notifies; an interrupt is logged and the caller
     * simply continues.
     */
    private void lockForAuth() {
        notifyAuthError();
        synchronized (authLocker) {
            try {
                Log.e("nms", "waiting auth lock");
                authLocker.wait();
                Log.e("nms", "post auth lock");
            } catch (InterruptedException e) {
                Log.e("nms", "interrupted auth lock");

                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the auth-error notification and wakes every thread parked on authLocker, including
     * the store executor and the idle thread.
     */
    public void unlockAuth() {
        mNotifyMgr.cancel(38);
        synchronized (authLocker) {
            authLocker.notifyAll();
        }
    }

    private void notifyConnectionStatus(IdleStatus newStatus) {
        Log.e("idler", "otify cs" + newStatus.toString());
        // The status is recorded and broadcast only in chat mode, and Disconnected, which ends it.
        // Outside it, currentStatus keeps its last value.
        if (chatModeEnabled || newStatus == IdleStatus.Disconnected) {
            Log.e("status", "passing chatmode");

            currentStatus = newStatus;
            for (SyncManagerListener listener : syncListeners)
                listener.onIdleConnectionStatusChange(newStatus);
        }
    }

    public IdleStatus getIdleStatus() {
        return currentStatus;
    }

    /**
     * The current status is re-broadcast to all listeners, not only the new one, and only if
     * notifyConnectionStatus lets it through.
     */
    public MessagesSyncManager addSyncListener(SyncManagerListener listener) {
        syncListeners.add(listener);

        notifyConnectionStatus(currentStatus);
        return this;
    }

    public void removeSyncListener(SyncManagerListener listener) {
        syncListeners.remove(listener);
    }

    void setQueueListener(QueueListener listener) {
        mQueueListener = listener;
    }

    void SetImapConnectionData(IMAPConnectionProperties connectionProperties) {
        if (imapProps != connectionProperties) {
            imapProps = connectionProperties;

        }
    }

    @Deprecated
    public static boolean exists() {
        return (syncManagerSingleton != null);
    }

    public MessagesSyncManager tryStartChatMode() { return tryStartChatMode(false); }
    /**
     * The service passes fromservice true, so starting chat mode from inside the service does not
     * start the service again. Returns this for chaining.
     */
    public MessagesSyncManager tryStartChatMode(boolean fromservice) {
        Log.e("MSM", "tryStartChatMode");
        chatModeEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_persist_mail_connection), false);

        if (chatModeEnabled) {
            startChatMode(fromservice);
        }
        return this;
    }


    public MessagesSyncManager startChatMode(boolean fromservice) {
        Log.e("MSM","startChatMode");
        idler.start();
        if(!fromservice)
            context.startService(new Intent(context,NautaMessengerMailService.class));
        return this;
    }

    /**
     * Clearing the preference keeps later tryStartChatMode calls from restarting it. idler.stop
     * only affects the next waitIfStopped; a running idle ends its loop once idle returns and sees
     * chatModeEnabled false.
     */
    public void stopChatMode() {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(context.getString(R.string.pref_persist_mail_connection), false).apply();
        idler.stop();
        chatModeEnabled = false;
        notifyConnectionStatus(IdleStatus.Disconnected);
    }



    /**
     * Receives every connectivity change; when shouldConnect finds a usable network, it wakes the
     * idle thread waiting on connectionLocker.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ids", "onreceive");
            boolean tryToReconnect = shouldConnect();
            if (tryToReconnect) {
                synchronized (connectionLocker) {
                    Log.e("nms", "releasing connection locker lock");
                    connectionLocker.notifyAll();
                }
            }
        }
    }

    /**
     * Posts the wrong-credentials notification under id 38, which unlockAuth cancels; it respects
     * the notifications-enabled preference.
     */
    private void notifyAuthError() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_idle_error);
        mBuilder.setColor(Color.RED);
        mBuilder.setContentTitle("NautaMessenger");
        mBuilder.setContentText("Datos nauta incorrectos.");
        mBuilder.setLights(Color.RED, 1000, 4000);
        String ringtone = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_notifications_new_message_ringtone), "");
        if (!ringtone.equals("")) {
            mBuilder.setSound(Uri.parse(ringtone));
            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.pref_notifications_new_message_vibrate), false);
            if (vibrate) {
                mBuilder.setVibrate(new long[]{0, 1000});
            }
        }
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        int mNotificationId = 38;
        if(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_notifications_enabled_key), true))
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * With sPref fixed to ANY, this returns true exactly when the ConnectivityManager reports an
     * active network.
     */
    private boolean shouldConnect() {

        boolean connect;

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();

        connect = ((WIFI.equals(sPref) && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                || (ANY.equals(sPref) && networkInfo != null));
        Log.e("nms", "shouldConnect " + String.valueOf(connect));
        return connect;
    }

    /**
     * Synchronized because both the idle thread and the store executor call it; the store is built
     * once from the saved preferences, as an SSL store over "imaps" when IMAPSsl is set.
     */
    private synchronized void initIMAP() {
        IMAPConnectionProperties p;
        if (store == null) {

            p = MailUtils.getImapSettingsFromPrefs(context);
            if (p.IMAPSsl)
                store = new IMAPSSLStore(mailSession, new URLName("imaps", p.IMAPServer, p.IMAPPort, null, p.IMAPUser, p.IMAPPassword));
            else
                store = new IMAPStore(mailSession, new URLName("imap", p.IMAPServer, p.IMAPPort, null, p.IMAPUser, p.IMAPPassword));
        }

    }

    /**
     * Uses the saved preferences unless their user differs from the one given to
     * setSmtpConnectionData, in which case those properties win. It is built only once, so later
     * setting changes reach the transport only if it is rebuilt.
     */
    private void initSMTP() {
        SMTPConnectionProperties p;
        if (transport == null) {
            p = MailUtils.getSmtpSettingsFromPrefs(context);

            if (!p.SMTPUser.equals(smtpProps.SMTPUser))
                p = smtpProps;

            if (p.SMTPSsl)
                transport = new SMTPSSLTransport(mailSession, new URLName("smtps", p.SMTPServer, p.SMTPPort, null, p.SMTPUser, p.SMTPPassword));
            else
                transport = new SMTPTransport(mailSession, new URLName("smtp", p.SMTPServer, p.SMTPPort, null, p.SMTPUser, p.SMTPPassword));
        }
    }

    /**
     * Connecting is broadcast only when not already connected. It returns true only after a fresh
     * connect; an IllegalStateException, which JavaMail throws when the service is already
     * connected, is treated as connected and returns false. Other MessagingExceptions propagate to
     * the caller.
     */
    private boolean connectIMAP() throws MessagingException{
        boolean connected;
        try {
            IMAPConnectionProperties p;
            Log.e("idler", "connecting");
            if(currentStatus!=IdleStatus.Connected)
                notifyConnectionStatus(IdleStatus.Connecting);
            p = MailUtils.getImapSettingsFromPrefs(context);
            store.connect(p.IMAPServer, p.IMAPPort, p.IMAPUser, p.IMAPPassword);
            notifyConnectionStatus(IdleStatus.Connected);
            Log.e("idler", "connected");
            connected = true;
        }catch (IllegalStateException e){
            notifyConnectionStatus(IdleStatus.Connected);
            connected = false;
        }
        return connected;
    }

    private void connectSMTP() throws MessagingException {
        if (!transport.isConnected()) {
            SMTPConnectionProperties p;
            Log.e("idler", "connecting");
            p = MailUtils.getSmtpSettingsFromPrefs(context);
            // As in initSMTP, the properties passed to setSmtpConnectionData win over another user.
            if (!p.SMTPUser.equals(smtpProps.SMTPUser))
                p = smtpProps;
            transport.connect(p.SMTPServer, p.SMTPPort, p.SMTPUser, p.SMTPPassword);

        }


    }

    /**
     * Returns true when it had to create the folder or reopen it. The idle loop treats that as a
     * reason for a catch-up search, since pushed events could have been missed while it was
     * closed. The count listener is added only once, when the folder is first created.
     */
    private synchronized boolean initInbox() throws MessagingException {
        boolean retVal = false;
        if (inbox == null) {
            inbox = (IMAPFolder) store.getFolder("INBOX");
            inbox.addMessageCountListener(countListener);
            retVal = true;
        }
        if (!inbox.isOpen()) {
            inbox.open(Folder.READ_WRITE);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Runs one never-ending thread that connects, catches up and then loops in IMAP IDLE while
     * chat mode is on. stopped gates it, shouldsync records that a catch-up search is owed, and
     * isIdling tells sync() whether the thread is blocked in idle.
     */
    private class Idler {

        Thread syncThread;
        boolean stopped = true;
        private final Object chatModeLock = new Object();
        volatile Boolean isIdling = false;
        boolean shouldsync = false;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                while (true) {


                    try {


                        // A sync thread left from the previous round is interrupted before
                        // reconnecting.
                        if (syncThread != null && syncThread.isAlive())
                            syncThread.interrupt();


                        Log.e("idler", "waitifstopped");

                        waitIfStopped();

                        Log.e("idler", "initimap");

                        initIMAP();

                        Log.e("idler", "waitifstopped");

                        waitIfStopped();

                        Log.e("idler", "connectimap");

                        // A failed connect sleeps 5 s before rethrowing, so the catch-all handler
                        // below retries at most about every five seconds while a network exists.
                        try {
                            shouldsync = connectIMAP() || shouldsync;
                        } catch (Exception ex) {
                            Thread.sleep(5000);
                            throw ex;
                        }

                        Log.e("idler", "initinbox");


                        // The OR keeps a pending catch-up from an earlier round even when this
                        // round connects and opens nothing new.
                        shouldsync = initInbox() || shouldsync;

                        if (shouldsync) {


                            // Inside Idler this calls Idler's own getNewMail, a direct search and
                            // fetch on this thread, not the outer request method.
                            getNewMail();

                            shouldsync = false;
                        }


                        while (chatModeEnabled) {
                            // Empty block: it only waits for any messagesAdded batch holding
                            // idleLock to finish.
                            synchronized (idleLock) {
                            }
                            synchronized (Idler.this) {
                                isIdling = true;
                            }
                            Log.e("idle", "idue idle");
                            // Replaces any pending callback with a single sync scheduled 20 * 1000
                            // * 60 = 1,200,000 ms (20 minutes) ahead, so each idle period gets at
                            // most one timed sync.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sync();
                                }
                            }, 20 * 1000 * 60);
                            // Blocks this thread until the idle ends; new-message events arrive
                            // through countListener meanwhile.
                            inbox.idle();

                            if (syncThread != null && syncThread.isAlive())
                                syncThread.interrupt();

                            // Drops the timed sync once idle has returned, so it does not fire
                            // outside an idle period.
                            handler.removeCallbacksAndMessages(null);

                            Log.e("idle", "return idle");

                            synchronized (Idler.this) {
                                isIdling = false;
                            }

                            if (shouldsync)
                                break;
                            else {
                                synchronized (idleLock) {
                                }
                            }
                        }

                    } catch (AuthenticationFailedException e) {
                        synchronized (authLocker) {
                            try {
                                authLocker.wait();
                            } catch (InterruptedException ie) {

                            }
                        }
                    }catch (Exception e) {

                        // Any other failure interrupts a leftover sync thread, drops the timed
                        // sync and reports Connecting. Without a network it reports Waiting and
                        // blocks until NetworkReceiver wakes it; with one it loops straight back
                        // to reconnect.
                        if (syncThread != null && syncThread.isAlive())
                            syncThread.interrupt();
                        handler.removeCallbacksAndMessages(null);
                        Log.e("idler ex", "Mess:" + e.getMessage());

                        notifyConnectionStatus(IdleStatus.Connecting);

                        boolean connection = shouldConnect();
                        if (!connection) {
                            notifyConnectionStatus(IdleStatus.Waiting);
                            try {
                                Log.e("idler", "waiting connection");
                                synchronized (connectionLocker) {
                                    connectionLocker.wait();

                                }

                                Log.e("idler", "connection released");

                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                }


            }


        },"IdlerThread");

        public Idler() {
            th.start();
        }

        public void interrupt() {
            try {
                th.interrupt();
                Log.e("idle", "interrupt");
            } catch (Exception e) {
                Log.e("idle", "interrupt ex: " + e.getMessage());

            }
        }

        /**
         * Synchronized on the Idler, like sync(). It searches for messages whose UID runs from the
         * client's last seen UID up to Long.MAX_VALUE and that carry the
         * X-Nm-Cdserviceidentifiername header with "NautaMessenger". The operations run directly
         * on this thread instead of through the store queue.
         */
        private synchronized void getNewMail() {
            onStartSync();
            shouldsync = false;
            long uid = NMClient.getSingleton(context).getMailClient().getLastSeen();
            SearchTerm uidTerm = new UidTerm(uid, Long.MAX_VALUE);
            SearchTerm headerTerm = new HeaderTerm("X-Nm-Cdserviceidentifiername", "NautaMessenger");
            SearchTerm searchTerm = new AndTerm(headerTerm, uidTerm);
            IMAPSearchOperation so = new IMAPSearchOperation(searchTerm);

            Log.e("idler", "searching new messages");
            try {


                so.run();
                Log.e("idler", "searching new messages succedded");

                long[] is = so.uids();
                if (is.length > 0) {
                    try {
                        Log.e("idler", "there are new messages");


                        IMAPFetchMessagesOperation fop = new IMAPFetchMessagesOperation(is);
                        Log.e("idler", "fetching messages");
                        fop.run();
                        // Messages are processed only if any were fetched, but the inbox is
                        // expunged and the sync ended successfully either way.
                        if (fop.messages.length > 0) {
                            Log.e("idler", "processing messages");

                            NMClient.getSingleton(context).getMailClient().processMessages(fop.messages);
                        }
                        Log.e("msm", "expunging 5");
                        inbox.expunge();
                        onEndSync(null, 0, 0);
                    } catch (Exception e) {
                        String el = "";
                        for (StackTraceElement element : e.getStackTrace())
                            el += element.toString() + "\n";
                        onEndSync(e.getMessage() + "\n" + el, 0, 0);
                    }

                } else {
                    onEndSync(null, 0, 0);
                }


            } catch (Exception e) {
                // The error text repeats the last seen UID after each stack frame, so the
                // notification shows which range failed.
                String el = "";
                for (StackTraceElement element : e.getStackTrace())
                    el += element.toString() + "\n"+uid+"\n";
                onEndSync(e.getMessage() + "\n" + el, 0, 0);
            }
        }

        /**
         * Synchronized on the Idler, so isIdling is read consistently with the idle loop's
         * updates. While idling, the sync is an empty protocol command run through the inbox on a
         * separate SyncThread, which reports success when it returns even if the command threw.
         * Otherwise the mail client's getNewMail runs with this manager as listener.
         */
        synchronized void sync() {
            onStartSync();
            Log.e("idle", "sync");
            if (isIdling) {

                Log.e("idle", "isidling");

                syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("idle", "run able");

                        try {
                            inbox.doCommand(new IMAPFolder.ProtocolCommand() {
                                @Override
                                public Object doCommand(IMAPProtocol ip) throws ProtocolException {
                                    return null;
                                }
                            });
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }

                        onEndSync(null, 0, 0);


                    }
                },"SyncThread");

                syncThread.start();
            } else {
                Log.e("idle", "gmc gnm");
                NMClient.getSingleton(context).getMailClient().getNewMail(MessagesSyncManager.this);
            }
        }

        /**
         * Blocks only while stopped and no catch-up is pending; start() wakes it through
         * notifyAll.
         */
        private synchronized void waitIfStopped() throws InterruptedException {
            if (!shouldsync && (stopped))
                synchronized (this) {
                    wait();
                }
        }

        /**
         * Only sets the flag; a thread already past waitIfStopped is not stopped by it.
         */
        synchronized void stop() {
            stopped = true;
        }

        synchronized void start() {
            stopped = false;
            notifyAll();
        }
    }

    /**
     * Runs one store drain on storeExecutor, so drains never overlap and queue in submission
     * order.
     */
    private class StoreExecutor extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            processStoreQueue();
            return null;
        }
    }

    /**
     * Runs the tasks one at a time, in order, on a thread of its own.
     */
    private static class SerialExecutor implements Executor {
        /**
         * Each instance owns its own single thread, which is what keeps the store and transport
         * queues independent.
         */
        private final Executor thread = Executors.newSingleThreadExecutor();

        @Override
        public void execute(@NonNull Runnable r) {
            thread.execute(r);
        }
    }

    private class TransportExecutor extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            processTransportQueue();
            return null;
        }
    }


    /**
     * onProgress is called after every chunk written, with the expected size as the total;
     * onFinish can come with or without an attachment written.
     */
    interface IMAPFAOListener {
        void onFinish(Message msg);

        void onProgress(long readBytes, long totalBytes);
    }

    interface IMAPFOPListener {
        void onNewMessage(Message message, IMAPFolder inbox);
    }

    /**
     * Start callbacks fire for every submitted task, even one that finds the queue already being
     * drained, while End callbacks fire only for a task that actually drained it.
     */
    interface QueueListener {
        void StoreQueueStart();

        void StoreQueueEnd();

        void TransportQueueStart();

        void TransportQueueEnd();
    }

    class SendMessageOperation extends MailOperation {
        final Transport mTransport;
        final String mSubject;
        final String mText;
        String mainDestAddress;
        /**
         * Starts empty; setExtraHeaders may replace it with null, which run tolerates.
         */
        Map<String,String> headers = new HashMap<>();
        Attachment mAttachment;

        SendMessageOperation(Transport transport, String subject, String text) {
            this.mTransport = transport;
            this.mSubject = subject;
            this.mText = text;

        }

        SendMessageOperation(Transport transport, String subject, String text, Attachment attachment) {
            this.mTransport = transport;
            this.mSubject = subject;
            this.mText = text;
            this.mAttachment = attachment;
        }
        public void setMainDestAddress(String address){mainDestAddress = address;}
        public void setExtraHeaders(Map<String,String> extraHeaders){
            headers = extraHeaders;
        }

        /**
         * Builds one plain or multipart message and sends it; any failure propagates so
         * processTransportQueue reports it through onFail.
         */
        @Override
        public boolean run() throws Exception {
            List<MailAddress> toAddresses = new ArrayList<>();

            SharedPreferences prefs = context.getSharedPreferences("address_list", Context.MODE_PRIVATE);
            // A non-empty set under "pref_panic_addresses" in the "address_list" preferences
            // replaces the configured SMTPTo address with one entry picked at random. For example,
            // with 3 entries nextInt(3) yields index 0, 1 or 2 into an array copy of the set.
            Set<String> panicAddresses = prefs.getStringSet("pref_panic_addresses", null);
            if (panicAddresses != null && panicAddresses.size() > 0) {
                int addressIndex = new Random().nextInt(panicAddresses.size());
                toAddresses.add(new
                        MailAddress(panicAddresses.toArray(new
                        String[panicAddresses.size()])[addressIndex]));
            } else {
                toAddresses.add(new MailAddress(smtpProps.SMTPTo));
            }


            String currentAddress = toAddresses.get(0).mAddress;
            boolean insertarpunto = false;
            if (insertarpunto) {
                String[] parts = currentAddress.split("@");
                if (parts.length == 2) {
                    String user = parts[0];
                    String domain = parts[1];
                    int insertarPunto = new Random().nextInt(user.length() - 1);
                    if (insertarPunto == 0)
                        insertarPunto = 1;
                    String lastAddress = user.substring(0, insertarPunto).concat(".").concat(user.substring(insertarPunto)).concat("@").concat(domain);
                    toAddresses.set(0, new MailAddress(lastAddress));
                } else {
                    throw new Exception("Dirección destino no válida");
                }
            } else {
                toAddresses.set(0, new MailAddress(currentAddress));
            }


            // A set, so a main destination equal to the chosen address, compared as
            // InternetAddress, is sent only once.
            Set<Address> addresses = new HashSet<>();
            if(mainDestAddress!=null && !mainDestAddress.isEmpty()){
                addresses.add(new InternetAddress(mainDestAddress));
            }
            for (MailAddress address : toAddresses) {
                if (address.mName != null)
                    addresses.add(new InternetAddress(address.mAddress, address.mName));
                else
                    addresses.add(new InternetAddress(address.mAddress));
            }

            SMTPMessage message = new SMTPMessage(mailSession);
            // Extra headers go in first; the From and Subject set afterwards override any extra
            // header with the same name.
            if(headers!=null)
                for(String key: headers.keySet())
                    message.setHeader(key,headers.get(key));
            // The sender is the SMTP user with the display name "client".
            message.setFrom(new InternetAddress(smtpProps.SMTPUser, "client"));
            message.setSubject(mSubject);

            // With an attachment the message is multipart/mixed: an inline UTF-8 plain text part,
            // then the file as an attachment part.
            if (mAttachment != null) {
                //if message has attachment this is a multipart MIME

                MimeBodyPart messagePart = new MimeBodyPart(); //create a body part
                messagePart.setText(mText, "UTF-8", "plain"); //set the contents of the body part and say its a 'plain' text
                messagePart.setDisposition(Part.INLINE); //display this first part of the MIME
                messagePart.setHeader("Content-Transfer-Encoding", "7bit");
                Multipart multipart = new MimeMultipart("mixed"); //create multipart mixed
                multipart.addBodyPart(messagePart);

                File file = new File(mAttachment.mPath);
                FileInputStream fileStream = new FileInputStream(file);

                // The whole file is read into memory in one buffer sized from the file length cast
                // to int.
                byte[] buffer = new byte[(int) file.length()];

                // An empty file throws.
                if (fileStream.read(buffer, 0, (int) file.length()) > 0) {
                    fileStream.close();
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    // The message type travels in X-Nm-Msgtype and also selects the attachment's
                    // MIME type.
                    message.setHeader("X-Nm-Msgtype", mAttachment.mMsgType);

                    DataSource source = new ByteArrayDataSource(buffer, getMimeType(mAttachment.mMsgType)); //data source

                    attachmentPart.setDataHandler(new DataHandler(source)); //basically setting the contents of the part to be the same as the databuffer
                    attachmentPart.setFileName(file.getName());

                    multipart.addBodyPart(attachmentPart);

                    attachmentPart.setDisposition(Part.ATTACHMENT);
                    message.setContent(multipart);
                } else {
                    fileStream.close();
                    throw new Exception("Archivo vacío");
                }
            } else {
                //if there is no attachment then its a simple message (no need use multipart
                message.setText(mText, "UTF-8", "plain");
                message.setHeader("Content-Transfer-Encoding", "7bit");
            }

            // Sends through the manager's transport, the one processTransportQueue connected, to
            // the collected recipient set.
            transport.sendMessage(message, addresses.toArray(new Address[addresses.size()]));

            return true;
        }

        /**
         * Maps image, audio and video to fixed MIME types and anything else to text/plain; a null
         * msgType makes the string switch throw NullPointerException.
         */
        private String getMimeType(String msgType) {
            String mimeType;
            switch(msgType){
                case "image":
                    mimeType = "image/jpg";
                    break;
                case "audio":
                    mimeType = "audio/mp3";
                    break;
                case "video":
                    mimeType = "video/3gp";
                    break;
                default:
                    mimeType = "text/plain";
                    break;
            }
            return mimeType;
        }
    }

    /**
     * Needs an open inbox, so it runs inside a store drain or after the idle loop has opened it.
     */
    class IMAPSearchOperation extends IMAPOperation {
        private final SearchTerm mTerm;
        private long[] uids;

        IMAPSearchOperation(SearchTerm term) {
            this.mTerm = term;
        }

        long[] uids() {
            return uids;
        }

        @Override
        public boolean run() throws Exception {
            Message[] messages = inbox.search(mTerm);
            // The array matches the search results one-to-one; a UID lookup that fails is logged
            // and leaves 0 in that slot. uids() returns null before run.
            uids = new long[messages.length];

            for (int i = 0; i < messages.length; i++) {
                try {
                    uids[i] = inbox.getUID(messages[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }


    }

    /**
     * Writes the first part marked as an attachment with a file name to mPath in 256-byte chunks,
     * reporting progress against the expected size. Cancelling before run makes run return false;
     * cancelling mid-download deletes the partial file and throws.
     */
    public class IMAPFetchAttachmentOperation extends IMAPOperation {
        final long mUid;
        final String mPath;
        private final boolean mExpunge = true;
        Message mMessage = null;
        long mExpectedSize = 0;
        IMAPFAOListener mListener;
        boolean started = false;
        boolean mCancel = false;

        IMAPFetchAttachmentOperation(long uid, String path, long expectedSize) {
            this.mUid = uid;
            this.mPath = path;
            this.mExpectedSize = expectedSize;
        }

        public Message getMessage() {
            return mMessage;
        }

        void setFetchListener(IMAPFAOListener listener) {
            this.mListener = listener;
        }

        @Override
        public boolean run() throws Exception {
            boolean retVal = true;
            File f;
            if (mCancel) {
                retVal = false;
            } else {
                started = true;
                // Fetches the message by UID; its content is loaded only when getContent is
                // called.
                mMessage = inbox.getMessageByUID(mUid);
                Object content = mMessage.getContent();
                if (content instanceof Multipart) {
                    Multipart multipart = (Multipart) content;

                    for (int i = 0; i < multipart.getCount(); i++) {
                        BodyPart bodyPart = multipart.getBodyPart(i);

                        if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition()) && bodyPart.getFileName() != null) {
                            InputStream input = bodyPart.getInputStream();
                            f = new File(mPath);
                            FileOutputStream fos = new FileOutputStream(f);
                            int read;
                            byte[] buf = new byte[256];
                            long progress = 0;
                            // Do a loop and read the file portion by portion
                            while ((read = input.read(buf)) != -1) {

                                progress += read;
                                fos.write(buf, 0, read);
                                // Notify listener about progress
                                if (mListener != null)
                                    mListener.onProgress(progress, mExpectedSize);
                                // If progress == bytes to read, then we read all data
                                if (progress == mExpectedSize) {
                                    fos.close();
                                    input.close();
                                    // Notify listener about download finish
                                    if (mListener != null)
                                        mListener.onFinish(mMessage);

                                    Log.e("msm", "expunging 2");


                                    inbox.expunge();
                                    return true;
                                }
                                // If user pressed cancel while the download is incomplete, drop the partial file
                                if (mCancel && (progress < mExpectedSize || mExpectedSize == 0)) {
                                    fos.close();
                                    input.close();
                                    f.delete();
                                    throw new Exception("Operacion cancelada");
                                }
                            }
                            fos.close();
                            input.close();
                            break;
                        }
                    }
                }
                // Notify listener about download finish
                if (mListener != null)
                    mListener.onFinish(mMessage);

                Log.e("msm", "expunging 3");

                inbox.expunge();

                retVal = true;
            }
            return retVal;
        }


        public void cancel() {
            mCancel = true;
        }

    }

    /**
     * Loads messages by UID from the open inbox, hands each to the optional listener together with
     * the inbox, and expunges afterwards.
     */
    public class IMAPFetchMessagesOperation extends IMAPOperation {
        private final boolean mExpunge = true;
        final long[] mUids;
        Message[] messages;
        IMAPFOPListener mListener;

        IMAPFetchMessagesOperation(long[] uids) {
            mUids = uids;
        }

        public void setFetchListener(IMAPFOPListener listener) {
            mListener = listener;
        }

        @Override
        public boolean run() throws Exception {
            boolean retVal = true;


            // JavaMail returns a null entry for a UID that no longer exists, and such entries are
            // passed to the listener as they are.
            messages = inbox.getMessagesByUID(mUids);

            if (mListener != null) {

                for (Message mes : messages)
                    mListener.onNewMessage(mes, inbox);
            }


            Log.e("msm", "expunging 1");
            // Expunging after each fetch removes every inbox message flagged deleted at that
            // point.
            inbox.expunge();

            return retVal;
        }

        /**
         * Returns null until run has completed.
         */
        Message[] messages() {
            return messages;
        }
    }
}
