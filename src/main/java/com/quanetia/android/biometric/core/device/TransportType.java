/*
 * Lists the link kinds TransportManager can build a transport device for.
 */
package com.quanetia.android.biometric.core.device;

public enum TransportType {
	USB, BLUETOOTH, SERIALPORT,USBSCSI,HHSERIALPORT
}
