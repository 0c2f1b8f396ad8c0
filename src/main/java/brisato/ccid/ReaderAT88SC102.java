/*
 * Runs operations on a card in the AT88SC102 mode, which open selects only after the base open
 * succeeds. Each operation is a one-byte sub-command passed to the private sendCommand.
 * sendCommand builds an 8-byte header with the sub-command in byte 1 and a 16-bit value in bytes
 * 6..7, low byte first, and appends bLen data bytes. It passes pData to escape as both the data
 * source and the reply buffer. The pin, reset and single-bit methods send zeros, the address
 * methods send an address, and the byte write and compare methods send a length and data.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.hw.HardwareInterface;

public class ReaderAT88SC102 extends Reader {
	private AlDebug alDebug = AlDebug.getInstance();

	private int result = 0;

	public ReaderAT88SC102(HardwareInterface hwi) throws ReaderException {
		super(hwi);
	}

	@Override
	public int open() {
		int result = super.open();
		if (result != 0)
			return result;
		result = switchMode(CardModeAT88SC102);

		return result;
	}

	@Override
	public int open(int slot) {
		return super.open(slot);
	}

	public int AT88SC102Cmd_OpReset() {
		return (sendCommand((byte) 0x02, 0, 0, null, new int[1]));
	}

	public int AT88SC102Cmd_OpStandby() {
		return (sendCommand((byte) 0x03, 0, 0, null, new int[1]));
	}

	public int AT88SC102Cmd_SetFusPinLow() {
		return (sendCommand((byte) 0x04, 0, 0, null, new int[1]));
	}

	public int AT88SC102Cmd_SetFusPinHigh() {
		return (sendCommand((byte) 0x05, 0, 0, null, new int[1]));
	}

	public int AT88SC102Cmd_SetRstPinLow() {
		return (sendCommand((byte) 0x06, 0, 0, null, new int[1]));
	}

	public int AT88SC102Cmd_SetRstPinHigh() {
		return (sendCommand((byte) 0x07, 0, 0, null, new int[1]));
	}

	public int AT88SC102Cmd_OpBitsIncAddr(int pIntCurBitAddr) {
		int[] pReturnLen = new int[1];
		byte[] pResponsBuf = new byte[10];
		return (sendCommand((byte) 0x10, 0,
				pIntCurBitAddr, pResponsBuf, pReturnLen));
	}

	public int AT88SC102Cmd_OpBitsGotoAddr(int pIntCurBitAddr) {
		int[] pReturnLen = new int[1];
		byte[] pResponsBuf = new byte[10];
		return (sendCommand((byte) 0x11, 0,
				pIntCurBitAddr, pResponsBuf, pReturnLen));
	}

	public int AT88SC102Cmd_OpBitGetAddr(int[] pIntCurBitAddr) {
		int lResult;
		int[] lReturnLen = new int[1];
		byte[] pReturnVal;
		pIntCurBitAddr[0] = 0;

		pReturnVal = new byte[4];

		// Sends 2 in the address field and reads four reply bytes into pReturnVal.
		// pIntCurBitAddr[0] stays 0 unless the status is 0.
		lResult = sendCommand((byte) 0x12, 0, 2,
				pReturnVal, lReturnLen);
		// Only a zero status fills in the address; for example, reply bytes 0x10, 0x02, 0x00, 0x00
		// give 0x0210.
		if (lResult == 0) {
			// little-endian bit address
			pIntCurBitAddr[0] = pReturnVal[0] & 0xFF
					| ((pReturnVal[1] & 0xFF) << 8)
					| ((pReturnVal[2] & 0xFF) << 16)
					| ((pReturnVal[3] & 0xFF) << 24);
		}
		return (lResult);
	}

	/**
	 * The reply lands in pReturnVal, which sendCommand hands to escape as its reply buffer.
	 */
	public int AT88SC102Cmd_OpBitsRead(int dwBitAddr, byte[] pReturnVal) {
		int pReturnLen[] = new int[1];

		return (sendCommand((byte) 0x13, 0, dwBitAddr,
				pReturnVal, pReturnLen));
	}

	public int AT88SC102Cmd_OpSingleBitWrite() {
		return (sendCommand((byte) 0x14, 0, 0,
				null, new int[1]));
	}

	public int AT88SC102Cmd_OpSingleBitErase() {
		return (sendCommand((byte) 0x15, 0, 0,
				null, new int[1]));
	}

	public int AT88SC102Cmd_OpBytesIncAddr(int pIntCurByteAddr) {
		int[] pReturnLen = new int[1];
		byte[] pResponsBuf = new byte[10];
		return (sendCommand((byte) 0x20, 0,
				pIntCurByteAddr, pResponsBuf, pReturnLen));
	}

	public int AT88SC102Cmd_OpBytesRead(int dwByteAddr, byte[] pAT88SC102ReadBytesResponsBuf) {

		return (sendCommand((byte) 0x21, 0,
				dwByteAddr, pAT88SC102ReadBytesResponsBuf, new int[1]));
	}

	/**
	 * bLen is both the number of data bytes and the value in bytes 6..7. pAT88SC102WriteBytesData
	 * must hold bLen bytes, and it also receives any reply.
	 */
	public int AT88SC102Cmd_OpBytesWrite(int bLen,
			byte[] pAT88SC102WriteBytesData) {
		return (sendCommand((byte) 0x22, bLen, 0,
				pAT88SC102WriteBytesData, new int[1]));
	}

	public int AT88SC102Cmd_OpBytesComp(int bLen,
			byte[] pAT88SC102ComparBytesData) {

		return (sendCommand((byte) 0x23, bLen, 0,
				pAT88SC102ComparBytesData, new int[1]));
	}

	private int sendCommand(byte bCmd, int bLen, int dwAddr, byte[] pData,
			int[] pReturnLen) {
		int nCmdLen;
		byte[] tmpCmd;

		// a non-zero data length takes the place of the address field
		if (bLen != 0) {
			dwAddr = bLen;
		}
		// For example, bLen 3 gives an 11-byte frame with 3 in byte 6.
		nCmdLen = 8 + bLen;

		tmpCmd = new byte[nCmdLen];
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = bCmd;
		tmpCmd[2] = (byte) 0x00;
		tmpCmd[3] = (byte) 0x00;
		tmpCmd[4] = (byte) 0x00;
		tmpCmd[5] = (byte) 0x00;
		tmpCmd[6] = (byte) dwAddr;
		// Only the low 16 bits of dwAddr are sent.
		tmpCmd[7] = (byte) (dwAddr >> 8);

		// Every caller that passes a null pData also passes a bLen of 0, so skipping the copy
		// leaves no data bytes unfilled.
		if (pData != null) {
			System.arraycopy(pData, 0, tmpCmd, 8, bLen);
		}

		pReturnLen[0] = 0;

		return escape(tmpCmd, nCmdLen, pData, pReturnLen);
	}

}
