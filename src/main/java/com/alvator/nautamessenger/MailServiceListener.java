/*
 * Callbacks for a mail service's connection lifecycle: connecting, connected, ping, and disconnect
 * with a message.
 */
package com.alvator.nautamessenger;

public interface MailServiceListener {

    void onConnect();

    void onDisconnect(String s);

    void onPing();

    void onStartConnecting();
}
