package webreferences;

import general.CoreAppInfo;

/**
 * The application's ICoreAppInfo module, loaded by name ("webreferences.ApplicationInfo") by
 * Registry and MobileSync. This application keeps the framework defaults of CoreAppInfo.
 */
public class ApplicationInfo extends CoreAppInfo {

	/**
	 * Registry loads the module once, when the application starts (later loads get the same
	 * instance), so the settings are applied here: the Registry, preferences,
	 * LocationService.Settings and SyncAgent get them before any screen or service runs.
	 */
	public ApplicationInfo() {
		ApplySettings();
	}
}
