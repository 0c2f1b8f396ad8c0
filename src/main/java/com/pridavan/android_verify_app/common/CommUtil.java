/*
 * Helpers for today's date string and for two-decimal rounding.
 */
package com.pridavan.android_verify_app.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommUtil {

	/** 当天日期 yyyy-MM-dd(接口签名用) */
	public static String getCurDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** 金额保留两位小数,四舍五入 */
	public static double round(double value) {
		// Going through Double.toString avoids the binary expansion, so 2.675 rounds to 2.68
		// rather than 2.67.
		return new BigDecimal(Double.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
