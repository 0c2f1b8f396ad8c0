/*
 * Reads versionName and downloadUrl from a top-level JSON object. optString turns missing keys
 * into empty strings, so only a malformed body raises AppException.
 */
package com.pridavan.android_verify_app.bean;

import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.common.StringUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检查结果
 */
public class Update {

	private String versionName;
	private String downloadUrl;

	public static Update parse(InputStream stream) throws AppException {
		try {
			JSONObject json = new JSONObject(StringUtils.toConvertString(stream));
			Update update = new Update();
			update.versionName = json.optString("versionName");
			update.downloadUrl = json.optString("downloadUrl");
			return update;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}
}
