/*
 * Replaces Robolectric's IntentService shadow so that a service stops only after its newest
 * request. onStartCommand records the start id and then runs the real IntentService code, and
 * stopSelf(startId) is passed on to Robolectric only when that id is the latest one recorded.
 */
package com.cytetix.bestinstrumental;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part, for every test (robolectric.properties): as on a phone, stopSelf(startId)
 * stops an IntentService only when no later request has come in. Robolectric's stops it whatever
 * the id, and AppHost then destroys it with a request still queued.
 */
@Implements(IntentService.class)
public class PlatformIntentService extends ShadowIntentService {
    @RealObject
    private IntentService service;
    /**
     * Volatile because the id is written in onStartCommand on the main thread and read in
     * stopSelf, which IntentService calls from its worker thread.
     */
    private volatile int lastStartId;

    @ForType(IntentService.class)
    interface IntentServiceCalls {
        @Direct
        int onStartCommand(Intent intent, int flags, int startId);
    }

    @Implementation
    protected int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Direct reaches the real IntentService method instead of this shadow, which would call
        // itself again.
        return reflector(IntentServiceCalls.class, service).onStartCommand(intent, flags, startId);
    }

    @Override
    protected void stopSelf(int startId) {
        // With requests 1 and 2 queued, stopSelf(1) after the first does nothing because
        // lastStartId is 2, and stopSelf(2) after the second stops the service.
        if (startId == lastStartId) {
            super.stopSelf(startId);
        }
    }
}
