package general;

/**
 * One application setting kept in the Registry session. The fields mirror the Settings table.
 */
public class CoreAppSetting {
	public String SettingId;
	public String SettingValue;
	public String SettingValue1;
	public String GroupName;
	public boolean Uploaded;
}
