/*
 * Builds vendor escape frames for AT88SC1608 memory cards and passes each one to the inherited
 * escape call, once open has put the reader into that card mode. Every frame starts with 0x40
 * 0x70, puts the expected reply length in byte 2 for reads and a little-endian payload length in
 * bytes 6 and 7, then a command byte and its arguments. The zone and password calls check their
 * arguments first. On a bad value they return a packed code from Debug.retCode without building a
 * frame.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class ReaderAT88SC1608 extends Reader {

	private AlDebug mDebug = AlDebug.getInstance();
	private int mode = 0;

	public ReaderAT88SC1608(HardwareInterface hi) throws ReaderException {
		super(hi);
	}
	
	@Override
	public int open(int slot) {
		return open(); // the slot is not used
	}

	@Override
	public int open() {
		// open the reader, then switch it to AT88SC1608 mode
		int rc = super.open();
		// A failed open is returned as it is; otherwise the code from switchMode is returned.
		if (rc != 0)
			return rc;
		rc = switchMode(CardModeAT88SC1608);
		return rc;
	}

	public int AT88SC1608Cmd_WriteUserZone(byte offset, byte len, byte[] data) {
		int rc;

		Debug.recErrString((byte) 17, Debug._LINE_(), 0xff & offset);
		// Bytes are read unsigned, so 0x80 counts as 128. The last byte touched must be at most
		// 255: offset 200 with len 56 passes, and 200 with 57 is rejected.
		if ((0xff & offset) + (0xff & len) > 256) {
			// The returned code packs tag 17, the caller's source line and status 8, and
			// SCError.maskStatus recovers the 8 from it.
			rc = Debug.retCode((byte) 17, Debug._LINE_(),
					SCError.READER_INVALID_PARAMETER);
		} else {

			// The frame is the 10-byte header plus len data bytes, so data must hold at least len
			// bytes or System.arraycopy throws IndexOutOfBoundsException.
			int len2 = (0xff & len) + 10;
			byte[] buffer = new byte[len2];

			buffer[0] = (byte) 0x40;
			buffer[1] = (byte) 0x70;
			buffer[2] = 0;
			buffer[3] = 0;
			buffer[4] = 0;
			buffer[5] = 0;

			// The payload length counts the command byte, the offset and the data, stored low byte
			// first; the shift applies after the addition, so len 255 gives 257 and stores 0x01
			// then 0x01.
			buffer[6] = (byte) ((0xff & len) + 2);
			buffer[7] = (byte) ((0xff & len) + 2 >> 8);

			buffer[8] = (byte) 0xB0;
			buffer[9] = offset;

			System.arraycopy(data, 0, buffer, 10, 0xff & len);

			// A write passes no receive buffer and only a throwaway one-element length array.
			rc = escape(buffer, len2, null, new int[] { 0 });
		}

		return rc;
	}

	public int AT88SC1608Cmd_ReadUserZone(byte offset, byte len, byte[] data, int[] reallen) {

		int rc;

		Debug.recErrString((byte) 17, Debug._LINE_(), 0xff & offset);
		if ((0xff & offset) + (0xff & len) > 256) {
			rc = Debug.retCode((byte) 17, Debug._LINE_(),
					SCError.READER_INVALID_PARAMETER);
		} else {
			// Reads put the wanted count in byte 2 and only the command byte and offset in the
			// payload, hence the fixed payload length 2.
			byte[] buffer = { (byte) 0x40, (byte) 0x70, len, 0, 0, 0, 2, 0,
					(byte) 0xB1, offset };

			// reallen is preset to the requested count and handed to escape together with data.
			reallen[0] = len;
			rc = escape(buffer, 10, data, reallen);
		}
		return rc;
	}

//  AT88SC1608 security memory(configuration) only support [0, 255] space
	public int AT88SC1608Cmd_WriteConfigurationZone(byte offset, byte len, byte[] data) {
		int rc;

		Debug.recErrString((byte) 17, Debug._LINE_(), 0xff & offset, 0xff & len);
		if ((0xff & offset) + (0xff & len) > 256) {
			rc = Debug.retCode((byte) 17, Debug._LINE_(),
					SCError.READER_INVALID_PARAMETER);
		} else {

			int len2 = (0xff & len) + 10;
			byte[] buffer = new byte[len2];

			buffer[0] = (byte) 0x40;
			buffer[1] = (byte) 0x70;
			buffer[2] = 0;
			buffer[3] = 0;
			buffer[4] = 0;
			buffer[5] = 0;

			buffer[6] = (byte) ((0xff & len) + 2);
			buffer[7] = (byte) ((0xff & len) + 2 >> 8);

			// Same frame as the user zone write; only the command byte differs.
			buffer[8] = (byte) 0xB4;
			buffer[9] = offset;

			System.arraycopy(data, 0, buffer, 10, 0xff & len);

			rc = escape(buffer, len2, null, new int[] { 0 });
		}

		return rc;
	}

//  AT88SC1608 security memory(configuration) only support 0~255 space
	public int AT88SC1608Cmd_ReadConfigurationZone(byte offset, byte len, byte[] data,
			int[] reallen) {

		int rc;

		Debug.recErrString((byte) 17, Debug._LINE_(), 0xff & offset, 0xff & len);

		if ((0xff & offset) + (0xff & len) > 256) {
			rc = Debug.retCode((byte) 17, Debug._LINE_(),
					SCError.READER_INVALID_PARAMETER);
		} else {
			// Same frame as the user zone read except for the command byte.
			byte[] buffer = { (byte) 0x40, (byte) 0x70, len, 0, 0, 0, 2, 0,
					(byte) 0xB5, offset };

			reallen[0] = len;
			rc = escape(buffer, 10, data, reallen);
		}

		return rc;
	}

	public int AT88SC1608Cmd_SetUserZoneAddress(byte zoneNumber) {
		int rc;

		Debug.recErrString((byte) 17, Debug._LINE_(), 0xff & zoneNumber);
		// Zone numbers 0 through 7 are accepted; 8 or more is rejected.
		if ((0xff & zoneNumber) >= 4 * 2) {
			rc = Debug.retCode((byte) 17, Debug._LINE_(),
					SCError.READER_INVALID_PARAMETER);
		} else {
			byte[] buffer = { (byte) 0x40, (byte) 0x70, 0,0, 0, 0, 2, 0, (byte) 0xB2, zoneNumber};
			rc = escape(buffer, 10, null, new int[] { 0 });
		}

		return rc;
	}

	public int AT88SC1608Cmd_VerifyPassword(byte passwordNumber,
			boolean isPassword2, byte osr, byte sndl, byte sndh) {

		int rc;

		// This check runs before anything is recorded, so a rejected call adds no entry to the
		// Debug message ring.
		if ((0xff & passwordNumber) > 7) {
			rc = Debug.retCode((byte) 17, Debug._LINE_(),
					SCError.READER_INVALID_PARAMETER);
		} else {
			Debug.recErrString((byte) 17, Debug._LINE_(),
					Boolean.toString(isPassword2));

			// Bit 3 of the password byte marks the second password, so number 3 becomes 0x0B;
			// payload length 5 covers the command byte, that byte, osr, sndl and sndh.
			byte[] buffer = { (byte) 0x40, (byte) 0x70, 0, 0, 0, 0, 5, 0,
					(byte) 0xB3, isPassword2 ? (byte) (8 | passwordNumber) : passwordNumber, osr,
					sndl, sndh };

			rc = escape(buffer, 13, null, new int[] { 0 });
		}

		return rc;
	}

	public int AT88SC1608Cmd_InitializeAuthentication(byte[] osr) {
		int rc;

		byte[] buffer = new byte[17];

		buffer[0] = 0x40;
		buffer[1] = 0x70;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0;
		buffer[5] = 0;
		buffer[6] = (byte) 0x09;
		buffer[7] = 0;
		buffer[8] = (byte) 0xB6; // AT88SC1608_CMD_InitializeAuthen;

		// Only the first 8 bytes of osr are sent, and a shorter array makes System.arraycopy
		// throw; payload length 9 is the command byte plus these 8.
		System.arraycopy(osr, 0, buffer, 9, 8);
		rc = escape(buffer, 17, null, new int[] { 0 });

		return rc;
	}

	public int AT88SC1608Cmd_VerifyAuthentication(byte[] snd) {
		int rc;

		byte[] buffer = new byte[17];

		buffer[0] = 0x40;
		buffer[1] = 0x70;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0;
		buffer[5] = 0;
		buffer[6] = (byte) 0x09;
		buffer[7] = 0;
		buffer[8] = (byte) 0xB7; // AT88SC1608_CMD_VerifyAuthen;

		// Same 17-byte layout as InitializeAuthentication, sending the first 8 bytes of snd.
		System.arraycopy(snd, 0, buffer, 9, 8);
		rc = escape(buffer, 17, null, new int[] { 0 });

		return rc;
	}
}
