// Stand-in for the ID-card reader module's factory: the stand-in reader is the same on every transport.
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public class IDCardReaderFactory {
    public static IDCardReader createIDCardReader(Context context, TransportType type, Map params) {
        return new IDCardReader();
    }
}
