/*
 * Drives a card in card mode 5, which open selects only after the base open succeeds, through two
 * frame builders. AT88SC153Cmd_Addr sends a bank byte, an address and optional data. The private
 * AT88SC153Cmd_SendCmd sends one command byte and optional data. Both put the expected reply
 * length in byte 2 and in intReturnLen[0] before calling escape. The EEPROM, password,
 * authentication and fuse methods each OR uCS into their bank or command byte, so a new mask
 * affects every later call.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.hw.HardwareInterface;

/**
 * uCS holds the chip-select bits used in commands; AT88SC153Cmd_ChangeChipSelectMask sets it with
 * bySpecialCS.
 */
public class ReaderAT88SC153 extends Reader {
	/**
	 * Only the upper four bits count: both the constructor and the mask setter leave uCS equal to
	 * bySpecialCS & 0xF0, which is 0xB0 at start.
	 */
	private byte bySpecialCS = (byte) 0xB0;

	private byte uCS;

	private AlDebug alDebug = AlDebug.getInstance();

	private int result = 0;

	public ReaderAT88SC153(HardwareInterface hwi) throws ReaderException {
		super(hwi);
		uCS = (byte) (bySpecialCS & 0xF0);
	}

	@Override
	public int open() {
		int result = super.open();
		if (result != 0)
			return result;
		result = switchMode((byte) 5);

		return result;
	}

	@Override
	public int open(int slot) {
		return super.open(slot);
	}

	/**
	 * The frame is 10 + uLen bytes, with uLen + 2 in byte 6, so uLen 4 gives a 14-byte frame and a
	 * 6 in byte 6. pLenOUT is copied only when uLen is positive and pLenOUT is non-null.
	 */
	public int AT88SC153Cmd_Addr(byte uBank, byte uAddr, byte uLen,
			byte[] pLenOUT, byte uOut, byte[] pLenIN, int[] intReturnLen) {

		int ccidLen;
		byte[] ccid;

		ccidLen = 8 + 2 + uLen;
		ccid = new byte[ccidLen];
		ccid[0] = (byte) 0x40;
		ccid[1] = (byte) 0x70;
		ccid[2] = uOut;
		ccid[3] = 0x00;
		ccid[4] = 0x00;
		ccid[5] = 0x00;
		ccid[6] = (byte) (uLen + 2);
		ccid[7] = (byte) (((uLen + 2) & 0xFF) >> 8);
		ccid[8] = uBank;
		ccid[9] = uAddr;
		intReturnLen[0] = uOut;
		if ((uLen > 0) && (pLenOUT != null)) {
			System.arraycopy(pLenOUT, 0, ccid, 10, uLen);
		}

		return escape(ccid, ccidLen, pLenIN, intReturnLen);
	}

	/**
	 * Uses the same layout as AT88SC153Cmd_Addr, but one command byte replaces the bank and
	 * address, so the frame is 9 + uDataLen bytes.
	 */
	private int AT88SC153Cmd_SendCmd(byte uCmd, byte uDataLen,
			byte[] pDataOUT, byte uReturnLen, byte[] pDataIN, int[] intReturnLen) {

		int ccidLen;
		byte[] ccid;

		ccidLen = 8 + 1 + uDataLen;
		ccid = new byte[ccidLen];
		ccid[0] = (byte) 0x40;
		ccid[1] = (byte) 0x70;
		ccid[2] = uReturnLen;
		ccid[3] = 0x00;
		ccid[4] = 0x00;
		ccid[5] = 0x00;
		ccid[6] = (byte) (uDataLen + 1);
		ccid[7] = (byte) (((uDataLen + 1) & 0xFF) >> 8);
		ccid[8] = uCmd;
		intReturnLen[0] = uReturnLen;

		if ((uDataLen > 0) && (pDataOUT != null)) {
			System.arraycopy(pDataOUT, 0, ccid, 9, uDataLen);
		}

		return escape(ccid, ccidLen, pDataIN, intReturnLen);
	}

	/**
	 * Keeps only the upper nibble, so 0xB7 becomes 0xB0. It sends nothing and always returns 0.
	 */
	public int AT88SC153Cmd_ChangeChipSelectMask(byte bNewSpecialCS) {
		bySpecialCS = (byte) (bNewSpecialCS & 0xF0);
		uCS = bySpecialCS;
		return 0;
	}

	public int AT88SC153Cmd_WriteEeprom(byte bBank, byte bAddr, byte bDataLen,
			byte[] pDataOUT)

	{
		int[] intReturnLen = new int[1];
		byte pDataIn[] = new byte[16];
		int wReturn;

		// The low two bits of the bank number go to bits 2..3 next to the chip-select nibble, and
		// bit 0 stays clear for a write. For example, uCS 0xB0 with bank 1 gives 0xB4.
		byte uBank = (byte) (uCS | ((bBank << 2) & 0x0C));

		wReturn = AT88SC153Cmd_Addr(uBank, bAddr, bDataLen, pDataOUT,
				(byte) 0x00, pDataIn, intReturnLen);

		return wReturn;
	}

	public int AT88SC153Cmd_ReadEeprom(byte bBank, byte bAddr,
			byte bExpectDataLen, byte[] pReceivedDataBuf, int[] intReturnLen) {

		int wReturn;

		// Bit 0 is set here, unlike the write, so uCS 0xB0 with bank 2 gives 0xB9.
		byte uBank = (byte) (uCS | (1) | ((bBank << 2) & 0x0C));

		wReturn = AT88SC153Cmd_Addr(uBank, bAddr, (byte) 0x00, null,
				bExpectDataLen, pReceivedDataBuf, intReturnLen);

		return (wReturn);
	}

	public int AT88SC153Cmd_VerifyPassword(byte uPwd, boolean bWritePasswd,
			byte u0, byte u1, byte u2) {

		byte pwd[] = new byte[3];
		int intReturnLen[] = new int[1];
		int result;
		byte uCmd;

		// The command sets bits 0x03 in every case, 0x04 when uPwd is 1 and 0x08 for a write
		// password, on top of uCS. For example, uCS 0xB0 with uPwd 1 and a read password gives
		// 0xB7.
		uCmd = (byte) ((uPwd == 1 ? 0x04 : 0x00)
				| (uCS | (bWritePasswd ? 0x08 : 0x00)) | 1 | 2);

		pwd[0] = u0;
		pwd[1] = u1;
		pwd[2] = u2;

		result = AT88SC153Cmd_SendCmd(uCmd, (byte) 3, pwd, (byte) 0x00, null,
				intReturnLen);

		// The same three password bytes are sent a second time only when the first send returned
		// 0.
		if (result == 0) {
			result = AT88SC153Cmd_SendCmd(uCmd, (byte) 3, pwd, (byte) 0x00,
					null, intReturnLen);
		}

		return result;
	}

	public int AT88SC153Cmd_InitializeAuthentication(byte[] pChallenge_8) {

		int result;
		// pChallenge_8 must hold at least 8 bytes, which are copied after the command byte uCS |
		// 0x02.
		byte uCmd = (byte) (uCS | 0x02);

		result = AT88SC153Cmd_SendCmd(uCmd, (byte) 8, pChallenge_8, (byte) 0x00,
				null, new int[] { 0 });

		return (result);
	}

	public int AT88SC153Cmd_VerifyAuthentication(byte[] pChallenge_8) {
		byte uCmd;
		int result;
		// This command byte differs from the one in AT88SC153Cmd_InitializeAuthentication only by
		// bit 0x04.
		uCmd = (byte) (uCS | 0x02 | 0x04);
		result = AT88SC153Cmd_SendCmd(uCmd, (byte) 8, pChallenge_8, (byte) 0x00,
				null, new int[] { 0 });

		return result;
	}

	public int AT88SC153Cmd_WriteFuse(byte uFuse) {
		int result;

		byte uCmd;
		// Sends uCS | 0x0A with the single fuse byte as data.
		uCmd = (byte) (uCS | 0x02 | 0x08);
		byte[] uBuf = new byte[1];
		uBuf[0] = uFuse;

		result = AT88SC153Cmd_SendCmd(uCmd, (byte) 1, uBuf, (byte) 0x00, null,
				new int[] { 0 });

		return result;
	}

	public int AT88SC153Cmd_ReadFuse(byte[] uFuse) {
		int result;

		byte uCmd;
		// Sends uCS | 0x0E with no data and asks for one reply byte into uFuse.
		uCmd = (byte) (uCS | 0x02 | 0x04 | 0x08);

		result = AT88SC153Cmd_SendCmd(uCmd, (byte) 0, null, (byte) 1, uFuse,
				new int[] { 0 });

		return result;
	}
}
