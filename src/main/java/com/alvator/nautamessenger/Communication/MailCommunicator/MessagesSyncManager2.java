/*
 * Keeps one process-wide mail manager that runs queued IMAP reads and SMTP sends, and that can
 * hold a background thread idling on the inbox so new messages arrive without polling.
 * startOperation puts each operation on the store or the transport queue and schedules an
 * AsyncTask on that queue's single-thread executor. processStoreQueue or processTransportQueue
 * then connects, drains the queue while reporting onStart, onSuccess or onFail to each operation's
 * listener, and closes or keeps the connection. The IMAP session, store and inbox folder are
 * shared by the store queue, the idle thread and its count listener. Threads block on authLocker
 * after an authentication failure until unlockAuth, and the idle thread blocks on connectionLocker
 * while offline until NetworkReceiver sees a network.
 */
package com.alvator.nautamessenger.Communication.MailCommunicator;

import android.app.Notification;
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
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.smtp.SMTPMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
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
 * Implements SyncManagerListener so it can pass itself to the mail client's getNewMail and receive
 * the start and end of each sync, which it forwards to its own listeners.
 */
public class MessagesSyncManager2 implements SyncManagerListener {
    /**
     * Created lazily by getSingleton and never replaced, so every caller shares the same queues,
     * store and idle thread.
     */
    private static MessagesSyncManager2 syncManagerSingleton;
    /**
     * True from getNewMail until onEndSync. While it is set, a second getNewMail returns false,
     * and Idler.stop leaves the store open.
     */
    public boolean isSyncing;
    /**
     * Last status passed to notifyConnectionStatus. addSyncListener replays it, so a listener
     * added late still learns the current state.
     */
    SyncManagerListener.IdleStatus currentStatus = SyncManagerListener.IdleStatus.Disconnected;
    /**
     * A copy-on-write set lets listeners be added or removed while another thread iterates it in
     * onStartSync, onEndSync or notifyConnectionStatus. Adding the same listener twice keeps one
     * entry.
     */
    private Set<SyncManagerListener> syncListeners = new CopyOnWriteArraySet<>();
    private final Context context;
    private IMAPConnectionProperties imapProps;
    private SMTPConnectionProperties smtpProps;
    private Session imapSession;
    private Session sendSession;
    private QueueListener mQueueListener;
    //synchronization for store queue
    private boolean storeQueueBusy;
    //synchronization for transport queue
    private boolean transportQueueIdle;
    private IMAPStore store;
    private Transport transport;
    /**
     * Connection failure from the current transport drain. While it is non-null, every failing
     * send reports it instead of its own exception. It is cleared when the drain ends.
     */
    private Exception transportError = null;
    /**
     * Concurrent queues let startOperation add from any thread while the executor thread polls in
     * the drain loop.
     */
    private final Queue<MailOperation> storeOperations = new ConcurrentLinkedQueue<>();
    private final Queue<MailOperation> transportOperations = new ConcurrentLinkedQueue<>();
    /**
     * Store-side counterpart of transportError, set when connecting the store or opening the inbox
     * fails and cleared after each drain.
     */
    private Exception storeError = null;
    @Nullable
    private IMAPFolder inbox;
    private int mWaitingTime = 15 * 60 * 1000;
    /**
     * The idle thread waits on this monitor while shouldConnect is false. NetworkReceiver calls
     * notifyAll on it once a network is active.
     */
    private final Object connectionLocker = new Object();
    private Idler idler = new Idler();
    /**
     * Monitor for lockForAuth and unlockAuth. Any thread that hit an authentication failure sleeps
     * here until the credentials are updated.
     */
    private final Object authLocker = new Object();
    private SerialExecutor storeExecutor;
    private SerialExecutor transportExecutor;
    private int numNewMessages = 0;
    private NetworkReceiver receiver;
    /**
     * shouldConnect compares sPref with these two constants. sPref is fixed to ANY, so any active
     * network allows a connection.
     */
    private static final String WIFI = "Wi-Fi";
    private static final String ANY = "Any";
    private static final String sPref = ANY;
    /**
     * Notification ids used here: 15 is cancelled when a sync starts, 41 is new messages, 42 is a
     * sync error and 38 is an authentication error.
     */
    NotificationManager mNotifyMgr;

    /**
     * Stores the application context, so the long-lived singleton does not keep a caller's
     * activity alive. initIMAP runs before tryStartChatMode, so the store already exists if the
     * persistent-connection preference starts the idle thread at once.
     */
    private MessagesSyncManager2(Context context) {
        this.storeExecutor = new SerialExecutor();
        this.transportExecutor = new SerialExecutor();
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        this.context.registerReceiver(receiver, filter);
        mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        initIMAP();
        tryStartChatMode();
    }

    /**
     * The first call builds the manager with the given context. Later calls return that same
     * instance and ignore their argument.
     */
    public static MessagesSyncManager2 getSingleton(Context context) {
        if (syncManagerSingleton == null) {
            syncManagerSingleton = new MessagesSyncManager2(context);
        }
        return syncManagerSingleton;
    }

    /**
     * Returns null until getSingleton has been called once.
     */
    public static MessagesSyncManager2 tryGetSingleton(){
        return syncManagerSingleton;
    }

    /**
     * Chooses the queue by type: IMAPOperation goes to the store queue and SendMessageOperation to
     * the transport queue. Any other MailOperation is dropped without a listener call. Each
     * enqueue schedules one drain task. A drain that finds its queue already emptied by an earlier
     * task has no operation to run.
     */
    public void startOperation(MailOperation op, OperationListener listener) {
        if (op instanceof IMAPOperation) {
            storeOperations.add(op);
            op.setListener(listener);
            op.getListener().onEnqueue();
            new StoreExecutor().executeOnExecutor(storeExecutor);
        } else if (op instanceof SendMessageOperation) {
            transportOperations.add(op);
            op.setListener(listener);
            op.getListener().onEnqueue();
            new TransportExecutor().executeOnExecutor(transportExecutor);
        }
    }

    /**
     * Reads IMAP settings from preferences and applies them only when they differ from the ones
     * last applied. The first time it builds the session and its store. After that it only
     * rewrites the existing session's properties and keeps the same store object, so, for example,
     * a port change from 143 to 993 sets mail.imap.port to "993" for the next connect.
     */
    private void initIMAP() {
        IMAPConnectionProperties localImapProps = MailUtils.getImapSettingsFromPrefs(context);
        if (!localImapProps.equals(imapProps)) {
            Log.e("limp", "limp!=imp");
            imapProps = localImapProps;
            Properties properties = new Properties();
            properties.put("mail.imap.host", imapProps.IMAPServer);
            properties.put("mail.imap.port", String.valueOf(imapProps.IMAPPort));
            properties.put("mail.imap.connectionpooltimeout", 25);
            // The IMAPSsl setting is applied as STARTTLS on the configured port.
            properties.put("mail.imap.starttls.enable", String.valueOf(imapProps.IMAPSsl));
            if (imapSession == null) {
                imapSession = Session.getInstance(properties);
                try {
                    Log.e("msm", "creating new store");
                    store = (IMAPStore) imapSession.getStore("imap");
                } catch (NoSuchProviderException e1) {
                    e1.printStackTrace();
                }
            } else {
                imapSession.getProperties().put("mail.imap.host", imapProps.IMAPServer);
                imapSession.getProperties().put("mail.imap.port", String.valueOf(imapProps.IMAPPort));
                imapSession.getProperties().put("mail.imap.connectionpooltimeout", 25);
                imapSession.getProperties().put("mail.imap.starttls.enable", String.valueOf(imapProps.IMAPSsl));
            }
        }
    }

    /**
     * Needs smtpProps to be set through setSmtpConnectionData first. It runs at the start of every
     * transport drain, so changed settings reach the existing session before the next connect.
     * SMTP authentication and STARTTLS are always turned on.
     */
    private void initSMTP() {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpProps.SMTPServer);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", String.valueOf(smtpProps.SMTPPort));
        props.put("mail.smtp.starttls.enable", "true");
        if (sendSession == null) {
            sendSession = Session.getInstance(props);
            try {
                transport = sendSession.getTransport("smtp");
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
        } else {
            sendSession.getProperties().put("mail.smtp.host", smtpProps.SMTPServer);
            sendSession.getProperties().put("mail.smtp.auth", "true");
            sendSession.getProperties().put("mail.smtp.port", String.valueOf(smtpProps.SMTPPort));
            sendSession.getProperties().put("mail.smtp.starttls.enable", "true");
        }
    }

    /**
     * Drains the store queue on the store executor thread. If the queue holds at least one
     * operation, it connects the store and opens the inbox. It then runs every queued operation,
     * including ones added during the drain, and finally either closes the connection or only
     * expunges, depending on the persistent-connection preference.
     */
    private void processStoreQueue() {
        if (mQueueListener != null)
            mQueueListener.StoreQueueStart();
        if (!storeQueueBusy) {
            storeQueueBusy = true;
            MailOperation op = storeOperations.poll();
            // Connection setup is skipped when the queue is already empty, so a drain with nothing
            // queued does not connect.
            if (op != null) {
                try {
                    if (imapSession == null)
                        initIMAP();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // An AuthenticationFailedException parks this executor thread in lockForAuth
                    // until unlockAuth. Execution then goes on to open the inbox without trying to
                    // connect again.
                    if (!store.isConnected())
                        store.connect(imapProps.IMAPUser, imapProps.IMAPPassword);
                    else
                        Log.e("msm back", "already connected");
                } catch (AuthenticationFailedException e) {
                    lockForAuth();

                } catch (Exception e) {
                    // A connection failure does not stop the loop. Each operation still runs, and
                    // any operation that throws reports this stored error instead of its own.
                    storeError = e;
                    e.printStackTrace();
                }
                try {
                    Log.e("msm", "geting new inbox");
                    if (inbox == null) {
                        initInbox();
                    }
                    // READ_WRITE access is needed because the operations and the close step
                    // expunge messages.
                    if (!inbox.isOpen())
                        inbox.open(Folder.READ_WRITE);
                } catch (Exception e) {
                    storeError = e;
                    e.printStackTrace();
                }
            }
            while (op != null) {
                op.getListener().onStart();
                try {
                    // The listener gets the negation of run's result. A normal run returns true,
                    // which gives onSuccess(false). A fetch-attachment run that was cancelled
                    // before it started returns false, which gives onSuccess(true).
                    op.getListener().onSuccess(!op.run());
                } catch (Exception e) {
                    if (storeError != null) {
                        // Exceptions without a message are wrapped in one whose message is the
                        // original toString(), so listeners always receive a non-null
                        // getMessage().
                        if (storeError.getMessage() == null) {
                            Exception ex = new Exception(storeError.toString());
                            storeError = ex;
                        }
                        op.getListener().onFail(storeError);
                    } else {
                        if (e.getMessage() == null) {
                            Exception ex = new Exception(e.toString());
                            e = ex;

                        }
                        op.getListener().onFail(e);
                    }
                }
                op = storeOperations.poll();
            }

            // Cleared so that an error from this drain does not leak into operations queued later.
            storeError = null;

            try {
                // With the persistent-connection preference off, the folder is closed with expunge
                // and the store is closed. Otherwise the folder stays open and only deleted
                // messages are expunged.
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_persist_mail_connection), false)) {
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
            if (mQueueListener != null)
                mQueueListener.StoreQueueEnd();
            // Cleared only after the close step, so a new drain can start.
            storeQueueBusy = false;
        }
    }

    /**
     * Compares by reference and stores the new properties. They take effect the next time initSMTP
     * runs, which is at the start of each transport drain.
     */
    void setSmtpConnectionData(SMTPConnectionProperties smtpProps) {
        if (smtpProps != this.smtpProps)
            this.smtpProps = smtpProps;
    }

    public void finish() {
        context.stopService(new Intent(context, NautaMessengerMailService.class));
    }

    /**
     * Drains the transport queue on its own executor thread. It reapplies SMTP settings, connects
     * only when there is a send to do, runs every queued send and then always closes the
     * transport. Each drain therefore opens a fresh SMTP connection.
     */
    private void processTransportQueue() {
        initSMTP();
        if (mQueueListener != null)
            mQueueListener.TransportQueueStart();
        if (!transportQueueIdle) {
            transportQueueIdle = true;
            MailOperation op = transportOperations.poll();
            // This if statement guards the whole try below, so nothing connects when the queue is
            // empty or the transport is already connected.
            if (op != null && !transport.isConnected())
                try {
                    if (sendSession == null) {
                        //inicializar
                        initSMTP();
                    }
                    // On an authentication failure this thread blocks in lockForAuth and then runs
                    // the queued sends without connecting again.
                    transport.connect(smtpProps.SMTPUser, smtpProps.SMTPPassword);
                } catch (AuthenticationFailedException e) {
                    lockForAuth();
                } catch (Exception e) {
                    transportError = e;
                    e.printStackTrace();
                }

            while (op != null) {
                op.getListener().onStart();
                try {
                    op.run();
                    // Sends always report onSuccess(false), whatever run returns.
                    op.getListener().onSuccess(false);
                } catch (Exception e) {
                    if (transportError != null) {
                        if (transportError.getMessage() == null) {
                            Exception ex = new Exception(transportError.toString());
                            transportError = ex;
                        }
                        op.getListener().onFail(transportError);
                    } else {
                        if (e.getMessage() == null) {
                            Exception ex = new Exception(e.toString());
                            e = ex;

                        }
                        op.getListener().onFail(e);
                    }
                }

                op = transportOperations.poll();
            }
            transportError = null;
            try {
                // Closed after every drain, even when the persistent-connection preference is on.
                // Only the IMAP side stays connected.
                transport.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mQueueListener != null)
                mQueueListener.TransportQueueEnd();
            transportQueueIdle = false;
        }
    }

    /**
     * Only builds the operation. It reads the inbox when it runs, so it has to go through
     * startOperation to get a connected store and an open folder.
     */
    public IMAPFetchMessagesOperation fetchMessagesByUIDOperation(long[] uids) {
        return new IMAPFetchMessagesOperation(uids);
    }

    /**
     * The expected size drives both the progress reports and the early stop in run. Pass 0 when
     * the size is unknown.
     */
    IMAPFetchAttachmentOperation fetchAttachmentOperation(long messageUid, String path, long expectedSize) {
        return new IMAPFetchAttachmentOperation(messageUid, path, expectedSize);
    }

    IMAPSearchOperation searchOperation(SearchTerm term) {
        return new IMAPSearchOperation(term);
    }

    /**
     * The send runs through this manager's sendSession and its transport field, which
     * processTransportQueue connects before the operation runs.
     */
    SendMessageOperation sendOperation(String subject, String text) {
        return new SendMessageOperation(transport, subject, text);
    }

    SendMessageOperation sendOperation(String subject, String text, Attachment attachment) {
        return new SendMessageOperation(transport, subject, text, attachment);
    }

    /**
     * Starts a sync with a new-message count of 0. Returns false without doing anything if a sync
     * is already running.
     */
    public boolean getNewMail() {
        return getNewMail(0);
    }

    /**
     * Marks the sync as running before handing off to the mail client with this manager as
     * listener. onEndSync clears the flag when the client reports the end.
     */
    private boolean getNewMail(int newmessages) {
        if (isSyncing) {
            return false;
        }
        numNewMessages = newmessages;
        isSyncing = true;
        NMClient.getSingleton(context).getMailClient().getNewMail(this);
        return true;
    }

    @Override
    public void onStartSync() {
        mNotifyMgr.cancel(15);
        for (SyncManagerListener listener : syncListeners)
            listener.onStartSync();
    }

    @Override
    public void onEndSync(String error, int newMessages, int numNMMessages) {

        synchronized (idleLock) {
            idleLock.notifyAll();
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.ic_notif_message);
        // An empty ringtone preference leaves the notification silent, and the vibrate preference
        // is only read when a ringtone is set.
        String ringtone = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_notifications_new_message_ringtone), "");
        if (!ringtone.equals("")) {
            mBuilder.setSound(Uri.parse(ringtone));
            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_notifications_new_message_vibrate), false);
            if (vibrate)
                mBuilder.setVibrate(new long[]{0, 1000});
        }

        // A successful sync removes any earlier sync-error notification (id 42).
        if (error==null)
            mNotifyMgr.cancel(42);
        // The new-message notification needs three things: the mail transport is in use,
        // notifications are enabled (default true) and ChatsManager.pendingMessages is non-zero.
        // With 3 pending, the plural resource is formatted with 3, and the counter is then reset
        // to 0.
        if (NMConstants.isUsingMail()
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_notifications_enabled_key), true)
                && ChatsManager.pendingMessages != 0) {
            mBuilder.setContentTitle("Tiene mensajes nuevos");
            mBuilder.setContentText(context.getResources().getQuantityString(R.plurals.new_messages_plural, ChatsManager.pendingMessages, ChatsManager.pendingMessages));
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setLights(Color.GREEN, 1000, 5000);
            // Tapping the notification opens NMActivity as a fresh task. FLAG_ACTIVITY_NEW_TASK is
            // required because the start comes from an application context.
            Intent acti = new Intent(context, NMActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, acti, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            mNotifyMgr.notify(41, mBuilder.build());
            ChatsManager.pendingMessages = 0;
        }

        // Cleared before listeners run, so a listener can start another getNewMail from onEndSync.
        isSyncing = false;
        for (SyncManagerListener listener : syncListeners)
            listener.onEndSync(error, newMessages, numNMMessages);

        // The error notification reuses the same builder, so it keeps the icon, sound and anything
        // set above, and replaces the title and text.
        if (error != null) {
            mBuilder.setContentTitle("Error al sincronizar");
            mBuilder.setContentText(error);
            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_notifications_enabled_key), true))
                mNotifyMgr.notify(42, mBuilder.build());
        }
        tryStartChatMode();
    }

    @Override
    public void onIdleConnectionStatusChange(IdleStatus idleStatus) {

    }


    /**
     * Called once for each message fetched by IMAPFetchMessagesOperation, with the folder the
     * message came from.
     */
    interface IMAPFOPListener {
        void onNewMessage(Message message, IMAPFolder folder);
    }

    /**
     * Downloads the first part of one message, found by UID, that has attachment disposition and a
     * file name, and writes it to mPath. It reports progress to an optional listener and supports
     * cancel from another thread.
     */
    public class IMAPFetchAttachmentOperation extends IMAPOperation {
        private final boolean mExpunge = true;
        final long mUid;
        final String mPath;
        IMAPFAOListener mListener;
        long mExpectedSize = 0;
        Message mMessage = null;
        boolean started = false;
        boolean mCancel = false;

        IMAPFetchAttachmentOperation(long uid, String path, long expectedSize) {
            mUid = uid;
            mPath = path;
            mExpectedSize = expectedSize;
        }

        public Message getMessage() {
            return mMessage;
        }

        void setFetchListener(IMAPFAOListener listener) {
            this.mListener = listener;
        }

        @Override
        public boolean run() throws Exception {
            // If cancelled before it starts, run returns false without touching the server, and
            // the store drain turns that into onSuccess(true).
            if (mCancel)
                return false;
            started = true;
            // Needs the inbox to be open, which the store drain arranges. An unknown UID makes the
            // next call throw, and the drain reports that through onFail.
            mMessage = inbox.getMessageByUID(mUid);
            Object content = mMessage.getContent();
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart bodyPart = multipart.getBodyPart(i);
                    // Only the first matching part is saved. The break below skips any later
                    // attachments.
                    if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())
                            && bodyPart.getFileName() != null) {
                        InputStream inputStream = bodyPart.getInputStream();
                        File file = new File(mPath);
                        FileOutputStream fos = new FileOutputStream(file);
                        // Reads in 256-byte chunks, so onProgress fires about once per 256 bytes.
                        // A 1000-byte attachment gives calls at 256, 512, 768 and 1000.
                        byte[] buf = new byte[256];
                        int c = 0;
                        long progress = 0;
                        while ((c = inputStream.read(buf)) != -1) {
                            progress += c;
                            fos.write(buf, 0, c);
                            if (mListener != null)
                                mListener.onProgress(progress, mExpectedSize);
                            // Stops as soon as the byte count equals the expected size. With 1000
                            // expected, the fourth read of 232 bytes reaches 1000, so the files
                            // are closed, onFinish runs, the folder is expunged and run returns.
                            // With an expected size of 0 this never matches, and the stream is
                            // read to the end.
                            if (progress == mExpectedSize) {
                                fos.close();
                                inputStream.close();
                                if (mListener != null)
                                    mListener.onFinish(mMessage);
                                Log.e("msm", "expunging 2");
                                inbox.expunge();
                                return true;
                            }
                            // A cancel takes effect while the byte count is below the expected
                            // size, or at any point when the size is 0. The partial file is
                            // deleted and the exception makes the drain call onFail. Once the
                            // count has passed a non-zero expected size, cancel is ignored.
                            if (mCancel && (progress < mExpectedSize || mExpectedSize == 0)) {
                                fos.close();
                                inputStream.close();
                                file.delete();
                                throw new Exception("Operacion cancelada");
                            }
                        }
                        // Reached when the stream ends before the expected size is met. The loop
                        // then exits without another onFinish.
                        fos.close();
                        inputStream.close();
                        break;
                    }
                }
            }
            // Also reached when the content is not multipart or has no named attachment. onFinish
            // still fires, with the message and no file written.
            if (mListener != null)
                mListener.onFinish(mMessage);
            Log.e("msm", "expunging 3");
            inbox.expunge();
            return true;
        }

        /**
         * Only sets a flag. run reads it before starting and after each chunk.
         */
        public void cancel() {
            mCancel = true;
        }
    }

    /**
     * Loads messages by UID from the open inbox, hands each to the optional listener and keeps the
     * array for messages(). The idle thread also calls run directly to catch up on missed mail.
     */
    public class IMAPFetchMessagesOperation extends IMAPOperation {
        private final boolean mExpunge = true;
        final long[] mUids;
        IMAPFOPListener mListener;
        Message[] messages;

        IMAPFetchMessagesOperation(long[] uids) {
            mUids = uids;
        }

        public void setFetchListener(IMAPFOPListener listener) {
            this.mListener = listener;
        }

        @Override
        public boolean run() throws Exception {
            this.messages = inbox.getMessagesByUID(mUids);
            if (mListener != null)
                for (Message mes : this.messages) {
                    mListener.onNewMessage(mes, inbox);
                }
            Log.e("msm", "expunging 1");
            // Permanently removes any messages already marked deleted in the folder, including
            // ones the listener may have flagged while processing.
            inbox.expunge();
            return true;
        }

        Message[] messages() {
            return messages;
        }
    }

    /**
     * Searches the open inbox and turns the matches into UIDs. The idle thread runs it directly,
     * outside the store queue.
     */
    class IMAPSearchOperation extends IMAPOperation {
        private final SearchTerm mTerm;
        private long[] uids;

        IMAPSearchOperation(SearchTerm term) {
            mTerm = term;
        }

        /**
         * Null until run has finished.
         */
        long[] uids() {
            return this.uids;
        }

        @Override
        public boolean run() throws Exception {
            Message[] messages = inbox.search(mTerm);
            this.uids = new long[messages.length];
            // A UID lookup that throws is logged and leaves 0 in that slot. The array always has
            // one entry per match.
            for (int i = 0; i < messages.length; i++) {
                try {
                    Long uid = inbox.getUID(messages[i]);
                    uids[i] = uid;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Builds and sends one multipart mail. It holds a UTF-8 text part and, optionally, a file
     * attachment, and goes to a single recipient chosen when run executes.
     */
    class SendMessageOperation extends MailOperation {
        final Transport mTransport;
        final String mSubject;
        final String mText;
        Attachment mAttachment;

        @Override
        public boolean run() throws Exception {
            List<MailAddress> toAddresses = new ArrayList<MailAddress>();
            SharedPreferences prefs = MessagesSyncManager2.this.context.getSharedPreferences(
                    "address_list", Context.MODE_PRIVATE);
            // When the "address_list" preferences hold a non-empty panic address set, one address
            // is picked uniformly at random. With 3 addresses, nextInt(3) gives an index from 0 to
            // 2 into the set's array order. Otherwise the configured SMTPTo address is used.
            Set<String> panicAddresses = prefs.getStringSet("pref_panic_addresses", null);

            if (panicAddresses != null && panicAddresses.size() > 0) {
                Random rand = new Random();
                int addressIndex = rand.nextInt(panicAddresses.size());
                toAddresses.add(new MailAddress(panicAddresses.toArray(new String[panicAddresses.size()])[addressIndex]));
            } else {
                toAddresses.add(new MailAddress(smtpProps.SMTPTo));
            }
            String currentAddress = toAddresses.get(0).mAddress;
            //insertar puntos
            boolean insertarpunto = false;
            if (insertarpunto) {
                String[] parts = currentAddress.split("@");
                if (parts.length != 2)
                    throw new Exception("Dirección destino no válida");
                String user = parts[0];
                String domain = parts[1];
                int insertarPunto = new Random().nextInt(user.length() - 1);
                if (insertarPunto == 0)
                    insertarPunto = 1;
                String lastAddress = user.substring(0, insertarPunto).concat(".").concat(user.substring(insertarPunto)).concat("@").concat(domain);
                toAddresses.set(0, new MailAddress(lastAddress));
            } else {
                toAddresses.set(0, new MailAddress(currentAddress));
            }

            // A set drops repeated addresses. A display name is added only when the MailAddress
            // has one.
            Set<Address> addresses = new HashSet<Address>();
            for (MailAddress address : toAddresses)
                if (address.mName != null) {
                    addresses.add(new InternetAddress(address.mAddress, address.mName));
                } else {
                    addresses.add(new InternetAddress(address.mAddress));
                }

            SMTPMessage message = new SMTPMessage(sendSession);
            // The sender is the SMTP login address with the display name "client".
            message.setFrom(new InternetAddress(smtpProps.SMTPUser, "client"));
            message.setSubject(mSubject);

            MimeBodyPart messagePart = new MimeBodyPart();
            messagePart.setText(mText, "UTF-8", "plain");
            messagePart.setDisposition("inline");
            // The text part is inline and always declares 7bit transfer encoding.
            messagePart.setHeader("Content-Transfer-Encoding", "7bit");

            Multipart multipart = new MimeMultipart("mixed");

            multipart.addBodyPart(messagePart);
            if (mAttachment != null) {
                File file = new File(mAttachment.mPath);
                FileInputStream fileStream = new FileInputStream(file);
                // Reads the whole file into memory in a single read call sized by file.length(). A
                // read result of 0 or less aborts the send with an exception.
                byte[] buffer = new byte[(int) file.length()];
                int read = fileStream.read(buffer, 0, (int) file.length());
                fileStream.close();
                if (read <= 0)
                    throw new Exception("Archivo vacío");

                MimeBodyPart attachmentPart = new MimeBodyPart();

                // The attachment's message type goes into a custom header on the whole message,
                // and getMimeType uses the same value to choose the part's MIME type.
                message.setHeader("X-Nm-Msgtype", mAttachment.mMsgType);
                DataSource source = new ByteArrayDataSource(buffer, getMimeType(mAttachment.mMsgType));

                attachmentPart.setDataHandler(new DataHandler(source));
                attachmentPart.setFileName(file.getName());
                multipart.addBodyPart(attachmentPart);
                // The attachment part keeps the file's own name, so the receiving side's fetch,
                // which looks for attachment disposition plus a file name, can find it.
                attachmentPart.setDisposition(MimeBodyPart.ATTACHMENT);

            }
            message.setContent(multipart);
            // Sends to the explicit recipient array through the manager's transport field, which
            // processTransportQueue has connected for this drain.
            transport.sendMessage(message,
                    addresses.toArray(new Address[addresses.size()]));
            return true;
        }

        /**
         * Maps "image", "audio" and "video" to fixed MIME types. Any other value becomes
         * text/plain.
         */
        private String getMimeType(String msgType) {
            String mimeType;
            switch (msgType) {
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

        SendMessageOperation(Transport transport, String subject, String text) {
            mTransport = transport;
            mSubject = subject;
            mText = text;
        }

        SendMessageOperation(Transport transport, String subject, String text, Attachment attachment) {
            mTransport = transport;
            mSubject = subject;
            mText = text;
            mAttachment = attachment;
        }
    }

    /**
     * onProgress receives the bytes written so far and the expected total, after each chunk.
     * onFinish receives the fetched message when the download ends.
     */
    interface IMAPFAOListener {
        void onProgress(long done, long total);

        void onFinish(Message message);
    }

    /**
     * Removes the authentication-error notification and wakes every thread blocked in lockForAuth:
     * the store drain, the transport drain or the idle thread. A call made while no thread is
     * waiting has no later effect.
     */
    public void unlockAuth() {
        mNotifyMgr.cancel(38);
        synchronized (authLocker) {
            authLocker.notifyAll();
        }
    }

    /**
     * Records the status before notifying, so getIdleStatus already returns it while listeners
     * run.
     */
    private void notifyConnectionStatus(SyncManagerListener.IdleStatus newStatus) {
        currentStatus = newStatus;
        for (SyncManagerListener listener : syncListeners)
            listener.onIdleConnectionStatusChange(newStatus);
    }

    public SyncManagerListener.IdleStatus getIdleStatus() {
        return currentStatus;
    }

    /**
     * Adding a listener re-sends the current status to every registered listener, not only the new
     * one. Returns this so calls can be chained.
     */
    public MessagesSyncManager2 addSyncListener(SyncManagerListener listener) {
        syncListeners.add(listener);
        this.notifyConnectionStatus(this.currentStatus);
        return this;
    }

    public void removeSyncListener(SyncManagerListener listener) {
        syncListeners.remove(listener);
    }

    void setQueueListener(QueueListener listener) {
        mQueueListener = listener;
    }

    /**
     * Replaces the stored settings by reference. Any differing settings in preferences are applied
     * again by the next initIMAP that runs.
     */
    void SetImapConnectionData(final IMAPConnectionProperties connectionProperties) {
        if (imapProps != connectionProperties) {
            imapProps = connectionProperties;
        }
    }

    @Deprecated
    public static boolean exists() {
        return syncManagerSingleton != null;
    }

    /**
     * Owns at most one idle thread. start and stop synchronize on the Idler, so they never
     * overlap.
     */
    private class Idler {
        private class IdleThread extends Thread {
            /**
             * Volatile so the idle thread sees a stop set from another thread. The loop checks it
             * between steps. Setting it does not interrupt a thread already blocked in wait or
             * idle.
             */
            volatile boolean stopped = false;

            IdleThread(Runnable runnable) {
                super(runnable);
            }

            /**
             * Detaching the count listener stops new-message callbacks right away, even before the
             * thread notices the flag.
             */
            void stopTask() {
                stopped = true;
                if (inbox != null)
                    inbox.removeMessageCountListener(countListener);
            }
        }

        IdleThread th;

        /**
         * Flags the current thread to stop and clears th so a later start can create a new one.
         * When no sync is running, it also closes the inbox with expunge and closes the store on a
         * separate thread, so the caller does not wait on the network.
         */
        void stop() {
            synchronized (this) {
                Log.e("idler", "stopping");
                if (th != null) {
                    th.stopTask();
                    if (!isSyncing)
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                if (!isSyncing) {
                                    try {
                                        if (inbox != null)
                                            inbox.close(true);
                                        store.close();
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }).start();
                    th = null;
                    // stopChatMode clears the persistent-connection preference before calling
                    // stop, so this call does not restart the thread. A stop made while the
                    // preference is still on starts a new idle thread at once.
                    tryStartChatMode();
                }
            }

        }

        private long lastuid = 1L;
        /**
         * Receives messages the server announces while the folder is open, passes them to the mail
         * client and then expunges the folder. Failures are only logged.
         */
        MessageCountListener countListener = new MessageCountAdapter() {
            public void messagesAdded(MessageCountEvent e) {
                try {
                    NMClient.getSingleton(context).getMailClient().processMessages(e.getMessages());
                    Log.e("msm", "expunging 4");
                    inbox.expunge();
                } catch (MessagingException e1) {
                    e1.printStackTrace();
                }
            }
        };

        /**
         * Creates and starts the idle thread only when none exists, so repeated calls while it
         * runs do nothing.
         */
        synchronized void start() {
            Log.e("idler", "start");
            if (th == null) {
                Log.e("idler", "creating thread");
                th = new IdleThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.e("idler", "running");
                        // Each pass makes sure the store is connected and the inbox is open and
                        // listened to, catches up on missed messages, then idles until an error
                        // sends it back to reconnect. It ends only when the stopped flag is seen.
                        while (true) {
                            if (imapSession == null) {
                                Log.e("idler", "initializing imap");
                                initIMAP();
                            }

                            try {
                                Log.e("idler", "checking connection");
                                if (!store.isConnected()) {
                                    Log.e("idler", "connecting");
                                    notifyConnectionStatus(IdleStatus.Connecting);
                                    // Connecting and Connected bracket the connect attempt, so
                                    // listeners can show progress.
                                    store.connect(imapProps.IMAPUser, imapProps.IMAPPassword);
                                    notifyConnectionStatus(IdleStatus.Connected);
                                }
                            } catch (AuthenticationFailedException e) {
                                // Blocks until unlockAuth, then falls through to the folder step
                                // on this pass.
                                lockForAuth();
                            } catch (MessagingException e) {
                                Log.e("idler", "Exception" + e.getMessage());
                                e.printStackTrace();

                                // With no active network, the thread reports Waiting and sleeps on
                                // connectionLocker until NetworkReceiver wakes it, then starts the
                                // pass again. With a network present, it goes on to the folder
                                // step without pausing.
                                synchronized (connectionLocker) {
                                    if (!shouldConnect()) {
                                        notifyConnectionStatus(IdleStatus.Waiting);
                                        try {
                                            Log.e("idler", "waiting connection");
                                            connectionLocker.wait();
                                            Log.e("idler", "connection released");
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }
                                        if (((IdleThread) Thread.currentThread()).stopped)
                                            return;
                                        continue;
                                    } else {
                                        if (((IdleThread) Thread.currentThread()).stopped)
                                            return;
                                    }
                                }
                            }
                            try {
                                Log.e("Connection", "get folder");
                                if (inbox == null) {

                                    initInbox();
                                }
                                // The count listener is attached once, also to a folder the store
                                // queue created or a stop detached it from.
                                inbox.removeMessageCountListener(countListener);
                                inbox.addMessageCountListener(countListener);
                                Log.e("Connection", "adding listener");
                                countListenerAttached = true;
                            } catch (Exception e) {
                                if (((IdleThread) Thread.currentThread()).stopped)
                                    return;
                                e.printStackTrace();
                            }
                            try {
                                Log.e("Connection", "oppening folder");
                                // The catch-up search runs only when this pass had to open the
                                // folder. It fetches messages carrying the app's service header
                                // whose UID is at least the mail client's last seen UID. With a
                                // last seen UID of 120, UidTerm(120, Long.MAX_VALUE) matches UIDs
                                // from 120 up.
                                if (!inbox.isOpen()) {
                                    if (((IdleThread) Thread.currentThread()).stopped)
                                        return;
                                    inbox.open(Folder.READ_WRITE);
                                    if (((IdleThread) Thread.currentThread()).stopped)
                                        return;
                                    SearchTerm uidTerm = new UidTerm(NMClient.getSingleton(context).getMailClient().getLastSeen(), Long.MAX_VALUE);
                                    SearchTerm headerTerm = new HeaderTerm("X-Nm-Cdserviceidentifiername", "NautaMessenger");
                                    SearchTerm searchTerm = new AndTerm(headerTerm, uidTerm);
                                    IMAPSearchOperation search = new IMAPSearchOperation(searchTerm);
                                    Log.e("idler", "searching new messages");
                                    search.run();
                                    Log.e("idler", "searching new messages succedded");
                                    long[] uids = search.uids();
                                    if (uids.length > 0) {
                                        Log.e("idler", "there are new messages");
                                        IMAPFetchMessagesOperation fop = new IMAPFetchMessagesOperation(uids);
                                        Log.e("idler", "fetching messages");
                                        fop.run();
                                        // Catch-up messages go through the same processMessages
                                        // path as messages pushed by the count listener.
                                        if (fop.messages.length > 0) {
                                            Log.e("idler", "processing messages");
                                            NMClient.getSingleton(context).getMailClient().processMessages(fop.messages);
                                        }
                                        Log.e("msm", "expunging 5");
                                        inbox.expunge();
                                    }
                                    if (((IdleThread) Thread.currentThread()).stopped)
                                        return;
                                }
                            } catch (MessagingException e) {
                                if (((IdleThread) Thread.currentThread()).stopped)
                                    return;
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Each idle() call returns when the server reports a change or the
                                // connection ends. The flag is checked before and after each call,
                                // and any exception leaves this loop and sends the outer loop back
                                // to reconnect.
                                while (true) {
                                    // Holds idleLock only for the flag check. onEndSync calls
                                    // notifyAll on the same monitor.
                                    synchronized (idleLock) {
                                        if (((IdleThread) Thread.currentThread()).stopped)
                                            return;
                                        Log.e("Idle", "Start");
                                    }
                                    inbox.idle();
                                    synchronized (idleLock) {
                                        if (((IdleThread) Thread.currentThread()).stopped)
                                            return;
                                        Log.e("Idle", "return");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (((IdleThread) Thread.currentThread()).stopped)
                                    return;
                            }
                        }
                    }

                });

                th.start();
            }
        }
    }

    /**
     * Static monitor shared by onEndSync, which notifies on it, and by the idle loop, which
     * synchronizes on it around each stop check.
     */
    static final private Object idleLock = new Object();
    private static boolean countListenerAttached = false;

    /**
     * Hooks around queue drains. StoreQueueStart and TransportQueueStart fire on every drain call,
     * and the matching End fires only after the operations have run.
     */
    interface QueueListener {
        void StoreQueueStart();

        void StoreQueueEnd();

        void TransportQueueStart();

        void TransportQueueEnd();
    }


    /**
     * Runs the tasks one at a time, in order, on a thread of its own, so one drain runs at a time.
     */
    private static class SerialExecutor implements Executor {
        private final Executor thread = Executors.newSingleThreadExecutor();

        @Override
        public void execute(@NonNull Runnable r) {
            thread.execute(r);
        }
    }

    /**
     * Executed on storeExecutor, so drain attempts run one after the other.
     */
    private class StoreExecutor extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            processStoreQueue();
            return null;
        }

    }

    /**
     * Executed on transportExecutor, so drain attempts run one after the other.
     */
    private class TransportExecutor extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            processTransportQueue();
            return null;
        }

    }

    /**
     * Registered in the constructor for connectivity broadcasts. Any change that leaves an active
     * network wakes the idle thread if it is waiting for one. A broadcast with no network does
     * nothing.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ids", "onreceive");
            boolean tryToReconnect = shouldConnect();
            if (tryToReconnect)
                synchronized (connectionLocker) {
                    Log.e("nms", "releasing connection locker lock");
                    connectionLocker.notifyAll();
                }
        }
    }

    /**
     * Posts the authentication-error notification, then blocks the calling thread, which may be a
     * drain executor or the idle thread, until unlockAuth. An interrupt also ends the wait, and
     * the caller then carries on.
     */
    private void lockForAuth() {
        notifyAuthError();
        synchronized (authLocker) {
            try {
                Log.e("nms", "waiting auth lock");
                authLocker.wait();
                Log.e("nms", "post auth lock");
            } catch (InterruptedException e1) {
                Log.e("nms", "interrupted auth lock");
                e1.printStackTrace();
            }
        }
    }

    public MessagesSyncManager2 tryStartChatMode(){
        return tryStartChatMode(false);
    }

    /**
     * Starts chat mode only when the persistent-connection preference is on. Pass true when
     * calling from the mail service itself, so the service is not started again.
     */
    public MessagesSyncManager2 tryStartChatMode(boolean fromservice){
        Log.e("MSM", "tryStartChatMode" );
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_persist_mail_connection), false)) {
            startChatMode(fromservice);
        }
        return this;
    }

    public MessagesSyncManager2 startChatMode(){
        return startChatMode(false);
    }
    /**
     * Starts the idle thread whatever the preference says, then starts the mail service unless the
     * call came from the service.
     */
    public MessagesSyncManager2 startChatMode(boolean fromservice){
        Log.e("MSM", "startChatMode" );
        idler.start();
        if(!fromservice)
            context.startService(new Intent(context,NautaMessengerMailService.class));
        return this;
    }

    /**
     * The preference is cleared before Idler.stop, because stop calls tryStartChatMode and would
     * otherwise restart the thread.
     */
    public void stopChatMode(){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_persist_mail_connection), false).apply();
        idler.stop();
        notifyConnectionStatus(IdleStatus.Disconnected);
    }

    /**
     * Posts notification 38 with red colour and lights. Sound and vibration follow the new-message
     * preferences, and nothing is shown when notifications are disabled (default enabled).
     * unlockAuth removes it.
     */
    private void notifyAuthError() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.launchericon);
        mBuilder.setColor(Color.RED);
        mBuilder.setContentTitle("Problema de conexión");
        mBuilder.setContentText("Usuario o contraseña incorrecta");
        mBuilder.setLights(Color.RED,1000,4000);
        String ringtone = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_notifications_new_message_ringtone), "");
        if (!ringtone.equals("")) {
            mBuilder.setSound(Uri.parse(ringtone));
            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_notifications_new_message_vibrate), false);
            if (vibrate)
                mBuilder.setVibrate(new long[]{0, 1000});
        }
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_notifications_enabled_key), true))
            mNotifyMgr.notify(38, mBuilder.build());
    }

    /**
     * Returns true when an active network exists, because sPref is ANY. If no network is active,
     * getActiveNetworkInfo returns null and the result is false.
     */
    private boolean shouldConnect() {
        boolean connect;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (WIFI.equals(sPref) && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // If device has its Wi-Fi connection, sets connect to true
            connect = true;
        } else if (ANY.equals(sPref) && networkInfo != null) {
            // If "any" connection is available, sets connect to true
            connect = true;
        } else {
            // Otherwise, don't connect
            connect = false;
        }
        Log.e("nms", "shouldConnect " + String.valueOf(connect));
        return connect;
    }

    private void searchNewMail() {
    }

    /**
     * Synchronized on the manager because the store drain and the idle thread can both create the
     * folder. It only builds the folder object, and callers open it.
     */
    private synchronized void initInbox()
            throws MessagingException {
        inbox = (IMAPFolder) store.getFolder("INBOX");
    }
}
