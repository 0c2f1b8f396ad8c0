// Stand-in for the terminal SDK's model lookup: the DeviceModelEnum ordinal of the model named in Build.MODEL, -1 for another.
package com.zenridex.tps550.api.util;

import android.os.Build;

public class SystemUtil {
    public static int getDeviceType() {
        int type = -1;
        for (StringUtil.DeviceModelEnum model : StringUtil.DeviceModelEnum.values()) {
            if (Build.MODEL != null && Build.MODEL.contains(model.name())) {
                type = model.ordinal();
            }
        }
        return type;
    }
}
