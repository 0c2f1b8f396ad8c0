/*
 * Drives an SLE4428 memory card through the escape channel inherited from Reader. open switches
 * the reader to the SLE4428 card mode. Each single-command method fills an 11-byte command block,
 * sends it with escape, and checks the reply length and status byte. Reads split long requests
 * into chunks of at most 123 card bytes, and 9-bit reads get two reply bytes per card byte. The
 * PSC verification method chains the others: it reads the error counter at 0x3FD, clears one
 * attempt bit, verifies both PSC bytes, and then writes 0xFF to the counter. The base-class field
 * slotNumber sets bit 3 of the second command byte.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class Reader4428 extends Reader
{
  private AlDebug debug;

  /**
   * Passes the hardware interface to Reader and caches the AlDebug singleton; opening the reader
   * is left to open.
   */
  public Reader4428(HardwareInterface Hw) throws ReaderException
  {
    super(Hw);
    debug = AlDebug.getInstance();
  }


  @Override
  public int open()
  {
    // A failed open is returned as it is; the mode is switched only on an opened reader.
    int nRet = super.open();
    if (nRet != 0)
      return nRet;
    // The result of switchMode becomes the result of open, so a nonzero value here means the
    // reader opened but the mode switch did not succeed.
    nRet = switchMode(CardModeSLE4428);
    return nRet;
  }


  /***************************************************************
   * Command to write to Main Memory inside SLE4428, with PB (protect bit)
   ***************************************************************
   */
  public int SLE4428Cmd_WriteEraseWithPB(int addr, byte data)
  {
    // Writes one byte to the main-memory address addr and returns 0 only when escape succeeds and
    // the reply is exactly one byte of at least 0x5A. A reply of the wrong length or a lower value
    // becomes READER_INVALID_PARAMETER, and an escape error is returned unchanged.
    byte[] cmd = new byte[11] ;
    byte[] recvbuf = new byte[1] ;
    int[] recvlen = new int[1] ;
    int offset = 0 ,retCode = 0;

    // Slot 0 leaves the second command byte at 0x82; any other slot sets bit 3, giving 0x8A.
    offset = ( slotNumber == 0 ) ? 0 : 8 ;
    recvlen[0] = 0x00;
    cmd[0] = 0x40;
    cmd[1] = (byte)(0x82 | offset);
    // Bytes 2 and 3 give the expected reply length, low byte first; here it is a single status
    // byte.
    cmd[2] = (byte)(0x01);
    cmd[3] = 0x00;
    //Data Length
    cmd[4] = 0x00;
    cmd[5] = 0x01;
    //bBWI, wlevelparam
    cmd[6] = 0x03;
    cmd[7] = 0x00;
    // command code with address bits 8-9
    cmd[8] = (byte)((0x31) + ((addr & 0x300) >> 2)) ;
    cmd[9] = (byte)(addr & 0xff);
    cmd[10] = data;

    // 0x0b is the full 11-byte command length; recvlen comes back with the number of reply bytes.
    retCode = escape(cmd,0x0b,recvbuf,recvlen);
    if(retCode == 0)
    {
      Debug.recErrString((byte)5, Debug._LINE_(), recvlen[0]);
      if(recvlen[0] == 0x01)
      {
          Debug.recErrString((byte)5, Debug._LINE_(), recvbuf[0] & 0xFF);
          // A status byte read unsigned below 0x5A counts as a failed write, so 0x00 and 0x59 fail
          // while 0x5A and above pass.
          if( (recvbuf[0] & 0xff) < 0x5a)
          {
            retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
          }
      }else{
          retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
      }
    }
    return retCode;
  }

  /***************************************************************
   * Write data to main memory without PB (protect bit)
   ***************************************************************
   */
  public int SLE4428Cmd_WriteEraseWithoutPB(int addr,byte data)
  {
    // Same frame and reply checks as SLE4428Cmd_WriteEraseWithPB, differing only in the base
    // command code 0x33 instead of 0x31. SLE4428Cmd_VerifyPSCAndEraseErrorCounter uses it to write
    // 0xFF to the error counter.
    int retCode;
    int recvlen[] = new int[1];
    recvlen[0] = 0;
    int offset = (slotNumber == 0 ) ? 0 : 8;
    byte recvbuf[] = new byte[1];
    byte[] cmd = new byte[11] ;
      cmd[0] = 0x40;
      cmd[1] = (byte)(0x82 | offset);
      cmd[2] = (byte)(0x01);
      cmd[3] = 0;
      //Data Length
      cmd[4] = 0x00;
      cmd[5] = 0x01;
    //bBWI, wlevelparam
      cmd[6] = 0x03;
      cmd[7] = 0x00;
      // command code with address bits 8-9
      cmd[8] = (byte)(0x33 + ((addr & 0x300)>>2)) ;
      cmd[9] =(byte)(addr & 0xff);
      cmd[10] = data;

    retCode =  escape( cmd, 0x0b, recvbuf, recvlen);
    if(retCode == 0)
    {
        Debug.recErrString((byte)5, Debug._LINE_(),recvlen[0]);
        if(recvlen[0] == 0x01)
        {
            Debug.recErrString((byte)5, Debug._LINE_(),recvbuf[0]& 0xff);
            if( (recvbuf[0] & 0xff) < 0x5a)
                retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        else retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
    }
    return retCode;
  }


  /***************************************************************
   * Command to write PB (Protection Bit) with data comparison
   ***************************************************************
  **/
  public int SLE4428Cmd_WritePBWithDataComparison(int addr, byte data)
  {
      // Sends addr and data with base command code 0x30 and applies the same one-byte,
      // at-least-0x5A reply check as the two write methods above.
      byte cmd[] = new byte[11] ;
      byte recvbuf[] = new byte[1] ;
      int recvlen[] = new int[1];
      recvlen[0] = 0;
      int offset = 0 ,retCode = 0;

      offset = (slotNumber == 0 ) ? 0 : 8;

      cmd[0] = (byte)0x40 ;
      cmd[1] = (byte)(0x82 | offset);
      cmd[2] = (byte)(0x01);
      cmd[3] =0x00;
      //Data Length
      cmd[4] = 0x00;
      cmd[5] = 0x01;
      //bBWI, wlevelparam
      cmd[6] = 0x03;
      cmd[7] = 0x00;
      // command code with address bits 8-9
      cmd[8] = (byte)((0x30) + ((addr & 0x300)>>2)) ;
      cmd[9] = (byte)(addr & 0xff);
      cmd[10] = data;

      retCode = escape( cmd, 0x0b, recvbuf, recvlen );
      if(retCode == 0)
      {
        Debug.recErrString((byte)5, Debug._LINE_(),recvlen[0]);
        if(recvlen[0] == 0x01)
        {
          Debug.recErrString((byte)5, Debug._LINE_(),recvbuf[0]);
          if( (recvbuf[0] & 0xff) < 0x5a)
            retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }
        else retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
      }
    return retCode;
  }

  /*********************************************************************
   * Command to read 9 bits of data (data byte and protect bit)
   * from Main memory of 4428, in blocks of at most 123 bytes
   **********************************************************************
   */
  public int SLE4428Cmd_Read9Bits(int addr, int len, byte[] data, byte[] ProtectData, int[] DataLength)
  {
    // Reads len bytes from addr into data and the matching protect bytes into ProtectData, both
    // filled from index 0, so each needs at least len elements. Requests go out in chunks of at
    // most 123 card bytes, and a 300-byte read becomes chunks of 123, 123 and 54. A chunk whose
    // reply length is wrong stops the loop with READER_CMD_FAIL, leaving earlier chunks copied and
    // counted in DataLength[0].
    byte[] recvbuf = new byte[123*2] ;
    int i, readLen, readLen2 ;
    int[] recvlen;
    recvlen = new int[1];
    byte[] cmd = new byte[11] ;
    
    int tmpLen = 0;
    int tmpAddr = 0;
    int tmpIndex = 0;
    int tmpIndex2= 0;
    int offset = 0 ,retCode = 0;

    recvlen[0] = DataLength[0] = 0;
    if ((ProtectData == null) || (DataLength == null) || (data == null) )
    {
      retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
    }
    else
    {
      for ( tmpAddr = addr, readLen = len ; readLen > 0 ; )
      {
        tmpLen = ( readLen > 123) ? 123 : readLen ;
        // Each card byte yields a data byte and a protect byte, so the expected reply is twice the
        // chunk length.
        readLen2 = tmpLen << 1 ;
        // Both indexes start at the chunk's distance from addr, so the second chunk fills from
        // index 123.
        tmpIndex = tmpAddr - addr ;
        tmpIndex2 = tmpAddr - addr ;
        // A new buffer is sized to exactly this chunk's reply, for example 246 bytes for a full
        // chunk.
        recvbuf = new byte[readLen2] ;

        offset = (slotNumber == 0 ) ? 0 : 8;
        cmd[0] = 0x40;
        cmd[1] = (byte)(0x82 | offset);
        // The expected reply length goes in low byte first; 246 is sent as 0xF6 and 0x00.
        cmd[2] = (byte)(readLen2);
        cmd[3] = (byte)(readLen2>>8);
        cmd[4] = 0x01;
        cmd[5] = 0x00;
        cmd[6] = 0x03;
        cmd[7] = 0x00;
        // Base command code 0x0C, with address bits 8-9 placed in bits 6-7 as in the write
        // methods.
        cmd[8] = (byte)((0x0c) + ((tmpAddr & 0x300)>>2)) ;
        cmd[9] = (byte)(tmpAddr & 0xff);
        cmd[10] = 0x00;

        retCode = escape( cmd, 0x0b, recvbuf, recvlen);
        if (retCode == 0)
        {
          Debug.recErrString((byte)5, Debug._LINE_(),recvlen[0],tmpLen);
          if( (recvlen[0] == readLen2) ) // 9 bits need double bytes
          {
              for( i = 0 ; i < tmpLen ; i++, tmpIndex++, tmpIndex2++)
              {
                // Even reply bytes are data bytes and odd ones are protect bytes.
                data[tmpIndex] = recvbuf[i*2];
                ProtectData[tmpIndex2] = recvbuf[i*2 + 1];
                // recvlen is reused to hold the number of bytes copied, so DataLength below adds
                // tmpLen rather than the raw reply length.
                recvlen[0] = tmpLen ;
              }
          } else {
              retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_CMD_FAIL);
          }
        }
        // An escape error or a length mismatch ends the read before this chunk is added to
        // DataLength.
        if (retCode != 0) { break; }

        readLen -= tmpLen ;
        DataLength[0] +=recvlen[0] ;
        tmpAddr += tmpLen ;
      }
    }
    return retCode;
  }

  /****************************************************************
   * Command to read data from EEPROM array of 4428
   * (SLE4418/28 type)
   ***************************************************************
   * 123以下にするためwhileでまとめ処理
   */
  public int SLE4428Cmd_Read8Bits(int addr, int len, byte[] data, int[] DataLength)
  {
    // Reads len bytes from addr into data, without protect bits, in chunks of at most 123, and
    // adds each reply count to DataLength[0]. Unlike SLE4428Cmd_Read9Bits, the reply length is not
    // checked: whatever escape reports is copied and counted, and the next chunk still starts
    // tmpLen bytes further on.
    byte[] cmd = new byte[11] ;
    int readLen, tmpAddr, tmpLen, offset,retCode = 0;
    int[] recvlen = new int[1];
    recvlen[0] = 0;
    DataLength[0] = 0 ;
    if( (DataLength == null) || (data == null) )
    { retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER); }
    else
    {
      for ( tmpAddr = addr, readLen = len ; readLen > 0 ; )
      {
        // 123以下にするためwhileでまとめ処理
        tmpLen = ( readLen > 123) ? 123 : readLen ;
        offset = (slotNumber == 0 ) ? 0 : 8;
        cmd[0] = 0x40;
        cmd[1] = (byte)(0x82 | offset);
        // Here there is one reply byte per card byte, so the expected length is tmpLen itself.
        cmd[2] = (byte)tmpLen;
        cmd[3] = (byte)(tmpLen >> 8);
        //Data Length
        cmd[4] = 0x00;
        cmd[5] = 0x00;
        //bBWI, wlevelparam
        cmd[6] = 0x03;
        cmd[7] = 0x00;
        // command code with address bits 8-9
        cmd[8] = (byte)((0x0e) + ((tmpAddr & 0x300)>>2)) ;
        cmd[9] = (byte)(tmpAddr & 0xff);
        cmd[10] = 0x00;

        // Reset for each chunk, because both the copy length and the DataLength total are taken
        // from it.
        recvlen[0] = 0;
        // Each chunk is received into its own buffer, then copied to its place in data.
        byte[] recvbuf = new byte[tmpLen];
        retCode = escape( cmd, 0x0b,recvbuf, recvlen );
        // On failure, chunks read earlier stay in data and in DataLength.
        if (retCode != 0){ break; }
        // Copies into data at the chunk's offset from addr; for example, the third chunk of a long
        // read lands at index 246.
        System.arraycopy(recvbuf, 0, data, tmpAddr - addr, recvlen[0]);

        readLen -= tmpLen ;
        tmpAddr += tmpLen ;
        DataLength[0] += recvlen[0] ;
      }
    }
    return retCode;
  }

  /**************************************************************************
   * Command to verify PSC (Password Security Code) of 4428.
   **************************************************************************
   * firstPSC ：byte, 代表第1组PSC的值。
   * secondPSC ：byte 代表第2组PSC的值。
   * *errorCode ：接收检查PSC的错误结果码 (0 成功, 2 失败)。
   * return_value: 0 代表操作成功,操作失败则返回相应错误码
   **/
  public int SLE4428Cmd_VerifyPSCAndEraseErrorCounter(byte firstPSC,   byte secondPSC, int[] errorCode)
  {
    // Reads the error counter byte at 0x3FD, clears its lowest set bit, and writes it back before
    // any code is compared. It then verifies firstPSC and secondPSC and writes 0xFF to the counter
    // only if both pass. errorCode[0] stays 0 on success and is set to 2 on every failure after
    // the null check, alongside the nonzero return.
    int count;
    byte temp = 0 ;
    int dataLen[] = new int[1];
    dataLen[0] = 0;

    if( errorCode == null )
      return Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER); // bad parameter

    errorCode[0] = 0 ;
    byte dataBuf[] = new byte[1];
    byte tmpBuf[] =new byte[1];
    // read Error counter
    int retCode = SLE4428Cmd_Read9Bits( 0x3FD, 1, dataBuf, tmpBuf, dataLen);
    if(retCode != 0)
    {
      errorCode[0] = 2 ;
      return retCode ;
    }
    temp = dataBuf[0] ;
    // find the first remaining attempt bit
    for(count = 0 ; count < 8 ; count++ )
    {
      if ((temp & (0x01  << count)) != 0x00 ) break;
    }

    // No set bit in the counter means no attempts remain, so nothing is written and no code is
    // sent.
    if( count == 8)
    {
      errorCode[0] = 2;
      return Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);     // 4428 Error count検証
    }
    else
    {
      // Clearing the lowest set bit uses up one attempt before comparing, so 0x07 becomes 0x06 and
      // 0x06 becomes 0x04.
      temp = (byte)(temp  & (~(0x01 << count)));
      retCode = SLE4428Cmd_WriteErrorCounter(temp); //update error counter
      if(retCode != 0)
      {
        errorCode[0] = 2;
        return retCode; // Write更新失敗
      }
    }

    // A rejected first code returns at once, so the counter keeps the attempt already used up.
    retCode = SLE4428Cmd_Verify1stPSC(firstPSC); // PSC1 検証
    if(retCode != 0)
    {
      errorCode[0] = 2;
      return retCode;
    }
    retCode = SLE4428Cmd_Verify2ndPSC(secondPSC); // PSC2 検証
    if(retCode != 0)
    {
      errorCode[0] = 2;
      return retCode;
    }
    //error counter erase
    retCode = SLE4428Cmd_WriteEraseWithoutPB(0x3FD, (byte)0xFF);
    if(retCode != 0)
    {
      errorCode[0] = 2;
      return retCode; // Write更新失敗
    }

    return retCode;
  }

  /*****************************************************************
   * Command to write the error counter of 4428
   ****************************************************************
   *
   */
  public int SLE4428Cmd_WriteErrorCounter(byte data)
  {
    // Writes data to the error counter with base command code 0x32 and low address byte 0xFD. The
    // high bits come from 0x3FE & 0x300, which shifts to 0xC0, so cmd[8] = 0xF2. Success needs a
    // one-byte reply of at least 0x04 here, not 0x5A as in the main-memory writes.
    int retCode = 0;
    int offset = 0;
    int[] recvlen = new int[1];
    recvlen[0] = 0;
    byte[] cmd = new byte[11] ;
    byte[] recvbuf=new byte[1] ;

    offset = (slotNumber == 0 ) ? 0 : 8;
    cmd[0] = 0x40;
    cmd[1] = (byte)(0x82 | offset);
    cmd[2] = (byte)(0x01);
    cmd[3] =0x00;
    //Data Length
    cmd[4] = 0x00;
    cmd[5] = 0x01;
    //bBWI, wlevelparam
    cmd[6] = 0x03;
    cmd[7] = 0x00;
    // command code with address bits 8-9
    cmd[8] =(byte)( 0x32 + ((0x3FE & 0x300)>>2) );
    cmd[9] = (byte)(0xfd);
    cmd[10] = data;

    retCode = escape( cmd, 0x0b, recvbuf, recvlen );
    if(retCode == 0)
    {
      Debug.recErrString((byte)5, Debug._LINE_(),recvlen[0]);
      if(retCode == 0 )
      {
        if(recvlen[0] == 0x01)
        {
          Debug.recErrString((byte)5, Debug._LINE_(),recvbuf[0]&0xff);
          if( (recvbuf[0] & 0xff) < 0x04 )
            retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }else retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
      }
    }
    return retCode;
  }

  /********************************************************
   * Command to verify the 1st PSC (Password Security Code) of the SLE4428
   ********************************************************
   *
   */
  public int SLE4428Cmd_Verify1stPSC( byte psc)
  {
   // Sends psc with command byte 0xCD and low address byte 0xFE. It passes only when the single
   // reply byte equals 0x02; any other value or reply length gives READER_INVALID_PARAMETER.
   int retCode = 0;
   int offset = 0;
   int[] recvlen = new int[1];
   recvlen[0] = 0;
   byte[] cmd = new byte[11] ;
   byte[] recvbuf =new byte[1];

   offset = ( slotNumber == 0 ) ? 0 : 8 ;

   cmd[0] = 0x40;
   cmd[1] = (byte)(0x82 | offset );
   cmd[2] = (byte)(0x01);
   cmd[3] =0x00;
   //Data Length
   cmd[4] = 0x00;
   cmd[5] = 0x01;
   //bBWI, wlevelparam
   cmd[6] = 0x03;
   cmd[7] = 0x00;
   cmd[8] = (byte)(0xCD);
   cmd[9] = (byte)(0xfe);
   cmd[10] = psc;

   retCode = escape( cmd, 0x0b, recvbuf, recvlen );

   if(retCode == 0)
   {
      Debug.recErrString((byte)5, Debug._LINE_(),recvlen[0]);
      if(retCode == 0 )
      {
        if(recvlen[0] == 0x01)
        {
          Debug.recErrString((byte)5, Debug._LINE_(),recvbuf[0]);
          if(recvbuf[0] != 0x02)
            retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }else retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
      }
    }
    return retCode;
  }


  /********************************************************
   * Command to verify the 2nd PSC (Password Security Code) of the SLE4428
   ********************************************************
   *
   */
  public int SLE4428Cmd_Verify2ndPSC(byte psc)
  {
    // Same as SLE4428Cmd_Verify1stPSC, except for the low address byte 0xFF.
    int retCode = 0;
    int[]recvlen;
    recvlen = new int[1];
    recvlen[0] = 0;
    int offset = 0;
    byte[] cmd = new byte[11] ;
    byte[]recvbuf =new byte[1];

    offset = (slotNumber == 0 ) ? 0 : 8;

    cmd[0] = 0x40;
    cmd[1] = (byte)(0x82 | offset);
    cmd[2] = (byte)(0x01);
    cmd[3] = 0x00 ;
    //Data Length
    cmd[4] = 0x00;
    cmd[5] = 0x01;
    //bBWI, wlevelparam
    cmd[6] = 0x03;
    cmd[7] = 0x00;
    cmd[8] = (byte)(0xCD);
    cmd[9] = (byte)(0xff);
    cmd[10] = psc;

    retCode = escape( cmd, 0x0b, recvbuf, recvlen );
    if(retCode == 0)
    {
      Debug.recErrString((byte)5, Debug._LINE_(),recvlen[0]);
      if(retCode == 0 )
      {
        if(recvlen[0] == 0x01)
        {
          Debug.recErrString((byte)5, Debug._LINE_(),recvbuf[0]);
          if(recvbuf[0] != 0x02)
            retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
        }else retCode = Debug.retCode((byte)5, Debug._LINE_(), SCError.READER_INVALID_PARAMETER);
      }
    }
    return retCode;
  }
}
