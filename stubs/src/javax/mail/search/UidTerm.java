/*
 * Stand-in (stubs/): JavaMail 1.6.2 has no UidTerm. This term matches the messages of an IMAP
 * folder whose UID lies in [start, end], like IMAP's "UID start:end".
 */
package javax.mail.search;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

public final class UidTerm extends SearchTerm {

    private final long start;
    private final long end;

    public UidTerm(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean match(Message msg) {
        Folder folder = msg.getFolder();
        if (!(folder instanceof UIDFolder))
            return false;
        try {
            long uid = ((UIDFolder) folder).getUID(msg);
            return uid >= start && uid <= end;
        } catch (MessagingException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UidTerm && ((UidTerm) obj).start == start && ((UidTerm) obj).end == end;
    }

    @Override
    public int hashCode() {
        return (int) (start * 31 + end);
    }
}
