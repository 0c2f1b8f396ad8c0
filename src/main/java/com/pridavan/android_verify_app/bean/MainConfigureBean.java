/*
 * Holds one configuration key and its value as a pair of strings, set and read with no checks.
 */
package com.pridavan.android_verify_app.bean;

public class MainConfigureBean{
	private String PM_KEY;//配置项Key
	private String PM_VALUE;//配置项的值
	public void setPM_KEY(String pM_KEY) {
		PM_KEY = pM_KEY;
	}
	public void setPM_VALUE(String pM_VALUE) {
		PM_VALUE = pM_VALUE;
	}
	public String getPM_KEY() {
		return PM_KEY;
	}
	public String getPM_VALUE() {
		return PM_VALUE;
	}
	
}
