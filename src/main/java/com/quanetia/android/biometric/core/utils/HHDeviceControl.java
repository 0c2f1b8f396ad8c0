/*
 * Switches a handheld's power rails and GPIO lines through one shared SerialPort instance. The two
 * power methods take a comma-separated list of names and make the matching on or off call for each
 * name, in list order. Names that match nothing are only logged. The GPIO methods pass the pin
 * number straight through.
 */
package com.quanetia.android.biometric.core.utils;

import cn.pda.serialport.SerialPort;

public class HHDeviceControl {
	/**
	 * One static port serves every method, so all calls in the process act on the same hardware
	 * controls.
	 */
	private static SerialPort mSerialPort = new SerialPort();
	
	// Power on device
	public static void HHDevicePowerOn(String strPower)
	{
		// The split is on "," alone with no trimming, so "3.3V, 5V" yields "3.3V" and " 5V", and
		// the second name with its leading space matches no branch.
		String[] strPowers = strPower.split(",");
		for (int i = 0; i < strPowers.length; i++)
		{
			LogHelper.i("SerialPort Power="+ strPowers[i]);
			if ("3.3V".equals(strPowers[i])){
				mSerialPort.power3v3on();	
			} 
			else if("5V".equals(strPowers[i])){
				mSerialPort.power_5Von();
			}
			else if ("scan power".equals(strPowers[i])) 
			{
				mSerialPort.scaner_poweron();
			}
			else if ("psam power".equals(strPowers[i])) 
			{
				mSerialPort.psam_poweron();
			}
			else if ("rfid power".equals(strPowers[i])) 
			{
				mSerialPort.rfid_poweron();
			}
		}
	}

        // Power off device
	public static void HHDevicePowerOff(String strPower)
	{
		// Mirrors the power-on parsing, so the same exact, case-sensitive names must be used to
		// switch a rail back off.
		String[] strPowers = strPower.split(",");
		for (int i = 0; i < strPowers.length; i++)
		{
			LogHelper.i("SerialPort Power="+ strPowers[i]);
			if ("3.3V".equals(strPowers[i])){
				mSerialPort.power3v3off();
			}
			else if ("5V".equals(strPowers[i])){
				mSerialPort.power_5Voff();
			}
			else if ("scan power".equals(strPowers[i])) 
			{
				mSerialPort.scaner_poweroff();
			}
			else if ("psam power".equals(strPowers[i])) 
			{
				mSerialPort.psam_poweroff();
			}
			else if ("rfid power".equals(strPowers[i])) 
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
