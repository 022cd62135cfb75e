/*
 * Describes one communication event. Each constructor fixes the CommunicationProgressType and
 * fills only the fields that event carries, leaving the rest null or zero. The type tells a reader
 * which getters hold meaningful data.
 */
package com.alvator.nautamessenger.Communication;

import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;

public class CommunicationProgress {

    /**
     * Each constant matches the CommunicatorListener callback of the same name, one to one across
     * all six.
     */
    public enum CommunicationProgressType {
        ON_MESSAGE_RECEIVED,
        ON_MESSAGE_SENT,
        ON_MESSAGE_SEND_ERROR,
        ON_ERROR_MESSAGE_RECEIVED,
        ON_COMMUNICATION_ERROR,
        ON_TRANSFER_PROGRESS
    }


    /**
     * These fields are package-private, so other classes in this package can set them after
     * construction.
     */
    MessengerResponse response;
    MessengerResponse errorResponse;
    public MessengerRequest request;
    private long progress;
    String filename;
    private CommunicationProgressType type;
    public String getError() {
        return error;
    }

    public String getFilename() {
        return filename;
    }

    public MessengerResponse getResponse() {
        return response;
    }

    public MessengerResponse getErrorResponse() {
        return errorResponse;
    }

    public MessengerRequest getRequest() {
        return request;
    }

    public long getProgress() {
        return progress;
    }

    public CommunicationProgressType getType() {
        return type;
    }

    String error;
    String mailResponseUid;

    public String getMailResponseUid() {
        return mailResponseUid;
    }

    public CommunicationProgress(MessengerResponse response, String mailResponseUuid) {
        this.response = response;
        this.mailResponseUid = mailResponseUuid;
        type = CommunicationProgressType.ON_MESSAGE_RECEIVED;
    }

    public CommunicationProgress(String mailResponseUuid) {
        this.mailResponseUid = mailResponseUuid;
        type = CommunicationProgressType.ON_MESSAGE_SENT;
    }

    /**
     * This constructor, (MessengerRequest, String) and (MessengerResponse, String) all accept a
     * literal null as first argument, so such a call won't compile without a cast.
     */
    public CommunicationProgress(String mailResponseUuid, String error) {
        this.mailResponseUid = mailResponseUuid;
        this.error = error;
        type = CommunicationProgressType.ON_MESSAGE_SEND_ERROR;
    }

    public CommunicationProgress(MessengerResponse errorResponse) {
        this.errorResponse = errorResponse;
        type = CommunicationProgressType.ON_ERROR_MESSAGE_RECEIVED;

    }

    public CommunicationProgress(MessengerRequest request, String error) {
        this.request = request;
        this.error = error;
        type = CommunicationProgressType.ON_COMMUNICATION_ERROR;
    }

    /**
     * filename and progress are set only for transfer events; for every other type, progress stays
     * 0.
     */
    public CommunicationProgress(MessengerRequest request, long progress, String filename) {
        this.request = request;
        this.progress = progress;
        this.filename = filename;
        this.type = CommunicationProgressType.ON_TRANSFER_PROGRESS;
    }
}
