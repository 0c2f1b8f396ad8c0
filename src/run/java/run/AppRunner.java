/*
 * main passes its arguments through the run.steps property into a JUnit run of the run method. A
 * list of Started records is the back stack; its last entry is the screen that steps act on and
 * that show prints. Each step is acted, then settle lets the looper and worker threads run, then
 * follow starts or closes activities, then show prints. settle also calls device, which creates
 * preview surfaces and feeds camera frames. Besides the view tree, show reports toasts and printer
 * output that are new since the last screen, and it runs any services that were started.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.landicorp.android.scan.camera.CameraManager;
import standin.camera.CameraFeed;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command behind ./run: starts one app under Robolectric (its stand-in server first), its launcher or a
 * named activity, acts the steps as a user would and prints each screen; a PNG of each goes to run-out/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /**
     * The steps travel through a system property because JUnitCore creates the class itself and
     * passes it no arguments; the exit code is 0 only when the run passed.
     */
    public static void main(String[] args) {
        System.setProperty("run.steps", String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(AppRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One entry of the back stack: the controller that drives the activity, the intent that
     * started it, and the request code its result goes back under, or -1 when no result was asked
     * for.
     */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Started> stack = new ArrayList<>();
    /**
     * Each service class is created once; later starts of the same class reuse that instance and
     * only call onStartCommand again.
     */
    private final Map<Class<? extends Service>, Service> services = new HashMap<>();
    private Application app;
    /**
     * The last toast text that was printed, so that show prints a toast only when its text
     * changes.
     */
    private String shownToast;
    /**
     * The length of the printer output file that has already been printed; show prints only the
     * bytes appended after it.
     */
    private long printedBytes;
    /**
     * Counts the screens shown and numbers both the printed heading and the PNG file.
     */
    private int screen;
    /**
     * Holders whose surfaceCreated has already run, so each one is created only once; the weak
     * keys let holders of discarded views be collected.
     */
    private final Set<SurfaceHolder> surfaces = Collections.newSetFromMap(new WeakHashMap<SurfaceHolder, Boolean>());

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // every sound plays
        String appName = System.getProperty("run.app");
        startServer(appName);
        File printed = new File(System.getProperty("stub.printer.out", "target/printer-out.txt"));
        // Output printed before the run is skipped by recording the file's length now; a missing
        // file has length 0.
        printedBytes = printed.length();
        String name = System.getProperty("run.activity", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, declared(name));
        String steps = System.getProperty("run.steps", "");
        List<String> acts = new ArrayList<>();
        // Steps arrive joined by newlines. extra: and extra-int: steps go into the start intent
        // before it is used, so extra-int:count=3 puts the int 3 under count; all other steps are
        // acted in order after the first screen.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            if (step.startsWith("extra:")) {
                String[] parts = step.substring(6).split("=", 2);
                intent.putExtra(parts[0], parts[1]);
            } else if (step.startsWith("extra-int:")) {
                String[] parts = step.substring(10).split("=", 2);
                intent.putExtra(parts[0], Integer.parseInt(parts[1]));
            } else {
                acts.add(step);
            }
        }
        try {
            start(intent, -1);
            show("start");
            for (String step : acts) {
                act(step);
                // Each step is followed by 20 ticks, two seconds of app time, so posted work and
                // worker threads can finish before follow looks for new or finished activities.
                settle(20);
                follow();
                show(step);
            }
        } catch (RuntimeException e) {
            // as on a device, what the main thread does not catch goes to the app's crash handler, and the app ends;
            // a step that cannot be acted, and an app with no handler, end the run with the error
            Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
            // The top stack frame shows where the error was thrown; when it is in this class, the
            // step itself could not be acted.
            if (crash == null || e.getStackTrace()[0].getClassName().equals(AppRunner.class.getName())) {
                throw e;
            }
            crash.uncaughtException(Looper.getMainLooper().getThread(), e);
            System.out.println("(the app crashed: " + e + ")");
            // Services started up to the crash, including by the crash handler, still run.
            runServices();
        }
    }

    private void startServer(String appName) throws Exception {
        // The class name comes from run.app with its first letter capitalised before Server: for
        // shop the package part is shop and the class is ShopServer.
        String cls = "standin." + appName + "." + Character.toUpperCase(appName.charAt(0)) + appName.substring(1) + "Server";
        Class<?> server;
        try {
            server = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            System.out.println("(no stand-in server " + cls + ")");
            return;
        }
        // start is a static method that takes the seed path and returns the running server;
        // pointApp is then given the app's Context.
        Object running = server.getMethod("start", String.class).invoke(null, "stubs/standin/" + appName + "/seed.json");
        server.getMethod("pointApp", android.content.Context.class).invoke(running, app);
        if (!System.getProperty("run.activity", "").isEmpty()) {
            try { // a screen started on its own is shown as the seed's session user sees it
                server.getMethod("keepLogin", android.content.Context.class).invoke(running, app);
            } catch (NoSuchMethodException e) {
                // this app keeps no login
            }
        }
        System.out.println("stand-in server on port " + server.getMethod("port").invoke(running));
    }

    /** The class of a declared activity: its full name, or the part after the package. */
    private String declared(String name) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo activity : info.activities) {
            // Matching on a leading dot lets ui.MainActivity find com.example.ui.MainActivity
            // without MainActivity also matching XMainActivity; the first declared match wins.
            if (activity.name.equals(name) || activity.name.endsWith("." + name)) {
                return activity.name;
            }
        }
        throw new IllegalArgumentException("no declared activity " + name);
    }

    private void start(Intent intent, int requestCode) throws Exception {
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        // An intent with no component is resolved first; if it resolves to nothing, or to another
        // package, it is only reported and the stack is left as it was.
        if (cls == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("(started outside the app: " + intent + ")");
                return;
            }
            cls = info.activityInfo.name;
        }
        if (!stack.isEmpty()) {
            // The activity below is paused and stopped, as it would be when a new activity covers
            // it.
            top().controller.pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cls);
        Started started = new Started(Robolectric.buildActivity(type, intent), intent, requestCode);
        stack.add(started);
        // setup drives the new activity through create, start, postCreate, resume and visible.
        started.controller.setup();
        settle(20);
    }

    private Started top() {
        return stack.get(stack.size() - 1);
    }

    /** Starts what the top activity started, and closes finished activities, handing their result back. */
    private void follow() throws Exception {
        // Each round handles one start or one finish and returns when neither is found; the cap of
        // 20 ends a screen that keeps starting another.
        for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
            Activity activity = top().controller.get();
            // Robolectric records each start twice: in the app's queue and, with its request code, in the for-result one
            Intent plain = shadowOf(app).getNextStartedActivity();
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            // Comparing by identity pairs the two records of one startActivityForResult call, and
            // the for-result record is consumed so that it is not seen again.
            if (plain != null && next != null && next.intent == plain) {
                shadowOf(activity).getNextStartedActivityForResult();
                start(plain, next.requestCode);
            } else if (plain != null) {
                // A plain start carries request code -1, so no result is delivered back for it.
                start(plain, -1);
            } else if (activity.isFinishing() || activity.isDestroyed()) {
                Started done = stack.remove(stack.size() - 1);
                // The result code and intent are read before destroy runs.
                int resultCode = shadowOf(activity).getResultCode();
                Intent data = shadowOf(activity).getResultIntent();
                if (!activity.isDestroyed()) {
                    done.controller.pause().stop().destroy();
                }
                if (stack.isEmpty()) {
                    System.out.println("(the app closed, result " + resultCode + (data == null ? "" : " " + data.getExtras()) + ")");
                    return;
                }
                Activity caller = top().controller.get();
                top().controller.restart(); // as on a device: onRestart and onStart, then the result, then onResume
                if (done.requestCode >= 0) {
                    // dispatchActivityResult is not public, so it is called by reflection; with a
                    // null who, the result goes to the activity's own onActivityResult.
                    ReflectionHelpers.callInstanceMethod(Activity.class, caller, "dispatchActivityResult",
                            ClassParameter.from(String.class, null), ClassParameter.from(int.class, done.requestCode),
                            ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
                            ClassParameter.from(String.class, "run"));
                }
                top().controller.resume();
                settle(20);
            } else {
                return;
            }
        }
    }

    /** Lets the app's own time run: the main looper and the clock, while threads and servers answer. */
    private void settle(int ticks) throws InterruptedException {
        // Each tick runs the main looper through 100 ms of its clock, then sleeps 40 ms of real
        // time so other threads and servers can answer.
        for (int i = 0; i < ticks; i++) {
            device();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    /** What the device does by itself: makes the preview surfaces of the screen shown, and an open camera
     *  that previews hands the frame of what is in front of it (stub.camera) to a scan that asked for one. */
    private void device() {
        if (!stack.isEmpty()) {
            // Surfaces are made only for the top activity's window.
            makeSurfaces(top().controller.get().getWindow().getDecorView());
        }
        // With no CameraManager, or no camera in it, no frame is sent; a previewing camera gets
        // one frame per tick.
        Camera camera = CameraManager.get() == null ? null : CameraManager.get().getCamera();
        if (camera != null && shadowOf(camera).isPreviewing()) {
            shadowOf(camera).invokePreviewCallback(CameraFeed.frame(camera));
        }
    }

    private void makeSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // A holder that has no callbacks yet is not recorded, so it is tried again on later
            // ticks.
            if (!holder.getCallbacks().isEmpty() && surfaces.add(holder)) {
                // The callbacks are copied first, so a callback that adds or removes callbacks
                // does not disturb the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                makeSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private View find(String id) {
        // The id name is looked up in the app's resources first, then in android's.
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        if (res == 0) {
            res = app.getResources().getIdentifier(id, "id", "android");
        }
        if (res == 0) {
            throw new IllegalArgumentException("no id " + id);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is showing is searched before the top activity, so an id present in both
        // finds the dialog's view.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
        if (view == null && !stack.isEmpty()) {
            view = top().controller.get().findViewById(res);
        }
        if (view == null) {
            throw new IllegalArgumentException("id " + id + " is not on the screen");
        }
        return view;
    }

    private void act(String step) throws Exception {
        // The kind is the text before the first colon and the argument the text after it; a step
        // without a colon is all kind, with an empty argument. For type:et_name=a=b the id is
        // et_name and the text is a=b.
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(kind.length() + (step.contains(":") ? 1 : 0));
        switch (kind) {
            case "type": {
                String[] parts = arg.split("=", 2);
                ((TextView) find(parts[0])).setText(parts[1]);
                break;
            }
            case "click":
                find(arg).performClick();
                break;
            case "menu":
                shadowOf(top().controller.get()).clickMenuItem(
                        app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                break;
            case "item": {
                String[] parts = arg.split("=", 2);
                AdapterView<?> list = (AdapterView<?>) find(parts[0]);
                int position = Integer.parseInt(parts[1]);
                // getChildAt counts only the rows on screen, so the position is offset by the
                // first visible one; a row that is off screen gives null.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else { // the back key, down and up, as the device sends it
                    // Sent as key events rather than through onBackPressed, so the activity's own
                    // key handling sees them.
                    top().controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "camera":
                // These steps only set properties that the device code reads later, with the paths
                // made absolute.
                System.setProperty("stub.camera", new File(arg).getAbsolutePath());
                break;
            case "idcard":
                System.setProperty("stub.idcard", new File(arg).getAbsolutePath());
                break;
            case "rfcard":
                System.setProperty("stub.rfcard", arg);
                break;
            case "wait":
                // wait:MS rounds down to whole 100 ms ticks, so wait:250 runs 2 ticks.
                settle(Integer.parseInt(arg) / 100);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step
                        + " (extra:KEY=VALUE, extra-int:KEY=N, type:ID=TEXT, click:ID, menu:ID, item:ID=N, back, camera:FILE, idcard:FILE, rfcard:UID, wait:MS)");
        }
    }

    /** Runs the services the app started. */
    private void runServices() throws Exception {
        // Drains the queue of started services, delivering each intent with flags 0 and start id
        // 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service " + started.getComponent().getClassName() + " " + started.getExtras());
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(type, started).create().get());
            }
            services.get(type).onStartCommand(started, 0, 1);
        }
    }

    private void show(String step) throws Exception {
        System.out.println();
        System.out.println("=== " + (++screen) + ". after " + step);
        // With no activity left, only the heading is printed.
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = top().controller.get();
        System.out.println("activity " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it is showing.
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            System.out.println("dialog " + dialog.getClass().getName());
            print(dialogRoot, "  ");
        }
        runServices();
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(shownToast)) {
            System.out.println("toast: " + toast);
            shownToast = toast;
        }
        File printed = new File(System.getProperty("stub.printer.out", "target/printer-out.txt"));
        // Only the bytes appended since the last screen are printed, decoded as UTF-8.
        if (printed.length() > printedBytes) {
            byte[] all = Files.readAllBytes(printed.toPath());
            System.out.println("printed:");
            System.out.print(new String(all, (int) printedBytes, all.length - (int) printedBytes, StandardCharsets.UTF_8));
            printedBytes = all.length;
        }
        png(root, dialogRoot);
    }

    private void print(View view, String indent) {
        // GONE views are skipped together with their children.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(app.getResources().getResourceEntryName(view.getId()));
            } catch (android.content.res.Resources.NotFoundException e) {
                // Ids created at run time have no resource name, so the number itself is printed.
                line.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() == View.INVISIBLE) {
            line.append(" (invisible)");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                // Newlines are escaped so each view stays on one line; the hint is shown only when
                // the text is empty.
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            } else if (hint != null && hint.length() > 0) {
                line.append(" hint \"").append(hint).append('"');
            }
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        }
        // A ViewGroup without an id, other than an AdapterView, prints no line and passes its own
        // indent to its children, so layout wrappers do not deepen the tree.
        boolean layoutOnly = view instanceof ViewGroup && !(view instanceof AdapterView) && view.getId() == View.NO_ID;
        if (!layoutOnly) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), layoutOnly ? indent : indent + "  ");
            }
        }
    }

    private void png(View root, View dialogRoot) throws Exception {
        int width = Math.max(root.getWidth(), 1);
        // A view that was never laid out has zero size; the minimum of 1 keeps createBitmap from
        // being given a zero size.
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialogRoot != null && dialogRoot.getWidth() > 0) {
            // The screen is washed with half-opaque black, and the dialog is drawn centred over
            // it.
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        File dir = new File("run-out");
        dir.mkdirs();
        File file = new File(dir, "screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getPath() + ")");
    }
}
