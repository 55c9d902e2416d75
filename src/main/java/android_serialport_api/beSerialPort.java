package android_serialport_api;

/**
 * A serial port to open, as listed by an ICoreSerialPort module, and the connection opened on it.
 */
public class beSerialPort
{
	/** Connection opened by SerialPortService */
	public SerialPortCom Instance;
	/** Device file, for example "/dev/ttyS1" */
	public String SerialDevice;
	public int BaudRate;
	/** Name that identifies the port to the module when data arrives */
	public String Key;
}
