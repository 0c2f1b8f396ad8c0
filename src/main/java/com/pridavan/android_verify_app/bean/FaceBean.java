/*
 * Stores eleven text values for one ticket record, each set and read back through its own accessor
 * with no validation or conversion.
 */
package com.pridavan.android_verify_app.bean;

public class FaceBean {
	/**
	 * Capitalized fields mean each setter's differently cased parameter is what keeps the bare
	 * assignment aimed at the field.
	 */
	private String SST_StartDate;
	private String SST_EndDate;
	private String SST_FaceCode;
	private String SST_TicketBar;
	private String P_Name;
	/**
	 * Kept as text rather than a boolean, so callers compare the string themselves; null until
	 * set.
	 */
	private String P_isFace;
	/**
	 * Price and count are strings too, so any arithmetic on them needs parsing first.
	 */
	private String SSD_Price;
	private String SST_COUNT;
	/**
	 * Only stored here; nothing in this class fetches or checks the address.
	 */
	private String IDCardImageUrl;
	private String P_Type;//资源类型
	private String Transaction;
	public void setTransaction(String transaction) {
		Transaction = transaction;
	}
	public String getTransaction() {
		return Transaction;
	}
	public void setP_Type(String p_Type) {
		P_Type = p_Type;
	}
	public String getP_Type() {
		return P_Type;
	}
	public String getSST_StartDate() {
		return SST_StartDate;
	}
	public String getSST_EndDate() {
		return SST_EndDate;
	}
	public String getSST_FaceCode() {
		return SST_FaceCode;
	}
	public void setSST_StartDate(String sST_StartDate) {
		SST_StartDate = sST_StartDate;
	}
	public void setSST_EndDate(String sST_EndDate) {
		SST_EndDate = sST_EndDate;
	}
	public void setSST_FaceCode(String sST_FaceCode) {
		SST_FaceCode = sST_FaceCode;
	}
	public void setSST_TicketBar(String sST_TicketBar) {
		SST_TicketBar = sST_TicketBar;
	}
	public void setP_Name(String p_Name) {
		P_Name = p_Name;
	}
	public void setP_isFace(String p_isFace) {
		P_isFace = p_isFace;
	}
	public void setSSD_Price(String sSD_Price) {
		SSD_Price = sSD_Price;
	}
	public void setSST_COUNT(String sST_COUNT) {
		SST_COUNT = sST_COUNT;
	}
	public void setIDCardImageUrl(String iDCardImageUrl) {
		IDCardImageUrl = iDCardImageUrl;
	}
	public String getSST_TicketBar() {
		return SST_TicketBar;
	}
	public String getP_Name() {
		return P_Name;
	}
	public String getP_isFace() {
		return P_isFace;
	}
	public String getSSD_Price() {
		return SSD_Price;
	}
	public String getSST_COUNT() {
		return SST_COUNT;
	}
	public String getIDCardImageUrl() {
		return IDCardImageUrl;
	}
	
	
}
