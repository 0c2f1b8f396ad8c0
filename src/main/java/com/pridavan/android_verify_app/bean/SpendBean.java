/*
 * Records one consumption as eight strings: company, cashier user, date, terminal, card id,
 * consumption and total-balance amounts, and a state.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so the value is computed from the class structure and any
 * field change breaks reading older serialized copies.
 */
public class SpendBean implements Serializable{
	private String CompanyName;
	private String CashierUserName;
	private String ConsumptionDate;
	private String TerminalName;
	private String OneCardId;
	/**
	 * Amounts are strings, so any arithmetic or formatting must parse them first; they are null
	 * until set.
	 */
	private String ConsumptionPrices;//消费金额
	private String TotalBalancePrices;
	/**
	 * State is plain text, with no fixed set of values enforced here.
	 */
	private String ConsumptionState;
	public String getCompanyName() {
		return CompanyName;
	}
	public String getCashierUserName() {
		return CashierUserName;
	}
	public String getConsumptionDate() {
		return ConsumptionDate;
	}
	public String getTerminalName() {
		return TerminalName;
	}
	public String getOneCardId() {
		return OneCardId;
	}
	public void setCompanyName(String companyName) {
		CompanyName = companyName;
	}
	public void setCashierUserName(String cashierUserName) {
		CashierUserName = cashierUserName;
	}
	public void setConsumptionDate(String consumptionDate) {
		ConsumptionDate = consumptionDate;
	}
	public void setTerminalName(String terminalName) {
		TerminalName = terminalName;
	}
	public void setOneCardId(String oneCardId) {
		OneCardId = oneCardId;
	}
	public String getConsumptionPrices() {
		return ConsumptionPrices;
	}
	public String getTotalBalancePrices() {
		return TotalBalancePrices;
	}
	public String getConsumptionState() {
		return ConsumptionState;
	}
	public void setConsumptionPrices(String consumptionPrices) {
		ConsumptionPrices = consumptionPrices;
	}
	public void setTotalBalancePrices(String totalBalancePrices) {
		TotalBalancePrices = totalBalancePrices;
	}
	public void setConsumptionState(String consumptionState) {
		ConsumptionState = consumptionState;
	}

	
	
}
