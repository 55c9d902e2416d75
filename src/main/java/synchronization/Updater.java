/*
 * Runs an in-app update as a state machine whose state is an integer kept under UPDATER_STATUS in
 * the default SharedPreferences, so the update can resume after a restart. Execute compares the
 * installed versionCode with the versionCode in the JSON stored under UPDATER_JSON and dispatches
 * on the stored state. DownloadFile fetches the package through DownloadManager, Notification asks
 * the user to install, Install opens the system package installer, and FinishUpdate reports the
 * new version through MobileSync. Each step writes the next state and then either calls Execute
 * again or waits for the next outside call. The steps also share the keys UPDATER_FILE and
 * UPDATER_DOWNLOAD_DATE and the "CurrentContext" object held by Registry.
 */
package synchronization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.AppConstants;
import utilities.Utilities;

/**
 * Holds no fields; all progress lives in preferences, so any new instance continues from wherever
 * the last one stopped.
 */
public class Updater
{
    /**
     * Entry point, called from outside and again by the other methods after each state change. It
     * does nothing until some caller has written UPDATER_STATUS and a non-empty UPDATER_JSON.
     */
    public void Execute() {
        try
        {
            Registry r = Registry.GetInstance();
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
            // The current context supplies the package name here; DownloadFile and Install later
            // cast it to Activity, so it must be one.
            final Context context = (Context) r.GetAttribute("CurrentContext");

            if (pref.contains("UPDATER_STATUS")) {
                String updaterVersionInfo = pref.getString("UPDATER_JSON", "");
                // Installed versionCode of this package, compared with the JSON's versionCode to
                // tell whether the update is still pending.
                int actualVersionCode = r.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (updaterVersionInfo.length() > 0) {
                    final JSONObject jsonCommandVersion = new JSONObject(updaterVersionInfo);
                    // Only a strictly newer versionCode drives the state machine. For example,
                    // installed 41 and JSON 42 dispatches on the state, while installed 42 and
                    // JSON 42 goes to FinishUpdate.
                    if (actualVersionCode < jsonCommandVersion.getInt("versionCode")) {
                        int intStatus = pref.getInt("UPDATER_STATUS", 0);
                        // Stored integers with no matching constant come back as NONE, which falls
                        // into the empty NONE case.
                        enumUpdaterStatus status = enumUpdaterStatus.fromInteger(intStatus);
                        switch (status){
                            case NONE:
                                break;
                            case DOWNLOAD_IN_PROCESS:
                                Calendar c = Calendar.getInstance();
                                // The start time comes from the UTC date that DownloadFile writes
                                // just before it enqueues the download.
                                Calendar init = DateManagement.GetLocalDate(pref.getString("UPDATER_DOWNLOAD_DATE", ""));
                                Date actualDate = c.getTime();
                                Date  initDate = init.getTime();
                                // Start 10:00 and now 11:01 gives 3660 s, which is more than 3600,
                                // so the state goes back to DOWNLOAD. At exactly 3600 s the state
                                // is kept. The reset only changes the state; the new download
                                // starts on the next Execute call.
                                long diffInMs = actualDate.getTime() - initDate.getTime();
                                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                                // a download running for more than an hour is restarted
                                if (diffInSec > 3600) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                                    editor.putInt("UPDATER_STATUS", enumUpdaterStatus.DOWNLOAD.value);
                                    editor.apply();
                                }
                                break;
                            case DOWNLOAD:
                                if (updaterVersionInfo.length() > 0){
                                    // A plain substring test on the raw JSON text decides whether
                                    // the URL key is present. Without it the state drops to NONE,
                                    // and nothing more happens until other code writes a new
                                    // state.
                                    if (updaterVersionInfo.contains("instalationFileURL"))
                                       DownloadFile(jsonCommandVersion.getString("instalationFileURL"));
                                   else{
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                                        editor.putInt("UPDATER_STATUS", enumUpdaterStatus.NONE.value);
                                        editor.apply();
                                   }
                                }
                                else{
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                                    editor.putInt("UPDATER_STATUS", enumUpdaterStatus.NONE.value);
                                    editor.apply();
                                }
                                break;
                            case NOTIFICATION:
                                Notification();
                                break;
                            case INSTALL:
                                Install();
                                break;
                            case FISNIH:
                                FinishUpdate();
                                break;
                            default:
                                break;
                        }
                    }
                    else {
                        // the version is installed: the server is told, the file deleted and the state set back to NONE
                        FinishUpdate();
                    }
                }
            }
        }
        catch(Exception exc)
        {
            // Any failure, such as unparsable JSON or a missing versionCode, is published and
            // leaves the stored state as it was.
            ExceptionManager.Publish(exc,  getClass().getSimpleName(), "Execute");
        }
    }

    /**
     * Works out the local target path and records it under UPDATER_FILE. It then either reuses an
     * existing file or starts a DownloadManager download that a background thread polls to
     * completion.
     */
    private void DownloadFile(String urlFile) {
        Registry r = Registry.GetInstance();
        final Context context = (Context) r.GetAttribute("CurrentContext");
        try
        {
            Utilities util = new Utilities();
            JSONObject jsonDeviceInfo = util.GetDeviceInfo();

            // The file name is the text after the last slash, so "files/app.apk" gives "app.apk".
            // A URL with no slash gives lastIndexOf -1 and keeps the whole string.
            final String fileName = urlFile.substring(urlFile.lastIndexOf("/") + 1);
            File file;

            // When the public Downloads path contains "mnt/", the path is rebuilt from the
            // external storage root plus the Downloads folder name; otherwise the public Downloads
            // directory is used as is.
            if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath().contains("mnt/")) {
                file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/", fileName);
            }
            else {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            }

            final String filePath = file.getAbsolutePath();

            // The path is stored before either branch, so Install and FinishUpdate later read the
            // same file.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
            editor.putString("UPDATER_FILE", filePath);
            editor.apply();
            // An existing file with this name counts as downloaded. The state jumps to
            // NOTIFICATION and Execute runs again on the UI thread to show the dialog.
            if (file.exists()) {
                editor.putInt("UPDATER_STATUS", enumUpdaterStatus.NOTIFICATION.value);
                editor.putString("UPDATER_FILE", filePath);
                editor.apply();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Execute();
                    }
                });
            }
            else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlFile));
                // The download notification text ends with AppVersionName taken from the device
                // info JSON.
                request.setDescription(r.getString(R.string.new_version_app_msg) + " " + jsonDeviceInfo.getString("AppVersionName"));
                request.setTitle(r.getString(R.string.new_version_app_title));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                Uri destination;

                destination = Uri.fromFile(file);
                request.setDestinationUri(destination);

                // get download service and enqueue file
                final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                // The state and the UTC start time are written before enqueueing, so Execute's
                // one-hour check has a start time while the download runs. If enqueue throws, the
                // outer catch sets the state back to DOWNLOAD.
                editor.putInt("UPDATER_STATUS", enumUpdaterStatus.DOWNLOAD_IN_PROCESS.value);
                editor.putString("UPDATER_DOWNLOAD_DATE", DateManagement.GetUtcDate(GregorianCalendar.getInstance()));
                editor.apply();
                final long downloadID = manager.enqueue(request);

                // Polling runs on a separate thread so the UI thread is not held while the
                // download runs. A Looper is prepared for that thread only if it has none.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (Looper.myLooper() == null) {
                                Looper.prepare();
                            }
                            // poll the download manager until the download has finished
                            boolean downloading = true;
                            // The loop exits on STATUS_SUCCESSFUL or on a null cursor, and
                            // STATUS_FAILED throws. Any other status, such as pending or running,
                            // queries again at once with no delay between queries.
                            while (downloading) {
                                DownloadManager.Query q = new DownloadManager.Query();
                                q.setFilterById(downloadID);
                                Cursor cursor = manager.query(q);
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                        downloading = false;
                                    } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                        cursor.close();
                                        throw new Exception("The download of " + fileName + " failed");
                                    }
                                    cursor.close();
                                } else {
                                    // A null query result ends the loop the same way as success
                                    // and moves the state to NOTIFICATION.
                                    downloading = false;
                                }
                            }

                            // Notification builds a dialog, so Execute is re-entered through
                            // runOnUiThread instead of being called from this thread.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                            editor.putInt("UPDATER_STATUS", enumUpdaterStatus.NOTIFICATION.value);
                            editor.apply();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Execute();
                                }
                            });
                        } catch (Exception exc) {
                            // On failure the state returns to DOWNLOAD and Execute runs again.
                            // While the JSON still offers a newer version with a URL, this calls
                            // DownloadFile again right away.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                            editor.putInt("UPDATER_STATUS", enumUpdaterStatus.DOWNLOAD.value);
                            editor.apply();

                            // getClass() here names the anonymous Runnable, not Updater.
                            ExceptionManager.Publish(exc, getClass().getSimpleName(), "Run");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Execute();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        catch(Exception exc)
        {
            // Unlike the thread's failure path, this sets DOWNLOAD without calling Execute, so the
            // retry waits for the next outside call.
            ExceptionManager.Publish(exc,  getClass().getSimpleName(), "DownloadFile");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
            editor.putInt("UPDATER_STATUS", enumUpdaterStatus.DOWNLOAD.value);
            editor.apply();
        }
    }

    /**
     * Plays the notification sound and shows a dialog. Only the positive button moves the state to
     * INSTALL; closing the dialog any other way leaves NOTIFICATION, so the next Execute shows it
     * again.
     */
    private void Notification() {
        try {
            AppConstants.PlaySound(RingtoneManager.TYPE_NOTIFICATION);
            Registry r = Registry.GetInstance();
            final Context context = (Context) r.GetAttribute("CurrentContext");
            String title = r.getString(R.string.new_version_notification_title);
            String msg = r.getString(R.string.new_version_notification_msg);
            String txtPositiveButton = r.getString(R.string.new_version_notification_positive_button);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(title);
            alert.setMessage(msg);
            // If the button text resource is empty, no button is added and the dialog cannot move
            // the state forward.
            if (!txtPositiveButton.equals(""))
            {
                alert.setPositiveButton(txtPositiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the state is written and Execute is called,
                        // so Install's fragment is added with the dialog already dismissed.
                        dialog.cancel();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                        editor.putInt("UPDATER_STATUS", enumUpdaterStatus.INSTALL.value);
                        editor.apply();
                        Execute();
                    }
                });
            }

            alert.show();


        } catch (Exception exc)
        {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "Notification");
        }
    }

    /**
     * Launches the installer from a fragment with no UI. Committing the fragment attaches it, and
     * onAttach then starts the install activity through the fragment's startActivityForResult.
     * Each call adds another fragment under the same tag.
     */
    private void Install() {
        try {
            final Registry r = Registry.GetInstance();
            Context context = (Context) r.GetAttribute("CurrentContext");
            FragmentManager fragManager = ((Activity)context).getFragmentManager();

            Fragment f = new Fragment() {
                @Override
                public void onAttach(Activity activity) {
                    super.onAttach(activity);
                    try
                    {
                        ComponentName comp;
                        // The installer component depends on the SDK level:
                        // com.android.packageinstaller below 23 and
                        // com.google.android.packageinstaller from 23. Both use the same activity
                        // class.
                        if (Build.VERSION.SDK_INT < 23)
                            comp = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
                        else
                            comp = new ComponentName("com.google.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                        String file = pref.getString("UPDATER_FILE", "");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(r).edit();
                        // The state is set to FISNIH before the installer starts, so the next
                        // Execute reaches FinishUpdate whether or not the install completed.
                        editor.putInt("UPDATER_STATUS", enumUpdaterStatus.FISNIH.value);
                        editor.apply();
                        // The package URI is built from the path stored under UPDATER_FILE by
                        // DownloadFile.
                        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
                        intent.setComponent(comp);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 100);
                    } catch (Exception exc) {
                        // If launching fails the state returns to DOWNLOAD. DownloadFile then
                        // reuses the file if it still exists, or fetches it again.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(r).edit();
                        editor.putInt("UPDATER_STATUS", enumUpdaterStatus.DOWNLOAD.value);
                        editor.apply();
                        ExceptionManager.Publish(exc, getClass().getSimpleName(), "onAttach - fragment");
                    }
                }

                @Override
                public void onDestroy(){
                    super.onDestroy();
                }
            };
            FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
            fragmentTransaction.add(f, "installUpdate");
            fragmentTransaction.commit();
        }
        catch(Exception exc){
            ExceptionManager.Publish(exc,  getClass().getSimpleName(), "Install");
        }
    }

    /**
     * Sends the current device info to the server through MobileSync.UpdateVersion on the calling
     * thread. Only an OK result deletes the downloaded file and resets the state to NONE; any
     * other result leaves the state, so a later Execute tries again.
     */
    private void FinishUpdate() {
        try {
            MobileSync mobileSync = new MobileSync();
            Registry r = Registry.GetInstance();
            String deviceID = r.GetAttributeAsString("DeviceID");
            int applicationID = r.GetAttributeAsInt("ApplicationID");
            Utilities util = new Utilities();
            JSONObject jsonDeviceInfo = util.GetDeviceInfo();
            beSyncResult result = mobileSync.UpdateVersion(applicationID, deviceID, jsonDeviceInfo.toString());
            if (result.Result == beSyncResult.enumSyncResult.OK) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
                String filePath = pref.getString("UPDATER_FILE", "");
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                editor.putInt("UPDATER_STATUS", enumUpdaterStatus.NONE.value);
                editor.apply();
            }
        }
        catch(Exception exc){
            ExceptionManager.Publish(exc,  getClass().getSimpleName(), "FinishUpdate");
        }
    }

    /**
     * These integers are what UPDATER_STATUS stores, so changing one would make a saved state read
     * back as a different step.
     */
    public enum enumUpdaterStatus{
        NONE(0),
        DOWNLOAD(1),
        NOTIFICATION(2),
        INSTALL(3),
        FISNIH(4),
        DOWNLOAD_IN_PROCESS(5)
        ;

        int value;
        public int getValue() {
            return value;
        }

        enumUpdaterStatus(int intValue)
        {
            this.value = intValue;
        }

        /**
         * Maps a stored integer back to its constant; unmatched values such as -1 or 7 keep the
         * NONE default.
         */
        public static enumUpdaterStatus fromInteger(int statusID) {
            enumUpdaterStatus status = NONE;
            switch (statusID) {
                case 0:
                    status = NONE;
                    break;
                case 1:
                    status = DOWNLOAD;
                    break;
                case 2:
                    status = NOTIFICATION;
                    break;
                case 3:
                    status = INSTALL;
                    break;
                case 4:
                    status = FISNIH;
                    break;
                case 5:
                    status = DOWNLOAD_IN_PROCESS;
                    break;
            }
            return status;
        }
    }
}
