/*
 * Stand-in for the JNI serial port driver android_serialport_api.SerialPort (its native library is
 * not on these machines): opens the device file once for reading and writing and gives its input
 * and output streams. Without the driver the line cannot be configured, so the baud rate and the
 * open flags are not applied; the device keeps the settings it already has.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private RandomAccessFile mFile;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// A device is opened, never created.
		if (!device.exists())
			throw new FileNotFoundException(device.getPath());

		mFile = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(mFile.getFD());
		mFileOutputStream = new FileOutputStream(mFile.getFD());
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFile.close();
		} catch (IOException ignored) {
		}
	}
}
