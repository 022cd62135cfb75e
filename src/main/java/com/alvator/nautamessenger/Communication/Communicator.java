/*
 * Base for transports that send a MessengerRequest asynchronously, returning the AsyncTask that
 * does the work and reporting outcomes to the given listener.
 */
package com.alvator.nautamessenger.Communication;

import android.os.AsyncTask;

import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;

public abstract class Communicator {

    CommunicatorListener listener;


    protected abstract AsyncTask sendRequest(MessengerRequest request, CommunicatorListener parentListener);

}
