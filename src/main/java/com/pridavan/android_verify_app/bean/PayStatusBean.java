/*
 * Holds four text values, two TC_ fields plus a Paym_ id and name, written by setters and returned
 * unchanged by getters.
 */
package com.pridavan.android_verify_app.bean;

public class PayStatusBean {
	/**
	 * Capital-letter fields rely on the lower-case setter parameters to keep each assignment aimed
	 * at the field.
	 */
	private String TC_Name;
	private String TC_Explain;
	private String Paym_ID;
	private String Paym_name;
	public void setTC_Name(String tC_Name) {
		TC_Name = tC_Name;
	}
	public void setTC_Explain(String tC_Explain) {
		TC_Explain = tC_Explain;
	}
	public void setPaym_ID(String paym_ID) {
		Paym_ID = paym_ID;
	}
	public void setPaym_name(String paym_name) {
		Paym_name = paym_name;
	}
	public String getTC_Name() {
		return TC_Name;
	}
	public String getTC_Explain() {
		return TC_Explain;
	}
	public String getPaym_ID() {
		return Paym_ID;
	}
	public String getPaym_name() {
		return Paym_name;
	}
	
	
}
