/*
 * Wraps one serial device. Opening starts a daemon thread that reads up to 64 bytes at a time and
 * hands each chunk to the registered listener, while writes go to the port's output stream and are
 * flushed. The helper methods delegate to a single Port, whose open, close and write are
 * synchronized on it so they do not interleave.
 */
package com.pridavan.android_verify_app.printer.v2;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口:打开、写入,收到的数据交 SerialPortDataReceived
 */
public class SerialPortHelper {

	public Port mSerialPort = new Port();

	public boolean OpenSerialPort(String device, int baudrate) {
		return mSerialPort.open(device, baudrate);
	}

	public boolean CloseSerialPort() {
		return mSerialPort.close();
	}

	public boolean Write(byte[] data) {
		return mSerialPort.write(data);
	}

	/** 打开的串口与它的读线程 */
	public static class Port {
		private SerialPort serialPort;
		private OutputStream output;
		private SerialPortDataReceived listener;
		private Thread readThread;

		public void setOnserialportDataReceived(SerialPortDataReceived listener) {
			this.listener = listener;
		}

		synchronized boolean open(String device, int baudrate) {
			// Opening an already open port reports success and keeps the first device and baud
			// rate.
			if (serialPort != null) {
				return true;
			}
			try {
				serialPort = new SerialPort(new File(device), baudrate, 0);
			} catch (SecurityException | IOException e) {
				e.printStackTrace();
				return false;
			}
			output = serialPort.getOutputStream();
			final InputStream input = serialPort.getInputStream();
			readThread = new Thread() {
				@Override
				public void run() {
					byte[] buffer = new byte[64];
					while (!isInterrupted()) {
						try {
							int size = input.read(buffer);
							if (size < 0) {
								return;
							}
							// The same buffer is reused for every read, so a listener must copy
							// the bytes it keeps; size tells how many are valid.
							if (size > 0 && listener != null) {
								listener.onDataReceivedListener(buffer, size);
							}
						} catch (IOException e) {
							return;
						}
					}
				}
			};
			readThread.setDaemon(true);
			readThread.start();
			return true;
		}

		synchronized boolean close() {
			if (serialPort == null) {
				return true;
			}
			// The reader ends on interrupt, on end of stream, or when a read throws after the port
			// is closed.
			readThread.interrupt();
			serialPort.close();
			serialPort = null;
			output = null;
			return true;
		}

		synchronized boolean write(byte[] data) {
			if (output == null) {
				return false;
			}
			try {
				output.write(data);
				output.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
