package brisato.debug;

/**
 * Static Debug class.
 * 
 * 
 * 
 */

public final class Debug {

   /** TAG for basic debug logging. */
   public static final String TAG = "AlSmartCard";

   // message storage
   public static final int MESSAGE_COUNT = 40;
   /**
    * position is the next slot to fill in a 40-entry ring. When it wraps to 0, the oldest entries
    * are overwritten.
    */
   private static int position = 0;
   private static String[] messageList = new String[MESSAGE_COUNT];

   /**
    * Stores a message in a rotating buffer for retrieval by application.  Each
    * message includes a time stamp that can be used to verify that the
    * messages are read in a timely fashion.
    *
    * @param pRecord     the message to store
    */
   private static void record(String pRecord) {
      // nanoTime is a relative stamp, good only for ordering and spacing entries, not for
      // wall-clock time.
      String time = Long.toString(System.nanoTime());
      messageList[position] = time + ":" + pRecord;
      position++;
      if (position == MESSAGE_COUNT) {
         position = 0;
      }
   }

   /**
    * Create a log string out of a tag and location.
    *
    * @param mtag   
    * @param line    the line number of the log
    */
   public static void recErrString(final byte mtag, final int line) {
      record(Byte.toString(mtag) + "/" + Integer.toString(line));
   }

   /**
    * Dumps len bytes as two-digit uppercase hex separated by spaces, so {0x0A, 0xFF} gives "0A FF
    * ". len must not exceed data.length.
    */
   public static void recErrString(final byte mtag, final int line,
         final byte[] data, int len) {
      String str = "";
      String result = "";
      for (int i = 0; i < len; i++) {
         String s = Integer.toHexString(data[i] & 0xFF);
         if (s.length() == 1) {
            s = "0" + s;
         }
         // Each full row of 16 is flushed, and the next row begins with a newline.
         if (i % 16 == 0 && str != "") {
            result += str;
            str = "\n";
         }
         str += s.toUpperCase() + " ";
      }
      if (str != "") {
         result += str;
      }
      recErrString(mtag, line, result);
   }

   /**
    * Create a log string out of a tag, line, and int variable.
    *
    * @param mtag 
    * @param line    the line number of the log
    * @param msg1    variable in log string
    */
   public static void recErrString(final byte mtag, final int line,
         final int msg1) {
      recErrString(mtag, line, Integer.toString(msg1));
   }
   
   /**
    * The byte overloads print unsigned lowercase hex, while the int overloads print decimal.
    * (byte)0xB0 gives "b0", not 176.
    */
   public static void recErrString(final byte mtag, final int line,
         final byte msg1) {
      recErrString(mtag, line, Integer.toHexString(msg1&0xFF));
   }

   /**
    * Create a log string out of a tag, line, and string variable.
    *
    * @param mtag   
    * @param line    the line number of the log
    * @param msg1    variable in log string
    */
   public static void recErrString(final byte mtag, final int line,
         final String msg1) {
      // Every record ends up as "tag/line/msg".
      record(Byte.toString(mtag) + "/"
            + Integer.toString(line) + "/" + msg1);
   }

   /**
    * Create a log string out of a tag, line, and 2 int variables.
    *
    * @param mtag  
    * @param line    the line number of the log
    * @param msg1    first variable in log string
    * @param msg2    second variable in log string
    */
   public static void recErrString(final byte mtag, final int line,
         final int msg1, final int msg2) {
      recErrString(mtag, line, Integer.toString(msg1),
            Integer.toString(msg2));
   }
   
   public static void recErrString(final byte mtag, final int line,
         final byte msg1, final byte msg2) {
      recErrString(mtag, line, Integer.toHexString(msg1&0xFF),
            Integer.toHexString(msg2&0xFF));
   }

   /**
    * Create a log string out of a tag, line, and 2 string variables.
    *
    * @param mtag  
    * @param line    the line number of the log
    * @param msg1    first variable in log string
    * @param msg2    second variable in log string
    */
   public static void recErrString(final byte mtag, final int line,
         final String msg1, final String msg2) {
      recErrString(mtag, line, msg1 + "/" + msg2);
   }

   /**
    * Create a log string out of a tag, line, and 3 int variables.
    *
    * @param mtag  
    * @param line    the line number of the log
    * @param msg1    first variable in log string
    * @param msg2    second variable in log string
    * @param msg3    third variable in log string
    */
   public static void recErrString(final byte mtag, final int line,
         final int msg1, final int msg2, final int msg3) {
      recErrString(mtag, line, Integer.toString(msg1),
            Integer.toString(msg2), Integer.toString(msg3));
   }
   
   public static void recErrString(final byte mtag, final int line,
         final byte msg1, final byte msg2, final byte msg3) {
      recErrString(mtag, line, Integer.toHexString(msg1&0xFF),
            Integer.toHexString(msg2&0xFF),Integer.toHexString(msg3&0xFF));
   }

   /**
    * Create a log string out of a tag, line, and 3 string variables.
    *
    * @param mtag  
    * @param line    the line number of the log
    * @param msg1    first variable in log string
    * @param msg2    second variable in log string
    * @param msg3    third variable in log string
    */
   public static void recErrString(final byte mtag, final int line,
         final String msg1, final String msg2, final String msg3) {
      recErrString(mtag, line, msg1 + "/" + msg2 + "/" + msg3);
   }

   /**
    * Copies the non-null slots from index 0 upward, not from the oldest entry, and length[0]
    * counts them. A logList shorter than 40 receives only the first slots, and the rest are lost
    * when the ring is cleared and position reset.
    */
   protected static void takeMessages(final String[] logList, final int[] length) {
      int max = MESSAGE_COUNT;
      if (logList.length < max) {
         max = logList.length;
      }
      length[0] = 0;
      for (int i = 0; i < max; i++) {
         if (messageList[i] != null) {
            logList[i] = messageList[i];
            length[0]++;
         }
      }
      position = 0;
      for (int i = 0; i < MESSAGE_COUNT; i++) {
         messageList[i] = null;
      }
   }

   /**
    * Builds an error message prefixed with the caller's location.
    * @param format String with standard print formatting variables
    * @param args arguments to populate format
    */
   public static void e(String format, Object... args) {
	   new StringBuilder("[").append(callerLocation()).append("]:").append(String.format(format, args));
   }

   /**
    * Builds a warning message prefixed with the caller's location.
    * @param format String with standard print formatting variables
    * @param args arguments to populate format
    */
   public static void w(String format, Object... args) {
	   new StringBuilder("[").append(callerLocation()).append("]:").append(String.format(format, args));
   }

   /**
    * Builds an info message prefixed with the caller's location.
    * @param format String with standard print formatting variables
    * @param args arguments to populate format
    */
   public static void i(String format, Object... args) {
	   new StringBuilder("[").append(callerLocation()).append("]:").append(String.format(format, args));
   }

   /**
    * Builds a debug message prefixed with the caller's location.
    * @param format String with standard print formatting variables
    * @param args arguments to populate format
    */
   public static void d(String format, Object... args) {
	   new StringBuilder("[").append(callerLocation()).append("]:").append(String.format(format, args));
   }

	/**
	 * Returns the filename and line # where the logging method has been called.
	 *
	 * @return String
	 */
	private static String callerLocation() {
	    // Frame 0 is this method and frame 1 is e, w, i or d, so frame 2 is the code that logged.
	    // This holds only when callerLocation is called through one of those.
	    StackTraceElement[] trace = new Exception().getStackTrace();
	    StackTraceElement caller = trace[2];
	
	    StringBuffer sb = new StringBuffer();
	
	    sb.append("[");
	    sb.append(caller.getFileName());
	    sb.append(" | ");
	    sb.append(caller.getLineNumber());
	    sb.append(" ] ");
	
	    return sb.toString();
	}
	
	/**
	 * Returns the line # and method name of the caller's caller.
	 *
	 * @return String
	 */
	public static String getLineMethod()
	{
		// Frame 1 is the method that called getLineMethod; frame 2 is its caller.
		StackTraceElement[] trace = new Exception().getStackTrace();
		StackTraceElement caller = trace[2];
		
	    StringBuffer sb = new StringBuffer();
	
	    sb.append("[");
	    sb.append(caller.getLineNumber());
	    sb.append(" | ");
	    sb.append(caller.getMethodName());
	    sb.append("]");
	
		return sb.toString();
	}
	
	/**
	 * Returns the name of the file of the caller's caller.
	 *
	 * @return String
	 */
	public static String _FILE_()
	{
		return (new Exception()).getStackTrace()[2].getFileName();
	}

	/**
	 * Returns the name of the method where this method has been called.
	 *
	 * @return String
	 */
	public static String _FUNC_()
	{
		return (new Exception()).getStackTrace()[1].getMethodName();
	}

	/**
	 * Returns the line # where this method has been called.
	 *
	 * @return int
	 */
	public static int _LINE_()
	{
		// Frame 1 is the direct caller, so Debug._LINE_() reports the line where it is written.
		return (new Exception()).getStackTrace()[1].getLineNumber();
	}

	// Packs module type (bits 24+), line (bits 12-23) and status into one code; success stays 0
	public static int retCode(final byte mtype, final int line, final int sc) {
		int rc;
		
		// Success stays 0 so that callers can test rc == 0 without unpacking.
		if (sc == 0) {
			rc = 0;
		} else {
			// Line is cut to 12 bits, so 4100 becomes 4. mtype 17, line 70 and sc 8 give
			// 0x11046008. sc above 0xFFF would overlap the line bits, and a negative mtype
			// sign-extends across the upper bits.
			rc = (mtype << 24) | ((line & 0x00000FFF) << 12) | sc;
		}
		return rc;
	}
}
