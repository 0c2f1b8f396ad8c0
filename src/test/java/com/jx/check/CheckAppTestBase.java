package com.jx.check;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jx.util.SpFile;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.check.CheckServer;

/** The check app on the stand-in server's seed data, and what a user does on its screens. */
abstract class CheckAppTestBase {

    /**
     * The IMEI the seed data knows; logging in with it stores terminal id 1001.
     */
    static final String DEVICE = "860000000000001";

    CheckServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SpFile keeps the preferences of the first application it saw in a static field
        ReflectionHelpers.setStaticField(SpFile.class, "sp", null);
        // Robolectric creates a new application for every test, so the preferences are bound to
        // this one.
        SpFile.initSpFile(app, "android_jx_zj");
        // The server has to be running before pointApp, since the app is pointed at its port.
        server = CheckServer.start("stubs/standin/check/seed.json");
        server.pointApp(app);
    }

    @After
    public void stopServer() {
        server.stop();
        // System properties outlive the test; a leftover value would put a picture or a card in
        // front of the next test's readers.
        System.clearProperty("stub.camera");
        System.clearProperty("stub.rfcard");
        System.clearProperty("stub.idcard");
    }

    String address() {
        return "127.0.0.1:" + server.port();
    }

    /** Lets the main looper and the background threads (HTTP, readers) run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. On timeout it returns without failing, so the
        // assertions after it report the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs what the background threads posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long ms) throws InterruptedException {
        // Rounds of 50 ms: pause(3000) idles the main looper 60 times.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one; it is reported as null so callers can wait for
        // "dialog() == null".
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for the dialog holding the view, once the progress dialog is gone. */
    static void waitForDialog(int id) throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().findViewById(id) != null);
    }

    /** The next screen the activity started, past the permission requests. */
    static Intent nextScreen(Activity activity) {
        // Permission requests are started as intents without a component; those are skipped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The scanner the activity opened reads the picture in front of the camera and hands back its code. */
    static void scan(Activity activity, String picture) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Set before the capture screen is built, so its camera reads the picture.
        System.setProperty("stub.camera", new File(picture).getAbsolutePath());
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup();
        waitFor(() -> capture.get().isFinishing());
        // The scanner's result code and intent are handed back to the activity as the answer to
        // its request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(capture.get()).getResultCode(), shadowOf(capture.get()).getResultIntent());
    }

    static void click(View view) {
        view.performClick();
        // Idles so that the work the click posted to the main thread has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
