/*
 * Defines integer identifiers for barcode symbologies and turns them back into printable names.
 * Values are grouped by range: -1 marks an unsupported type and 0 an unknown one. 1 through 25 are
 * linear codes, 101 through 109 are two-dimensional codes, and 110 and 111 are other codes, which
 * leaves 26 to 100 unassigned. All members are static: the constants are compile-time ints for
 * callers to compare against, and getCodeTypeString maps a value back to a name.
 */
package com.landicorp.android.scan.scanDecoder;

/**
 * @ClassName CodeType 
 * @Description 码制
 */
public class CodeType {

	// 1位 ---------------------1D -------------------------
	/**
	 * 码制 没有这个码制
	 */
	public static final int NO_SUPPORT = -1;
    /**
     * 码制  未知码制
     */ 
	public static final int UNKNOW_CODE         = 0;
	/**
	 * 码制  UPC/EAN/JAN
	 */
	public static final int UPC_EAN_JAN = 1;
    /**
     * 码制  EAN_8
     */
	public static final int EAN_8 = 2;
    /**
     * 码制  EAN_13
     */
	public static final int EAN_13 = 3;
    /**
     * 码制  UPCA
     */
	public static final int UPCA = 4;
	/**
	 * 码制  UPCE
	 */
	public static final int UPCE = 5;
    /**
     * 码制  CODE11
     */
	public static final int CODE11 = 6;
    /**
     * 码制  CODE39
     */
	public static final int CODE39 = 7;
    /**
     * 码制  CODE93
     */
	public static final int CODE93 = 8;	
    /**
     * 码制  CODE128
     */
	public static final int CODE128 = 9;	
    /**
     * 码制  ISBN
     */
	public static final int ISBN = 10;
    /**
     * 码制  CODABAR
     */
	public static final int CODABAR = 11;
    /**
     * 码制  CODABLOCK_A
     */
	public static final int CODABLOCK_A = 12;
    /**
     * 码制  CODABLOCK_F
     */
	public static final int CODABLOCK_F = 13;
	/**
	 * 码制  交插25
	 */
	public static final int INTERLEAVED_2_OF_5      = 14;
	/**
	 * 码制  标准25
	 */
	public static final int STRAIGHT_2_OF_5 = 15;
	/**
	 * 码制   STRAIGHT_2_OF_5_2SS
	 */
	public static final int STRAIGHT_2_OF_5_2SS = 16;
	/**
	 *  码制   STRAIGHT_2_OF_5_3SS
	 */
	public static final int STRAIGHT_2_OF_5_3SS = 17;
    /**
     * 码制  MSI_PLESSEY
     */
	public static final int MSI_PLESSEY = 18;
    /**
     * 码制  MATRIX_2_OF_5
     */
	public static final int MATRIX_2_OF_5 = 19;
    /**
     * 码制  TELEPEN
     */
	public static final int TELEPEN = 20;
    /**
     * 码制  NEC_2_OF_5
     */
	public static final int NEC_2_OF_5 = 21;
    /**
     * 码制  TRIOPTIC_CODE_39 
     */
	public static final int TRIOPTIC_CODE_39 = 22;
    /**
     * 码制  PATCH_CODE
     */
	public static final int PATCH_CODE = 23;
    /**
     * 码制  PHARMA_CODE
     */
	public static final int PHARMA_CODE = 24;
	/**
	 * Highest value in the linear range. Any constant added without a matching case in
	 * getCodeTypeString is reported as UNKNOW_CODE.
	 */
	public static final int GS1_DATA_BAR = 25;

	
	
	// 2位  ---------------------2D 1---------------------------
    /**
     * 码制  DATA_MATRIX
     */
	public static final int DATA_MATRIX =  101;
    /**
     * 码制  MAXICODE
     */
	public static final int MAXICODE    = 102;
    /**
     * 码制  PDF417
     */
	public static final int PDF417      = 103;
    /**
     * 码制  MICRO_PDF417
     */
	public static final int MICRO_PDF417= 104;
    /**
     * 码制  QR_CODE
     */
	public static final int QR_CODE     = 105;
    /**
     * 码制 MICRO_QR_CODE
     */
	public static final int MICRO_QR_CODE = 106;
    /**
     * 码制  AZTEC
     */
	public static final int AZTEC       = 107;
	/**
	 * 码制 复合码
	 */
	public static final int COMPOSITE_CODE = 108;
	/**
	 * 码制 汉信码
	 */
	public static final int HAN_XIN_CODE = 109;

	/*-------------------3位  --------------------其他---------------------------------*/

	/**
	 * 码制  通码
	 */
	public static final int GM_CODE = 110;

	/**
	 * Closes the group that starts at 110 and, like GM_CODE, has its own name string below.
	 */
	public static final int CM_CODE = 111;


	/**
	 * 获取码制名称字符串
	 * @param aCodeType
	 * @return
	 */
	public static String getCodeTypeString(int aCodeType)
	{
		// Each constant declared above has its own case, and each case returns a string equal to
		// that field's name. Case order does not matter because an int switch matches by value.
		switch (aCodeType) {
		// Zero returns the same string as the default branch, so the string alone cannot tell a
		// real 0 from an unlisted number.
		case CodeType.UNKNOW_CODE:
			return "UNKNOW_CODE";
		case CodeType.UPC_EAN_JAN:
			return "UPC_EAN_JAN";			
		case CodeType.EAN_8:
			return "EAN_8";
		case CodeType.EAN_13:
			return "EAN_13";
		case CodeType.UPCA:
			return "UPCA";
		case CodeType.UPCE:
			return "UPCE";	
		case CodeType.CODE11:
			return "CODE11";
		case CodeType.CODE39:
			return "CODE39";
		case CodeType.CODE93:
			return "CODE93";
		case CodeType.CODE128:
			return "CODE128";
		case CodeType.ISBN:
			return "ISBN";
		case CodeType.CODABAR:
			return "CODABAR";
		case CodeType.CODABLOCK_A:
			return "CODABLOCK_A";
		case CodeType.CODABLOCK_F:
			return "CODABLOCK_F";
		case CodeType.DATA_MATRIX:
			return "DATA_MATRIX";
		case CodeType.MAXICODE:
			return "MAXICODE";
		case CodeType.PDF417:
			return "PDF417";
		case CodeType.MICRO_PDF417:
			return "MICRO_PDF417";
		case CodeType.QR_CODE:
			return "QR_CODE";
		case CodeType.MICRO_QR_CODE:
			return "MICRO_QR_CODE";
		case CodeType.INTERLEAVED_2_OF_5:
			return "INTERLEAVED_2_OF_5";
		case CodeType.STRAIGHT_2_OF_5:
			return "STRAIGHT_2_OF_5";
		case CodeType.STRAIGHT_2_OF_5_2SS:
			return "STRAIGHT_2_OF_5_2SS";
		case CodeType.STRAIGHT_2_OF_5_3SS:
			return "STRAIGHT_2_OF_5_3SS";			
		case CodeType.MSI_PLESSEY:
			return "MSI_PLESSEY";
		case CodeType.MATRIX_2_OF_5:
			return "MATRIX_2_OF_5";
		case CodeType.TELEPEN:
			return "TELEPEN";
		case CodeType.NEC_2_OF_5:
			return "NEC_2_OF_5";
		case CodeType.TRIOPTIC_CODE_39:
			return "TRIOPTIC_CODE_39";
		case CodeType.PATCH_CODE:
			return "PATCH_CODE";
		case CodeType.PHARMA_CODE:
			return "PHARMA_CODE";
		// The negative sentinel -1 gets its own name rather than falling into the default.
		case CodeType.NO_SUPPORT:
			return "NO_SUPPORT";
		case CodeType.AZTEC:
			return "AZTEC";
		case CodeType.COMPOSITE_CODE:
			return "COMPOSITE_CODE";
		// Unqualified names resolve to the same constants as the CodeType-prefixed ones, because
		// the switch sits inside this class.
		case HAN_XIN_CODE:
			return "HAN_XIN_CODE";
		case GS1_DATA_BAR:
			return "GS1_DATA_BAR";
		case GM_CODE:
			return "GM_CODE";
		case CM_CODE:
			return "CM_CODE";
		// Any unassigned value, such as 26, 100 or 112, lands here. For example,
		// getCodeTypeString(26) returns "UNKNOW_CODE", the same as getCodeTypeString(0).
		default:
			return "UNKNOW_CODE";
		}
	}
}
