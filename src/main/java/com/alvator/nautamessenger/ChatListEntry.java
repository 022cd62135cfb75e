/*
 * Plain record of one chat list row: contact, preview, date, unread flag.
 */
package com.alvator.nautamessenger;

import java.util.Date;

class ChatListEntry {
    String c_name;
    String c_data;
    String last_message;
    Date date;

    boolean new_message;
}
