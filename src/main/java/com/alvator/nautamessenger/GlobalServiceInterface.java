/*
 * Callbacks for connecting, disconnecting and a newly added contact, given by username.
 */
package com.alvator.nautamessenger;

interface GlobalServiceInterface {

    void onConnect();

    void onDisconnect();

    void onNewContact(String username);

}
