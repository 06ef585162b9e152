/*
 * Sets up what the tests and AppStart share: two ServerStandIn servers, the app's endpoints as
 * system properties, and helpers that idle the main looper until an asynchronous answer arrives.
 * It also plays the user and the phone: filling the login form, answering permission dialogs and
 * sending GPS positions. The servers are started once, and later callers reuse them. Services is a
 * Robolectric shadow of ContextImpl. It creates the app's services itself and delivers
 * onStartCommand and binder connections as posted main-looper messages, so they happen only when a
 * test idles the looper.
 */
package com.example.neviroadimager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServerStandIn;

/**
 * What the tests and the start command stand on: the server stand-ins, with the app's settings
 * pointed at them, a main looper that runs until the app's background work has answered, and the
 * phone's part: services, permission answers and GPS fixes.
 */
public final class Host {
    /** Serves the API and the second road-address service. */
    public static ServerStandIn server;
    /** Serves the first road-address service, so that it can fail on its own. */
    public static ServerStandIn firstRoadService;
    /**
     * Directory the servers keep uploads under; tests resolve expected upload paths against it.
     */
    public static Path storage;

    private Host() {
    }

    /** Starts the stand-ins once and points Utils' settings at them. */
    public static void startStandIns() throws IOException {
        // The fields are static, so only the first call starts servers; later calls reuse them and
        // their ports.
        if (server == null) {
            storage = Files.createTempDirectory("uploads");
            // Both servers share one storage directory, so an upload through either lands under
            // the same tree.
            server = new ServerStandIn(0, storage);
            firstRoadService = new ServerStandIn(0, storage);
            System.setProperty("neviroadimager.api", server.url() + "/v1");
            System.setProperty("neviroadimager.road_url", firstRoadService.url() + "/viitekehysmuunnin/muunna");
            System.setProperty("neviroadimager.road_url2", server.url() + "/vkm");
        }
    }

    /** Stops a stand-in for the check, then starts it again on its port. */
    public static void whileDown(ServerStandIn standIn, Check check) throws Exception {
        // The port is read back from the running server's url, so the restart listens where the
        // system properties already point.
        int port = URI.create(standIn.url()).getPort();
        standIn.stop();
        try {
            check.run();
        } finally {
            // Restarting in finally brings the server back even when the check throws. The same
            // storage keeps earlier uploads visible.
            ServerStandIn restarted = new ServerStandIn(port, storage);
            // The static field is replaced, so later callers reach the running instance and not
            // the stopped one.
            if (standIn == server) {
                server = restarted;
            } else {
                firstRoadService = restarted;
            }
        }
    }

    public interface Check {
        void run() throws Exception;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep each give at least ten seconds; the sleep gives other
        // threads time to post their answers to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so one that already holds costs one idle
            // and no sleep.
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in ten seconds");
    }

    /** Logs in on the app's start, the login screen. */
    public static LoginActivity logIn(String email, String password) {
        // setupActivity runs the whole creation, so a token kept from an earlier login starts its
        // own login here, before the form is filled.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only starts the login; its answer arrives later, so callers wait with until or
        // nextStartedBy.
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    /** Waits for the activity to start another and returns the intent it started. */
    public static Intent nextStartedBy(Activity activity) throws InterruptedException {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only waits, and getNext then consumes the intent, so a second call waits for a
        // further start.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The user's answer to the activity's last permission request. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission in the request gets the same answer: all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting at the application makes later permission checks by the app see the grant
            // as well as this result.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            // As Android 11 on: after one denial the app may ask again, after the second it may not.
            for (String permission : request.requestedPermissions) {
                // The rationale flag flips on each denial: false before the first denial becomes
                // true, so the app asks again. True at the second denial becomes false, so it
                // stops asking.
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                        permission, !activity.shouldShowRequestPermissionRationale(permission));
            }
        }
        // As Android's dispatch does, the request is no longer current when its result arrives.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // The result is delivered synchronously, so the app's reaction, such as its next request,
        // is in place when this returns.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A GPS fix, a second after the last, through Robolectric's location manager. */
    public static void fix(double latitude, double longitude, float accuracy) {
        // Idling for one second first runs due messages and moves the looper's clock, which
        // SystemClock reads, so positions sent in a row are a second apart in elapsed realtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The position reaches every listener registered with the application's location manager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /**
     * Android's part that Robolectric leaves out: creates each service that the app starts or
     * binds, calls onStartCommand with the app's intent for each start, and hands the service's
     * binder to each ServiceConnection once, all on the main looper as Android does.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        /**
         * One instance per service class name, so later starts and binds reuse the object the
         * activity is already connected to.
         */
        private final Map<String, Service> created = new HashMap<>();
        /**
         * Holds (connection, component) pairs, so a repeated bindService delivers the binder only
         * once until unbindService.
         */
        private final Set<List<Object>> connected = new HashSet<>();
        /**
         * Shared by all services and incremented before use, so the first onStartCommand gets 1
         * and the next 2.
         */
        private int startId;

        @Override
        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            // The start is only posted, so onStartCommand runs on the next looper idle after the
            // caller returns. super keeps Robolectric's own bookkeeping and return value.
            new Handler(Looper.getMainLooper()).post(() -> service(intent).onStartCommand(intent, 0, ++startId));
            return super.startForegroundService(intent);
        }

        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The duplicate check runs inside the posted message, so two binds made before one
                // idle still connect once.
                if (connected.add(Arrays.asList(connection, intent.getComponent()))) {
                    connection.onServiceConnected(intent.getComponent(), service(intent).onBind(intent));
                }
            });
            // Always reports the bind as accepted, even before the service exists.
            return true;
        }

        /** Ends the connection's bindings; as on Android, onServiceDisconnected is not called. */
        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            // Drops every component bound through this connection; the service stays in created
            // and is neither unbound nor destroyed.
            connected.removeIf(binding -> binding.get(0) == connection);
        }

        private Service service(Intent intent) {
            String name = intent.getComponent().getClassName();
            Service service = created.get(name);
            if (service == null) {
                try {
                    ServiceController<? extends Service> controller =
                            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
                    // ServiceController.create() would also run the main looper, inside this message.
                    ReflectionHelpers.callInstanceMethod(controller, "attach");
                    service = controller.get();
                } catch (ClassNotFoundException e) {
                    // An intent naming a class that cannot be loaded fails inside the posted
                    // message.
                    throw new IllegalArgumentException(e);
                }
                // The service is cached before onCreate, so a start or bind that onCreate makes on
                // itself finds this instance instead of building another.
                created.put(name, service);
                // onCreate is called directly, once per class, inside the message that first needs
                // the service.
                service.onCreate();
            }
            return service;
        }
    }
}
