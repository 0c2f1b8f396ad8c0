package com.landicorp.android.scan.util;

import com.google.zxing.DecodeHintType;

import java.util.Map;

/**
 * 字符编码
 */
public class StringUtils {

	/**
	 * The name of the charset the decoded bytes are most likely written in (zxing's guess).
	 */
	public static String guessEncoding(byte[] bytes, Map<DecodeHintType, ?> hints) {
		// Delegates to zxing, so the guess is the one zxing's own decoder would make.
		return com.google.zxing.common.StringUtils.guessEncoding(bytes, hints);
	}
}
