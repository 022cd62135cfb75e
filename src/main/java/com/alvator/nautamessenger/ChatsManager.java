/*
 * A process-wide singleton between the transport and the screens. onNewMessage stores an incoming
 * message and offers it to every registered listener; it marks the message read if any listener
 * shows it, and otherwise counts it in pendingMessages. sendMessage stores an own message first,
 * then hands the request to NMClient; whichever callback fires, messageProcessed writes the
 * outcome to the entry, the database and the listeners. Listeners are kept in a copy-on-write
 * list, so screens can register or leave while a delivery loop is running.
 */
package com.alvator.nautamessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores every incoming chat message, tells the screens about it, and sends the messages written
 * in the chat screen, reporting each one when it was sent or failed.
 */
public class ChatsManager implements ChatInterface {

    /**
     * Incoming messages that no open screen has shown yet; the mail sync notifies and resets it.
     */
    public static int pendingMessages = 0;

    private static ChatsManager singleton;

    public interface MessageProcessingListener {
        /**
         * Returns true when the message was shown to the user, so it counts as read.
         */
        boolean onIncomingMessage(ChatRoomEntry entry, String from);

        void onMessageProcessed(long id, boolean sent);

        void onShowAddOpportunity(ChatRoomEntry entry);
    }

    private final Context context;
    private final DBHandler dbHandler;
    /**
     * Without an overridden sizeOf, LruCache counts entries rather than bytes, so it holds up to
     * 64 bitmaps whatever their size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    private final List<MessageProcessingListener> listeners = new CopyOnWriteArrayList<>();

    private ChatsManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
        dbHandler = DBHandler.getSingleton(this.context);
    }

    /**
     * Synchronized, so concurrent first calls still create one instance; the context passed to any
     * later call is ignored.
     */
    public static synchronized ChatsManager getSingleton(Context context) {
        if (singleton == null)
            singleton = new ChatsManager(context);
        return singleton;
    }

    public LruCache<String, Bitmap> getCache() {
        return cache;
    }

    public void addMessageProcessingListener(MessageProcessingListener listener) {
        // A listener already present is ignored, so registering twice does not deliver each
        // message twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeMessageProcessingListener(MessageProcessingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onNewMessage(String from, String timestamp, String body, String type, Long messageId, String partId, Long fileSize) {
        // Stored before any listener sees it, so the entry already has its entry_id when a screen
        // shows it or the read flag is set.
        ChatRoomEntry entry = dbHandler.InsertChatEntry(from, timestamp, type, false, body, fileSize, messageId, partId);
        boolean read = false;
        // The |= operator still calls every listener after one has returned true, so each open
        // screen receives the message.
        for (MessageProcessingListener listener : listeners)
            read |= listener.onIncomingMessage(entry, from);
        if (read)
            dbHandler.SetSentOrReadedChatEntry(entry.entry_id, true);
        else
            pendingMessages++;
    }

    /**
     * Stores an own message and sends it: in mail mode to the server's mailbox, or straight to the
     * contact's mail when it is known; in direct mode over TCP. For an attachment, body is the
     * local file path.
     */
    public ChatRoomEntry sendMessage(String c_data, String body, String type) {
        String timestamp = new SimpleDateFormat(context.getString(R.string.timestamp_format), Locale.US).format(new Date());
        // Text is size 0. For an attachment the body is a path, and File.length also gives 0 when
        // that file does not exist.
        Long fileSize = type.equals("text") ? 0L : new File(body).length();
        // Own messages have no server message id or part id yet, so both are stored as null.
        final ChatRoomEntry entry = dbHandler.InsertChatEntry(c_data, timestamp, type, true, body, fileSize, null, null);

        HashMap<String, String> params = new HashMap<>();
        params.put("to", c_data);
        params.put("body", body);
        params.put("msgtype", type);
        // The phone number is taken from the default preferences under vphone; it is empty when
        // not set.
        params.put("phone", PreferenceManager.getDefaultSharedPreferences(context).getString("vphone", ""));
        params.put("auth_token", NMConstants.getAuthToken());
        String mail = dbHandler.getContactMail(c_data);
        // The mail is added only when the stored value contains an @; otherwise the request goes
        // without it.
        if (mail != null && mail.contains("@"))
            params.put("mail", mail);

        // Both a response and a plain sent confirmation count as sent. An error response, a send
        // error or a communication error counts as failed. Progress reports are ignored.
        NMClient.getSingleton(context).SendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_SEND_MESSAGE, params),
                new CommunicatorListener() {
                    @Override
                    public void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid) {
                        messageProcessed(entry, true);
                    }

                    @Override
                    public void onMessageSent(String mailResponseUuid) {
                        messageProcessed(entry, true);
                    }

                    @Override
                    public void onMessageSendError(String mailResponseUuid, String error) {
                        messageProcessed(entry, false);
                    }

                    @Override
                    public void onErrorMessageReceived(MessengerResponse errorResponse) {
                        messageProcessed(entry, false);
                    }

                    @Override
                    public void onCommunicationError(MessengerRequest request, String error) {
                        messageProcessed(entry, false);
                    }

                    @Override
                    public void onTransferProgress(MessengerRequest request, long progress, String filename) {
                    }
                }, NMConstants.isUsingMail(), null);
        return entry;
    }

    /**
     * Listeners are called straight from the client callback, so they must move UI work to the
     * main thread themselves, as ChatActivity does. A successful attachment is also stored as
     * uploaded, with body as its file.
     */
    private void messageProcessed(ChatRoomEntry entry, boolean sent) {
        entry.sentOrRead = sent;
        dbHandler.SetSentOrReadedChatEntry(entry.entry_id, sent);
        if (sent && !entry.type.equals("text")) {
            entry.upOrDownloaded = true;
            dbHandler.SetDownloadedOrUploadedChatEntry(entry.entry_id, true, entry.body);
        }
        for (MessageProcessingListener listener : listeners)
            listener.onMessageProcessed(entry.entry_id, sent);
    }
}
