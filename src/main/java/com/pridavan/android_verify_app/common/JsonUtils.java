/*
 * Converts JSON text into objects with a fresh Gson instance per call, and null or empty input
 * yields null.
 */
package com.pridavan.android_verify_app.common;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JsonUtils {
   //解析对象
	public static <T> T jsonParse2Enity(String json,Class<T> c) {
		T bean = null;
		if(TextUtils.isEmpty(json)){
			return null;
		}
		try {
			Gson gson = new Gson();
			bean = gson.fromJson(json, c);
		} catch (Exception e) {
			// Malformed JSON is logged and null is returned, never thrown.
			e.printStackTrace();
		}
		return bean;
	}
	//解析json返回泛型数组
	public static <T> ArrayList<T> jsonParse2Array(String json,Type t){
		ArrayList<T> beans = null;
		if(TextUtils.isEmpty(json)){
			return null;
		}
		Gson gson = new Gson();
		// Unlike jsonParse2Enity, parse errors propagate here, and t must describe a list type so
		// the result can be assigned to ArrayList.
		beans =gson.fromJson(json, t);
		return beans;
	}
}
