/*
 * Builds escape command frames for a card in the SLE6636 card mode and sends each one through the
 * inherited escape call, returning its status code. open switches the reader into that mode only
 * after the base open succeeds, so the command methods are meant to run after open. Each command
 * method checks its byte arguments as unsigned values and returns READER_INVALID_PARAMETER through
 * Debug.retCode without sending when one is out of range. Otherwise it fills a frame that starts
 * with 0x40, 0x83, with byte 4 differing per operation, and sets pIntReturnLen[0] before calling
 * escape.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class Reader6636 extends Reader {

	private AlDebug alDebug = AlDebug.getInstance();

	private int result = 0;

	public Reader6636(HardwareInterface hwi) throws ReaderException {
		super(hwi);
	}

	@Override
	public int open() {
		// A failed open is returned as it is; the mode is switched only on an opened reader.
		int result = super.open();
		if (result != 0)
			return result;
		result = switchMode(CardModeSLE6636);

		return result;
	}

	@Override
	public int open(int slot) {
		return super.open(slot);
	}

	/**
	 * Sends bLen bytes from pBuffer to page bPageNum at the 16-bit address wAddr. bPageNum must be
	 * 0..47 and bLen 1..48, both read as unsigned.
	 */
	public int SLE6636Cmd_WriteMemory(int wAddr, byte bPageNum, byte bLen,
			byte[] pBuffer, byte bExpectLen, byte[] pResponse,
			int[] pIntReturnLen) {
		Debug.recErrString((byte) 7,
				Debug._LINE_(),
				(bPageNum & 0xFF),
				(bLen & 0xFF));

		int nCmdLen;
		byte[] tmpCmd;
		
		// Masking with 0xFF reads the byte as 0..255, so (byte)0xC8 counts as 200 and is rejected
		// instead of passing as a negative number.
		if ((bPageNum &0xFF) < (0) || (bPageNum & 0xFF) > (47))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		if ((bLen &0xFF) <= (0) || (bLen & 0xFF) > (48))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);

		// The frame is 7 header bytes plus the payload, so bLen 16 gives a 23-byte frame. bLen is
		// already known to be 1..48 here, so the signed addition cannot go negative.
		nCmdLen = bLen + 7;

		tmpCmd = new byte[nCmdLen];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		// The address goes low byte first, so wAddr 0x0123 becomes 0x23, 0x01, and any bits above
		// 16 are dropped.
		tmpCmd[2] = (byte) (wAddr);
		tmpCmd[3] = (byte) (wAddr >> 8);
		tmpCmd[4] = (byte) 0x01;
		tmpCmd[5] = bPageNum;
		tmpCmd[6] = bLen;
		
		// pBuffer must hold at least bLen bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(pBuffer, 0, tmpCmd, 7, bLen);

		// The expected reply length reaches escape through pIntReturnLen[0]; the mask makes
		// (byte)0x80 mean 128, not -128.
		pIntReturnLen[0] = (bExpectLen & 0xFF);

		return escape(tmpCmd, nCmdLen, pResponse, pIntReturnLen);
	}

	/**
	 * Uses the same page and length checks as the write, but the frame is a fixed 7 bytes with
	 * zeros where the write puts the address. bExpectLen sets how much escape is asked to return
	 * into pResponse.
	 */
	public int SLE6636Cmd_ReadMemory(byte bPageNum, byte bLen, byte bExpectLen,
			byte[] pResponse, int[] pIntReturnLen) {
		Debug.recErrString((byte) 7,
				Debug._LINE_(),
				(bPageNum & 0xFF),
				(bLen & 0xFF));

		byte[] tmpCmd = new byte[7];
		
		if ((bPageNum &0xFF) < (0) || (bPageNum & 0xFF) > (47))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		if ((bLen &0xFF) <= (0) || (bLen & 0xFF) > (48))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		tmpCmd[2] = (byte) 0x03;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x00;
		tmpCmd[5] = bPageNum;
		tmpCmd[6] = bLen;

		pIntReturnLen[0] = (bExpectLen & 0xFF);

		return escape(tmpCmd, 7, pResponse, pIntReturnLen);
	}

	/**
	 * Writes bValue to counter bCounterNum, which must be 0..4. No reply length is requested.
	 */
	public int SLE6636Cmd_WriteCounter(byte bCounterNum, byte bValue,
			byte bExpectLen, byte[] pResponse, int[] pIntReturnLen) {
		Debug.recErrString((byte) 7,
				Debug._LINE_(),
				(bCounterNum & 0xFF));

		byte[] tmpCmd = new byte[7];
		
		if ((bCounterNum &0xFF) < (0) || (bCounterNum & 0xFF) > (4))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		tmpCmd[2] = (byte) 0x03;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x03;
		tmpCmd[5] = bCounterNum;
		tmpCmd[6] = bValue;

		pIntReturnLen[0] = 0;

		return escape(tmpCmd, 7, pResponse, pIntReturnLen);
	}

	/**
	 * Accepts only a bExpectLen of 8 and otherwise returns READER_INVALID_PARAMETER. The frame is
	 * built entirely from constants, and pIntReturnLen[0] starts at 0.
	 */
	public int SLE6636Cmd_ReadCounters(byte bExpectLen, byte[] pResponse,
			int[] pIntReturnLen) {
		if (bExpectLen != 8)
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);

		byte tmpCmd[] = new byte[7];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		tmpCmd[2] = (byte) 0x03;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x02;
		tmpCmd[5] = (byte) 0x00;
		tmpCmd[6] = (byte) 0x05;

		pIntReturnLen[0] = 0;

		return escape(tmpCmd, 7, pResponse, pIntReturnLen);
	}

	/**
	 * Sends a 6-byte frame that carries only the counter number, which must be 0..31.
	 */
	public int SLE6636Cmd_Reload(byte bCounterNum, byte bExpectLen,
			byte[] pResponse, int[] pIntReturnLen) {
		Debug.recErrString((byte) 7,
				Debug._LINE_(),
				(bCounterNum & 0xFF));

		byte[] tmpCmd = new byte[6];
		
		if ((bCounterNum &0xFF) < (0) || (bCounterNum & 0xFF) > (31))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		tmpCmd[2] = (byte) 0x02;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x04;
		tmpCmd[5] = bCounterNum;

		pIntReturnLen[0] = 0;

		return escape(tmpCmd, 6, pResponse, pIntReturnLen);
	}

	/**
	 * bCounterNum must be 0..2 and bResponseLen 0..7. The frame is 7 bytes plus bResponseLen bytes
	 * taken from pResponseBuffer, so bResponseLen 4 gives an 11-byte frame.
	 */
	public int SLE6636Cmd_Authentication(byte bCounterNum, byte bKeyNum,
			byte bResponseLen, byte[] pResponseBuffer, byte bExpectLen,
			byte[] pResponse, int[] pIntReturnLen) {
		Debug.recErrString((byte) 7,
				Debug._LINE_(),
				(bCounterNum & 0xFF),
				(bKeyNum & 0xFF),
				(bResponseLen & 0xFF));

		int nCmdLen;
		byte[] tmpCmd;
		
		if ((bCounterNum &0xFF) < (0) || (bCounterNum & 0xFF) > (2))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		if ((bKeyNum &0xFF) < (0) || (bKeyNum & 0xFF) > (255))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
		
		if ((bResponseLen &0xFF) < (0) || (bResponseLen & 0xFF) > (7))
			return Debug.retCode((byte) 7, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);

		nCmdLen = bResponseLen + 7;
		tmpCmd = new byte[nCmdLen];

		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		tmpCmd[2] = (byte) 0x09;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x05;
		tmpCmd[5] = bCounterNum;
		tmpCmd[6] = bKeyNum;
		
		System.arraycopy(pResponseBuffer, 0, tmpCmd, 7, bResponseLen);

		pIntReturnLen[0] = 0;

		return escape(tmpCmd, nCmdLen, pResponse, pIntReturnLen);
	}

	/**
	 * Sends an 8-byte frame whose last three bytes are bDataOut_1 to bDataOut_3, with no range
	 * checks.
	 */
	public int SLE6636Cmd_Verification(byte bDataOut_1, byte bDataOut_2, byte bDataOut_3,
			byte bDataOut_4, byte[] pResponse, int[] pIntReturnLen) {
		byte[] tmpCmd = new byte[8];
		
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x83;
		tmpCmd[2] = (byte) 0x04;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x06;
		tmpCmd[5] = bDataOut_1;
		tmpCmd[6] = bDataOut_2;
		tmpCmd[7] = bDataOut_3;

		pIntReturnLen[0] = 0;

		return escape(tmpCmd, 8, pResponse, pIntReturnLen);
	}
}
