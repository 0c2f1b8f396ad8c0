/*
 * Holds a list of consumption records under data, each a SpendRecordBean with time, amount,
 * company, cashier, card and transaction strings.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SpendRecordEntity extends Entity{
	/**
	 * Null until setData runs; getData returns the same list object, not a copy.
	 */
	private ArrayList<SpendRecordBean> data;

	public void setData(ArrayList<SpendRecordBean> data) {
		this.data = data;
	}

	public ArrayList<SpendRecordBean> getData() {
		return data;
	}

	/**
	 * Non-static inner class, so each bean keeps a hidden reference to its enclosing
	 * SpendRecordEntity and must be created as outer.new SpendRecordBean(); Java serialization of
	 * a bean also tries to write that enclosing object.
	 */
	public class SpendRecordBean implements Serializable{
		private String ConsumptionTime;
		private String ConsumptionPrices;
		private String CompanyName;
		private String CashierUserName;
		private String SSOCardId;
		private String SSTransaction;
		public void setSSOCardId(String sSOCardId) {
			SSOCardId = sSOCardId;
		}
		public void setSSTransaction(String sSTransaction) {
			SSTransaction = sSTransaction;
		}
		public String getSSOCardId() {
			return SSOCardId;
		}
		public String getSSTransaction() {
			return SSTransaction;
		}
		public String getConsumptionTime() {
			return ConsumptionTime;
		}
		public String getConsumptionPrices() {
			return ConsumptionPrices;
		}
		public String getCompanyName() {
			return CompanyName;
		}
		public String getCashierUserName() {
			return CashierUserName;
		}
		public void setConsumptionTime(String consumptionTime) {
			ConsumptionTime = consumptionTime;
		}
		public void setConsumptionPrices(String consumptionPrices) {
			ConsumptionPrices = consumptionPrices;
		}
		public void setCompanyName(String companyName) {
			CompanyName = companyName;
		}
		public void setCashierUserName(String cashierUserName) {
			CashierUserName = cashierUserName;
		}
		
		
	}
}
