/*
 * Moves bytes to and from a serial device file opened by path, using the imported SerialPort
 * class. init() takes the path and an optional baud rate from the parameters map. open() opens
 * that file and keeps its streams for read() and write(), and close() or destroy() release them.
 * open() rejects a missing path, so init() must succeed first. I/O before open throws
 * deviceNotOpened, and control() always throws methodNotSupport.
 */
package com.quanetia.android.biometric.core.device.serialport;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortTransportDevice extends TransportDevice {

	public SerialPortTransportDevice(Context context) {
		super(context);
	}

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private int mBaudRate = 115200;
	private String mSerialName = null;
	private SerialPort serialPort = null;

	// open() 时记录的索引，destroy() 关闭时使用
	private int index = 0;
	@Override
	public int init() {
		// Returns 0 and leaves mSerialName null when the path is missing or empty, so open() then
		// throws invalidSerialDeviceParams. Otherwise a positive baud rate replaces the 115200
		// default, and the method returns 1.
		int nBaudRate = (Integer) this.parameters.get("param.key.baudrate");
		String strSerialName = (String) this.parameters.get("param.key.serialname");
		if(strSerialName != null && !strSerialName.isEmpty())
			mSerialName = strSerialName;
		else
			return 0;

		if(nBaudRate > 0)
			mBaudRate = nBaudRate;

		return 1;
	}

	@Override
	public void open(int nIndex) throws SerialPortTransportException{
		if (mSerialName == null || mSerialName.isEmpty() || mBaudRate <= 0)
		{
			LogHelper.e("Invalid serialport params  !");
			throw SerialPortTransportException.invalidSerialDeviceParams();
		}
		this.index = nIndex;
		try {
			// Exceptions while opening reset all three fields to null before being rethrown as
			// openSerialDeviceFailed, so a failed open leaves the object not opened.
			serialPort = new SerialPort(new File(mSerialName), mBaudRate);
			mOutputStream = serialPort.getOutputStream();
			mInputStream = serialPort.getInputStream();
		} catch (Exception e) {
			serialPort = null;
			mOutputStream = null;
			mInputStream = null;
			LogHelper.e("open fail!, msg= "+e.getMessage());
			throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
		}

		if(serialPort == null || mOutputStream == null || mInputStream == null)
		{
			LogHelper.e("opendevice fail!");
			throw SerialPortTransportException.openSerialDeviceFailed();
		}
	}

	@Override
	public void control(int nIndex, byte[] buffer, int length, int milliseconds) throws SerialPortTransportException{
		LogHelper.e("Method not support!");
		throw SerialPortTransportException.methodNotSupport();
	}

	@Override
	public int read(int nIndex, byte[] buffer, int length, int milliseconds) throws SerialPortTransportException{
		int nReadLen = 0;
		int nRet = 0;

		if(serialPort == null || mInputStream == null)
		{
			LogHelper.e("Device not opened!");
			throw SerialPortTransportException.deviceNotOpened();
		}

		// 轮询直到读到数据或超时
		long nTickStart = System.currentTimeMillis();
		// Starting nReadLen at length means a request for 0 bytes returns 0 at once without
		// touching the stream. Otherwise read() is retried until it yields bytes or milliseconds
		// pass. The result is that single read's count, possibly below length, or 0 on timeout.
		nReadLen = length;
		while( nReadLen > 0 && (System.currentTimeMillis()-nTickStart) < milliseconds )
		{
			try {

				nRet = mInputStream.read(buffer, 0, nReadLen );

				if( nRet > 0 ){
					ToolUtils.outputHexString(buffer);
					break;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				LogHelper.e("read fail, msg=" + ex.getMessage() + " !");
			}
		}
		return nRet;
	}

	@Override
	public void write(int nIndex, byte[] buffer, int length, int milliseconds) throws SerialPortTransportException{
		if(serialPort == null || mOutputStream == null)
		{
			LogHelper.e("Device not opened!");
			throw SerialPortTransportException.deviceNotOpened();
		}

		try{
			mOutputStream.write(buffer, 0, length );
			ToolUtils.outputHexString(buffer);
		}catch(IOException ex){
			ex.printStackTrace();
			LogHelper.e("write fail, msg=" + ex.getMessage() + " !");
			throw SerialPortTransportException.writeFailed(ex.getMessage());
		}
	}

	@Override
	public void close(int nIndex) throws SerialPortTransportException {

		// Does nothing when no port is open, so repeated close() or destroy() calls are harmless.
		// Stream close errors are ignored so serialPort.close() still runs, and nIndex is not
		// used.
		if(serialPort != null)
		{
			try {
				mInputStream.close();
				mOutputStream.close();
			} catch (IOException e) {
			}
			serialPort.close();
			serialPort = null;
		}

	}

	@Override
	public void free(int nIndex) throws SerialPortTransportException {

	}

	@Override
	public void destroy(){
		try {
			this.close(index);
		} catch (SerialPortTransportException e) {
			e.printStackTrace();
		}
	}

	@Override
	public TransportType getType() {
		return TransportType.SERIALPORT;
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
