/*
 * Runs as the Android Application object and serves as a process-wide registry. onCreate stores
 * the instance in a static field that GetInstance returns, loads the ICoreAppInfo module by
 * reflection, and restores saved login values from default shared preferences into an in-memory
 * Hashtable session. Activities call InitializeApp or LoggedIn, which read that session and the
 * coreAppInfo flags to start the GPS, sync, IOIO, serial, Bluetooth and push-notification parts,
 * but only once PERMISSIONS_GRANTED is true. Identity values such as UserID, CompanyID, Token,
 * DeviceID and UnitID are kept both in preferences and in the session, and the setters write to
 * both. Logout records a logout action, stops services and clears both copies. The class also
 * holds wake locks, repeating service alarms, measured network speeds, and a lazily built S3
 * client and transfer utility.
 */
package general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import android_serialport_api.SerialPortService;

import bluetooth.BluetoothAgent;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import gps.LocationService;

import ioio.IOIOAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import log.LogPublisher;

import org.json.JSONObject;

import synchronization.SyncAgent;
import synchronization.brSync;

import tracking.solutions.framework.R;

/**
 * GetInstance returns null until onCreate has run, so nothing that runs earlier, attachBaseContext
 * included, can reach the registry through it.
 */
public class Registry extends MultiDexApplication {

    /**
     * Assigned once in onCreate and never cleared afterwards. Static callers such as
     * RegisterToPushNotifications' worker thread and onRequestPermissionsResult go through it.
     */
    private static Registry registry;
    /**
     * Attributes, modules keyed by class path, and CoreAppSetting objects keyed by setting id all
     * share this one table. A setting or module key that equals an attribute name therefore
     * replaces that attribute. Hashtable rejects null keys and null values, which is why
     * SetAttribute removes a key instead of storing null.
     */
    private Hashtable<Object, Object> session;
    /**
     * Null until InitializeApp builds it. Once set, it always ends with a slash, so callers can
     * append a file name directly.
     */
    public static String TEMP_FOLDER;
    private DeviceInfo deviceInfo;
    /**
     * 128 bytes are 1024 bits, so multiplying a byte rate by 1/128 gives kilobits on a base-1024
     * scale. For example, 2560 B/s becomes 20 Kbps.
     */
    private static final double BYTE_TO_KILOBIT = 1.0 / 128;
    private static final double KILOBIT_TO_MEGABIT = 1.0 / 1024;
    /**
     * Byte count a transfer must exceed before calculateInfoNetwork accepts it as a speed sample.
     * A sample of exactly 300 bytes is still ignored.
     */
    private static final int UPDATE_THRESHOLD = 300;

    /**
     * Stays null if the class named by APPLICATION_INFO_CLASS cannot be loaded or does not
     * implement ICoreModule. Every later call through it then throws and lands in that method's
     * catch block.
     */
    public ICoreAppInfo coreAppInfo = null;
    /**
     * Written by RequestUserPermissions and onRequestPermissionsResult. InitializeApp starts
     * services only while it is true.
     */
    public boolean PERMISSIONS_GRANTED = false;
    public static final String APPLICATION_USER = "user";
    /**
     * Both static fields are created on first use by getTransferUtility and getS3Client and are
     * then shared for the life of the process.
     */
    private static TransferUtility transferUtility;
    private static AmazonS3Client s3Client;

    /**
     * With capacity 10 and load factor 0.3, the table rehashes once it reaches 10 × 0.3 = 3
     * entries, and again at each new threshold as it grows.
     */
    public Registry() {
        try {
            session = new Hashtable<Object, Object>(10, 0.3f);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "Registry");
        }
    }

    /**
     * Loaded by GetModule during onCreate. The named class needs a public no-argument constructor
     * and must implement ICoreAppInfo, or the cast in onCreate fails.
     */
    public static final String APPLICATION_INFO_CLASS = "webreferences.ApplicationInfo";

    public static Registry GetInstance() {
        return registry;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // registry is assigned before the module is built, so GetInstance already returns this
        // instance while that step runs.
        try {
            super.onCreate();
            registry = this;

            this.coreAppInfo = (ICoreAppInfo) GetModule(APPLICATION_INFO_CLASS);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Session values are restored only when a device id was saved earlier. DriverID is not
            // restored here; InitializeAttributes loads it later.
            if (sp.contains("DeviceID")) {
                SetAttribute("DeviceID", sp.getString("DeviceID", ""));
                // This checks only whether the LoggedIn key exists, not whether it holds true.
                boolean loggedIn = sp.contains("LoggedIn");
                if (loggedIn) {
                    int companyID = sp.getInt("CompanyID", -1);
                    int userID = sp.getInt("UserID", -1);

                    // A stored login counts only when both ids are real. Otherwise the LoggedIn
                    // key is dropped, so the next start treats the user as logged out.
                    if (companyID != -1 && userID != -1) {
                        SetAttribute("UserID", userID);
                        SetAttribute("Token", sp.getString("Token", ""));
                        SetAttribute("CompanyID", companyID);
                    } else {
                        sp.edit().remove("LoggedIn").apply();
                    }
                }
            }

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onLowMemory");
        }
    }

    @Override
    public void onTerminate() {
        try {
            // Notifications are cancelled and the serial port is closed inside the try block.
            // super.onTerminate sits outside it, so it still runs if either step throws.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

            SerialPortService serial = SerialPortService.GetInstance();
            serial.CloseCommunication();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onTerminate");
        }
        super.onTerminate();
    }

    /**
     * Reloads every identity attribute from preferences and also replaces CurrentContext with the
     * given context. It returns true only when the LoggedIn preference is true and UserID is not
     * -1.
     */
    public boolean isAuthenticated(Context currentContext) {
        boolean result = false;
        try {
            String deviceID = GetDeviceID();
            result = InitializeAttributes(deviceID, currentContext);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "isAuthenticated");
        }
        return result;
    }

    /**
     * Startup sequence: create the storage folder, open and close a database connection, load
     * attributes, check permissions, then start tracking, sync, push, IOIO, serial and Bluetooth
     * according to coreAppInfo flags. It is safe to call more than once, since sync and Bluetooth
     * start only when no instance exists.
     */
    public void InitializeApp(Context currentContext) {
        try {

            // Builds a path under external storage. For example, if application_dir resolves to
            // "app", the result is "<external storage>/app/". A folder that cannot be created is
            // only published, and startup continues.
            TEMP_FOLDER = Environment.getExternalStorageDirectory() + "/" + currentContext.getString(R.string.application_dir) + "/";
            try {
                File tempdir = new File(TEMP_FOLDER);
                if (!tempdir.exists()) {
                    tempdir.mkdirs();
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "InitializeDirectories");
            }
            try {
                // Opens one connection and closes it again at startup. A failure here only prints
                // a stack trace and does not stop the rest of InitializeApp.
                ConnectionManager conn = new ConnectionManager();
                conn.GetConnection();
                conn.CloseConnection();
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            String deviceID = GetDeviceID();
            // Attributes are loaded before the permission check, so the session is filled even
            // when startup pauses for permissions.
            boolean loggedIn = InitializeAttributes(deviceID, currentContext);
            // On API 23 or later with permissions missing, this only asks for them and leaves
            // PERMISSIONS_GRANTED false, so nothing below runs yet. onRequestPermissionsResult
            // calls InitializeApp again once everything is granted.
            RequestUserPermissions(currentContext);
            if(PERMISSIONS_GRANTED) {
                EvaluateTrackingAgent(loggedIn);

                // The sync service is started only when no SyncAgent instance exists yet. It
                // receives the default sync flag and the login state found above.
                SyncAgent syncAgent = SyncAgent.GetInstance();
                if (syncAgent == null) {
                    StartSyncService(LocationService.Settings.Default_Sync_Started, loggedIn);
                }

                // Push registration needs a non-empty device id and the push flag from
                // coreAppInfo.
                if (!deviceID.equals("") && this.coreAppInfo.EnabledPushNotifications())
                    RegisterToPushNotifications();

                if (this.coreAppInfo.UseIOIO()) {
                    StartIOIOService();
                }

                if (this.coreAppInfo.EnabledSerialPort()) {
                    SerialPortService sport = SerialPortService.GetInstance();
                    sport.StartCommunication();
                }

                if (this.coreAppInfo.EnabledBluetooth()) {
                    BluetoothAgent btAgent = BluetoothAgent.GetInstance();
                    if (btAgent == null) {
                        StartBluetoothService();
                    }
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "InitializeApp");
        }
    }

    /**
     * Copies each stored identity value into the session, using -1 for missing integers and "" for
     * missing strings. It returns true only when LoggedIn is true and UserID is set. Failures are
     * published, and the method returns whatever was decided before the error, which is false if
     * the error came first.
     */
    public boolean InitializeAttributes(String deviceID, Context currentContext) {
        boolean loggedIn = false;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            // CurrentContext is what appInstalledOrNot, isConnectedToWifi and ShowToast later read
            // back from the session.
            SetAttribute("CurrentContext", currentContext);
            SetAttribute("DeviceID", deviceID);
            int userID = sp.getInt("UserID", -1);
            SetAttribute("UserID", userID);
            SetAttribute("CompanyID", sp.getInt("CompanyID", -1));
            SetAttribute("DriverID", sp.getInt("DriverID", -1));
            SetAttribute("Token", sp.getString("Token", ""));
            SetAttribute("UnitID", sp.getString("UnitID", ""));

            // Example: LoggedIn is true but no UserID was saved, so userID is -1 and the result
            // stays false.
            if(sp.getBoolean("LoggedIn", false) && userID != -1) {
                loggedIn = true;
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "InitializeAttributes", false);
        }
        return loggedIn;
    }

    /**
     * Persists the new login, reruns InitializeApp with it, and then makes sure the sync service
     * runs. An existing SyncAgent starts its data and UDP services according to the SyncStarted
     * and TrackingSave flags. If there is none, a new sync service is started with loggedIn set to
     * true.
     */
    public void LoggedIn(int userID, int companyID, int driverID, String userToken, Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("UserID", userID);
            editor.putInt("DriverID", driverID);
            editor.putInt("CompanyID", companyID);
            editor.putString("Token", userToken);
            editor.putBoolean("LoggedIn", true);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once. The InitializeAttributes call inside InitializeApp therefore already sees
            // these values.
            editor.apply();

            InitializeApp(context);

            SyncAgent syncAgent = SyncAgent.GetInstance();
            if(syncAgent != null) {
                if(this.coreAppInfo.SyncStarted()) {
                    syncAgent.StartService_Data();
                }
                if(this.coreAppInfo.TrackingSave()) {
                    syncAgent.StartService_UDP();
                }
            } else {
                StartSyncService(this.coreAppInfo.SyncStarted(), true);
            }

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getName(), "LoggedIn");
        }
    }

    /**
     * Registers only when Google Play services report SUCCESS. A token is fetched once and cached
     * under GCMToken. Later runs send the cached token to the server again instead of registering
     * a second time.
     */
    private void RegisterToPushNotifications() {
        try {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                if (!sp.contains("GCMToken")) {
                    // GoogleCloudMessaging.register makes a blocking network call, so it runs on a
                    // separate thread rather than the caller's.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Registry r = Registry.GetInstance();
                                GoogleCloudMessaging gcmObj = GoogleCloudMessaging.getInstance(r);
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(r);
                                // The sender id comes from the google_project_id string resource.
                                String GCMToken = gcmObj.register(getString(R.string.google_project_id));
                                SharedPreferences.Editor editor = sp.edit();
                                // Cached before it is sent, so if sending fails, the next start
                                // skips registration and resends this stored token.
                                editor.putString("GCMToken", GCMToken);
                                editor.apply();

                                brSync obSync = new brSync();
                                obSync.RegisterToPushNotification(GCMToken);
                            } catch (Exception exc) {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "RegisterToPushNotifications.Runnable");
                            }
                        }
                    }).start();
                } else {
                    brSync obSync = new brSync();
                    obSync.RegisterToPushNotification(sp.getString("GCMToken", ""));
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, Registry.this.getClass().getSimpleName(), "RegisterToPushNotifications");
        }
    }

    /**
     * Decides TrackingOn and then starts or stops location work. With a real UserID and a login,
     * the TrackingStarted flag from coreAppInfo decides. Otherwise TrackingOnLogout decides.
     */
    public void EvaluateTrackingAgent(boolean loggedIn) {
        try {
            if (this.GetAttributeAsInt("UserID") != -1 && loggedIn) {
                LocationService.Settings.TrackingOn = this.coreAppInfo.TrackingStarted();
            } else {
                LocationService.Settings.TrackingOn = LocationService.Settings.TrackingOnLogout;
            }

            if (LocationService.Settings.TrackingOn) {
                // With tracking off, a running LocationService has its GPS and accelerometer
                // stopped. When no instance exists, the service is still started, with TrackingOn
                // already false.
                StartGPSService();
            } else {
                LocationService gpsAgent = LocationService.GetInstance();
                if(gpsAgent != null) {
                    gpsAgent.stopGPS();
                    gpsAgent.stopAccelerometer();
                } else {
                    StartGPSService();
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getName(), "EvaluateTrackingAgent");
        }
    }

    /**
     * A null value removes the key and stores nothing. Any other value replaces the existing
     * entry. A null key makes the Hashtable throw, and that exception is only published.
     */
    public void SetAttribute(Object key, Object _value) {
        try {
            if (this.session.containsKey(key)) {
                this.session.remove(key);
                if (_value != null) {
                    this.session.put(key, _value);
                }
            } else {
                if (_value != null) {
                    this.session.put(key, _value);
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetAttribute");
        }
    }

    public void RemoveAttribute(Object key) {
        try {
            if (this.session.containsKey(key)) {
                this.session.remove(key);
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "RemoveAttribute");
        }
    }

    /**
     * Returns null both for a missing key and when a lookup fails.
     */
    public Object GetAttribute(Object key) {
        Object valueAttrib = null;
        try {
            if (this.session.containsKey(key)) {
                valueAttrib = this.session.get(key);
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetAttribute");
        }
        return valueAttrib;
    }

    /**
     * Returns the stored value's toString, or "" when the key is missing. For example, an Integer
     * 42 comes back as "42".
     */
    public String GetAttributeAsString(Object key) {
        String valueAttrib = "";
        try {
            if (this.session.containsKey(key)) {
                valueAttrib = this.session.get(key).toString();
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetAttributeAsString");
        }
        return valueAttrib;
    }

    /**
     * Parses the stored value's text. It returns -1 for a missing key, and also when parsing
     * fails, in which case the NumberFormatException is published. Example: "17" gives 17, and
     * "abc" gives -1. A real stored -1 therefore cannot be told apart from a missing key.
     */
    public int GetAttributeAsInt(Object key) {
        int result = -1;

        try {
            if (this.session.containsKey(key)) {
                result = Integer.parseInt(this.session.get(key).toString());
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetAttributeAsInt");
        }
        return result;
    }

    /**
     * Same scheme as GetAttributeAsInt, with -1.0 for a missing or unparsable value. Example: the
     * stored text "3.5" gives 3.5.
     */
    public double GetAttributeAsDouble(Object key) {
        double result = -1;

        try {
            if (this.session.containsKey(key)) {
                result = Double.parseDouble(this.session.get(key).toString());
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetAttributeAsDouble");
        }
        return result;
    }

    /**
     * Returns true only when the stored text is "true" in any letter case. A missing key or any
     * other text gives false.
     */
    public boolean GetAttributeAsBoolean(Object key) {
        boolean result = false;

        try {
            if (this.session.containsKey(key)) {
                result = Boolean.parseBoolean(this.session.get(key).toString());
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetAttributeAsBoolean");
        }
        return result;
    }

    /**
     * Checks the session first, then preferences. A non-empty stored id is copied into the session
     * so later calls skip preferences. The result is "" when none exists, and null only if an
     * exception occurs before the first assignment.
     */
    public String GetDeviceID() {
        String deviceID = null;
        try {
            deviceID = GetAttributeAsString("DeviceID");
            if (deviceID.equals("")) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                if (pref.contains("DeviceID")) {
                    deviceID = pref.getString("DeviceID", "");
                    if (!deviceID.equals("")) {
                        SetAttribute("DeviceID", deviceID);
                    }
                } else {
                    deviceID = "";
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetDeviceID");
        }
        return deviceID;
    }

    /**
     * Writes the id to preferences, to the session, and to a running SyncAgent, so all three agree
     * without a restart.
     */
    public void SetDeviceID(String deviceID) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("DeviceID", deviceID);
            editor.apply();
            SetAttribute("DeviceID", deviceID);
            SyncAgent syncAgent = SyncAgent.GetInstance();
            if(syncAgent != null) {
                syncAgent.DeviceID = deviceID;
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetDeviceID");
        }
    }

    /**
     * Writes the unit id to both preferences and the session. InitializeAttributes reloads it from
     * preferences on the next start.
     */
    public void SetUnitID(String unitID) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("UnitID", unitID);
            editor.apply();
            SetAttribute("UnitID", unitID);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetUnitID");
        }
    }

    /**
     * Computes an id once and saves it under UniqueDID, so later calls return the same value.
     * Unlike most methods here, errors go to PublishThrow, and the method declares throws
     * Exception.
     */
    public String GetUniqueDID() throws Exception {
        String deviceID = null;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            if (pref.contains("UniqueDID")) {
                deviceID = pref.getString("UniqueDID", "");
            } else {
                // Devices from this one manufacturer use the hardware serial directly and skip
                // every other source.
                if(Build.MANUFACTURER.equals("Mitavik")) {
                    deviceID = Build.SERIAL;
                } else {
                    String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    try {
                        if (!"9774d56d682e549c".equals(androidID)) {
                            // Unless ANDROID_ID equals the one fixed value, it is hashed into a
                            // name-based (MD5) UUID. The same ANDROID_ID therefore always gives
                            // the same id.
                            deviceID = UUID.nameUUIDFromBytes(androidID.getBytes("utf8")).toString();
                        } else {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            deviceID = telephonyManager.getDeviceId();
                            if (deviceID != null) {
                                UUID.randomUUID();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // The UTF-8 encoding error is wrapped in a RuntimeException, which then
                        // reaches the outer catch and PublishThrow.
                        throw new RuntimeException(e);
                    }

                    // Falls back to the hardware serial when the telephony id is null, empty, or
                    // one of the two placeholder words checked here.
                    if (deviceID == null || deviceID.equals("") || deviceID.equals("unknown") || deviceID.equals("desconocido")) {
                        deviceID = Build.SERIAL;
                    }
                }

                // Hyphens are removed before saving. For example, a 36-character UUID string
                // becomes 32 hex characters.
                deviceID = deviceID.replace("-", "");
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("UniqueDID", deviceID);
                editor.apply();
            }
        } catch (Exception exc) {
            ExceptionManager.PublishThrow(exc, this.getClass().getSimpleName(), "GetUniqueDID");
        }
        return deviceID;
    }

    /**
     * Uses the CurrentContext session value. getPackageInfo throws when the package is not
     * installed, so the catch block both publishes that case and returns false. A missing context
     * also gives false.
     */
    public boolean appInstalledOrNot(String uri) {
        boolean app_installed = false;
        try {
            Context context = (Context) registry.GetAttribute("CurrentContext");
            context.getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "appInstalledOrNot");
        }
        return app_installed;
    }

    /**
     * CONNECTING counts as connected. If no Wi-Fi info is available, the exception is caught and
     * the result is false.
     */
    public boolean isConnectedToWifi() {
        try {
            // Relies on CurrentContext having been set by InitializeAttributes. If it is absent,
            // the cast chain fails inside the try block.
            NetworkInfo.State wifi = ((ConnectivityManager) ((Context) this.GetAttribute("CurrentContext")).getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED) {
                return true;
            }
            if (wifi == NetworkInfo.State.CONNECTING) {
                return true;
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "isConnectedToWifi");
        }
        return false;
    }


    /**
     * The setting is kept only in the in-memory session, under its own key, so it is gone after
     * the process restarts. A key that matches an attribute name, such as "UserID", replaces that
     * attribute.
     */
    public void SetApplicationSetting(String key, String _value, String groupName) {
        try {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = key;
            setting.SettingValue = _value;
            setting.GroupName = groupName;
            SetAttribute(setting.SettingId, setting);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetApplicationSetting");
        }
    }

    /**
     * Same as the three-argument form, but also records the Uploaded flag.
     */
    public void SetApplicationSetting(String key, String _value, String groupName, boolean uploaded) {

        try {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = key;
            setting.SettingValue = _value;
            setting.GroupName = groupName;
            setting.Uploaded = uploaded;
            SetAttribute(setting.SettingId, setting);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetApplicationSetting - uploaded");
        }
    }

    /**
     * Same again, with a second value stored in SettingValue1.
     */
    public void SetApplicationSetting(String key, String _value, String _value1, String groupName, boolean uploaded) {

        try {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = key;
            setting.SettingValue = _value;
            setting.SettingValue1 = _value1;
            setting.GroupName = groupName;
            setting.Uploaded = uploaded;
            SetAttribute(setting.SettingId, setting);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetApplicationSetting - uploaded - _value1");
        }
    }

    /**
     * Returns the CoreAppSetting stored under key, or null. If the key holds some other type, for
     * example the Integer under "UserID", the cast fails, is published, and null is returned. The
     * new CoreAppSetting object is used only to carry the key.
     */
    public CoreAppSetting GetSetting(String key) {
        try {
            CoreAppSetting setting = new CoreAppSetting();
            setting.SettingId = key;
            Object objResult;

            objResult = GetAttribute(setting.SettingId);
            if (objResult != null) {
                return (CoreAppSetting) objResult;
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetSetting");
        }
        return null;
    }

    /**
     * Returns the cached module for a class path, or loads, instantiates and caches it. An object
     * that is not an ICoreModule is dropped without being cached, so each such call loads and
     * instantiates the class again.
     */
    public ICoreModule GetModule(String classPath) {
        ICoreModule module = null;
        try {
            if (this.session.containsKey(classPath)) {
                module = (ICoreModule) this.session.get(classPath);
            } else {
                Object obj = GetClass(classPath);
                if (obj != null && obj instanceof ICoreModule) {
                    module = (ICoreModule) obj;
                    SetAttribute(classPath, module);
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetModule");
        }
        return module;
    }

    /**
     * Loads the class through this class's loader and calls its public no-argument constructor. It
     * returns null when the class is missing, abstract, or has no accessible constructor.
     */
    private Object GetClass(String classPath) {
        Object obj = null;
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            Class<?> aClass = classLoader.loadClass(classPath);
            obj = aClass.newInstance();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetClass");
        }
        return obj;
    }

    /**
     * Starts the service at once and then every 60000 ms (one minute), waking the device if
     * needed. Request code 0 and flags 0 let CancelServiceAlarm rebuild an equal PendingIntent for
     * the same service class.
     */
    public void SetServiceAlarm(Context context, Class service) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, service);
            PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pi);

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SetServicesAlarm");
        }
    }

    /**
     * Cancels only an alarm whose PendingIntent matches this one, meaning the same service class
     * and request code 0 as set by SetServiceAlarm.
     */
    public void CancelServiceAlarm(Context context, Class service) {

        try {
            Intent intent = new Intent(context, service);
            PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(sender);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "CancelServicesAlarm");
        }
    }

    /**
     * Static, so it is shared by every caller in the process.
     */
    protected static PowerManager.WakeLock mWakeLock;
    /**
     * true acquires a partial wake lock, which keeps the CPU running with the screen off, unless
     * one is already held. Repeated true calls therefore do not stack. false releases the lock if
     * held and drops the reference. The lock has no timeout, so it stays held until a matching
     * false call.
     */
    @SuppressLint("Wakelock")
    public void WakeLockService(boolean up) {
        try {
            if (up) {
                if(mWakeLock == null || !mWakeLock.isHeld()) {
                    //lock
                    PowerManager pm = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:Service");
                    mWakeLock.acquire();
                }
            }
            else {
                if(mWakeLock != null) {
                    //release
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    mWakeLock = null;
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "WakeLockService");
        }
    }

    /**
     * Separate lock for accelerometer work, so releasing it does not affect the service or GPS
     * locks.
     */
    protected static PowerManager.WakeLock mWakeLockAcc;
    /**
     * Same acquire and release rules as WakeLockService, applied to the accelerometer lock.
     */
    @SuppressLint("Wakelock")
    public void WakeLockAcc(boolean up) {
        try {
            if (up) {
                if(mWakeLockAcc == null || !mWakeLockAcc.isHeld()) {
                    //lock
                    PowerManager pm = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
                    mWakeLockAcc = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:Accelerometer");
                    mWakeLockAcc.acquire();
                }
            }
            else {
                if(mWakeLockAcc != null) {
                    //release
                    if (mWakeLockAcc.isHeld()) {
                        mWakeLockAcc.release();
                    }
                    mWakeLockAcc = null;
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "wakeLockAcc");
        }
    }

    /**
     * Separate lock for GPS work.
     */
    protected static PowerManager.WakeLock mWakeLockGPS;
    /**
     * Same acquire and release rules as WakeLockService, applied to the GPS lock.
     */
    @SuppressLint("Wakelock")
    public void WakeLockGPS(boolean up) {
        try {
            if (up) {
                if(mWakeLockGPS == null || !mWakeLockGPS.isHeld()) {
                    //lock
                    PowerManager pm = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
                    mWakeLockGPS = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:GPS");
                    mWakeLockGPS.acquire();
                }
            }
            else {
                if(mWakeLockGPS != null) {
                    //release
                    if (mWakeLockGPS.isHeld()) {
                        mWakeLockGPS.release();
                    }
                    mWakeLockGPS = null;
                }
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "wakeLockGPS");
        }
    }

    /**
     * startService returns null when the service component cannot be found. That case is only
     * logged.
     */
    public void StartGPSService() {
        try {
            Intent i = new Intent(this, LocationService.class);
            ComponentName service = startService(i);
            if (service == null) {
                LogPublisher.Publish("GPS Service was not started");
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "Registry", "StartGPSService");
        }
    }

    /**
     * SyncAgent receives its initial state through the SyncStarted and LoggedIn intent extras.
     */
    public void StartSyncService(boolean syncStarted, boolean loggedIn) {
        try {
            Intent i = new Intent(this, SyncAgent.class);
            i.putExtra("SyncStarted", syncStarted);
            i.putExtra("LoggedIn", loggedIn);
            ComponentName service = startService(i);
            if (service == null) {
                LogPublisher.Publish("SyncAgent was not started, the service was not found");
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "Registry", "StartSyncService");
        }
    }

    public void StartBluetoothService() {
        try {
            Intent i = new Intent(this, BluetoothAgent.class);
            ComponentName service = startService(i);
            if (service == null) {
                LogPublisher.Publish("Bluetooth was not started, the service was not found");
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, "Registry", "StartBluetoothService");
        }
    }

    public void StartIOIOService() {
        try {
            Intent i = new Intent(this, IOIOAgent.class);
            ComponentName service = startService(i);
            if (service == null) {
                LogPublisher.Publish("IOIOAgent was not started, the service was not found");
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, "Registry", "StartIOIOService");
        }
    }

    /**
     * Runs in three stages. If a user is in the session, it records a logout action and syncs it.
     * It then stops tracking and sync and clears the saved login. Finally it relaunches the app's
     * launch activity with a cleared task. Each stage catches its own errors, so a failure in one
     * does not skip the next.
     */
    public void Logout(JSONObject jsonParams) {
        try {
            int currentUserID = this.GetAttributeAsInt("UserID");
            // A logout action is written only when UserID is set. With no user, the method goes
            // straight to shutdown and clearing.
            if (currentUserID != -1) {
                daMobileActions daMobActions = new daMobileActions();
                beMobileAction mobileAction = new beMobileAction();
                String deviceID = this.GetAttributeAsString("DeviceID");
                int companyID = this.GetAttributeAsInt("CompanyID");
                int driverID = this.GetAttributeAsInt("DriverID");
                String _guid;
                _guid = UUID.randomUUID().toString();

                mobileAction.GUID = _guid;
                mobileAction.AppID = this.coreAppInfo.GetApplicationID();
                mobileAction.CompanyID = companyID;
                mobileAction.UserID = currentUserID;
                mobileAction.ActionID = 2;
                // Example: UserID 15 and DriverID 3 give { "userID": 15, "driverID": 3 }. A
                // missing DriverID is written as -1.
                mobileAction.JSONAction = "{ \"userID\": " + String.valueOf(currentUserID) + ", \"driverID\": " + String.valueOf(driverID) + " }";
                mobileAction.DeviceID = deviceID;
                daMobActions.CreateMobileAction(mobileAction);
                // Pushes the new action without waiting. If no SyncAgent exists, the resulting
                // exception only prints a stack trace.
                SyncAgent.GetInstance().SyncNowInThread();
                LogPublisher.Publish(this.getClass().getName(), "Logout", "Logout: " + String.valueOf(currentUserID));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        try {
            // Stop tracking unless it stays on after logout
            try {

                // When TrackingOnLogout is true, GPS, accelerometer and timers are left running
                // after logout.
                LocationService gpsAgent = LocationService.GetInstance();
                if(gpsAgent != null) {
                    if(!LocationService.Settings.TrackingOnLogout) {
                        gpsAgent.stopAccelerometer();
                        gpsAgent.StopTimer_Idling();
                        gpsAgent.StopTimer_HeartBeat();
                        gpsAgent.StopTimer_POIsMonitor();
                        gpsAgent.stopGPS();
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // Stop sync and clear notifications
            try {
                SyncAgent syncAgent = SyncAgent.GetInstance();
                if (syncAgent != null) {
                    // UserID is set to -1 before stopping, so the agent no longer holds the old
                    // user.
                    syncAgent.UserID = -1;
                    syncAgent.ClearProgress();
                    syncAgent.StopService(SyncAgent.Frequency_Sync * 3);
                }

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // Clear the stored session
            try {
                // Removes only login values. DeviceID, UnitID, UniqueDID and GCMToken stay, so the
                // device keeps its identity for the next login.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.remove("UserID");
                editor.remove("CompanyID");
                editor.remove("DriverID");
                editor.remove("Token");
                editor.remove("Pwd");
                editor.remove("LoggedIn");
                editor.apply();
                // Passing null through SetAttribute removes each key, so
                // GetAttributeAsInt("UserID") returns -1 afterwards.
                this.SetAttribute("UserID", null);
                this.SetAttribute("CompanyID", null);
                this.SetAttribute("DriverID", null);
                this.SetAttribute("Token", null);
                this.SetAttribute("Pwd", null);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // The launch intent starts a new root activity. The two flags clear the existing task
            // so back navigation cannot return to screens that were open before logout.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Optional parameters reach the relaunched activity as a JSON string in the JSONParams
            // extra.
            if (jsonParams != null) {
                i.putExtra("JSONParams", jsonParams.toString());
            }

            startActivity(i);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "Logout");
        }
    }

    /**
     * Shown from the CurrentContext Activity, or from the application context when no Activity is
     * current. runOnUiThread, or the main looper, makes it callable from any thread.
     */
    public void ShowToast(final String message, final int toastLenth) {
        final Object current = this.GetAttribute("CurrentContext");
        final Context context = (current instanceof Activity) ? (Activity)current : this;
        Runnable show = new Runnable() {
            public void run()
            {
                Toast.makeText(context, message, toastLenth).show();
            }
        };
        if (current instanceof Activity)
            ((Activity)current).runOnUiThread(show);
        else
            new Handler(getMainLooper()).post(show);
    }

    /**
     * Checks each permission listed in the REQUIRED_PERMISSIONS array. permissionsType ends as 0
     * when none are missing, 1 when some are missing and none needs a rationale, and 2 when at
     * least one needs a rationale; once 2, it stays 2. Example: one missing permission without a
     * rationale and one with a rationale gives 2. A request is sent for both 1 and 2, using code
     * 100.
     */
    public void RequestUserPermissions(Context activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                ArrayList<String> permissionsToRequests = new ArrayList<>();
                String[] requiredPermissions = getResources().getStringArray(R.array.REQUIRED_PERMISSIONS);
                int permissionsType = 0;

                for (String requiredPermission: requiredPermissions) {
                    int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), requiredPermission);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequests.add(requiredPermission);
                        // The context must be an Activity whenever a permission is missing.
                        // Otherwise the cast throws, the error is published, and
                        // PERMISSIONS_GRANTED stays false.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity, requiredPermission)) {
                            permissionsType = 2;
                        } else {
                            if (permissionsType != 2)
                                permissionsType = 1;
                        }
                    }
                }

                if (permissionsType == 0) {
                    PERMISSIONS_GRANTED = true;
                    //Permissions granted.
                } else if (permissionsType == 1) {
                    ActivityCompat.requestPermissions((Activity)activity, permissionsToRequests.toArray(new String[permissionsToRequests.size()]), 100);
                } else {
                    ActivityCompat.requestPermissions((Activity)activity, permissionsToRequests.toArray(new String[permissionsToRequests.size()]), 100);
                }
            } else {
                // Below API 23, permissions are granted at install time, so the flag is set
                // without checking.
                PERMISSIONS_GRANTED = true;
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "RequestUserPermissions");
        }
    }

    /**
     * Application has no permission callback of its own, so an Activity has to forward its result
     * here. Only request code 100 is handled. All grants set the flag and rerun InitializeApp. An
     * empty result or any denial clears the flag and shows a dialog whose OK button finishes the
     * activity.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                try {
                    if (grantResults.length > 0) {
                        boolean granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                        Registry.GetInstance().PERMISSIONS_GRANTED = granted;
                    } else {
                        Registry.GetInstance().PERMISSIONS_GRANTED = false;
                    }

                    if (!Registry.GetInstance().PERMISSIONS_GRANTED) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.permissions_denied_title))
                                .setMessage(getString(R.string.permissions_denied_msg))
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                }).show();
                    } else {
                        this.InitializeApp(activity);
                    }
                } catch (Exception exc) {
                    ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onRequestPermissionsResult");
                }
                break;
        }
    }

    /**
     * Returns null until calculateInfoNetwork has accepted its first sample.
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * isDonw selects the download fields when true and the upload fields when false. It is a
     * Boolean, so passing null throws when it is unboxed.
     */
    public void calculateInfoNetwork(long downloadTime, long bytesIn, Boolean isDonw) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }

        // Samples of 300 bytes or less are ignored, so earlier figures stay in place. Example:
        // bytesIn 5000 over 2000 ms gives 5000 / 2000 = 2, then 2 * 1000 = 2000 B/s. The integer
        // division truncates before scaling. 2000 / 128 = 15.625 Kbps, and 15.625 / 1024 ≈ 0.0153
        // Mbps. A read under 1 ms counts as 1 ms.
        if (bytesIn > UPDATE_THRESHOLD) {
            long bytespersecond = (bytesIn / Math.max(downloadTime, 1)) * 1000;
            double kilobits = bytespersecond* BYTE_TO_KILOBIT;
            double megabits = kilobits * KILOBIT_TO_MEGABIT;

            if (isDonw) {
                deviceInfo.downbps = bytespersecond;
                deviceInfo.downKbps = kilobits;
                deviceInfo.downMbps = megabits;
            } else {
                deviceInfo.upbps = bytespersecond;
                deviceInfo.upKbps = kilobits;
                deviceInfo.upMbps = megabits;
            }

            // The connection type is refreshed only after an accepted sample. When there is no
            // active network, the previous type is kept.
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null)
                connectionType(info.getType(), info.getSubtype());
        }
    }

    /**
     * Expects deviceInfo to exist already; calculateInfoNetwork creates it before calling. Wi-Fi
     * and named mobile subtypes get fixed labels. Any other mobile subtype gives "Unknown <type>
     * <subtype>". A non-mobile, non-Wi-Fi type gives the same label without a space after Unknown,
     * for example "Unknown7 0".
     */
    public void connectionType(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            deviceInfo.connectionType = "Wifi";
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                deviceInfo.connectionType = "RTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                deviceInfo.connectionType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                deviceInfo.connectionType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                deviceInfo.connectionType = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                deviceInfo.connectionType = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                deviceInfo.connectionType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                deviceInfo.connectionType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                deviceInfo.connectionType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                deviceInfo.connectionType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                deviceInfo.connectionType = "UMTS";
                break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    deviceInfo.connectionType = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    deviceInfo.connectionType = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    deviceInfo.connectionType = "HSPAP";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    deviceInfo.connectionType = "IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    deviceInfo.connectionType = "LTE";
                    break;
                // An unknown mobile subtype leaves the previous label unchanged.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    break;
                default:
                    deviceInfo.connectionType = "Unknown " + String.valueOf(type) + " "+String.valueOf(subType);
            }
        } else {
            deviceInfo.connectionType = "Unknown" + String.valueOf(type) + " "+String.valueOf(subType);
        }
    }

    /**
     * Created once, and always with the application context. The static field therefore never
     * holds an Activity, and later context arguments are ignored.
     */
    public static TransferUtility getTransferUtility(Context context) {
    if (transferUtility == null) {
         transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                     context.getApplicationContext());
        }

        return transferUtility;
    }


    /**
     * Built once. The credentials object reads the key strings from resources through the context
     * captured on the first call, each time they are asked for, and the endpoint comes from the
     * aws_url resource. Contexts passed on later calls are ignored.
     */
    public static AmazonS3Client getS3Client(final Context context) {
        if (s3Client == null) {
            AWSCredentials cred = new AWSCredentials(){
                @Override
                public String getAWSSecretKey() {
                    return context.getString(R.string.aws_secret_key);
                }

                @Override
                public String getAWSAccessKeyId() {
                    return context.getString(R.string.aws_secret_id);
                }

            };
            s3Client = new AmazonS3Client(cred);
            s3Client.setEndpoint(context.getString(R.string.aws_url));
        }

        return s3Client;
    }
    
    /**
     * Each constant carries a fixed int code that getValue returns: NONE is 0, MODIFIED is 1 and
     * DELETED is 2.
     */
    public enum DetailAction {
        NONE(0),
        MODIFIED(1),
        DELETED(2);

        int value;

        public int getValue() {
            return value;
        }

        DetailAction(int value) {
            this.value = value;
        }
    }

    /**
     * Holds the latest accepted upload and download rates in B/s, Kbps and Mbps, plus the
     * connection label. Fields stay 0 or null until a sample of that direction arrives. The bps
     * fields always hold whole numbers, since they come from a long.
     */
    public class DeviceInfo {
        public double upbps;
        public double upKbps;
        public double upMbps;
        public double downbps;
        public double downKbps;
        public double downMbps;
        public String connectionType;

        public DeviceInfo() {
        }
    }

    /**
     * MultiDex.install runs after super and before onCreate. Classes in secondary dex files,
     * including ones GetModule loads by reflection, can then be found during onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }
}
