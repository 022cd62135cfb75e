/*
 * Stand-in (stubs/): the mbox module of JavaMail is not served. Only what DefaultMailFile
 * implements: a mailbox file that can be locked.
 */
package com.sun.mail.mbox;

import java.io.FileDescriptor;

public interface MailFile {

    boolean lock(String mode);

    void unlock();

    void touchlock();

    FileDescriptor getFD();
}
