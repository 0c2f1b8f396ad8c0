// Stand-in for the terminal SDK's string helpers and its list of terminal models.
package com.zenridex.tps550.api.util;

public class StringUtil {
    public enum DeviceModelEnum {
        TPS360IC, TPS450C, TPS900, TPS900MB
    }

    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
