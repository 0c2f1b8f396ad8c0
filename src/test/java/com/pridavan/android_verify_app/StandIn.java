package com.pridavan.android_verify_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.verify.VerifyServer;

/** The verify server stand-in on its seed, one for the whole run (URLs reads the server address once), pointed at by each test's app. */
public class StandIn {

    private static VerifyServer server;

    public static VerifyServer server() throws Exception {
        if (server == null) {
            server = VerifyServer.start("stubs/standin/verify/seed.json");
        }
        server.pointApp(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Runs the main looper until the condition holds (background work and the server answer meanwhile). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }
}
