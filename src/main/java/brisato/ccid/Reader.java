/*
 * Wraps a CCID smart-card reader reached through a HardwareInterface, keeping the slot number, a
 * CommandChannel and two per-session helpers (a ProductCheck held as atrInfo and an AtrInfo held
 * as apduBuffer). The expected order is: construct, call open() to check that the device is
 * supported and put the slot into a powered-off ready state, call setPower(CCID_POWERON) to read
 * the ATR, then use transmit, escape, getCardStatus or switchMode, and finally call close(). Most
 * public methods first check that a device is set, then the ready flag (for some methods) and the
 * opened flag, and return an SCError code through Debug.retCode when a check fails. Results come
 * back as int codes where 0 means success, and output values are written into caller-supplied
 * one-element arrays.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.hw.ReaderHwException;

import android.hardware.usb.UsbDevice;

/**
 * Two flags gate the public calls: opened is set once open() has accepted the device, and ready is
 * set only after open() has fully finished; close() clears both.
 */
public class Reader {

    /**
     * Uses slot 0; the slot is stored before initialize so it is in place even when initialize
     * throws.
     */
    public Reader(HardwareInterface hwintf) throws ReaderException 
    {
        setSlot((byte)0x00);
        
        initialize(hwintf);
    }
    
    public Reader(HardwareInterface hwintf, byte slot) throws ReaderException
    {
        setSlot(slot);
        
        initialize(hwintf);
    }
    
    /**
     * Throws ReaderException when the interface or its device object is null, so a constructed
     * Reader always starts with a non-null hwInterface and with opened and ready both false.
     */
    private void initialize(HardwareInterface hwintf) throws ReaderException 
    {
        debugger = AlDebug.getInstance();
        Debug.recErrString((byte)4, Debug._LINE_());
        
        this.hwInterface = hwintf;
        opened = false;

        if (null == this.hwInterface || null == this.hwInterface.getmDevObj())
            throw new ReaderException("Hardware Interface parameter is invalid");
        
        ready = false;
        // These helpers are built here and rebuilt by open(), so a Reader stays usable after a
        // close() that discarded them.
        this.commandChannel = new CommandChannel();
        this.atrInfo = new ProductCheck();
        this.apduBuffer = new AtrInfo(null,null, (byte)0x60);
    }
    
    /**
     * Returns READER_NOT_INITIALED when no device is set and READER_NOT_SUPPORT when the reader
     * was never opened; otherwise it tears the session down.
     */
    public int close() 
    {
  
        int rc;
        
        Debug.recErrString((byte)4, Debug._LINE_());
        
        if (!isDeviceSet()) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        
        if (!opened) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        }
        
        /* Back to the default asynchronous card mode */
        rc = switchMode(CardModeASYNC);
        
        // switchMode has already run at this point because it refuses to work once opened is
        // false; after these lines every method that checks opened or ready refuses until open()
        // runs again.
        this.atrInfo.reset();
        this.session = null;
        this.atrInfo.reset();
        this.atrInfo = null;
        ready = false;
        opened = false;
        
        // The value close returns is the disconnect result, not the switchMode one; the command
        // channel and the buffer release are dropped only when disconnect returns 0.
        rc = this.commandChannel.disconnect(hwInterface, this.slotNumber);
        if (rc == 0) 
        {
            this.commandChannel = null;
            this.apduBuffer.release();
        }
        
        return rc;
	}
    
    /**
     * Sends ibuf unchanged to the reader and fills obuf and obufLength[0] with the reply; it needs
     * a set device, ready and opened, and reports the first check that fails.
     */
    public int escape(byte [] ibuf, int ibufLength, byte [] obuf, int [] obufLength)
    {
        int rc;
        
        Debug.recErrString((byte)4, Debug._LINE_());

        if (!isDeviceSet()) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }

        if(isReady() == false) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        
        if (opened == false) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        }
        
        apduBuffer.prepare();
        
	    rc = commandChannel.exchange(hwInterface, slotNumber, ibuf, ibufLength, obuf, obufLength);
        
        return rc;
    }
    
    /**
     * Returns null when not opened and does not check the device; the bytes come from the holder
     * that setPower(CCID_POWERON) fills and that power-off resets.
     */
    public byte[] getAtr() 
    {
        
        Debug.recErrString((byte)4, Debug._LINE_());
        byte[] atr;
        
        if (opened == false) 
        {
            return null;
        }
        
        atr = this.atrInfo.getData();
        
        return atr;
    }
    
    /**
     * Same rules as getAtr, but returns the holder's string form.
     */
    public String getAtrString() 
    {   
        String str;
        Debug.recErrString((byte)4, Debug._LINE_());
        
        if (opened == false) 
        {
            return null;
        }
        
        str = this.atrInfo.getString();
        
        return str;
    }
    
    /**
     * Writes the slot state into state[0] and returns 0 on success; when the reply is unusable,
     * state[0] keeps whatever the caller put there.
     */
    public int getCardStatus(byte[] state) 
	{
        int rc;
        final byte [] slotError = new byte[1];
        final byte [] status = new byte[1];
       
        Debug.recErrString((byte)4, Debug._LINE_());
        
        if (!isDeviceSet()) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        
        if(isReady() == false) {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }

        if (opened == false) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        }
        
        if (state == null)
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }       
        
        rc = commandChannel.readCardStatus(hwInterface, this.slotNumber, status, slotError);
              
        Debug.recErrString((byte)4, Debug._LINE_(), rc);
        
        // A masked status of 2 still counts as success and clears rc; a masked status of 1 returns
        // the raw code; any other value falls through with rc unchanged.
        if (SCError.maskStatus(rc) == 2)
            rc = 0;
        else if (SCError.maskStatus(rc) == 1)
            return rc;

        apduBuffer.finish();

        Debug.recErrString((byte)4, Debug._LINE_(), status[0]);
        
        // Only the low two bits count; for example, a status byte of 0x42 gives 0x42 & 0x03 = 2,
        // which is SLOT_STATUS_CARD_ABSENT, while 3 matches no case and leaves state[0] unchanged.
        switch (status[0] & 0x03) 
        {
        case SLOT_STATUS_CARD_ACTIVE:
            state[0] = SLOT_STATUS_CARD_ACTIVE;
            break;
        case SLOT_STATUS_CARD_INACTIVE:
            state[0] = SLOT_STATUS_CARD_INACTIVE;
            break;
        case SLOT_STATUS_CARD_ABSENT:
            state[0] = SLOT_STATUS_CARD_ABSENT;
            break;
        default:
            /* We don't know */
            break;
        }
        
        return rc;
    }
    
    /**
     * Returns the command channel's last error; unlike the data calls, it does not require the
     * ready flag.
     */
    public int getCmdFailCode()
    {
        int code;
        
        if (!isDeviceSet()) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        
        if (opened == false) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        }
        
        code = this.commandChannel.getLastError();
        
        return code;
    }
    
    public HardwareInterface getCurrentDev() 
    {
        return this.hwInterface;
    }
    
    /**
     * Puts the two firmware version bytes into _fw[0] and _fw[1], so the caller must pass at least
     * two elements; it checks only that the device is set, which lets open() call it before opened
     * is true.
     */
    private int readFirmwareVersion(byte[] _fw) 
    {
        int rc = 0;
        
        final byte []  cmd = {0x40, (byte)0xc7, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        final byte [] obuf  = new byte [18];
        final int [] olen = new int[1];
        Debug.recErrString((byte)4, Debug._LINE_());
        
        
        if (!isDeviceSet()) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);

	        return rc;
        }
        
        // The fixed eight-byte command is sent as is; the reply goes into the 18-byte obuf and its
        // length into olen[0].
        rc = commandChannel.exchange(hwInterface, slotNumber, cmd, 8, obuf, olen);
        
	    if (rc != 0) 
        {
            return rc;
        }
        
        Debug.recErrString((byte)4, Debug._LINE_(), olen[0]);
        
        // Only reply lengths of 8 or 6 are accepted, and the version is taken from reply bytes 6
        // and 7; any other length returns READER_DEV_ERR.
        if (olen[0] == 8 || olen[0] == 6)
        {
            _fw[0] = obuf[6];
            _fw[1] = obuf[7];
            
			Debug.recErrString((byte)4, Debug._LINE_(), _fw[0], _fw[1]);
        } 
	    else
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_DEV_ERR);
            return rc;
        }
        
        return rc;
    }
    
    /**
     * Writes one of the CCID_PROTOCOL_* constants into selectedProtocol[0] and returns the
     * channel's code.
     */
    public int getProtocol(byte[] selectedProtocol) 
    {
        
        final byte [] cmd_buf = new byte [7];
        final byte [] data_buf = new byte [1];
        final int[] cmd_len = new int[1];
        
    
        int rc=0;
        Debug.recErrString((byte)4, Debug._LINE_());
        if (!isDeviceSet()) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
            return rc;
        }
        
        if(isReady() == false) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
            return rc;
        }

        if (opened == false) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
            return rc;
        }
        
        if (selectedProtocol == null)
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
            return rc;
        }
        
        // Preset so that a failed query or an unknown value leaves the caller with
        // CCID_PROTOCOL_NA.
        selectedProtocol[0] = CCID_PROTOCOL_NA;
        
        rc = commandChannel.queryProtocol(hwInterface, slotNumber, cmd_buf, cmd_len, data_buf);
        
        if( rc == 0)
        {
			Debug.recErrString((byte)4, Debug._LINE_(), data_buf[0]);
            // The raw value is mapped to this class's constants rather than copied: a raw 0
            // becomes CCID_PROTOCOL_T0 (0x01) and a raw 1 becomes CCID_PROTOCOL_T1 (0x02).
            switch (data_buf[0]) 
            {
            case 0x00:
                selectedProtocol[0] = CCID_PROTOCOL_T0;
                break;
            case 0x01:
                selectedProtocol[0] = CCID_PROTOCOL_T1;
                break;
            default:
                break;
            }
        }
        return rc;
    }
    
    /**
     * Passes both arrays to the hardware interface; a false result or any thrown exception becomes
     * READER_CMD_FAIL, and success returns 0.
     */
    public int getSN(byte[] sn, byte[] sn_size) 
    {
        int rc = 0;
    
        Debug.recErrString((byte)4, Debug._LINE_());
		
        if (!isDeviceSet())
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
            return rc;
        }
        
        if(isReady() == false) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
            return rc;
        }

        if (opened == false)
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
            return rc;
        }
        
        if (sn == null || sn_size == null)
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
            return rc;
        }
        
        try 
        {
            if(hwInterface.getSerialNumber(sn, sn_size) == false) 
            {
                rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_CMD_FAIL);
                return rc;
            }
        } 
        catch (Exception e) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_CMD_FAIL);
            return rc;
        }
        
        return rc;
    }
    
    private boolean isReady() 
    {
        return this.ready;
    }
    
    /**
     * True only when hwInterface is non-null and reports its device as set; once open() rejects a
     * device and nulls hwInterface, this stays false.
     */
    private boolean isDeviceSet() 
    {
        
        if (hwInterface == null || !hwInterface.IsDevSet())
            return false;
		
		return true;
    } 
    
    /**
     * True only for a USB device with this exact vendor and product pair; it reads hwInterface
     * without a null check, so callers must already know it is non-null.
     */
    private boolean isSpecificReader() {
        
        HWType type = hwInterface.getHWType();
        boolean bSpecificReader = false;
        
        switch(type) 
        {
        case eUSB:
            UsbDevice dev = (UsbDevice)hwInterface.getmDevObj();
                if (
				(dev.getVendorId() == 0x058F) && (dev.getProductId() == 0x9520)) {
                bSpecificReader = true;
            }
            break;
        default:
            break;
        }
        
        return bSpecificReader;
    }
    
    /**
     * The int is cast to byte, so only the low eight bits are kept; for example, 256 becomes slot
     * 0.
     */
    public int open (int slot) 
    {
        setSlot((byte)slot);
       
        return (open());
    }
    
    /**
     * Returns READER_INVALID_PARAMETER when the interface or its device is missing, READER_DEV_ERR
     * when the reset or setup command fails, READER_NOT_SUPPORT for an unsupported device, and 0
     * when the reader ends opened and ready.
     */
    public int open() 
    {
	    int rc = SCError.READER_INVALID_PARAMETER;
        
        Debug.recErrString((byte)4, Debug._LINE_());
	    
        if (hwInterface == null || hwInterface.getmDevObj() == null)
        {
            return rc;
        }

        // Only the reader matched by isSpecificReader is USB-reset first; a reset failure stops
        // open() before any state changes.
        if (isSpecificReader()) {
            try {
                hwInterface.usbResetDevice();
            } catch (ReaderHwException e) {
                e.printStackTrace();
                return SCError.READER_DEV_ERR;
            }
        }
        
        Debug.recErrString((byte)4, Debug._LINE_());
        // close() drops the command channel and ATR holder, so each open makes them again.
        this.commandChannel = new CommandChannel();
        this.atrInfo = new ProductCheck();
        if (isDeviceSet()) 
        {
            // The session's start code sets the channel's mode; it stays in rc only until the
            // support check below overwrites or replaces it.
            session = new DeviceSession(hwInterface);
            rc = session.start();
        
            commandChannel.setMode(rc);
        }
        
        this.apduBuffer = new AtrInfo(null,null, (byte)0x60);

        boolean supportedDev = false;

        byte[] buf = {0,0};
                
        HWType type = hwInterface.getHWType();
        
        Debug.recErrString((byte)4, Debug._LINE_());
		
        // Only USB devices with one of the two vendor IDs can be accepted: products 0x9520 to
        // 0x9526 pass if the firmware version can be read or ProductCheck.matches accepts them,
        // and any other product needs the firmware read to succeed.
        switch(type)
        {
        case eUSB:
            UsbDevice dev = (UsbDevice)hwInterface.getmDevObj();
            if ((dev.getVendorId() == 0x058F) || 
			    (dev.getVendorId() == 0x2CE3)) 
            {
                // Kept for switchMode, which uses the same product range to decide whether a
                // failed firmware read can be ignored.
                this.productId = dev.getProductId();
                if (this.productId >= 0x9520 &&
			        this.productId <= 0x9526) 
                {
                    rc = readFirmwareVersion(buf);

                    if (rc != 0) 
                    {
                        /* No firmware version: ask the product check */
                        if (ProductCheck.matches(hwInterface,dev.getProductId()))
                            supportedDev = true;
                    }
                    else 
                    {
                        supportedDev = true;
                    }
                }
                else 
                {
                    rc = readFirmwareVersion(buf);
                    if (rc == 0) 
                    {
                        supportedDev = true;
                    }
                    else 
                    {
                        supportedDev = false;
                    }
                }
            }
            break;
        default:
            break;
        }
        
        // On rejection, hwInterface is nulled, so later calls on this instance see no device and
        // open() returns READER_INVALID_PARAMETER.
        if (!supportedDev)
         {
            hwInterface = null;
            commandChannel = null;
            this.atrInfo = null;
            rc = SCError.READER_NOT_SUPPORT;
            return rc;
        }
        
        // Must be set before the setup command and setPower below, because setPower refuses to run
        // while opened is false.
        opened = true;
       
        // The setup command is sent only when the reader matches and the channel supports it; if
        // it fails, open() returns READER_DEV_ERR with opened true but ready still false.
        if (isSpecificReader() && CommandChannel.isSupported(hwInterface)) 
        {
            /* Reader-specific setup command */
            byte[] cmd = {64, -95, 5, -113, 32, 0, 0, 0};
            byte [] buf2 = new byte[8];
            int [] olen = new int[1];
            
            Debug.recErrString((byte)4, Debug._LINE_());
            
            if (!isDeviceSet())
            {
                rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
            } 
            else
            {
                
                rc =  commandChannel.exchange(hwInterface, slotNumber, cmd, 8, buf2, olen);
            }
            if (rc != 0) 
            {
                rc = SCError.READER_DEV_ERR;
                return rc;
            }
        }
        
        // The slot is left powered off; the result of this call is not checked, and ready becomes
        // true either way.
        setPower(CCID_POWEROFF);
        
        ready = true;
        rc = 0;
        
        return rc;
        
    }
    
    /**
     * Accepts only CCID_POWERON (1) or CCID_POWEROFF (-1); any other value returns
     * READER_INVALID_PARAMETER, and the ready flag is not required.
     */
    public int setPower(int cmd) 
    {
        
        int rc;
        
        final byte [] data = new byte[64];
        final int [] olen = new int[1];
        
        Debug.recErrString((byte)4, Debug._LINE_());
        
        if (!isDeviceSet()) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
            return rc;
        }
        
        if (opened == false) 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
            return rc;
        }
        
        if (cmd == CCID_POWERON)
        {
		
            // The power-on reply is the ATR, which is stored in the holder with its length before
            // the slot state is queried.
            rc = commandChannel.setPowerState(hwInterface, slotNumber, (byte)0x00,
				    data, olen);
            if (rc == 0) 
            {
                atrInfo.update(data, olen[0]);
                
                final byte [] status = new byte[1];
                final byte [] status2 = new byte[1];
                final byte [] power_state = new byte[1];
                final int[] olen1 = new int[1];
                Debug.recErrString((byte)4, Debug._LINE_());
                
                final byte [] ibuf = new byte[300];
                final int [] ilen = new int[1];
                Debug.recErrString((byte)4, Debug._LINE_());

                /* Query the reader's slot state */
                int statusRc;
                if (!isDeviceSet()) 
                {
                    statusRc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                }
                else
                {
                    // The slot state is read from fixed offsets 32, 33 and 34 of the reply, which
                    // goes into the 300-byte ibuf.
                    byte [] statusCmd = { 64,86,0,0,0,0,0,0};
                    statusRc = commandChannel.exchange(hwInterface, slotNumber, statusCmd, 8, ibuf, ilen);
                    Debug.recErrString((byte)4, Debug._LINE_(), statusRc);
                
                    if (statusRc == 0) 
                    {
                        status2[0] = ibuf[32];
                        status[0] = ibuf[33];
                        power_state[0] = ibuf[34];
                        Debug.recErrString((byte)4, Debug._LINE_(),status2[0], status[0], power_state[0]);
                    }
                }
                
                if (statusRc == 0) 
                {
                    Debug.recErrString((byte)4, Debug._LINE_(), power_state[0]);

                    // The follow-up command runs only when the power-state byte equals 0x97; a
                    // failed state query skips it without changing rc.
                    if (power_state[0] == (byte)0x97) 
                    {
                        final byte [] cmd_apdu  = new byte []{ atrInfo.kind };
                        Debug.recErrString((byte)4, Debug._LINE_(), cmd_apdu[0]);

                        byte [] cmdBuf;
                        byte [] obuf1;
                        int cmdLen;
                        // A holder kind of 0 builds a 5-byte command and a kind of 1 builds a
                        // 7-byte one, both from ATR fields; any other kind passes null buffers
                        // with length 0; the transmit result is not checked, so rc stays the
                        // power-on result.
                        if (atrInfo.kind == 0 ) 
                        {
                            cmdBuf = new byte[] { (byte)0x96,(byte)0x00, atrInfo.first, atrInfo.second, (byte)0x00 };
                            obuf1 = new byte [5];
                            cmdLen = 5;
                        } 
                        else if(atrInfo.kind == 1)
                        {
                            cmdBuf = new byte[] { (byte)0x96, (byte)0x00, atrInfo.first, atrInfo.third, (byte)0x00, atrInfo.fourth, (byte)0x00 };
                            obuf1 = new byte [7];
                            cmdLen = 7;
                        }
                        else
                        {
                            cmdLen = 0;
                            obuf1 = null;
                            cmdBuf = null;
                        }
                        commandChannel.transmitApdu(hwInterface, slotNumber, cmdBuf, cmdLen, obuf1, olen1, cmd_apdu);
                    }
                }
            }
        } 
        else if (cmd == CCID_POWEROFF) 
        {
            // Power-off goes through disconnect and clears the stored ATR, so getAtr then returns
            // whatever the reset holder holds.
            rc = commandChannel.disconnect(hwInterface, slotNumber);
            atrInfo.reset();
            
        } 
        else 
        {
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        
        // The buffer is released only on success, for both power-on and power-off.
        if (rc == 0) 
        {
            this.apduBuffer.release();
        }
        
        return rc;
    }

    /**
     * No range check is done; the slot is used by every later command.
     */
    public void setSlot(byte slot) 
    {
        this.slotNumber = slot;
    }
    
    /**
     * Sends the mode command and, for modes other than CardModeASYNC, uploads a CardCodeImage in
     * blocks and reads it back to compare.
     */
    public int switchMode(byte mode) 
    {
        final int[] rbuf_num = new int[1];
        int rc = 0;
        final byte[] rbuf = new byte[16];
        boolean is_FW2_0 = true;
        Debug.recErrString((byte)4, Debug._LINE_(),Integer.toString(mode));
        
        Debug.recErrString((byte)4, Debug._LINE_(), mode);
        
        if (!isDeviceSet()) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        
        if (opened == false) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        }
        
        byte [] fw = new byte[2];

        rc = readFirmwareVersion(fw);
		
		/* No firmware version on these readers: skip the code upload */
        if ((this.productId >= 0x9520 && 
			 this.productId <= 0x9526) && 
             rc != 0) 
        {
            is_FW2_0 = false;
            rc = 0;
        }
        
	    // The asynchronous mode never uploads code, even when the firmware read succeeds.
	    if (mode == CardModeASYNC) 
        {
            is_FW2_0 = false;
        } 
        
        // For other products, a failed firmware read stops here and returns that code.
        if (rc != 0)
        {
            return rc;
        }

        // The requested mode goes in byte 2 of the eight-byte command.
        byte [] cmdBuf = { 64, 80, mode, 0,0,0,0,0};
        rc = commandChannel.exchange(hwInterface, this.slotNumber, cmdBuf, 8, rbuf, rbuf_num);

        if (rc != 0 || !is_FW2_0)
        {
            return rc;
        }
            
	    /* load firmware */

        try 
        {
            // The image is chosen by firmware version and mode; when verify fails, the method
            // returns rc, which is 0 here because the mode command has already succeeded.
            CardCodeImage p = new CardCodeImage(fw, mode);
                
            boolean bctl = p.verify();
                
            Debug.recErrString((byte)4, Debug._LINE_(), Boolean.toString(bctl));
                
            if (!bctl) 
            {
                return rc;
            }
                
            final byte []  buf = new byte[256];
            Debug.recErrString((byte)4, Debug._LINE_());

            if (!isDeviceSet())
            {
                rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                return rc;
            }

            int size = p.length;
            byte block = 0;
            int pos = 0;
            int sent_len;
            byte lastpacket;

            /* Send upgrade data, 256 bytes per block */
		    do 
            {
                // Each block is cleared to zero before the next slice is copied in, so the unused
                // tail of the last block is sent as zeros.
                for (int i = 0; i < 256; i++) 
			    {
                    buf[i] = 0;
                }
				
                // Example with a 600-byte image: block 0 sends bytes 0 to 255, block 1 sends bytes
                // 256 to 511, and block 2 gets 600 - 512 = 88 bytes with lastpacket set to 1.
                if (pos + 256 >= size) 
                {
                    sent_len = size - pos;
                    lastpacket = 1;
                }
                else
                {
                    sent_len = 256;
                    lastpacket = 0;
                }
 				
                System.arraycopy(p.data, pos, buf, 0, sent_len);

                if (!isDeviceSet())
                {
                    Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                }
                else
                {
                    final int [] data_len = {0};
                            
                    // Each packet has an eight-byte header holding the block index and last-packet
                    // flag, followed by the full 256-byte block; the exchange result is not
                    // checked.
                    byte [] cmd2 = new byte [264];
                    cmd2[0] = 0x40;
                    cmd2[1] = (byte)0xC4;
                    cmd2[2] = block;
                    cmd2[3] = lastpacket;
                    cmd2[4] = 0;
                    cmd2[5] = 0;
                    cmd2[6] = 0;
                    cmd2[7] = 0;
                    System.arraycopy(buf, 0, cmd2, 8, 256);
                            
                    commandChannel.exchange(hwInterface, this.slotNumber, cmd2, 264, null, data_len);
                }
                block++;
                // The next offset comes from the block count: after block 2, the offset is 3 << 8
                // = 768, which ends the 600-byte example because it is past the image size.
                pos = block << 8;
            } while (pos <= size && pos != size && pos < 2048);

			/* Read back to check for success or not */
            final int [] bread = new int[1];
            byte readBlock = 0;
		    pos = 0;
		    do 
            {
                for (int i = 0; i < 256; i++)
                {
                    buf[i] = 0;
                }
                        
                bread[0] = 256;
                                 
                if (!isDeviceSet())
                {
                    rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
                }
                else
                {
                    byte [] cmd3 = {0x40, (byte)0xC5, readBlock, 0, 0, 0, 0, 0};
                    // Asks for up to 266 bytes, 256 plus 10, for each read-back block.
                    bread[0] += 10;// expected rx length
                    rc = commandChannel.exchange(hwInterface, this.slotNumber, cmd3, 8 , buf, bread);
                }

                if (rc != 0)
                {
                    return rc;
                }
		
                // Compares only the bytes actually returned that still fall inside the image; the
                // first mismatch logs the offset and returns READER_DEV_ERR.
                for (int j = 0; j < bread[0] && p.length > (pos + j); j++) 
                {
                    if (p.data[pos+j] != buf[j]) 
                    {
                        Debug.recErrString((byte)4, Debug._LINE_(), pos, j);
                        rc = Debug.retCode((byte)4, Debug._LINE_() , SCError.READER_DEV_ERR);
                        return rc ;
                    }
                }
		
                readBlock++;
                // The offset advances by the number of bytes received, and read-back continues
                // until 2048 bytes are covered, whatever the image size.
                pos = bread[0] + pos;
            } while(pos < 2048);

            return rc;
        }
        catch (Exception e) 
        {
            // Any exception during image handling or upload becomes READER_CMD_FAIL.
            rc = Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }
         
        return rc;
    }
    
    /**
     * Sends an APDU and returns the reply in rbuf with its length in rlen[0]; on entry, rlen[0] is
     * passed to the channel as the reply length argument, so callers should set it before the
     * call.
     */
    public int transmit(byte[] cbuf, int clen, byte[] rbuf, int[] rlen) 
    {
        Debug.recErrString((byte)4, Debug._LINE_());

        if (!isDeviceSet()) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }
        
        if(isReady() == false)
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_INITIALED);
        }

        if (opened == false) 
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_NOT_SUPPORT);
        }

        if (cbuf == null || rbuf == null || rlen == null)
        {
            return Debug.retCode((byte)4, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        
        int rc = commandChannel.transmitWithLength(hwInterface, slotNumber, cbuf,
				   clen, rbuf, rlen, rlen[0]);
        
        // Unlike escape, which prepares the buffer before the exchange, this prepares it after the
        // exchange has returned.
        apduBuffer.prepare();
        
        return rc;
    }
    
    /**
     * Byte-sized slot index sent with every command; open(int) and setSlot change it.
     */
    protected byte slotNumber;
    private CommandChannel commandChannel;
    private HardwareInterface hwInterface;
    /**
     * Set only when open() sees an accepted vendor ID; switchMode reads it to decide how to treat
     * a failed firmware read.
     */
    private int productId;
    private AtrInfo apduBuffer;
    private ProductCheck atrInfo;
    private boolean opened;
    private boolean ready;
    private AlDebug debugger;
    private DeviceSession session;
    /**
     * Values written by getProtocol; they are this class's own codes, not the raw values the
     * reader returns.
     */
    public static final byte CCID_PROTOCOL_NA = 0x03;
    public static final byte CCID_PROTOCOL_T0 = 0x01;
    public static final byte CCID_PROTOCOL_T1 = 0x02;
    /**
     * The only two values setPower accepts.
     */
    public static final int CCID_POWERON = 1;
    public static final int CCID_POWEROFF = -1;
    /**
     * Match the low two bits of the slot status byte checked by getCardStatus.
     */
    public static final byte SLOT_STATUS_CARD_ACTIVE = 0;
    public static final byte SLOT_STATUS_CARD_INACTIVE = 1;
    public static final byte SLOT_STATUS_CARD_ABSENT = 2;
    /**
     * Sent as byte 2 of the switchMode command; close() restores CardModeASYNC, and that mode
     * never triggers a code upload.
     */
    public static final byte CardModeASYNC = 0x01;
    public static final byte CardModeI2C = 0x02;
    public static final byte CardModeSLE4428 = 0x03;
    public static final byte CardModeSLE4442 = 0x04;
    public static final byte CardModeAT88SC1608 = 0x05;
    public static final byte CardModeINPHONE = 0x06;
    public static final byte CardModeAT45D041 = 0x07;
    public static final byte CardModeSLE6636 = 0x08;
    public static final byte CardModeAT88SC102 = 0x09;
    public static final byte CardModeAT88SC153 = 0x10;
}
