/*
 * Stores seven text values for one member record, each written and read through its own setter and
 * getter with nothing derived.
 */
package com.pridavan.android_verify_app.bean;

public class MemberBean {
	/**
	 * Each setter's parameter differs from its capitalized field only in case, which is what makes
	 * the bare assignment reach the field.
	 */
	private String CCS_CustomerName;
	private String SS_MemberID;
	private String SS_Customer;
	private String CM_Name;
	private String CM_Mtype;
	private String CM_Phone;
	/**
	 * SS_MType and CM_Mtype are separate fields with separate accessors; setting one leaves the
	 * other untouched.
	 */
	private String SS_MType;
	public void setSS_MType(String sS_MType) {
		SS_MType = sS_MType;
	}
	public String getSS_MType() {
		return SS_MType;
	}
	public String getCCS_CustomerName() {
		return CCS_CustomerName;
	}
	public String getSS_MemberID() {
		return SS_MemberID;
	}
	public String getSS_Customer() {
		return SS_Customer;
	}
	public void setCCS_CustomerName(String cCS_CustomerName) {
		CCS_CustomerName = cCS_CustomerName;
	}
	public void setSS_MemberID(String sS_MemberID) {
		SS_MemberID = sS_MemberID;
	}
	public void setSS_Customer(String sS_Customer) {
		SS_Customer = sS_Customer;
	}
	public String getCM_Name() {
		return CM_Name;
	}
	public String getCM_Mtype() {
		return CM_Mtype;
	}
	public String getCM_Phone() {
		return CM_Phone;
	}
	public void setCM_Name(String cM_Name) {
		CM_Name = cM_Name;
	}
	public void setCM_Mtype(String cM_Mtype) {
		CM_Mtype = cM_Mtype;
	}
	public void setCM_Phone(String cM_Phone) {
		CM_Phone = cM_Phone;
	}
	
}
