/*
 * Groups order-level text fields with a list of OrderBean rows in data, all set and read through
 * plain accessors.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, with its OrderBean rows; it has no serialVersionUID.
 */
public class OrderEntity implements Serializable{
	private String Old_Id;
	private String Old_Time;
	/**
	 * Starts as an empty string rather than null, so its getter returns non-null until a setter
	 * stores null.
	 */
	private String SSC_Association2 = "";
	private String SSD_PAYMENT;
	/**
	 * Null until setData runs; the getter hands back the stored list itself, so changes made
	 * through it affect this object.
	 */
	private ArrayList<OrderBean> data;
	
	public void setSSD_PAYMENT(String sSD_PAYMENT) {
		SSD_PAYMENT = sSD_PAYMENT;
	}
	public String getSSD_PAYMENT() {
		return SSD_PAYMENT;
	}
	public void setSSC_Association2(String sSC_Association2) {
		SSC_Association2 = sSC_Association2;
	}
	public String getSSC_Association2() {
		return SSC_Association2;
	}
	public void setData(ArrayList<OrderBean> data) {
		this.data = data;
	}

	public ArrayList<OrderBean> getData() {
		return data;
	}

	public String getOld_Id() {
		return Old_Id;
	}

	public String getOld_Time() {
		return Old_Time;
	}

	public void setOld_Id(String old_Id) {
		Old_Id = old_Id;
	}

	public void setOld_Time(String old_Time) {
		Old_Time = old_Time;
	}

	
}
