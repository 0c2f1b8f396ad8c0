/*
 * Exposes one shared instance, built when the class loads, and a static lookup of a resource ID by
 * type and name in the context's own package.
 */
package com.landicorp.android.scan.scanDecoder;

import android.content.Context;

/**
 * @ClassName GlobalState 
 * @Description 全局信息
 */
public class GlobalState {
	private static final GlobalState instance = new GlobalState();
	
	public static GlobalState getInstance() {
		return instance;
	}
	
	public static int getResId(Context aCtx, String aResType, String aResName) {
		return aCtx.getResources().getIdentifier(aResName, aResType, aCtx.getPackageName());
	}
}
