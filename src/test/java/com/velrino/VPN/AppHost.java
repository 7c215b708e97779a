package com.velrino.VPN;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velrino.VPN.AppController.ApplicationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The system's part for tests: it creates the VPN Service when the app binds it. */
final class AppHost {
    private AppHost() {
    }

    static ApplicationManager app() {
        return (ApplicationManager) RuntimeEnvironment.getApplication();
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> shown = new java.util.ArrayList<>();

    /** A screen the test shows; it is closed before the next test begins. */
    static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> screen(
            org.robolectric.android.controller.ActivityController<T> controller) {
        shown.add(controller);
        return controller;
    }

    /**
     * The app has one SyncController for its life, and its finalizer unbinds the shared Service
     * link; each test's is kept so that none is finalized while a later test runs.
     */
    private static final java.util.List<SyncController> controllers = new java.util.ArrayList<>();

    /** Closes the test's screens while its application is still the current one. */
    static void closeScreens() {
        controllers.add(app().syncController);
        for (org.robolectric.android.controller.ActivityController<?> controller : shown) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        shown.clear();
    }

    /** A new Service for each test; the app's static links to the last one's are dropped. */
    static ServiceController<Service> startService() {
        // The device's clock shows the time of day, as the gateway's does (Instant, as this class's
        // own System.currentTimeMillis reads the host's clock).
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        SyncController.serviceMessenger = null;
        Service.lastSiteName = "";
        MainHandler.uiHandler.removeCallbacksAndMessages(null);
        AuthFragment.mainHandler.removeCallbacksAndMessages(null);
        ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), Service.class),
                controller.get().onBind(new Intent(app(), Service.class)));
        return controller;
    }

    /** Runs the main looper until the condition holds; the engine answers from its own thread. */
    static void await(BooleanSupplier condition) {
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (wait > 4000) throw new AssertionError("timed out " + app().getSyncController().cccListener + " " + app().getSyncController().cccReplyListener);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A request sent the way the screens send it, and its reply as SyncController hands it on. */
    static final class Reply {
        int type = -1;
        boolean success;
        Bundle data;
        String error;
    }

    static Reply request(int command, boolean refresh, String site, Bundle data) {
        SyncController controller = app().getSyncController();
        await(SyncController::isServiceBound);
        await(() -> controller.cccReplyListener == null && controller.cccListener == null);
        AtomicReference<Reply> result = new AtomicReference<>();
        controller.startCccRequest(new SyncController.OnCCCReplyListener() {
            @Override
            public void onCccReply(int request, int type, boolean success, Bundle reply) {
                Reply r = new Reply();
                r.type = type;
                r.success = success;
                r.data = reply;
                result.set(r);
            }

            @Override
            public void onCccError(int request, String error, String code) {
                Reply r = new Reply();
                r.error = error;
                result.set(r);
            }
        }, 0, command, refresh, site, data);
        await(() -> result.get() != null);
        return result.get();
    }
}
