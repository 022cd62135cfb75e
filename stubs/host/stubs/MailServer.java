/*
 * Stand-in (stubs/) for the Nauta mail service: GreenMail serving SMTP on port 25 and IMAP (with
 * IDLE) on port 143 of 127.0.0.1, with accounts and their passwords. A wrong password is refused at
 * SMTP AUTH and at IMAP LOGIN.
 */
package stubs;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailServer {

    public final GreenMail greenMail;

    public MailServer() {
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
    }

    public void addAccount(String address, String password) {
        greenMail.setUser(address, address, password);
    }

    /** The address's inbox; a mailbox that is not there yet is made, as mail to it arrives. */
    public MailFolder inbox(String address) throws Exception {
        GreenMailUser user = greenMail.getManagers().getUserManager().getUser(address);
        if (user == null)
            user = greenMail.setUser(address, address, java.util.UUID.randomUUID().toString());
        return greenMail.getManagers().getImapHostManager().getInbox(user);
    }

    public void stop() {
        greenMail.stop();
    }
}
