/*
 * Pairs the Entity base with a single SpendBean payload kept in data.
 */
package com.pridavan.android_verify_app.bean;

public class SpendEntity extends Entity{
	private SpendBean data;

	public void setData(SpendBean data) {
		this.data = data;
	}

	public SpendBean getData() {
		return data;
	}
	
}
