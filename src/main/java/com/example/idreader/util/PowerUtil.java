package com.example.idreader.util;

import com.common.pos.api.util.posutil.PosUtil;

/**
 * Switches the ID card reader's power: "1" on, "0" off.
 */
public class PowerUtil {
	public static void power(String on) {
		// Throws NumberFormatException for any text that is not a whole number.
		PosUtil.setIdCardPower(Integer.parseInt(on));
	}
}
