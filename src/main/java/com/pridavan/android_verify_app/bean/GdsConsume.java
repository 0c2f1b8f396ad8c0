/*
 * Plain serializable holder for one ticket's redemption data. Values are stored through setters
 * and read back through getters. Ticket counts are ints, while prices, amounts, dates and
 * quantities are kept as the strings received. Seven fields have setters only, so nothing in this
 * class reads them back: price, totalAmount, inited, consumeQuantity, returnQuantity, category and
 * customerName.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * 一张电子票的核销信息(GdsConsumeResult 解析而来)
 */
public class GdsConsume implements Serializable {

	/**
	 * A fixed version id keeps serialized instances compatible as long as the field set does not
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric record id, separate from num, which holds the ticket number as text.
	 */
	private int id;
	private String price;
	private String num;	// 电子票号
	private String name;	// 公司名称
	/**
	 * Ticket count stored as an int. It is not derived from validSize and childSize here.
	 */
	private int totalSize;
	private String contactName;	// 游客姓名
	private int validSize;	// 可核销(本次核销)的成人票数
	private int childSize;	// 可核销(本次核销)的儿童票数
	private String phone;
	/**
	 * Amount kept as text. Parse it before doing arithmetic, e.g. before rounding with
	 * CommUtil.round.
	 */
	private String totalAmount;
	private String date;
	private String useDate;
	private String useEDate;	// 有效期止
	/**
	 * Kept alongside num rather than replacing it, so both the entered number and the returned one
	 * are available.
	 */
	private String currNo;	// 查询时输入的票号
	private String inited;
	/**
	 * These quantities are strings, unlike validSize and childSize, so parse them before
	 * comparing.
	 */
	private String consumeQuantity;
	private String returnQuantity;
	private String category;
	/**
	 * Play date as text. useDate and useEDate give the validity period separately.
	 */
	private String time;	// 游玩日期
	private String customerName;
	private String productName;	// 产品名称
	/**
	 * Set independently of num. Both are plain strings and nothing here keeps them in step.
	 */
	private String eticket;
	private String categoryCode;	// 票型代码
	private String companyType;
	/**
	 * The child and adult ticket objects stay null until set, and the getters return the stored
	 * reference as is.
	 */
	private ChildTicket childTicket;
	private AdultTicket adultTicket;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public int getValidSize() {
		return validSize;
	}

	public void setValidSize(int validSize) {
		this.validSize = validSize;
	}

	public int getChildSize() {
		return childSize;
	}

	public void setChildSize(int childSize) {
		this.childSize = childSize;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUseDate() {
		return useDate;
	}

	public void setUseDate(String useDate) {
		this.useDate = useDate;
	}

	public String getUseEDate() {
		return useEDate;
	}

	public void setUseEDate(String useEDate) {
		this.useEDate = useEDate;
	}

	public String getCurrNo() {
		return currNo;
	}

	public void setCurrNo(String currNo) {
		this.currNo = currNo;
	}

	public void setInited(String inited) {
		this.inited = inited;
	}

	public void setConsumeQuantity(String consumeQuantity) {
		this.consumeQuantity = consumeQuantity;
	}

	public void setReturnQuantity(String returnQuantity) {
		this.returnQuantity = returnQuantity;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getEticket() {
		return eticket;
	}

	public void setEticket(String eticket) {
		this.eticket = eticket;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getCompanyType() {
		return companyType;
	}

	public void setCompanyType(String companyType) {
		this.companyType = companyType;
	}

	public ChildTicket getChildTicket() {
		return childTicket;
	}

	public void setChildTicket(ChildTicket childTicket) {
		this.childTicket = childTicket;
	}

	public AdultTicket getAdultTicket() {
		return adultTicket;
	}

	public void setAdultTicket(AdultTicket adultTicket) {
		this.adultTicket = adultTicket;
	}
}
