/*
 * Process-wide access point holding one WebClient and one MailClient, both created together on the
 * first getSingleton call. SendRequest routes a request to mail when asked and to the web client
 * otherwise.
 */
package com.alvator.nautamessenger.Communication;

import android.content.Context;

import com.alvator.nautamessenger.Communication.MailCommunicator.MailClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.WebCommunicator.WebClient;

public class NMClient {



    private static NMClient singleton = new NMClient();

    private volatile WebClient wc;
    private volatile MailClient mc;
    private Context context;

    /**
     * Double-checked creation on volatile fields: Init runs at most while a client is missing.
     * Each call made before then overwrites the stored context, and later calls ignore theirs.
     */
    public static NMClient getSingleton(Context context){

        if(singleton.mc==null || singleton.wc==null){
            singleton.context= context.getApplicationContext();

            synchronized (singleton) {
                if (singleton.mc == null || singleton.wc == null) {
                    singleton.Init();
                }
            }
        }

        return singleton;
    }

    /**
     * Init is reached only through getSingleton, so an instance built with either public
     * constructor has no clients.
     */
    public NMClient(){

    }

    public NMClient(Context context){
        this.context = context.getApplicationContext();
    }

    private void Init(){
        wc = new WebClient(context);
        mc = new MailClient(context);
    }



    public WebClient getWebClient() {
        return wc;
    }

    public MailClient getMailClient() {
        return mc;
    }

    public void SendRequest(MessengerRequest request, CommunicatorListener listener){
        wc.sendRequest(request, listener);
    }

    /**
     * The uuid is used only on the mail path; the web path never sees it.
     */
    public void SendRequest(MessengerRequest request, CommunicatorListener listener, boolean useMail, String uuid){
        if(useMail)
            mc.sendRequest(request, listener, uuid);
        else
            wc.sendRequest(request, listener);

    }

}
