/*
 * Keeps one shared logger that writes to a LogSink only if DebugSwitch.enabled was set when it was
 * first built. Each of d, log and e checks the enabled flag and its own level bit, formats with
 * String.format, then writes the text with CRLF appended.
 */
package brisato.debug;

import brisato.ccid.DebugSwitch;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlDebug {

	// A singleton that holds the debug class instance.
	private static AlDebug instance = null;

	private boolean enabled = false;
	private int level = 0;
	private LogSink sink;


	public static synchronized AlDebug getInstance() {
		if (instance == null) {
			instance = new AlDebug();
		}
		return instance;
	}

	private AlDebug() {
		// The switch is read once, when the singleton is built, so changing it later does not
		// affect logging.
		if (DebugSwitch.enabled){
			enabled = true;
		}
		// 255 sets every bit, so d (bit 8), log (0x10) and e (1) all pass.
		level = 255;
		if (enabled) {
			sink = LogSink.create();
			
			Date now = new Date();
		    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
		    String date = formatter.format(now);

		    write("=================" + date + "=================" + "\n");

		}
	}

	// Logging functions

	public void d(String fmt, Object... args) {
		if (enabled && ((level & 8) != 0)) {
			write(String.format(fmt, args));
		}
	}

	public void log(String fmt, Object... args) {
		if (enabled && ((level & 0x10) != 0)) {
			write(String.format(fmt, args));
		}
	}

	public void e(String fmt, Object... args) {
		if (enabled && ((level & 1) != 0)) {
			String message = "XXXXXXXX " + String.format(fmt, args)
					+ " XXXXXXXXX" + "\n";
			write(message);
		}
	
	}

	/**
	 * sink is created only when enabled, and every caller checks enabled first, so sink is never
	 * null here.
	 */
	private void write(String message) {
		sink.write(message + "\r\n");
	}

}
