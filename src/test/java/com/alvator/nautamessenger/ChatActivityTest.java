/*
 * Robolectric tests of the chat screen, each opened from the chat list as a user would. Two run
 * over the direct link to the messenger server (an "es" phone and FRIEND with a token) and two
 * over mail (a "cu" phone signed in with mail and password). They cover sending and receiving
 * text, read marks, failed sends, and sending, downloading and cancelling pictures. Helpers read
 * rows of the message RecyclerView after World.settle, and status builds conditions for
 * World.waitFor to poll.
 */
package com.alvator.nautamessenger;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvator.nautamessenger.CustomViews.SlidingPanel.SlidingUpPanelLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

import stubs.Demo;
import stubs.MessengerServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static final String FRIEND = "+34622000222";
    private ChatActivity chat;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        World.start();
    }

    /**
     * Registers a server account for FRIEND with a token so messages to it go over the direct
     * link, and returns it for World.idle and World.send.
     */
    private MessengerServer.Account directFriend() {
        MessengerServer.Account friend = new MessengerServer.Account();
        friend.phone = FRIEND;
        friend.token = "token" + FRIEND;
        World.server.accounts.put(FRIEND, friend);
        return friend;
    }

    /** Opens the chat with the contact from the chat list, as a user does. */
    private void openChat(String c_data) throws Exception {
        NMActivity list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.chatList);
        // Starts at 1 and stops one short of the count, skipping the adapter's first and last
        // positions; it clicks the row whose name equals the contact's stored name, and
        // ChatActivity is built from the intent that click starts.
        for (int i = 1; i < rv.getAdapter().getItemCount() - 1; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.contactName)).getText().toString().equals(DBHandler.getSingleton(list).getContactName(c_data)))
                World.click(row.findViewById(R.id.list_item));
        }
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        World.settle();
    }

    /**
     * Settles pending work first so the row matches the latest adapter state; if the position is
     * not laid out, the view holder is null and this throws.
     */
    private View row(int position) throws Exception {
        World.settle();
        return ((RecyclerView) chat.findViewById(R.id.messages)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count() {
        return ((RecyclerView) chat.findViewById(R.id.messages)).getAdapter().getItemCount();
    }

    /**
     * A polling condition on a row's status text, for marks such as sent or not sent that appear
     * only after the work finishes.
     */
    private Callable<Boolean> status(final int position, final String mark) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text(row(position), R.id.message_status).endsWith(mark);
            }
        };
    }

    private void type(String text) throws Exception {
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        World.click(chat.findViewById(R.id.send_message));
    }

    /**
     * Reads one push from the friend's IDLE stream: a JSON line, then a line that must be .END.,
     * and returns the parameters map of that JSON.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> push(BufferedReader idle) throws Exception {
        Map<String, Object> response = new Gson().fromJson(idle.readLine(), Map.class);
        assertEquals(".END.", idle.readLine());
        return (Map<String, Object>) response.get("parameters");
    }

    @Test
    public void directChatSendsReceivesAndMarksRead() throws Exception {
        phone = new Phone("es", Demo.OUTSIDE_PHONE);
        MessengerServer.Account me = World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        MessengerServer.Account friend = directFriend();
        DBHandler db = DBHandler.getSingleton(RuntimeEnvironment.getApplication());
        db.InsertContact("3", "Irene", FRIEND);
        // One message arrives through ChatsManager and one entry is stored directly, so the list
        // starts with two rows, the first aligned to the start and the second to the end.
        ChatsManager.getSingleton(RuntimeEnvironment.getApplication()).onNewMessage(FRIEND, "01/12/26 9:00AM", "hola", "text", null, null, 0L);
        db.InsertChatEntry(FRIEND, "01/12/26 9:05AM", "text", true, "hola Irene", 0L, null, null);
        openChat(FRIEND);

        assertEquals("Irene", chat.getTitle().toString());
        assertEquals(2, count());
        assertEquals("hola", text(row(0), R.id.message_body));
        assertEquals(Gravity.START, ((LinearLayout) row(0)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, ((LinearLayout) row(1)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        // A blank text is not sent, so the count stays at 2; the friend's IDLE stream is opened
        // before the real send so its push can be read.
        type("   ");
        assertEquals(2, count());
        BufferedReader friendsPhone = World.idle(friend);
        type("qué tal");
        World.waitFor("the sent mark", status(2, "✓ enviado"));
        Map<String, Object> received = push(friendsPhone);
        assertEquals("qué tal", received.get("preview"));
        assertEquals(Demo.OUTSIDE_PHONE, received.get("from"));

        // The friend's answer must appear as row 3 and be stored with sentOrRead true while the
        // chat is open; after finishing, the chat list's last message is that answer.
        World.send(friend, me.phone, "text", "muy bien", null);
        World.waitFor("the answer on screen", new Callable<Boolean>() {
            public Boolean call() {
                return count() == 4;
            }
        });
        assertEquals("muy bien", text(row(3), R.id.message_body));
        assertEquals(Boolean.TRUE, db.getChatEntryes(FRIEND).get(3).sentOrRead);
        chat.finish();
        assertEquals("muy bien", db.getChatsList().get(0).last_message);
    }

    @Test
    public void mailChatGoesStraightToTheContactsMailOrFails() throws Exception {
        phone = new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        DBHandler db = DBHandler.getSingleton(RuntimeEnvironment.getApplication());
        db.InsertContact("4", "Pedro", Demo.FRIEND_PHONE);
        db.SetContactMail(Demo.FRIEND_PHONE, Demo.FRIEND_MAIL);
        db.InsertChatEntry(Demo.FRIEND_PHONE, "01/12/26 9:05AM", "text", true, "hola Pedro", 0L, null, null);
        // The inbox count before sending is the index of the new mail in the friend's inbox.
        int before = World.mail.inbox(Demo.FRIEND_MAIL).getMessageCount();
        openChat(Demo.FRIEND_PHONE);

        type("¿vienes?");
        World.waitFor("the sent mark", status(1, "✓ enviado"));
        // The mail carries the NewMessage type header and the typed text in its body.
        MimeMessage mail = World.mail.inbox(Demo.FRIEND_MAIL).getMessages().get(before).getMimeMessage();
        assertEquals("NewMessage", mail.getHeader("X-Nm-Nautamessengermessagetype")[0]);
        assertTrue(mail.getContent().toString().contains("¿vienes?"));

        // Pointing the SMTP port at 1 makes the next send fail, and the row shows the not-sent
        // mark.
        PreferenceManager.getDefaultSharedPreferences(chat).edit().putString("pref_mail_account_smtp_port_key", "1").commit();
        type("¿me oyes?");
        World.waitFor("the failed mark", status(2, "✗ no enviado"));
    }

    @Test
    public void picturesGoAndComeOverTheDirectLink() throws Exception {
        phone = new Phone("es", Demo.OUTSIDE_PHONE);
        MessengerServer.Account me = World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        MessengerServer.Account friend = directFriend();
        DBHandler db = DBHandler.getSingleton(RuntimeEnvironment.getApplication());
        db.InsertContact("3", "Irene", FRIEND);
        // A 3000-byte image entry whose download fails: an error toast appears and the button
        // still offers 2 KB, since 3000 / 1024 is 2.93, cut down to 2.
        db.InsertChatEntry(FRIEND, "01/12/26 9:05AM", "image", false, "borrada.jpg", 3000L, null, null);
        openChat(FRIEND);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) chat.findViewById(R.id.attach_view);

        Callable<Boolean> downloadError = new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(chat.getString(R.string.error_al_descargar));
            }
        };
        World.click(row(0).findViewById(R.id.down_cancel_button));
        World.waitFor("the download error", downloadError);
        assertEquals(chat.getString(R.string.descargar_kb, 2), text(row(0), R.id.down_cancel_button));
        ShadowToast.reset(); // the row starts the download again
        // With the toast cleared, the second wait passes only on a new error toast, not the old
        // one.
        World.click(row(0).findViewById(R.id.down_cancel_button));
        World.waitFor("the download error again", downloadError);

        World.click(chat.findViewById(R.id.take_picture));
        phone.takePicture(chat, Color.RED);
        World.settle();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        World.click(chat.findViewById(R.id.cancel_button));
        World.settle();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        World.click(chat.findViewById(R.id.record_video_button));
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals("image/*", view.getType());

        BufferedReader friendsPhone = World.idle(friend);
        // Sending the picture: the push to the friend has msgtype image and a filesize equal to
        // the stored file's length, as a string.
        World.click(chat.findViewById(R.id.send_button));
        World.waitFor("the sent mark", status(1, "✓ enviado"));
        assertTrue(row(1).findViewById(R.id.message_image).isShown());
        Map<String, Object> received = push(friendsPhone);
        assertEquals("image", received.get("msgtype"));
        assertEquals(String.valueOf(new File(db.getChatEntryes(FRIEND).get(1).body).length()), received.get("filesize"));

        World.send(friend, me.phone, "image", "foto.jpg", new byte[3000]);
        World.waitFor("the picture row", new Callable<Boolean>() {
            public Boolean call() {
                return count() == 3;
            }
        });
        // Two quick clicks: the second one tries to cancel and gets the not-cancelable toast, and
        // the download still finishes into a DOWN_ file of 3000 bytes under NautaMessenger/Images.
        View button = row(2).findViewById(R.id.down_cancel_button);
        button.performClick();
        button.performClick();
        assertEquals(chat.getString(R.string.not_cancelable_download), ShadowToast.getTextOfLatestToast());
        World.waitFor("the downloaded picture", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row(2).findViewById(R.id.message_image).isShown();
            }
        });
        String path = db.getChatEntryes(FRIEND).get(2).body;
        assertTrue(path.contains("NautaMessenger/Images/DOWN_"));
        assertEquals(3000, new File(path).length());
    }

    @Test
    public void mailPicturesDownloadByImapAndCanBeCancelled() throws Exception {
        phone = new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        DBHandler.getSingleton(RuntimeEnvironment.getApplication()).InsertContact("4", "Pedro", Demo.FRIEND_PHONE);
        // Two pictures of 5000 and 2000 bytes are mailed to this phone, and a pull on the chat
        // list syncs them into two entries before the chat opens.
        World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.CUBA_PHONE, "image", "playa.jpg", new byte[5000]);
        World.send(World.server.accounts.get(Demo.FRIEND_PHONE), Demo.CUBA_PHONE, "image", "otra.jpg", new byte[2000]);
        World.waitFor("the mails", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return World.mail.inbox(Demo.CUBA_MAIL).getMessageCount() == 2;
            }
        });
        final NMActivity list = Robolectric.setupActivity(NMActivity.class);
        World.pull(list);
        World.waitFor("the sync", new Callable<Boolean>() {
            public Boolean call() {
                return DBHandler.getSingleton(list).getChatEntryes(Demo.FRIEND_PHONE).size() == 2 && !list.syncManager.isSyncing;
            }
        });
        openChat(Demo.FRIEND_PHONE);
        // 5000 bytes shows as 4 KB: 5000 / 1024 is 4.88, cut down to 4.
        assertEquals(chat.getString(R.string.descargar_kb, 4), text(row(0), R.id.down_cancel_button));

        // Here the first click starts a download that the button can cancel, and the second click
        // cancels it and restores the label.
        View button = row(0).findViewById(R.id.down_cancel_button);
        button.performClick();
        assertEquals(chat.getString(R.string.cancel), text(row(0), R.id.down_cancel_button));
        button.performClick();
        assertEquals(chat.getString(R.string.descargar_kb, 4), text(row(0), R.id.down_cancel_button));

        World.click(row(0).findViewById(R.id.down_cancel_button));
        World.waitFor("the downloaded picture", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row(0).findViewById(R.id.message_image).isShown();
            }
        });
        assertEquals(5000, new File(DBHandler.getSingleton(chat).getChatEntryes(Demo.FRIEND_PHONE).get(0).body).length());

        // With the inbox emptied, the second picture can't be fetched, so an error toast appears
        // and the label goes back to 1 KB (2000 / 1024 = 1.95, cut to 1).
        World.mail.inbox(Demo.CUBA_MAIL).deleteAllMessages();
        World.click(row(1).findViewById(R.id.down_cancel_button));
        World.waitFor("the download error", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(chat.getString(R.string.error_al_descargar));
            }
        });
        assertEquals(chat.getString(R.string.descargar_kb, 1), text(row(1), R.id.down_cancel_button));
    }
}
