/*
 * Opens one serial device and reads it on a background thread. Each chunk of up to 64 bytes goes,
 * with this port's key, to the ICoreSerialPort given at construction, or to onDataReceived when
 * that is null. StartSerialPort opens the port and starts the reader. CloseSerialPort closes the
 * port and clears it, so a later start opens it again.
 */
package android_serialport_api;

import android.util.Log;

import exceptions.ExceptionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortCom
{
	private static final String TAG = "SerialPort";
	private SerialPort mSerialPort = null;
	public OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread = null;
	
	private ICoreSerialPort coreSerialPort = null;
	private String serialDevice;
	private int baudRate = -1;
	private String serialKey = "";
	
	public SerialPortCom(ICoreSerialPort cls,String device, int baudrate, String Key){
		this.serialDevice = device;
		this.baudRate = baudrate;
		this.serialKey = Key;
		this.coreSerialPort = cls;
	}
	
	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			while(!isInterrupted()) {
				int size;
				try {
					// A new buffer each pass, so a receiver may keep the array it was handed.
					byte[] buffer = new byte[64];
					if (mInputStream == null) return;
					// Blocks until bytes arrive; the loop ends on interrupt, a null stream or an
					// IOException.
					size = mInputStream.read(buffer);
					if (size > 0) {
						if(coreSerialPort == null)
							onDataReceived(buffer, size);
						else
							coreSerialPort.onDataReceived(buffer, size, serialKey);					
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	public void StartSerialPort(){
		try {        						
			mSerialPort = GetSerialPort();			
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();

			/* Create a receiving thread */
			mReadThread = new ReadThread();
			mReadThread.start();
			
		} catch (Exception exc) {
			// The error is reported and the call returns normally; SerialPortService checks
			// mOutputStream to see whether opening worked.
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "StartSerialPort");
		}
    }
	
	public void CloseSerialPort(){
		try {        						
			if (mSerialPort != null) {
				mSerialPort.close();
				mSerialPort = null;
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "CloseSerialPort");
		}
		
    }
	
	//Override if necessary.
	protected void onDataReceived(final byte[] buffer, final int size) {        	 	
    	try { 
	    	// Decodes with the platform default charset.
	    	String resultString = new String(buffer, 0, size);
	    	Log.e(SerialPortCom.TAG, "onDataReceived: " + resultString);	    	
    	} catch (Exception e) {}
    }
	
	private SerialPort GetSerialPort() throws SecurityException, IOException, InvalidParameterException {
		/* Check parameters */
		if (mSerialPort == null) {			
			// An empty device path or the unset baud rate of -1 stops opening.
			if((serialDevice.length() == 0) || (baudRate == -1)) 
			{
				throw new InvalidParameterException();
			}			
			mSerialPort = new SerialPort(new File(serialDevice), baudRate,0);
		}
		return mSerialPort;
	}
}
