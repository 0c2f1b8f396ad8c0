// Stand-in for the Landi EPT SDK's printer: appends each printed line (UTF-8) to the file named by stub.printer.out.
package com.landicorp.android.eptapi.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {

    public static final int ERROR_NONE = 0x00;
    public static final int ERROR_HARDERR = 0xF2;

    private static final Printer INSTANCE = new Printer();

    private final StringBuilder page = new StringBuilder();

    public static Printer getInstance() {
        return INSTANCE;
    }

    public synchronized void printText(String text) {
        page.append(text);
    }

    public synchronized void feedLine(int lines) {
        for (int i = 0; i < lines; i++) {
            page.append('\n');
        }
    }

    /** Prints what was put on the page and clears it; returns an ERROR_ code. */
    public synchronized int start() {
        String text = page.toString();
        page.setLength(0);
        File out = new File(System.getProperty("stub.printer.out", "target/printer-out.txt"));
        if (out.getAbsoluteFile().getParentFile() != null) {
            out.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out, true)) {
            os.write((text.endsWith("\n") || text.isEmpty() ? text : text + "\n").getBytes(StandardCharsets.UTF_8));
            return ERROR_NONE;
        } catch (IOException e) {
            return ERROR_HARDERR;
        }
    }
}
