/*
 * Moves bytes to and from a remote device over a Bluetooth RFCOMM serial link, as one
 * TransportDevice implementation. init() takes the peer's MAC address from the parameters map.
 * open() resolves that address through the default adapter and connects a socket. read(), write()
 * and control() then use the socket's streams. The socket and streams are the shared state that
 * marks the link open, so calls must go init, open, I/O, then close or destroy.
 */
package com.quanetia.android.biometric.core.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.bluetooth.exception.BHTTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BHTTransportDevice extends TransportDevice{
	
	public BHTTransportDevice(Context context) {
		super(context);
	}
	
	// 蓝牙串口服务 (SPP) UUID
	public final static UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The socket and both streams are set together in open() and cleared together on failure or
	 * close. read() checks only mInputStream, and write() and control() check only mOutputStream,
	 * to decide whether the link is open.
	 */
	private BluetoothSocket mBluetoothSocket;
	private InputStream  mInputStream = null;
	private OutputStream mOutputStream = null;
	
	private String mMac = null;
	
	protected Object deviceLock = new Object();
	
	@Override
	public int init() {
		// Returns 1 when a non-empty MAC string is present and 0 otherwise. In the second case
		// mMac stays null, so a later open() throws invalidBHTDeviceParams.
		String strMac = (String) this.parameters.get("param.key.BHT.mac");
		if(strMac != null && strMac.length() > 0)
			mMac = strMac;
		else
			return 0;
				
		return 1;
	}

	@Override
	public void open(int nIndex) throws BHTTransportException{
		if(mMac == null)
		{
			LogHelper.e("Invalid serialport params  !");
			throw BHTTransportException.invalidBHTDeviceParams();
		}		
		
		// getDefaultAdapter returns null on hardware without Bluetooth, and the adapter must also
		// be enabled; each failing step below passes a different negative code to the exception.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mBluetoothAdapter == null){
			LogHelper.e("null adapter");
			throw BHTTransportException.openBHTDeviceFailed("null adapter", -9);			
		}		
		
		if(!mBluetoothAdapter.isEnabled())
			throw BHTTransportException.openBHTDeviceFailed("bluetooth was disabled", -10);			
		
		BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mMac);
		if(bluetoothDevice == null){
			LogHelper.e("getRemoteDevice failed, mac=" + mMac);
			throw BHTTransportException.openBHTDeviceFailed("getRemoteDevice failed, mac=" + mMac, -11);		
		}
		
		try{
			//建立RFCOMM蓝牙通道
			mBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(myuuid);	
			// connect() blocks until the link is up or fails. On an IOException all three fields
			// are reset to null, so later I/O throws deviceNotOpened.
			mBluetoothSocket.connect();
			
			mInputStream = mBluetoothSocket.getInputStream();
			mOutputStream = mBluetoothSocket.getOutputStream();		
			
		}catch(IOException ex){
			ex.printStackTrace();
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;				
			LogHelper.e("createRfcommSocketToServiceRecord or connect exception, msg=" + ex.getMessage());
			throw BHTTransportException.openBHTDeviceFailed("connectdevice failed", -12);
		}
	}

	@Override
	public void control(int nIndex, byte[] buffer, int length, int milliseconds) throws BHTTransportException{
		// Writes exactly like write(); nIndex and milliseconds are ignored.
		if(mOutputStream == null)
		{
			LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();				
		}
		try{
			mOutputStream.write(buffer, 0, length );
			ToolUtils.outputHexString(buffer);
		}catch(IOException ex){
			ex.printStackTrace();
			LogHelper.e("write fail, msg=" + ex.getMessage() + " !");
			throw BHTTransportException.writeFailed(ex.getMessage());			
		}
	}

	@Override
	public int read(int nIndex, byte[] buffer, int length, int milliseconds) throws BHTTransportException{
		int nReadLen = 0;
		int nRet = 0;
		
		if(mInputStream == null)
		{
			LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();				
		}
			
		// 轮询直到读到数据或超时
		long nTickStart = System.currentTimeMillis();
		// Polls available() so the loop can respect the timeout, capping the count at length: with
		// 40 bytes waiting and length 32, it reads 32 and leaves 8. It returns after the first
		// read that yields bytes, so the result can be below length. The result is 0 on timeout or
		// when milliseconds is not positive. An IOException is logged and polling continues.
		while( (System.currentTimeMillis()-nTickStart) < milliseconds )
		{
			try {
				nReadLen = mInputStream.available();
				if(	nReadLen > length )
					nReadLen = length;

				if( nReadLen > 0 ){
					nRet = mInputStream.read(buffer, 0, nReadLen );
					if( nRet > 0 ){
						ToolUtils.outputHexString(buffer);
						break;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				LogHelper.e("read fail, msg=" + ex.getMessage() + " !");	
			}
		}
		return nRet;
	}

	@Override
	public void write(int nIndex, byte[] buffer, int length, int milliseconds) throws BHTTransportException{
		if(mOutputStream == null)
		{
			LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();				
		}
		try{
			mOutputStream.write(buffer, 0, length );
			ToolUtils.outputHexString(buffer);
		}catch(IOException ex){
			ex.printStackTrace();	
			LogHelper.e("write fail, msg=" + ex.getMessage() + " !");	
			throw BHTTransportException.writeFailed(ex.getMessage());			
		}
	}

	@Override
	public void close(int nIndex) throws BHTTransportException {
		// Returns at once when there is no socket, so a second close or one after a failed open
		// does nothing. Stream errors are only printed, so the socket still gets closed.
		if(mBluetoothSocket == null)
			return;
		
		if(mOutputStream != null)
		{			
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mOutputStream = null;
		
		if(mInputStream != null)
		{
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();				
			}
		}			
		mInputStream = null;
		
		if(mBluetoothSocket !=null){
			try{
				mBluetoothSocket.close();				
			}catch(IOException ex){	
				ex.printStackTrace();
			}
			mBluetoothSocket = null;
		}
		
	}

	@Override
	public void free(int nIndex) throws BHTTransportException {
	}
	
	@Override
	public void destroy(){
		try {
			// Index 0 is enough because close() ignores its index.
			this.close(0);
		} catch (BHTTransportException e) {
			e.printStackTrace();
		}
	}	

	@Override
	public TransportType getType() {
		return TransportType.BLUETOOTH;
	}
	
	@Override
	public void setCtlRetryFlag(boolean bFlag){
	}

	@Override
	public Object getConnectionService() {
		return null;
	}

	@Override
	public String getSerialNumber(int nIndex) {
		return "";
	}
}
