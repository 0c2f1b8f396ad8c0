/*
 * Defines the numeric status codes that reader calls return and turns one into a short English
 * message. errorCode2String keeps only the low byte, through maskStatus, before choosing a
 * message. A packed code from Debug.retCode therefore maps correctly: with tag 17 in the top byte
 * and status 8 at the bottom, it still reads as Invalid Parameter.
 */
package brisato.ccid;

/**
 * SCError Error Codes
 */
public final class SCError {

	// mask applied to a status before mapping it to a string
	public static final int STATUS_MASK = 0xFF;
    
    // Common 
	public static final int READER_SUCCESSFUL = 0;
	public static final int READER_TRANSMIT_ERROR = 1;
	public static final int READER_CMD_FAIL = 2;
	public static final int READER_CMD_BUSY = 3;
	public static final int READER_NOT_SUPPORT = 4;
	public static final int READER_NO_CARD = 5;
	public static final int READER_MEM_ERROR = 6;
	public static final int READER_TIMEOUT = 7;
	public static final int READER_INVALID_PARAMETER = 8;
	public static final int READER_NOT_INITIALED = 9;

	/**
	 * Codes 10 to 15 are not defined, so errorCode2String reports them as Other Errors.
	 */
	public static final int READER_PBOC_FAIL = 16;
    public static final int READER_CARD_INACTIVE = 17;
    public static final int READER_CARD_LOCKED = 18;
	public static final int READER_DEV_ERR = 19;
	
	//Map status code to meaningful string
	public static final String errorCode2String(int errcode) {
		String str_error;
		
		// Switching on the masked value means any input maps by its low byte alone: 0x105 gives
		// Card Absent and 0x100 gives Successful.
		switch(maskStatus(errcode)) {
		case READER_SUCCESSFUL:
			str_error = new String("Successful");
			break;
		case READER_TRANSMIT_ERROR:
			str_error = new String("Transmit Error");
			break;
		case READER_CMD_FAIL:
			str_error = new String("CMD Fail");
			break;
		case READER_CMD_BUSY:
			str_error = new String("CMD Busy");
			break;
		case READER_NOT_SUPPORT:
			str_error = new String("Not Support");
			break;
		case READER_NO_CARD:
			str_error = new String("Card Absent");
			break;
		case READER_MEM_ERROR:
			str_error = new String("memory error");
			break;
		case READER_TIMEOUT:
			str_error = new String("Timeout");
			break;
		case READER_INVALID_PARAMETER:
			str_error = new String("Invalid Parameter");
			break;
		case READER_NOT_INITIALED:
			str_error = new String("Not Initialed");
			break;
		case READER_PBOC_FAIL:
			str_error = new String("PBOC Fail");
			break;
		case READER_CARD_INACTIVE:
			str_error = new String("Card is under inactive state");
			break;
		case READER_CARD_LOCKED:
			str_error = new String("Card is Locked");
			break;
		case READER_DEV_ERR:
			str_error = new String("Device Error");
			break;
		default:
			str_error = new String("Other Errors");
			break;
		}
		return str_error;
	}

	/**
	 * The mask drops the tag and line bits that Debug.retCode packs above the low byte.
	 */
	public static int maskStatus(final int err_code) {
		return (err_code) & STATUS_MASK;
	}
}
