/*
 * Module contract: list serial devices to open and receive their bytes.
 */
package android_serialport_api;

import general.ICoreModule;

import java.util.ArrayList;

public interface ICoreSerialPort extends ICoreModule
{
	ArrayList<beSerialPort> GetDevices();
	void onDataReceived(byte[] readed, int datasize, String key);
}
