package general;

/**
 * An action done on the device that the server must learn of (for example a logout), saved in the
 * MobileActions table and uploaded by sync.
 */
public class beMobileAction {
	public String GUID;
	public int AppID;
	public int CompanyID;
	public int UserID;
	public String DeviceID;
	public int ActionID;
	public String JSONAction;
}
