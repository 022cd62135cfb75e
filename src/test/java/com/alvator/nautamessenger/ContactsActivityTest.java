/*
 * Robolectric tests of the contacts screen, opened with the chat list's + button. One syncs phone
 * contacts with the messenger server and covers search, invitations, picking, deleting and opening
 * a chat; one syncs over mail after a first-time prompt; one shows the text of the server's
 * refusal. Helpers find rows by name and build the conditions that World.waitFor polls.
 */
package com.alvator.nautamessenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvator.nautamessenger.Communication.Protocol.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stubs.Demo;
import stubs.MessengerServer;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    private ContactsActivity contacts;
    private NMActivity list;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        World.start();
    }

    /** Opens the contacts with the chat list's + button. */
    private void open() throws Exception {
        list = Robolectric.setupActivity(NMActivity.class);
        World.settle();
        World.click(list.findViewById(R.id.add_message_fab));
        contacts = Robolectric.buildActivity(ContactsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        World.settle();
    }

    private RecyclerView rv() {
        return (RecyclerView) contacts.findViewById(R.id.contactList);
    }

    /** The row of the contact, scrolling the list to its top or its end to find it. */
    private View row(String name) throws Exception {
        // RecyclerView binds only the rows that are laid out, so this looks at the top first and
        // then scrolls to the end; null means the name is in neither view.
        for (int end = 0; end < 2; end++) {
            rv().scrollToPosition(end == 0 ? 0 : rv().getAdapter().getItemCount() - 1);
            World.settle();
            for (int i = 0; i < rv().getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = rv().findViewHolderForAdapterPosition(i);
                // Rows without a contactName view are skipped instead of breaking the search.
                if (holder != null && holder.itemView.findViewById(R.id.contactName) != null
                        && ((TextView) holder.itemView.findViewById(R.id.contactName)).getText().toString().equals(name))
                    return holder.itemView;
            }
        }
        return null;
    }

    /**
     * The tests treat the sync menu item disappearing as the sign that the sync is over.
     */
    private Callable<Boolean> syncItemHidden() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !((Toolbar) contacts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sync_contacts).isVisible();
            }
        };
    }

    /**
     * Holds when the stored contact with this number is marked as having an account.
     */
    private Callable<Boolean> hasAccount(final String number) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (ContactData c : DBHandler.getSingleton(RuntimeEnvironment.getApplication()).GetContacts())
                    if (c.contact_data.equals(number) && c.has_account)
                        return true;
                return false;
            }
        };
    }

    private Callable<Boolean> shown(final String name) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row(name) != null;
            }
        };
    }

    /**
     * Starts a pick from the add button and answers the picker with the given data id.
     */
    private long pick(long dataId) throws Exception {
        World.click(contacts.findViewById(R.id.add_contact_fab));
        phone.pickContact(contacts, dataId);
        World.settle();
        return dataId;
    }

    @Test
    public void contactsLoadSyncAndLeadToTheChat() throws Exception {
        phone = new Phone("es", Demo.OUTSIDE_PHONE);
        World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        // Pablo's number gets a server account here, and Raro is added with no normalized number.
        MessengerServer.Account pablo = new MessengerServer.Account();
        pablo.phone = "+34600000003";
        pablo.token = "pablo";
        World.server.accounts.put(pablo.phone, pablo);
        phone.addContact(1, "Marta", "600 00 00 01", "+34600000001", CommonDataKinds.Phone.TYPE_MOBILE, null);
        phone.addContact(2, "Pablo", "600000003", "+34600000003", CommonDataKinds.Phone.TYPE_MOBILE, "pablo@example.com");
        long casa = phone.addContact(3, "Casa", "910000000", "+34910000000", CommonDataKinds.Phone.TYPE_HOME, null);
        long nuevo = phone.addContact(4, "Nuevo", "600000009", "+34600000009", CommonDataKinds.Phone.TYPE_MOBILE, null);
        long oficina = phone.addContact(5, "Oficina", "910000001", "+34910000001", CommonDataKinds.Phone.TYPE_WORK, null);
        long raro = phone.addContact(6, "Raro", "(611) 22-33", null, CommonDataKinds.Phone.TYPE_MOBILE, null);
        open();

        World.waitFor("the synced contacts", hasAccount("+34600000003"));
        World.waitFor("the sync item hidden", syncItemHidden());
        World.settle();
        // After the sync three contacts are listed (the adapter count minus one); Pablo, who has
        // an account, hides the invite button while Marta shows it, and Pablo's chat gets the join
        // message.
        assertEquals(3, rv().getAdapter().getItemCount() - 1);
        assertFalse(row("Pablo").findViewById(R.id.inviteBtn).isShown());
        assertTrue(row("Marta").findViewById(R.id.inviteBtn).isShown());
        assertEquals("Acabo de unirme a NautaMessenger!", DBHandler.getSingleton(contacts).getChatEntryes("+34600000003").get(0).body);

        SearchView search = (SearchView) contacts.findViewById(R.id.search);
        // The query narrows the list to one match, and the empty query brings everything back.
        search.setQuery("mar", false);
        assertEquals(1, rv().getAdapter().getItemCount() - 1);
        search.setQuery("", false);

        // Inviting starts a chooser whose inner intent is an smsto: message to the number without
        // its plus sign.
        World.click(row("Marta").findViewById(R.id.inviteBtn));
        Intent invite = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:", invite.getDataString());
        assertEquals("34600000001", invite.getStringExtra("address"));

        // Picking: Nuevo already exists, so only a toast appears; Oficina, a work number, asks
        // first, and the negative button still adds it; Casa, a home number, is added without
        // asking; Raro needs a country code typed in.
        pick(nuevo);
        assertEquals("El contacto ya existe", ShadowToast.getTextOfLatestToast());
        pick(oficina);
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        World.waitFor("the new contact", shown("Oficina"));
        pick(casa);
        World.waitFor("the fixed number added without asking", shown("Casa"));
        pick(raro);
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.cc)).setText("34");
        // Country code 34 and the digits of (611) 22-33 give +346112233, shown with the region
        // (ES) before it is accepted.
        assertEquals("+346112233(ES)", ((TextView) code.findViewById(R.id.finalNumber)).getText().toString());
        World.click(code.getButton(DialogInterface.BUTTON_POSITIVE));
        World.waitFor("the contact with its code", shown("Raro"));
        assertEquals("+346112233", ((TextView) row("Raro").findViewById(R.id.contact_phone)).getText().toString());

        // A long press and its confirmation delete Pablo and his chat entries.
        row("Pablo").findViewById(R.id.list_item).performLongClick();
        World.settle();
        World.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(row("Pablo") == null);
        assertTrue(DBHandler.getSingleton(contacts).getChatEntryes("+34600000003").isEmpty());

        // Choosing Marta finishes the screen with a result; handing it back to the list makes the
        // list start ChatActivity with her number as c_data.
        World.click(row("Marta").findViewById(R.id.list_item));
        assertTrue(contacts.isFinishing());
        shadowOf(list).receiveResult(contacts.getIntent(), shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+34600000001", chat.getStringExtra("c_data"));
    }

    @Test
    public void mailSyncAsksFirstAndMarksTheContactsWithAnAccount() throws Exception {
        phone = new Phone("cu", Demo.CUBA_PHONE);
        World.signedIn(Demo.CUBA_PHONE, Demo.CUBA_MAIL, Demo.CUBA_PASSWORD);
        phone.addContact(1, "Pedro", "52223344", Demo.FRIEND_PHONE, CommonDataKinds.Phone.TYPE_MOBILE, null);
        phone.addContact(2, "Luisa", "52220000", "+5352220000", CommonDataKinds.Phone.TYPE_MOBILE, null);
        open();
        World.settle();

        // The first open on a mail account asks before syncing, and one click on item 0 stores
        // dontshowsyncmessage as true.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(ask.getListView().isShown());
        ask.getListView().performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(contacts).getBoolean(Constants.dontshowsyncmessage, false));
        ask.getListView().performItemClick(null, 0, 0);
        World.settle();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the confirmed sync start, so a second syncContacts is
        // turned down with the already-syncing toast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        contacts.manager.syncContacts();
        assertEquals(contacts.getString(R.string.ya_se_esta_sincronizando), ShadowToast.getTextOfLatestToast());
        // The mail sync has two steps: the request mail goes out, then a pull on the chat list
        // brings the answer that stores Pedro's mail and marks his account.
        World.waitFor("the request mail", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.manager.getStatus() == ContactsActivity.ContactsStatus.ContactsMessageSent;
            }
        });
        World.pull(list);
        World.waitFor("the answer", new Callable<Boolean>() {
            public Boolean call() {
                return Demo.FRIEND_MAIL.equals(DBHandler.getSingleton(contacts).getContactMail(Demo.FRIEND_PHONE));
            }
        });
        assertTrue(hasAccount(Demo.FRIEND_PHONE).call());
        World.waitFor("the sync item hidden", syncItemHidden());
        assertFalse(row("Pedro").findViewById(R.id.inviteBtn).isShown());
        // The same dialog is still the newest one, so the sync showed no second prompt.
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void syncRefusedByTheServerShowsItsText() throws Exception {
        phone = new Phone("es", Demo.OUTSIDE_PHONE);
        World.signedIn(Demo.OUTSIDE_PHONE, null, null);
        // The server does not accept this user_auth value, so its refusal text reaches a toast and
        // the status becomes ContactsSyncError.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_auth", "caducado").commit();
        phone.addContact(1, "Marta", "600000001", "+34600000001", CommonDataKinds.Phone.TYPE_MOBILE, null);
        open();
        World.waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "Usuario no autorizado".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(ContactsActivity.ContactsStatus.ContactsSyncError, contacts.manager.getStatus());
    }
}
