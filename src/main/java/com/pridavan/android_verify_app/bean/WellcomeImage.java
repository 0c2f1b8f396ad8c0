/*
 * Parses the welcome-screen image descriptor from a JSON stream into an object with no setters.
 * parse assigns the fields directly. Missing keys give empty strings or false, and malformed JSON
 * becomes AppException.
 */
package com.pridavan.android_verify_app.bean;

import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.common.StringUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页背景图:地址、是否更新与有效期(yyyy-MM-dd)
 */
public class WellcomeImage {

	private String downloadUrl;
	private boolean update;
	private String startDate;
	private String endDate;

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public boolean isUpdate() {
		return update;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public static WellcomeImage parse(InputStream stream) throws AppException {
		try {
			JSONObject json = new JSONObject(StringUtils.toConvertString(stream));
			WellcomeImage image = new WellcomeImage();
			image.downloadUrl = json.optString("downloadUrl");
			// optBoolean yields false when the key is absent, so a missing flag reads as no
			// update.
			image.update = json.optBoolean("update");
			image.startDate = json.optString("startDate");
			image.endDate = json.optString("endDate");
			return image;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}
}
