/*
 * Sends one escape frame to a card in the AT45D041 mode, which open selects only after the base
 * open succeeds. AT45D041Cmd places an 8-byte header, then the command byte, then up to three
 * address bytes, then dwLen data bytes, and returns escape's status with any reply in
 * pResponseBuffer.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class ReaderAT45D041 extends Reader {

	private AlDebug alDebug = AlDebug.getInstance();

	private int result = 0;

	public ReaderAT45D041(HardwareInterface hwi) throws ReaderException {
		super(hwi);
	}

	@Override
	public int open() {
		int result = super.open();
		if (result != 0)
			return result;
		result = switchMode(CardModeAT45D041);

		return result;
	}

	@Override
	public int open(int slot) {
		return super.open(slot);
	}

	public int AT45D041Cmd(byte bCommandRSC, int wAddrOfPageOrSRAM,
			int dwAddrOfByteInflash, int dwLen, byte[] pDataIn,
			int wAddrOfPageInSRAM, byte[] pResponseBuffer,
			int[] pResponseBufferLen) {
		Debug.recErrString((byte) 9,
				Debug._LINE_(),
				bCommandRSC);

		byte tmpCmd[];
		int tmpCmdLen;

		// number of command bytes that follow the 8-byte header
		switch (bCommandRSC) {
		case 0x57:
			tmpCmdLen = 0x01;
			break;
		case 0x56:
		case 0x54:
			tmpCmdLen = 0x05;
			break;
		case 0x52:
			tmpCmdLen = 0x08;
			break;
		default:
			tmpCmdLen = 0x04;
			break;
		}

		// The frame is 8 + tmpCmdLen + dwLen bytes, so command 0x52 with dwLen 4 gives 20 bytes,
		// and bytes 6..7 carry 12.
		tmpCmd = new byte[8 + dwLen + tmpCmdLen];
		for (int i = 0; i < (8 + dwLen + tmpCmdLen); ++i) {
			tmpCmd[i] = 0x00;
		}
		tmpCmd[0] = (byte) 0x40;
		tmpCmd[1] = (byte) 0x64;
		tmpCmd[2] = (byte) (wAddrOfPageInSRAM);
		tmpCmd[3] = (byte) ((wAddrOfPageInSRAM >> 8) & 0xFF);
		tmpCmd[4] = 0x00;
		tmpCmd[5] = 0x00;
		tmpCmd[6] = (byte) (dwLen + tmpCmdLen);
		tmpCmd[7] = (byte) (((dwLen) + tmpCmdLen >> 8) & 0xFF);

		tmpCmd[8] = bCommandRSC;
		Debug.recErrString((byte) 9, Debug._LINE_(), (8 + dwLen + tmpCmdLen));

		// Skipped when the command bytes plus the data come to fewer than 4. Otherwise the page
		// shifts left by one bit and the top bits of the byte address join it, so page 0x123 with
		// byte 0x105 gives 0x02, 0x47, 0x05.
		if (8 + dwLen + tmpCmdLen >= 12) {

			tmpCmd[9] = (byte) (wAddrOfPageOrSRAM >> 7);
			tmpCmd[10] = (byte) (((wAddrOfPageOrSRAM << 1) % 256)
					+ (dwAddrOfByteInflash >> 8));
			tmpCmd[11] = (byte) (dwAddrOfByteInflash % 256);
			Debug.recErrString((byte) 9, Debug._LINE_(), tmpCmd[9], tmpCmd[10],
					tmpCmd[11]);
		}


		if (dwLen > 0)
			System.arraycopy(pDataIn, 0, tmpCmd, 8 + tmpCmdLen, dwLen);

		return escape(tmpCmd, 8 + dwLen + tmpCmdLen, pResponseBuffer, pResponseBufferLen);
	}

}
