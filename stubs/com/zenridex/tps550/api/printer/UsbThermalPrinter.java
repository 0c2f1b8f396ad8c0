// Stand-in for the terminal SDK's USB thermal printer: appends what it prints to the file named by stub.printer.out.
package com.zenridex.tps550.api.printer;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class UsbThermalPrinter {
    private final StringBuilder text = new StringBuilder();

    public UsbThermalPrinter(Context context) {
    }

    public void start(int mode) {
        text.setLength(0);
    }

    public void reset() {
        text.setLength(0);
    }

    // Alignment, indent, line space, font size and gray change how the dots look, not the text printed.
    public void setAlgin(int align) {
    }

    public void setLeftIndent(int indent) {
    }

    public void setLineSpace(int space) {
    }

    public void setFontSize(int size) {
    }

    public void enlargeFontSize(int width, int height) {
    }

    public void setGray(int gray) {
    }

    public void addString(String content) {
        text.append(content).append('\n');
    }

    public void printString() throws NoPaperException {
        String path = System.getProperty("stub.printer.out", "target/printer-out.txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8")) {
            out.write(text.toString());
        } catch (IOException e) {
            throw new NoPaperException();
        }
        text.setLength(0);
    }

    // Feeds blank paper: nothing is printed.
    public void walkPaper(int lines) {
    }

    public void stop() {
        text.setLength(0);
    }
}
