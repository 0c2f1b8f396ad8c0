/*
 * Drives an SLE4442 memory card through the escape channel of Reader. open switches the reader to
 * the SLE4442 card mode. Each card command method fills an 11-byte command block whose second byte
 * is 0x80 (0x88 for a nonzero slot), sends it with escape, and interprets the reply. Reads put the
 * reply straight into the caller's array, while single-byte writes and compares expect a one-byte
 * reply and judge it by whether it equals 0x02. SLE4442Cmd_Verify chains them: it reads the
 * security memory, clears one attempt bit, compares three PSC bytes, and on success writes 0xFF
 * back.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class Reader4442 extends Reader
{
  private AlDebug debug;

  /**
   * Passes the hardware interface to Reader and caches the AlDebug singleton; opening is left to
   * the open methods.
   */
  public Reader4442(HardwareInterface Hw) throws ReaderException
  {
    super(Hw);
    debug = AlDebug.getInstance();
  }

  /**
   * Adds nothing to the base method; unlike open(), it does not switch the card mode.
   */
  @Override
  public int open(int slotNumber)
  {
    return super.open(slotNumber);
  }

  @Override
  public int open()
  {
    // A failed open is returned as it is; the mode is switched only on an opened reader.
    int nRet = super.open();
    if (nRet != 0)
      return nRet;
    // A nonzero result here means the reader opened but the mode switch did not succeed.
    nRet = switchMode(CardModeSLE4442);
    return nRet;
  }

  /*********************************************************************************
   * Command to read Main Memory from SLE4442
   *********************************************************************************
   */
  public int SLE4442Cmd_ReadMainMemory(byte addr, byte len, byte[] data, int[] DataLength)
  {
    // Reads len bytes from the 8-bit address addr straight into data and stores the reply count in
    // DataLength[0]. Both bytes are read unsigned, and the read may not run past address 0xFF: for
    // addr 0xF0 the limit is 255 - 240 + 1 = 16, so len 17 is rejected. data must also hold at
    // least len bytes.
    int retCode =0;
    int[] recvlen;
    recvlen = new int[1];
    byte[] cmd = new byte[11] ;
    int offset = 0;

    Debug.recErrString((byte)6, Debug._LINE_(),len&0xff, 255-(addr&0xff)+1);
    if( ((len&0xff) > 255 - (addr & 0xff) + 1) ||(DataLength == null) || (data == null))
    {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
    else
    {
      if( data.length < (len & 0xff) )
      {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
      else
      {
        offset = ( slotNumber == 0 ) ? 0 : 8 ;
        cmd[0] = 0x40;
        cmd[1] = (byte)(0x80 | offset);
        // An unsigned len fits in one byte, so the high length byte stays 0.
        cmd[2] = (byte)(len);
        cmd[3] = 0;
        //Data Length
        cmd[4] = 0x00;
        cmd[5] = 0x00;
        //bBWI, wlevelparam
        cmd[6] = 0x03;
        cmd[7] = 0x00;
        // PIN 4442用定数
        cmd[8] = (byte)(0x30);
        cmd[9] = addr;
        cmd[10] = 0x00 ;

        // escape writes the reply directly into the caller's array.
        retCode =  escape( cmd, 0x0b, data, recvlen);
        if (retCode == 0)
        {
         DataLength[0] = recvlen[0] ;
         Debug.recErrString((byte)6, Debug._LINE_(), DataLength[0]);
        }
      }
    }
    return retCode;
  }


  /*************************************************************
   * Command to write to Main Memory inside SLE4442
   *************************************************************
   */
  public int SLE4442Cmd_UpdateMainMemory(byte addr, byte data)
  {
    // Writes one byte to addr with command code 0x38. A one-byte reply equal to 0x02 becomes
    // READER_INVALID_PARAMETER and any other value passes. A reply of another length gives
    // READER_CMD_FAIL.
    int offset =  0,retCode = 0;
    byte[] cmd = new byte[11] ;
    byte[] recvbuf = new byte[1] ;
    int[] recvlen;
    recvlen = new int[1];
    // Starts at 1, the size of recvbuf.
    recvlen[0] = 1;

    offset = (slotNumber == 0 ) ? 0 : 8;

    cmd[0] = 0x40;
    cmd[1] = (byte)(0x80 | offset);
    cmd[2] = (byte)(0x01);
    cmd[3] = 0x00;
    //Data Length
    cmd[4] = 0x00;
    cmd[5] = 0x01;
    //bBWI, wlevelparam
    cmd[6] = 0x03;
    cmd[7] = 0x00;
    // PIN 4442用定数
    cmd[8] = (byte)(0x38);
    cmd[9] = addr;
    cmd[10] = data;

    retCode =  escape( cmd, 0x0b, recvbuf, recvlen);
    if(retCode == 0)
    {
       Debug.recErrString((byte)6, Debug._LINE_(), recvlen[0]);
       if(recvlen[0] ==1)
       {
          Debug.recErrString((byte)6, Debug._LINE_(), recvbuf[0]);
           if(recvbuf[0] == 0x02)
              retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
       }else{  
          retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }
    }

    return retCode;
  }


  /*************************************************************
   * Command to read Protection Memory from SLE4442
   *************************************************************
   */
  public int SLE4442Cmd_ReadProtectionMemory(byte len, byte[] data, int[] DataLength)
  {
    // Reads len bytes of protection memory, from 1 to 4, starting at address 0 with command code
    // 0x34, into data. A len of 0, a null array, or data shorter than len is rejected before
    // anything is sent.
    int retCode = 0;
    int[] recvlen;
    recvlen = new int[1];
    byte[] cmd = new byte[11] ;
    int offset = 0;

    // The test is unsigned, so a byte such as (byte)0x80 counts as 128 and is rejected.
    if((len&0xff) > 4)
    {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
    else
    {
      if( (len == 0x00) || (DataLength == null) || (data == null) )
      {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
      else if( data.length < (len & 0xff) )
      {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
      else
      {
        offset = (slotNumber == 0) ? 0 : 8;

        cmd[0] = 0x40;
        cmd[1] = (byte)(0x80 | offset);
        cmd[2] = (byte)( len );
        cmd[3] = 0x00;
        //Data Length
        cmd[4] = 0x00;
        cmd[5] = 0x00;
        //bBWI, wlevelparam
        cmd[6] = 0x03;
        cmd[7] = 0x00;
        // PIN 4442用定数
        cmd[8] = (byte)(0x34) ;
        cmd[9] = 0X00;

        cmd[10] = 0x00 ;

        retCode =  escape( cmd, 0x0b, data, recvlen);
        if(retCode == 0)
        {
          DataLength[0] = recvlen[0];
        }
      }
    }
    return retCode;
  }


  /*************************************************************
   * Command to write Protection Memory of SLE4442
   *************************************************************
   * address  : the address number. [0x00 ~ 0x1F]
   * data   : The Value to be written
   */
  public int SLE4442Cmd_WriteProtectionMemory(byte addr, byte data)
  {
   // Accepts only addresses 0x00 to 0x1F, read unsigned; any other address returns
   // READER_INVALID_PARAMETER without sending. The reply check matches
   // SLE4442Cmd_UpdateMainMemory, with command code 0x3C.
   int retCode = 0;
   Debug.recErrString((byte)6, Debug._LINE_(), addr&0xff);
   if( (addr&0xff) > 0x1F)
   { retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER); }
   else
   {
      int offset = ( slotNumber == 0 ) ? 0 : 8 ;
      byte[] cmd = new byte[11] ;
      byte[] recvbuf = new byte[1] ;
      int[] recvlen;
      recvlen = new int[1];
      recvlen[0] = 1;

      cmd[0] = 0x40;
      cmd[1] = (byte)(0x80 | offset);
      cmd[2] = (byte)(0x01);
      cmd[3] = 0x00;
      //Data Length
      cmd[4] = 0x00;
      cmd[5] = 0x01;
      //bBWI, wlevelparam
      cmd[6] = 0x03;
      cmd[7] = 0x00;
      // PIN 4442用定数
      cmd[8] =(byte)( 0x3c);
      cmd[9] =  addr;
      cmd[10] = data;

      retCode =  escape( cmd, 0x0b, recvbuf, recvlen);
      if(retCode == 0)
      {
        Debug.recErrString((byte)6, Debug._LINE_(), recvlen[0]);
        if(recvlen[0] ==1)
        {
          Debug.recErrString((byte)6, Debug._LINE_(), recvbuf[0]);
          if( (recvbuf[0]) == 0x02)
            retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        else
        {
          retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }
      }
    }
   return retCode;
  }

  /*************************************************************
   * Command to read Security Memory from SLE4442
   *************************************************************
   */
  public int SLE4442Cmd_ReadSecurityMemory(byte len, byte[] data, int[] DataLength)
  {
    // Same checks and reply handling as SLE4442Cmd_ReadProtectionMemory, with command code 0x31.
    // SLE4442Cmd_Verify reads the first byte as the attempt counter.
    int retCode = 0;
    int[] recvlen;
    recvlen = new int[1];
    byte[] cmd = new byte[11] ;
    int offset = 0;

    if((len & 0xff)> 4)
    {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
    else
    {
      if( (len == 0x00) || (DataLength == null) || (data == null) )
      {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
      else if( data.length < (len & 0xff) )
      {retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
      else
      {
          offset = (slotNumber == 0) ?  0 : 8 ;
          cmd[0] = 0x40;
          cmd[1] = (byte)(0x80 | offset);
          cmd[2] = (byte)( len );
          cmd[3] = 0x00;
          //Data Length
          cmd[4] = 0x00;
          cmd[5] = 0x00;
          //bBWI, wlevelparam
          cmd[6] = 0x03;
          cmd[7] = 0x00;
          // PIN 4442用定数
          cmd[8] = (byte)(0x31);
          cmd[9] = 0x00;
          cmd[10] = 0x00 ;

          retCode =  escape( cmd, 0x0b, data, recvlen);
        if(retCode == 0)
        {
          DataLength[0] = recvlen[0];
        }
      }
    }
    return retCode;
  }

  /*************************************************************
   * Command to write Security Memory of SLE4442
   *************************************************************
   * address  : the address number. [0x00 ~ 0x03]
   * data   : The Value to be written
   */
  public int SLE4442Cmd_UpdateSecurityMemory(byte addr, byte data)
  {
    // Writes one security-memory byte at address 0 to 3 with command code 0x39, using the same
    // 0x02 reply rule as the other writes.
    int retCode = 0;

    Debug.recErrString((byte)6, Debug._LINE_(),addr &0xff);
    if( (addr&0xff) > 0x03)
    { retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER); }
    else
    {
      int offset = ( slotNumber == 0 ) ? 0 : 8 ;
      byte[] cmd = new byte[11] ;
      byte[] recvbuf = new byte[1] ;
      int[] recvlen;
      recvlen = new int[1];
      recvlen[0] = 1;

      cmd[0] = 0x40;
      cmd[1] = (byte)(0x80 | offset);
      cmd[2] = (byte)(0x01);
      cmd[3] = 0x00;
      //Data Length
      cmd[4] = 0x00;
      cmd[5] = 0x01;
      //bBWI, wlevelparam
      cmd[6] = 0x03;
      cmd[7] = 0x00;
      // PIN 4442用定数
      cmd[8] = (byte)(0x39);
      cmd[9] = addr;
      cmd[10] = data;
      retCode =  escape( cmd, 0x0b, recvbuf, recvlen);
      if(retCode == 0)
      {
        Debug.recErrString((byte)6, Debug._LINE_(),recvlen[0]);
        if(recvlen[0] ==1)
        {
            Debug.recErrString((byte)6, Debug._LINE_(),recvbuf[0]);
            if( (recvbuf[0]) == 0x02)
            retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        else
        {
          // Returns READER_CMD_FAIL directly rather than through Debug.retCode.
          retCode = SCError.READER_CMD_FAIL;
        }
      }
    }
    return retCode;
  }


  /*********************************************************************************
   * Command to compare verification data of SLE4442
   *********************************************************************************
   * address  : the address number. [0x00 ~ 0x03]
   * data   : The user password data for verifying
   */
  public int SLE4442Cmd_CompareVerificationData(byte addr, byte data)
  {
    // Sends one PSC byte for address 0 to 3 with command code 0x33. The reply rule is the reverse
    // of the writes: only a one-byte reply equal to 0x02 passes, and any other value gives
    // READER_INVALID_PARAMETER.
    int retCode = 0;

    Debug.recErrString((byte)6, Debug._LINE_(),addr & 0xff);
    if ( (addr&0xff) > 0x03)
    { retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);}
    else
    {
      int offset = ( slotNumber == 0 ) ? 0 : 8 ;
      byte[] cmd = new byte[11] ;
      byte[] recvbuf = new byte[1] ;
      int[] recvlen;
      recvlen = new int[1];
      recvlen[0] = 1;

      cmd[0] = 0x40;
      cmd[1] = (byte)(0x80 | offset);
      cmd[2] = (byte)(0x01);
      cmd[3] = 0x00;
      //Data Length
      cmd[4] = 0x00;
      cmd[5] = 0x01;
      //bBWI, wlevelparam
      cmd[6] = 0x03;
      cmd[7] = 0x00;
      // PIN 4442用定数
      cmd[8] = (byte)(0x33);
      cmd[9] = addr;
      cmd[10] = data;

      retCode =  escape( cmd, 0x0b, recvbuf, recvlen);
      if(retCode == 0)
      {
        Debug.recErrString((byte)6, Debug._LINE_(),recvlen[0]);
        if( recvlen[0] ==1)
        {
          Debug.recErrString((byte)6, Debug._LINE_(),recvbuf[0]);
          if( (recvbuf[0]) != 0x02)
          retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        else
        {
          retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_CMD_FAIL);
        }
      }
    }
    return retCode;
  }


  /*********************************************************
   * Command to verify the PSC of 4442 card
   *********************************************************
   * Verify in the order of: first, second and third
   *
   * NOTE: inputData must at least have the length of 3 bytes
   */
  public int SLE4442Cmd_Verify(int len, byte[] inputData)
  {
    // Checks the three PSC bytes in inputData[0..2] against addresses 1, 2 and 3. The low three
    // bits of the first security byte are the remaining attempts, and one is cleared and written
    // back before any compare, so a wrong code costs an attempt. 0xFF is written back only after
    // all three compares pass; the first failure returns its code.
    byte[] byPsc = new byte[300] ;
    int[] recvlen = new int[1] ;

    int retCode = 0;
    byte[] securityData = new byte[300] ;

    // byPsc has 300 bytes, so len above 300 or beyond inputData throws; with len below 3, the
    // missing PSC bytes are sent as 0.
    System.arraycopy(inputData,0,byPsc,0,len);
    byte data = 0;

    retCode = SLE4442Cmd_ReadSecurityMemory((byte)4, securityData, recvlen);
    if (retCode != 0)
    {
    }
    else
    {
      // no attempts left
      Debug.recErrString((byte)6, Debug._LINE_(),securityData[0]);
      // All three attempt bits clear means READER_CARD_LOCKED, returned without writing.
      if( (securityData[0] & 0x07) == 0)
      {
          retCode = Debug.retCode((byte)6, Debug._LINE_(), SCError.READER_CARD_LOCKED);
      }
      else
      {
        // Clears the lowest set attempt bit, so 0x07 becomes 0x06, 0x06 becomes 0x04, and 0x04
        // becomes 0x00.
        if( (securityData[0] &(1<<0) )== 1)
        { data = (byte)((securityData[0]) & (~(1<<0))); }
        else {
          if( (securityData[0] & (1<<1)) == 2)
          { data = (byte)((securityData[0]) & (~(1<<1))); }
          else
          { if ( (securityData[0] & (1<<2)) == 4){ data = (byte)((securityData[0]) & (~(1<<2))); } }
        }
        // The reduced counter is written back before any comparison.
        retCode = SLE4442Cmd_UpdateSecurityMemory((byte)0x00, data); // 領域更新
      }

      // Also skips the compares when the card is locked, since retCode is then nonzero.
      if (retCode == 0)
      {
        retCode = SLE4442Cmd_CompareVerificationData((byte)0x01,byPsc[0]);
        if (retCode != 0)
        {
        }
        else
        {
          retCode = SLE4442Cmd_CompareVerificationData((byte)0x02,byPsc[1]);
          if (retCode != 0)
          {
          }
          else
          {
            retCode = SLE4442Cmd_CompareVerificationData((byte)0x03,byPsc[2]);
            if (retCode != 0)
            {
            }
            else
            {
              // All three compares passed, so 0xFF sets every counter bit again.
              data = (byte)0xff;
              retCode = SLE4442Cmd_UpdateSecurityMemory((byte)0x00, data); // 領域更新
            }
          }
        }
      }
    }
    return retCode;
  }
}
