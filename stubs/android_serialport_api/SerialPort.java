// Stand-in for the serial port library, a receipt printer on the port: what is written (ESC/POS, GBK text) is appended as text lines to stub.printer.out; nothing is received.
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {
    private final Object lock = new Object();
    private boolean closed;

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            synchronized (lock) {
                while (!closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
            throw new IOException("port closed");
        }
    };

    private final OutputStream out = new OutputStream() {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private int skip; // parameter bytes of the command being received
        private int command; // ESC (0x1b) or GS (0x1d) just received

        @Override
        public void write(int b) throws IOException {
            b &= 0xff;
            if (skip > 0) {
                skip--;
            } else if (command != 0) {
                // GS O takes alignment and character spacing; the other commands one byte.
                skip = command == 0x1d && b == 0x4f ? 2 : 1;
                command = 0;
            } else if (b == 0x1b || b == 0x1d) {
                command = b;
            } else if (b == 0x0a) {
                line.write('\n');
                try (FileOutputStream file = new FileOutputStream(
                        System.getProperty("stub.printer.out", "target/printer-out.txt"), true)) {
                    file.write(new String(line.toByteArray(), "GBK").getBytes("UTF-8"));
                }
                line.reset();
            } else {
                line.write(b);
            }
        }
    };

    /**
     * The device, baud rate and flags are ignored here. The library's constructor opens the device
     * and throws when it cannot.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }
}
