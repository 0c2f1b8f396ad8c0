/*
 * Parses the result wrapper from a response stream into an error code and a message. OK() reports
 * success only for code 1, and any JSON problem is rethrown as AppException.
 */
package com.pridavan.android_verify_app.bean;

import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作结果:errorCode 1 为成功,0 为登录失效,其他为失败(附 errorMessage)
 */
public class Result {

	private int errorCode;
	private String errorMessage;

	public boolean OK() {
		return errorCode == 1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** 解析 {"result":{"errorCode":..,"errorMessage":..}} */
	public static Result parse(InputStream stream) throws IOException, AppException {
		Result res = new Result();
		try {
			// getJSONObject throws when the "result" key is missing, so such a body becomes an
			// AppException rather than a default Result.
			JSONObject result = new JSONObject(StringUtils.toConvertString(stream)).getJSONObject("result");
			// errorCode is required, and a missing or non-numeric value also throws. errorMessage
			// is optional and becomes an empty string when absent.
			res.setErrorCode(result.getInt("errorCode"));
			res.setErrorMessage(result.optString("errorMessage"));
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return res;
	}

	@Override
	public String toString() {
		return "errorCode:" + errorCode + ",errorMessage:" + errorMessage;
	}
}
