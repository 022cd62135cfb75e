/*
 * Callbacks a transport uses to report each request outcome: a received response, a sent or failed
 * message keyed by mail response id, a server error response, a transport error, and file transfer
 * progress.
 */
package com.alvator.nautamessenger.Communication;

import android.content.Context;

import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;

public interface CommunicatorListener {

    /**
     * This is the only callback that receives a Context.
     */
    void onMessageReceived(Context context, MessengerResponse response, String mailResponseUuid);
    void onMessageSent(String mailResponseUuid);
    void onMessageSendError(String mailResponseUuid, String error);
    void onErrorMessageReceived(MessengerResponse errorResponse);
    void onCommunicationError(MessengerRequest request, String error);
    void onTransferProgress(MessengerRequest request, long progress, String filename);
}
