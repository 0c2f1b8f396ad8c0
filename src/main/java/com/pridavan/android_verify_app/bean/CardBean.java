/*
 * Carries one card's holder contact details and money totals as plain strings, filled through
 * setters and read back through getters with no checks or conversion.
 */
package com.pridavan.android_verify_app.bean;

public class CardBean {
	/**
	 * Fields start with capitals, so each setter's lower-case parameter differs from its field and
	 * the bare assignment reaches the field; renaming a parameter to match the field would make it
	 * assign to itself.
	 */
	private String OneCardId;
	private String ContactsUserName;
	private String ContactsPhone;
	private String ContactsCardNumber;
	/**
	 * Amounts are text, so summing or comparing them needs parsing by the caller; each stays null
	 * until set.
	 */
	private String TotalConsumptionPrices;
	private String TotalRechargePrices;
	private String TotalBalancePrices;
	public void setOneCardId(String oneCardId) {
		OneCardId = oneCardId;
	}
	public void setContactsUserName(String contactsUserName) {
		ContactsUserName = contactsUserName;
	}
	public void setContactsPhone(String contactsPhone) {
		ContactsPhone = contactsPhone;
	}
	public void setContactsCardNumber(String contactsCardNumber) {
		ContactsCardNumber = contactsCardNumber;
	}
	public void setTotalConsumptionPrices(String totalConsumptionPrices) {
		TotalConsumptionPrices = totalConsumptionPrices;
	}
	public void setTotalRechargePrices(String totalRechargePrices) {
		TotalRechargePrices = totalRechargePrices;
	}
	public void setTotalBalancePrices(String totalBalancePrices) {
		TotalBalancePrices = totalBalancePrices;
	}
	public String getOneCardId() {
		return OneCardId;
	}
	public String getContactsUserName() {
		return ContactsUserName;
	}
	public String getContactsPhone() {
		return ContactsPhone;
	}
	public String getContactsCardNumber() {
		return ContactsCardNumber;
	}
	public String getTotalConsumptionPrices() {
		return TotalConsumptionPrices;
	}
	public String getTotalRechargePrices() {
		return TotalRechargePrices;
	}
	public String getTotalBalancePrices() {
		return TotalBalancePrices;
	}
	
	
}
