/*
 * Sensor failures as BiometricHandleException subclasses, created through static factories. Each
 * factory pairs a fixed message with one NIDFPStatusCode constant. The sensor throws open failures
 * from open and capture, close failures from close, and capture failures from capture.
 */
package com.quanetia.android.biometric.nidfpsensor.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.nidfpsensor.NIDFPStatusCode;

public class NIDFPException extends BiometricHandleException {
	
	private static final String OPEN_NIDFP_SENSOR_FAILED = "Open NIDFP sensor failed";
	private static final String CLOSE_NIDFP_SENSOR_FAILED = "Close NIDFP sensor failed";
	private static final String GET_IMAGE_FAILED = "Get Image failed";
	/**
	 * Uses the same text as GET_IMAGE_FAILED, so only the error code distinguishes the two.
	 */
	private static final String DET_IMAGE_FAILED = "Get Image failed";
	private static final String CAPTURE_FAILED = "Capture failed";

	/**
	 * Package-private, so code outside this package gets instances only through the static
	 * factories.
	 */
	NIDFPException(String message, int errorCode) {
		super(message, errorCode);
	}
	
	NIDFPException(String message, int errorCode, int internalErrorCode) {
		super(message, errorCode);
	}
	
    public static NIDFPException openNIDFPSensorFailed(int internalErrorCode) {
    	return new NIDFPException(OPEN_NIDFP_SENSOR_FAILED, NIDFPStatusCode.ERROR_OPEN_NIDFP_FAILED, internalErrorCode);
    }
    
    public static NIDFPException closeNIDFPSensorFailed(int internalErrorCode) {
    	return new NIDFPException(CLOSE_NIDFP_SENSOR_FAILED, NIDFPStatusCode.ERROR_CLOSE_NIDFP_FAILED, internalErrorCode);
    }
    
    public static NIDFPException GetIMAGEFail(int internalErrorCode) {
    	return new NIDFPException(GET_IMAGE_FAILED, NIDFPStatusCode.ERROR_GET_MAGE_FAILED, internalErrorCode);
    }

    public static NIDFPException DetIMAGEFail(int internalErrorCode) {
    	return new NIDFPException(DET_IMAGE_FAILED, NIDFPStatusCode.ERROR_DET_MAGE_FAILED, internalErrorCode);
    }
    
    /**
     * GetFPRawData passes the native capture return value here.
     */
    public static NIDFPException CaptureFail(int internalErrorCode) {
    	return new NIDFPException(CAPTURE_FAILED, NIDFPStatusCode.CAPTURE_FAIL, internalErrorCode);
    }
}
