/*
 * Android service that runs two independent periodic jobs: a data sync that uploads and then
 * downloads in pages, and a tracking send over UDP. Each job is driven by a one-shot AlarmManager
 * alarm that broadcasts to MainReceiver with a Type extra. Each job has its own status (STOPED,
 * STARTED, EXECUTING). The Start methods set STARTED and arm the alarm, and SyncNow and SyncUDP
 * switch to EXECUTING while they work. Their finally blocks restore the earlier status and re-arm
 * the alarm only if nothing stopped the job meanwhile. onCreate publishes the instance for
 * GetInstance and reads both intervals from preferences, and a data sync that passes the status
 * check or finds no connection broadcasts BROADCAST_ACTION_SYNC_FINISH with a JSON result code.
 */
package synchronization;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import exceptions.ExceptionManager;

import general.ICoreSync;
import general.MainReceiver;
import general.Registry;

import gps.LocationService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAgent extends Service {

    /**
     * Static handle set in onCreate; GetInstance returns null until the system has created the
     * service.
     */
    private static SyncAgent syncAgent = null;
    public SyncProgressCallback syncProgressCallback;
    protected PendingIntent mPendingIntent;
    /**
     * Alarm for a delayed stop armed by StopService with a positive delay; both Start methods
     * cancel it so a restart wins over a pending stop.
     */
    private PendingIntent pi_StopService;
    /**
     * Pending alarm for the next data sync, or null when none is armed; StartTimer_Sync uses this
     * to tell whether the first-sync alarm is still waiting.
     */
    private PendingIntent pi_Sync;
    private PendingIntent pi_SyncUDP;

	public static final String BROADCAST_ACTION_CONNECTION = "tso.sync.syncevent";
	public static final String BROADCAST_ACTION_SYNC_FINISH = "tso.sync.finish";

    /**
     * Java runs the field initializers below before this body, so these registry reads overwrite
     * them; if a read throws, the rest is skipped and the defaults ("", -1, -1) stay.
     */
    public SyncAgent() {

        try {

            Registry r = Registry.GetInstance();
            DeviceID = r.GetAttributeAsString("DeviceID");
            UserID = r.GetAttributeAsInt("UserID");
            ApplicationID = r.GetAttributeAsInt("ApplicationID");

            obMobileSync = new MobileSync();

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "SyncAgent");
        }

    }

    public static SyncAgent GetInstance() {
        return syncAgent;
    }

	/**
	 * Static and in milliseconds: 5 * 60000 = 300000 ms, five minutes. onCreate overwrites it from
	 * preferences, and zero or below keeps StartTimer_Sync from arming any alarm.
	 */
	public static int Frequency_Sync = 5 * 60000;
    public beSyncInfo.enumSyncStatus SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPED;
    private beSyncInfo.enumSyncStatus SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STOPED;
	private MobileSync obMobileSync = null;
	public String DeviceID = "";
	public int UserID = -1;
	public int ApplicationID = -1;
    /**
     * Same rule as Frequency_Sync: 120000 ms by default, and zero or below leaves the UDP timer
     * unarmed.
     */
    public int Frequency_SyncUDP = 2 * 60000;  //Cada 2 minutos
	public int TotalMessagesSent = 0;
	public int TotalMessagesFailed = 0;
    public int TotalUDPMessagesSent = 0;
    public int TotalUDPMessagesFailed = 0;
	public int SyncFails = 0;
	public int SyncUDPFails = 0;
    protected int iNotificationProgressID = 100;

    //Variables for Notification
	NotificationCompat.Builder mBuilder = null;  //Reporting Data Sync Status
    NotificationCompat.Builder mBuilderRegular = null;  //Reporting Data sync status and tracking

    /**
     * Zero means no maintenance has run in this service instance, so the first regular sync always
     * runs it.
     */
    private long lastMaintenance = 0;
    private long maintenanceFrequency = 10 * 60000; //Cada 10 minutos

	/**
	 * Set once a first sync has armed the short first alarm, so StartTimer_Sync will not replace
	 * that alarm.
	 */
	private boolean InitialSync = false;

    /**
     * Starts true, so the first Connected call broadcasts a change only when the device is
     * offline.
     */
    public boolean isConnected = true;
	/**
	 * Created once in onCreate and reused; every result broadcast overwrites its JSONParams extra.
	 */
	private Intent broadcastIntent;

    /**
     * Returning null refuses binding, so the service is used only through start intents and the
     * static instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            syncAgent = this; //Inicializo el Singleton

	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
	        // Preference values are strings holding milliseconds; a missing key falls back to the
	        // current value.
	        Frequency_Sync = Integer.valueOf(pref.getString("pref_freqSync", String.valueOf(Frequency_Sync)));
	        Frequency_SyncUDP = Integer.valueOf(pref.getString("pref_freqSyncUDP", String.valueOf(Frequency_SyncUDP)));

	        broadcastIntent = new Intent(BROADCAST_ACTION_SYNC_FINISH);
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            //Check the current connection status
            Connected();

	        boolean syncStarted = false;
	        boolean loggedIn = false;

	        Bundle extras = intent.getExtras();
            // Missing keys leave both flags false, and then neither job starts.
            if (!extras.isEmpty()) {

	            if (extras.containsKey("SyncStarted")) {
		            syncStarted = extras.getBoolean("SyncStarted");
	            }
	            else
		            syncStarted = false;

	            if (extras.containsKey("LoggedIn")) {
		            loggedIn = extras.getBoolean("LoggedIn");
	            }
	            else
		            loggedIn = false;
            }

			//Registramos el Status de Syncronizacion en el Registry
	        Registry.GetInstance().SetAttribute("SyncStarted", syncStarted);

            // The data job needs both flags, while tracking starts for any logged-in user whose
            // settings enable saving tracks.
            if (loggedIn) {
				if (syncStarted)
					StartService_Data();

	            if (LocationService.Settings.TrackingSave)
					StartService_UDP();
            }

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onStartCommand");
        }
	    // Asks the system to recreate the service with the same intent after it is killed, so
	    // these extras are read again.
	    return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

	        // Zero skips the delayed-stop branch and stops both jobs at once.
	        StopService(0);
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onDestroy");
        }
    }

	/**
	 * Forwards progress only while a caller has set syncProgressCallback; SyncNow dismisses and
	 * clears the callback when a run ends.
	 */
	public void SyncProgress(int recordNumber, int totalRecords) {
		try {
            if (syncProgressCallback != null)
                syncProgressCallback.sendProgress(recordNumber, totalRecords);
		}
		catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SyncNotification");
		}
	}

    public void ClearProgress() {
        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notification id 101 (iNotificationProgressID + 1); DownloadInformation calls
            // this after each successful first fetch.
            notificationManager.cancel(iNotificationProgressID + 1);
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "ClearProgress");
        }
    }

	public void StartService_Data() {
		try {

			// Cancelling the pending delayed stop keeps its alarm from ending the job that is
			// being started.
			if (pi_StopService != null) {
				AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pi_StopService);
				pi_StopService = null;
			}

			SYNCSTATUS = beSyncInfo.enumSyncStatus.STARTED;
			StartTimer_Sync();
		}
		catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "StartService_Data");
		}
	}

    public void StartService_UDP() {
        try {

	        if (pi_StopService != null) {
		        AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		        mgr.cancel(pi_StopService);
		        pi_StopService = null;
	        }

            SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.STARTED;
            StartTimer_SyncUDP();
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "StartService_UDP");
        }
    }

    /**
     * A positive delay stops nothing now; it arms an alarm extendSyncMs ms ahead, replacing any
     * earlier one. Zero or below sets both statuses to STOPED and cancels both timers, and a run
     * then in progress sees its status is no longer EXECUTING, so it neither restores nor re-arms.
     */
    public void StopService(int extendSyncMs) {
        try {

	        if (extendSyncMs > 0) {
		        AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		        if (pi_StopService != null) {
			        mgr.cancel(pi_StopService);
			        pi_StopService = null;
		        }

		        //Schedules the delayed stop of the service
		        Intent i = new Intent(this, MainReceiver.class);
		        i.putExtra("Type", "SYNC_STOPSERVICE");
		        // Request codes 800, 600 and 700 keep the three alarms apart, so cancelling one
		        // leaves the others armed.
		        pi_StopService = PendingIntent.getBroadcast(this, 700, i, 0);
		        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + extendSyncMs, pi_StopService);
	        }
			else {
				SYNCSTATUS = beSyncInfo.enumSyncStatus.STOPED;
				SYNCSTATUS_UDP = SYNCSTATUS;
				StopTimer_Sync();
				StopTimer_SyncUDP();
			}


        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "StopService");
        }
    }

	/**
	 * Arms the data alarm 5000 ms from now whatever Frequency_Sync is, replacing any pending one;
	 * SyncNow calls this after a first sync.
	 */
	public void StartFirstTimer_Sync() {

		try {
			AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			if (pi_Sync != null) {
				mgr.cancel(pi_Sync);
				pi_Sync = null;
			}

			//Starts a timer that checks every X Seconds
			Intent i = new Intent(this, MainReceiver.class);
			i.putExtra("Type", "SYNC_TIMER");
			pi_Sync = PendingIntent.getBroadcast(this, 800, i, 0);
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5 * 1000), pi_Sync); //Primer Sync dentro de 5 segundos
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Arms the data alarm Frequency_Sync ms ahead and replaces any pending one, except while a
	 * first-sync alarm is waiting. For example, after SyncNow(true) sets InitialSync and pi_Sync,
	 * a later StartService_Data returns here early and the sync still comes 5 s later. A regular
	 * run clears InitialSync before re-arming.
	 */
	public void StartTimer_Sync() {

		try {

			//Si ya habia hecho el Initial Sync y tengo un PI, devuelvo el control, ya que no voy a reemplazar el anterior.
			if (InitialSync && pi_Sync != null)
				return;


			AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			if (pi_Sync != null) {
				mgr.cancel(pi_Sync);
				pi_Sync = null;
			}

            if (Frequency_Sync > 0) {

                //Starts a timer that checks every X Seconds
                Intent i = new Intent(this, MainReceiver.class);
                i.putExtra("Type", "SYNC_TIMER");
                pi_Sync = PendingIntent.getBroadcast(this, 800, i, 0);
                // The alarm is one-shot; SyncNow re-arms it when a run ends, so the interval
                // counts from the end of the previous run.
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Frequency_Sync, pi_Sync);
            }
		}
		catch (Exception ignored)
		{
		}

	}

	private void StopTimer_Sync() {
		try {
			if (pi_Sync != null) {
				AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pi_Sync);
				pi_Sync = null;
			}
		}
		catch (Exception ignored) {
		}
	}

    /**
     * Unlike StartTimer_Sync, it always replaces the pending alarm, since the UDP job has no
     * first-run alarm to protect.
     */
    public void StartTimer_SyncUDP() {
        try {

			AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			if (pi_SyncUDP != null) {
				mgr.cancel(pi_SyncUDP);
				pi_SyncUDP = null;
			}

            if (Frequency_SyncUDP > 0) {

                //Starts a timer that checks every X Seconds
                Intent i = new Intent(this, MainReceiver.class);
                i.putExtra("Type", "SYNCUDP_TIMER");
                pi_SyncUDP  = PendingIntent.getBroadcast(this, 600, i, 0);
                mgr.set(AlarmManager.RTC_WAKEUP , System.currentTimeMillis() + Frequency_SyncUDP, pi_SyncUDP);
            }
        }
        catch (Exception ignored) {
        }

    }

    private void StopTimer_SyncUDP() {
        try {
            if (pi_SyncUDP != null) {
                AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	            mgr.cancel(pi_SyncUDP);
	            pi_SyncUDP = null;
            }
        }
        catch (Exception ignored) {
        }
    }

	/**
	 * When the job is not STARTED and firstSync is false, it returns PROCESSISRUNNING (if
	 * EXECUTING) or UNDEFINED and changes nothing. A first sync only downloads, even while the job
	 * is STOPED. A regular run uploads, downloads and runs maintenance when due.
	 */
	public beSyncResult SyncNow(boolean firstSync) {

		beSyncResult result = new beSyncResult();

		try {

            if (isConnected) {
                //Si el servicio de SYNC no fue iniciado devuelve el control
                if (SYNCSTATUS != beSyncInfo.enumSyncStatus.STARTED && !firstSync) {
	                if (SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING)
		                result.Result = beSyncResult.enumSyncResult.PROCESSISRUNNING;
					else
		                result.Result = beSyncResult.enumSyncResult.UNDEFINED;
                } else {

	                // Cancels the pending alarm so it cannot fire during the run; the finally
	                // block arms a new one.
	                StopTimer_Sync();

                    // Kept so the finally block can return to STARTED, or to STOPED for a first
                    // sync that ran while the job was stopped.
                    beSyncInfo.enumSyncStatus currentStatus = SYNCSTATUS;
                    try {

                        SYNCSTATUS = beSyncInfo.enumSyncStatus.EXECUTING;

                        // An empty DeviceID is fetched again from the registry on each run; while
                        // none is found, no upload or download happens.
                        if (DeviceID.equals(""))
                            DeviceID = Registry.GetInstance().GetDeviceID();

                        //Si tengo definido el DeviceID ejecuto la sincronización
                        if (!DeviceID.equals("")) {

                            if (firstSync) {
	                            result = DownloadInformation();
							} else {
								// Upload failures are swallowed inside UploadDataToServer, so the
								// result of a regular run comes only from DownloadInformation.
								UploadDataToServer();
	                            result = DownloadInformation();

								//Ejecutando Maintenance cada 10 minutos
								if ((System.currentTimeMillis() - lastMaintenance) >=
										maintenanceFrequency) {
									// With the defaults, a run 300000 ms after the last
									// maintenance skips it, and a run 600000 ms after performs it.
									Maintenance();
								}
							}
                        }
                    } catch (Exception exc) {
                        result.Result = beSyncResult.enumSyncResult.FAILED;
                    } finally {

                        // If StopService set STOPED during the run, the status stays STOPED and no
                        // alarm is armed, so a finishing run does not undo a stop.
                        if (SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING) {
	                        SYNCSTATUS = currentStatus;
	                        // A first sync arms the 5-second alarm even when the restored status
	                        // is STOPED.
	                        if (firstSync) {
		                        InitialSync = true;
		                        StartFirstTimer_Sync();
	                        }
							else if (SYNCSTATUS == beSyncInfo.enumSyncStatus.STARTED) {
		                        InitialSync = false;
		                        StartTimer_Sync();
	                        }
                        }
                    }

	                //We need to let the main window know how it ended
	                Bundle b = new Bundle();
	                JSONObject jsonParams = new JSONObject();
	                jsonParams.put("SyncResult", result.Result.getValue());
	                b.putString("JSONParams", jsonParams.toString());

	                broadcastIntent.putExtras(b);
	                sendBroadcast(broadcastIntent);

	                if (syncProgressCallback != null) {
		                syncProgressCallback.dismiss();
		                syncProgressCallback = null;
	                }
                }
            } else {
                // Offline, there is no upload or download, but the same result broadcast and
                // callback dismissal follow, so the waiting window is still told.
                result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;

	            //We need to let the main window know how it ended
	            Bundle b = new Bundle();
	            JSONObject jsonParams = new JSONObject();
	            jsonParams.put("SyncResult", result.Result.getValue());
	            b.putString("JSONParams", jsonParams.toString());

	            broadcastIntent.putExtras(b);
	            sendBroadcast(broadcastIntent);

	            if (syncProgressCallback != null) {
		            syncProgressCallback.dismiss();
		            syncProgressCallback = null;
	            }
            }
        }
        catch (Exception exc) {
	        ExceptionManager.Publish(exc, getClass().getSimpleName(), "SyncNow");
	        if (syncProgressCallback != null) {
		        syncProgressCallback.dismiss();
		        syncProgressCallback = null;
	        }
        }
        return result;
    }

    /**
     * Sends tracking data by UDP once, with the same STARTED/EXECUTING guard and restore rule as
     * SyncNow but no first-run path. The result is set only for a thrown failure, a run in
     * progress, a stopped job or no connection; otherwise it stays UNDEFINED.
     */
    public beSyncResult.enumSyncResult SyncUDP() {
        beSyncResult.enumSyncResult result = beSyncResult.enumSyncResult.UNDEFINED;

	    try {

		    if (isConnected) {

			    //Si el servicio de SYNC no fue iniciado devuelve el control
			    if (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED) {
				    StopTimer_SyncUDP();

				    beSyncInfo.enumSyncStatus currentStatus = SYNCSTATUS_UDP;
				    try {
					    SYNCSTATUS_UDP = beSyncInfo.enumSyncStatus.EXECUTING;

					    if (DeviceID.equals(""))
						    DeviceID = Registry.GetInstance().GetDeviceID();

					    //Si tengo definido el DeviceID ejecuto la sincronización
					    if (!DeviceID.equals("")) {
						    brSync obSync = new brSync();
						    obSync.SendTrackingByUDP(DeviceID, UserID, null);
					    }

				    } catch (Exception ignored) {
					    result = beSyncResult.enumSyncResult.FAILED;
				    } finally {
					    // As in SyncNow, a stop during the send leaves STOPED and no UDP alarm
					    // armed.
					    if (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.EXECUTING) {
						    SYNCSTATUS_UDP = currentStatus;
						    if (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.STARTED) {
							    StartTimer_SyncUDP();
						    }
					    }
				    }
			    } else {
				    if (SYNCSTATUS_UDP == beSyncInfo.enumSyncStatus.EXECUTING)
					    result = beSyncResult.enumSyncResult.PROCESSISRUNNING;
				    else
					    result = beSyncResult.enumSyncResult.UNDEFINED;
			    }
		    } else {
			    result = beSyncResult.enumSyncResult.CONNECTIONERROR;
		    }

	    } catch (Exception exc) {
		    ExceptionManager.Publish(exc, getClass().getSimpleName(), "SyncUDP");
	    }

        return result;
    }

	/**
	 * Exports binaries and waits for them, then sends each object in turn. Every exception is
	 * swallowed, so a failed upload does not stop the download that SyncNow runs next.
	 */
	private void UploadDataToServer() {
		try {
			brSync obSync = new brSync();

			//ObtengoTodos los objetos que deben ser Sincronizados
			ArrayList<beSyncObject> syncObjects = obSync.GetSyncObjectsUpload();

			if (syncObjects != null) {
				beSyncResult syncResult;
                obSync.ExportBinariesToAWS(DeviceID, UserID);

                if (obSync.BINARIES_PROCESSING > 0) {
                    // Waits at most 5000 ms per binary counted at the start: three pending
                    // binaries give a 15000 ms limit. The loop spins without sleeping until the
                    // count reaches zero or the time runs out.
                    long stopTime = System.currentTimeMillis() + (obSync.BINARIES_PROCESSING * 5000);

                    while (System.currentTimeMillis() < stopTime && obSync.BINARIES_PROCESSING > 0) {
                        //Allow for Binaries to export to AWS
                    }
                }

				for (beSyncObject syncObject : syncObjects) {

                    syncResult = obSync.SendNewDataToServer(ApplicationID, DeviceID, UserID, syncObject);

					//If we can not send the information then we exit from the loop
					if (syncResult.Result != beSyncResult.enumSyncResult.CONNECTIONERROR) {
						continue;
					} else {
						break;
					}
                }
			}
		}
		catch (Exception ignored)
		{
		}

	}

	/**
	 * Downloads pages until a page is empty, a result is not OK, the processor has nothing
	 * remaining, or the job leaves EXECUTING. Example: Remaining is 2 after the first page and 0
	 * after the second; that gives two fetches, then one AfterDownloadProcess call. Returns the
	 * last server result, or FAILED when a page fails to process or anything throws.
	 */
	private beSyncResult DownloadInformation() {
		beSyncResult syncResult = new beSyncResult();
		try {

				//Obtengo el JSON con toda la información
				syncResult = obMobileSync.GetNewData(ApplicationID, DeviceID, UserID);
				if (syncResult.Result == beSyncResult.enumSyncResult.OK) {

					JSONArray jsonArray = new JSONArray(syncResult.Data);

					//Si tengo información procedo a procesarla
					if (jsonArray.length() > 0) {

						beSyncInfo syncInfo = new beSyncInfo();
						syncInfo.DeviceID = DeviceID;
						syncInfo.UserID = UserID;
						syncInfo.SyncType = beSyncInfo.enumSyncType.JSON;
						syncInfo.Obj = jsonArray;

						DataProcessor obProcessor = new DataProcessor(syncInfo);

						boolean process = true;

						while (syncResult.Result == beSyncResult.enumSyncResult.OK && process) {

							if (obProcessor.ProcessData()) {

								// Checking SYNCSTATUS lets StopService end a long download between
								// pages.
								if (obProcessor.Remaining > 0 && (SYNCSTATUS == beSyncInfo.enumSyncStatus.EXECUTING)) {

									//Loop to get remaining records
									//Voy llamando al Server y procesando la información
									syncResult = obMobileSync.GetNewData(ApplicationID, DeviceID, UserID);
									if (syncResult.Result == beSyncResult.enumSyncResult.OK) {

										jsonArray = new JSONArray(syncResult.Data);

										//Load up the Object with the new data
										obProcessor.syncInfo.Obj = jsonArray;

										//Si no tengo más información dejo de procesar
										if (jsonArray.length() <= 0) {
											process = false;
										}
                                    } else {
                                        process = false;
                                    }
                                } else {
									process = false;
                                }
                            } else {
								syncResult.Result = beSyncResult.enumSyncResult.FAILED;
								process = false;
                            }
                        }

						// jsonSummary is cleared after use, so the hooks run once per download.
						if (obProcessor.jsonSummary != null) {
							AfterDownloadProcess(obProcessor.jsonSummary);
							obProcessor.jsonSummary = null;
						}
					}

					// Runs after any OK first response, empty or not; it goes through the
					// singleton, which is this service once onCreate has run.
					GetInstance().ClearProgress();
				}

		}
		catch (Exception exc) {
			syncResult.Result = beSyncResult.enumSyncResult.FAILED;
		}

		return syncResult;
	}

	/**
	 * For each object with an after-download hook whose TableName is a key in the summary, it
	 * loads the module named by AfterDownload_ClassName from the registry. That module gets the
	 * summary's int for the table. Example: a summary {"Orders": 12} calls the Orders hook with
	 * 12. Objects missing from the summary or with an empty class name are skipped, and a failing
	 * hook does not stop the rest.
	 */
	private void AfterDownloadProcess(JSONObject jsonSummary) {
		try {

			beSyncObject syncObject = null;
			brSync obSync = new brSync();

			//Obtengo todos los objetos con proceso posterior a la descarga
			ArrayList<beSyncObject> syncObjects = obSync.GetSyncObjectsWithAfterDownload();

			if (syncObjects != null) {
				Iterator itr = syncObjects.iterator();

				ICoreSync syncClass;
				Registry r = Registry.GetInstance();

				while(itr.hasNext()) {
					try {
						syncObject = (beSyncObject)itr.next();

						//Si tengo JSON lo proceso
						if (jsonSummary.has(syncObject.TableName)) {

							if (!syncObject.AfterDownload_ClassName.equals("")) {
								syncClass = (ICoreSync)r.GetModule(syncObject.AfterDownload_ClassName);
								syncClass.AfterDownload(jsonSummary.getInt(syncObject.TableName));
							}
						}
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

    /**
     * lastMaintenance changes only when brSync.Maintenance returns normally, so a failed
     * maintenance is tried again on the next regular sync. The time is also stored in preferences
     * under LastMaintenance.
     */
    private void Maintenance() {
        try {

            brSync obSync = new brSync();
            obSync.Maintenance();
            lastMaintenance = System.currentTimeMillis();

            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LastMaintenance", lastMaintenance);
            editor.apply();

        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "Maintenance");
        }

    }

    /**
     * Online means Wi-Fi or mobile is CONNECTED, and a missing ConnectivityManager counts as
     * offline. BROADCAST_ACTION_CONNECTION goes out only when the result differs from the previous
     * value.
     */
    public boolean Connected() {
        try {

            ConnectivityManager connec = (ConnectivityManager)this.getSystemService(
                                                    Context.CONNECTIVITY_SERVICE);

            boolean currentStatus = isConnected;
            if (connec != null) {
                // Check for network connections
                NetworkInfo connWifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo connMob = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if ((connWifi != null && connWifi.getState() == NetworkInfo.State.CONNECTED) || (connMob != null
                        && connMob.getState() == NetworkInfo.State.CONNECTED)) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            } else {
                isConnected = false;
            }

            if (currentStatus != isConnected)
                sendBroadcast(new Intent(BROADCAST_ACTION_CONNECTION));

        } catch (Exception ignored) { }

        return isConnected;
    }

    /**
     * Each call starts a new thread whose result is discarded. The sync runs only while the data
     * job is STARTED, and a call made during a run just gets PROCESSISRUNNING.
     */
    public void SyncNowInThread() {
	    try {
		    final Thread t = new Thread() {
			    @Override
			    public void run() {
				    SyncNow(false);
			    }
		    };
		    t.start();
	    } catch (Exception exc) {
		    ExceptionManager.Publish(exc, getClass().getSimpleName(), "SyncNowInThread");
	    }
    }

    /**
     * Same pattern for the UDP send, with its result discarded.
     */
    public void SyncUDPInThread() {
        try {
            final Thread t = new Thread() {
                @Override
                public void run() {
                    SyncUDP();
                }
            };
            t.start();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "SyncUDPInThread");
        }
    }

	/**
	 * Uses its own MobileSync, then runs a regular SyncNow on the same background thread, which
	 * does nothing unless the data job is STARTED. Exceptions from either step are swallowed.
	 */
	public void ProcessRawDataRequestInThread(final String tableName, final int timeoutRead) {
		try {
			final Thread t = new Thread() {
				@Override
				public void run() {
					try {
						MobileSync mobileSync = new MobileSync();
						mobileSync.ProcessRawDataRequest(ApplicationID, DeviceID, UserID, tableName, timeoutRead);
						SyncNow(false);
					}
					catch (Exception ignored) {
					}
				}
			};
			t.start();
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "ProcessRawDataRequestInThread", false);
		}
	}
}
