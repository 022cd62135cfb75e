/*
 * Runs one conversation screen. On creation it loads the stored history into its own adapter.
 * While resumed, it registers with ChatsManager and DownloadCommunicationListener, so incoming
 * messages, send results and download progress reach that adapter on the UI thread. Text and
 * images both go out through ChatsManager.sendMessage; the returned entry is appended at once and
 * later updated by its id. Taking a picture checks the storage permission first, then has the
 * camera write to a timestamped file that the attach panel previews; sendImage sends it. Listeners
 * are removed in onPause, so nothing is delivered while the screen is hidden.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvator.nautamessenger.CustomViews.ProgressWheel;
import com.alvator.nautamessenger.CustomViews.SlidingPanel.SlidingUpPanelLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The conversation with one contact (extra c_data): its history, new messages as they arrive,
 * sending text and pictures, and downloading received attachments.
 */
public class ChatActivity extends AppCompatActivity implements ChatsManager.MessageProcessingListener, DownloadCommunicationListener.ChatActivityInterface {

    /**
     * Request codes that route the camera result and the permission answer back into the picture
     * flow.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_WRITE_STORAGE = 2;

    SlidingUpPanelLayout attach_view;
    /**
     * Contact key from the launching intent. It serves as the database key, the send target, and
     * the value incoming senders are compared with.
     */
    private String c_data;
    private DBHandler dbHandler;
    private ChatsManager chatsManager;
    private ChatActivityAdapter adapter;
    private RecyclerView messages;
    private EditText messageText;
    private AttachImageFragment attachImageFragment;
    /**
     * Set by takePicture just before the camera starts, and read back in onActivityResult to find
     * the written file.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        c_data = getIntent().getStringExtra(getString(R.string.extra_c_data));
        dbHandler = DBHandler.getSingleton(this);
        chatsManager = ChatsManager.getSingleton(this);
        setTitle(dbHandler.getContactName(c_data));

        attach_view = (SlidingUpPanelLayout) findViewById(R.id.attach_view);
        attachImageFragment = AttachImageFragment.newInstance();
        // The attach panel's fragment is created here once; its image view is later filled by
        // onActivityResult.
        getSupportFragmentManager().beginTransaction().replace(R.id.attach_container, attachImageFragment).commit();

        messages = (RecyclerView) findViewById(R.id.messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a history shorter than the screen at the bottom, next to the
        // input field.
        layoutManager.setStackFromEnd(true);
        messages.setLayoutManager(layoutManager);
        // The adapter copies this list, so later additions go only into the adapter's copy.
        adapter = new ChatActivityAdapter(dbHandler.getChatEntryes(c_data));
        messages.setAdapter(adapter);

        messageText = (EditText) findViewById(R.id.message_text);
        findViewById(R.id.send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageText.getText().toString();
                // Whitespace-only text is not sent, but sent text keeps its own leading and
                // trailing spaces.
                if (text.trim().isEmpty())
                    return;
                messageText.setText("");
                // sendMessage stores the entry and starts sending, returning before the result is
                // known. The row shows as sending until onMessageProcessed reports the outcome.
                adapter.add(chatsManager.sendMessage(c_data, text, "text"));
            }
        });
        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the permission is missing, storageDisallowed asks for it, and takePicture
                // runs later from onRequestPermissionsResult instead.
                if (!storageDisallowed())
                    takePicture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this contact's stored messages as read each time the screen comes to the front,
        // before new ones start arriving through the listener.
        dbHandler.setReadedMessages(c_data);
        chatsManager.addMessageProcessingListener(this);
        DownloadCommunicationListener.attachChatActivityInterface(this);
    }

    @Override
    protected void onPause() {
        // Once unregistered, ChatsManager counts incoming messages as pending instead of showing
        // them here.
        chatsManager.removeMessageProcessingListener(this);
        DownloadCommunicationListener.detahChatActivityInterface();
        super.onPause();
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns without doing anything when no app can handle the capture intent.
        if (intent.resolveActivity(getPackageManager()) == null)
            return;
        // The timestamp includes milliseconds, so two photos taken in the same second still get
        // different file names.
        photoPath = NMUtils.getImagesDir() + "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".jpg";
        // The package name serves as the FileProvider authority, and the manifest must declare a
        // provider with that authority. The camera app writes through the resulting content URI.
        Uri uri = FileProvider.getUriForFile(this, getPackageName(), new File(photoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Without this grant the camera app could not write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The length check skips a result where the camera reported success but left the file
        // empty.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK && new File(photoPath).length() > 0) {
            attachImageFragment.setImagePath(photoPath);
            new LoadImageTask(photoPath, attachImageFragment.getImageView()).execute();
            attach_view.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first permission restarts the picture flow; a denial or an empty result
        // does nothing.
        if (requestCode == REQUEST_WRITE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePicture();
    }

    /**
     * Collapses the attach panel and appends the image entry like a text message, with the file
     * path as its body.
     */
    void sendImage(String imagePath) {
        attach_view.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        adapter.add(chatsManager.sendMessage(c_data, imagePath, "image"));
    }

    /**
     * True (and the permission is asked for) while pictures may not be written to the external
     * storage.
     */
    boolean storageDisallowed() {
        // Below API 23 the permission is granted at install time, so the method always returns
        // false there.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onIncomingMessage(final ChatRoomEntry entry, String from) {
        // Messages from other contacts return false, so this screen does not count them as read.
        if (!from.equals(c_data))
            return false;
        // Posted to the UI thread because the adapter and the RecyclerView may only be changed
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(entry);
            }
        });
        return true;
    }

    @Override
    public void onMessageProcessed(final long id, final boolean sent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setSent(id, sent);
            }
        });
    }

    @Override
    public void onShowAddOpportunity(ChatRoomEntry entry) {
    }

    @Override
    public ChatActivity getChatActivity() {
        return this;
    }

    @Override
    public ChatActivityAdapter getAdapter() {
        return adapter;
    }

    /**
     * Works on its own copy of the entries. add and setSent change only that copy and notify the
     * RecyclerView; the database is updated by ChatsManager.
     */
    class ChatActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<ChatRoomEntry> entries;

        ChatActivityAdapter(List<ChatRoomEntry> entries) {
            this.entries = new ArrayList<>(entries);
        }

        /**
         * The progress wheel and cancel button of one row, handed to DownloadCommunicationListener
         * to draw the download.
         */
        class UpDownLoadChatInfo {
            ProgressWheel progresswheel;
            TextView down_cancel_button;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout row, bubble;
            TextView body, status;
            ImageView image;
            View downloadView;
            UpDownLoadChatInfo info = new UpDownLoadChatInfo();

            ViewHolder(View v) {
                super(v);
                row = (LinearLayout) v.findViewById(R.id.message_row);
                bubble = (LinearLayout) v.findViewById(R.id.bubble);
                body = (TextView) v.findViewById(R.id.message_body);
                status = (TextView) v.findViewById(R.id.message_status);
                image = (ImageView) v.findViewById(R.id.message_image);
                downloadView = v.findViewById(R.id.download_view);
                info.progresswheel = (ProgressWheel) v.findViewById(R.id.progresswheel);
                info.down_cancel_button = (TextView) v.findViewById(R.id.down_cancel_button);
            }
        }

        /**
         * Appends at the end and scrolls there, so the newest message is always visible after
         * sending or receiving.
         */
        void add(ChatRoomEntry entry) {
            entries.add(entry);
            notifyItemInserted(entries.size() - 1);
            messages.scrollToPosition(entries.size() - 1);
        }

        /**
         * Scans every entry and updates each one that matches. Marking a successful non-text send
         * as uploaded makes its row show the image instead of the download view.
         */
        void setSent(long id, boolean sent) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).entry_id == id) {
                    entries.get(i).sentOrRead = sent;
                    if (sent && !entries.get(i).type.equals("text"))
                        entries.get(i).upOrDownloaded = true;
                    notifyItemChanged(i);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            ChatRoomEntry entry = entries.get(position);
            holder.row.setGravity(entry.mine ? Gravity.END : Gravity.START);
            holder.bubble.setBackgroundColor(getResources().getColor(entry.mine ? R.color.mine : R.color.theirs));
            String status = entry.timestamp;
            // Own messages get a suffix from sentOrRead: null means still sending, true means
            // sent, false means failed. Incoming messages show only the timestamp.
            if (entry.mine)
                status += entry.sentOrRead == null ? "  enviando…" : entry.sentOrRead ? "  ✓ enviado" : "  ✗ no enviado";
            holder.status.setText(status);

            boolean text = entry.type.equals("text");
            holder.body.setVisibility(text ? View.VISIBLE : View.GONE);
            // The body is set even when hidden, so the fallback branch below can show it without
            // setting it again.
            holder.body.setText(entry.body);
            // Image and download views are reset first because rows are recycled and may still
            // show an earlier entry's attachment.
            holder.image.setVisibility(View.GONE);
            holder.downloadView.setVisibility(View.GONE);
            if (text)
                return;
            // Own attachments and downloaded ones are local files named by body. Types other than
            // video and image fall back to showing body as text.
            if (entry.mine || entry.upOrDownloaded) {
                holder.image.setVisibility(View.VISIBLE);
                if (entry.type.equals("video"))
                    new LoadThumbnailImage(ChatActivity.this, new File(entry.body).getName(), holder.image).execute();
                else if (entry.type.equals("image"))
                    new LoadImageTask(entry.body, holder.image).execute();
                else {
                    holder.image.setVisibility(View.GONE);
                    holder.body.setVisibility(View.VISIBLE);
                }
            } else {
                // An incoming attachment not yet downloaded: DownloadCommunicationListener ties
                // the download view of this row to the entry, in mail or direct mode as currently
                // configured.
                holder.downloadView.setVisibility(View.VISIBLE);
                DownloadCommunicationListener.attachToEntry(ChatActivity.this, entry, holder, holder.info, position, NMConstants.isUsingMail());
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
