/*
 * Callback contract that hands an image URL string to the implementer.
 */
package com.pridavan.android_verify_app.common;

public interface OnWebViewImageListener {
	public void onImageClick(String imgUrl);
}
