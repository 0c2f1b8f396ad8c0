/*
 * Loads zenridex_nfc when the class loads; readnfc is synchronized on the class.
 */
package com.zenridex.tps550.api.nfc;

public class PN512{

	static{
		System.loadLibrary("zenridex_nfc");
	}
	public synchronized static native int readnfc(byte[] val);

}
