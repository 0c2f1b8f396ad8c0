/*
 * Wraps an Android USB connection to a reader with interface class 11, subclass 0, and moves raw
 * bytes over its bulk endpoints. Init or initNFC claims the device: findInterface picks the
 * interface, claimDevice opens and claims it, and findEndpoints records the bulk-in, bulk-out and
 * interrupt-in endpoints. Tx and Rx share one ReentrantLock through tryLock, so a call made while
 * another holds the lock returns READER_CMD_BUSY instead of waiting. Control requests go through
 * usbCtrl and usbControlTransfer, which getSerialNumber uses to read the device and string
 * descriptors. Close releases the interface and resetState clears the fields, so Tx and Rx report
 * READER_NOT_INITIALED until the device is claimed again.
 */
package brisato.hw;

import brisato.ccid.SCError;
import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.debug.DebugManager;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface {
	static {System.loadLibrary("AlUSB");}
	/**
	 * Holds the UsbDevice given to claimDevice, typed as Object, so usbResetDevice casts it back;
	 * IsDevSet needs it non-null.
	 */
	private Object device;
	private UsbDeviceConnection deviceConnection;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointIn;
	/**
	 * Recorded by findEndpoints when the interface has an interrupt-in endpoint; findEndpoints
	 * does not require one.
	 */
	private UsbEndpoint endpointInterrupt;
	private DebugListener debugListener;
	private AlDebug alDebug;
	/**
	 * Set only after claimDevice has claimed the interface and found both bulk endpoints;
	 * resetState clears it.
	 */
	private boolean initialized;
	private Context appContext;
	private HWType hwType;
	private UsbManager usbManager;
	private UsbInterface usbInterface;
	/**
	 * Shared by Tx and Rx; both use tryLock, so a concurrent call fails at once with
	 * READER_CMD_BUSY.
	 */
	private Lock 	lock;

	// for  Native
	private static native int Reset(int FileDescriptor);
	/**
	 * Native helper that takes the connection's file descriptor and an endpoint address;
	 * clearEndpointHalt passes it the address of a failed bulk endpoint.
	 */
	private static native int ClearHalt(int FileDescriptor, int EndPointAddress);

	/**
	 * Only eUSB, eRS232 and eEMPTY are accepted; any other HWType throws IllegalArgumentException.
	 * The DebugListener is registered only when the context is non-null.
	 */
	public HardwareInterface(HWType type, Context appContext ) {
		resetState();

		setAppContext( appContext );
		// Tx and Rx log through alDebug, so it is set with or without a context.
		alDebug = AlDebug.getInstance();
		if( this.appContext != null ) {
			debugListener=new DebugListener(this, this.appContext);
			DebugManager.getInstance().addListener(debugListener);
		}

		switch( type ) {
			case eUSB:
			case eRS232:
			case eEMPTY:
				hwType = type;
				break;
			default:
				throw new IllegalArgumentException("Hardware Interface HWType is invalid");
		}
		lock = new ReentrantLock();

	}
	/**
	 * Returns the first class 11, subclass 0 interface that has an endpoint whose number equals
	 * endPointType, or null if none does. For example, with IsNFC false an endpoint at address
	 * 0x82 gives 0x82 & 0x0F = 2 and matches, while one at 0x84 does not.
	 */
	private static UsbInterface findInterface(UsbDevice mDev, boolean IsNFC) {
		int INTERFACE_SUBCLASS 	= 0 ;
		int INTERFACE_CLASS 			= 11 ;

		// endpoint number (low nibble of the address) to look for
		int endPointType 	= IsNFC ? 4 : 2;
		UsbInterface usbIf = null;

		int mInterfaceCount = 0;
		mInterfaceCount = mDev.getInterfaceCount();
		Debug.recErrString((byte)0x00,Debug._LINE_(),mInterfaceCount );

		for (int i = 0; i < mInterfaceCount; i++) {
			usbIf = mDev.getInterface(i);
			if (usbIf.getInterfaceClass() == INTERFACE_CLASS && usbIf.getInterfaceSubclass() == INTERFACE_SUBCLASS ) {
				{
					for (int j = 0; j < usbIf.getEndpointCount(); ++j) {
						UsbEndpoint ep = usbIf.getEndpoint(j);
								if ((ep.getAddress() & 0x0F) == endPointType)
								{
									return usbIf;
								}
					}
				}
		    }
		}

		return null;
	}

	public boolean Init(UsbManager usbMgr, UsbDevice thisDevice) throws ReaderHwException {
		return claimDevice( usbMgr, thisDevice, false );
	}

	/**
	 * Stores the manager and device before the permission check, so a permission failure leaves
	 * device set while initialized stays false. Each failure throws ReaderHwException, except a
	 * null connection, which throws IllegalArgumentException, and only after the interface lookup.
	 */
	private boolean claimDevice(UsbManager usbMgr, UsbDevice thisDevice, boolean IsNFC) throws ReaderHwException
	{
		boolean OK_or_not=false;

		if( ( null == thisDevice ) || ( usbMgr == null ) )
		{
			throw new IllegalArgumentException("UsbDevice or Manager is null");
		}

		usbManager = usbMgr;
		this.device = thisDevice;

		if (!usbManager.hasPermission(thisDevice)) {
			throw new ReaderHwException("USB Device Permission denied");
		}

		this.deviceConnection = usbManager.openDevice(thisDevice);
		this.usbInterface = findInterface( thisDevice, IsNFC);
		if(usbInterface == null){
			String intInfo = describeInterfaces( thisDevice );
			throw new ReaderHwException("Fail to find correct USB interface\n" + intInfo );
		}
		UsbInterface intf = usbInterface;

		if (deviceConnection == null) {
			Debug.recErrString((byte)0x00,Debug._LINE_(),"null");
			throw new IllegalArgumentException("UsbDeviceConnection is null");
		}

		// A forced claim is tried first and only logged if it fails; the plain claim below decides
		// success.
		if(!deviceConnection.claimInterface(intf, true))
		{
			Debug.recErrString((byte)0x00,Debug._LINE_(),"false");
		}

		boolean IsClaim = false;
		IsClaim = deviceConnection.claimInterface(intf, false);
		OK_or_not = IsClaim;
		if(!OK_or_not)
		{
			Debug.recErrString((byte)0x00,Debug._LINE_(),"false");
			// On failure the connection is closed here, before the exception below;
			// deviceConnection still refers to it.
			deviceConnection.close();
		}

		if( !IsClaim )
		{
			throw new ReaderHwException("Fail to claim interface("+this.usbInterface.getId()+ "/"+thisDevice.getInterfaceCount()+")");
		}

		findEndpoints(this.usbInterface);

		initialized = true;
		OK_or_not=true;
		return OK_or_not;
	}

	/**
	 * Keeps the last bulk-out, bulk-in and interrupt-in endpoint seen in each role. Throws if
	 * either bulk endpoint is missing, with every endpoint address listed in the message.
	 */
	private void findEndpoints(UsbInterface intf) throws ReaderHwException {
		String retStr = new String();
		for (int i = 0; i < intf.getEndpointCount(); i ++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			String HexStrAddress = "";
			HexStrAddress ="ep-0x" + Integer.toHexString(ep.getAddress() & 0xff) + "\n";
			retStr += HexStrAddress;

			if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					endpointOut = ep;
				}
				else {
					endpointIn = ep;
				}
			}
			else if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ) {
				if( ep.getDirection() == UsbConstants.USB_DIR_IN) {
					endpointInterrupt = ep ;
				}
			}
		}
		if(endpointOut == null || endpointIn == null) {
			Debug.recErrString((byte)0x00,Debug._LINE_()," not all endpoints found\n" + retStr);
			throw new ReaderHwException(" not all endpoints found" + retStr);
		}
	}

	/**
	 * A device with exactly one interface is claimed with the endpoint-2 lookup; any other
	 * interface count uses endpoint number 4.
	 */
	public boolean initNFC( UsbManager usbMgr, UsbDevice thisDevice ) throws ReaderHwException {
		int nSubClass = thisDevice.getInterfaceCount();
		boolean bISBULK = (nSubClass == 1);
		return bISBULK ? claimDevice( usbMgr, thisDevice,false ) : claimDevice( usbMgr, thisDevice, true );
	}

	/**
	 * Returns true without doing anything when not initialized. When initialized it releases the
	 * interface, closes the connection and calls resetState, so the object can be claimed again
	 * with Init. On API levels above 21, a failed release leaves the result unchanged and
	 * usbInterface is set to null; on 21 and below the result is the release outcome.
	 */
	public boolean Close() {
		boolean OK_or_not = true;
		if( initialized ) {
			if( deviceConnection != null ) {
				if( usbInterface != null ) {
					boolean released = deviceConnection.releaseInterface(usbInterface);
					if( Build.VERSION.SDK_INT > 21)
					{
					 	if( released)
					 	{
							OK_or_not = released;
						}
						usbInterface = null;
					}
					else
					{
						OK_or_not = released;
					}
				}
				else {
					OK_or_not = false;
				}

				deviceConnection.close();
			}
			else {
				OK_or_not = false;
			}

			resetState();
		}
		return OK_or_not;
	}

	/**
	 * Sends TxLen bytes from Tx_Buffer in chunks of the bulk-out max packet size, each copied into
	 * a zeroed buffer. For example, with a 64-byte packet and TxLen 150 the chunks are 64, 64 and
	 * 22 bytes. Returns 0 on success, or an SCError code through Debug.retCode.
	 */
	public int Tx( byte Tx_Buffer[], int TxLen ) {
		// Computed before the IsDevSet check below, since endpointOut is null when nothing is
		// claimed.
		int EachSentLen = IsDevSet() ? endpointOut.getMaxPacketSize() : 0;
		int ret = 0x00;
		int BuffToWriteLen;
		int LeftDataLength = TxLen;
		byte pBuffToSend[] = new byte[EachSentLen];
		int i=0;

		if( !IsDevSet() ) {
			Debug.recErrString((byte)0x00,Debug._LINE_(),"false");
			ret = Debug.retCode((byte)0x00, Debug._LINE_(), SCError.READER_NOT_INITIALED);
		}
		else if( !lock.tryLock() ) {
			Debug.recErrString((byte)0x00,Debug._LINE_(),"locked");
			ret = Debug.retCode((byte)0x00, Debug._LINE_(), SCError.READER_CMD_BUSY);
		}
		else {
			int LastIndex = 0;

			do {
				if( (LastIndex + EachSentLen) >= TxLen )
					BuffToWriteLen = TxLen - LastIndex;
				else
					BuffToWriteLen = EachSentLen;

				for(i=0;i<EachSentLen;++i) {
					pBuffToSend[i] = 0;
				}

				System.arraycopy(Tx_Buffer, LastIndex, pBuffToSend, 0, BuffToWriteLen);
				for (i = 0; i < BuffToWriteLen; i++) {
					String strToDebug = "pBuffToSend[" + i + "]=" + Integer.toHexString(pBuffToSend[i] & 0xFF);
					alDebug.log(strToDebug);
				}

				int transferredLength = 0;
				transferredLength = deviceConnection.bulkTransfer(endpointOut, pBuffToSend, BuffToWriteLen, 5000);
				Debug.recErrString((byte)0x00,Debug._LINE_(), transferredLength);
				// On a negative result the lock is released first, then the out endpoint's halt is
				// cleared and any remaining chunks are not sent.
				if (transferredLength < 0) {
					lock.unlock();
					Debug.recErrString((byte)0x00,Debug._LINE_(),endpointOut.getAddress(), BuffToWriteLen );
					Debug.recErrString((byte)0x00,Debug._LINE_(), pBuffToSend, BuffToWriteLen );
					clearEndpointHalt(deviceConnection.getFileDescriptor(), endpointOut);
					return Debug.retCode((byte)0x00, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
				}

				LastIndex += EachSentLen;
				LeftDataLength -= EachSentLen;
			} while( LeftDataLength > 0 );

			lock.unlock();
		}

		return ret;
	}

	/**
	 * RBuffLen is a one-element in-out array: on entry element 0 is the number of bytes to
	 * request, and on success it is replaced with the count received. One bulk read is made with a
	 * 5000 ms timeout, so Rx_Buffer must hold at least RBuffLen[0] bytes.
	 */
	public int Rx(byte Rx_Buffer[], int RBuffLen[]) {
		int ret = 0x00;
		if( !IsDevSet() ) {
			ret = Debug.retCode((byte)0x00, Debug._LINE_(), SCError.READER_NOT_INITIALED);
		} else {
			if( !lock.tryLock() ) {
				ret = Debug.retCode((byte)0x00, Debug._LINE_(), SCError.READER_CMD_BUSY);
			}
			else {
				int transferredLength = deviceConnection.bulkTransfer(endpointIn, Rx_Buffer, RBuffLen[0], 5000);
				Debug.recErrString((byte)0x00,Debug._LINE_(), transferredLength );
				if (transferredLength < 0) {
					Debug.recErrString((byte)0x00,Debug._LINE_(),endpointOut.getAddress(), RBuffLen[0] );
					if( RBuffLen[0] > 0 ) {
						Debug.recErrString((byte)0x00,Debug._LINE_(), Rx_Buffer, RBuffLen[0] );
					}

					// The halt on the in endpoint is cleared while the lock is still held, so no
					// other transfer runs meanwhile.
					clearEndpointHalt(deviceConnection.getFileDescriptor(), endpointIn);
					lock.unlock();
					ret = Debug.retCode((byte)0x00, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
				}
				else {
					for (int i = 0; i < transferredLength; i++) {
						String strToDebug = "pBuffToRead[" + i + "]=" + Integer.toHexString(Rx_Buffer[i] & 0xFF);
						alDebug.log(strToDebug);
					}
					RBuffLen[0] = transferredLength;
					lock.unlock();
				}
			}
		}
		return ret;
	}

	/**
	 * Makes one control transfer with a 1000 ms timeout. data_size is in-out: element 0 is the
	 * requested length and, on a non-negative result, becomes the length transferred. A negative
	 * result calls ClearHalt with the two direction constants as addresses and returns false.
	 */
	private boolean usbControlTransfer(int reqType, int req,
			int value, int index, byte[] data_buffer, int[] data_size,
			int timeout) {
		boolean OK_or_not =false;
		int transferredSize = 0;
		if(deviceConnection == null) {
			OK_or_not =false;
		}
		else {
			try {
				transferredSize = deviceConnection.controlTransfer(reqType,
						req, value, index, data_buffer, data_size[0], 1000);
				if (transferredSize < 0) {
					Debug.recErrString((byte)0x00,Debug._LINE_(),transferredSize);
					ClearHalt(deviceConnection.getFileDescriptor(),
							UsbConstants.USB_DIR_IN);
					ClearHalt(deviceConnection.getFileDescriptor(),
							UsbConstants.USB_DIR_OUT);
					OK_or_not =false;
				}
				else if (transferredSize < data_size[0]) {
					Debug.recErrString((byte)0x00,Debug._LINE_(),transferredSize, data_size[0] );
					data_size[0] = transferredSize;
					OK_or_not =true;
				} else {
					data_size[0] = transferredSize;
					OK_or_not =true;
				}
			} catch (Exception e) {
				OK_or_not =true;
			}
		}

		return OK_or_not;
	}

	private void clearEndpointHalt(int FileDescriptor, UsbEndpoint ep) {
		int nAddr = ep.getAddress();
		ClearHalt(FileDescriptor, nAddr);
	}

	/**
	 * Reads the 18-byte device descriptor with GET_DESCRIPTOR (request type 0x80, request 6, value
	 * 0x100), whose byte 16 is the serial-number string index. Index 0 returns true with length 0.
	 * Otherwise it reads string descriptor 0 for the first language ID, then the serial string in
	 * that language. Returns false if the control reads fail.
	 */
	public boolean getSerialNumber( byte[] serialBuff, byte[] serialBuffLen ) {

		boolean ret =false;
		byte[] controlBuff = new byte[18];
		int datalen = controlBuff.length;
 
		boolean succ = usbCtrl(controlBuff, 0x80, 0x6, 0x100, 0x00, new int[]{datalen});
		if(!succ) {
		}
		else { //get sz Serial Device
			byte index = controlBuff[16];
			if(0 == index) {
				//no sz Serial Device
				Debug.recErrString((byte)0x00,Debug._LINE_(),controlBuff[16] );
				ret =true;
				serialBuffLen[0] = 0;
			}
			else {
				byte data[] = new byte[24];
				byte data2[] = new byte[255];
				// Receives the language ID from data2, low byte first, for the serial string
				// request.
				byte dataSize[] = new byte[2];
	 
				boolean ret1, ret2;
				ret1 = readStringDescriptor(data2, (byte) 0x00, 0x0000);
				Debug.recErrString((byte)0x00,Debug._LINE_(),Boolean.toString(ret1) +"/" + Byte.toString(data2[0]) );
				if(ret1 || data2[0] != 4) {
					dataSize[0] = data2[2];
					dataSize[1] = data2[3];
					Debug.recErrString((byte)0x00,Debug._LINE_(),dataSize[0],dataSize[1] );
				}

				// The language ID is little-endian: byte 3 is its high byte, byte 2 its low byte.
				ret2 = ret1 && readStringDescriptor(data, index, ((dataSize[1] & 0xFF) << 8) | (dataSize[0] & 0xFF));
				if(ret2) {
					ret = true;
					// The length byte less the 2 header bytes is the copy count from offset 2.
					// For example, 0x16 gives 0x14, which is 20 bytes. serialBuff must hold at
					// least that many bytes.
					serialBuffLen[0] = (byte) ((data[0] & 0xFF) - 2);
					System.arraycopy(data, 2, serialBuff, 0, serialBuffLen[0]);
				}
			}
		}
	 	return ret;
	}

	/**
	 * Requests string descriptor index in the given language, up to 64 bytes, and returns true
	 * only when the request succeeds and byte 1, the descriptor type, is 3, the USB string type.
	 */
	private boolean readStringDescriptor(byte[] data, byte index, int language)
	{
		boolean ret = false;
		boolean ret1 = false;

		ret1 = usbCtrl(data, 0x80, 0x6, 0x300 | (index  & 0xFF), language & 0xFFFF, new int[]{64});
		if(!ret1) {
		}
		else {
			Debug.recErrString((byte)0x00,Debug._LINE_(),data[0], data[1] );
			ret = data[1] == 3; //string result
		}
 
		return ret;
	}

	/**
	 * Builds the text added to the ReaderHwException when no matching interface is found: a header
	 * for each interface followed by each of its endpoint addresses in hex.
	 */
	private static String describeInterfaces(UsbDevice device) {
		int nIntCnt = device.getInterfaceCount();

		String retStr = new String();
		if(nIntCnt == 0){
			retStr = "Usb getInterfaceCount() returns 0";
		}
		for(int i=0;i<nIntCnt;i++) {
			UsbInterface intf = device.getInterface(i);

			String HexStrAddress;
			HexStrAddress = "-----interface:" + i + "------" ;
			retStr += HexStrAddress;

			for(int j=0; j<intf.getEndpointCount(); j++)
			{
				UsbEndpoint ep = intf.getEndpoint(j);
				HexStrAddress = "ep-0x" + Integer.toHexString(ep.getAddress() & 0xff) + "\n";
				retStr += HexStrAddress;
			}

		}

		return retStr;
	}

	/**
	 * Runs the control transfer into a 512-byte scratch buffer, then copies length[0] bytes, now
	 * the count actually transferred, into getDesc. A null getDesc throws
	 * IllegalArgumentException.
	 */
	public boolean usbCtrl( byte[] getDesc, int uRequestType, int bRequest, int wValue, int wIndex, int[] length ) {
		byte[] desc = new byte[512];
		if( getDesc == null ) {
			throw new IllegalArgumentException("getDesc parameter is invalid");
		}

		boolean ret =false;

		ret = usbControlTransfer(uRequestType, bRequest, wValue,
				wIndex, desc, length, 1000);

		if(!ret)
		{
			ret =false;
		}
		else
		{
			try {
				System.arraycopy(desc, 0, getDesc, 0, length[0]);
			} catch (Exception e) {
				ret =true;
			}
		}
		return ret;
	}

	/**
	 * Needs a claimed connection, since the file descriptor comes from deviceConnection.
	 */
	public boolean usbResetDevice() throws ReaderHwException {
		// Resets through the native call, waits 300 ms for the device to come back, closes the old
		// connection, then claims it again with the non-NFC lookup.
		UsbDevice usbDevice = (UsbDevice) device;
		Reset(deviceConnection.getFileDescriptor());		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();		
		}
		// Close runs resetState, but usbManager and the local usbDevice still hold what Init
		// needs.
		Close();
		return Init(usbManager, usbDevice);
	}

	public Object getmDevObj() {
		return device;
	}

	// for Application Context
	public void setAppContext( Context applicationContext ) {
		this.appContext = applicationContext;
	}

	/**
	 * True only between a successful claim and Close; Tx and Rx check it before using the
	 * endpoints.
	 */
	public boolean IsDevSet() {
		return ( device != null) && ( initialized != false);
	}

	/**
	 * Leaves usbInterface, usbManager and endpointInterrupt as they are; Close clears usbInterface
	 * itself where it does so.
	 */
	private void resetState() {
		device = null;
		deviceConnection = null;
		endpointIn = endpointOut = null;
		initialized = false;
	}

	public HWType getHWType(){
		return this.hwType;
	}

	/**
	 * Valid only after a claim; endpointOut and endpointIn are null before Init and after Close.
	 */
	public int getMaxTxPkLength() {
		 return endpointOut.getMaxPacketSize();
	}

	public int getMaxRxPkLength() {		
		 return endpointIn.getMaxPacketSize();
	}
}
