package webreferences;

import general.CoreAppInfo;

/**
 * The application's ICoreAppInfo module, loaded by name ("webreferences.ApplicationInfo") by
 * Registry and MobileSync. This application keeps the framework defaults of CoreAppInfo.
 */
public class ApplicationInfo extends CoreAppInfo {
}
