/*
 * Maps a user's mail folder names to file paths under the home directory of the running JVM and
 * wraps the result in a DefaultMailFile. Absolute paths are kept as given, "~" prefixes are
 * resolved against home, and other names are placed directly under home.
 */
package com.sun.mail.mbox;

import java.io.File;

/**
 * <code>Mailbox</code> factory implementation.<br>
 * It returns conventional <code>MailFile</code>, which
 * uses JVM <code>File</code>.
 * @see MailFile
 **/
public class DefaultMailbox extends Mailbox {

    /**
     * Read once at construction from the "user.home" system property.
     */
    private String home;

    public DefaultMailbox() {
        home = System.getProperty("user.home");
    }

    @Override
    public MailFile getMailFile(String user, String directory) {
        return new DefaultMailFile(filename(user, directory));
    }

    @Override
    public String filename(String user, String folder) {
        String filename;

        try {
            // An empty folder makes charAt throw, which the catch below handles, but a null folder
            // is not caught here.
            char initialchar = folder.charAt(0);
            if (initialchar == File.separatorChar) {
                filename = folder;
            } else if (initialchar == '~') {
                String uname = "";
                int i = folder.indexOf(File.separatorChar);
                if (i > 0) {
                    uname = folder.substring(i);
                    folder = folder.substring(0, i);
                }
                filename = home + uname;
            } else {
                // Any casing of "inbox" becomes "INBOX", so "inbox" maps to home + "/INBOX".
                if (folder.equalsIgnoreCase("INBOX")) {
                    folder = "INBOX";
                }
                filename = home + File.separator + folder;
            }
        } catch (StringIndexOutOfBoundsException e) {
            // folder was empty string
            filename = folder;
        }

        return filename;
    }

}
