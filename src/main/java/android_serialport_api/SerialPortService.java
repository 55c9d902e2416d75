/*
 * Keeps one table of serial ports, keyed by each device's Key, behind a shared instance created on
 * first use. StartCommunication reads a module class name from the default shared preferences
 * under SerialPort_Class, gets that module from Registry, and opens a SerialPortCom for each
 * device the module lists. GetSerial looks a port up by key, and CloseCommunication closes every
 * stored port.
 */
package android_serialport_api;

import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.ICoreModule;
import general.Registry;

import java.util.ArrayList;
import java.util.Hashtable;

public class SerialPortService
{	
	public ICoreSerialPort coreSerialPort = null;
	private Hashtable<String, Object> session;
	
	/************** INSTANCE ***************/
    private static SerialPortService serialService;
    public static SerialPortService GetInstance()    { if (SerialPortService.serialService == null) SerialPortService.serialService = new SerialPortService(); return SerialPortService.serialService;    }
    /***************************************/
    public SerialPortService()
    {
    	// Capacity 10 and load factor 0.3 give a threshold of 3, so the table grows when a fourth
    	// entry is added.
    	session = new Hashtable<String, Object>(10, 0.3f);
    }    
    
	public void StartCommunication(){
		try {
			
			//Get the clients module interface
			Registry r = Registry.GetInstance();
			String serialPortClass = PreferenceManager.getDefaultSharedPreferences(r).getString("SerialPort_Class", "");
			// An empty setting leaves every port closed.
			if(!serialPortClass.equals(""))
			{
				ICoreModule mod = r.GetModule(serialPortClass);	    		
				// A module that is not an ICoreSerialPort throws here; the outer catch reports it
				// and no port opens.
				coreSerialPort = (ICoreSerialPort)mod;
				
				ArrayList<beSerialPort> devices = coreSerialPort.GetDevices();
				if(devices != null){
					for(beSerialPort serialPort: devices){
						// A Key whose port an earlier start opened keeps that port and its one reader.
						SerialPortCom open = GetSerial(serialPort.Key);
						if(open != null && open.mOutputStream != null) continue;
						try {
							serialPort.Instance = new SerialPortCom(coreSerialPort, serialPort.SerialDevice, serialPort.BaudRate, serialPort.Key);
							serialPort.Instance.StartSerialPort();
							// Stored even if opening failed inside StartSerialPort; a later start
							// opens it again.
							session.put(serialPort.Key, serialPort);
						} catch (Exception ex) {
							// A failure for one device is printed and the loop goes on with the
							// next.
							ex.printStackTrace();
						}						
					}
				}
			}									
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "StartCommunication");
		}
    }	
	
	public SerialPortCom GetSerial(String key)
    {
    	if((session != null) && session.containsKey(key))
    		return ((beSerialPort)session.get(key)).Instance;    	
    	return null;
    }
	
	public void CloseCommunication(){
		try {								
			if(session != null){
				// Entries stay in the table after closing, so GetSerial still returns them.
				for(String key: session.keySet()){
					beSerialPort serialPort = (beSerialPort)session.get(key);
					if(serialPort.Instance != null)
						serialPort.Instance.CloseSerialPort();
				}				
			}						
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "CloseCommunication");
		}	    	
    }	
}
