/*
 * Wraps Android USB host access for one device: a process-wide UsbManager and device list are
 * cached in static fields, while each instance holds a connection, bulk IN and OUT endpoints and a
 * serial number that callers supply through setters. The connection and endpoints must be set
 * before control, read, write or close are used, since all of them go through that connection. The
 * static device index is only stored and returned here, and reset clears it along with the cached
 * manager and list.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

class USBHandler {
    /**
     * Request-type values sit in bits 5 and 6 of the request-type byte, so vendor becomes 2
     * shifted left by 5, giving 0x40.
     */
    protected static final int USB_TYPE_STANDARD = (0x00 << 5);
    protected static final int USB_TYPE_CLASS    = (0x01 << 5);
    protected static final int USB_TYPE_VENDOR   = (0x02 << 5);
    protected static final int USB_TYPE_RESERVED = (0x03 << 5);

    /**
     * Recipient codes occupy the low bits of the same request-type byte.
     */
    protected static final int USB_RECIP_DEVICE    = 0x00;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_RECIP_OTHER     = 0x03;
    protected static final int USB_RECIP_ENDPOINT  = 0x02;
    /**
     * -1 means that no device index has been chosen.
     */
    private static final int DEFAULT_DEVICE_INDEX  = -1;
    private static UsbManager usbManager = null;
    private static Map<String, UsbDevice> usbDeviceList = null;
    private Context context = null;
    private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private String strSerialNumber = "";

    public USBHandler(Context context) {
        this.context = context;
    }

    public static void reset() {
        currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        usbDeviceList      = null;
        usbManager = null;
    }

    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBHandler.currentDeviceIndex = currentDeviceIndex;
    }

    public static UsbManager getUsbManager(Context context) {
        // The manager is fetched once and then reused until reset clears it.
        if (USBHandler.usbManager == null) {
            USBHandler.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        }

        return USBHandler.usbManager;
    }

    public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
        UsbManager usbManager = USBHandler.getUsbManager(context);

        // Without a manager, the list cached by an earlier call is returned unchanged, which is
        // null after reset or before any successful call.
        if (usbManager != null) {
            USBHandler.usbDeviceList = USBHandler.usbManager.getDeviceList();
        } else {
            LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
        }

        return USBHandler.usbDeviceList;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public void setStrSerialNumber(String strSerialNumber) {
        // Null is ignored, so the serial number is never null and starts as an empty string.
        if (null != strSerialNumber) {
            this.strSerialNumber = strSerialNumber;
        }
    }

    public String getStrSerialNumber() {
        return strSerialNumber;
    }

    public int control(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    public int control(byte[] data, int length, int timeout) {
        // Request type 0x40 has bit 7 clear and recipient 0, so vendor request 250 goes
        // host-to-device, addressed to the device, with value and index 0.
        return control(USB_TYPE_VENDOR, 250, 0, 0, data, length, timeout);
    }

    public int read(byte[] buffer, int length, int timeout) {
        // -1 reports a missing endpoint; otherwise bulkTransfer returns the number of bytes read,
        // or a negative value on failure.
        if (inEndpoint == null) {
            return -1;
        }

        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
    }

    public int write(byte[] buffer, int length, int timeout) {
        if (outEndpoint == null) {
            return -1;
        }

        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
    }

    public void close() {
        // Only the connection is closed; the endpoints and serial number stay set on this
        // instance.
        usbDeviceConnection.close();
    }
}
