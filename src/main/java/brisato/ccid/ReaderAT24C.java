/*
 * Reads and writes I2C memory cards after open has put the reader into the I2C card mode, which it
 * does only once the base open succeeds. Each transfer is two escape frames sent in order: first a
 * frame with byte 1 set to 0x60 that sets the slave and memory address, then either a 0x61 frame
 * carrying the data to write or a 0x62 frame asking for dwLen bytes back. The AT24CSeries methods
 * send a slave address chosen by the caller and a full 32-bit address. The AT24Cxx methods turn
 * bit 15 of wAddr into the slave byte and send only the lower 15 bits. A dwLen outside 0..256 is
 * rejected with READER_INVALID_PARAMETER before anything is sent.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class ReaderAT24C extends Reader {
	// Addressing
	public static final byte AT24C_ONE_BYTE_ADDRESSING = 0;

	public static final byte AT24C_TWO_BYTE_ADDRESSING = 1;

	public static final byte AT24C_CARD_TYPE_DEFINE_MAX = 1;

	private AlDebug alDebug = AlDebug.getInstance();

	private int result = 0;

	public ReaderAT24C(HardwareInterface hwi) throws ReaderException {
		super(hwi);
	}

	@Override
	public int open() {
		int result = super.open();
		if (result != 0)
			return result;
		result = switchMode(CardModeI2C);

		return result;
	}

	@Override
	public int open(int slot) {
		return super.open(slot);
	}

	/**
	 * Writes dwLen bytes from pData at wAddr, with dwAddrSize placed in byte 4 of the data frame.
	 * After the data frame it pauses 5 ms before returning, and an InterruptedException only ends
	 * that pause early.
	 */
	public int AT24CSeriesCmd_Write(int wAddr, byte bySlaveAddr,
			int dwAddrSize, int dwLen, byte[] pData) {

		byte[] pResData;
		byte[] tmpCmd;
		int result;
		int wLen;
		int[] pIntReturnLen;

		if (dwLen < 0) {
			return Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		} else if (dwLen > 256) {
			return Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		wLen = dwLen;

		pIntReturnLen = new int[] { 0 };

		// Sized for the larger second frame, 8 header bytes plus dwLen data bytes. The address
		// frame sends only the first 8 bytes.
		tmpCmd = new byte[dwLen + 8];

		// A one-byte reply buffer that both escape calls share.
		pResData = new byte[1];

		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x60;
		tmpCmd[2] = (byte) 0x50;
		tmpCmd[3] = bySlaveAddr;
		// The address goes into bytes 4..7, high byte first.
		tmpCmd[4] = (byte) ((wAddr & 0xFF000000L) >> 24);
		tmpCmd[5] = (byte) ((wAddr & 0x00FF0000) >> 16);
		tmpCmd[6] = (byte) ((wAddr & 0x0000FF00) >> 8);
		tmpCmd[7] = (byte) ((wAddr & 0x000000FF));

		result = escape(tmpCmd, 8, pResData, pIntReturnLen);

		// Reuses the same array for the data frame and overwrites the address header. Unlike the
		// address, the length goes low byte first, so 256 becomes 0x00, 0x01.
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x61;
		tmpCmd[2] = (byte) ((wLen & 0x00FF));
		tmpCmd[3] = (byte) ((wLen >> 8) & 0x00FF);
		tmpCmd[4] = (byte) dwAddrSize;
		tmpCmd[5] = 0x00;
		tmpCmd[6] = 0x00;
		tmpCmd[7] = 0x00;
		System.arraycopy(pData, 0, tmpCmd, 8, dwLen);

		result = escape(tmpCmd, dwLen + 8, pResData, pIntReturnLen);

		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {

		}
		return result;
	}

	/**
	 * Sends the address frame, then a 0x62 frame asking for dwLen bytes into pData only when dwLen
	 * is non-zero. pIntReturnLen[0] is reset to 0 before each request. With dwLen 0, only the
	 * address is set and the address frame's status is returned.
	 */
	public int AT24CSeriesCmd_Read(int wAddr, byte bySlaveAddr, int dwLen,
			byte[] pData, int[] pIntReturnLen) {
		byte[] tmpCmd;
		int wLen;
		int result = 0;

		if (dwLen < 0) {
			result = Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
			return result;
		} else if (dwLen > 256) {
			result = Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
			return result;
		}

		wLen = dwLen;
		pIntReturnLen[0] = 0;
		tmpCmd = new byte[8];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x60;
		tmpCmd[2] = (byte) 0x50;
		tmpCmd[3] = bySlaveAddr;
		tmpCmd[4] = (byte) ((wAddr & 0xFF000000L) >> 24);
		tmpCmd[5] = (byte) ((wAddr & 0x00FF0000) >> 16);
		tmpCmd[6] = (byte) ((wAddr & 0x0000FF00) >> 8);
		tmpCmd[7] = (byte) ((wAddr & 0x000000FF));

		result = escape(tmpCmd, 8, pData, pIntReturnLen);

		tmpCmd = new byte[8];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x62;
		tmpCmd[2] = (byte) ((wLen & 0x00FF));
		// An unmasked shift is enough because wLen is at most 256, which gives a high byte of 0 or
		// 1.
		tmpCmd[3] = (byte) ((wLen) >> 8);
		tmpCmd[4] = 0x00;
		tmpCmd[5] = 0x00;
		tmpCmd[6] = 0x00;
		tmpCmd[7] = 0x00;
		pIntReturnLen[0] = 0;
		if (dwLen != 0)
			result = escape(tmpCmd, 8, pData, pIntReturnLen);

		return (result);
	}

	/**
	 * Byte 3 of the address frame is 0x01 when bit 15 of wAddr is set and 0x00 otherwise. Bits
	 * 8..14 go to byte 6 and bits 0..7 to byte 7, so wAddr 0x8123 gives bytes 3..7 of 0x01, 0x00,
	 * 0x00, 0x01, 0x23.
	 */
	public int AT24CxxCmd_Write(int wAddr, int dwCardType, int dwLen,
			byte[] pData) {
		byte[] pResData;
		byte[] tmpCmd;
		int result;
		int wLen;
		int[] pIntReturnLen;

		if (dwLen < 0) {
			return Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		} else if (dwLen > 256) {
			return Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		}

		wLen = dwLen;

		pIntReturnLen = new int[] { 0 };

		tmpCmd = new byte[dwLen + 8 + dwLen];

		pResData = new byte[1];

		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x60;
		tmpCmd[2] = (byte) 0x50;
		if ((wAddr & 0x8000) != 0) {
			tmpCmd[3] = (byte) 0x01;
		} else {
			tmpCmd[3] = (byte) 0x00;
		}
		tmpCmd[4] = (byte) 0x00;
		tmpCmd[5] = (byte) 0x00;
		tmpCmd[6] = (byte) ((wAddr >> 8) & 0x7F);
		tmpCmd[7] = (byte) ((wAddr & 0x00FF));

		result = escape(tmpCmd, 8, pResData, pIntReturnLen);

		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x61;
		tmpCmd[2] = (byte) ((wLen & 0x00FF));
		tmpCmd[3] = (byte) ((wLen) >> 8);
		// Byte 4 repeats the low length byte, where AT24CSeriesCmd_Write puts dwAddrSize instead.
		tmpCmd[4] = (byte) ((wLen & 0x00FF));
		tmpCmd[5] = 0x00;
		tmpCmd[6] = 0x00;
		tmpCmd[7] = 0x00;
		System.arraycopy(pData, 0, tmpCmd, 8, dwLen);

		result = escape(tmpCmd, dwLen + 8, pResData, pIntReturnLen);

		// The 5 ms pause follows the data frame before the status is returned, as in
		// AT24CSeriesCmd_Write.
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}

		return result;
	}

	/**
	 * Runs the same two-frame read as AT24CSeriesCmd_Read, but takes the address layout from bit
	 * 15 of wAddr and records reply lengths in the local pResponseLenTemp.
	 */
	public int AT24CxxCmd_Read(byte bySlaveAddr, int wAddr, int dwLen,
			byte[] pData, int[] pIntReturnLen) {
		int wLen;
		byte[] tmpCmd;
		int result = 0;

		if (dwLen < 0) {
			result = Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
			return result;
		} else if (dwLen > 256) {
			result = Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
			return result;
		}

		wLen = dwLen;
		int[] pResponseLenTemp = new int[1];

		tmpCmd = new byte[8];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x60;
		tmpCmd[2] = (byte) 0x50;
		if ((wAddr & 0x8000) != 0) {
			tmpCmd[3] = (byte) 0x01;
		} else {
			tmpCmd[3] = (byte) 0x00;
		}
		tmpCmd[4] = (byte) 0x00;
		tmpCmd[5] = (byte) 0x00;
		tmpCmd[6] = (byte) ((wAddr >> 8) & 0x7F);
		tmpCmd[7] = (byte) ((wAddr & 0x00FF));

		result = escape(tmpCmd, 8, pData, pResponseLenTemp);

		tmpCmd = new byte[8];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x62;
		tmpCmd[2] = (byte) ((wLen & 0x000000FF));
		tmpCmd[3] = (byte) ((wLen) >> 8);
		tmpCmd[4] = 0x00;
		tmpCmd[5] = 0x00;
		tmpCmd[6] = 0x00;
		tmpCmd[7] = 0x00;

		pResponseLenTemp[0] = 0;
		if (dwLen != 0)
			result = escape(tmpCmd, 8, pData, pResponseLenTemp);

		// Any non-zero status from the last escape sent becomes READER_CMD_FAIL. With dwLen 0 that
		// is the address frame's status; otherwise it is the read frame's status.
		if (result != 0) {
			result = Debug.retCode((byte) 8, Debug._LINE_(), SCError.READER_CMD_FAIL);
		}

		return (result);
	}
}
