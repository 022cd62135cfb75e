/*
 * Stand-in (stubs/): the mbox module of JavaMail is not served. Only what DefaultMailbox
 * overrides: a factory of the mail files of a user's folders.
 */
package com.sun.mail.mbox;

public abstract class Mailbox {

    public abstract MailFile getMailFile(String user, String folder);

    public abstract String filename(String user, String folder);
}
