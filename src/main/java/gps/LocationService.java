/*
 * Runs as a foreground Android service that turns accelerometer, satellite-status and
 * location-provider callbacks into tracking events such as travel start and stop, speeding,
 * idling, turns, periodic reports, ignition changes and POI entry and exit. Each event is stored
 * as a row in the local "Tracker" table and sent out as a broadcast. Control starts in
 * onStartCommand, which calls startAccelerometer. A jolt above the threshold in onSensorChanged
 * calls startGPS, and each accepted reading in onLocationChanged runs CheckAllEvents. The Check
 * methods call GenerateEvent, which calls saveLocation. Timing lives in millisecond timestamp
 * fields where 0 means "not counting", and one-shot alarms reach MainReceiver with a "Type" extra.
 */
package gps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.MainReceiver;
import general.Registry;

import googleMaps.GMapGeocoder;

import java.util.ArrayList;
import java.util.Iterator;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import org.json.JSONObject;

import synchronization.SyncAgent;

import tracking.solutions.framework.R;

public class LocationService extends Service implements SensorEventListener,
		LocationListener, GpsStatus.Listener {

	/**
	 * Action of the broadcast that saveLocation sends after every generated event, carrying a
	 * "JSONParams" extra with coordinates, event ID and any POI.
	 */
	public static final String BROADCAST_ACTION = "tso.gps.trackingevent";
	/**
	 * Action of the broadcast that GenerateMotion and GenerateStopped send when the moving state
	 * flips; it carries no extras.
	 */
	public static final String BROADCAST_ACTION_MOVING = "tso.gps.movingevent";
	public static int TRACKERVERSION = 1;

	/**
	 * Age window of 180000 ms within which isBetterLocation treats two readings as close in time;
	 * beyond it one counts as significantly newer or older.
	 */
	private static final int THREE_MINUTES = 1000 * 60 * 3;
	/**
	 * Capacity of the reading buffer, and the number of readings onLocationChanged waits for
	 * before it evaluates events when GPS is among the providers.
	 */
	private static final int LOCATION_BUFFER = 3;

	// Sensor type reported by the Mitavik hardware
	private static final int SENSOR_TYPE_MITAVIK = 14;

	/**
	 * Set to the running service in onCreate; GetInstance returns it, so callers get null before
	 * the first onCreate.
	 */
	private static LocationService gpsAgent;
	/**
	 * Event left for the next onStartCommand to emit while tracking is on; only BOOT_COMPLETED and
	 * LOGIN are emitted there, and the field is then cleared.
	 */
	public static enumGPSEvent Temp_GpsEvent = null;

	public static LocationService GetInstance() {
		return gpsAgent;
	}

	/**
	 * Static settings shared across the service; onCreate, the settings observer and
	 * onIgnitionChanged write the ignition flags into it.
	 */
	public static beLocationSettings Settings = new beLocationSettings();

	/**
	 * Set true when startAccelerometer starts listening and false in stopAccelerometer and
	 * onDestroy.
	 */
	public boolean TRACKING_RUNNING = false;

	/**
	 * Start false and are read only by GetAddress and GetCurrentLocation, to decide whether to ask
	 * each provider for its last known location.
	 */
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;

	/**
	 * Manager on which startGPS and the provider callbacks register this service for updates;
	 * onCreate fills it only if it is still null.
	 */
	public LocationManager locationManager;
	public LocationManager locationOnDemandManager;

	/**
	 * Builder reused by every ShowNotification call; the id 1500 is used both for startForeground
	 * and for notify, so each update replaces the foreground notification.
	 */
	NotificationCompat.Builder mBuilder = null;
	protected int iNotificationId = 1500;
	protected Notification mNotification;
	protected PendingIntent mPendingIntent;

	/**
	 * True between GenerateMotion and GenerateStopped; it selects the notification icon and gates
	 * the speeding, idling, turn and periodic checks.
	 */
	private boolean moving = false;

	private Sensor sensorAccelerometer = null;
	private Sensor sensorMitavik = null;
	private SensorManager mSensorManager;

	/**
	 * Time of the last stopGPS, or 0 while GPS runs because startGPS clears it;
	 * CheckAfterGPSLostOrInactivity uses it to drop the satellite-status listener after long
	 * inactivity.
	 */
	private long lastGpsStoppedFrom = 0;
	/**
	 * Set by startGPS when the network provider is the only enabled one; it lets onLocationChanged
	 * skip the buffer-consistency gate.
	 */
	private boolean cellOnly = false;
	private boolean gpsStarted = false;
	/**
	 * Whether this service is registered as the satellite-status listener; startGPS checks it so
	 * the listener is not added twice.
	 */
	private boolean gpsStatusStarted = false;
	/**
	 * Each field holds the millisecond time at which a condition was first seen, and 0 means the
	 * condition is not being timed.
	 */
	private long motionFrom = 0;
	private long stopFrom = 0;
	private long idlingFrom = 0;
	private long lastHeadingDate = 0;
	private long gpsNotFixFrom = 0;
	private long gpsFixFrom = 0;
	private long gpsSignalLostFrom = 0;
	/**
	 * Satellite counts from the last status event, shown in the notification and zeroed when GPS
	 * stops; SatellitesInFix also decides the fix candidate.
	 */
	private int SatellitesInFix = 0;
	private int SatellitesInView = 0;
	/**
	 * Time and truncated accuracy of the last GPS reading seen by isBetterLocation; -1 marks no
	 * GPS reading yet in the notification text.
	 */
	private long lastGpsReading = 0;
	private int lastGpsAccuracy = -1;
	/**
	 * Confirmed signal state; it moves to GPS_LOST or GPS_FIX only through onGpsSignalLost and
	 * onGpsSignalFound, after the timeout checks.
	 */
	public enumGPSSignalStatus gpsSignalStatus = enumGPSSignalStatus.UNDEFINED;
	/**
	 * Time of the last saved event; CheckPeriodic measures the moving and heartbeat periods from
	 * it, so any event restarts the period.
	 */
	private long lastReportedEvent = 0;
	private boolean speeding = false;
	private boolean idling = false;
	/**
	 * Bearing in degrees that CheckTurnByTurn compares against; -1 until the first bearing is
	 * taken.
	 */
	private float lastHeading = -1;
	/**
	 * Ring of the latest readings, created anew by each startGPS; onLocationChanged depends on
	 * startGPS having run first.
	 */
	private CircularBuffer locations;
	/**
	 * Static best reading shared with GetAddress and GetCurrentLocation, which may replace it with
	 * a last-known location.
	 */
	public static Location currentBestLocation;

	/**
	 * Alarm intents use distinct request codes 100 to 500, so each alarm kind is scheduled and
	 * cancelled without touching the others.
	 */
	private PendingIntent pi_GPSWakeUp;
	private PendingIntent pi_GpsTimeOut;
	private PendingIntent pi_Idling;
	private PendingIntent pi_HeartBeat;
	private PendingIntent pi_POIsMonitor;

	/**
	 * Set by GenerateEvent just before saveLocation, which reads it to pick the event code and the
	 * JSON event ID.
	 */
	public enumGPSEvent lastGPSEvent = null;

	private Intent broadcastIntent;
	private Intent broadcastIntentMoving;
	private SettingsContentObserver mSettingsContentObserver = null;

	/**
	 * Standard gravity, 9.80665 m/s², subtracted from the accelerometer magnitude so a device at
	 * rest reads about 0.
	 */
	double calibration = SensorManager.STANDARD_GRAVITY;

	/**
	 * Time of the last accepted reading or of the last GPS start; onSensorChanged stops GPS once
	 * it is older than GPSTimeout plus MoveMinTime.
	 */
	private long lGPSTimestamp;

	/**
	 * Row ID of the last successful insert into the "Tracker" table.
	 */
	public long lastMessageID = 0;
	/**
	 * Nearest POI not being left, as chosen by CheckPOIs; most events pass it to saveLocation.
	 */
	public bePOI CurrentPOI = null;

	/**
	 * Returning null means clients cannot bind; the service is used only by starting it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();

			// Published first so that the observer and sensor callbacks, which reach the service
			// through GetInstance, find this object.
			gpsAgent = this;

			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Registry.GetInstance());
			
			
			// The exact, case-sensitive manufacturer match decides whether ignition comes from the
			// hardware sensor and the "enable_ignition" system setting or from stored preferences.
			if (Build.MANUFACTURER.equals("Mitavik")) {

				// The device-specific sensor is registered at the fastest rate, and its events are
				// turned into ignition checks in onSensorChanged.
				sensorMitavik = mSensorManager
						.getDefaultSensor(SENSOR_TYPE_MITAVIK);
				if (sensorMitavik != null) {
					mSensorManager.registerListener(LocationService.this,
							sensorMitavik, SensorManager.SENSOR_DELAY_FASTEST);
				}

				String sEnableIgnition = android.provider.Settings.System.getString(
						getContentResolver(), "enable_ignition");

				// The setting counts as present only when it equals "1" in any case; a null or any
				// other value gives false.
				LocationService.Settings.HasIgnition = "1"
						.equalsIgnoreCase(sEnableIgnition);

				if (LocationService.Settings.HasIgnition) {
					try {
						MitavikHardware mitavikHW = MitavikHardware
								.getInstance();

						// An input state of exactly 1 means the ignition is on; if reading it
						// throws, IgnitionStatusOn keeps its prior value but is still persisted
						// below.
						LocationService.Settings.IgnitionStatusOn = mitavikHW
								.GetInputState(MitavikHardware.TYPE_IGNITION) == 1 ? true : false;
					} catch (Exception ex) {
						ExceptionManager.Publish(ex,
								getClass().getSimpleName(),
								"onCreate - Mitavik_IgnitionStatusOn");
					}
				}

				// "IgnitionStatus" is the key read back on devices other than Mitavik.
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("pref_hasIgnition",
						LocationService.Settings.HasIgnition);
				editor.putBoolean("IgnitionStatus",
						LocationService.Settings.IgnitionStatusOn);
				// commit writes synchronously, so the stored values are in place before the
				// observer starts reacting to setting changes.
				editor.commit();

				try {
					// The Handler binds to the looper of the thread running onCreate, so onChange
					// runs there; passing true also reports changes under the setting's URI.
					mSettingsContentObserver = new SettingsContentObserver(
							new Handler());
					getApplicationContext()
							.getContentResolver()
							.registerContentObserver(
									android.provider.Settings.System
											.getUriFor("enable_ignition"),
									true, mSettingsContentObserver);
				} catch (Exception ex) {
					ExceptionManager.Publish(ex,
							getClass().getSimpleName(),
							"onCreate - Startlistener");
				}
			}
			else{
				// Without the hardware path, ignition state is whatever was last stored, or false
				// if nothing was ever stored.
				LocationService.Settings.IgnitionStatusOn = pref.getBoolean("IgnitionStatus", false);
			}

			broadcastIntent = new Intent(BROADCAST_ACTION);
			broadcastIntentMoving = new Intent(BROADCAST_ACTION_MOVING);

			if (locationManager == null)
				locationManager = (LocationManager) getApplicationContext()
						.getSystemService(LOCATION_SERVICE);

			moving = false;

			// ShowNotification builds mNotification only while TrackingOn is set, so with tracking
			// off the service does not enter the foreground state here.
			ShowNotification();
			if (mNotification != null) {
				startForeground(iNotificationId, mNotification);
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onCreate");
		}
	}

	/**
	 * Watches the "enable_ignition" system setting and feeds the current ignition input into
	 * onIgnitionChanged when the setting is on.
	 */
	public class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			try {
				MitavikHardware mitavikHW = MitavikHardware.getInstance();
				// HasIgnition follows the setting even when it turns off, and in that case no
				// ignition event is raised.
				boolean enabledIgnition = "1".equalsIgnoreCase(android.provider.Settings.System.getString(
						getContentResolver(), "enable_ignition"));

				LocationService.Settings.HasIgnition = enabledIgnition;

				if (LocationService.Settings.HasIgnition) {
					boolean ignitionStatusOn = mitavikHW.GetInputState(MitavikHardware.TYPE_IGNITION) == 1;
					// Goes through the static instance; onIgnitionChanged ignores an unchanged
					// state, so repeated notifications add no events.
					LocationService.GetInstance().onIgnitionChanged(
							ignitionStatusOn);
				}
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, getClass().getSimpleName(),
						"SettingsContentObserver.onChange");
			}
		}
	}

	public abstract static class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * With tracking on, it makes sure the accelerometer or GPS is running, emits any pending boot
	 * or login event and asks to be restarted with the last intent if killed. With tracking off,
	 * it stops itself, releases both wake locks and asks not to be restarted. The finally block
	 * refreshes the notification on every path, including after an exception.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (Settings.TrackingOn) {

				startAccelerometer();

				if (Temp_GpsEvent == enumGPSEvent.BOOT_COMPLETED
						|| Temp_GpsEvent == enumGPSEvent.LOGIN) {
					GenerateEvent(Temp_GpsEvent, CurrentPOI);
					Temp_GpsEvent = null;
				}
				return START_REDELIVER_INTENT;
			} else {
				stopSelf();

				Registry.GetInstance().WakeLockAcc(false);
				Registry.GetInstance().WakeLockGPS(false);

				return START_NOT_STICKY;
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onStartCommand");
			return START_REDELIVER_INTENT;
		} finally {
			ShowNotification();
		}
	}

	/**
	 * The parameter is not read; in power-saving mode GPS is stopped and Registry's
	 * StartGPSService is called, and nothing happens otherwise.
	 */
	public void onBatteryChanged(boolean bLowPower) {
		try {
			if (Settings.PowerSavingMode) {
				stopGPS();

				Registry.GetInstance().StartGPSService();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"battery_OnChange");
		}
	}

	/**
	 * Acts only when the state really changes, so reports arriving from both the observer and the
	 * sensor produce one event. CheckAllEvents runs before the ignition event, so motion or idling
	 * events from the current reading are stored first. Turning on clears idling so the count
	 * restarts, arms the idling alarm and cancels the heartbeat; turning off does the reverse.
	 * Both cases re-arm the GPS timeout alarm.
	 */
	public void onIgnitionChanged(boolean ignitionStatusOn) {
		try {
			if (Settings.IgnitionStatusOn != ignitionStatusOn) {
				Settings.IgnitionStatusOn = ignitionStatusOn;

				if (ignitionStatusOn) {
					Registry.GetInstance().ShowToast(
							getString(R.string.ignition_on), Toast.LENGTH_LONG);

					idling = false;
					idlingFrom = 0;
					CheckAllEvents();
					GenerateEvent(enumGPSEvent.IGNITION_ON, CurrentPOI);
					StartTimer_Idling();
					StopTimer_HeartBeat();
				} else {
					Registry.GetInstance().ShowToast(
							getString(R.string.ignition_off),
							Toast.LENGTH_LONG);

					CheckAllEvents();
					GenerateEvent(enumGPSEvent.IGNITION_OFF, CurrentPOI);
					StopTimer_Idling();
					StartTimer_HeartBeat();
				}
				StartTimer_GpsTimeOut();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onIgnitionChanged");
		}
	}

	/**
	 * Clears the GPS timing state, cancels the timeout, heartbeat and idling alarms, and
	 * unregisters the location, satellite-status, sensor and settings listeners; super.onDestroy
	 * runs in finally even if one of these throws.
	 */
	@Override
	public void onDestroy() {

		try {
			TRACKING_RUNNING = false;
			gpsStatusStarted = false;

			gpsStatusStarted = false;
			gpsNotFixFrom = 0;
			gpsSignalLostFrom = 0;
			lastGpsStoppedFrom = 0;

			StopTimer_GpsTimeOut();
			StopTimer_HeartBeat();
			StopTimer_Idling();

			if (locationManager != null) {
				locationManager.removeGpsStatusListener(this);
				locationManager.removeUpdates(this);
			}
			if (mSensorManager != null)
				mSensorManager.unregisterListener(this);
			if (mSettingsContentObserver != null)
				getApplicationContext().getContentResolver()
						.unregisterContentObserver(mSettingsContentObserver);
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onDestroy");
		} finally {
			super.onDestroy();
		}
	}

	/**
	 * Returns a Criteria with coarse accuracy, high power, cost allowed and no altitude, bearing
	 * or speed required; a failure is published and the partly set object is still returned.
	 */
	public static Criteria createFineCriteria() {
		Criteria c = new Criteria();
		try {
			c.setAccuracy(Criteria.ACCURACY_COARSE);
			c.setAltitudeRequired(false);
			c.setBearingRequired(false);
			c.setSpeedRequired(false);
			c.setCostAllowed(true);
			c.setPowerRequirement(Criteria.POWER_HIGH);

		} catch (Exception e) {
			ExceptionManager.Publish(e, "LocationService",
					"createFineCriteria");
		}
		return c;
	}

	/**
	 * Returns a Criteria with the same settings as createFineCriteria: coarse accuracy, high
	 * power, cost allowed and no altitude, bearing or speed.
	 */
	public static Criteria createCoarseCriteria() {
		Criteria c = new Criteria();
		try {
			c.setAccuracy(Criteria.ACCURACY_COARSE);
			c.setAltitudeRequired(false);
			c.setBearingRequired(false);
			c.setSpeedRequired(false);
			c.setCostAllowed(true);
			c.setPowerRequirement(Criteria.POWER_HIGH);
		} catch (Exception e) {
			ExceptionManager.Publish(e, "LocationService",
					"createCoarseCriteria");
		}
		return c;
	}

	/**
	 * Chooses how movement is detected. If the accelerometer is enabled but not yet registered, it
	 * arms the idling or heartbeat alarm, takes the accelerometer wake lock and listens at normal
	 * rate. If the device has no accelerometer, it releases that lock and starts GPS directly. If
	 * the accelerometer is already registered, it only re-takes the wake lock. If the
	 * accelerometer is disabled, it starts GPS unless GPS is already running.
	 */
	public void startAccelerometer() {
		try {
			if (Settings.UseAccelerometerWhenAvailable) {
				if (sensorAccelerometer == null) {
					TRACKING_RUNNING = true;
					// GPS stays off here; onSensorChanged starts it once a jolt passes the
					// threshold.
					gpsStarted = false;

					sensorAccelerometer = mSensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					if (sensorAccelerometer != null) {
						// Begin counting Idling
						if (LocationService.Settings.HasIgnition
								&& LocationService.Settings.IgnitionStatusOn) {
							// With ignition wired and on, idling is counted; when stationary with
							// ignition off, heartbeats are scheduled instead. When there is no
							// ignition input but IgnitionStatusOn is true, neither alarm is armed.
							StartTimer_Idling();
						} else if (!moving) {
							if (!LocationService.Settings.IgnitionStatusOn) {
								StartTimer_HeartBeat();
							}
						}
						Registry.GetInstance().WakeLockAcc(true);
						// Start accelerometer
						mSensorManager.registerListener(
								LocationService.this,
								sensorAccelerometer,
								SensorManager.SENSOR_DELAY_NORMAL);
					} else {
						// no accelerometer - start GPS
						Registry.GetInstance().WakeLockAcc(false);
						// onBoard Accelerometer is not available on device
						// - Start GPS
						startGPS();
					}
				} else {
					Registry.GetInstance().WakeLockAcc(true);
				}
			} else {
				if (!gpsStarted) {
					// onBoard Accelerometer is disabled - Start GPS
					Registry.GetInstance().WakeLockAcc(false);
					startGPS();
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"startAccelerometer");
		}
	}

	public void stopAccelerometer() {
		try {

			LogPublisher.Publish("Stop Accelerometer");

			if (mSensorManager != null && sensorAccelerometer != null) {
				mSensorManager.unregisterListener(LocationService.this,
						sensorAccelerometer);
				// Clearing the field lets the next startAccelerometer register the sensor again
				// instead of taking the already-running path.
				sensorAccelerometer = null;
			}
			TRACKING_RUNNING = false;
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"stopAccelerometer");
		}
	}

	/***
	 * Stop Location Services
	 **/
	public void StopLocation() {
		try {
			if (locationManager != null)
				locationManager.removeUpdates(this);
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"StopLocation");
		}
	}

	/***
	 * Get Current Address
	 **/
	public synchronized beAddress GetAddress(boolean bGeocoding) {
		Location net_loc = null, gps_loc = null;

		beAddress address = new beAddress();

		try {
			if (locationOnDemandManager != null)
				locationManager.removeUpdates(this);
		} catch (Exception exc) {
		}

		try {
			// collect the candidate readings
			if (currentBestLocation != null) {
				// A best reading from a provider other than GPS is treated as the network
				// candidate, and the GPS last-known fix is fetched to compete with it.
				if (currentBestLocation.getProvider() != LocationManager.GPS_PROVIDER) {
					net_loc = currentBestLocation;
					if (gpsEnabled)
						gps_loc = locationOnDemandManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} else
					gps_loc = currentBestLocation;
			} else {
				if (gpsEnabled)
					gps_loc = locationOnDemandManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (networkEnabled)
					net_loc = locationOnDemandManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// keep the better of both readings
			if (isBetterLocation(gps_loc, net_loc))
				currentBestLocation = gps_loc;
			else
				currentBestLocation = net_loc;

			if (currentBestLocation != null) {
				address.Latitude = currentBestLocation.getLatitude();
				address.Longitude = currentBestLocation.getLongitude();
				address.Provider = currentBestLocation.getProvider();
				address.GpsTime = currentBestLocation.getTime();

				if (currentBestLocation.hasAccuracy())
					address.Accuracy = Float.valueOf(String.format("%.2f",
							currentBestLocation.getAccuracy()).replace(",", "."));

				if (currentBestLocation.hasAltitude())
					address.Altitude = currentBestLocation.getAltitude();

				if (bGeocoding) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnectedOrConnecting()) {
						long defTimeOut = 10000;
						// Nothing notifies this lock, so each wait runs its full 500 ms before the
						// flag is checked again, giving at most about 20 checks in the 10 s
						// budget.
						final Object processLock = new Object();
						synchronized (processLock) {
							address.ReverseGeocoding = false;
							// The worker copies the geocoder results into the shared address and
							// sets ReverseGeocoding last, so the waiting loop stops only after
							// every field is filled.
							Thread thread = new Thread() {
								@Override
								public void run() {
									// Gives the worker thread a looper for the geocoding call to
									// use.
									Looper.prepare();
									try {
										GMapGeocoder geocoder = new GMapGeocoder();
										beAddress results = geocoder
												.ReverseGeocoding(
														address.Latitude,
														address.Longitude);

										address.Address1 = results.Address1;
										address.City = results.City;
										address.State = results.State;
										address.PostalCode = results.PostalCode;
										address.CountryCode = results.CountryCode;

										address.ReverseGeocoding = true;
									} catch (Exception exc) {
										ExceptionManager.Publish(exc,
												getClass().getSimpleName(),
												"ReverseGeocoding1");
									}
									// Quit first: nothing posts to this looper, so loop() returns
									// at once instead of holding the thread forever.
									Looper.myLooper().quit();
									Looper.loop();
								}
							};
							thread.start();

							long timeOut = System.currentTimeMillis()
									+ defTimeOut;
							// wait releases processLock while sleeping; if the budget runs out,
							// the address is returned with ReverseGeocoding false.
							while (System.currentTimeMillis() < timeOut
									&& address.ReverseGeocoding == false) {
								processLock.wait(500);
							}
						}
					}
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"GetAddress");
		}
		return address;
	}

	/***
	 * Get Current Location
	 **/
	public bePoint GetCurrentLocation() {
		Location net_loc = null, gps_loc = null;
		bePoint obPoint = null;

		try {
			// While GPS runs, the tracking updates are this listener's and must stay.
			if (locationManager != null && !gpsStarted)
				locationManager.removeUpdates(this);
		} catch (Exception e) {
		}

		try {
			if (currentBestLocation != null) {
				if (currentBestLocation.getProvider() != LocationManager.GPS_PROVIDER) {
					net_loc = currentBestLocation;
					if (gpsEnabled)
						gps_loc = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} else
					gps_loc = currentBestLocation;
			} else {
				if (gpsEnabled)
					gps_loc = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (networkEnabled)
					net_loc = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// keep the better of both readings
			if (isBetterLocation(gps_loc, net_loc))
				currentBestLocation = gps_loc;
			else
				currentBestLocation = net_loc;

			if (currentBestLocation != null) {
				obPoint = new bePoint();
				obPoint.Latitude = currentBestLocation.getLatitude();
				obPoint.Longitude = currentBestLocation.getLongitude();
				obPoint.Provider = currentBestLocation.getProvider();
				obPoint.Accuracy = currentBestLocation.getAccuracy();
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, getClass().getSimpleName(),
					"GetCurrentLocation");
		}
		return obPoint;
	}

	/** Determines whether one Location reading is better than the current Location fix **/
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean bReturn = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			bReturn = true;
		} else if (location == null)
			return false;
		else {
			try {
				// Check whether the new location fix is newer or older
				long timeDelta = location.getTime()
						- currentBestLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > THREE_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -THREE_MINUTES;
				boolean isNewer = timeDelta > 0;

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Keep Last GPS reading reference
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					lastGpsReading = location.getTime();
					lastGpsAccuracy = (int) location.getAccuracy();
				}

				if (location.getProvider()
						.equals(LocationManager.GPS_PROVIDER)
						&& isSignificantlyNewer)
					bReturn = true;
				else if (isMoreAccurate && !isSignificantlyOlder)
					bReturn = true;
				else if (isNewer && !isLessAccurate)
					bReturn = true;
				else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider)
					bReturn = true;
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, getClass().getSimpleName(),
						"isBetterLocation");
			}
		}
		return bReturn;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Tracks fix candidates from satellite-status events; the confirmed state changes later in
	 * CheckGPSLost and CheckGPSFound, which onSensorChanged calls.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		try {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				// When the engine stops while the state is fixed or undefined, the not-fix timer
				// starts, so a prolonged stop can be confirmed as signal loss.
				if (gpsSignalStatus == enumGPSSignalStatus.GPS_FIX
						|| gpsSignalStatus == enumGPSSignalStatus.UNDEFINED)
					gpsNotFixFrom = System.currentTimeMillis();

				SatellitesInFix = 0;
				SatellitesInView = 0;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				enumGPSSignalStatus gpsFix;
				// Each call fills a fresh GpsStatus; counts stay unchanged when it returns null.
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				if (gpsStatus != null) {
					Iterable<GpsSatellite> satellites = gpsStatus
							.getSatellites();
					Iterator<GpsSatellite> sat = satellites.iterator();
					int satellitesInFix = 0;
					int satellitesInView = 0;
					while (sat.hasNext()) {
						GpsSatellite satellite = sat.next();
						if (satellite.usedInFix())
							satellitesInFix++;
						satellitesInView++;
					}
					SatellitesInView = satellitesInView;
					SatellitesInFix = satellitesInFix;
				}

				// At least three satellites used in the fix make a fix candidate; for example, 11
				// in view with 2 used counts as lost.
				if (SatellitesInFix >= 3)
					gpsFix = enumGPSSignalStatus.GPS_FIX;
				else
					gpsFix = enumGPSSignalStatus.GPS_LOST;

				if (gpsFix == enumGPSSignalStatus.GPS_FIX) {
					// A first fix candidate starts gpsFixFrom once, and repeated fixes while
					// already confirmed clear the loss timers.
					if (gpsSignalStatus != enumGPSSignalStatus.GPS_FIX) {
						if (gpsFixFrom == 0)
							gpsFixFrom = System.currentTimeMillis();
					} else {
						gpsNotFixFrom = 0;
						gpsSignalLostFrom = 0;
					}
				} else if (gpsSignalStatus != enumGPSSignalStatus.GPS_LOST) {
					if (gpsNotFixFrom == 0) {
						gpsNotFixFrom = System.currentTimeMillis();
						gpsSignalLostFrom = 0;
					}
				} else {
					gpsFixFrom = 0;
				}

				ShowNotification();
				break;
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onGpsStatusChanged");
		}
	}

	/**
	 * Builds the notification text from the current state and reposts it under the foreground id,
	 * but only while TrackingOn; otherwise mNotification keeps its prior value. Example line:
	 * "14:05:09 MOVING, Sat: 7/11, Speed: 12.5", where speed is in m/s and "NS" means no speed.
	 */
	protected void ShowNotification() {
		try {
			String contentText;
			String contentTitle;
			String contentBigText;

			if (currentBestLocation == null) {
				contentText = "Waiting for Events ...";
				contentTitle = "AVL - " + (gpsStarted ? "GPS Started" : "GPS Stopped");
				contentBigText = contentText + ", NO LOCATION";

			} else { // Build notification
				
				String eventInfo;
				
				if (lastGPSEvent != null) {
					eventInfo = lastGPSEvent.name();					
				} else {
					eventInfo = enumGPSEvent.UNDEFINED.name();
				}
				
				contentText = DateTimeFunctions.GetDateAsString(System.currentTimeMillis(), "HH:mm:ss")
						+ " "
						+ eventInfo
						+ ", Sat: "
						+ String.valueOf(SatellitesInFix)
						+ "/"
						+ String.valueOf(SatellitesInView)
						+ ", Speed: "
						+ (currentBestLocation.hasSpeed() ? String
								.valueOf(currentBestLocation.getSpeed()) : "NS");

				contentTitle = "AVL - "
						+ (gpsStarted ? "GPS Started" : "GPS Stopped")
						+ ", PROV: " + currentBestLocation.getProvider();

				contentBigText = contentText + ", Details GPS Vs Current: Time("
						+ (lastGpsReading == 0 ? "NA" : DateTimeFunctions
								.GetDateAsString(lastGpsReading, "HH:mm:ss"))
						+ " / "
						+ DateTimeFunctions.GetDateAsString(
								currentBestLocation.getTime(), "HH:mm:ss")
						+ ") Accuracy(" + lastGpsAccuracy + " / "
						+ (int) currentBestLocation.getAccuracy() + ")";

			}
			if (mBuilder == null)
				mBuilder = new NotificationCompat.Builder(getApplicationContext());

			Context mainContext = (Context) Registry.GetInstance().GetAttribute(
					"CurrentContext");

			if (mainContext != null) {
				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(getApplicationContext(), mainContext.getClass());

				// FLAG_NO_CREATE returns an existing matching PendingIntent or null, and a null
				// leaves the notification without a tap action.
				PendingIntent resultPendingIntent = PendingIntent
						.getActivity(
								this,
								0, /* Request code */
								resultIntent,
								PendingIntent.FLAG_NO_CREATE);
				mBuilder.setContentIntent(resultPendingIntent);
			}

			mBuilder.setContentTitle(contentTitle);
			mBuilder.setContentText(contentText);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(contentBigText));

			if (Settings.TrackingOn) {

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The icon reflects the moving flag, so the notification shows the travel state at
				// a glance.
				mBuilder.setSmallIcon(moving ? R.drawable.moving
						: R.drawable.stationary);
				mNotification = mBuilder.build();
				mNotificationManager.notify(iNotificationId, mNotification);
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"ShowNotification", false);
		}
	}

	/**
	 * Updates the best reading first, then buffers the raw reading. Event checks read
	 * currentBestLocation, which may not be the reading that just arrived. If startGPS has not
	 * created the buffer, insert throws and the exception is published.
	 */
	@Override
	public void onLocationChanged(Location location) {
		try {
			if (isBetterLocation(location, currentBestLocation)) {
				currentBestLocation = location;
			}
			locations.insert(location);

			// Unless only the network provider is in use, wait for a full
			// buffer of readings with consistent accuracy
			if (!cellOnly) {
				if (locations.size() < LOCATION_BUFFER)
					return; // Do nothing
				else {
					float minAccuracy = 9999;
					float maxAccuracy = 0;
					for (int i = 0; i < locations.size(); i++) {
						Location l = (Location) locations.get(i);
						if (l != null) {
							minAccuracy = Math.min(minAccuracy,
									l.getAccuracy());
							maxAccuracy = Math.max(maxAccuracy,
									l.getAccuracy());
						}
					}

					// Skip while the buffered accuracies vary too much
					if (maxAccuracy - minAccuracy > 50)
						return;
				}
			}

			// Only readings that pass the gate refresh this time, so onSensorChanged stops GPS
			// after a stretch without acceptable readings.
			lGPSTimestamp = System.currentTimeMillis();
			CheckAllEvents();
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onLocationChanged");
		}
	}

	/**
	 * CheckMotion runs first so the speeding, idling, turn and periodic checks see the updated
	 * moving flag; turn detection runs only while moving.
	 */
	private void CheckAllEvents() {
		try {
			if (currentBestLocation != null) {
				CheckMotion(); // Start / Stop
				CheckSpeeding(); // Speeding Start / End
				CheckIdling(); // Idling Start / End

				if (moving)
					CheckTurnByTurn(); // TurnByTurn
				CheckPeriodic();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckAllEvents");
		}
	}

	/**
	 * Location speed is in m/s, and the elapsed values are milliseconds. The
	 * first reading across the threshold only starts the timer. Motion starts after MoveMinTime ms
	 * above MoveMinSpeed, or at once on a later reading above 20 mph. A stop needs
	 * TravelStopMinTime ms at or below MoveMinSpeed.
	 */
	private void CheckMotion() {
		// Readings without speed leave both timers untouched. Example with MoveMinSpeed 2 and
		// MoveMinTime 30000: speed 5 starts the timer, speed 6 after 10 s does nothing, and speed
		// 6 after 31 s starts motion. Speed 10 on the second reading starts motion at once because
		// it exceeds 8.9408 m/s. Any reading at or below 2 resets the motion timer.
		try {
			if (currentBestLocation.hasSpeed()) {
				if (moving) {
					if (currentBestLocation.getSpeed() <= Settings.MoveMinSpeed) {
						if (stopFrom == 0)
							stopFrom = System.currentTimeMillis();
						else {
							long elapsedMs = System.currentTimeMillis()
									- stopFrom;

							if (elapsedMs >= Settings.TravelStopMinTime) {
								// Generate Stop
								GenerateStopped();
							}
						}
					} else
						stopFrom = 0;
				} else {
					if (currentBestLocation.getSpeed() > Settings.MoveMinSpeed) {
						if (motionFrom == 0)
							motionFrom = System.currentTimeMillis();
						else {
							long elapsedMs = System.currentTimeMillis()
									- motionFrom;

							// Generate Motion
							if (elapsedMs >= Settings.MoveMinTime
									|| currentBestLocation.getSpeed() > 20 * 0.44704) { // 20 MPH = 8.9408 m/s
								GenerateMotion();
							}
						}
					} else {
						motionFrom = 0;
					}

				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckMotion");
		}
	}
	
	/**
	 * Compares SpeedLimit directly with the speed in m/s, and a limit of 0 or less disables the
	 * check. SPEEDING_START is raised once when the limit is reached while moving. SPEEDING_END is
	 * raised once when any condition fails, including stopping. Readings without speed change
	 * nothing.
	 */
	private void CheckSpeeding() {
		try {
			if (currentBestLocation.hasSpeed()) {
				if (moving == true
						&& Settings.SpeedLimit > 0
						&& currentBestLocation.getSpeed() >= Settings.SpeedLimit) {
					if (speeding == false) {
						speeding = true;
						GenerateEvent(enumGPSEvent.SPEEDING_START, CurrentPOI);
					}
				} else {
					if (speeding == true) {
						speeding = false;
						GenerateEvent(enumGPSEvent.SPEEDING_END, CurrentPOI);
					}
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckSpeeding");
		}
	}

	/**
	 * Idling ends on motion, or on ignition off when ignition is wired. It starts after IdleLimit
	 * ms stationary with IgnitionStatusOn and IdleLimit above 0; the first qualifying call only
	 * starts the timer. For example, with a limit of 300000 the start event is raised on the first
	 * check at least 5 minutes after the timer began. Every call ends by cancelling any pending
	 * idling alarm.
	 */
	public void CheckIdling() {
		try {
			if (idling == true) {
				if (moving == true
						|| (LocationService.Settings.HasIgnition && !LocationService.Settings.IgnitionStatusOn)) {
					idling = false;
					idlingFrom = 0;
					GenerateEvent(enumGPSEvent.IDLING_END, CurrentPOI);
				}
			} else {
				if (moving == false
						&& LocationService.Settings.IgnitionStatusOn
						&& Settings.IdleLimit > 0) {
					if (idlingFrom == 0)
						idlingFrom = System.currentTimeMillis();
					else {
						long elapsedMs = System.currentTimeMillis()
								- idlingFrom;
						if (elapsedMs >= Settings.IdleLimit
								&& idling == false) {
							idling = true;
							idlingFrom = 0;
							GenerateEvent(enumGPSEvent.IDLING_START, CurrentPOI);
						}
					}
				}
			}
			StopTimer_Idling();
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckIdling");
		}
	}

	/**
	 * Bearings are in degrees from 0 to 360. A baseline older than 2 minutes is replaced without
	 * comparison, and comparisons wait at least FrecuencyTurnByTurn ms. With a threshold of 30,
	 * going from 100 to 140 gives 40 and raises a turn event. Going from 350 to 10 is treated as a
	 * wrap: 360 + 10 - 350 = 20, which is below 30, so no event. After each comparison the new
	 * bearing becomes the baseline.
	 */
	private void CheckTurnByTurn() {
		try {
			if (currentBestLocation.hasBearing()
					&& Settings.FrecuencyTurnByTurn > 0
					&& Settings.TurnByTurnDegrees > 0) {
				if (lastHeadingDate == 0) {
					lastHeading = currentBestLocation.getBearing();
					lastHeadingDate = System.currentTimeMillis();
				} else {
					long elapsedMs = System.currentTimeMillis()
							- lastHeadingDate;
					if (elapsedMs >= 2 * 60 * 1000) // 2 minutes - Reset
					{
						lastHeading = currentBestLocation.getBearing();
						lastHeadingDate = System.currentTimeMillis();
					} else if (elapsedMs >= Settings.FrecuencyTurnByTurn) {
						float currentHeading = currentBestLocation.getBearing();

						// It is always positive
						if (Math.abs(lastHeading - currentHeading) >= Settings.TurnByTurnDegrees) {
							if (lastHeading >= (360 - Settings.TurnByTurnDegrees)
									&& currentHeading <= Settings.TurnByTurnDegrees) {
								// heading wrapped past north, e.g. (360 + 10) - 355 = 15
								if (360 + currentHeading - lastHeading >= Settings.TurnByTurnDegrees) {
									GenerateEvent(enumGPSEvent.TURNBYTURN,
											CurrentPOI);
								}
							} else if (currentHeading >= (360 - Settings.TurnByTurnDegrees)
									&& lastHeading <= Settings.TurnByTurnDegrees) {
								// heading wrapped past north the other way, e.g. (360 + 5) - 355 = 10
								if (360 + lastHeading - currentHeading >= Settings.TurnByTurnDegrees) {
									GenerateEvent(enumGPSEvent.TURNBYTURN,
											CurrentPOI);
								}
							} else {
								GenerateEvent(enumGPSEvent.TURNBYTURN, CurrentPOI);
							}
						}
						lastHeading = currentHeading;
						lastHeadingDate = System.currentTimeMillis();
					}
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckTurnByTurn");
		}
	}

	/**
	 * The first call only seeds the period start. While moving, a MOVING event follows once
	 * FrecuencyMoving ms have passed and the current speed is above MoveMinSpeed. While
	 * stationary, a HEARTBEAT follows after FrecuencyStop ms and the heartbeat alarm is re-armed.
	 * GenerateEvent resets lastReportedEvent, so each event restarts the period.
	 */
	public void CheckPeriodic() {
		try {
			if (lastReportedEvent == 0)
				lastReportedEvent = System.currentTimeMillis();
			else {
				long elapsedMs = System.currentTimeMillis()
						- lastReportedEvent;
				if (moving == true) {
					if (elapsedMs >= Settings.FrecuencyMoving
							&& currentBestLocation.hasSpeed()
							&& currentBestLocation.getSpeed() > Settings.MoveMinSpeed)
						GenerateEvent(enumGPSEvent.MOVING, CurrentPOI);
				} else {
					if (elapsedMs >= Settings.FrecuencyStop) {
						GenerateEvent(enumGPSEvent.HEARTBEAT, CurrentPOI);
						StartTimer_HeartBeat();
					}
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckPeriodic");
		}
	}

	private void CheckAcceleration(double milliGs) {
	}

	/**
	 * Confirms signal loss once the not-fix timer has run GpsSignalLostTimeOut ms without the
	 * state already being lost; for example, with 60000 the loss is confirmed on the first
	 * accelerometer event a minute after the fix dropped.
	 */
	public void CheckGPSLost() {
		try {
			if (gpsNotFixFrom != 0 && gpsSignalStatus != enumGPSSignalStatus.GPS_LOST) {
				long elapsedMs = System.currentTimeMillis()
						- gpsNotFixFrom;
				if (elapsedMs >= Settings.GpsSignalLostTimeOut)
					onGpsSignalLost();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckGPSLost", false);
		}
	}

	/**
	 * Confirms recovery after the fix candidate has lasted GpsSignalLostTimeOut ms, the same
	 * timeout used for loss.
	 */
	public void CheckGPSFound() {
		try {
			if (gpsFixFrom != 0 && gpsSignalStatus != enumGPSSignalStatus.GPS_FIX) {
				long elapsedMs = System.currentTimeMillis()
						- gpsFixFrom;
				if (elapsedMs >= Settings.GpsSignalLostTimeOut)
					onGpsSignalFound();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckGPSFound", false);
		}
	}

	/**
	 * After a confirmed loss lasting StoppedAfterLostSignalTime ms, it ends an ongoing trip and
	 * drops the satellite-status listener. If there is no loss but GPS has been stopped longer
	 * than MoveMinTime + GPSTimeout + StoppedAfterLostSignalTime, it drops the listener too; for
	 * example, 30000 + 60000 + 120000 means 210 s after stopGPS. startGPS registers the listener
	 * again.
	 */
	public void CheckAfterGPSLostOrInactivity() {
		try {
			if (gpsSignalLostFrom != 0) {
				if (gpsSignalStatus == enumGPSSignalStatus.GPS_LOST) {
					long elapsedMs = System.currentTimeMillis()
							- gpsSignalLostFrom;
					if (elapsedMs >= (Settings.StoppedAfterLostSignalTime)) {
						if (moving)
							GenerateStopped();

						if (locationManager != null)
							locationManager.removeGpsStatusListener(this);

						gpsStatusStarted = false;
					}
				}
			} else if (gpsStatusStarted && lastGpsStoppedFrom > 0
					&& System.currentTimeMillis() - lastGpsStoppedFrom > Settings.MoveMinTime
							+ Settings.GPSTimeout
							+ Settings.StoppedAfterLostSignalTime) {
				if (locationManager != null)
					locationManager.removeGpsStatusListener(this);
				gpsStatusStarted = false;
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckAfterGPSLostOrInactivity", false);
		}
	}

	/**
	 * Arms a one-shot wake-up alarm for MoveMinTime + GPSTimeout ms from now that reaches
	 * MainReceiver with Type "GPS_TIMEOUT", cancelling any earlier one first; failures are ignored
	 * without being published.
	 */
	private void StartTimer_GpsTimeOut() {
		try {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			if (pi_GpsTimeOut != null) {
				mgr.cancel(pi_GpsTimeOut);
				pi_GpsTimeOut = null;
			}

			Intent i = new Intent(this, MainReceiver.class);
			i.putExtra("Type", "GPS_TIMEOUT");
			pi_GpsTimeOut = PendingIntent.getBroadcast(this, 100, i, 0);
			mgr.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + Settings.MoveMinTime + Settings.GPSTimeout,
					pi_GpsTimeOut);
		} catch (Exception e) {
		}
	}

	/**
	 * Arms the power-saving wake-up after FrecuencyPowerSaving ms; an equal PendingIntent replaces
	 * an alarm already set for it.
	 */
	private void StartTimer_GpsWakeUp() {
		try {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(this, MainReceiver.class);
			i.putExtra("Type", "GPS_WAKEUP");
			pi_GPSWakeUp = PendingIntent.getBroadcast(this, 200, i, 0);
			mgr.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + Settings.FrecuencyPowerSaving,
					pi_GPSWakeUp);
		} catch (Exception e) {
		}
	}

	/**
	 * Counts idling only with ignition wired and on, and re-arms the "IDLING" alarm for IdleLimit
	 * ms from now.
	 */
	public void StartTimer_Idling() {
		try {
			if (LocationService.Settings.HasIgnition
					&& LocationService.Settings.IgnitionStatusOn) {
				// Start counting idling while ignition-on
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				if (pi_Idling != null) {
					mgr.cancel(pi_Idling);
					pi_Idling = null;
				}

				Intent i = new Intent(this, MainReceiver.class);
				i.putExtra("Type", "IDLING");
				pi_Idling = PendingIntent.getBroadcast(this, 300, i, 0);
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ Settings.IdleLimit, pi_Idling);
				LogPublisher.Publish("StartTimer Idling");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs unless ignition is wired and on, and re-arms the "HEARTBEAT" alarm for FrecuencyStop ms
	 * from now.
	 */
	public void StartTimer_HeartBeat() {
		try {
			if (!LocationService.Settings.HasIgnition
					|| !LocationService.Settings.IgnitionStatusOn) {
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(this, MainReceiver.class);
				i.putExtra("Type", "HEARTBEAT");

				if (pi_HeartBeat != null) {
					mgr.cancel(pi_HeartBeat);
					pi_HeartBeat = null;
				}
				pi_HeartBeat = PendingIntent.getBroadcast(this, 400, i, 0);
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ Settings.FrecuencyStop, pi_HeartBeat);
				LogPublisher.Publish("StartTimer HeartBeat");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Re-arms the "POIs_MONITORING" alarm after the given delay in milliseconds, replacing any
	 * pending one.
	 */
	private void StartTimer_POIsMonitor(long milliseconds) {
		try {
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (pi_POIsMonitor != null) {
				mgr.cancel(pi_POIsMonitor);
				pi_POIsMonitor = null;
			}

			Intent i = new Intent(this, MainReceiver.class);
			i.putExtra("Type", "POIs_MONITORING");
			pi_POIsMonitor = PendingIntent.getBroadcast(this, 500, i, 0);
			mgr.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + milliseconds, pi_POIsMonitor);
			LogPublisher.Publish("StartTimer POIsMonitor");
		} catch (Exception e) {
		}
	}

	/**
	 * Each stop method does nothing when its field is null, and otherwise cancels the alarm and
	 * clears the field so a later start arms a new one.
	 */
	private void StopTimer_GpsTimeOut() {
		try {
			if (pi_GpsTimeOut != null) {
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pi_GpsTimeOut);
				pi_GpsTimeOut = null;
			}
		} catch (Exception e) {
		}
	}

	public void StopTimer_Idling() {
		try {
			if (pi_Idling != null) {
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pi_Idling);
				pi_Idling = null;
				LogPublisher.Publish("StopTimer Idling");
			}
		} catch (Exception e) {
		}
	}

	public void StopTimer_HeartBeat() {
		try {
			if (pi_HeartBeat != null) {
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pi_HeartBeat);
				pi_HeartBeat = null;
				LogPublisher.Publish("StopTimer HeartBeat");
			}
		} catch (Exception e) {
		}
	}

	public void StopTimer_POIsMonitor() {
		try {
			if (pi_POIsMonitor != null) {
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pi_POIsMonitor);
				pi_POIsMonitor = null;

				LogPublisher.Publish("StopTimer POIsMonitor");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks brGPS for the POIs to evaluate and a delay until the next check. It raises POI_OUT for
	 * each POI being left and POI_IN for each entered, and keeps a copy of the nearest remaining
	 * POI by RealDistance as CurrentPOI. A negative delay falls back to FrecuencyMoving. With no
	 * reading, it checks again after 5000 ms.
	 */
	public void CheckPOIs() {
		try {
			if (currentBestLocation != null) {
				// Raise IN / OUT events and keep the nearest POI as current
				brGPS obGPS = new brGPS();
				ArrayList<bePOI> pois = new ArrayList<bePOI>();

				long ETAToNextPOI = obGPS.GetPOIsToCalculate(false, pois);
				bePOI currentPOI = null;
				for (bePOI poi : pois) {
					if (poi.Event == bePOI.enumPOIEvent.OUT)
						GenerateEvent(enumGPSEvent.POI_OUT, poi);
					else {
						if (currentPOI == null
								|| poi.RealDistance < currentPOI.RealDistance) {
							currentPOI = poi.Copy();
						}

						if (poi.Event == bePOI.enumPOIEvent.IN)
							GenerateEvent(enumGPSEvent.POI_IN, poi);
					}
				}

				this.CurrentPOI = currentPOI;
				if (ETAToNextPOI < 0)
					StartTimer_POIsMonitor(Settings.FrecuencyMoving);
				else {
					StartTimer_POIsMonitor(ETAToNextPOI);
				}
			} else { // Test for finding a GPS Location Again
				StartTimer_POIsMonitor(5000);
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"CheckPOIs", false);
		}
	}

	/**
	 * Suppresses only a repeat of GPS_PROV_ENABLED or GPS_PROV_DISABLED right after the same
	 * event; all other events are saved even when repeated. lastGPSEvent and lastReportedEvent are
	 * set before saveLocation, because it reads the event from the field. Save failures are
	 * published and swallowed.
	 */
	public void GenerateEvent(enumGPSEvent gpsEvent, bePOI poi) {
		try {
			if (gpsEvent != enumGPSEvent.GPS_PROV_ENABLED
					|| lastGPSEvent != enumGPSEvent.GPS_PROV_ENABLED)
				if (gpsEvent != enumGPSEvent.GPS_PROV_DISABLED
						|| lastGPSEvent != enumGPSEvent.GPS_PROV_DISABLED) {
					lastGPSEvent = gpsEvent;
					lastReportedEvent = System.currentTimeMillis();
					saveLocation(poi);
				}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"GenerateEvent", false);
		}
	}

	/**
	 * While GPS is running, losing one provider moves updates to the other provider if it is
	 * enabled, at 1000 ms with no minimum distance; with GPS stopped it does nothing.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		try {
			if (gpsStarted) {
				if (LocationManager.GPS_PROVIDER.equals(provider)
						&& locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager
							.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
									1000, 0, this);
				} else if (LocationManager.NETWORK_PROVIDER.equals(provider)
						&& locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager
							.requestLocationUpdates(LocationManager.GPS_PROVIDER,
									1000, 0, this);
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onProviderDisabled");
		}
	}

	/**
	 * While GPS is running, a provider that comes back is subscribed again at 1000 ms with no
	 * minimum distance; cellOnly is not changed here.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		try {
			if (gpsStarted) {
				if (LocationManager.GPS_PROVIDER.equals(provider)) {
					locationManager
							.requestLocationUpdates(LocationManager.GPS_PROVIDER,
									1000, 0, this);
				} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
					locationManager
							.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
									1000, 0, this);
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onProviderEnabled");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The acceleration magnitude minus gravity, in thousandths of g, drives GPS start. A magnitude
	 * of 11.5 m/s² gives |11.5 - 9.80665| / 9.80665 × 1000 ≈ 173, above 150, so GPS starts. At
	 * rest, about 9.81 gives roughly 0. While GPS runs, it stops after GPSTimeout + MoveMinTime ms
	 * without an accepted reading. The signal-loss, recovery and inactivity checks run only on
	 * accelerometer events.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				double x = event.values[0];
				double y = event.values[1];
				double z = event.values[2];
				double accel = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)
						+ Math.pow(z, 2));

				accel = Math.abs(accel - calibration);

				double milliGs = (accel / calibration) * 1000;

				if (!gpsStarted) {
					if (milliGs > 150) {
						startGPS();
					}
				} else {
					// is in Motion Event, Wait for GPS Event
					CheckAcceleration(milliGs);
					if (lGPSTimestamp > 0
							&& System.currentTimeMillis() - lGPSTimestamp > Settings.GPSTimeout
									+ Settings.MoveMinTime)
						stopGPS();
				}

				CheckGPSLost();
				CheckGPSFound();
				CheckAfterGPSLostOrInactivity();
			} else if (event.sensor.getType() == SENSOR_TYPE_MITAVIK) {

				// A device-specific sensor event shows its value, then re-reads the ignition input
				// when ignition is wired.
				Registry.GetInstance().ShowToast(
						"MH Sensor Value: " + String.valueOf((int) event.values[0]), Toast.LENGTH_LONG);

				if (LocationService.Settings.HasIgnition) {
					MitavikHardware mitavikHW = MitavikHardware
							.getInstance();
					boolean ignitionStatusOn = mitavikHW.GetInputState(MitavikHardware.TYPE_IGNITION) == 1;
					LocationService.GetInstance().onIgnitionChanged(
							ignitionStatusOn);
				}
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onSensorChanged");
		}
	}

	/**
	 * cellOnly is set when the network is the only enabled provider, since the increment then
	 * reaches 1. A fresh reading buffer is created either way, for a provider enabled later. With
	 * no provider the service sleeps and releases the GPS wake lock. Otherwise the wake lock is
	 * held.
	 */
	public void startGPS() {
		int iProviders = 0;
		try {
			LogPublisher.Publish("Start GPS");

			// The timestamp is cleared during start-up and set to now in finally, so the stop
			// timer in onSensorChanged counts from this start.
			lGPSTimestamp = 0;
			lastGpsStoppedFrom = 0;
			gpsStarted = true;

			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Both providers are asked for updates every 1000 ms with no minimum distance, and
				// this service is the listener.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 0, this);
				iProviders++;
			}

			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 0, this);
				if (++iProviders == 1)
					cellOnly = true;
			}

			// The satellite-status listener is added only once per registration, and the loss
			// timers restart with it.
			if (!gpsStatusStarted) {
				gpsNotFixFrom = 0;
				gpsSignalLostFrom = 0;
				locationManager.addGpsStatusListener(this);
				gpsStatusStarted = true;
			}

			StartTimer_GpsTimeOut();
			// A new buffer drops readings from any earlier run, so the accuracy gate waits for
			// three fresh readings.
			locations = new CircularBuffer(LOCATION_BUFFER);

			if (iProviders == 0) {
				sleep();
				Registry.GetInstance().WakeLockGPS(false);
			} else {
				Registry.GetInstance().WakeLockGPS(true);
			}

		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"startGPS");
		} finally {
			lGPSTimestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Reached when the GPS timeout alarm fires; it stops GPS, and the accelerometer restarts it on
	 * the next jolt.
	 */
	public void onGpsTimeOut() {
		try {
			stopGPS();
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onGpsTimeOut");
		}
	}

	/**
	 * Records when the loss was confirmed, which CheckAfterGPSLostOrInactivity times, and clears
	 * the fix timer so recovery is timed anew.
	 */
	public void onGpsSignalLost() {
		try {
			gpsFixFrom = 0;
			gpsSignalLostFrom = System.currentTimeMillis();

			if (gpsSignalStatus != enumGPSSignalStatus.UNDEFINED)
				;
			gpsSignalStatus = enumGPSSignalStatus.GPS_LOST;
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onGpsSignalLost");
		}
	}

	/**
	 * Clears both loss timers and restarts GPS if a trip is in progress while GPS is stopped.
	 */
	public void onGpsSignalFound() {
		try {
			gpsNotFixFrom = 0;
			gpsSignalLostFrom = 0;

			if (gpsSignalStatus == enumGPSSignalStatus.GPS_LOST)
				;
			gpsSignalStatus = enumGPSSignalStatus.GPS_FIX;

			if (!gpsStarted && moving) {
				startGPS();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onGpsSignalFound");
		}
	}

	/**
	 * The flags and timers are reset before the event, so the TRAVEL_STOP row is written with
	 * moving false. It then arms the GPS timeout and the idling alarm, stops POI monitoring and
	 * broadcasts the change.
	 */
	public void GenerateStopped() {
		try {
			moving = false;
			stopFrom = 0;
			motionFrom = 0;

			GenerateEvent(enumGPSEvent.TRAVEL_STOP, CurrentPOI);

			StartTimer_GpsTimeOut();
			StartTimer_Idling();
			StopTimer_POIsMonitor();
			sendBroadcast(broadcastIntentMoving);
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"GenerateStopped");
		}
	}

	/**
	 * A confirmed loss is switched to a fix first, since movement is being reported. The GPS
	 * timeout is cancelled so GPS keeps running during travel, the idling and heartbeat alarms
	 * stop, and CheckPOIs begins the POI-monitoring alarm cycle.
	 */
	public void GenerateMotion() {
		try {
			if (gpsSignalStatus == enumGPSSignalStatus.GPS_LOST)
				onGpsSignalFound();

			moving = true;
			stopFrom = 0;
			motionFrom = 0;
			idlingFrom = 0;

			GenerateEvent(enumGPSEvent.TRAVEL_START, CurrentPOI);

			StopTimer_GpsTimeOut();
			StopTimer_Idling();
			StopTimer_HeartBeat();
			CheckPOIs();
			sendBroadcast(broadcastIntentMoving);
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"GenerateMotion");
		}
	}

	/**
	 * The finally block marks GPS as stopped and records the time even if removal throws; the
	 * satellite-status listener stays until CheckAfterGPSLostOrInactivity removes it.
	 */
	public void stopGPS() {
		try {
			StopTimer_GpsTimeOut();
			Registry.GetInstance().WakeLockGPS(false);

			if (locationManager != null)
				locationManager.removeUpdates(this);

		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"stopGPS");
		} finally {
			gpsStarted = false;
			lastGpsStoppedFrom = System.currentTimeMillis();
			ShowNotification();
		}
	}

	/**
	 * Stops the service if tracking is off, and otherwise schedules the power-saving wake-up
	 * alarm.
	 */
	public void sleep() {
		try {
			if (!LocationService.Settings.TrackingOn) {
				stopSelf();
			} else {
				StartTimer_GpsWakeUp();
			}
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "sleep");
		}
	}

	/**
	 * When TrackingSave is off and the event is not LOGIN or LOGOUT, no row is written and only
	 * the coordinates go into the broadcast. Otherwise a "Tracker" row is inserted, holding
	 * columns plus a comma-separated message; a successful insert records the row ID and triggers
	 * a sync. The JSON broadcast is sent in both cases. A SQLiteException is passed to
	 * PublishThrow, and the connection is closed in finally.
	 */
	@SuppressLint("DefaultLocale")
	protected boolean saveLocation(bePOI poi) throws SQLException,
			Exception {
		boolean result = false;
		ConnectionManager conn = null;

		try {
			double latitude = 0;
			double longitude = 0;

			Registry r = Registry.GetInstance();
			String deviceID = r.GetAttributeAsString("DeviceID");

			if (!Settings.TrackingSave
					&& lastGPSEvent != enumGPSEvent.LOGIN && lastGPSEvent != enumGPSEvent.LOGOUT) {
				Location l = currentBestLocation;

				if (l != null) {
					latitude = l.getLatitude();
					longitude = l.getLongitude();
				}

			} else {

				conn = new ConnectionManager();

				String eventCode = enumGPSEvent.GetEventCode(lastGPSEvent.eventID);
				String eventID = lastGPSEvent.getEventID_AsString();

				LogPublisher.Publish("Save Location for event " + eventCode);

				conn.GetConnection();

				ContentValues cv = new ContentValues();

				if (currentBestLocation != null) {
					Location l = currentBestLocation;
					// Provider codes: "gps" becomes "0", "fused" becomes "2", and any other
					// provider becomes "1".
					String prov = l.getProvider().toLowerCase();
					if (prov.equals("gps")) {
						prov = "0";
					} else if (prov.equals("fused")) {
						prov = "2";
					} else {
						prov = "1";
					}

					latitude = l.getLatitude();
					longitude = l.getLongitude();
					double altitude = l.hasAltitude() ? l.getAltitude() : 0;
					float speed = l.hasSpeed() ? l.getSpeed() : 0;
					float heading = l.hasBearing() ? l.getBearing() : 0;
					float accuracy = l.hasAccuracy() ? l.getAccuracy() : 0;

					// Numbers are formatted in the default locale with a decimal comma swapped for
					// a dot, e.g. 40.5 becomes "40.50000000". Time is in whole seconds, so
					// 123456789 ms becomes "123456". The last field is "Entity|EntityID" for a POI
					// and empty otherwise.
					String eventMsg = "34," + deviceID + "," + eventCode + ","
							+ String.format("%.8f", latitude).replace(",", ".") + ","
							+ String.format("%.8f", longitude).replace(",", ".") + ","
							+ String.format("%.2f", altitude).replace(",", ".") + ","
							+ prov + ","
							+ String.format("%.0f", accuracy).replace(",", ".") + ","
							+ String.valueOf(l.getTime() / 1000) + ","
							+ String.format("%.2f", speed).replace(",", ".") + ","
							+ String.format("%.0f", heading).replace(",", ".") + ","
							+ (LocationService.Settings.IgnitionStatusOn ? "1" : "0") + ","
							+ (poi == null ? "" : String.valueOf(poi.Entity)
									+ "|" + String.valueOf(poi.EntityID));

					cv.put("EventID", eventID);
					cv.put("Speed", speed);
					cv.put("Heading", heading);
					cv.put("Latitude", latitude);
					cv.put("Longitude", longitude);
					cv.put("Accuracy", accuracy);
					cv.put("Provider", prov);
					cv.put("EventDate", l.getTime());
					cv.put("Message", eventMsg);
					cv.put("CreatedOn", System.currentTimeMillis());
					cv.put("UpdatedBy", r.GetAttributeAsInt("UserID"));
				} else {
					// Without a reading, the message and columns carry zeros for position, speed
					// and heading, and use the current time.
					String eventMsg = "34," + deviceID + "," + eventCode
							+ ",0,0,0,0,0,"
							+ String.valueOf(System.currentTimeMillis() / 1000)
							+ ",0,0,"
							+ (LocationService.Settings.IgnitionStatusOn ? "1" : "0")
							+ ",";
					cv.put("EventID", eventID);
					cv.put("Speed", 0);
					cv.put("Heading", 0);
					cv.put("Latitude", 0);
					cv.put("Longitude", 0);
					cv.put("Accuracy", 0);
					cv.put("Provider", 0);
					cv.put("EventDate", System.currentTimeMillis());
					cv.put("Message", eventMsg);
					cv.put("CreatedOn", System.currentTimeMillis());
					cv.put("UpdatedBy", r.GetAttributeAsInt("UserID"));
				}

				long rowID = conn.sqliteDBInstance.insert("Tracker", null, cv);

				// insert returns -1 on failure, which leaves the result false, keeps lastMessageID
				// unchanged and skips the sync.
				if (rowID != -1) {
					lastMessageID = rowID;
					result = true;
					SyncAgent syncAgent = SyncAgent.GetInstance();
					if (syncAgent != null)
						syncAgent.SyncUDPInThread();
				}
			}

			ShowNotification();

			JSONObject jsonParams = new JSONObject();
			jsonParams.put("Latitude", latitude);
			jsonParams.put("Longitude", longitude);
			jsonParams.put("EventID", lastGPSEvent.eventID);
			if (poi != null) {
				jsonParams.put("POI_Entity", poi.Entity);
				jsonParams.put("POI_EntityID", poi.EntityID);
			}

			Bundle b = new Bundle();
			b.putString("JSONParams", jsonParams.toString());

			broadcastIntent.putExtras(b);

			sendBroadcast(broadcastIntent);

		} catch (SQLiteException e) {
			ExceptionManager.PublishThrow(e, getClass().getSimpleName(),
					"saveLocation");
		} finally {
			if (conn != null)
				conn.CloseConnection();
		}

		return result;
	}

	/**
	 * Reports whether the GPS provider is enabled, using Registry as the context; any exception
	 * gives false.
	 */
	public static boolean IsGPSAvailabled() {
		try {
			LocationManager lm = (LocationManager) Registry.GetInstance()
					.getSystemService(LOCATION_SERVICE);
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
				return true;
			else
				return false;
		} catch (Exception e) {
		}
		return false;
	}

}
