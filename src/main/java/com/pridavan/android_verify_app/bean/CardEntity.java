/*
 * Pairs the Entity base with one CardBean payload kept in data.
 */
package com.pridavan.android_verify_app.bean;

public class CardEntity extends Entity{

	private CardBean data;

	public void setData(CardBean data) {
		this.data = data;
	}

	public CardBean getData() {
		return data;
	}
	
}
