/*
 * Callback contract for passing a new chat message's details onward.
 */
package com.alvator.nautamessenger;

interface ChatInterface {
    public void onNewMessage(String c_data, String c_name, String last_message, String new_message, Long date, String body, Long row_id);

}
