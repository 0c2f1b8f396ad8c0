// Stand-in for the Landi EPT SDK's device service: the session the card reader and printer run in (nothing to bind here).
package com.landicorp.android.eptapi;

import android.content.Context;

public class DeviceService {

    public static void login(Context context) {
    }

    public static void logout() {
    }
}
