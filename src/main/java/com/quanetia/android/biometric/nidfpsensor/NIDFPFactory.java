/*
 * Typed entry point to BiometricFactory for this sensor. It creates a device by passing
 * NIDFPSensor's canonical class name, or looks one up by tag, and casts the result.
 */
package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public class NIDFPFactory extends BiometricFactory {
	public static NIDFPSensor createNIDFPSensor(Context context,TransportType tranType, Map<String, Object> deviceParams)
	{
			return (NIDFPSensor)createBiometricDevice(NIDFPSensor.class.getCanonicalName(),context, tranType, deviceParams);	
	}
	
	public static NIDFPSensor getExistingNIDFPSensor(String deviceTag)
	{
		// If the device stored under this tag is not an NIDFPSensor, the cast throws
		// ClassCastException.
		return (NIDFPSensor)getExistingBiometricDevice(deviceTag);
	}
	
}
