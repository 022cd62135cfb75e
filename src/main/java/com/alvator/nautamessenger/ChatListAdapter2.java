/*
 * Backs the chat list RecyclerView. Adapter position 0 is always an invite-friends row, the last
 * position is a footer, and the positions in between map to chat entries at index position − 1.
 * Entries come from setChats or incomingMessage, and setFilter swaps in a filtered copy that the
 * counting, typing and binding methods read while the filtered flag is set. Tapping a chat opens
 * ChatActivity, a long press deletes it through DBHandler, and the invite row either asks for
 * contact permission or opens ContactsActivity.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvator.nautamessenger.CustomViews.MaterialDesignIconsTextView;

import java.util.ArrayList;
import java.util.List;

class ChatListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full list that setFilter copies from; incomingMessage moves or inserts entries at index 0,
     * so recent activity comes first.
     */
    final private ArrayList<ChatListEntry> chatListEntries = new ArrayList<ChatListEntry>() {
    };
    final private ContactPictureLoader pictureLoader;

    DBHandler dbHandler;
    private NMActivity activity;

    /**
     * View type 1, the invite row, is declared as a local in getItemViewType.
     */
    private final int VIEW_ITEM_NORMAL = 0;
    private final int VIEW_ITEM_FOOTER = 3;


    public ChatListAdapter2(final NMActivity nmActivity) {
        this.activity = nmActivity;
        this.dbHandler = DBHandler.getSingleton(activity);
        pictureLoader = ContactPictureLoader.getSingleton(activity);
        // The invite row's holder is built once here and marked not recyclable. onCreateViewHolder
        // hands it back for every view type other than normal and footer.
        View v = LayoutInflater.from(nmActivity).inflate(R.layout.invite_friends_item, null, false);

        inviteFriendsViewHolder = new InviteFriendsViewHolder(v);
        inviteFriendsViewHolder.setIsRecyclable(false);
        inviteFriendsViewHolder.pictureName = (MaterialDesignIconsTextView) v.findViewById(R.id.activity_wizard_media_possition);
        inviteFriendsViewHolder.list_item = (LinearLayout) v.findViewById(R.id.list_item);
    }

    private ArrayList<ChatListEntry> filteredChatListEntries;
    private boolean filtered = false;

    /**
     * Returns to the full list by dropping the filtered copy and the flag.
     */
    public void flushFilter() {
        filteredChatListEntries = new ArrayList<ChatListEntry>();
        filtered = false;
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the last message, c_data or name; an empty query keeps
     * every entry. For example, 'ana' keeps an entry named 'Ana' and one whose last message
     * contains 'banana'.
     */
    public void setFilter(String queryText) {
        filteredChatListEntries = new ArrayList<ChatListEntry>();
        for (ChatListEntry item : chatListEntries) {
            if (item.last_message.toLowerCase().contains(queryText.toLowerCase()) || item.c_data.toLowerCase().contains(queryText.toLowerCase()) || item.c_name.toLowerCase().contains(queryText.toLowerCase()))
                filteredChatListEntries.add(item);
        }
        filtered = true;
        notifyDataSetChanged();
    }

    InviteFriendsViewHolder inviteFriendsViewHolder;

    public InviteFriendsViewHolder getInviteFriendsViewHolder() {
        return inviteFriendsViewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM_NORMAL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
            vh = new ViewHolder(v);
            ((ViewHolder) vh).contactName = (TextView) v.findViewById(R.id.contactName);
            ((ViewHolder) vh).lastMessage = (TextView) v.findViewById(R.id.lastMessage);
            ((ViewHolder) vh).list_item = (LinearLayout) v.findViewById(R.id.list_item);
            ((ViewHolder) vh).contactCircle = (ImageView) v.findViewById(R.id.contactCircle);
            ((ViewHolder) vh).newMessages = (MaterialDesignIconsTextView) v.findViewById(R.id.new_mess_signal);
        } else if (viewType == VIEW_ITEM_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_footer_item, parent, false);
            vh = new FooterViewHolder(v);
        } else {
            // Returns the same holder instance each time, never a fresh one.
            vh = inviteFriendsViewHolder;
        }
        return vh;
    }

    /**
     * Replaces the full list only; an active filter keeps its earlier filtered copy until
     * setFilter runs again.
     */
    public void setChats(List<ChatListEntry> entries) {
        chatListEntries.clear();
        chatListEntries.addAll(entries);
        notifyDataSetChanged();
    }

    @Override

    public int getItemViewType(int position) {
        int VIEW_ITEM_INVITE_FRIENDS = 1;

        // Example with 3 entries and no filter: getItemCount is 5, position 0 is the invite row,
        // positions 1–3 are chats and position 4 is the footer.
        if (position == 0)
            return VIEW_ITEM_INVITE_FRIENDS;
        if (filtered && position == filteredChatListEntries.size() + 1)
            return VIEW_ITEM_FOOTER;
        else if (!filtered && position == chatListEntries.size() + 1)
            return VIEW_ITEM_FOOTER;
        else
            return VIEW_ITEM_NORMAL;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof InviteFriendsViewHolder) {
            ((InviteFriendsViewHolder) holder).list_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runtime permission is checked only on API 23 and up; older versions open the
                    // contact picker directly with invite_triggered set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            // The request result is delivered to the activity's
                            // onRequestPermissionsResult with REQUEST_READ_CONTACTS_INVITE. Nothing
                            // opens from here in that case.
                            activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, NMActivity.REQUEST_READ_CONTACTS_INVITE);

                        } else {
                            activity.startActivityForResult(new Intent(activity, ContactsActivity.class).putExtra("invite_triggered", true), NMActivity.SELECT_CONTACT_ACTION_INVITE);
                        }
                    } else {
                        activity.startActivityForResult(new Intent(activity, ContactsActivity.class).putExtra("invite_triggered", true), NMActivity.SELECT_CONTACT_ACTION_INVITE);
                    }
                }
            });
            return;
        } else if (holder instanceof FooterViewHolder) {
            return;
        } else if (holder instanceof ViewHolder) {
            final ChatListEntry entry;

            // The position is shifted by one to skip the invite row.
            if (filtered)
                entry = filteredChatListEntries.get(position - 1);
            else
                entry = chatListEntries.get(position - 1);

            ((ViewHolder) holder).contactName.setText(entry.c_name);
            ((ViewHolder) holder).lastMessage.setText(entry.last_message);
            // Unread chats get black preview text and the new-message marker; read ones get grey
            // text with the marker hidden. Both are set on every bind because holders are reused.
            if (entry.new_message) {
                ((ViewHolder) holder).lastMessage.setTextColor(Color.BLACK);
                ((ViewHolder) holder).newMessages.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) holder).lastMessage.setTextColor(Color.parseColor("#4f4f4f"));
                ((ViewHolder) holder).newMessages.setVisibility(View.GONE);
            }

            final ChatListEntry selectedEntry = entry;
            ((ViewHolder) holder).list_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ChatActivity learns which chat to show only from the entry's c_data extra.
                    Intent intent = new Intent(activity, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    intent.putExtra(activity.getString(R.string.extra_c_data), selectedEntry.c_data);
                    activity.startActivity(intent);

                }
            });
            ((ViewHolder) holder).list_item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(activity.getString(R.string.eliminar_chat)).
                            setMessage(activity.getString(R.string.esta_accion_no_se_puede_deshacer_chat)).
                            setPositiveButton(activity.getString(R.string.eliminar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Rows are removed locally only when the database reports a
                                    // nonzero delete count. The entry leaves both lists, so a
                                    // filtered view matches the full one.
                                    if (dbHandler.deleteChatListEntry(String.valueOf(selectedEntry.c_data)) != 0) {
                                        chatListEntries.remove(selectedEntry);
                                        if (filteredChatListEntries != null)
                                            filteredChatListEntries.remove(selectedEntry);
                                        // Uses the holder's adapter position as it stands when the
                                        // deletion is confirmed.
                                        notifyItemRemoved(holder.getAdapterPosition());
                                    }
                                }
                            }).
                            setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    return true;
                }
            });

            // Picture loading is handed to the shared ContactPictureLoader with the entry's data
            // and name.
            pictureLoader.loadContactPicture(entry.c_data, entry.c_name, ((ViewHolder) holder).contactCircle);

        }


    }

    @Override
    public int getItemCount() {
        // Two extra rows: the invite row at the top and the footer at the end.
        if (filtered)
            return filteredChatListEntries.size() + 2;
        else
            return chatListEntries.size() + 2;
    }

    /**
     * Marks the sender's chat as unread with the new body and moves it to the top of the full
     * list. A sender with no entry gets a new one, named through DBHandler.
     */
    public void incomingMessage(ChatRoomEntry entry, String from) {
        int i;
        for (i = 0; i < chatListEntries.size(); i++) {
            if (chatListEntries.get(i).c_data.equals(from)) {
                chatListEntries.get(i).new_message = true;
                chatListEntries.get(i).last_message = entry.body;
                // Moving list index i to 0 shifts indices 0..i, which are adapter positions
                // 1..i+1; for example, i = 3 rebinds positions 1 through 4.
                if (i != 0) {
                    chatListEntries.add(0, chatListEntries.remove(i));
                    notifyItemRangeChanged(1, i + 1);
                } else
                    notifyItemChanged(1);
                return;
            }
        }

        ChatListEntry chatListEntry = new ChatListEntry();
        chatListEntry.last_message = entry.body;
        chatListEntry.new_message = true;
        chatListEntry.c_data = from;
        chatListEntry.c_name = dbHandler.getContactName(from);
        chatListEntries.add(0, chatListEntry);
        // Adapter position 1 is list index 0, just below the invite row; a filtered view keeps
        // its rows.
        if (filtered)
            notifyDataSetChanged();
        else
            notifyItemInserted(1);
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the invite row's clickable container and icon text, filled in by the adapter
     * constructor.
     */
    static class InviteFriendsViewHolder extends RecyclerView.ViewHolder {
        MaterialDesignIconsTextView pictureName;
        LinearLayout list_item;

        public InviteFriendsViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView contactName;
        TextView lastMessage;

        ImageView contactCircle;
        LinearLayout list_item;
        MaterialDesignIconsTextView newMessages;

        public ViewHolder(View itemView) {
            super(itemView);

        }
    }
}
