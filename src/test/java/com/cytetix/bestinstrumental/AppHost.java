package com.cytetix.bestinstrumental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to the test: it starts a screen from its launcher
 * entry and runs the services the app starts, each in one instance until it stops itself.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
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
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(component, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /** The running instance of a service the app started or bound, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(new ComponentName(app, type));
        return controller != null ? (T) controller.get() : null;
    }

    /** The launcher intent of the screen with the given simple class name, as the launcher sends it. */
    Intent launcherIntent(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                return new Intent(main)
                        .setComponent(new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** Starts a screen from its launcher entry; the playback service it binds is there to bind. */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
        if (service(AudioService.class) == null) {
            bindable(AudioService.class);
        }
        Intent intent = launcherIntent(screen);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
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
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = deliverStartedServices();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            stopFinishedServices();
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = running.get(component);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    private void stopFinishedServices() {
        running.entrySet().removeIf(entry -> {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
    }
}
