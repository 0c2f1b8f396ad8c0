/*
 * Pairs a variant byte array with key data; the no-argument constructor leaves both null until the
 * setters fill them.
 */
package com.landicorp.pinpad;

public class RemoteKeyData {
	public byte[] mVariant;
	public byte[] mKeyData;
	
	public RemoteKeyData(){
		
	}
	
	public RemoteKeyData(byte[] Variant, byte[] keyvalue){
		mVariant = Variant;
		mKeyData = keyvalue;
	}
	
	public void setRemoteKeyDataVariant(byte[] Variant){
		mVariant = Variant;
	}

	public void setRemoteKeyDataKeyValue(byte[] keyvalue){
		mKeyData = keyvalue;
	}

}
