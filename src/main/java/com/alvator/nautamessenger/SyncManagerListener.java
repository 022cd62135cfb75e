package com.alvator.nautamessenger;

/**
 * Callbacks of a mail sync and of the persistent (IDLE) mail connection.
 */
public interface SyncManagerListener {

    enum IdleStatus {
        Disconnected, Connecting, Connected, Waiting
    }

    void onStartSync();

    /**
     * error is null on success, otherwise the message followed by the stack trace.
     */
    void onEndSync(String error, int newMessages, int numNMMessages);

    void onIdleConnectionStatusChange(IdleStatus newStatus);
}
