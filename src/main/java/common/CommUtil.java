/*
 * String helpers: the byte order of a hex card number is reversed, and a millisecond time is
 * formatted with a pattern.
 */
package common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommUtil {

    /**
     * IC卡号转换：读卡器给出的卡号(16进制)按字节倒序，即卡面号码的16进制
     */
    public static String changeICCode(String code) {
        StringBuilder sb = new StringBuilder();
        // Steps back two characters at a time from the end, so "A1B2C3D4" gives "D4C3B2A1"; an
        // empty code gives an empty string.
        for (int i = code.length() - 2; i >= 0; i -= 2) {
            sb.append(code, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * 毫秒时间按格式输出，如 yyyy-MM-dd
     */
    public static String SetTimeType(String time, String pattern) {
        // time must be a decimal count of milliseconds since the epoch, or parseLong throws;
        // formatting uses the default time zone.
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time)));
    }
}
