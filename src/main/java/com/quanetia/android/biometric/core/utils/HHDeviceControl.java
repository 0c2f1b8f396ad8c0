package com.quanetia.android.biometric.core.utils;

import cn.pda.serialport.SerialPort;

public class HHDeviceControl {
	/**
	 * One shared port for all calls, created when the class loads.
	 */
	private static SerialPort mSerialPort = new SerialPort();
	
	// Power on device
	public static void HHDevicePowerOn(String strPowser)
	{
		// Tokens are matched exactly and case-sensitively, so "3.3V, 5V" leaves " 5V" unmatched;
		// unknown tokens are logged and skipped.
		String[] strPowsers = strPowser.split(",");
		// Tokens are applied in list order, so the caller decides the power-up sequence.
		for (int i = 0; i < strPowsers.length; i++)
		{
			LogHelper.i("SerialPort Power="+ strPowsers[i]);
			if ("3.3V".equals(strPowsers[i])){
				mSerialPort.power3v3on();	
			} 
			else if("5V".equals(strPowsers[i])){
				mSerialPort.power_5Von();
			}
			else if ("scan power".equals(strPowsers[i])) 
			{
				mSerialPort.scaner_poweron();
			}
			else if ("psam power".equals(strPowsers[i])) 
			{
				mSerialPort.psam_poweron();
			}
			else if ("rfid power".equals(strPowsers[i])) 
			{
				mSerialPort.rfid_poweron();
			}
		}
	}

        // Power off device
	public static void HHDevicePowerOff(String strPowser)
	{
		// Same token set as power-on; order is again the caller's, so reverse it here if shutdown
		// order matters.
		String[] strPowsers = strPowser.split(",");
		for (int i = 0; i < strPowsers.length; i++)
		{
			LogHelper.i("SerialPort Power="+ strPowsers[i]);
			if ("3.3V".equals(strPowsers[i])){
				mSerialPort.power3v3off();
			}
			else if ("5V".equals(strPowsers[i])){
				mSerialPort.power_5Voff();
			}
			else if ("scan power".equals(strPowsers[i])) 
			{
				mSerialPort.scaner_poweroff();
			}
			else if ("psam power".equals(strPowsers[i])) 
			{
				mSerialPort.psam_poweroff();
			}
			else if ("rfid power".equals(strPowsers[i])) 
			{
				mSerialPort.rfid_poweroff();
			}
		}
	}
	
	public static void HHDeviceGpioHigh(int nGpio)
	{
		mSerialPort.setGPIOhigh(nGpio);
	}
	
	public static void HHDeviceGpioLow(int nGpio)
	{
		mSerialPort.setGPIOlow(nGpio);
	}
	
}
