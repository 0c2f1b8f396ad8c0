package com.pridavan.android_verify_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jx.util.SpFile;
import com.pridavan.android_verify_app.bean.User;
import com.pridavan.android_verify_app.common.ShareCookie;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.verify.VerifyServer;

/** The verify server stand-in on its seed, one for the whole run (URLs reads the server address once), pointed at by each test's app. */
public class StandIn {

    /**
     * One server is shared by every test in the JVM and is started lazily on the first call.
     */
    private static VerifyServer server;

    public static VerifyServer server() throws Exception {
        if (server == null) {
            server = VerifyServer.start("stubs/standin/verify/seed.json");
        }
        // Pointing the app and keeping the login are repeated on every call, because each test
        // gets a fresh application.
        server.pointApp(RuntimeEnvironment.getApplication());
        server.keepLogin(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Runs the main looper until the condition holds (background work and the server answer meanwhile). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The wait gives up after at most 200 rounds with a 25 ms sleep each, roughly five
        // seconds.
        for (int i = 0; i < 200; i++) {
            // Idling the main looper runs the callbacks posted by background work, so the
            // condition can observe their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }
    /** The app logged in as seed user 1002 (李四), so that its sales stay out of the session user's history. */
    public static void logInAsLisi() {
        User user = new User();
        user.setUid("1002");
        user.setAccount("lisi");
        user.setPwd("654321");
        user.setLoginTerminalId("T02");
        user.setTC_PrintCount("2");
        // Both the saved user info and the "id" preference are set, because LoginActivityTest
        // reads "id" back after a real login.
        ShareCookie.saveUserInfo(user);
        SpFile.putString("id", "1002");
    }
}
