package com.alvator.nautamessenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.NMClient;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.Demo;
import stubs.MailServer;
import stubs.MessengerServer;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in servers (one pair for the test JVM), a fresh app state for each test,
 * and waiting for the app's background work.
 */
class World {
    static MailServer mail;
    static MessengerServer server;

    static void start() throws Exception {
        if (mail == null) {
            mail = new MailServer();
            server = new MessengerServer(mail);
            Demo.users(mail, server);
        }
        set(DBHandler.class, "singleton", null);
        set(ChatsManager.class, "singleton", null);
        set(ContactPictureLoader.class, "singleton", null);
        set(ContactsManager.class, "singleton", null);
        set(MessageHandler.class, "singleton", null);
        set(MessagesSyncManager.class, "syncManagerSingleton", null);
        set(NMClient.class, "singleton", new NMClient());
        ChatsManager.pendingMessages = 0;
        NMConstants.setAuthToken(null);
        NMConstants.setUsingMail(false);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Signs the phone in as a stored user: a mail user when mail is given, else a direct one. */
    static MessengerServer.Account signedIn(String phone, String mailAddress, String password) {
        MessengerServer.Account a = new MessengerServer.Account();
        a.phone = phone;
        a.mail = mailAddress;
        a.token = "token" + phone;
        server.accounts.put(phone, a);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_auth", a.token).putString("vphone", phone)
                .putBoolean("pref_use_mail", mailAddress != null).putBoolean("tuto1_displayed", true).putBoolean("tuto2_displayed", true);
        if (mailAddress != null) {
            mail.addAccount(mailAddress, password);
            for (String key : new String[]{"pref_mail_account_address_key", "pref_mail_account_smtp_username_key", "pref_mail_account_imap_username_key", "pref_login_mail"})
                prefs.putString(key, mailAddress);
            prefs.putString("pref_mail_account_smtp_password_key", password).putString("pref_mail_account_imap_password_key", password);
        }
        prefs.commit();
        return a;
    }

    /** Another user's app sends a message (or a file) through the messenger server over TCP. */
    static void send(MessengerServer.Account from, String to, String type, String body, byte[] file) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("auth_token", from.token);
        params.put("to", to);
        params.put("msgtype", type);
        params.put("body", body);
        if (file != null)
            params.put("attsize", String.valueOf(file.length));
        request(RequestActions.RequestAction.ACTION_SEND_MESSAGE, params, file);
    }

    /** Another user's app sends a request to the messenger server over TCP; returns the answer. */
    static String request(RequestActions.RequestAction action, Map<String, String> params, byte[] file) throws Exception {
        Socket socket = new Socket("127.0.0.1", MessengerServer.PORT);
        socket.getOutputStream().write((new Gson().toJson(new MessengerRequest(action, params)) + (file == null ? "" : "\n")).getBytes("UTF-8"));
        if (file != null)
            socket.getOutputStream().write(file);
        socket.shutdownOutput();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int b;
        while ((b = socket.getInputStream().read()) >= 0)
            answer.write(b);
        socket.close();
        return answer.toString("UTF-8");
    }

    /** Another user's app keeps its idle connection; each call of the reader gives one push. */
    static BufferedReader idle(MessengerServer.Account user) throws Exception {
        Socket socket = new Socket("127.0.0.1", MessengerServer.PORT);
        socket.getOutputStream().write(("{\"idle\":\"" + user.token + "\"}\n").getBytes("UTF-8"));
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    }

    /** Pulls the chat list down with a finger, as a user asks for a refresh. */
    static void pull(Activity list) throws Exception {
        View view = list.findViewById(R.id.swiperefreshchats);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 110; y <= 600; y += 10)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 600, 0));
        settle();
    }

    /** Clicks a view and lets the main looper run the click's work. */
    static void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    /** Lets half a second of the main looper run: layout passes, animations, posted work. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        fail("waited in vain for " + what);
    }
}
