/*
 * Carries one order line as text: id, sale price, product name, sale count, an ID-required flag,
 * an ID number and P_SHOWPRICE, all through plain accessors.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so the JVM derives one from the class shape, and adding
 * or removing a field makes older serialized copies unreadable.
 */
public class OrderBean implements Serializable {
	private String id;
	private String SalePrice;
	private String ProductsName;
	private String SaleCount;
	/**
	 * Kept as a string, so callers compare the text themselves.
	 */
	private String needID;//是否需要身份证
	private String ID_Number;
	private String P_SHOWPRICE;
	public void setP_SHOWPRICE(String p_SHOWPRICE) {
		P_SHOWPRICE = p_SHOWPRICE;
	}
	public String getP_SHOWPRICE() {
		return P_SHOWPRICE;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setSalePrice(String salePrice) {
		SalePrice = salePrice;
	}
	public String getSalePrice() {
		return SalePrice;
	}
	public String getProductsName() {
		return ProductsName;
	}
	public String getSaleCount() {
		return SaleCount;
	}
	public void setProductsName(String productsName) {
		ProductsName = productsName;
	}
	public void setSaleCount(String saleCount) {
		SaleCount = saleCount;
	}
	public void setNeedID(String needID) {
		this.needID = needID;
	}
	public String getNeedID() {
		return needID;
	}
	public void setID_Number(String iD_Number) {
		ID_Number = iD_Number;
	}
	public String getID_Number() {
		return ID_Number;
	}
	
	
}
