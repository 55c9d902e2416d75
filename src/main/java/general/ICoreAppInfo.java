/*
 * Contract for an app-specific module that reports feature switches, class names to load, server
 * endpoints, a settable REST URL and tracking or sync state flags.
 */
package general;

public interface ICoreAppInfo extends ICoreModule{
	boolean EnabledSerialPort();
	boolean EnabledBluetooth();
	boolean EnabledPushNotifications();
	int GetApplicationID();
	String SerialPort_Class();
	String GetNFCDomain();
	String GetNamespace();
	String GetApplicationCommandClass();
	String GetWSUrl();
	String GetRestUrl();
	void SetRestUrl(String url);
	boolean UseIOIO();
	String GetDataBaseClass();
	boolean SyncStarted();
	boolean TrackingOnLogout();
	boolean TrackingStarted();
	boolean TrackingSave();
	String ServerIP();
	int ServerPort();
}
