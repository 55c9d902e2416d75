package example;

import android_serialport_api.ICoreSerialPort;
import android_serialport_api.beSerialPort;

import java.util.ArrayList;

/**
 * The README's example of an app's serial-port module: one GPS receiver on a serial line, keeping
 * what it sends. Named in the app-info module's SERIALPORT_CLASS (pref "SerialPort_Class").
 */
public class GpsSerialModule implements ICoreSerialPort {

	/** The receiver's device file. */
	public static String Device = "/dev/ttyS1";

	/** What arrived, and the key of the port it came from. */
	public final StringBuffer Received = new StringBuffer();
	public volatile String From;

	@Override
	public ArrayList<beSerialPort> GetDevices() {
		beSerialPort gps = new beSerialPort();
		gps.SerialDevice = Device;
		gps.BaudRate = 9600;
		gps.Key = "GPS";
		ArrayList<beSerialPort> ports = new ArrayList<beSerialPort>();
		ports.add(gps);
		return ports;
	}

	@Override
	public void onDataReceived(byte[] readed, int datasize, String key) {
		From = key;
		Received.append(new String(readed, 0, datasize));
	}
}
