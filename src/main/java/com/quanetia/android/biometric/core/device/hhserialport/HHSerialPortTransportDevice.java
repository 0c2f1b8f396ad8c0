/*
 * Moves bytes to and from a device through a numbered serial port opened with the imported
 * SerialPort class. init() reads the baud rate, and open() opens the port at the given index and
 * keeps its input and output streams for read() and write(). close() shuts the streams and the
 * port, then switches off the listed power rails and GPIO through a fresh SerialPort. I/O before a
 * successful open throws deviceNotOpened, and control() never succeeds.
 */
package com.quanetia.android.biometric.core.device.hhserialport;

import android.content.Context;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HHSerialPortTransportDevice extends TransportDevice {

	public HHSerialPortTransportDevice(Context context) {
		super(context);
	}

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private int mBaudRate = 115200;
	private int mWaitOn = 0;
	private SerialPort serialPort = null;

	/**
	 * Comma-separated power rail names and a GPIO number that close() switches off; a GPIO of -1
	 * is skipped.
	 */
	private String powerStr = "";
	private int mGpio = -1;
	// open() 时记录的串口索引，destroy() 关闭时使用
	private int index = 0;
	@Override
	public int init() {
		// Keeps the default 115200 unless the parameter is positive: 9600 replaces it and 0 leaves
		// 115200. The method always returns 1.
		int nBaudRate = (Integer) this.parameters.get("param.key.baudrate");
		if(nBaudRate > 0)
			mBaudRate = nBaudRate;

		return 1;
	}

	@Override
	public void open(int nIndex) throws SerialPortTransportException{

        // Accepts indexes 0 through 64 inclusive, so 64 opens and 65 is rejected.
        if(nIndex < 0 || nIndex > 64 || mBaudRate <= 0)
        {
            LogHelper.e("Invalid serialport params  !");
            throw SerialPortTransportException.invalidSerialDeviceParams();
        }
		this.index = nIndex;
		try {
			serialPort = new SerialPort();
			// Any exception while opening resets the port and streams to null and is rethrown as
			// openSerialDeviceFailed with its message. The check after the try catches a port
			// whose streams came back null.
			serialPort= new SerialPort(nIndex,mBaudRate,0);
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
		int nRet = 0;

        if(serialPort == null || mInputStream == null)
        {
            LogHelper.e("Device not opened!");
            throw SerialPortTransportException.deviceNotOpened();
        }

		// 轮询直到读到数据或超时
		long nTickStart = System.currentTimeMillis();
		// Retries read() until it returns bytes or the timeout passes. The result is that single
		// read's count, which can be below length. It is 0 on timeout, and 0 without any read when
		// milliseconds is not positive. IOExceptions are logged and the loop retries.
		while( (System.currentTimeMillis()-nTickStart) < milliseconds )
		{
			try {
				nRet = mInputStream.read(buffer, 0, length );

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

		// Stream close errors are ignored so the port close still runs; the block is skipped when
		// no port is open.
		if(serialPort != null)
		{
			try {
				mInputStream.close();
				mOutputStream.close();
			} catch (IOException e) {
			}
			serialPort.close(nIndex);
			serialPort = null;
		}
		// 关闭配置的电源及GPIO
		serialPort = new SerialPort();
		// This part runs on every close, even when no port was open. Names must match exactly:
		// "3.3V,rfid power" switches off two rails, and unknown names are skipped.
		String[] powers = powerStr.split(",");
		for (int i = 0; i < powers.length; i++) {
			if ("3.3V".equals(powers[i])) {
				serialPort.power3v3off();
			} else if ("5V".equals(powers[i])) {
				serialPort.power_5Voff();
			} else if ("scan power".equals(powers[i])) {
				serialPort.scaner_poweroff();
			} else if ("psam power".equals(powers[i])) {
				serialPort.psam_poweroff();
			} else if ("rfid power".equals(powers[i])) {
				serialPort.rfid_poweroff();
			}
		}
		if (mGpio != -1) {
			serialPort.setGPIOlow(mGpio);
		}
		serialPort = null;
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
		return TransportType.HHSERIALPORT;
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
