package com.sun.mail.mbox;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Default implementation of <code>MailFile</code>.
 * @see MailFile
 **/
@SuppressWarnings("serial")
class DefaultMailFile extends File implements MailFile {

    /**
     * Related <code>RandomAccessFile</code> instance to get locking
     **/
    protected transient RandomAccessFile file;

    DefaultMailFile(String filename) {
        super(filename);
    }

    @Override
    public boolean lock(String mode) {
        try {
            // Locking only opens the file in the given mode. It returns false when the file cannot
            // be opened, e.g. a missing file in "r" mode.
            file = new RandomAccessFile(this, mode);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public void unlock() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ex) {
                // Do nothing. There is nothing we can do here.
            }
            // Cleared so a second unlock does nothing and getFD returns null.
            file = null;
        }
    }

    @Override
    public void touchlock() {
        // Nothing to do.
    }

    @Override
    public FileDescriptor getFD() {
        // Returns null when the file is not locked or its descriptor cannot be read.
        FileDescriptor fd = null;
        if (file != null) {
            try {
                fd = file.getFD();
            } catch (IOException ex) {
                // Do nothing. There is nothing we can do here.
            }
        }
        return fd;
    }
}
