/*
 * Mutable holder for one goods item. It carries identity, unit price, chosen quantity, stock and
 * rental terms, plus UI state for selection and for items added by scanning. Prices and money
 * amounts are strings, while quantity and stock are ints. value and QRgoods have setters only.
 */
package com.pridavan.android_verify_app.bean;

/**
 * 商品(GoodsQuery 返回的一项)
 */
public class GoodesBean {

	private String id;
	private String name;
	private String price;	// 单价
	/**
	 * Quantity chosen for this item. This is separate from stock, which is the amount available.
	 */
	private int num;
	private int stock;	// 库存
	/**
	 * Compared as a string, so it must match "0" exactly. The int stock field is not kept in step
	 * with it here.
	 */
	private String PL_Stock;	// "0" 为不限库存
	private String value;	// PM_VALUE
	private boolean QRgoods;	// 扫码加入的商品
	private String PGP_SubBarcode;	// 条码
	/**
	 * Selection state set locally. It defaults to false.
	 */
	private boolean checked;
	/**
	 * The rent amount, deposit and start time are stored as text and are not validated here.
	 */
	private String rentmoney;	// 租金
	private String depositmoney;	// 押金
	private String rentstarttime;	// 起租时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public String getPL_Stock() {
		return PL_Stock;
	}

	public void setPL_Stock(String PL_Stock) {
		this.PL_Stock = PL_Stock;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setQRgoods(boolean QRgoods) {
		this.QRgoods = QRgoods;
	}

	public String getPGP_SubBarcode() {
		return PGP_SubBarcode;
	}

	public void setPGP_SubBarcode(String PGP_SubBarcode) {
		this.PGP_SubBarcode = PGP_SubBarcode;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setRentmoney(String rentmoney) {
		this.rentmoney = rentmoney;
	}

	public void setDepositmoney(String depositmoney) {
		this.depositmoney = depositmoney;
	}

	public void setRentstarttime(String rentstarttime) {
		this.rentstarttime = rentstarttime;
	}

	public String getRentmoney() {
		return rentmoney;
	}

	public String getDepositmoney() {
		return depositmoney;
	}

	public String getRentstarttime() {
		return rentstarttime;
	}
}
