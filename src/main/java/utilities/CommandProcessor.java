/*
 * Dispatches incoming beCommand objects by their command type. Each case applies a setting, runs a
 * script, raises a notification, logs out, updates the app or wipes data, and sets cmd.Processed.
 * ProcessCommand first skips commands whose non-empty GUID daUtilities reports as already
 * existing, then records each handled command through daUtilities.SaveCommand. Settings changed by
 * command go both to the shared LocationService.Settings fields and to default SharedPreferences.
 * An error inside a case is printed and the command is still saved, while an error outside the
 * cases is published to ExceptionManager.
 */
package utilities;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.GCMNotification;
import general.ICoreCommandProcessor;
import general.Registry;
import general.beCommand;

import gps.LocationService;
import static gps.LocationService.Settings;

import log.LogPublisher;

import org.json.JSONObject;

import synchronization.Updater;
import synchronization.daSync;

/**
 * Command Processor
 */
public class CommandProcessor {

    /**
     * Process the input command
     *
     * @param cmd Command to process
     * @return True if command was processed, false otherwise
     */
    public boolean ProcessCommand(beCommand cmd) {
        try {
            Registry r = Registry.GetInstance();
            // Registry serves as the Context for the default preferences; each case writes with
            // apply(), which updates the in-memory values at once and saves to disk
            // asynchronously.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(r);

            // Unknown type IDs map to UNDEFINED; such a command is neither saved nor logged, and
            // the Processed value it arrived with is returned unchanged.
            enumCommandType cmdType = enumCommandType.fromInteger(cmd.CommandTypeID);

            if (cmdType == enumCommandType.UNDEFINED) {
                r.ShowToast("The command type " + String.valueOf(cmd.CommandTypeID) + "=" + cmd.Command + " is undefined", Toast.LENGTH_LONG);
                return cmd.Processed;
            }

            daUtilities daUtil = new daUtilities();

            // Only commands with a non-empty GUID are checked for duplicates, so an empty GUID
            // always goes on to be processed. A duplicate returns false without being saved or
            // logged again.
            if ((cmd.CommandGUID.length() > 0) && daUtil.ExistCommand(cmd)) {
                LogPublisher.Publish(getClass().getName(), "ProcessCommand", "Command ignored: " + cmd.AppCommand + ", Type: " + String.valueOf(cmd.CommandTypeID) + ", Source: " + String.valueOf(cmd.Source));
                return false;
            }

            // This inner try keeps a failing case, such as bad JSON or a non-numeric number, from
            // skipping SaveCommand below. The command is still recorded, with Processed as it
            // stood when the exception hit.
            try {

                switch (cmdType) {

                    case APP_COMMAND:
                        // The handler class name comes from the Registry attribute AppCommandClass
                        // and is looked up as a module; when none is configured, a toast is shown
                        // and Processed stays unchanged.
                        String appCmdClass = r.GetAttributeAsString("AppCommandClass");

                        if (appCmdClass.equals("")) {
                            r.ShowToast("The application does not have command class defined, Command: " + cmd.Command, Toast.LENGTH_LONG);
                            break;
                        }

                        ICoreCommandProcessor appCmdProc = (ICoreCommandProcessor) r.GetModule(appCmdClass);
                        cmd.Processed = appCmdProc.ProcessCommand(cmd);
                        break;

                    case DB_SCRIPT:
                        // An empty script counts as done without touching the database.
                        if (cmd.Command.equals("")) {
                            cmd.Processed = true;
                            break;
                        }

                        daSync ds = new daSync();
                        // The script's boolean result becomes Processed.
                        cmd.Processed = ds.ExecuteScript("", cmd.Command);
                        break;

                    case PUSH_NOTIFICATION:
                        // Command must be JSON holding typ, title and msg; a missing key throws a
                        // JSONException, which is caught below and leaves Processed unchanged.
                        JSONObject jsonCommand = new JSONObject(cmd.Command);
                        Intent pushIntent = new Intent();
                        pushIntent.putExtra("typ", jsonCommand.getString("typ"));
                        pushIntent.putExtra("title", jsonCommand.getString("title"));
                        pushIntent.putExtra("msg", jsonCommand.getString("msg"));

                        ComponentName comp = new ComponentName(Registry.GetInstance(), GCMNotification.class.getName());
                        // The intent is aimed at GCMNotification and started through
                        // WakefulBroadcastReceiver, which holds a wake lock while that service
                        // starts.
                        WakefulBroadcastReceiver.startWakefulService(Registry.GetInstance(), (pushIntent.setComponent(comp)));
                        cmd.Processed = true;
                        break;

                    case LOGOUT:
                        // Command holds the ID of the user to log out; a non-numeric value throws,
                        // is caught below, and nothing is changed.
                        int intendedUserId = Integer.parseInt(cmd.Command);
                        int currentUserId = r.GetAttributeAsInt("UserID");

                        // The session ends only when the current UserID equals the target or reads
                        // as -1; otherwise only the database flag below is set.
                        if (currentUserId == intendedUserId || currentUserId == -1) {
                            try {
                                String cmdHandlerClass = r.GetAttributeAsString("AppCommandClass");

                                if (!cmdHandlerClass.equals("")) {
                                    ICoreCommandProcessor cmdHandler = (ICoreCommandProcessor) r.GetModule(cmdHandlerClass);
                                    // The app handler's hook runs before the logout, and a failure
                                    // in it is printed without stopping the logout.
                                    cmdHandler.BeforeLogoutCommand();
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }

                            // The ForceOnlineLogin flag is set in preferences here and on the
                            // user's database row by ForceOnlineLogin below.
                            SharedPreferences.Editor spe = sp.edit();
                            spe.putBoolean("ForceOnlineLogin", true);
                            spe.apply();

                            JSONObject parms = new JSONObject();
                            parms.put("LoggedToOtherDevice", true);
                            r.Logout(parms);
                        }

                        // Runs whether or not the current user matched, so the target user's row
                        // is flagged in either case.
                        this.ForceOnlineLogin(intendedUserId);
                        cmd.Processed = true;
                        break;

                    case UPDATE_APP:
                        SharedPreferences.Editor sped1 = sp.edit();
                        // The status and the update JSON are stored in preferences before
                        // Updater.Execute is called, and apply() makes them readable in memory
                        // straight away.
                        sped1.putInt("UPDATER_STATUS", Updater.enumUpdaterStatus.DOWNLOAD.getValue());
                        sped1.putString("UPDATER_JSON", cmd.Command);
                        sped1.apply();

                        Updater updater = new Updater();
                        updater.Execute();
                        cmd.Processed = true;
                        break;

                    case SHOW_TOAST:
                        // Only "0" or "1" is accepted; any other value shows an error toast and
                        // leaves Processed unchanged.
                        if (!cmd.Command.equals("0") && !cmd.Command.equals("1")) {
                            r.ShowToast("Wrong format on command " + cmdType.toString() + " " + cmd.Command, Toast.LENGTH_LONG);
                            break;
                        }

                        // The static LogPublisher flag changes at once, and the preference holds
                        // the choice.
                        LogPublisher.showToast = cmd.Command.equals("1");
                        SharedPreferences.Editor sped = sp.edit();
                        sped.putBoolean("pref_showToast", LogPublisher.showToast);
                        sped.apply();
                        r.ShowToast("Show Toast changed to " + String.valueOf(LogPublisher.showToast), Toast.LENGTH_LONG);
                        cmd.Processed = true;
                        break;

                    case DELETE_DATABASE:
                        // The wipe runs only when the command carries this device's ID; a command
                        // naming another device does nothing and leaves Processed unchanged.
                        if (cmd.Command.equals(r.GetDeviceID())) {
                            cmd.Processed = this.DeleteDatabase();

                            // Preferences are flagged and the logout runs only after a successful
                            // delete.
                            if (cmd.Processed) {
                                SharedPreferences.Editor _editor = sp.edit();
                                _editor.putBoolean("ForceOnlineLogin", true);
                                _editor.apply();

                                JSONObject parms = new JSONObject();
                                parms.put("LoggedToOtherDevice", true);
                                r.Logout(parms);
                            }
                        }
                        break;

                    case SERVER_IP:
                        // The new address takes effect in Settings at once and is saved to
                        // pref_serverIP without any format check.
                        Settings.ServerIP = cmd.Command;
                        SharedPreferences.Editor _editor = sp.edit();
                        _editor.putString("pref_serverIP", cmd.Command);
                        _editor.apply();
                        cmd.Processed = true;
                        r.ShowToast("Server IP was changed to: " + cmd.Command, Toast.LENGTH_LONG);
                        break;

                    case SERVER_PORT:
                        // Parsed before anything is saved, so a non-numeric port throws, is caught
                        // below, and changes neither Settings nor preferences. The preference
                        // stores the string form.
                        Settings.ServerPort = Integer.parseInt(cmd.Command);
                        _editor = sp.edit();
                        _editor.putString("pref_serverPort", cmd.Command);
                        _editor.apply();
                        r.ShowToast("Server Port was changed to: " + cmd.Command, Toast.LENGTH_LONG);
                        cmd.Processed = true;
                        break;

                    case TRACKING_ON:
                        // Any value other than "1" means off.
                        boolean isOn = cmd.Command.equals("1");

                        // GPS is started or stopped only when the value really changes; the toast
                        // and Processed = true happen in either case.
                        if (isOn != Settings.TrackingOn) {
                            Settings.TrackingOn = isOn;
                            _editor = sp.edit();
                            _editor.putBoolean("pref_trackingOn", Settings.TrackingOn);
                            _editor.apply();

                            if (Settings.TrackingOn)
                                Registry.GetInstance().StartGPSService();
                            else {
                                // Stopping needs a running LocationService instance; when
                                // GetInstance returns null there is nothing to stop.
                                LocationService svc = LocationService.GetInstance();
                                if (svc != null) {
                                    svc.stopGPS();
                                }
                            }
                        }

                        r.ShowToast("Tracking has been changed to " + String.valueOf(cmd.Command.equals("1")), Toast.LENGTH_LONG);
                        cmd.Processed = true;
                        break;

                    case ACCELEROMETER:
                        // Any value other than "1" turns the accelerometer use off.
                        boolean use_acc = cmd.Command.equals("1");

                        if (use_acc != Settings.UseAccelerometerWhenAvailable) {
                            Settings.UseAccelerometerWhenAvailable = use_acc;

                            // A change restarts GPS by stopping the current service and starting
                            // it again, but only while tracking is on and a LocationService
                            // instance exists.
                            if (Settings.TrackingOn) {
                                LocationService svc = LocationService.GetInstance();

                                if (svc != null) {
                                    svc.stopGPS();
                                    r.StartGPSService();
                                }
                            }
                        }

                        r.ShowToast("Use accelerometer has been changed to " + String.valueOf(cmd.Command.equals("1")), Toast.LENGTH_LONG);
                        cmd.Processed = true;
                        break;

                    case TEST:
                        r.ShowToast("Testing SMS receiver: " + cmd.Command, Toast.LENGTH_LONG);
                        cmd.Processed = true;
                        break;

                    // Known types without a case here show a toast and leave Processed unchanged.
                    default:
                        r.ShowToast("The command " + cmdType.toString() + " " + cmd.Command + ", is not implemented", Toast.LENGTH_LONG);
                        break;
                }
            } catch (Exception exc) {
                // Printed only, so the command still reaches SaveCommand below.
                exc.printStackTrace();
            }

            // Recorded whether or not the case succeeded, with its final Processed value.
            daUtil.SaveCommand(cmd);
            LogPublisher.Publish(getClass().getName(), "ProcessCommand", "Command: " + cmd.AppCommand + ", Type: " + String.valueOf(cmd.CommandTypeID) + ", Source: " + String.valueOf(cmd.Source));
        } catch (Exception exc_main) {
            // Failures outside the switch, such as in the duplicate check or in SaveCommand, are
            // published, and Processed is returned as it stands.
            ExceptionManager.Publish(exc_main, getClass().getName(), "ProcessCommand");
        }

        return cmd.Processed;
    }

    /**
     * Sets ForceOnlineLogin to 1 on the Users row whose ID matches; an ID with no row updates
     * nothing and raises no error.
     */
    private void ForceOnlineLogin(int UserID) {
        ConnectionManager conn = null;
        try {
            conn = new ConnectionManager();
            conn.GetConnection();

            // sqliteDBInstance is read only after GetConnection has run.
            SQLiteDatabase db = conn.sqliteDBInstance;
            ContentValues cv = new ContentValues();
            cv.put("ForceOnlineLogin", "1");

            String where = "ID=?";
            String[] parms = { String.valueOf(UserID) };

            db.update("Users", cv, where, parms);
        } catch (Exception exc_main) {
            ExceptionManager.Publish(exc_main, this.getClass().getSimpleName(), "ForceOnlineLogin");
        } finally {
            // Closing in finally releases the connection even when the update throws.
            conn.CloseConnection();
        }
    }

    /**
     * Deletes the app's database, the one that ConnectionManager opens; the next connection
     * creates it again, empty.
     *
     * @return True if the database was deleted
     */
    public boolean DeleteDatabase() {
        try {
            Registry r = Registry.GetInstance();
            // The helper is the module named by the DBConstructor Registry attribute, and a
            // missing or wrong module throws into the catch below.
            SQLiteOpenHelper db = (SQLiteOpenHelper) r.GetModule(r.GetAttributeAsString("DBConstructor"));
            // the helper's lock keeps other threads from opening it again before it is deleted
            synchronized (db) {
                // Closed before deleting so no open handle remains on the file;
                // Context.deleteDatabase then removes the file and its companion files.
                db.close();
                return r.deleteDatabase(db.getDatabaseName());
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "DeleteDatabase");
            // Any failure is published and reported as false, so the caller skips the logout.
            return false;
        }
    }
}
