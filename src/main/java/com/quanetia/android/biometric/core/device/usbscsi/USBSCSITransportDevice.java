/*
 * Finds attached USB devices whose vendor and product ids match the configured parameters, opens
 * them by index and moves bytes through one USBSCSIHandler per opened device. Calls run in order:
 * init builds the matched device list, open(index) claims a suitable interface and stores its
 * handler, then control, read or write, then close and free, with destroy ending everything.
 * Index-less overloads use the static current index that the last successful open set in
 * USBSCSIHandler. The matched interface's endpoints and connection are also handed to a
 * ZKUSBHOSTAPIService, exposed through getConnectionService.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbscsi.exception.USBSCSITransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 Supplies the interfaces of USBSCSITransportDevice: init, open, control, read, write, close and free.
 */
public class USBSCSITransportDevice extends TransportDevice {

	/**
	 * Positions in this list match indexes into filterUSBDeviceList, because startUSBHandler sets
	 * each handler at its device index; indexes not opened, or freed, hold null.
	 */
	private List<USBSCSIHandler> usbHandlerList = new ArrayList<USBSCSIHandler>();
	/**
	 * Devices matching the configured VID and PID, in the order the system device map yields them;
	 * an index passed to open, read or write refers to a position here.
	 */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();

	/**
	 * Set once control failures run past MAX_CTL_EXCEPT_CNT in a row, cleared by the next
	 * successful control, and read by isConnectExcepted.
	 */
	private boolean mbConnectExcept = false;
	/**
	 * Consecutive control failures; the post-increment compare sets the flag on the 12th failure
	 * in a row, when the old count 11 first exceeds 10.
	 */
	private int mCtlExceptCnt = 0;
	static final int MAX_CTL_EXCEPT_CNT = 10;

	/**
	 * Interface claimed by the latest successful open; when several interfaces match, the last one
	 * with both bulk endpoints wins.
	 */
	private UsbInterface mUsbInterface = null;
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();

	public USBSCSITransportDevice(Context ctx) {
		super(ctx);
	}

	private static final int INTERFACE_SUBCLASS = 0x06;
	private static final int INTERFACE_PROTOCOL = 0x50;

	/**
	 * Load available USB devices and return confirmed available number.
	 * @return number of confirmed available USB devices
	 */
	@Override
	public int init() throws USBSCSITransportException {
		// Both lists are cleared first, so indexes from an earlier init no longer apply; handlers
		// left open must be closed before this.
		usbHandlerList.clear();
		filterUSBDeviceList.clear();

		filterUSBDevice();
		int count = countValidDevice();

		// No match raises an exception instead of returning 0, so a successful return is always at
		// least 1.
		if (count <= 0) {
			throw USBSCSITransportException.initUSBDeviceFailed();
		} else {
			LogHelper.i("found " + count + " devices");
		}

		return count;
	}

	private Context mContext = null;
	private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";

	private void requestPermission(UsbDevice device) {
		mContext = context;
		UsbManager usbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mContext.registerReceiver(mUsbReceiver, filter);

		if (!usbManager.hasPermission(device)) {
			LogHelper.i("need request permission...");
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
					intent, 0);
			usbManager.requestPermission(device, mPermissionIntent);
		} else {
			LogHelper.i("has permission...");
		}
	}

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					boolean bPermissionGranted = intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if (bPermissionGranted) {
						LogHelper.i("have permission!");
					} else {
						LogHelper.e("not permission!");
					}
				}
			}
		}
	};

	/**
	 * filter USB devices matching the configured VID/PID from all USB devices and save to the list
	 */
	private void filterUSBDevice() {
		// The vid and pid parameters must be set as Integers before init; unboxing a missing one
		// throws NullPointerException.
		Map<String, UsbDevice> usbDeviceList = USBSCSIHandler
				.getUSBDeviceList(context);
		int filterVID = (Integer) parameters
				.get("param.key.vid");
		int filterPID = (Integer) parameters
				.get("param.key.pid");

		for (UsbDevice usbDevice : usbDeviceList.values()) {
			int vid = usbDevice.getVendorId();
			int pid = usbDevice.getProductId();
			// Both ids must match; e.g. with filter VID 100 and PID 200, a device with VID 100 and
			// PID 201 is only logged and skipped.
			if ((vid == filterVID) && (pid == filterPID)) {
				filterUSBDeviceList.add(usbDevice);

				LogHelper.w("This usb device confirms with specific [VID="
						+ filterVID + ", PID=" + filterPID + "]\nDevice info: "
						+ usbDevice.toString());

			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID="
						+ filterVID + ", PID=" + filterPID + "]\nDevice info: "
						+ usbDevice.toString());
			}
		}
	}

	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}

	@Override
	public void open(int index) throws USBSCSITransportException {
		// The index must be below the matched device count from init; any failure inside
		// startUSBHandler raises a separate open-failed exception.
		if (index >= countValidDevice()) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBSCSITransportException.openInvaliedUSBDevice();
		}
		if (!startUSBHandler(index)) {
			throw USBSCSITransportException.openUSBDeviceFailed();
		}
	}

	/**
	 * Opens the connection, then scans every interface for one of mass-storage class with the set
	 * subclass and protocol and a bulk endpoint in each direction. On success the interface is
	 * claimed, the handler is stored at its device index and that index becomes current; otherwise
	 * the connection is closed and false returned.
	 */
	private boolean startUSBHandler(int index) {
		boolean result = true;

		UsbDevice usbDevice = filterUSBDeviceList.get(index);
		if (usbDevice != null) {
			UsbDeviceConnection usbDeviceConnection = null;
			usbDeviceConnection = USBSCSIHandler.getUsbManager(context)
					.openDevice(usbDevice);

			if (null != usbDeviceConnection) {
				USBSCSIHandler usbHandler = new USBSCSIHandler(context);

				if (usbDevice.getInterfaceCount() > 0) {
					UsbInterface usbInterface = null;

					for (int i = 0, len = usbDevice.getInterfaceCount(); i < len; i++) {
						usbInterface = usbDevice.getInterface(i);

						LogHelper.i("found usb interface: " + usbInterface);

						// An interface failing any of the three checks is skipped; if none passes,
						// the handler keeps no endpoints and the open fails below.
						if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
								|| usbInterface.getInterfaceSubclass() != INTERFACE_SUBCLASS
								|| usbInterface.getInterfaceProtocol() != INTERFACE_PROTOCOL) {
							LogHelper.w("device interface not suitable!");
							continue;
						}

						final int endpointCount = usbInterface
								.getEndpointCount();
						// Only a warning: the endpoints are still scanned, and any count works as
						// long as one bulk IN and one bulk OUT are found.
						if (endpointCount != 2) {
							LogHelper.w("inteface endpoint count != 2");
						}

						UsbEndpoint inEndpoint = null;
						UsbEndpoint outEndpoint = null;

						for (int j = 0; j < endpointCount; j++) {
							UsbEndpoint endpoint = usbInterface
									.getEndpoint(j);

							// Non-bulk endpoints are ignored; any bulk endpoint not of OUT
							// direction is taken as IN, and a later one of the same direction
							// replaces an earlier one.
							if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
								if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
									outEndpoint = endpoint;
								} else {
									inEndpoint = endpoint;
								}
							}
						}

						LogHelper.w("inteface inEndpoint:" + inEndpoint
								+ ",outEndpoint:" + outEndpoint);
						// A later matching interface overwrites the endpoints, service settings
						// and mUsbInterface set by an earlier one.
						if (null != outEndpoint && null != inEndpoint) {
							usbHandler.setInEndpoint(inEndpoint);
							usbHandler.setOutEndpoint(outEndpoint);
							mZKUSBHOSTAPIService.setInEndpoint(usbHandler
									.getInEndpoint());
							mZKUSBHOSTAPIService.setOutEndpoint(usbHandler
									.getOutEndpoint());
							mZKUSBHOSTAPIService
									.setUSBDevConn(usbDeviceConnection);
							mUsbInterface = usbInterface;
						}
					}

					if (null != usbHandler.getInEndpoint()
							&& null != usbHandler.getOutEndpoint()) {
						// The true argument forces any kernel driver off the interface so bulk
						// transfers can run on it.
						usbDeviceConnection.claimInterface(mUsbInterface, true);
						usbHandler.setUsbDeviceConnection(usbDeviceConnection);

						// Set current device index and open handler
						USBSCSIHandler.setCurrentDeviceIndex(index);
						// The handler is set at its device index; indexes not opened yet hold null.
						while (usbHandlerList.size() <= index)
							usbHandlerList.add(null);
						usbHandlerList.set(index, usbHandler);

						LogHelper.i("Open usb device " + index + " OK");
					} else {
						LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
						usbDeviceConnection.close();
						result = false;
					}
				} else {
					LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
					usbDeviceConnection.close();
					result = false;
				}
			} else {
				LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
				result = false;
			}
		} else {
			LogHelper.e("invalid device!");
			result = false;
		}
		return result;
	}

	@Override
	public void control(int index, byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		LogHelper.d("Start control USB device " + index);

		// A null handler means the index was never opened or has been freed.
		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}

		if (!isValidBufferLength(buffer, length)) {
			throw USBSCSITransportException.invalidBufferLength();
		}

		if (buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}
		int ret = usbHandlerList.get(index).control(buffer, length, timeout);

		if (ret < 0) {
			if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;
			}

			LogHelper.e("Control USB device " + index
					+ " failed!\n" + "Android UsbDeviceConnection return ret is"
					+ ret);
			throw USBSCSITransportException.controlUSBDeviceFailed(ret);
		}

		// A success resets both the flag and the count, so only consecutive failures reach the
		// limit.
		mbConnectExcept = false;
		mCtlExceptCnt = 0;
	}

	public void control(byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		control(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	@Override
	public void controlEx(int index, int requestType, int request, int value,
			int addr, byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		LogHelper.d("Start control USB device Extension" + index);

		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}

		if (!isValidBufferLength(buffer, length)) {
			throw USBSCSITransportException.invalidBufferLength();
		}

		if (buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}

		// The request fields go through unchanged to the handler's seven-argument control, i.e. a
		// USB control transfer on its connection.
		int ret = usbHandlerList.get(index).control(requestType, request,
				value, addr, buffer, length, timeout);

		if (ret < 0) {
			if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;
			}
			LogHelper.e("Control USB device " + index
					+ " failed!\n" + "Android UsbDeviceConnection return ret is"
					+ ret);
			throw USBSCSITransportException.controlUSBDeviceFailed(ret);
		}

		mbConnectExcept = false;
		mCtlExceptCnt = 0;
	}

	public void controlEx(int requestType, int request, int value, int addr,
			byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		controlEx(USBSCSIHandler.getCurrentDeviceIndex(), requestType,
				request, value, addr, buffer, length, timeout);
	}

	/**
	 * Only a buffer shorter than length fails, and a null buffer passes; e.g. a 64-byte buffer
	 * with length 512 fails.
	 */
	private boolean isValidBufferLength(byte[] buffer, int length)
			throws USBSCSITransportException {
		boolean result = true;
		if (null != buffer && buffer.length < length) {
			LogHelper.e("Buffer length is less than specified length!");
			result = false;
		}

		return result;
	}

	@Override
	public int read(int index, byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		LogHelper.d("Start read USB device " + index + ",length=" + length);

		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}

		if (!isValidBufferLength(buffer, length)) {
			throw USBSCSITransportException.invalidBufferLength();
		}

		// Polls until a read returns data or the elapsed time reaches timeout, sleeping 10 ms
		// between tries; each bulk transfer may itself wait up to timeout ms, so the whole call
		// can last longer than timeout, and an interrupt during the sleep is printed while polling
		// goes on.
		long tickStart = System.currentTimeMillis();
		int ret;
		do {
			ret = usbHandlerList.get(index).read(buffer, length, timeout);
			if (ret > 0)
				break;
			if ((System.currentTimeMillis() - tickStart) >= timeout)
				break;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (true);

		// Every non-positive result returns 0 rather than throwing: -1 is logged as a timeout,
		// other values as a failure, so callers must treat 0 as no data.
		if (ret == -1) {
			LogHelper.w("Read USB device " + index + " timout!");
			ret = 0;
		} else if (ret <= 0) {
			LogHelper.e("Read USB device " + index + " failed!"
					+ "Android UsbDeviceConnection return ret is " + ret);
			ret = 0;
		} else {
			ToolUtils.outputHexString(buffer);
		}

		return ret;
	}

	public int read(byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		return read(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length,
				timeout);
	}

	@Override
	public void write(int index, byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		LogHelper.d("Start write USB device " + index);

		if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}

		if (!isValidBufferLength(buffer, length)) {
			throw USBSCSITransportException.invalidBufferLength();
		}

		ToolUtils.outputHexString(buffer);
		int ret = usbHandlerList.get(index).write(buffer, length, timeout);

		// Zero bytes written also counts as failure, and the returned value is carried in the
		// exception.
		if (ret <= 0) {
			LogHelper.e("Write USB device " + index + " failed!\n"
					+ "Android UsbDeviceConnection return ret is " + ret);
			throw USBSCSITransportException.writeUSBDeviceFailed(ret);
		}
	}

	public void write(byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		write(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	@Override
	public void close(int index) throws USBSCSITransportException {
		// Closes the connection but keeps the handler in the list. free(index) clears its place,
		// and an index already freed has nothing to close.
		if (usbHandlerList.size() > 0) {
			try {
				// An IndexOutOfBoundsException from get becomes a transport exception with code
				// -9.
				if (usbHandlerList.get(index) != null)
					usbHandlerList.get(index).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is "
						+ index);
				throw USBSCSITransportException
						.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}

	@Override
	public void free(int index) throws USBSCSITransportException {
		if (usbHandlerList.size() > 0) {
			try {
				// The place is set to null rather than removed, so later handlers keep their
				// device indexes.
				usbHandlerList.set(index, null);
			} catch (IndexOutOfBoundsException e) {
				// An index beyond the list becomes a transport exception with code -10.
				LogHelper.e("Invalid index to free! Your invalid index is "
						+ index);
				throw USBSCSITransportException
						.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}

	@Override
	public void destroy() {
		// Closes every handler still in the list, including ones closed but not yet freed, then
		// empties it.
		if (usbHandlerList.size() > 0) {
			Iterator<USBSCSIHandler> it = usbHandlerList.iterator();
			while (it.hasNext()) {
				USBSCSIHandler usbHandler = it.next();
				if (usbHandler != null)
					usbHandler.close();
			}
			usbHandlerList.clear();
		}

		// Resets the static state shared through USBSCSIHandler, clearing the current index and
		// cached manager for every instance.
		USBSCSIHandler.reset();
		filterUSBDeviceList.clear();
		parameters = null;
		context = null;
	}

	@Override
	public TransportType getType() {
		return TransportType.USBSCSI;
	}

	@Override
	public Object getConnectionService() {
		return mZKUSBHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean bFlag) {
	}

	@Override
	public String getSerialNumber(int index) {
		// Returns the empty string when the index has no handler; otherwise the handler's serial,
		// which is empty unless set on it.
		if (usbHandlerList.size() > 0 && usbHandlerList.get(index) != null) {
			return usbHandlerList.get(index).getStrSerialNumber();
		}
		return "";
	}

	@Override
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}

}
