/*
 * Stores one ticket's data as ten strings plus a boolean check flag, all set and read through
 * accessors with no conversion.
 */
package com.pridavan.android_verify_app.bean;

public class TakeTicketBean {
	private String CardID;
	private String Eticket;
	/**
	 * The accessors are named setProudctsName and getProudctsName to match this field, so callers
	 * must use that exact spelling.
	 */
	private String ProudctsName;
	private String ProductCount;
	private String SST_EndDate;
	/**
	 * The only non-string field; it starts false, and its accessors are setCheck and isCheck, so
	 * bean tools see a property named check.
	 */
	private boolean isCheck;
	private String imgurl;
	private String SST_StartDate;
	/**
	 * P_isFace is a string here, unlike isCheck, so its value is compared as text.
	 */
	private String P_isFace;
	/**
	 * Prices and counts are text, so callers parse them before any arithmetic.
	 */
	private String TotalPrices;
	private String OrderNo;
	public void setOrderNo(String orderNo) {
		OrderNo = orderNo;
	}
	public String getOrderNo() {
		return OrderNo;
	}
	public void setTotalPrices(String totalPrices) {
		TotalPrices = totalPrices;
	}
	public String getTotalPrices() {
		return TotalPrices;
	}
	public void setP_isFace(String p_isFace) {
		P_isFace = p_isFace;
	}
	public String getP_isFace() {
		return P_isFace;
	}
	public void setSST_StartDate(String sST_StartDate) {
		SST_StartDate = sST_StartDate;
	}
	public String getSST_StartDate() {
		return SST_StartDate;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setProudctsName(String proudctsName) {
		ProudctsName = proudctsName;
	}
	public void setProductCount(String productCount) {
		ProductCount = productCount;
	}
	public void setEticket(String eticket) {
		Eticket = eticket;
	}
	public void setCardID(String cardID) {
		CardID = cardID;
	}
	public void setSST_EndDate(String sST_EndDate) {
		SST_EndDate = sST_EndDate;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	public String getProudctsName() {
		return ProudctsName;
	}
	public String getProductCount() {
		return ProductCount;
	}
	public String getEticket() {
		return Eticket;
	}
	public String getCardID() {
		return CardID;
	}
	public String getSST_EndDate() {
		return SST_EndDate;
	}
	public boolean isCheck() {
		return isCheck;
	}
}
