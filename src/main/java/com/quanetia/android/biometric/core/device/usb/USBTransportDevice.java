/*
 * Finds USB devices whose vendor and product IDs match the configured parameters, opens one by its
 * position in that filtered list, and moves bytes over it with bulk reads and writes and control
 * transfers. init() must run first: it fills the filtered list that open() indexes into. open()
 * builds a USBHandler holding the connection and bulk endpoints, stores it at the same index and
 * points the shared ZKUSBHOSTAPIService at it. Consecutive control failures are counted across
 * both control paths and raise a connection-exception flag. The Uart_ helpers and SetConfig send
 * vendor control transfers that set line settings on device 0.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class USBTransportDevice extends TransportDevice {

	/**
	 * Limit on consecutive control failures before mbConnectExcept is set.
	 */
	static final int MAX_CTL_EXCEPT_CNT = 10;	
	/**
	 * Handlers by device index. The list can hold null for indexes never opened or already freed,
	 * and every transfer method rejects a null entry.
	 */
	private List<USBHandler> usbHandlerList = new ArrayList<>();
	/**
	 * Devices matching the configured VID and PID, in the order the system map returned them.
	 * open(index) and the handler list use positions in this list.
	 */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();	
	/**
	 * Set after too many consecutive control failures and cleared by the next successful control
	 * call. isConnectExcepted() reports it.
	 */
	private boolean mbConnectExcept = false;	
	/**
	 * Shared by control() and controlEx(), so failures from both count together. Any success
	 * resets it to zero.
	 */
	private int mCtlExceptCnt = 0;
	/**
	 * When true, control() and controlEx() keep retrying a failing transfer until their timeout
	 * passes. When false they try once.
	 */
	private boolean mbCtlRetry = false;
	private Context mContext= null;	
	private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usb.USB_PERMISSION";
	/**
	 * Points at the connection and endpoints of the device opened most recently.
	 * getConnectionService() hands it out.
	 */
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService;
	private String m_strSerialNumber = "";
	
	public USBTransportDevice(Context context) {
		super(context);
		mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	}
	
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
 
			if (ACTION_USB_PERMISSION.equals(action)) {
			    synchronized (this) {
			        boolean bPermissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			 
			        if (bPermissionGranted) {
			        	LogHelper.i("have permission!");					
			        }
			        else {
			        	LogHelper.e("not permission!");	
			        }
			    }
			}	
		}		
	};

	
	/**
	 * Rebuilds the device list on each call: both lists are cleared before filtering, so handlers
	 * from an earlier init are no longer reachable by index. Returns the number of matching
	 * devices and throws when there are none, so a normal return is at least 1.
	 */
	@Override
	public int init() throws USBTransportException {
		usbHandlerList.clear();
		filterUSBDeviceList.clear();
		filterUSBDevice();
		int usbCount = countValidDevice();
		if (usbCount > 0) {
			LogHelper.i("found "+usbCount+" devices");
		} else {
			throw USBTransportException.initUSBDeviceFailed();
		}
		return usbCount;
	}
	
	private void requestPermission(UsbDevice usbDevice){
		mContext = context;
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);		
		mContext.registerReceiver(mUsbReceiver, filter);
		if(!usbManager.hasPermission(usbDevice)){
			LogHelper.i("need request permission...");
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			usbManager.requestPermission(usbDevice, mPermissionIntent);
		}
		else{			
			LogHelper.i("has permission...");		
		}			
	}

	/**
	 * Keeps each attached device whose vendor and product IDs both equal the Integer values under
	 * param.key.vid and param.key.pid. Both keys must be present, since unboxing a missing value
	 * throws NullPointerException. Devices are added in iteration order, and that order fixes the
	 * indexes used by open().
	 */
	private void filterUSBDevice(){
		Map<String, UsbDevice> usbDeviceList = USBHandler.getUSBDeviceList(context);
		int usbVID = 0;
		int usbPID = 0;
		usbVID = (Integer) parameters.get("param.key.vid");
		usbPID = (Integer) parameters.get("param.key.pid");

		for (UsbDevice device : usbDeviceList.values()) {
			int deviceVID = device.getVendorId();
			int devicePID = device.getProductId();
			if (deviceVID == usbVID && devicePID == usbPID) {
				filterUSBDeviceList.add(device);
				LogHelper.w("This usb device confirms with specific [VID=" + usbVID + ", PID=" + usbPID + "]\n" + "Device info: " + device.toString());
			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID=" + usbVID + ", PID=" + usbPID + "]\n" + "Device info: " + device.toString());
			}
		}
	}
	
	/**
	 * Counts only devices found by the last init(), not handlers that are open.
	 */
	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}	


	/**
	 * Only the upper bound is checked here: with one matching device, index 0 passes and index 1
	 * throws. Every false return from startUSBHandler becomes openUSBDeviceFailed.
	 */
	@Override
	public void open(int index) throws USBTransportException {
		if (index >= countValidDevice()) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBTransportException.openInvaliedUSBDevice();
		}
		boolean ret = startUSBHandler(index);
		if (!ret) {
			throw USBTransportException.openUSBDeviceFailed();
		}
	}
	
	/**
	 * TargetApi(21) covers UsbDevice.getSerialNumber(), added at API level 21. Opens the device,
	 * picks bulk endpoints from interface 0, claims that interface, records the handler at the
	 * device index and makes that index current. Every false return made after the connection
	 * opens closes it first.
	 */
	@TargetApi(21)
	private boolean startUSBHandler(int index) {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbDevice usbDevice = filterUSBDeviceList.get(index);
		if (usbDevice == null) {
			LogHelper.e("invalid device!");
			return false;
		}
		// openDevice returns null when the device could not be opened.
		usbDeviceConnection = USBHandler.getUsbManager(context).openDevice(usbDevice);

		if (usbDeviceConnection == null) {
			LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
			return false;
		}
		USBHandler usbHandler = new USBHandler(context);
		// Only interface 0 is used below, so a device with no interfaces cannot be driven, and the
		// connection already opened is closed before giving up.
		if(usbDevice.getInterfaceCount() <= 0)
		{
			LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
			usbDeviceConnection.close();
			return false;
		}
		UsbInterface usbInterface =usbDevice.getInterface(0); 
        // Attribute 2 is the bulk transfer type and direction 0x80 is device-to-host, as in the
        // USB standard. If interface 0 has several bulk endpoints in one direction, the last one
        // found wins.
        for (int i=0; i<usbInterface.getEndpointCount();i++) {
             UsbEndpoint endpoint = usbInterface.getEndpoint(i);
             // only bulk endpoints are used for data transfer
             if (endpoint.getAttributes() == 2)
             {
                  if (endpoint.getDirection() == 0x80) {
                         //inEndPoint 
                	 usbHandler.setInEndpoint(endpoint);
                     
                  } else if (endpoint.getDirection() == 0x00) {
                         //outEndPoint 
                	 usbHandler.setOutEndpoint(endpoint);
                  }
             } 
        }
        LogHelper.i("inEndpoint="+usbHandler.getInEndpoint());
        LogHelper.i("outEndpoint="+usbHandler.getOutEndpoint());
        
		// Only the in endpoint is required at this point; the out endpoint may stay null.
		if (null == usbHandler.getInEndpoint())
		{
			LogHelper.e(
					"Opening device " + index + " failed because of start USBHandler failed!");
			usbDeviceConnection.close();
			return false;
		}
		// The force flag asks Android to detach a kernel driver bound to the interface if needed.
		usbDeviceConnection.claimInterface(usbInterface, true);	
		usbHandler.setUsbDeviceConnection(usbDeviceConnection);

		// Makes this device the target of the overloads without an index, such as read(buffer,
		// length, timeout).
		USBHandler.setCurrentDeviceIndex(index);
		String strSerialNumber = "";
		// A failure to read the serial is only logged. The open goes on and the handler keeps an
		// empty serial.
		try{
			strSerialNumber = usbDevice.getSerialNumber();
		}
		catch ( Exception e ){
			LogHelper.e("Get serialnumber failed, error message:"+ e.getMessage());
		}
		
		usbHandler.setStrSerialNumber(strSerialNumber);
		
		// The handler is set at its device index; indexes not opened yet hold null.
		while (usbHandlerList.size() <= index)
			usbHandlerList.add(null);
		usbHandlerList.set(index, usbHandler);
		LogHelper.i("Open usb device " + index + " OK");
		// The service follows only the latest opened device, so opening index 1 after index 0
		// moves it away from device 0.
		mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
		mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
		mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
		return true;
	}

	/**
	 * A negative result counts toward the connection-exception flag and throws, and any
	 * non-negative result clears both the flag and the counter. A null buffer passes the length
	 * check.
	 */
	@Override
	public void control(int index, byte[] buffer, int length, int timeout) throws USBTransportException {
		LogHelper.d("Start control USB device " + index);
		if (usbHandlerList.size() <=0 || usbHandlerList.get(index) == null) {
			throw USBTransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}
		if (buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}

		long nTickStart = System.currentTimeMillis();
		int ret = 0;
		// With retry off, this makes one attempt. With retry on, it retries every 5 ms until it
		// gets a non-negative result or the timeout passes. A timeout of 0 or less still makes
		// one attempt.
		do {
			ret = usbHandlerList.get(index).control(buffer, length, timeout);
			if (ret >=0 || !mbCtlRetry) break;
			LogHelper.e("control fail, ret: "+ ret);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while( (System.currentTimeMillis() - nTickStart) < timeout );
		if (ret < 0) {
			// The counter is compared before it is incremented, so with the limit at 10, failures
			// 1 to 11 only raise the counter and the 12th in a row sets mbConnectExcept.
			if( mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;		
			}
			LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
			throw USBTransportException.controlUSBDeviceFailed(ret);
		}
		mbConnectExcept = false;
		mCtlExceptCnt = 0;
	}
	
	/**
	 * Uses the index USBHandler keeps as current, which each successful open sets.
	 */
	public void control(byte[] buffer, int length, int timeout) throws USBTransportException {
		control(USBHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}
	
	/**
	 * Unlike control(), the retry loop here stops only on a positive result and sleeps 50 ms
	 * between tries, while after the loop only a negative result throws. So with retry on, a
	 * transfer that keeps returning 0 is repeated until the timeout passes and then counts as
	 * success, resetting the failure counter.
	 */
	@Override
	public void controlEx(int index, int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout) throws USBTransportException {
		LogHelper.d("Start control USB device Extension" + index);
		if (usbHandlerList.size() <=0 || usbHandlerList.get(index) == null) {
			throw USBTransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}
		if (buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}
		int ret = 0;
		long nTickStart = System.currentTimeMillis();
		
		do {
			ret = usbHandlerList.get(index).control(requestType, request, value, addr, buffer, length, timeout);
			if ( (ret > 0) || !mbCtlRetry) break;
			LogHelper.e("control fail, ret: "+ ret);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while ( (System.currentTimeMillis() - nTickStart) < timeout);
		
		if (ret < 0) {
			if( mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;		
			}
			LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
			throw USBTransportException.controlUSBDeviceFailed(ret);
		}
		mbConnectExcept = false;
		mCtlExceptCnt = 0;		
	}
	
	/**
	 * Same current-index rule as the other overloads without an index.
	 */
	public void controlEx(int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout) throws USBTransportException {
		controlEx(USBHandler.getCurrentDeviceIndex(), requestType, request, value, addr, buffer, length, timeout);
	}

	/**
	 * Fails only when a non-null buffer is shorter than length, so a null buffer always passes.
	 * Example: a 64-byte buffer passes with length 64 and fails with length 65.
	 */
	private boolean isValidBufferLength(byte[] buffer, int length) throws USBTransportException {
		boolean bResult = true;
		if (buffer != null && buffer.length < length) {
			bResult = false;
			LogHelper.e("Buffer length is less than specified length!");
		}
		return bResult;
	}

	/**
	 * Never throws on a failed transfer. It retries every 10 ms until a positive count arrives or
	 * timeout ms have passed since the first try. Each try can itself block for up to timeout ms,
	 * so with timeout 500 a single try that waits 500 ms ends the loop, and a timeout of 0 or
	 * below still makes one try. Callers must treat a return of 0 as no data.
	 */
	@Override
	public int read(int index, byte[] buffer, int length, int timeout) throws USBTransportException {
		LogHelper.d("Start read USB device " + index + ",length="+length);
		int ret = 0;
		if (usbHandlerList.size() <=0 || usbHandlerList.get(index) == null) {
			throw USBTransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}
		long tickStart = System.currentTimeMillis();
		while (true) {
			ret = usbHandlerList.get(index).read(buffer, length, timeout);
			if (ret > 0 || (System.currentTimeMillis() - tickStart) >= timeout)
				break;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// -1 is logged as a timeout and other non-positive values as errors. Both return 0.
		if (ret == -1) {
			LogHelper.w("Read USB device " + index + " timout!");
			ret = 0;
		} else if (ret <= 0) {
			LogHelper.e("Read USB device " + index + " failed!" + "Android UsbDeviceConnection return ret is " + ret);
			ret = 0;
		} else {
			ToolUtils.outputHexString(buffer);
		}
		return ret;
	}
	
	public int read(byte[] buffer, int length, int timeout) throws USBTransportException {
		return read(USBHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}
	
	/**
	 * Makes exactly one attempt with no retry. Any result of 0 or below throws with that result,
	 * so a transfer of zero bytes is reported as a failure.
	 */
	@Override
	public void write(int index, byte[] buffer, int length, int timeout) throws USBTransportException {
		LogHelper.d("Start write USB device " + index);
		if (usbHandlerList.size() <=0 || usbHandlerList.get(index) == null) {
			throw USBTransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}
		ToolUtils.outputHexString(buffer);
		int ret =  usbHandlerList.get(index).write(buffer, length, timeout);
		if (ret <= 0) {
			LogHelper.e("Write USB device " + index + " failed!" + "\nAndroid UsbDeviceConnection return ret is " + ret);
			throw USBTransportException.writeUSBDeviceFailed(ret);
		}
	}
	
	/**
	 * Writes to the current device index set by the latest open.
	 */
	public void write(byte[] buffer, int length, int timeout) throws USBTransportException {
		write(USBHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	@Override
	public void close(int index) throws USBTransportException {
		// Closing keeps the handler in the list. free() is what clears its place, and an index
		// already freed has nothing to close.
		if (usbHandlerList.size()> 0) {
			try {
				if (usbHandlerList.get(index) != null)
					usbHandlerList.get(index).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! " + "Your invalid index is " + index);
				throw USBTransportException.closeUSBTransportException(-9);
			}
		}
		else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}
	
	/**
	 * Clears the slot but keeps the list size, so later indexes keep their positions. It does not
	 * close the handler; close(index) does that and has to come first. With an empty list, any
	 * index, even out of range, only logs.
	 */
	@Override
	public void free(int index) throws USBTransportException {
		if (usbHandlerList.size()> 0) {
			try {
				usbHandlerList.set(index, null);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! " + "Your invalid index is " + index);
				throw USBTransportException.freeUSBDeviceFailed(-10);
			}
		}
		else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}

	/**
	 * Closes every non-null handler, empties both lists, resets USBHandler's shared state and
	 * drops parameters and context. After this, init() cannot read the VID and PID until
	 * parameters is set again, since filterUSBDevice reads it directly.
	 */
	@Override
	public void destroy() {
		if (usbHandlerList.size() >0) {
			for(USBHandler usbHandler : usbHandlerList )
				if (usbHandler != null)
					usbHandler.close();
			usbHandlerList.clear();
		}
		USBHandler.reset();
		
		filterUSBDeviceList.clear();
		parameters = null;
		
		context = null;
	}

	@Override
	public TransportType getType() {
		return TransportType.USB;
	}

	@Override
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}

	@Override
	public Object getConnectionService() {
		return mZKUSBHOSTAPIService;
	}

	/**
	 * Takes effect for both control() and controlEx() from their next call.
	 */
	@Override
	public void setCtlRetryFlag(boolean bFlag) {
		mbCtlRetry = bFlag;
	}

	/**
	 * Returns the serial captured at open, or an empty string when nothing is stored at that
	 * index. An index past the end of a non-empty list throws IndexOutOfBoundsException.
	 */
	@Override
	public String getSerialNumber(int index)
	{
		if (usbHandlerList.size() >0 && usbHandlerList.get(index) != null)
		{
			return usbHandlerList.get(index).getStrSerialNumber();
		} else
		{
			return "";
		}
	}
	
	/**
	 * Timeout in milliseconds for every Uart_ control transfer, since none of those helpers takes
	 * one.
	 */
	private int DEFAULT_TIMEOUT=500;

	/**
	 * Request type 0x40 is a vendor request from host to device. No data stage follows, so buffer
	 * is null and length 0.
	 */
	private int Uart_Control_Out(UsbDeviceConnection connection, int cmd, int value, int index)
	{
		return connection.controlTransfer(0x0040, cmd, value, index, null, 0, DEFAULT_TIMEOUT);
	}
	/**
	 * Request type 0xC0 is a vendor request from device to host. Up to tot bytes are read into
	 * data, and the controlTransfer result, negative on failure, is returned.
	 */
	private int Uart_Control_In(UsbDeviceConnection connection, int cmd, int value, int index, byte[] data,int tot)
	{
		return connection.controlTransfer(0x00C0, cmd, value, index, data, tot, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Sends the bitwise complement of control as the value, so an input of 0x60 goes out as ~0x60.
	 */
	private int Uart_Set_Handshake(UsbDeviceConnection connection, int control)
	{
		return Uart_Control_Out(connection, 0xA4, ~(control), 0x0000);
	}
	
	/**
	 * Maps bit 0x04 to 0x40 and bit 0x02 to 0x20 and ignores other bits. control starts at 0 and
	 * clears are applied after sets, so a bit named in both stays off. Example: set 6, clear 0
	 * gives 0x60; set 6, clear 2 gives 0x40.
	 */
	private int Uart_Tiocmset(UsbDeviceConnection connection, int set, int clear)
	{
		int control = 0;
		if( (set & 0x04) == 0x04 )
			control |= 0x40;
		if( (set & 0x02) == 0x02 )
			control |= 0x20;
		if( (clear & 0x04) == 0x04 )
			control &= ~0x40;
		if( (clear & 0x02) == 0x02 )
			control &= ~0x20;
		return Uart_Set_Handshake(connection, control);
	}

	/**
	 * Packs the line settings into value and the baud setting into index for one 0xA1 vendor
	 * request, then optionally sends a handshake request. It returns true whatever the transfers
	 * return.
	 */
	private boolean SetConfig(UsbDeviceConnection connection,int baud, byte dataBit, byte stopBit, byte parity, byte flowControl)
	{
		 int    value = 0, index = 0;
		 char   valueHigh = 0;
		 
		 // Parity 0 to 4 set bits in the high byte; any other value means no parity.
		 switch(parity)
		 {
		  case 0:      //None 
		      break;
		  
		  case 1:      //Odd parity
		      valueHigh |= 0x08;
		      break;
		  
		  case 2:      // Even parity
		      valueHigh |= 0x18;
		      break;
		  
		  case 3:      //Mark parity
		      valueHigh |= 0x28;
		      break;
		  
		  case 4:      //Space parity
		      valueHigh |= 0x38;
		      break;
		  
		  default:     //None parity
		      break;
		 }

		 // Only a stop bit value of 2 sets a bit; every other value leaves it clear.
		 if( stopBit == 2 )
		   valueHigh |= 0x04;
		 

		 // Data bits 5 to 8 map to 0 to 3, and any other value falls back to the setting for 8.
		 switch(dataBit)
		 {
		  case 5:
		       valueHigh |= 0x00;
		       break;
		  
		  case 6:
		       valueHigh |= 0x01;
		       break;
		  
		  case 7:
		       valueHigh |= 0x02;
		       break;
		  
		  case 8:
		       valueHigh |= 0x03;
		       break;
		  
		  default:
		       valueHigh |= 0x03;
		       break;
		}

		 // Example for 8 data bits, 1 stop bit, no parity: valueHigh is 0x03 | 0xC0 = 0xC3, so
		 // value becomes 0xC39C.
		 valueHigh |= 0xc0; // Enable Tx & Rx
		 // line settings go to the high byte, 0x9c to the low byte
		 value = (valueHigh<<8) | 0x9c;

		// valueHigh is reused here for the baud byte, which each case replaces rather than adds
		// to, while index collects the low bits. An unlisted baud rate gets the same pair as 9600.
		switch(baud)
		{   
		case 50:
			 index |= 0x0000;
			 valueHigh = 0x0016;
		     break;
		case 75:
			 index |= 0x0000;

			 valueHigh = 0x0064;
		     break;
		case 110:
			 index |= 0x0000;

			 valueHigh = 0x0096;
		     break;
		case 135:
			 index |= 0x0000;

			 valueHigh = 0x00A9;
		     break;
		case 150:
			 index |= 0x0000;

			 valueHigh = 0x00B2;
		     break;
		case 300:
			 index |= 0x0000;

			 valueHigh = 0x00D9;
		     break;
		case 600:
			 index |= 0x0001;
			 valueHigh = 0x0064;
		     break;
		case 1200:
			 index |= 0x0001;
			 valueHigh = 0x00B2;
		     break;
		case 1800:
			 index |= 0x0001;
			 valueHigh = 0x00CC;
		     break;
		case 2400:
			 index |= 0x0001;
			 valueHigh = 0x00D9;
		     break;
		case 4800:
			 index |= 0x0002;
			 valueHigh = 0x0064;
		     break;
		case 9600:
			 index |= 0x0002;
			 valueHigh = 0x00B2;
		     break;
		case 19200:
			 index |= 0x0002;
			 valueHigh = 0x00D9;
		     break;
		case 38400:
			 index |= 0x0003;
			 valueHigh = 0x0064;
		     break;
		case 57600:
			 index |= 0x0003;
			 valueHigh = 0x0098;
		     break;
		case 115200:
			 index |= 0x0003;
			 valueHigh = 0x00CC;
		     break;
		case 230400:
			 index |= 0x0003;
			 valueHigh = 0x00E6;
		     break;
		case 460800:
			 index |= 0x0003;
			 valueHigh = 0x00F3;
		     break;
		case 500000:
			 index |= 0x0003;
			 valueHigh = 0x00F4;
		     break;
		case 921600:
			 index |= 0x0007;
			 valueHigh = 0x00F3;
		     break;
		case 1000000:
			 index |= 0x0003;
			 valueHigh = 0x00FA;
		     break;
		case 2000000:
			 index |= 0x0003;
			 valueHigh = 0x00FD;
		     break;
		case 3000000:
			 index |= 0x0003;
			 valueHigh = 0x00FE;
		     break;
		     
		default: index |= 0x0002;
		 		 valueHigh = 0x00B2;
		     break;
		}

		 // Example for 9600: index 0x0002 | 0x88 = 0x8A, then | (0xB2 << 8) gives 0xB28A.
		 index = index | 0x88;
		 index = index | (valueHigh<<8);
		 Uart_Control_Out(connection, 0xA1, value, index);

		 // flowControl 1 sends Uart_Tiocmset(6, 0), which goes out as ~0x60. Any other value sends
		 // nothing more.
		 if( flowControl == 1 )      
		     Uart_Tiocmset(connection, 6, 0);

		 return true;
	}


	/**
	 * Only device index 0 is handled, and any other index returns false. It runs a fixed series of
	 * vendor requests, then SetConfig with 8 data bits, 1 stop bit, no parity and no flow control.
	 * It returns false only when one of the two 2-byte reads into the 8-byte buffer fails. Device
	 * 0 must already be open so its handler is in the list.
	 */
	@Override
	public boolean SetConfigUsb(int index,int baudrate)
	{
		int len = 8;
		byte[] value = new byte[len];
		if( index == 0 )
		{
			UsbDeviceConnection connection = usbHandlerList.get(index).getUsbDeviceConnection();
			Uart_Control_Out(connection, 0xA1, 0, 0);
			if( Uart_Control_In(connection, 0x5F,  0, 0, value, 2) < 0 )
				return false;
			Uart_Control_Out(connection, 0x9A, 0x1312, 0xD982);
			Uart_Control_Out(connection, 0x9A, 0x0F2C, 0x0004);
			if( Uart_Control_In(connection, 0x95, 0x2518, 0, value, 2) < 0 )
				return false;
			Uart_Control_Out(connection, 0x9A, 0x2727, 0);
			Uart_Control_Out(connection, 0xA4, 0x00FF, 0);
			SetConfig(connection,baudrate, (byte) 8, (byte) 1,(byte) 0, (byte) 0);
		}
		else
			return false;

		return true;
	}
}
