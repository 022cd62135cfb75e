/*
 * Keeps one long-lived socket to a configured server, sends the stored auth token, and turns each
 * framed response into a new chat message or a contact-joined notification. onStartCommand reads
 * address and port from preferences and, on the first start only, posts a message to a dedicated
 * handler thread. On that thread performService connects, sends the login line, then reads
 * responses until a read fails. On failure it closes the socket, tells bound callbacks, waits five
 * seconds and either queues a reconnect or marks itself waiting. The shared flags
 * waitingForConnection and tryToReconnect let NetworkReceiver queue that reconnect later.
 */
package com.alvator.nautamessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class NautaMessengerIdleService extends Service {

    /**
     * Values of the network preference sPref: WIFI accepts only a Wi-Fi network, ANY accepts any
     * active network.
     */
    private static final String WIFI = "Wi-Fi";
    private static final String ANY = "Any";
    /**
     * Refreshed from preferences in each onStartCommand and used by Connect, so a change takes
     * effect at the next connection attempt.
     */
    private String address;
    private int port;
    DBHandler dbHandler;

    @Override
    public void onCreate() {
        Log.e("ids","oncreate");
        NMConstants.setAuthToken(PreferenceManager.getDefaultSharedPreferences(this).getString("user_auth",""));
        // stopSelf only schedules the stop, so the setup below still runs and onDestroy later
        // unregisters the receiver and quits the looper.
        if (NMConstants.getAuthToken().isEmpty()) {
            connected = false;
            Toast.makeText(this, R.string.no_se_pudo_autorizar_el_usuario, Toast.LENGTH_SHORT).show();
            stopSelf();
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        chatsManager = ChatsManager.getSingleton(this);
        dbHandler = DBHandler.getSingleton(this);
        // Network I/O runs on its own looper thread because performService blocks for as long as a
        // connection lasts.
        HandlerThread thread = new HandlerThread(getString(R.string.ServiceStartArguments), Thread.MAX_PRIORITY);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        globalInterface = new CopyOnWriteArrayList<>();
        // The BroadcastReceiver that tracks network connectivity changes.
        receiver = new NetworkReceiver();
        // The receiver re-evaluates connectivity on each change and is the path that restarts a
        // connection left in the waiting state.
        this.registerReceiver(receiver, filter);
    }
    ChatsManager chatsManager;

    static private final String sPref = ANY;
    private NetworkReceiver receiver;

    /**
     * waitingForConnection is set when an attempt finds no usable network or gives up after a
     * failure, tryToReconnect holds the last shouldConnect result seen by the receiver, and
     * started lets only the first onStartCommand launch the loop.
     */
    private boolean waitingForConnection = false;
    private boolean tryToReconnect = false;
    private boolean started = false;

    public boolean connected = false;

    /**
     * CopyOnWriteArrayList lets the handler thread iterate these callbacks while binder calls add
     * or remove entries.
     */
    private List<GlobalServiceInterface> globalInterface;
    private ServiceHandler mServiceHandler;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ids","starcommand" + startId);
        NMConstants.setAuthToken(PreferenceManager.getDefaultSharedPreferences(this).getString("user_auth",""));
        if (NMConstants.getAuthToken().isEmpty()) {
            connected = false;
            Toast.makeText(this, R.string.no_se_pudo_autorizar_el_usuario, Toast.LENGTH_SHORT).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        address = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_direct_server_address_key),getString(R.string.server_address));
        // Integer.valueOf throws NumberFormatException if the stored port text is not a whole
        // number, for example "80a".
        port = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_direct_server_port_key),getString(R.string.server_port)));
        // Later start commands only refresh address and port; the running loop uses them at its
        // next Connect.
        if (!started) {
            started = true;
            Message msg = mServiceHandler.obtainMessage();
            // arg1 0 is the first-run message that also builds the notification builders; 11 is
            // the reconnect message.
            msg.arg1 = 0;
            mServiceHandler.sendMessage(msg);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // token check again.
        return START_STICKY;
    }
    public class myBinder extends Binder {
        /**
         * Adds the caller's callback only once, so a repeated bind with the same object gets no
         * duplicate onConnect or onDisconnect calls; detachService removes it.
         */
        public NautaMessengerIdleService getService(GlobalServiceInterface gi) {
            if (!globalInterface.contains(gi)){
                globalInterface.add(gi);
            }
            return NautaMessengerIdleService.this;
        }
        public void detachService(GlobalServiceInterface gi) {
            globalInterface.remove(gi);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new myBinder();
    }

    @Override
    public void onDestroy() {
        Log.e("ids","ondestroy");
// Unregisters BroadcastReceiver when app is destroyed.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
        // Quitting the looper does not interrupt a blocked read, so the socket is closed too,
        // which makes the pending readLine throw inside performService.
        mServiceHandler.getLooper().quit();
        try {
            if (mServiceHandler.socket != null)
                mServiceHandler.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean shouldConnect() {
        Log.e("ids", "shouldconnect");
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With sPref fixed to ANY, the result is true whenever any active network exists; the
        // Wi-Fi branch applies only if sPref is WIFI.
        if (WIFI.equals(sPref) && networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // Wi-Fi only setting and the device has a Wi-Fi connection.
            return true;
            // Any network setting and there is an active network connection.
        } else if (ANY.equals(sPref) && networkInfo != null) {
            return true;
            // Otherwise there is no usable connection.
        }
        return false;
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ids", "onreceive");
            tryToReconnect = shouldConnect();
            // The queued message runs on the same thread as performService, so while a connection
            // loop is running it is handled only after that loop ends.
            if (waitingForConnection && tryToReconnect) {
                Message mes = new Message();
                mes.arg1 = 11;
                mServiceHandler.sendMessage(mes);
            }
        }
    }

    NotificationCompat.Builder mBuilder;
    NotificationCompat.Builder mBuilder2;
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Built on the first-run message and attached to the contact-joined notification so
         * tapping it opens NMActivity.
         */
        private PendingIntent pendingIntent;
        @Override
        public void handleMessage(Message msg) {
            Log.e("ids","handlemessage" + msg.arg1);
            // Message 0 runs before any reconnect can be queued, so the builders and pendingIntent
            // it creates exist by the time getResponse uses them.
            if (msg.arg1==0) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), NMActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder = new NotificationCompat.Builder(NautaMessengerIdleService.this);
                mBuilder.setSmallIcon(R.drawable.arrow_left);
                mBuilder2 = new NotificationCompat.Builder(NautaMessengerIdleService.this);
                mBuilder.setSmallIcon(R.drawable.arrow_left);
                performService();
            }else
            if (msg.arg1 == 11){
                performService();
            }
        }

        private Socket socket;
        private PrintWriter writer;
        private BufferedReader r;

        public void performService(){
            Log.e("ids","performservice");
            // Without a usable network it returns at once and leaves the restart to
            // NetworkReceiver.
            if (!shouldConnect()) {
                Log.e("ids", "performservice waitingconnection=false");
                waitingForConnection = true;
            }else {
                try {


                    Connect();

                    loginAndIdle();

                    // isConnected stays true once a socket has connected, so this loop is left by
                    // an exception from getResponse, such as a closed stream, a socket error or a
                    // read timeout, which lands in the catch below.
                    do {
                        getResponse();
                    } while (socket.isConnected());

                    cleanConnection();
                } catch (Exception e1) {
                    Log.e("ids", "catching loose connection");
                    connected = false;
                    try {
                        cleanConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (GlobalServiceInterface gi : globalInterface) {
                        if (gi != null)
                            gi.onDisconnect();
                    }


                    // Waits five seconds before retrying; looping on the clock resumes the wait if
                    // it wakes early, for example woken after 1200 ms it waits the remaining 3800
                    // ms.
                    long endTime = System.currentTimeMillis() + 5000;
                    while (System.currentTimeMillis() < endTime) {
                        synchronized (this) {
                            try {
                                wait(endTime - System.currentTimeMillis());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // tryToReconnect reflects the last connectivity broadcast, not a fresh check;
                    // if false, the next broadcast that finds a network restarts the loop.
                    if (tryToReconnect) {
                        // queued rather than called, so that a long outage doesn't deepen the stack
                        Message mes = obtainMessage();
                        mes.arg1 = 11;
                        sendMessage(mes);
                    } else {
                        waitingForConnection = true;
                    }
                }
            }
        }


        private void Connect() throws IOException {
            Log.e("ids","connect");
            socket = new Socket(address, port);
            // A read that waits more than 600000 ms, ten minutes, throws SocketTimeoutException,
            // which ends the session and takes the reconnect path.
            socket.setSoTimeout(600000);
            connected = true;
            for (GlobalServiceInterface gi : globalInterface) {
                if (gi != null)
                    gi.onConnect();
            }

            writer = new PrintWriter(socket.getOutputStream());
            r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }

        private void cleanConnection() throws IOException {
            Log.e("ids", "cleanconnection");
            // Closing the socket also closes its streams, so the reader needs no separate close.
            socket.close();
            writer.close();
        }

        private void loginAndIdle() {
            Log.e("ids", "loginanidle");

            // One line with the token between two fixed resource strings; flush is needed because
            // this PrintWriter has no autoflush and would keep the line buffered.
            writer.println(getString(R.string.idle_command_text_start) + NMConstants.getAuthToken() + getString(R.string.idle_command_text_end));
            writer.flush();

        }
        /**
         * Body of the last handled response; an identical body received next is skipped, so the
         * same message or join is not handled twice in a row.
         */
        String lastmessage = "";
        private void getResponse() throws IOException {
            StringBuilder total = new StringBuilder();
            // A response is a run of lines ended by a fixed trigger line; the lines are joined
            // without separators before JSON parsing, and the trigger line is not included.
            do {
                String line = r.readLine();
                // a closed stream is a lost connection: the caller reconnects
                if (line == null)
                    throw new IOException("connection closed");
                if (line.equals(getString(R.string.idle_command_server_response_trigger))) {
                    break;
                }
                total.append(line);
            } while (true);
            Gson gson = new Gson();
            String message = total.toString();
            if (!message.equals(lastmessage)){
                lastmessage=message;
            MessengerResponse response = gson.fromJson(message, MessengerResponse.class);
            // r_type selects the handler and any other value is parsed then ignored; a missing
            // r_type makes parseInt throw, which ends the connection through the catch in
            // performService.
            int responseType = Integer.parseInt(response.parameters.get("r_type"));

            switch (responseType) {
                // incoming message
                case 0:
                    String from = response.parameters.get("from");
                    String preview = response.parameters.get("preview");
                    String type = response.parameters.get("msgtype");
                    String time_stamp = response.parameters.get("timestamp");
                    try {
                        // Converts the server timestamp from the standard format to the display
                        // format, both in Locale.US; an unparsable value is replaced by the
                        // current time.
                        time_stamp = new SimpleDateFormat(getString(R.string.timestamp_format), Locale.US).format(new SimpleDateFormat(getString(R.string.standard_date_time_format_string), Locale.US).parse(time_stamp));
                    } catch (Exception ex) {
                        time_stamp = (new SimpleDateFormat(getString(R.string.timestamp_format), Locale.US).format(new Date()));
                        ex.printStackTrace();
                    }

                    // Text messages keep size 0; other types take filesize from the response.
                    String file_size = "0";
                    if (!type.equals("text"))
                    file_size = response.parameters.get("filesize");
                    chatsManager.onNewMessage(from,time_stamp,preview,type,null,null,Long.valueOf(file_size));

                    break;
                // a contact joined the messenger
                case 1:


                    String on_messenger = response.parameters.get("unsynced_contacts");
                    ContactData data = gson.fromJson(on_messenger,ContactData.class);
                    String cd = data.contact_data;
                    // more than 0 only the first time: the contact is marked as having an account
                    int joined = dbHandler.SetContactHasAccount(cd);

                    for (GlobalServiceInterface gi: globalInterface){
                        if (gi != null)
                            gi.onNewContact(cd);
                    }

                    // Contact photos are cached by the contact key, so the lookup by contact id
                    // runs only on a cache miss.
                    Bitmap bm = chatsManager.getCache().get(cd);
                    if (bm == null) {
                        bm = ContactHelper.getContactImage(getApplicationContext(),dbHandler.getContactId(cd));
                        chatsManager.getCache().put(cd,bm);
                    }
                    mBuilder.setLargeIcon(bm);
                    mBuilder.setContentTitle(dbHandler.getContactName(cd));
                    mBuilder.setContentText(getString(R.string.ahora_podemos_chatear));
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
                    }
                    mBuilder.setContentIntent(pendingIntent);
                    // A fixed id means each new join notification replaces the previous one
                    // instead of stacking.
                    int mNotificationId = 1;
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (PreferenceManager.getDefaultSharedPreferences(NautaMessengerIdleService.this).getBoolean(getString(R.string.pref_notifications_enabled_key),true))
                    // mId allows you to update the notification later on.
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    if (joined > 0) {
                        time_stamp = (new SimpleDateFormat(getString(R.string.timestamp_format), Locale.US).format(new Date()));
                        //guardamos un mensaje de bienvenida al nuevo contacto si no lo teniamos registrado en la DB... por ende no existe el chat del nuevo contacto.
                        chatsManager.onNewMessage(data.contact_data,time_stamp,"Acabo de unirme a NautaMessenger!","text",null,null,null);
                    }
                    break;
                }
            }
        }



    }
}
