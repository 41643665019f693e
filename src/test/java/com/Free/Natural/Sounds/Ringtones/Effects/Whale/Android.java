package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part, which Robolectric only records, for the services the app starts and binds:
 * each start reaches the service's one instance, made on its first use, and a bind gets that
 * instance's binder.
 */
final class Android {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Android() {
        // LocalBroadcastManager's one instance would outlive the test, still calling the receivers
        // of the last test's services and screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    /**
     * Runs the main thread's queue and the started services until done holds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds here too: they carry no action and no extras, unlike any
                // start of the app's.
                if (intent.getAction() == null && intent.getExtras() == null) {
                    continue;
                }
                controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), controller.get().onBind(null));
        }
        return controller;
    }
}
