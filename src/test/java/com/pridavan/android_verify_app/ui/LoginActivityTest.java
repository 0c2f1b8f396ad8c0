/*
 * Tests LoginActivity against the server from StandIn.server, starting each test logged out. A
 * valid seed account finishes the screen, starts Main and stores the user id and terminal. A
 * second LoginActivity created afterwards then forwards straight to Main. A wrong password and an
 * empty field are each refused with a toast, and no user is stored. The server-setting dialog
 * saves the address it is given and sends the app id typed there; the server rejects an unknown
 * id.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.jx.util.SpFile;
import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;
import com.pridavan.android_verify_app.common.ShareCookie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.verify.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private VerifyServer server;
    private AppContext app;
    private LoginActivity login;

    @Before
    public void loggedOut() throws Exception {
        server = StandIn.server();
        app = (AppContext) RuntimeEnvironment.getApplication();
        // Clearing the stored login keeps LoginActivity from forwarding straight to Main, so its
        // form is shown.
        app.cleanLoginInfo();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and presses the login button as a user would.
     */
    private void logIn(String name, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Waits for a toast because the login reply arrives off the main thread.
     */
    private String toast() throws Exception {
        StandIn.until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aSeedUserLogsInToMainAndStaysLoggedIn() throws Exception {
        logIn("lisi", "654321");
        // The activity finishes only after a successful reply, so waiting on isFinishing waits for
        // the whole login.
        StandIn.until(login::isFinishing);
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1002", SpFile.getString("id"));
        assertEquals("T02", app.getLoginInfo().getLoginTerminalId());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login saved above makes a fresh LoginActivity finish at once and open Main.
        assertTrue(again.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        logIn("lisi", "111111");
        assertEquals("用户名或密码错误", toast());
        // Without this reset, toast() would return the earlier message immediately instead of
        // waiting for the next one.
        ShadowToast.reset();
        // The empty password is refused before any request is sent, with the "must not be empty"
        // message.
        logIn("lisi", "");
        assertEquals("用户名和密码不能为空", toast());
        assertFalse(login.isFinishing());
        // A refused login leaves the stored uid as an empty string.
        assertEquals("", app.getLoginInfo().getUid());
    }

    @Test
    public void theServerSettingKeepsTheAddressAndTheAppIdTheLoginSends() throws Exception {
        // The setting link opens a dialog, which is picked up as the most recent one.
        login.findViewById(R.id.tv_setting).performClick();
        Dialog setting = ShadowDialog.getLatestDialog();
        ((EditText) setting.findViewById(R.id.dialog_search_content)).setText("127.0.0.1:" + server.port());
        ((EditText) setting.findViewById(R.id.dialog_search_appid)).setText("another-app");
        setting.findViewById(R.id.dialog_notice_sure).performClick();
        // The address is saved as host and port, matching the server's actual port.
        assertEquals("127.0.0.1:" + server.port(), ShareCookie.getIP());

        logIn("lisi", "654321");
        // The login uses the app id from the dialog, and the server answers that it is invalid.
        assertEquals("AppId无效", toast());
    }
}
