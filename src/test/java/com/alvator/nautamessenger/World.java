package com.alvator.nautamessenger;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.alvator.nautamessenger.Communication.MailCommunicator.MessagesSyncManager;
import com.alvator.nautamessenger.Communication.MessageHandler;
import com.alvator.nautamessenger.Communication.NMClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.Demo;
import stubs.MailServer;
import stubs.MessengerServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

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
        // the first-run hint loops its animation until a tap: frames run only as time is advanced
        ShadowChoreographer.setPaused(true);
        NMConstants.setAuthToken(null);
        NMConstants.setUsingMail(false);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the direct-mode idle service as the system would, bindable by the chat list. */
    static NautaMessengerIdleService startIdleService() {
        NautaMessengerIdleService service = Robolectric.buildService(NautaMessengerIdleService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NautaMessengerIdleService.class), service.onBind(null));
        return service;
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
