/*
 * Pairs a variant byte array with encrypted data; the constructor and setters keep the caller's
 * arrays without copying them.
 */
package com.landicorp.pinpad;

public class AUKAuthData {
	public byte[] mVariant;
	public byte[] mEncryptedData;
	
	public AUKAuthData(){
		
	}
	public AUKAuthData(byte[] Variant, byte[] encryptedData){
		mVariant = Variant;
		mEncryptedData = encryptedData;
	}
	
	public void setAUKAuthDataVariant(byte[] Variant){
		mVariant = Variant;
	}
	
	public void setAUKAuthDataEncryptedData(byte[] encryptedData){
		mEncryptedData = encryptedData;
	}
}
