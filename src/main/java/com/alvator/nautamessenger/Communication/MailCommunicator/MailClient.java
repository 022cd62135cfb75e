/*
 * Carries the app's request and response protocol over e-mail: requests are turned into JSON with
 * Gson and sent over SMTP, and replies are found on the IMAP server by a service header plus
 * either a request UUID or UIDs from the last seen one upward. Each public entry point checks
 * whether mobile data is auto-managed; if it is and the device is offline, it tries to switch data
 * on and queues a reflective call to the matching private ...Internal method, which
 * NetworkReceiver replays once connectivity returns. All mail work is handed as operations with
 * callbacks to the shared MessagesSyncManager, whose queue start and end callbacks drive the busy
 * flags that decide when endQueue may switch data off again. The next IMAP UID to read lives in
 * lastUid and is persisted under "last_seen" in the default shared preferences.
 */
package com.alvator.nautamessenger.Communication.MailCommunicator;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.alvator.nautamessenger.DownloadCommunicationListener;
import com.alvator.nautamessenger.NMUtils;
import com.alvator.nautamessenger.R;
import com.alvator.nautamessenger.SyncManagerListener;
import com.google.gson.Gson;
import com.sun.mail.imap.IMAPFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.AndTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.UidTerm;

/**
 * Clase MailClient
 * Representa la implementacion de un manejador de correo capaz de manejar peticiones y
 * respuestas a traves de correo.
 */
public class MailClient {
    /**
     * Read once in the constructor from "user_auth", empty when absent; processMessages only reads
     * each message's UUID header while this is empty.
     */
    String auth_token;

    //CONSTANTES
    private static final String COMMAND_SU = "su";
    /**
     * Shell lines written to the su process's standard input; the trailing newline is what makes
     * the shell run them.
     */
    private static final String COMMAND_L_ON = "svc data enable\n ";
    private static final String COMMAND_L_OFF = "svc data disable\n ";

    /**
     * Lowest UID that searchNewMessages asks for; after a message with UID 41 is handled it
     * becomes 42. Starts at 1, the lowest valid IMAP UID.
     */
    private long lastUid=1;
    /**
     * Reset at the start of every sync; holds only the most recent processing error, because each
     * new one overwrites it.
     */
    String lastFetchError=null;
    /**
     * Count of parsed responses whose action is ACTION_GET_MESSAGES in the current sync, reported
     * through onEndSync.
     */
    int newMessage=0;
    /**
     * Calls deferred while offline, added by shouldEnqueueExecution and drained first-in first-out
     * by processQueue.
     */
    private final Queue<MailRequest> q = new LinkedList<>();
    /**
     * Main-looper handler used for every delayed runnable here: the queue replay, closing su and
     * the endQueue check, each run 2000 ms later.
     */
    private final Handler toastHandler;
    /**
     * Created and registered for connectivity broadcasts at most once, the first time a call is
     * queued while offline.
     */
    private NetworkReceiver receiver;

    /**
     * UID to listener map kept by registerResponseArrivedListener and
     * unregisterResponseArrivedListener.
     */
    private HashMap<Long, ResponseArrivedListener> waitingUids;
    MessagesSyncManager syncManager;

    /**
     * Set true between the sync manager's transport queue start and end callbacks; endQueue needs
     * both flags false.
     */
    private boolean transportBusy;
    private boolean storeBusy;

    /**
     * Text read from su's error stream by SudoErrorCheckerTask; stays empty until something is
     * read.
     */
    private String errorString ="";
    private final Context context;

    /**
     * Keeps the application context so the client does not hold the one passed in, and loads
     * lastUid before any search can use it.
     */
    public MailClient(Context appContext) {
        waitingUids = new HashMap<>();
        this.context= appContext.getApplicationContext();
        loadLastSeen(context);
        auth_token = PreferenceManager.getDefaultSharedPreferences(context).getString("user_auth","");
        Looper l=Looper.getMainLooper();
        toastHandler = new Handler(l);
        syncManager = MessagesSyncManager.getSingleton(appContext);
        // Start callbacks raise a busy flag; end callbacks clear it and call endQueue, which
        // checks both flags again 2 s later, so data is only switched off when neither the
        // transport nor the store queue is running.
        syncManager.setQueueListener(new MessagesSyncManager.QueueListener() {
                                         @Override
                                         public void TransportQueueStart() {
                                             transportBusy = true;
                                         }

                                         @Override
                                         public void TransportQueueEnd() {
                                             transportBusy = false;
                                             endQueue();
                                         }

                                         @Override
                                         public void StoreQueueStart() {
                                             storeBusy = true;
                                         }

                                         @Override
                                         public void StoreQueueEnd() {
                                             storeBusy = false;
                                             endQueue();
                                         }
                                     }
        );
    }
    /**
     * Passes the IMAP settings straight to the sync manager; they must be set before any search or
     * fetch runs.
     */
    public void setImapConnectionData(IMAPConnectionProperties connectionPropertyes) {
        syncManager.SetImapConnectionData(connectionPropertyes);
    }

    /**
     * Bundles the SMTP fields into one SMTPConnectionProperties for the sync manager.
     */
    public void setSmtpConnectionData(String from, String to, String username, String password,
                                      String hostname, Integer port, Boolean ssl) {
        syncManager.setSmtpConnectionData(new SMTPConnectionProperties(from,to,username,password,
                hostname,port,ssl));
    }
    /**
     * metodo checkResponse
     * Busca una respuesta en el servidor de correo con un UUID de referencia pedido por un cliente anterior.
     * @param UUID
     *              UUID a buscar en el servidor de correos.
     */
    public void checkResponse(String UUID,CommunicatorListener listener) {
        // Looks up the reply without moving the stored last seen UID.
        checkResponse(UUID, listener, false);
    }

    /**
     * Runs at once when auto-management is off, or when shouldEnqueueExecution did not queue
     * (already online, enabling data failed, or the method lookup failed). The Object[] and
     * Class[] must match checkResponseInternal's parameters exactly, since the queued call is
     * found with getDeclaredMethod by name and types.
     */
    public void checkResponse(String UUID, CommunicatorListener listener,boolean set_last_seen) {
        if (autoConnect()==false || !shouldEnqueueExecution("checkResponseInternal",
                new Object[]{UUID, listener, set_last_seen},
                new Class<?>[]{String.class, CommunicatorListener.class, boolean.class})) {
            checkResponseInternal(UUID, listener, set_last_seen);
        }
    }

    /**
     * Searches for messages that carry both the service header and the given UUID header, then
     * fetches only the first match and parses its whole body as one JSON response.
     */
    private void checkResponseInternal(final String uuid, final CommunicatorListener listener, final boolean set_last_seen) {
        SearchTerm e1 = new HeaderTerm("X-Nm-Cdserviceidentifiername","NautaMessenger");
        SearchTerm e2 = new HeaderTerm("X-Nm-Nautamessengeruuid", uuid);
        SearchTerm exp = new AndTerm(e1, e2);

        final MessagesSyncManager.IMAPSearchOperation op = syncManager.searchOperation(exp);
        syncManager.startOperation(op, new BasicOperationListener() {
            @Override
            public void onSuccess(boolean cancelled) {
                // An empty search is reported as onMessageReceived with a null response, meaning
                // no reply has arrived yet for this UUID.
                if (op.uids().length<=0) {
                    listener.onMessageReceived(context, null, uuid);
                    return;
                }

                // Only the first matching UID is fetched; any further messages with the same UUID
                // are left on the server.
                final MessagesSyncManager.IMAPFetchMessagesOperation fetchMessagesOp = syncManager.fetchMessagesByUIDOperation(new long[]{op.uids()[0]});

                fetchMessagesOp.setFetchListener(new MessagesSyncManager.IMAPFOPListener() {
                    @Override
                    public void onNewMessage(Message mes, IMAPFolder folder) {
                        try {
                            Log.e("mc", "deleting message 0");
                            // The message is flagged deleted before its body is parsed, so a reply
                            // that fails to parse is flagged too.
                            mes.setFlag(Flags.Flag.DELETED, true);
                            Gson gson = new Gson();
                            String res = mes.getContent().toString();
                            MessengerResponse resp = gson.fromJson(res, MessengerResponse.class);

                            //actualizamos el lastSeen
                            if (set_last_seen) {
                                // With set_last_seen, a reply at UID 57 moves the next new-mail
                                // search to start at 58.
                                lastUid=((IMAPFolder) mes.getFolder()).getUID(mes)+1;
                                saveLastSeen(lastUid);
                            }
                            if (resp.success) {
                                // The reply's UID is added as "messageid" so a later
                                // downloadAttachment can ask for this message.
                                resp.parameters.put("messageid", String.valueOf(((IMAPFolder) mes.getFolder()).getUID(mes)));
                                listener.onMessageReceived(context, resp, uuid);
                            } else {
                                listener.onErrorMessageReceived(resp);
                            }
                        } catch (Exception e) {
                            // Any exception while reading, parsing or calling the listener becomes
                            // a communication error with a null first argument.
                            listener.onCommunicationError(null, e.getMessage());
                        }
                    }});

                syncManager.startOperation(fetchMessagesOp, new BasicOperationListener() {
                    @Override
                    public void onSuccess(boolean cancelled) {
                        // If the fetch yields no messages, the listener gets a null response, the
                        // same as for an empty search.
                        Message[] messages = fetchMessagesOp.messages();
                        if (messages.length<1)
                            listener.onMessageReceived(context,null,uuid);

                    }

                    @Override
                    public void onFail(Exception e) {
                        listener.onCommunicationError(null,e.getMessage());
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                listener.onCommunicationError(null,e.getMessage());
            }
        });
    }

    /**
     * Returns the in-memory value, which saveLastSeen does not change.
     */
    public long getLastSeen() {
        return lastUid;
    }
    void loadLastSeen(Context context) {
        // Defaults to 1 when nothing has been stored yet.
        lastUid = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_seen", 1L);
        Log.e("loaduidmc", String.valueOf(lastUid));

    }
    /**
     * The parameter shadows the field, so only the stored preference changes here; a value of 0 is
     * stored as 1.
     */
    public void saveLastSeen(long lastUid) {
        Log.e("saveuidmc",String.valueOf(lastUid));
        long l = lastUid == 0 ? 1 : lastUid;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_seen", l).apply();
    }

    /**
     * metodo getNewMail
     * Obtiene los nuevos emails disponibles en el servidor
     */
    public void getNewMail(SyncManagerListener retrievalListener) {
        // Same enqueue rule as checkResponse; the arrays must match getNewMailInternal's single
        // SyncManagerListener parameter.
        if (autoConnect()==false || !shouldEnqueueExecution("getNewMailInternal",
                new Object[]{retrievalListener}, new Class<?>[]{SyncManagerListener.class})) {
            getNewMailInternal(retrievalListener);
        }
    }

    private void getNewMailInternal(final SyncManagerListener retrievalListener) {
        // onStartSync always comes first; every path below ends with exactly one onEndSync when a
        // listener is given.
        retrievalListener.onStartSync();
        searchNewMessages(retrievalListener);
    }

    /**
     * Searches for service messages from lastUid upward and hands any found UIDs to
     * fetchMessagesByUids; the listener may be null.
     */
    private void searchNewMessages(@Nullable final SyncManagerListener retrievalListener) {
        // each sync reports its own error and count
        lastFetchError = null;
        newMessage = 0;
        SearchTerm e1 = new HeaderTerm("X-Nm-Cdserviceidentifiername","NautaMessenger");
        // Range from lastUid to Long.MAX_VALUE, so every UID at or above the last seen value
        // matches.
        SearchTerm e2 = new UidTerm(lastUid,Long.MAX_VALUE);
        // Mensajes del servicio a partir del ultimo uid visto
        final SearchTerm searchTerm = new AndTerm(e1,e2);
        final MessagesSyncManager.IMAPSearchOperation op = syncManager.searchOperation(searchTerm);
        syncManager.startOperation(op, new BasicOperationListener() {
            @Override
            public void onSuccess(boolean cancelled) {

                final long[] uids=op.uids();
                // Nothing new gives onEndSync(null, 0, 0).
                if (uids.length<=0) {
                    if (retrievalListener != null) {
                        retrievalListener.onEndSync(null, 0, 0);
                    }
                    return;
                }

                fetchMessagesByUids(uids, retrievalListener);

            }

            @Override
            public void onFail(Exception e) {
                // The error text is the exception message followed by one stack frame per line;
                // newMessage is still 0 here because it was reset above.
                String el = "";
                for (StackTraceElement element : e.getStackTrace())
                    el+=element.toString()+"\n";

                if (retrievalListener != null) {
                    retrievalListener.onEndSync(e.getMessage()+"\n"+el, newMessage, 0);
                }
            }
        });

    }

    /**
     * Each fetched message is processed on its own and the folder is expunged right after, so
     * messages flagged deleted in processMessages are removed at once.
     */
    private void fetchMessagesByUids(final long[] uids, @Nullable final SyncManagerListener retrievalListener) {

        final MessagesSyncManager.IMAPFetchMessagesOperation
                fetchMessagesOp = syncManager.fetchMessagesByUIDOperation(uids);
        fetchMessagesOp.setFetchListener(new MessagesSyncManager.IMAPFOPListener() {

            @Override
            public void onNewMessage(Message mes, IMAPFolder folder) {
                try {
                    processMessages(new Message[]{mes});
                    folder.expunge();
                }
                catch (Exception e) {
                    // Per-message errors go to the MessageHandler singleton, not to the retrieval
                    // listener, and the fetch goes on with the next message.
                    MessageHandler.getSingleton(context).onCommunicationError(null,e.getMessage());
                }
            }
        });
        syncManager.startOperation(fetchMessagesOp, new BasicOperationListener() {
            @Override
            public void onSuccess(boolean cancelled) {
                if (retrievalListener != null) {
                    // Reports the last error, the new-message count and how many UIDs were
                    // fetched; for example 5 UIDs with 2 ACTION_GET_MESSAGES responses gives
                    // (null, 2, 5).
                    retrievalListener.onEndSync(lastFetchError,newMessage, uids.length);
                }
            }

            @Override
            public void onFail(Exception e) {
                String el = "";
                for (StackTraceElement element : e.getStackTrace())
                    el+=element.toString()+"\n";

                if (retrievalListener != null) {
                    retrievalListener.onEndSync(e.getMessage() + "\n" + el, newMessage, uids.length);
                }
            }
        });

    }


    /**
     * Each message goes through these filters in order: a different service header value skips it
     * untouched; a NewContacts message with a foreign sync UUID is flagged deleted; a multipart
     * body whose first part is not inline or undisposed is flagged deleted. The rest are parsed,
     * dispatched to MessageHandler and move lastUid forward.
     */
    public void processMessages(Message[] mess) throws MessagingException {

        for (Message mes : mess) {
            try {
                String[] h = mes.getHeader("X-Nm-Cdserviceidentifiername");
                //si tiene la cabecera del servicio pero con otro valor lo ignoramos
                if (h != null && h.length > 0 && !h[0].equals("NautaMessenger")){
                    continue;

                }
            } catch (MessagingException e) {
                e.printStackTrace();
            }

            String msgType = null;
            try {
                String[] h = mes.getHeader("X-Nm-Nautamessengermessagetype");
                if (h != null && h.length>0) {
                    msgType = h[0];
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            }

            // Stays null when an auth token is set, so "msguid" is then put as null.
            String nmuid=null;

            //si no tenemos auth_token pone el uuid por defecto
            if (auth_token.equals("")) {
                try {
                    String[] h = mes.getHeader("X-Nm-Nautamessengeruuid");
                    if (h != null && h.length>0) {
                        nmuid = h[0];
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
            //SINCRONIZACION DE CONTACTOS
            if (msgType!=null && msgType.equals("NewContacts")) {
                // Empty when no contact sync is stored.
                String syncId = PreferenceManager.getDefaultSharedPreferences(context).getString("synccontactsuuid","");
                String syncUid = null;
                try {
                    String[] h = mes.getHeader("X-Nm-Nautamessengeruuid");
                    if (h != null && h.length>0) {
                        syncUid = h[0];
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                // si tiene uuid y no es el de la sincronizacion actual eliminamos el mensaje
                if (syncUid != null && syncUid.equals(syncId)==false) {
                    Log.e("mc", "deleting message 2");
                    mes.setFlag(Flags.Flag.DELETED, true);
                    continue;
                }
            }
            Object content;
            try {
                content=mes.getContent();
                if (content instanceof Multipart) {
                    Multipart mp = (Multipart) content;
                    // Only the first body part is read as the JSON text; later parts are only
                    // looked at for attachments below.
                    BodyPart clearTextPart = mp.getBodyPart(0);

                    if ("inline".equalsIgnoreCase(clearTextPart.getDisposition()) ||
                            clearTextPart.getDisposition() == null) {
                        String result = clearTextPart.getContent().toString();
                        content = result;
                    } else {
                        Log.e("mc", "deleting message 3");
                        mes.setFlag(Flags.Flag.DELETED, true);
                        continue;
                    }
                } else {
                    content=content.toString();
                }
                Gson gson = new Gson();
                String res =  (String) content;
                String[] lines =  res.split("\n");
                // The first non-empty line is parsed: a body "\n{json}\n" splits into "",
                // "{json}", "" and gives "{json}". If every line is empty, res keeps the whole
                // text.
                for( String l: lines){if(!l.equals("")){res=l;break;}};
                MessengerResponse resp = gson.fromJson(res, MessengerResponse.class);
                resp.parameters.put("msguid", nmuid);
                // Counted before success is checked, so failed ACTION_GET_MESSAGES responses count
                // as new messages too.
                if (resp.action == RequestActions.RequestAction.ACTION_GET_MESSAGES) newMessage++;
                if (resp.success) {

                    String contentType = mes.getContentType();
                    // Multipart messages stay on the server so the attachment can be fetched later
                    // by UID; downloadAttachment flags them deleted once downloaded.
                    if (contentType.contains("multipart")) {

                        Multipart multiPart = (Multipart) mes.getContent();
                        for (int j = 0; j < multiPart.getCount(); j++) {
                            MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(j);


                            // Keys are overwritten on each attachment part, so with several
                            // attachments the last one's content ID is kept.
                            if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                                resp.parameters.put("messageid", String.valueOf(((IMAPFolder) mes.getFolder()).getUID(mes)));
                                resp.parameters.put("partid", part.getContentID());
                            }
                        }
                    } else {
                        // A plain message has nothing left to fetch, so it is flagged deleted
                        // straight away and the following expunge removes it.
                        Log.e("mc", "deleting message 4");
                        mes.setFlag(Flags.Flag.DELETED, true);

                    }
                    // The message's IMAP UID is passed as the third argument.
                    MessageHandler.getSingleton(context).onMessageReceived(context, resp,String.valueOf(((IMAPFolder) mes.getFolder()).getUID(mes)));
                } else {
                    MessageHandler.getSingleton(context).onErrorMessageReceived(resp);
                }
                // Moves only after a message is handled without exception; when a batch has
                // several messages, the last one handled sets the stored value.
                lastUid=((IMAPFolder)mes.getFolder()).getUID(mes)+1;
                saveLastSeen(lastUid);


            } catch (Exception e) {
                // Overwrites any earlier error in this batch, so only the last one reaches
                // onEndSync.
                lastFetchError=e.getMessage()+"\n"+java.util.Arrays.toString(e.getStackTrace());
            }
        }
        Log.e("mc", "end processing new messages");

    }


    /**
     * metodo downloadAttachment
     * descarga un attachment determinado
     * @param cListener
     *                  listener de la respuesta
     */
    public void downloadAttachment(String type, long messageId, DownloadCommunicationListener cListener, long expectedSize) {
        // expectedSize comes before cListener in the arrays because they must match
        // downloadAttachmentInternal's parameter order, not this method's.
        if (!autoConnect() || !shouldEnqueueExecution("downloadAttachmentInternal",
                new Object[]{type, messageId, expectedSize, cListener},
                new Class<?>[]{String.class, long.class, long.class, DownloadCommunicationListener.class})) {
            downloadAttachmentInternal(type, messageId, expectedSize, cListener);
        }
    }
    private void downloadAttachmentInternal(final String type, long messageId, long expectedSize, final DownloadCommunicationListener cListener) {

        // Builds the target path as the type's directory plus "DOWN_", a yyyyMMdd_HHmmssSSS
        // timestamp and the extension; any type other than image, video or audio leaves the path
        // empty.
        String mFilePath="";
        switch (type) {
            case "image":
                mFilePath = NMUtils.getImagesDir()+"DOWN_".concat(new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                        Locale.US).format(new Date()).concat(".jpg"));
                break;
            case "video":
                mFilePath = NMUtils.getVideoDir()+"DOWN_"+(new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                        Locale.US).format(new Date()).concat(".3gp"));
                break;
            case "audio":
                mFilePath = NMUtils.getAudioDir()+"DOWN_"+(new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                        Locale.US).format(new Date()).concat(".mp3"));
                break;
        }


        // A cancelled download returns before any operation is created or any callback is sent.
        if (cListener.isCancelled())
            return;
        final MessagesSyncManager.IMAPFetchAttachmentOperation
                fco = syncManager.fetchAttachmentOperation(messageId,mFilePath, expectedSize);

        // The listener gets the operation before it starts.
        cListener.setFetchAttachmentOperation(fco);
        fco.setFetchListener(new MessagesSyncManager.IMAPFAOListener() {
            @Override
            public void onProgress(long amount, long total ) {

                // Progress is in units of 360: a total of 0 sends 180; amount 50 of total 200
                // gives 50*360/200 = 90. A value of exactly 360 is held back because onSuccess
                // sends 360 together with the file path.
                if (total == 0) cListener.onTransferProgress(null, 180, null);
                else {
                    long progress = (total - (total-amount))*360/total;
                    if (progress!=360)
                        cListener.onTransferProgress(null, progress, null);
                }
            }

            @Override
            public void onFinish(Message message) {
                //borramos el mensaje una vez descargado
                try {
                    Log.e("mc", "deleting message 5");
                    // Flags the downloaded message deleted here; onSuccess flags it again through
                    // fco.getMessage.
                    message.setFlag(Flags.Flag.DELETED, true);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        });
        final String finalMFilePath = mFilePath;
        syncManager.startOperation(fco,new BasicOperationListener() {
            @Override
            public void onSuccess(boolean cancelled) {
                // A cancelled operation sends no final progress and leaves the message unflagged
                // by this callback.
                if (!cancelled) {
                    if (type.equals("video")) {
                        // Only videos are handed to the media scanner.
                        MediaScannerConnection.scanFile(context,new String[]{finalMFilePath}, null, null);
                    }
                    // Progress 360 with a non-null path tells the listener the file is complete.
                    cListener.onTransferProgress(null,360, finalMFilePath);
                    Message mes=fco.getMessage();
                    if (mes!=null) {
                        try {
                            Log.e("mc", "deleting message 6");
                            //borramos el mensaje una vez descargado
                            mes.setFlag(Flags.Flag.DELETED, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                e.getMessage();
                cListener.onCommunicationError(null, e.getMessage());
            }
        });

    }

    /**
     * metodo sendRequest
     * Envia una request a traves del servidor de correo.
     * @param uuid
     *             UUID de la aplicacion para asignarle como respuesta.
     */
    public void sendRequest(MessengerRequest request,CommunicatorListener listener,String uuid) {
        // The arrays must match sendRequestInternal's parameters exactly for the queued reflective
        // call.
        if (autoConnect()==false || !shouldEnqueueExecution("sendRequestInternal",
                new Object[]{request,listener,uuid},
                new Class<?>[]{MessengerRequest.class,CommunicatorListener.class,String.class})) {
            sendRequestInternal(request,listener,uuid);
        }
    }
    /**
     * A send-message request with a "mail" parameter skips the service and goes straight to that
     * address as a ready-made response; otherwise the request itself is serialized and sent.
     */
    private void sendRequestInternal(MessengerRequest request, final CommunicatorListener listener, String uuid) {
        Attachment att = null;
        if (request.Action==RequestActions.RequestAction.ACTION_SEND_MESSAGE) {
            if (request.parameters.get("mail")!=null) {
                MessengerResponse response = new MessengerResponse(true,0,"",request.parameters,
                        RequestActions.RequestAction.ACTION_GET_MESSAGES);
                sendDirectMessage(response,listener,uuid);
                return;
            }
            String msgType=request.parameters.get("msgtype");
            // A send-message request without "mail" needs "msgtype"; any type other than "text"
            // attaches the file whose path is in "body".
            if(!msgType.equals("text")) {
                String path=request.parameters.get("body");
                att = new Attachment(path,msgType);
            }
        }

        // A null UUID gets a fresh random one, and the same value is reported back through both
        // listener callbacks.
        final String finalUuid = uuid != null ? uuid: UUID.randomUUID().toString();
        Gson gson = new Gson();
        String data=gson.toJson(request);

        MessagesSyncManager.SendMessageOperation smtpOperation;
        if (att==null)
            smtpOperation = syncManager.sendOperation(finalUuid, data);
        else
            smtpOperation = syncManager.sendOperation(finalUuid, data, att);

        syncManager.startOperation(smtpOperation, new BasicOperationListener() {
            @Override
            public void onSuccess(boolean cancelled) {
                listener.onMessageSent(finalUuid);
            }

            @Override
            public void onFail(Exception e) {
                // Authentication failures get a fixed Spanish wrong-credentials text; other
                // failures pass on the exception message.
                if (e instanceof AuthenticationFailedException)
                    listener.onMessageSendError(finalUuid, "Usuario o contraseña incorrectos.");
                else
                    listener.onMessageSendError(finalUuid, e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Rewrites the parameters so the recipient sees an incoming message: with phone "A", to "B"
     * and body "hi" it ends up with from "A", phone "B", preview "hi", r_type "0", an empty
     * timestamp and no body. The remap must run first, because the attachment path below is read
     * from "preview".
     */
    private void sendDirectMessage(MessengerResponse directMessage, final CommunicatorListener listener, String uuid ) {
        final String finalUuid = uuid != null ? uuid: UUID.randomUUID().toString();
        Gson gson = new Gson();
        Attachment att = null;
        //Puesto que es un mensaje directo, las partes 'mail' y 'body' pudieran no estar presentes
        String mail = directMessage.parameters.get("mail");
        if (mail!=null) {
            directMessage.parameters.put("r_type","0");
            directMessage.parameters.put("from",directMessage.parameters.get("phone"));
            directMessage.parameters.put("timestamp","");
            directMessage.parameters.put("phone", directMessage.parameters.get("to"));
            directMessage.parameters.put("preview", directMessage.parameters.get("body"));
            directMessage.parameters.remove("body");
        }
        if(directMessage.action== RequestActions.RequestAction.ACTION_GET_MESSAGES) {
            String msgType=directMessage.parameters.get("msgtype");
            if(!msgType.equals("text")) {
                att = new Attachment(directMessage.parameters.get("preview"),msgType);
                // File.length is 0 for a missing file, so "filesize" would then be "0".
                long attLenght= new File(att.mPath).length();
                directMessage.parameters.put("filesize", String.valueOf(attLenght));
            }

        }

        String data=gson.toJson(directMessage);

        MessagesSyncManager.SendMessageOperation smtpOperation;
        if (att == null) {
            // When "mail" was given, "phone" already holds the value copied from "to" at this
            // point.
            smtpOperation = syncManager.sendOperation("Nuevo mensaje de " + directMessage.parameters.get("phone"), data);
        }
        else {
            smtpOperation = syncManager.sendOperation("Nuevo mensaje de " + directMessage.parameters.get("phone"), data, att);
        }

        // The service and message-type headers let the receiving client's search and
        // processMessages accept this mail.
        if (mail!=null) {
            Map<String,String> headers = new HashMap<>();
            headers.put("X-Nm-Cdserviceidentifiername","NautaMessenger");
            headers.put("X-Nm-Nautamessengermessagetype","NewMessage");
            headers.put("X-Nm-Nautamesengermessagefrom", directMessage.parameters.get("phone"));

            smtpOperation.setMainDestAddress(mail);
            smtpOperation.setExtraHeaders(headers);
        }
        syncManager.startOperation(smtpOperation, new BasicOperationListener() {
            @Override
            public void onSuccess(boolean cancelled) {
                listener.onMessageSent(finalUuid);
            }

            @Override
            public void onFail(Exception e) {
                if (e instanceof AuthenticationFailedException)
                    listener.onMessageSendError(finalUuid, "Usuario o contraseña incorrectos.");
                else
                    listener.onMessageSendError(finalUuid, e.getMessage());
                e.printStackTrace();
            }
        });
    }


    /**
     * Método autoConnect
     * Indica si se debe hacer el manejo automático de la conexión mobile
     * @return true si se debe manejar la conexión automaticamente, false en otro caso.
     */
    private boolean autoConnect(){
        // With no context, or no stored preference, auto-management counts as on.
        boolean shouldAutoConnect = context == null ? true : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_auto_manage_mobile_data), true);
        return shouldAutoConnect;
    }


    /**
     * Método isOnline
     * @return true si esta online, false en otro caso
     */
    private Boolean isOnline(Context context) {
        if (context == null)
            context = this.context;
        if (context == null)
            return true;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        return false;
    }

    /**
     * Shows the waiting notification first when enabling. Below Lollipop it tries the hidden
     * setMobileDataEnabled through reflection; if that fails, or on newer versions, it falls back
     * to a root shell, but only when the root preference is on. Returns true once a method has
     * been tried, not once data is confirmed on.
     */
    private boolean enableMobileData(final Context context, boolean enable) {
        if (context == null)
            return false;
        if (enable)
            notifyConnecting(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Reaches the private mService field of ConnectivityManager and calls its
                // setMobileDataEnabled(boolean) directly.
                final Class conmanClass = Class.forName(conman.getClass().getName());
                final Field mService = conmanClass.getDeclaredField("mService");
                mService.setAccessible(true);
                final Object iConnectivityManager = mService.get(conman);
                final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);

                setMobileDataEnabledMethod.invoke(iConnectivityManager, enable);
                return true;
            } catch (Exception e) {
                /* unable to change data state on device for some reason,
                    fall back to rooted commands */
                e.printStackTrace();
            }
        }
        // Without the root preference the notification is cancelled and false is returned, so
        // callers run the request at once.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_auto_manage_mobile_data_with_root),false) == false) {
            notifyConnecting(false);
            return false;
        }
        try {
            final String command;
            if (enable)
                command = COMMAND_L_ON;
            else
                command = COMMAND_L_OFF;
            try {
                final DataOutputStream outputStream;
                final InputStream errorStream;
                final Process su;
                // Fails with IOException on devices without su, which returns false below.
                su = Runtime.getRuntime().exec(COMMAND_SU);
                outputStream = new DataOutputStream(su.getOutputStream());
                errorStream = su.getErrorStream();
                // The error reader starts before the command is written so it is already waiting
                // when su reports a failure.
                final AsyncTask errorCheckerTask = new SudoErrorCheckerTask(errorStream).execute();
                outputStream.writeBytes(command);
                outputStream.flush();
                // 2 s later the error reader is cancelled whatever it has read.
                toastHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!errorString.equals(""))
                                        outputStream.writeBytes("exit\n");
                                    outputStream.flush();
                                    Log.e("sudo","cerramos el sudo");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("sudo", "error al cerrar sudo: " + e.getMessage());
                                }
                                errorCheckerTask.cancel(true);
                            }
                        },2000);
                outputStream.close();
                Log.e("sudo", "cerramos el stream");
                // True here only means the command was written; a later su error shows a toast and
                // cancels the notification from SudoErrorCheckerTask.
                if (enable)
                    notifyConnecting(true);
                return true;
            } catch (IOException e) {
                // Device does not have SU (root) command.
                e.printStackTrace();
                Log.e("sudo", "io exception");

                notifyConnecting(false);
                return false;
            }
        } catch (Exception ex) {
            Log.e("e", "Error setting mobile data state", ex);
            ex.printStackTrace();
            notifyConnecting(false);
            return false;
        }

    }

    /**
     * On any connectivity change, if the device is online and calls are waiting, the notification
     * is cleared and the queue is replayed 2 s later on the main looper.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOnline(context) && q.size()>0) {
                notifyConnecting(false);
                toastHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                processQueue();
                            }
                        },2000);
            }
        }
    }

    /**
     * One deferred call: the reflected private method and the arguments to invoke it with on this
     * client.
     */
    private class MailRequest {
        public final Method method;
        public final Object[] params;

        public MailRequest(Method method, Object[] params) {
            this.method = method;
            this.params = params;
        }

    }

    /**
     * Blocks until su writes its first error character or closes the stream, then reads at most
     * 255 more into a 256-char buffer.
     */
    private class SudoErrorCheckerTask extends AsyncTask<Void, Void, Boolean> {
        final InputStream inputStream;
        int error_size;

        public SudoErrorCheckerTask(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean populated = false;
            try {
                Log.e("sudo", "Leyendo errores");
                char[] buffer = new char[256];
                InputStreamReader reader = new InputStreamReader(inputStream);
                int bt = reader.read();
                if (bt != -1) {
                    error_size=1;
                    Log.e("sudo", "Lei un error!");
                    buffer[0] = (char)bt;
                    // read returns -1 at end of stream, so a single error character followed by
                    // end gives error_size 1 + (-1) = 0 and an empty errorString, which suppresses
                    // the toast.
                    error_size += reader.read(buffer,1,buffer.length-1);
                    populated = true;
                    errorString = CharBuffer.wrap(buffer, 0, error_size).toString();
                } else {
                    Log.e("sudo","llegue al final sin leer nada");
                }
            } catch (IOException e) {
                Log.e("sudo", "Alguien cerro el su!");
                e.printStackTrace();
            }
            return populated;
        }

        @Override
        protected void onPostExecute(Boolean errorInputPopulated) {
            super.onPostExecute(errorInputPopulated);
            Log.e("sudo","post execute!");
            // On a reported error the queue is replayed whatever the connectivity, so queued calls
            // still run and report their own failures.
            if (errorInputPopulated == true) {
                if(context != null && error_size>0) {
                    Toast.makeText(context, "Error root: " + errorString, Toast.LENGTH_LONG).show();
                }
                notifyConnecting(false);
                Log.e("sudo", "error stream populated" + errorString);
                processQueue();
            }
        }
    }

    /**
     * Drains the queue in order; an exception from one call, including one thrown inside the
     * invoked method, is printed and the loop goes on with the next.
     */
    private void processQueue() {
        MailRequest req = q.poll();
        while (req != null) {
            try {
                req.method.invoke(this,req.params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            req = q.poll();
        }
    }

    /**
     * 2 s after a queue ends, if both queues are idle, the device is online and the
     * persistent-connection preference is off, it tries to switch data off; only when that returns
     * false does it show a toast telling the user they can disconnect. Short-circuiting means
     * enableMobileData is only called when the earlier checks pass.
     */
    private void endQueue() {
        toastHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (transportBusy == false && storeBusy == false) {
                            if(isOnline(context) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_persist_mail_connection), false) && enableMobileData(context,false) == false)
                                Toast.makeText(context, "Ya puede desconectarse",Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
    }

    /**
     * The same id 20 is used to post and to cancel, so a later false call removes the notification
     * an earlier true call showed.
     */
    private void notifyConnecting(boolean connecting) {
        if (context != null) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.ic_wait_connection)
                    .setContentTitle("Esperando conexi\u00f3n")
                    .setProgress(0, 0, true);
                // Sets an ID for the notification
            int mNotificationId = 20;
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (connecting)
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
            else
                mNotifyMgr.cancel(mNotificationId);
        }
    }

    public void registerResponseArrivedListener(long uid, ResponseArrivedListener listener) {
        waitingUids.put(Long.valueOf(uid),listener);
    }

    /**
     * Removes by UID alone; the listener argument is not compared.
     */
    public void unregisterResponseArrivedListener(long uid, ResponseArrivedListener listener) {
        waitingUids.remove(Long.valueOf(uid));
    }

    public interface ResponseArrivedListener {

        public void onResponseArrive();
    }

    /**
     * Método shouldEnqueueExecution
     * Si no hay conexion, intenta habilitar los datos moviles y encola el metodo para ejecutarse
     * cuando se tenga conexión a Internet.
     * @return true si el metodo fue encolado, false en otro caso
     */
    private boolean shouldEnqueueExecution(String methodName, Object[] parameters, Class<?>[] parameterTypes) {
        // Acts only when offline with a context. The receiver is registered even if enabling data
        // fails, but the call is queued only when enableMobileData returns true; a false result or
        // a missing method returns false, and the caller then runs the request at once.
        boolean enqueued = false;
        if (isOnline(context) == false && context != null) {
            if (receiver == null) {
                // Registrando para escuchar cambios de redes por si se logra la conexión
                receiver = new NetworkReceiver();
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(receiver, filter);
            }
            if (enableMobileData(context, true) == false)
                Log.e("sudo", "Error");
            else {
                Log.e("sudo", "Datos móviles habilitados");
                try {
                    Method method = this.getClass().getDeclaredMethod(methodName, parameterTypes);
                    q.add(new MailRequest(method,parameters));
                    enqueued = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
        return enqueued;
    }
}
