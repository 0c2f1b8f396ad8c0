/*
 * Checks the login screen against the server the base class starts before each test from its seed
 * data, with SpFile reset. The tests cover how the address and device boxes are filled in and what
 * a successful registration saves and opens. They also cover which permissions a first launch asks
 * for, and the toasts that keep the screen open when the address is blank, the terminal is unknown
 * or the server cannot be reached.
 */
package com.jx.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jx.util.SpFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends CheckAppTestBase {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void registersTheTerminalByItsImeiAndOpensTheCheckScreen() throws Exception {
        // READ_PHONE_STATE is granted and the device id set before the screen opens, so setup
        // fills the device box from the IMEI.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        LoginActivity login = open();
        assertEquals(address(), text(login, R.id.dialog_setting_content));
        assertEquals(DEVICE, text(login, R.id.dialog_setting_device));

        login.findViewById(R.id.tv_login).performClick();
        // Registration goes over HTTP off the main thread. waitFor idles the main looper for up to
        // 200 × 25 ms = 5 s until the screen finishes.
        waitFor(login::isFinishing);

        assertEquals("授权成功", toast());
        assertEquals(MainActivityHttp.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(SpFile.getBoolean("login"));
        assertEquals("1001", SpFile.getString("id"));
        assertEquals("http://" + address(), SpFile.getString("url"));
    }

    @Test
    public void theServerPathBoxGoesIntoTheAddress() throws Exception {
        // The IMEI is typed into the device box and the check box ticked. The saved URL then gains
        // the /CHttpServer path after the address.
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.dialog_setting_device)).setText(DEVICE);
        ((CheckBox) login.findViewById(R.id.cb_check)).setChecked(true);

        login.findViewById(R.id.tv_login).performClick();
        waitFor(login::isFinishing);

        assertEquals("授权成功", toast());
        assertEquals("http://" + address() + "/CHttpServer", SpFile.getString("url"));
    }

    @Test
    public void aFirstLaunchAsksForCameraAndPhoneStateAndReadsTheImeiWhenOnlyTheCameraIsRefused() {
        LoginActivity login = open();
        // The permission request shows up as a started activity whose extra lists the names asked
        // for, camera first.
        String[] asked = shadowOf(login).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        // The result uses request code 1 with the camera denied and phone state granted. Reading
        // the IMEI depends only on the second result, so the device box is still filled.
        login.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(DEVICE, text(login, R.id.dialog_setting_device));
    }

    @Test
    public void anEmptyAddressIsRefused() {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.dialog_setting_content)).setText(" ");
        ((EditText) login.findViewById(R.id.dialog_setting_device)).setText("860000000000002");

        login.findViewById(R.id.tv_login).performClick();

        assertEquals("请输入检票地址", toast());
        assertFalse(login.isFinishing());
        assertEquals(DEVICE, ShareCookie.getDevice()); // as the stand-in left it
    }

    @Test
    public void anUnknownTerminalIsRefusedWithTheServersMessage() throws Exception {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.dialog_setting_device)).setText("860000000000099");

        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> toast() != null);

        assertEquals("终端未登记:860000000000099", toast());
        assertFalse(login.isFinishing());
        assertFalse(SpFile.getBoolean("login"));
    }

    @Test
    public void aWrongAddressIsReported() throws Exception {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.dialog_setting_device)).setText(DEVICE);
        // Stopping the server before the tap makes the request fail. That failure is reported as
        // an address to check, not as a server message.
        server.stop();

        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> toast() != null);

        assertEquals("请检查检票地址", toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aRegisteredTerminalGoesStraightToTheCheckScreen() {
        // With the login flag already saved, the screen finishes during setup and starts
        // MainActivityHttp without a tap.
        SpFile.putBoolean("login", true);
        LoginActivity login = open();
        assertTrue(login.isFinishing());
        assertEquals(MainActivityHttp.class.getName(), nextScreen(login).getComponent().getClassName());
    }
}
