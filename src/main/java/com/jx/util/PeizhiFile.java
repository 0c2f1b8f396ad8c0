/*
 * Holds compile-time constants, including the AppId that the update check sends.
 */
package com.jx.util;

public class PeizhiFile {
    public static final boolean isNormalPhoneUpdate = true;
    public static final String update_code = "YOUR_APP_ID"; // 更新id

}
