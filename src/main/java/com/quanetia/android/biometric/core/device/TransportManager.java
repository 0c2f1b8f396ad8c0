/*
 * Maps a TransportType to a new transport device of the matching concrete class, built with the
 * given context; every call creates a fresh object.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.bluetooth.BHTTransportDevice;
import com.quanetia.android.biometric.core.device.hhserialport.HHSerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.serialport.SerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;

public class TransportManager {

	public static TransportDevice createTransportDevice(Context context, TransportType type) {
		TransportDevice device = null;
		// A null type throws NullPointerException here, because switching on an enum reads its
		// ordinal.
		switch (type) {
		case USB:
			device = new USBTransportDevice(context);
			break;
		case BLUETOOTH:
			device = new BHTTransportDevice(context);
			break;
		case SERIALPORT:
			device = new SerialPortTransportDevice(context);
			break;
		case USBSCSI:
			device = new USBSCSITransportDevice(context);
			break;
			case HHSERIALPORT:
				device = new HHSerialPortTransportDevice(context);
				break;
		default:
			break;
		}
		// Null only for a type without a case above; every current constant has one.
		return device;
	}

}
