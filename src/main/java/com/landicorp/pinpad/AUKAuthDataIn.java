/*
 * Pairs a variant byte array with original data; both the constructor and the setters keep the
 * caller's arrays, so later edits by the caller show here.
 */
package com.landicorp.pinpad;

public class AUKAuthDataIn {
	public byte[] mVariant;
	public byte[] mOriginalData;
	
	public AUKAuthDataIn(){
		
	}
	
	public AUKAuthDataIn(byte[] Variant, byte[] originalData){
		mVariant = Variant;
		mOriginalData = originalData;
	}
	
	public void setAUKAuthDataInVariant(byte[] Variant){
		mVariant = Variant;
	}
	
	public void setAUKAuthDataInOriginalData(byte[] originalData){
		mOriginalData = originalData;
	}
}
