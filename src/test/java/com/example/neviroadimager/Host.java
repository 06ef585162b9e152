package com.example.neviroadimager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.ServerStandIn;

/**
 * What the tests and the start command stand on: the server stand-ins, with the app's settings
 * pointed at them, and a main looper that runs until the app's background work has answered.
 */
public final class Host {
    /** Serves the API and the second road-address service. */
    public static ServerStandIn server;
    /** Serves the first road-address service, so that it can fail on its own. */
    public static ServerStandIn firstRoadService;
    public static Path storage;

    private Host() {
    }

    /** Starts the stand-ins once and points Utils' settings at them. */
    public static void startStandIns() throws IOException {
        if (server == null) {
            storage = Files.createTempDirectory("uploads");
            server = new ServerStandIn(0, storage);
            firstRoadService = new ServerStandIn(0, storage);
            System.setProperty("neviroadimager.api", server.url() + "/v1");
            System.setProperty("neviroadimager.road_url", firstRoadService.url() + "/viitekehysmuunnin/muunna");
            System.setProperty("neviroadimager.road_url2", server.url() + "/vkm");
        }
    }

    /** Stops a stand-in for the check, then starts it again on its port. */
    public static void whileDown(ServerStandIn standIn, Check check) throws Exception {
        standIn.stop();
        try {
            check.run();
        } finally {
            ServerStandIn restarted = new ServerStandIn(URI.create(standIn.url()).getPort(), storage);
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
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in ten seconds");
    }
}
