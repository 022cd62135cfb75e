/*
 * Stand-in (stubs/) for the part of Android that runs the app's own services, registered for
 * every run in robolectric.properties: startService creates the service and delivers
 * onStartCommand, bindService connects to it once it runs (creating it with BIND_AUTO_CREATE),
 * unbindService calls no onServiceDisconnected, and a stopped service with nothing bound is
 * destroyed. All of it happens on the main thread, as the system posts it.
 */
package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Services extends ShadowContextImpl {

    private static class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        final List<ServiceConnection> connections = new ArrayList<>();
    }

    private static final Map<ComponentName, Running> running = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
    private static int startId;
    /** The app whose services run: a new one (the next test) starts with none. */
    private static Application app;

    private static boolean own(Intent intent) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            bound.clear();
        }
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @SuppressWarnings("unchecked")
    private static Running create(Intent intent) {
        Running r = running.get(intent.getComponent());
        if (r == null) {
            r = new Running();
            try {
                r.controller = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(intent.getComponent(), r);
            for (Map.Entry<ServiceConnection, ComponentName> waiting : bound.entrySet())
                if (waiting.getValue().equals(intent.getComponent()))
                    connect(r, intent, waiting.getKey());
        }
        return r;
    }

    private static void connect(Running r, Intent intent, ServiceConnection connection) {
        if (r.binder == null)
            r.binder = r.controller.get().onBind(intent);
        r.connections.add(connection);
        connection.onServiceConnected(intent.getComponent(), r.binder);
    }

    private static void destroyIfUnused(ComponentName component) {
        Running r = running.get(component);
        if (r != null && !r.started && r.connections.isEmpty()) {
            running.remove(component);
            r.controller.destroy();
        }
    }

    @Implementation
    protected ComponentName startService(final Intent intent) {
        ComponentName component = super.startService(intent);
        if (own(intent))
            post(new Runnable() {
                public void run() {
                    Running r = create(intent);
                    r.started = true;
                    // Start ids come from one counter shared by every service and never reset,
                    // unlike Android, which numbers each service's starts from 1.
                    r.controller.withIntent(intent).startCommand(0, ++startId);
                }
            });
        return component;
    }

    @Implementation
    protected boolean stopService(final Intent intent) {
        boolean stopped = super.stopService(intent);
        if (own(intent))
            post(new Runnable() {
                public void run() {
                    Running r = running.get(intent.getComponent());
                    if (r != null) {
                        r.started = false;
                        destroyIfUnused(intent.getComponent());
                    }
                }
            });
        return stopped;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
        if (!own(intent))
            return super.bindService(intent, connection, flags);
        bound.put(connection, intent.getComponent());
        post(new Runnable() {
            public void run() {
                Running r = running.get(intent.getComponent());
                if (r == null && (flags & Context.BIND_AUTO_CREATE) != 0)
                    create(intent);
                else if (r != null && bound.containsKey(connection))
                    connect(r, intent, connection);
            }
        });
        // For the app's own services this is true even when the class does not exist (create then
        // throws on the main thread), unlike Android, which returns false for a service it cannot
        // find.
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        ComponentName component = bound.remove(connection);
        if (component == null) {
            super.unbindService(connection);
            return;
        }
        Running r = running.get(component);
        if (r != null) {
            r.connections.remove(connection);
            // The last connection leaving calls no onUnbind here, unlike Android, which calls it
            // on the service then.
            destroyIfUnused(component);
        }
    }
}
