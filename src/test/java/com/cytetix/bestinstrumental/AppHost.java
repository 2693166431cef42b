/*
 * Stands in for the Android system around the app under Robolectric. It launches screens by their
 * launcher entries, creates and starts the services the app asks for, and runs the main looper in
 * real time until things go quiet. Services live in the running map keyed by component, and
 * bindable, service, start delivery and the stop sweep all share it, so a bound service and a
 * later start reach one instance. Tests launch screens through launch, which first makes the
 * playback service bindable, and wait through waitFor, which settles repeatedly. Static helpers
 * fake the user's answers, the asset tags and the HTTP servers.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the test: it starts a screen from its launcher
 * entry and runs the services the app starts, each in one instance until it stops itself. It
 * also plays the parts around the app that the tests share: the servers the playlists point at,
 * the user's answers to the screens' menus and requests, the tags of the asset tracks, and a
 * listener to the app's local broadcasts.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per component: an entry is added on the first bind or start and removed when
     * the service stops itself, so a later start builds a fresh instance.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts up across all starts, so each onStartCommand call gets a distinct start id, as the
     * system gives.
     */
    private int startId;

    AppHost() {
        // A new process starts with no local receivers: LocalBroadcastManager keeps its instance,
        // with the receivers of earlier tests' screens and services, in a static field that
        // Robolectric does not reset.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // As on a phone, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Lets the app bind the given service: Robolectric connects a bindService call only to a
     * binder it was given beforehand, so the service is created now and its binder handed over.
     * Later starts of that service reach the same instance.
     */
    <T extends Service> T bindable(Class<T> type) {
        ComponentName component = new ComponentName(app, type);
        // create() runs onCreate before onBind is called below, so the binder handed over comes
        // from a fully created service.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(component, controller);
        // The binder is fetched once here, and every later bindService for this component gets
        // this same object.
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /** The running instance of a service the app started or bound, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(new ComponentName(app, type));
        // The unchecked cast holds because the key is the component built from the same class the
        // caller passes.
        return controller != null ? (T) controller.get() : null;
    }

    /** The launcher intent of the screen with the given simple class name, as the launcher sends it. */
    Intent launcherIntent(String screen) {
        // Limiting to this package keeps other apps' entries out; the query returns every activity
        // of the app with a MAIN/LAUNCHER filter.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            // Matching the name after a dot means "Audio" would not pick a class named "XAudio",
            // while the class's package may still differ from the app's.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                return new Intent(main)
                        .setComponent(new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        // An unknown name fails the test instead of launching nothing.
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** Starts a screen from its launcher entry; the playback service it binds is there to bind. */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
        // Checked first so that a second launch in one test reuses the running service instead of
        // replacing its controller and binder.
        if (service(AudioService.class) == null) {
            bindable(AudioService.class);
        }
        Intent intent = launcherIntent(screen);
        // The class comes from the manifest entry's name, so the test needs only the simple name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible; the
        // settle then lets the service starts and bindings made on the way run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Up to 2 s, but settle returns early once nothing has happened for 300 ms.
        settle(2000);
        return controller;
    }

    /**
     * Delivers every service start the app has made, and runs the main looper, until nothing has
     * happened for a while or the time is up. Work on the services' own threads is waited for.
     * The main looper's clock moves on with real time, so delayed posts run as they would on a
     * phone.
     */
    void settle(long maxMillis) {
        // The deadline caps the whole loop; quietSince marks the last moment anything was pending,
        // and last is the time the looper has been advanced to.
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = deliverStartedServices();
            long now = System.currentTimeMillis();
            // Advancing the paused looper by the real time since the previous pass runs the posts
            // that fell due, so a post delayed 500 ms runs on the pass about 500 ms after it was
            // made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Swept after the looper pass, so a stopSelf made during it is handled in the same
            // iteration.
            stopFinishedServices();
            // A delivered start or a message still queued resets the quiet timer, and only more
            // than 300 ms with neither ends the wait early.
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                // The sleep gives the app's background threads time between passes; this is how
                // their work is waited for.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait cut short, so the test thread's
                // interruption is not lost.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Drains every startService intent the app has queued, and returns true when at least one was
     * delivered so that settle counts the pass as busy.
     */
    @SuppressWarnings("unchecked")
    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = running.get(component);
            // A service that is not already bound or started is built with its start intent and
            // created here, on its first start.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component, controller);
            }
            // withIntent makes this intent the one the service sees; flags 0 and a fresh id match
            // a plain startService.
            controller.withIntent(intent).startCommand(0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    private void stopFinishedServices() {
        // Removing the entry while destroying the service means a later start of the same
        // component creates a new instance, as after onDestroy on a phone.
        running.entrySet().removeIf(entry -> {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
    }

    /**
     * Settles the app until the condition holds; the test fails when it does not hold within
     * 30 s. Work on the app's own threads is waited for.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before each 100 ms settle, so one that is already true returns
        // at once without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(100);
        }
    }

    /** The local broadcasts of the actions (prefix + name, category DEFAULT), in the order they come from now on. */
    List<Intent> broadcasts(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches only if all its categories are in the filter, so DEFAULT is added to
        // accept intents sent with it; intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<Intent>();
        // The receiver is never unregistered; the constructor's reset of the manager's static
        // instance is what drops it before the next test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Gives or takes the app's right to change the system settings, which Settings.System.canWrite reads. */
    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED, not the default mode, is what makes canWrite read as refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the screen's last permission request, which asks for external storage, as the user
     * does: with PERMISSION_GRANTED the permission is granted, else it is refused. Returns the request.
     */
    static ShadowActivity.PermissionsRequest answerStorageRequest(Activity screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Fails the test if the last request was for anything else, so an unexpected permission
        // prompt is caught.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded before the result callback, so code in onRequestPermissionsResult
        // that checks the permission sees it granted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(screen).grantPermissions(request.requestedPermissions);
        // The results array has a single entry, matching the single storage permission checked
        // above.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return request;
    }

    /** The row's context-menu entry of the group, in the menu the screen fills on a long press; null when it is not offered. */
    static MenuItem contextEntry(Activity screen, View row, int group) {
        // A fresh menu builder stands in for the long press: createContextMenu asks the row's
        // listener to fill it without any dialog being shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        // The first item of the group wins, and any later items of that group are ignored.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * The source Robolectric's retriever knows the asset by (a path in the assets). The screens
     * open their own descriptor of an asset, so sources are told apart by the asset's offset in
     * the package.
     */
    static DataSource assetSource(String path) throws IOException {
        // The transform names a descriptor source by its offset alone, so the descriptor opened
        // here and the one the screen opens later map to the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // getStartOffset is the asset's position within the package, the same for every descriptor
        // opened on that asset.
        return DataSource.toDataSource("asset at " + RuntimeEnvironment.getApplication().getAssets().openFd(path).getStartOffset());
    }

    /**
     * Starts an HTTP server on 127.0.0.1 and the port (0 for a free one) whose handler answers
     * every path. Another build on this machine may hold the playlists' port 8347 for a while: the
     * port is waited for, 10 minutes at most.
     */
    static HttpServer serve(int port, HttpHandler handler) throws Exception {
        // Retries every 200 ms, only while the port is in use; any other failure propagates at
        // once.
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                // A backlog of 0 lets the system choose its default.
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", handler);
                // With no executor set, the server handles exchanges on a thread it starts here,
                // apart from the test thread, so handlers run concurrently with the test.
                server.start();
                return server;
            } catch (BindException e) {
                // Once the deadline has passed, the last BindException is rethrown.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Answers the exchange with 200 and the body in UTF-8, or with 404 and no body when there is none. */
    static void respond(HttpExchange exchange, String body) throws IOException {
        respond(exchange, body != null ? body.getBytes(StandardCharsets.UTF_8) : null);
    }

    /** Answers the exchange with 200 and the bytes, or with 404 and no body when there are none. */
    static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // A length of -1 tells the server that no body follows; with 200 the exact byte count is
        // declared up front.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        // The stream is closed even when there is no body, which completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /**
     * Holds a server's answer until the latch, if there is one, is released; 30 s at most, so
     * that a test that fails while it holds an answer still stops its server.
     */
    static void hold(CountDownLatch latch) {
        try {
            // A null latch answers at once; when the await times out its false result is ignored
            // and the answer is sent anyway.
            if (latch != null) latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restoring the flag lets the server thread see the interruption after the answer is
            // sent.
            Thread.currentThread().interrupt();
        }
    }
}
