/*
 * Adds the sensor lifecycle to BiometricInterface: open and close for a given vid, then a final
 * destroy.
 */
package com.quanetia.android.biometric.nidfpsensor;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;

interface NIDFPInterface extends BiometricInterface {
	public void open(int vid) throws NIDFPException;  
    public void close(int vid) throws NIDFPException; 
    public void destroy(); 
}
