/*
 * Keeps at most one live download per chat entry and keeps its button and progress wheel in step
 * while chat rows are rebound. A static LongSparseArray keyed by entry_id holds the listeners of
 * downloads in progress. When a RecyclerView row is recreated, attachToEntry or attachIfActive
 * hands the existing listener the new entry, view holder and position instead of restarting.
 * Pressing download sends either a mail attachment fetch or a server download request, then
 * onStart registers the listener and turns the button into cancel. A progress of 360 completes the
 * download, while errors and cancel go through onCancel, which unregisters and restores the
 * download button. UI work goes through a static ChatActivityInterface that the chat screen
 * attaches and detaches.
 */
package com.alvator.nautamessenger;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.support.annotation.UiThread;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;

import java.util.HashMap;
import java.util.Map;

public class DownloadCommunicationListener implements CommunicatorListener, DownloadStatusListener, View.OnClickListener {

    /**
     * Always holds an application context, set in the constructor and again on every rebind.
     */
    Context context;
    /**
     * cancelled is set only by the mail-mode cancel button and cleared on each start; others read
     * it through isCancelled.
     */
    private boolean cancelled = false, fromMail;

    /**
     * Gives listeners access to the chat screen and its adapter without holding them directly.
     */
    interface ChatActivityInterface {
        ChatActivity getChatActivity();

        ChatActivity.ChatActivityAdapter getAdapter();
    }

    /**
     * Listeners are added in onStart and removed by onCancel or on completion, so a listener found
     * here is normally one whose download is still running.
     */
    private static LongSparseArray<DownloadCommunicationListener> activeListeners = new LongSparseArray<>();

    private ChatRoomEntry entry;
    private ChatActivity.ChatActivityAdapter.UpDownLoadChatInfo infoHolder;
    private RecyclerView.ViewHolder viewHolder;
    /**
     * Set from outside; only the mail-mode cancel button uses it, to stop the fetch.
     */
    private MessagesSyncManager.IMAPFetchAttachmentOperation fetchAttachmentOperation;

    public void setFetchAttachmentOperation(MessagesSyncManager.IMAPFetchAttachmentOperation fetchAttachmentOperation) {
        this.fetchAttachmentOperation = fetchAttachmentOperation;
    }

    /**
     * Stub that returns null for both methods. While it is installed, runOnAttachedActivity drops
     * its runnable and the completion code skips the adapter refresh.
     */
    private static ChatActivityInterface backChatActivityInterface = new ChatActivityInterface() {
        @Override
        public ChatActivity getChatActivity() {
            return null;
        }

        @Override
        public ChatActivity.ChatActivityAdapter getAdapter() {
            return null;
        }
    };
    /**
     * Static, so one attached chat screen serves every listener.
     */
    private static ChatActivityInterface chatActivityInterface = backChatActivityInterface;
    private int position;
    /**
     * The handler that starts a download. It is kept so onCancel and the cancel button can put it
     * back on the button.
     */
    private android.view.View.OnClickListener downloadClickListener;
    private DBHandler dbHandler;

    /**
     * Returns the entry of the listener registered for this id, or null when no download is
     * registered.
     */
    public static ChatRoomEntry getActiveEntry(long chat_id) {
        DownloadCommunicationListener dcl = activeListeners.get(chat_id);
        return dcl == null ? null : dcl.entry;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * With no activity attached the runnable is discarded, not queued, so those UI updates are
     * lost.
     */
    private void runOnAttachedActivity(Runnable runnable) {
        ChatActivity activity = chatActivityInterface.getChatActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    /**
     * Stores the application context, so a listener kept in the static map does not hold on to an
     * activity.
     */
    private DownloadCommunicationListener(Context context) {
        this.context = context.getApplicationContext();
        dbHandler = DBHandler.getSingleton(this.context);
    }

    static void attachToEntry(
            final Activity activity,
            final ChatRoomEntry entry,
            RecyclerView.ViewHolder viewHolder,
            final ChatActivity.ChatActivityAdapter.UpDownLoadChatInfo upDownInfoHolder,
            int position,
            boolean fromMail) {

        // A registered listener is reused only while its entry is still marked as downloading.
        // Otherwise a new listener is built and the row is shown in its idle download state.
        DownloadCommunicationListener dcl = activeListeners.get(entry.entry_id);
        if (dcl == null || !dcl.entry.isDownloading) {
            final DownloadCommunicationListener finalListener = new DownloadCommunicationListener(activity);
            // Exits early when no chat screen is attached or storage is disallowed. In mail mode
            // it fetches the attachment by messageId and size; otherwise it sends
            // ACTION_DOWNLOAD_FILE with the entry's type and its body as the file name. onStart
            // follows on both paths.
            finalListener.downloadClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ChatActivity chatActivity = chatActivityInterface.getChatActivity();
                    if (chatActivity == null || chatActivity.storageDisallowed())
                        return;
                    finalListener.cancelled = false;
                    if (NMConstants.isUsingMail()) {
                        NMClient.getSingleton(activity).getMailClient().downloadAttachment(entry.type, entry.messageId, finalListener, entry.fileSize);
                    } else {
                        Map<String, String> pars = new HashMap<>();
                        pars.put("filetype", entry.type);
                        pars.put("filename", entry.body);
                        NMClient.getSingleton(activity).
                                SendRequest(new MessengerRequest(RequestActions.RequestAction.ACTION_DOWNLOAD_FILE, pars), finalListener);
                    }
                    finalListener.onStart();
                }
            };
            finalListener.context = activity.getApplicationContext();
            finalListener.entry = entry;
            finalListener.infoHolder = upDownInfoHolder;
            finalListener.position = position;
            finalListener.fromMail = fromMail;
            finalListener.viewHolder = viewHolder;

            // Idle state: the wheel is hidden and reset, and the label shows the size in whole KB
            // by integer division, e.g. a fileSize of 150000 shows 146.
            upDownInfoHolder.progresswheel.setVisibility(View.GONE);
            upDownInfoHolder.progresswheel.setProgress(0);
            upDownInfoHolder.down_cancel_button.setText(activity.getString(R.string.descargar_kb, entry.fileSize / 1024));
            upDownInfoHolder.down_cancel_button.setOnClickListener(finalListener.downloadClickListener);
            // The hidden wheel is left spinning, so when onStart makes it visible it is
            // indeterminate until the first progress arrives.
            upDownInfoHolder.progresswheel.spin();
        } else {
            // Rebind branch: the row's new entry object takes over the old one's progress and
            // replaces it in the listener, along with the new holder, position and view holder.
            dcl.context = activity.getApplicationContext();
            entry.progress = dcl.entry.progress;
            entry.isDownloading = true;
            dcl.entry = entry;
            dcl.infoHolder = upDownInfoHolder;
            dcl.position = position;
            dcl.fromMail = fromMail;
            dcl.viewHolder = viewHolder;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    upDownInfoHolder.down_cancel_button.setText(activity.getString(R.string.cancel));
                    upDownInfoHolder.progresswheel.setVisibility(View.VISIBLE);
                    // A progress of 0 means no value has arrived yet, so the wheel spins instead
                    // of showing a fixed position.
                    if (entry.progress == 0)
                        upDownInfoHolder.progresswheel.spin();
                    else
                        upDownInfoHolder.progresswheel.setProgress(entry.progress);
                }
            });
            // onStart registers the listener again and installs the cancel handler on the new
            // row's button.
            dcl.onStart();
        }
    }

    @Override
    public void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid) {
    }

    @Override
    public void onMessageSent(String mailResponseUuid) {

    }

    @Override
    public void onMessageSendError(String mailResponseUuid, String error) {

    }

    @UiThread
    @Override
    public void onErrorMessageReceived(final MessengerResponse errorResponse) {
        // Shows the server's error string, then onCancel returns the row to its idle state so the
        // user can retry.
        runOnAttachedActivity(new Runnable() {
            public void run() {
                Toast.makeText(context, context.getString(R.string.error_al_descargar) + errorResponse.errorstring, Toast.LENGTH_SHORT).show();
            }
        });
        onCancel();

    }

    @UiThread
    @Override
    public void onCommunicationError(MessengerRequest request, final String error) {
        runOnAttachedActivity(new Runnable() {
            public void run() {
                Toast.makeText(context, context.getString(R.string.error_al_descargar) + error, Toast.LENGTH_SHORT).show();
            }
        });
        onCancel();
    }

    /**
     * The chat screen installs itself here; the detach method below puts the null-returning stub
     * back.
     */
    static void attachChatActivityInterface(ChatActivityInterface chatActivityInterface) {
        DownloadCommunicationListener.chatActivityInterface = chatActivityInterface;
    }

    static void detahChatActivityInterface() {
        DownloadCommunicationListener.chatActivityInterface = backChatActivityInterface;
    }


    /**
     * The raw progress goes to the entry and the wheel, and exactly 360 is taken as completion.
     */
    @UiThread
    @Override
    public void onTransferProgress(MessengerRequest request, final long progress, final String filename) {
        entry.progress = (int) progress;
        infoHolder.progresswheel.setProgress((int) progress);
        // On completion the entry is marked done, its body becomes the saved file name, the state
        // is saved through DBHandler and the listener is unregistered. On the UI thread, videos
        // are passed to the media scanner and the adapter redraws the row at the stored position.
        if (progress == 360) {
            entry.upOrDownloaded = true;
            entry.body = filename;
            dbHandler.SetDownloadedOrUploadedChatEntry(entry.entry_id, true, filename);
            activeListeners.remove(entry.entry_id);
            runOnAttachedActivity(new Runnable() {
                public void run() {
                    if (entry.type.equals("video"))
                        MediaScannerConnection.scanFile(context, new String[]{filename}, null, null);
                    ChatActivity.ChatActivityAdapter adapter = chatActivityInterface.getAdapter();
                    if (adapter != null) {
                        adapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }

    @UiThread
    public void onCancel() {
        // This only resets state and UI, and the button starts the download again. In mail mode,
        // the cancel handler stops the fetch operation before calling this.
        entry.isDownloading = false;
        // Once unregistered, the attach methods treat this entry as idle and build a new listener
        // next time.
        activeListeners.remove(entry.entry_id);
        runOnAttachedActivity(new Runnable() {
            @Override
            public void run() {
                // Restores the same size label and download handler as the idle state set in
                // attachToEntry.
                infoHolder.down_cancel_button.setText(context.getString(R.string.descargar_kb, entry.fileSize / 1024));
                infoHolder.progresswheel.setProgress(0);
                infoHolder.progresswheel.spin();
                infoHolder.progresswheel.setVisibility(View.GONE);
                infoHolder.down_cancel_button.setOnClickListener(downloadClickListener);
            }
        });
    }


    @UiThread
    public void onStart() {
        // Clears any earlier cancel, links the entry to this listener and registers it under
        // entry_id. LongSparseArray.append replaces any listener already stored for that key.
        cancelled = false;
        entry.isDownloading = true;
        entry.downloadListener = this;
        activeListeners.append(entry.entry_id, this);
        runOnAttachedActivity(new Runnable() {
            @Override
            public void run() {
                infoHolder.down_cancel_button.setText(context.getString(R.string.cancel));
                infoHolder.progresswheel.setVisibility(View.VISIBLE);
                // Only mail downloads can be cancelled. The handler sets the flag, stops the fetch
                // operation if one was set, and resets the row. For server downloads the button
                // only shows a toast.
                if (NMConstants.isUsingMail())
                    infoHolder.down_cancel_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            cancelled = true;
                            if (fetchAttachmentOperation != null)
                                fetchAttachmentOperation.cancel();
                            onCancel();
                            // Set here directly as well, because onCancel posts its own reset and
                            // that post is dropped when no chat screen is attached.
                            infoHolder.down_cancel_button.setOnClickListener(downloadClickListener);
                        }
                    });
                else {
                    infoHolder.down_cancel_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, R.string.not_cancelable_download, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Works like the rebind branch of attachToEntry, but it never creates a listener and does not
     * call onStart, and it posts its UI work through the attached chat screen. It returns false
     * when no running download is registered, so the caller can show the idle row itself.
     */
    static boolean attachIfActive(
            final Context context,
            final ChatRoomEntry entry,
            RecyclerView.ViewHolder viewHolder,
            final ChatActivity.ChatActivityAdapter.UpDownLoadChatInfo upDownInfoHolder,
            int position, boolean fromMail) {

        DownloadCommunicationListener dcl = activeListeners.get(entry.entry_id);
        if (dcl != null && dcl.entry.isDownloading) {
            dcl.context = context.getApplicationContext();
            entry.progress = dcl.entry.progress;
            entry.isDownloading = true;
            dcl.entry = entry;
            dcl.infoHolder = upDownInfoHolder;
            dcl.position = position;
            dcl.fromMail = fromMail;
            dcl.viewHolder = viewHolder;
            dcl.runOnAttachedActivity(new Runnable() {
                @Override
                public void run() {
                    upDownInfoHolder.down_cancel_button.setText(context.getString(R.string.cancel));
                    upDownInfoHolder.progresswheel.setVisibility(View.VISIBLE);
                    if (entry.progress == 0)
                        upDownInfoHolder.progresswheel.spin();
                    else
                        upDownInfoHolder.progresswheel.setProgress(entry.progress);
                }
            });
            return true;
        }
        return false;
    }
}
