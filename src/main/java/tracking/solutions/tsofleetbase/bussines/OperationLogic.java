/*
 * Wraps the calls a mobile fleet-tracking client makes to two remote REST services, turning each
 * JSON reply into entity objects such as units, sensors, work orders and tracking numbers. Each
 * public method follows the same path: it resets the shared result field, builds either a
 * beRestParam list for MobileSync.RestCall or a value map for MobileSync.RestCall_POST, stores the
 * returned beRestCallResult in result, and parses result.Result on success. On a failed call or a
 * parse exception it rewrites result.ErrorCode to SERVERMESSAGE or RESPONSE_INVALID, so callers
 * must read result right after each call, before the next call replaces it. ValidateUser supplies
 * the token that every other method sends.
 */
package tracking.solutions.tsofleetbase.bussines;

import exceptions.ExceptionManager;

import general.DateManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import synchronization.MobileSync;
import synchronization.beRestCallResult;
import synchronization.beRestCallResult.enumErrorCode;
import synchronization.beRestParam;

import tracking.solutions.tsofleetbase.entities.DetailSensor;
import tracking.solutions.tsofleetbase.entities.FindClosest;
import tracking.solutions.tsofleetbase.entities.GarminMessage;
import tracking.solutions.tsofleetbase.entities.HearBeat;
import tracking.solutions.tsofleetbase.entities.LandmarkGroup;
import tracking.solutions.tsofleetbase.entities.MaintenanceSchedule;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;
import tracking.solutions.tsofleetbase.entities.RemoteOutput;
import tracking.solutions.tsofleetbase.entities.SensorAlert;
import tracking.solutions.tsofleetbase.entities.SensorAlertHistory;
import tracking.solutions.tsofleetbase.entities.SensorHistory;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.TrackingNumber;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;
import tracking.solutions.tsofleetbase.entities.WorkOrderStatus;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

/**
 * Clase en la que se ejecutan todas las operaciones mobiles del negocio
 */
public class OperationLogic {

    /**
     * Helper built once in the constructor and reused by every method except ValidateUser, which
     * creates its own MobileSync for the login POST.
     */
    public MobileSync Sync = null;
    /**
     * Outcome of the most recent call; each method sets it to null on entry and then to the
     * helper's reply. A list method returning an empty list can mean either "no rows" or "failed",
     * and only ErrorCode here tells the two apart. Because one field serves every method, two
     * calls running at once on the same instance overwrite each other's outcome.
     */
    public beRestCallResult result;

    /**
     * Builds the sync helper that the GET-style and most POST-style methods depend on; a
     * construction failure is published through ExceptionManager under the tag "OperationLogin"
     * and then rethrown.
     */
    public OperationLogic() throws Exception {
        try {
            this.Sync = new MobileSync();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "OperationLogin");
            // Rethrowing after publishing means no OperationLogic exists with a null Sync, which
            // every method other than ValidateUser dereferences without a check.
            throw exc;
        }
    }

    /**
     * Sends the credentials as a POST map and copies the reply's Data object into a Users when the
     * envelope Code is 1. A Users object is returned in every case, never null; on failure it is
     * empty or partly filled and result carries the reason. Example: a reply of
     * {"Code":0,"Message":"Bad password"} returns an empty Users, sets ErrorCode to SERVERMESSAGE
     * and puts "Bad password" into result.Result for display.
     */
    public Users ValidateUser(String login, String pwd) {
        Users user = new Users();
        // Clearing the field first means a caller can never read the outcome of an earlier call as
        // if it belonged to this one.
        this.result = null;
        try {

            Map<String, Object> values = new HashMap<String, Object>();
            values.put("login", login);
            values.put("password", pwd);
            values.put("AppId", "YOUR_APP_ID");
            // The device language code, such as "en" or "es", goes with most requests in this
            // class so the server can phrase its Message text; the key is "lan" here and "lang" in
            // the units queries.
            values.put("lan", Locale.getDefault().getLanguage());

            // A fresh MobileSync is used for this call rather than this.Sync, so login does not
            // touch the shared helper's state.
            this.result = new MobileSync().RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Authentication", "ValidateUser", values);

            // An OK transport code only means a reply arrived; for these POST calls the envelope's
            // own Code field decides success.
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                // Code 1 is the only value accepted as success; any other value replaces the raw
                // reply in result.Result with the server's Message, so the caller can show that
                // text directly.
                if (code == 1) {
                    JSONObject jsonData = json.getJSONObject("Data");

                    // Every key below is read with a getter that throws when the key is absent, so
                    // a partial Data object ends in the catch block rather than leaving fields
                    // silently empty.
                    user.UserId = jsonData.getInt("userId");
                    user.CompanyId = jsonData.getInt("companyId");
                    user.Token = jsonData.getString("token");
                    user.FullName = jsonData.getString("FullName");
                    user.Mileskms = jsonData.getString("mileskms");
                    user.TemperatureUnit = jsonData.getString("temperatureunit");
                } else {
                    result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                    result.Result = json.getString("Message");
                }
            } else {
                // A transport failure is reported with this fixed English sentence, whatever the
                // device language sent above.
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. " +
                        "Please try again later.";
            }
        } catch (Exception e) {
            // A reply missing any key read above lands here. Fields read before the failing key
            // stay set on the returned user. A failure before the POST returned has no result yet.
            if (result == null)
                result = new beRestCallResult(enumErrorCode.RESPONSE_INVALID, "");
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }

        return user;
    }

    /**
     * Fetches the current state of the account's units in one GET call. The filter string is
     * forwarded unchanged under "f1", so its format is whatever the server expects. The reply is a
     * bare JSON array with no Code envelope, so success is judged only by the transport code.
     */
    public ArrayList<Units> getUnitsInfo(String token, String unitsFilterList) {
        ArrayList<Units> resultList = new ArrayList<Units>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("key", "UNITS_INFO"));
            params.add(new beRestParam("f1", unitsFilterList));
            params.add(new beRestParam("lang", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "GetModuleInfo", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                // An empty body yields an empty list with ErrorCode still OK; a body of "{}" is
                // not skipped here and makes the JSONArray constructor throw, ending as
                // RESPONSE_INVALID, unlike getUnitsHistory.
                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        // Coordinates arrive as text that may use a comma as decimal separator;
                        // swapping it for a dot lets Double.parseDouble read "18,4655" as 18.4655.
                        // A value that still does not parse throws and ends the loop.
                        String strLatitude = jsonObj.getString("LastLatitude").replace(',', '.');
                        String strLongitude = jsonObj.getString("LastLongitude").replace(',', '.');

                        Units unit = new Units();
                        unit.ID = jsonObj.getString("ID");
                        unit.ShortName = jsonObj.getString("ShortName");
                        unit.EventCode = jsonObj.getString("LastEventCode");
                        unit.EventName = jsonObj.getString("LastEventName");
                        unit.EventDate = jsonObj.getString("LastEventDate");
                        unit.Latitude = Double.parseDouble(strLatitude);
                        unit.Longitude = Double.parseDouble(strLongitude);
                        unit.Direction = jsonObj.getString("Direction");
                        unit.Address = jsonObj.getString("Address");
                        // Speed is stored as one display string joining value and unit, so "45"
                        // and "km/h" become "45 km/h"; the number is not kept on its own.
                        unit.Speed = jsonObj.getString("Speed") + " " + jsonObj.getString("SpeedUnit");
                        unit.LicensePlate = jsonObj.getString("LicensePlate");
                        unit.Landmark = jsonObj.getString("Landmark");
                        unit.Temperature = jsonObj.getString("Temperature");
                        unit.DriverName = jsonObj.getString("DriverName");
                        // The integer flag becomes a boolean: 0 gives false and any other value,
                        // such as 1 or 2, gives true.
                        unit.Sleep = jsonObj.getInt("Sleep") == 0 ? false : true;
                        unit.Suspended = jsonObj.getBoolean("Suspended");

                        // If any later item throws, the catch ends the loop; the list returned
                        // still holds the units added before the bad item while ErrorCode reads
                        // RESPONSE_INVALID. The same holds for every parsing loop in this class.
                        resultList.add(unit);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            // Only the code is rewritten here; result.Result still holds the raw reply body, which
            // a maintainer can inspect when a parse fails.
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Fetches the event history of one unit between two date strings, which are forwarded as given
     * under "f1" and "f2". Only the ID and ShortName of the passed Units are used, and each
     * returned row is a new Units object, one per event.
     */
    public ArrayList<Units> getUnitsHistory(String token, Units unitId, String dateFrom, String dateTo) {
        ArrayList<Units> resultList = new ArrayList<Units>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("key", "UNIT_HISTORY"));
            params.add(new beRestParam("ID", unitId.ID));
            params.add(new beRestParam("f1", dateFrom));
            params.add(new beRestParam("f2", dateTo));
            params.add(new beRestParam("lang", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "GetModuleInfo", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                // Both an empty body and the literal "{}" are treated as "no history" and give an
                // empty list with ErrorCode OK; any other non-array body throws and ends as
                // RESPONSE_INVALID.
                if (result.Result.length() > 0 && !result.Result.equals("{}")) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        String strLatitude = jsonObj.getString("Latitude").replace(',', '.');
                        String strLongitude = jsonObj.getString("Longitude").replace(',', '.');

                        Units unit = new Units();
                        unit.ID = jsonObj.getString("ID");
                        // History rows carry no short name, so the name from the argument is
                        // copied onto every row, letting list displays reuse the same fields as
                        // getUnitsInfo.
                        unit.ShortName = unitId.ShortName;
                        unit.EventCode = jsonObj.getString("EventCode");
                        unit.EventName = jsonObj.getString("EventName");
                        unit.EventDate = jsonObj.getString("EventDate");
                        unit.Latitude = Double.parseDouble(strLatitude);
                        unit.Longitude = Double.parseDouble(strLongitude);
                        unit.Direction = jsonObj.getString("Direction");
                        unit.Address = jsonObj.getString("Address");
                        unit.Speed = jsonObj.getString("Speed") + " " + jsonObj.getString("SpeedUnit");
                        // Rows have no plate, so an empty string is stored; DriverName, Sleep and
                        // Suspended are not set by this method.
                        unit.LicensePlate = "";
                        unit.Landmark = jsonObj.getString("Landmark");
                        unit.Temperature = jsonObj.getString("Temperature");

                        resultList.add(unit);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Sends a free-text message to a unit's device. The fixed values here (text mode "true",
     * source id "-1", message group "1" and the layer name) are sent on every call, and only type
     * and message vary with the caller.
     */
    public boolean sendGarminMessage(String token, String unitId, String type, String message) {
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));
            params.add(new beRestParam("unitId", unitId));
            params.add(new beRestParam("isByTextMessage", "true"));
            params.add(new beRestParam("source", ""));
            params.add(new beRestParam("sourceID", "-1"));
            params.add(new beRestParam("location", ""));
            params.add(new beRestParam("message", message));
            params.add(new beRestParam("messageGroup", "1"));
            params.add(new beRestParam("messageType", type));
            params.add(new beRestParam("layerName", "GARMINMESSAGES"));

            // The reply body is never read: true means only that the transport call returned OK,
            // not that the server accepted or delivered the message.
            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "GarminMessages", "SaveMessage", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }

    /**
     * Lists messages exchanged with a unit between two dates, sent as "backdate" and "frontdate"
     * with "forward" fixed to "1". Each field is copied as text; the date string is not passed
     * through DateManagement, unlike the sensor methods.
     */
    public ArrayList<GarminMessage> historyGarminMessage(String token, String unitId, String dateFrom, String dateTo) {
        ArrayList<GarminMessage> resultList = new ArrayList<GarminMessage>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("unitId", unitId));
            params.add(new beRestParam("backdate", dateFrom));
            params.add(new beRestParam("frontdate", dateTo));
            params.add(new beRestParam("forward", "1"));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "GarminMessages", "GetGarminMessagesJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        GarminMessage message = new GarminMessage();
                        message.userId = jsonObj.getString("userid");
                        message.userName = jsonObj.getString("username");
                        message.type = jsonObj.getString("type");
                        message.message = jsonObj.getString("message");
                        message.date = jsonObj.getString("date");
                        
                        resultList.add(message);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }
	
	//<editor-fold defaultstate="collapsed" desc="WORKORDERS">

    public ArrayList<WorkOrderStatus> getWorkOrderStatus(String token) {
        // Reads the list of work order states through the generic entity endpoint with entityName
        // WORKORDERSTATUS; getLandmarkGroups uses the same endpoint with a different entity name.
        // Each entry keeps only its ID and display name.
        ArrayList<WorkOrderStatus> resultList = new ArrayList<WorkOrderStatus>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("entityName", "WORKORDERSTATUS"));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "Generics", "GetEntityJson", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        WorkOrderStatus status = new WorkOrderStatus();
                        status.Id = jsonObj.getString("ID");
                        status.StatusName = jsonObj.getString("StatusName");

                        resultList.add(status);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Lists work orders for one unit filtered by status and date range; all filters are forwarded
     * as strings without checking. Keys in this reply are lowercase, unlike the units endpoints,
     * so each getString must use the exact case shown.
     */
    public ArrayList<WorkOrders> getWorkOrders(String token, String unitId, String statusId, String dateFrom, String dateTo) {
        ArrayList<WorkOrders> resultList = new ArrayList<WorkOrders>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("unitId", unitId));
            params.add(new beRestParam("statusid", statusId));
            params.add(new beRestParam("datefrom", dateFrom));
            params.add(new beRestParam("dateto", dateTo));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "WOController", "GetWorkOrdersJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        WorkOrders workOrder = new WorkOrders();

                        workOrder.Id = jsonObj.getString("id");
                        workOrder.ActiveDate = jsonObj.getString("activedate");
                        workOrder.JobNumber = jsonObj.getString("jobnumber");
                        workOrder.UnitName = jsonObj.getString("unitname");
                        workOrder.Description = jsonObj.getString("description");
                        workOrder.CustumerName = jsonObj.getString("customername");
                        workOrder.Phone = jsonObj.getString("phone");
                        // The same comma-to-dot swap as for units, so "-66,1057" parses as
                        // -66.1057; a missing or non-numeric coordinate aborts the loop through
                        // the catch block.
                        String strLatitude = jsonObj.getString("latitude").replace(',', '.');
                        String strLongitude = jsonObj.getString("longitude").replace(',', '.');
                        workOrder.Latitude = Double.parseDouble(strLatitude);
                        workOrder.Longitude = Double.parseDouble(strLongitude);

                        resultList.add(workOrder);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }

        return resultList;
    }

	//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="RemoteControl">
    public ArrayList<RemoteOutput> getInfoRemoteControl(String token, String unitId) {
        // Lists the remote outputs configured for a unit; each entry keeps the ids and name as
        // text, including the MessageId value read from "messageid".
        ArrayList<RemoteOutput> resultList = new ArrayList<RemoteOutput>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("unitid", unitId));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "GetUnitOutputsJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        RemoteOutput output = new RemoteOutput();
                        output.Id = jsonObj.getString("id");;
                        output.UnitId = jsonObj.getString("unitid");;
                        output.OutputId = jsonObj.getString("outputid");;
                        output.Name = jsonObj.getString("name");;
                        output.MessageId = jsonObj.getString("messageid");;

                        resultList.add(output);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Triggers a unit output by message id and reports the server's verdict. There are three
     * outcomes: true when the reply object's "result" field is exactly "True"; false with
     * ErrorCode OK when the server answers anything else; false with SERVERMESSAGE or
     * RESPONSE_INVALID when the call or parsing fails.
     */
    public boolean sendUnitOutputs(String token, String unitId, String messageId) {
        boolean resultBoolean = false;
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("unitid", unitId));
            params.add(new beRestParam("messageid", messageId));
            // The message text is always sent empty; only the message id selects what the unit
            // does.
            params.add(new beRestParam("message", ""));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "SendUnitOutputsJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                // String.equals is case-sensitive, so a reply of "true" or "TRUE" returns false
                // while ErrorCode stays OK.
                if (json.getString("result").equals("True")) {
                    resultBoolean  = true;
                } else { 
                    resultBoolean  = false;
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultBoolean;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="SHARE TRACKING NUMBERS">
    public ArrayList<TrackingNumber> getTrackingNumbers(String token){
        // Lists the shared tracking numbers visible to the token's account; no unit or date filter
        // is sent, so filtering is left to the caller.
        ArrayList<TrackingNumber> resultList = new ArrayList<TrackingNumber>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "LoadTrackingNumbers", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        TrackingNumber tracking = new TrackingNumber();
                        tracking.Id = jsonObj.getString("id");
                        tracking.UnitId = jsonObj.getString("unitid");
                        tracking.Number = jsonObj.getString("trackingnumber");
                        tracking.ShortName = jsonObj.getString("shortname");
                        tracking.UserId = jsonObj.getString("userid");
                        tracking.SendTo = jsonObj.getString("sendto");
                        tracking.ValidUntil = jsonObj.getString("validuntil");

                        resultList.add(tracking);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Creates a shared tracking number for a unit and sends it to the given recipients. The unit
     * id and email strings go under the plural keys "unitids" and "emails" unchanged, so any list
     * separator must already be in them. True means only that the transport call returned OK; the
     * reply body is not read.
     */
    public boolean sendTrackingNumber(String token, String unitId, String trackingNumber, String email, String date, String message){
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));
            params.add(new beRestParam("unitids", unitId));
            params.add(new beRestParam("trackingnumber", trackingNumber));
            params.add(new beRestParam("emails", email));
            params.add(new beRestParam("strdate", date));
            params.add(new beRestParam("messg", message));
            

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "SaveTrackingNumber", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }

    /**
     * Deactivates a tracking number by id through the InactiveTrackingNumbers endpoint. Like
     * sendUnitOutputs, true needs the reply's "result" field to be exactly "True". Unlike most
     * methods, no language parameter is sent.
     */
    public boolean deleteTrackingNumber(String token, String id){
        boolean resultBoolean = false;
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("id", id));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "UnitsController", "InactiveTrackingNumbers", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                if (json.getString("result").equals("True")) {
                    resultBoolean = true;
                } else {
                    resultBoolean = false;
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultBoolean;
    }

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GEOFENCES">
    public UnitLockStatus getUnitLockStatus(String token, String unitId){
        UnitLockStatus resultUnitLock = null;
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("unitid", unitId));
            // The geofence is looked up by the fixed name "Geofence Lock" rather than by an id.
            params.add(new beRestParam("geofencename", "Geofence Lock"));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "GeofencesController", "CheckGeofence", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        String strLatitude = jsonObj.getString("lat").replace(',', '.');
                        String strLongitude = jsonObj.getString("lon").replace(',', '.');

                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultUnitLock ;
    }

    /**
     * Lists units that currently have a lock geofence, with both the unit's last position and the
     * geofence's own data. Unlike the other list methods it returns null, not an empty list, when
     * the call fails or Data is empty, so callers must check for null. The last argument 80000 is
     * passed to RestCall_POST as the same value setUnitlock and setUnitUnlock use.
     */
    public ArrayList<UnitLockStatus> GetUnitsLocked(String token){
        ArrayList<UnitLockStatus> resultList = null;
        this.result = null;

        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("token", token);
            values.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Units", "GetUnitsLocked", values, 80000);

            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {
                    
                    JSONArray jsonData = json.getJSONArray("Data");
                    // The list is only created for a non-empty Data array, so "no locked units"
                    // returns null with ErrorCode OK; only result separates that case from a
                    // failure.
                    if (jsonData.length() > 0) {
                        resultList = new ArrayList<UnitLockStatus>();
                        
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonObj = jsonData.getJSONObject(i);

                            UnitLockStatus item = new UnitLockStatus();

                            String strLatitude = jsonObj.getString("LastLatitude").replace(',', '.');
                            String strLongitude = jsonObj.getString("LastLongitude").replace(',', '.');
                            // The geofence centre is normalized the same way as the unit position,
                            // so "18,4655" becomes 18.4655.
                            String strGeoLatitude = jsonObj.getString("Geofence_Latitude").replace(',', '.');
                            String strGeoLongitude = jsonObj.getString("Geofence_Longitude").replace(',', '.');

                            item.ID = jsonObj.getString("ID");
                            item.ShortName =  jsonObj.getString("ShortName");
                            item.EventCode = jsonObj.getString("LastEventCode");
                            item.EventName = jsonObj.getString("LastEventName");
                            item.EventDate = jsonObj.getString("LastEventDate");
                            item.Latitude = Double.parseDouble(strLatitude);
                            item.Longitude = Double.parseDouble(strLongitude);
                            item.Direction = jsonObj.getString("Direction");
                            item.Address = jsonObj.getString("Address");
                            item.Speed = jsonObj.getString("Speed") + " " + jsonObj.getString("SpeedUnit");
                            item.LicensePlate = jsonObj.getString("LicensePlate");
                            item.Sleep =  jsonObj.getInt("Sleep") == 0 ? false : true;
                            item.Suspended = jsonObj.getBoolean("Suspended");
                            
                            item.GeofenceLastEventType = jsonObj.getString("Geofence_LastEventType");
                            // Geofence dates are passed through DateManagement.GetLocalDate, so
                            // the stored values are whatever that helper returns rather than the
                            // raw reply text.
                            item.GeofenceLastEventDate = DateManagement.GetLocalDate(jsonObj.getString("Geofence_LastEventDate"));
                            item.GeofenceLatitude = Double.parseDouble(strGeoLatitude);
                            item.GeofenceLongitude = Double.parseDouble(strGeoLongitude);
                            // The recipients string is split on commas with no trimming: "a,b"
                            // gives two entries, "a, b" keeps a leading space on the second, and
                            // an empty string gives a one-element array holding "".
                            item.Emails = jsonObj.getString("Geofence_Emails").split(",");
                            item.GeofenceCreatedOn = DateManagement.GetLocalDate(jsonObj.getString("Geofence_CreatedOn"));

                            resultList.add(item);
                        }
                    }
                } else {
                    if (result.ErrorCode != enumErrorCode.LIMITREQUEST) {
                        result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                        result.Result = json.getString("Message");
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. " +
                        "Please try again later.";
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }

        return resultList;
    }
    
    /**
     * Removes the lock geofence from a unit, sending filterBy 0 and the unit id. True only when
     * the envelope Code is 1; any other Code returns false with ErrorCode still OK and without
     * copying the server's Message, unlike setUnitlock.
     */
    public boolean setUnitUnlock(String token, String unitId) {
        boolean resultBoolean = false;
        this.result = null;

        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("token", token);
            values.put("lan", Locale.getDefault().getLanguage());
            values.put("filterBy", 0);
            values.put("id", unitId);

            this.result = this.Sync.RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Units", "UnitGeofenceUnlock", values, 80000);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {
                    resultBoolean = true;
                } else {
                    resultBoolean = false;
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultBoolean;
    }

    /**
     * Places a lock geofence around a unit and names who is notified. The radius 0.07 and filterBy
     * 0 are fixed for every lock and sent as numbers in the value map; the emails string is
     * forwarded as given. A Code other than 1 returns false and puts the server's Message into
     * result.Result with SERVERMESSAGE.
     */
    public boolean setUnitlock(String token, String unitId, String mail) {
        boolean resultBoolean = false;
        this.result = null;

        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("token", token);
            values.put("lan", Locale.getDefault().getLanguage());
            values.put("filterBy", 0);
            values.put("id", unitId);
            values.put("radius", 0.07);
            values.put("emails", mail);

            this.result = this.Sync.RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Units", "UnitGeofenceLock", values, 80000);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {
                    resultBoolean = true;
                } else {
                    result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                    result.Result = json.getString("Message");
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultBoolean;
    }

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="SENSOR">
    public ArrayList<Sensors> getSensors(String token, String unitId, String temperatureUnit) {
        // Lists a unit's sensors with current values, using the shared GetModuleInfo_Sensors POST
        // endpoint with key SENSOR_LIST_UNIT; getSensorHistory and getSensorAlertsHistory call the
        // same endpoint with other keys. The temperature unit goes under "f2" and shapes the
        // formatted values the server returns.
        ArrayList<Sensors> resultList = new ArrayList<Sensors>();
        this.result = null;

        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("token", token);
            values.put("key", "SENSOR_LIST_UNIT");
            values.put("id", unitId);
            values.put("f2", temperatureUnit);
            values.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Units", "GetModuleInfo_Sensors", values);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {
                    JSONArray jsonData = json.getJSONArray("Data");

                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonObj = jsonData.getJSONObject(i);

                        Sensors sensor = new Sensors();
                        sensor.Id = jsonObj.getInt("ID");
                        sensor.Name = jsonObj.getString("Name");
                        sensor.Type = jsonObj.getString("Type");
                        sensor.Number = jsonObj.getString("Number");
                        sensor.Icon = jsonObj.getString("IconFileName");
                        sensor.Value = jsonObj.getString("Value");
                        sensor.Label = jsonObj.getString("Label");
                        sensor.ValueFormat = jsonObj.getString("ValueFormatted");
                        sensor.IsBit = jsonObj.getBoolean("IsBit");
                        sensor.Status = jsonObj.getInt("Status");
                        // The reply carries no unit id, so the argument is copied onto each sensor
                        // to keep it tied to its unit.
                        sensor.UnitId = unitId;

                        // These four keys are optional: when absent, the field is left unset
                        // instead of aborting the parse. A key present with a JSON null still
                        // reaches the getter and throws, ending the loop as RESPONSE_INVALID.
                        if (jsonObj.has("MaxValue"))
                            sensor.MaxValue = jsonObj.getDouble("MaxValue");
                        if (jsonObj.has("MinValue"))
                            sensor.MinValue = jsonObj.getDouble("MinValue");
                        if (jsonObj.has("NotifyTo"))
                            sensor.NotifyTo = jsonObj.getString("NotifyTo").split("\\|");
                        if (jsonObj.has("LastCheckin"))
                            sensor.LastCheckin = DateManagement.GetLocalDate(jsonObj.getString("LastCheckin"));

                        resultList.add(sensor);
                    }
                } else {
                    result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                    result.Result = json.getString("Message");
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. " +
                        "Please try again later.";
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Fetches one sensor's reading history through the shared sensor POST endpoint with key
     * SENSOR_HISTORY. The int sensor id is put into the map as a number, not text, and the range
     * mode goes under "f1". The call passes 60000 as its last argument where
     * getSensorAlertsHistory passes 80000.
     */
    public ArrayList<SensorHistory> getSensorHistory(String token, int sensorId, String temperatureUnit, String modeRange, String range) {
        ArrayList<SensorHistory> list = new ArrayList<SensorHistory>();

        this.result = null;
        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("token", token);
            values.put("key", "SENSOR_HISTORY");
            values.put("id", sensorId);
            values.put("f1", modeRange);
            values.put("f2", temperatureUnit);
            // "f3" is only added when a range is given, so the server sees an absent key rather
            // than a null value when the caller passes null.
            if(range != null)
                values.put("f3", range);
            values.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Units", "GetModuleInfo_Sensors", values, 60000);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {
                    JSONArray jsonData = json.getJSONArray("Data");

                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonObjH = jsonData.getJSONObject(i);

                        SensorHistory history = new SensorHistory();
                        history.HID = jsonObjH.getInt("HistoryID");
                        // Event dates go through DateManagement.GetLocalDate; the other fields
                        // stay as reply text, apart from the integer id and status.
                        history.Date = DateManagement.GetLocalDate(jsonObjH.getString("EventDate"));
                        history.Value = jsonObjH.getString("Value");
                        history.ValueFormatted = jsonObjH.getString("ValueFormatted");
                        history.Status = jsonObjH.getInt("Status");

                        list.add(history);
                    }
                } else {
                    result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                    result.Result = json.getString("Message");
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. " +
                        "Please try again later.";
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
		return list;
    }

    /**
     * Returns a sensor's limits and recent readings in one DetailSensor. Although it uses the
     * GET-style RestCall, its reply has the Code/Data/Message envelope, so both the transport code
     * and Code must show success. A DetailSensor is always returned; its History list exists only
     * when parsing reached that step.
     */
    public DetailSensor getSensorDeatil(String token, int sensorId, String modeRange) {
        DetailSensor detail = new DetailSensor();
        this.result = null;

        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("sensorid", String.valueOf(sensorId)));
            params.add(new beRestParam("moderange", modeRange));
            // Both dates are sent empty, so the period comes only from the range mode.
            params.add(new beRestParam("datefrom", ""));
            params.add(new beRestParam("dateto", ""));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "GetSensorDetailsJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {

                    JSONObject jsonObj = json.getJSONObject("Data");

                    // The id is echoed from the argument as text because the Data object does not
                    // carry it.
                    detail.SensorID = String.valueOf(sensorId);
                    detail.Formater = jsonObj.getString("formatter");
                    detail.IsBit = jsonObj.getBoolean("isbit");
                    detail.FieldName = jsonObj.getString("fieldname");
                    // Limits arrive as text and are normalized before parsing, so "12,5" becomes
                    // 12.5; an empty or non-numeric limit throws and leaves the detail partly
                    // filled with ErrorCode RESPONSE_INVALID.
                    String maxvalue = jsonObj.getString("maxvalue").replace(',', '.');
                    String minvalue = jsonObj.getString("minvalue").replace(',', '.');
                    detail.MaxValue = Double.parseDouble(maxvalue);
                    detail.MinValue = Double.parseDouble(minvalue);

                    // History entries here use lowercase keys except "ValueFormatted", and no date
                    // is set on them, unlike the entries built by getSensorHistory.
                    detail.History = new ArrayList<SensorHistory>();
                    JSONArray jsonDS = jsonObj.getJSONArray("history");
                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObjH = jsonDS.getJSONObject(i);
                        SensorHistory history = new SensorHistory();
                        history.HID = jsonObjH.getInt("hid");
                        history.Value = jsonObjH.getString("value");
                        history.ValueFormatted = jsonObjH.getString("ValueFormatted");
                        history.Status = jsonObjH.getInt("status");

                        detail.History.add(history);
                    }

                } else {
                    result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                    result.Result = json.getString("Message");
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. " +
                        "Please try again later.";
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return detail;
    }

    /**
     * Lists the alerts raised for one sensor, using the shared sensor POST endpoint with key
     * SENSOR_ALERTS_HISTORY and the same f1, f2 and optional f3 scheme as getSensorHistory. An
     * empty Data array returns an empty list with ErrorCode OK.
     */
    public ArrayList<SensorAlertHistory> getSensorAlertsHistory(String token, int sensorId, String temperatureUnit, String modeRange, String range) {
        ArrayList<SensorAlertHistory> resultList = new ArrayList<SensorAlertHistory>();
        this.result = null;

        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("token", token);
            values.put("key", "SENSOR_ALERTS_HISTORY");
            values.put("id", sensorId);
            values.put("f1", modeRange);
            values.put("f2", temperatureUnit);
            // As in getSensorHistory, a null range leaves "f3" out of the request.
            if(range != null)
                values.put("f3", range);
            values.put("lan", Locale.getDefault().getLanguage());

            this.result = this.Sync.RestCall_POST("https://api.fleet-mobile.example/rest/",
                    "Units", "GetModuleInfo_Sensors", values, 80000);
            if (result.ErrorCode == enumErrorCode.OK) {

                JSONObject json = new JSONObject(result.Result);
                int code = json.getInt("Code");
                if (code == 1) {
                    JSONArray jsonData = json.getJSONArray("Data");
                    if (jsonData.length() > 0) {

                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonObj = jsonData.getJSONObject(i);

                            SensorAlertHistory sensorAlertHistory = new SensorAlertHistory();
                            sensorAlertHistory.ID = jsonObj.getInt("ID");
                            sensorAlertHistory.SensorID = jsonObj.getInt("SensorID");
                            sensorAlertHistory.Name = jsonObj.getString("Name");
                            sensorAlertHistory.NotifyTo = jsonObj.getString("NotifyTo");
                            // Both the event and processing dates pass through
                            // DateManagement.GetLocalDate; the reply key "ProcessedOn" feeds the
                            // field ProcessedON.
                            sensorAlertHistory.EventDate = DateManagement.GetLocalDate(jsonObj.getString("EventDate"));
                            sensorAlertHistory.ProcessedON = DateManagement.GetLocalDate(jsonObj.getString("ProcessedOn"));
                            sensorAlertHistory.Operator = jsonObj.getString("Operator");
                            sensorAlertHistory.Value = jsonObj.getString("Value");
                            sensorAlertHistory.IsBit = jsonObj.getBoolean("IsBit");
                            sensorAlertHistory.Label = jsonObj.getString("Label");
                            sensorAlertHistory.ValueFormatted = jsonObj.getString("ValueFormatted");

                            resultList.add(sensorAlertHistory);

                        }
                    }
                } else {
                    result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                    result.Result = json.getString("Message");
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
                result.Result = "The authentication process can not validate the credentials right now. " +
                        "Please try again later.";
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }

        return resultList;
    }

    /**
     * Lists the notification rules set on one sensor. The int id is sent as text through
     * String.valueOf, and each rule keeps its operator and threshold as strings plus a boolean
     * active flag.
     */
    public ArrayList<SensorAlert> getSensorAlerts(String token, int sensorid) {
        ArrayList<SensorAlert> resultList = new ArrayList<SensorAlert>();
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("sensorid", String.valueOf(sensorid)));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "GetSensorNotificationsJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        SensorAlert sensorAlert = new SensorAlert();
                        sensorAlert.ID = jsonObj.getString("id");
                        sensorAlert.SensorID = jsonObj.getString("sensorid");
                        sensorAlert.Title = jsonObj.getString("title");
                        sensorAlert.Text = jsonObj.getString("text");
                        sensorAlert.NotifyTo = jsonObj.getString("notifyto");
                        sensorAlert.Operator = jsonObj.getString("operator");
                        sensorAlert.Value = jsonObj.getString("value");
                        sensorAlert.Active = jsonObj.getBoolean("active");
                        resultList.add(sensorAlert);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Saves a notification rule for a sensor. The rule text is always sent empty and the rule is
     * always saved as active, so this method cannot store a disabled rule. No language parameter
     * is sent. True means only that the transport call returned OK.
     */
    public boolean sendNotification(String token, String id, int sensorId, String title, String notifyTo, String strOperator, String value) {
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("id", id));
            params.add(new beRestParam("sensorid", String.valueOf(sensorId)));
            params.add(new beRestParam("notificationtext", ""));
            params.add(new beRestParam("notifyto", notifyTo));
            params.add(new beRestParam("stroperator", strOperator));
            params.add(new beRestParam("value", value));
            params.add(new beRestParam("active", "true"));
            params.add(new beRestParam("title", title));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "SaveNotificationJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }

    /**
     * Lists the scheduled heartbeat checks for a unit. The reply key is spelled "hearbeattype",
     * and getString must keep that spelling for the field to be read.
     */
    public ArrayList<HearBeat> getSensorHeartBeat(String token, String unitId) {
        ArrayList<HearBeat> resultList = new ArrayList<HearBeat>();
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("unitid", unitId));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "GetHeartList", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        HearBeat heartBeat = new HearBeat();
                        heartBeat.Id = jsonObj.getString("id");
                        heartBeat.UserId = jsonObj.getString("userid");
                        heartBeat.UnitId = jsonObj.getString("unitid");
                        heartBeat.HeartBeatType = jsonObj.getString("hearbeattype");
                        heartBeat.LastRunTime = jsonObj.getString("lastruntime");
                        heartBeat.NextRunTime = jsonObj.getString("nextruntime");
                        heartBeat.Recipient = jsonObj.getString("recipient");
                        heartBeat.Description = jsonObj.getString("description");

                        resultList.add(heartBeat);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Schedules a heartbeat for a unit with a recipient and run time, all forwarded as text. The
     * token goes under "token", while deleteHeartBeat and deleteHeartAlert send it as "tkn" to the
     * same controller; renaming either key changes what the server receives.
     */
    public boolean addHeartBeat(String token, String unitId, String recipient, String dateTimeRun, String heartbeattype) {
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("token", token));
            params.add(new beRestParam("unitid", unitId));
            params.add(new beRestParam("recipient", recipient));
            params.add(new beRestParam("dateTimeRun", dateTimeRun));
            params.add(new beRestParam("heartbeattype", heartbeattype));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "SaveRunHeartBeatJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }

    /**
     * Runs an existing heartbeat by id through ExecuteHeartBeat, again sending the token under
     * "token". True means only that the transport call returned OK.
     */
    public boolean sendHeartBeat(String token, String heartbeatId){
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("token", token));
            params.add(new beRestParam("heartbeatid", heartbeatId));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "ExecuteHeartBeat", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }

    /**
     * Removes a heartbeat by id; the reply body is not read, so true reflects only a returned
     * call.
     */
    public boolean deleteHeartBeat(String token, String heartbeatId){
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("heartbeatid", heartbeatId));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "RemoveHeartBeat", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }	
    
    /**
     * Despite its name, this calls DeleteNotificationJSON, so it removes a sensor notification
     * rule by id, such as an ID read by getSensorAlerts.
     */
    public boolean deleteHeartAlert(String token, String alertId){
        this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("id", alertId));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "DeleteNotificationJSON", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
    }
	
	/**
	 * Stores new minimum and maximum limits for a sensor. Both values are forwarded as the
	 * caller's strings without parsing, so a comma or dot decimal reaches the server unchanged.
	 * True means only that the transport call returned OK.
	 */
	public boolean saveSensorLimits(String token, int sensorId, String minValue, String maxValue){
		this.result = null;
        try {

            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("sensorid", String.valueOf(sensorId)));
            params.add(new beRestParam("maxvalue", maxValue));
            params.add(new beRestParam("minvalue", minValue));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "SaveSensorsLimits", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                return true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return false;
	}

	/**
	 * Silences alerts for the given sensors for a number of minutes, both passed as text. The
	 * reply is compared as plain text to "True", not parsed as JSON, so "true" returns false with
	 * ErrorCode still OK.
	 */
	public boolean sensorSnooze(String token, String sensorsid, String snoozeminutes){
		boolean resultBoolean = false;
		this.result = null;
		try {
			ArrayList<beRestParam> params = new ArrayList<beRestParam>();
			params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("sensorsid", sensorsid));
            params.add(new beRestParam("snoozeminutes", snoozeminutes));
       		params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "SensorsController", "UpdateSensorsAlertSnooze", params);
            if (result.ErrorCode == enumErrorCode.OK) {
                if(result.Result.equals("True"))
                	resultBoolean = true;
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultBoolean;
	}
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="MAINTENCE TASK">

     public ArrayList<MaintenanceUnits> getSensorsMaintenceTask(String token) {
        // Builds the maintenance overview for all units from one reply holding two arrays: index 0
        // lists units and index 1 lists scheduled tasks for all of them. Each unit then collects
        // the tasks whose UnitID equals its ID, so 50 units and 400 tasks mean 20,000 comparisons.
        // A unit with no tasks gets an empty list, and a task whose UnitID matches no unit is
        // dropped.
        ArrayList<MaintenanceUnits> resultList = new ArrayList<MaintenanceUnits>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("tabKey", "SCHEDULETASKS"));
            // The id "-1" and empty "f1" are fixed, so the request is not narrowed to one unit.
            params.add(new beRestParam("id", "-1"));
            params.add(new beRestParam("f1", ""));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "MaintenanceController", "GetModuleInfo", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    // A reply with fewer than two inner arrays makes these getters throw, ending
                    // with an empty list and ErrorCode RESPONSE_INVALID.
                    JSONArray jsonUnits = jsonDS.getJSONArray(0);
                    JSONArray jsonTask= jsonDS.getJSONArray(1);

                    for (int i = 0; i < jsonUnits.length(); i++) {
                        JSONObject jsonObj = jsonUnits.getJSONObject(i);

                        MaintenanceUnits unit = new MaintenanceUnits();
                        unit.ID = jsonObj.getString("ID");
                        unit.ShortName = jsonObj.getString("ShortName");
                        unit.Odometer = jsonObj.getString("Odometer");
                        unit.EngineHours = jsonObj.getString("EngineHours");
                        unit.LastMaintenance = jsonObj.getString("LastMaintenance");
                        unit.StatusGraph = jsonObj.getString("StatusGraph");

                        unit.Maintenance = new ArrayList<MaintenanceSchedule>();
                        for (int j = 0; j < jsonTask.length(); j++) {
                            JSONObject jsonItemTask = jsonTask.getJSONObject(j);
                            // Matching is exact string equality, so "7" and "07" are treated as
                            // different units.
                            if(jsonItemTask.getString("UnitID").equals(unit.ID)){
                                MaintenanceSchedule task = new MaintenanceSchedule();
                                task.ScheduleID = jsonItemTask.getString("ScheduleID");
                                task.UnitID = jsonItemTask.getString("UnitID");
                                task.TaskID = jsonItemTask.getString("TaskID");
                                task.AverageCost = jsonItemTask.getString("AverageCost");
                                task.TaskName = jsonItemTask.getString("TaskName");
                                task.HowToCheck = jsonItemTask.getString("HowToCheck");
                                task.LastMaintenance = jsonItemTask.getString("LastMaintenance");
                                task.NextMaintenance = jsonItemTask.getString("NextMaintenance");
                                task.StatusGraph = jsonItemTask.getString("StatusGraph");
                                unit.Maintenance .add(task);
                            }
                        }
                        resultList.add(unit);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }

        return resultList;
    }

     /**
      * Registers a maintenance event for a unit with schedule type fixed to "0"; the date,
      * odometer, unit and task list are forwarded as text. Success needs the reply body to be
      * exactly the lowercase "true", unlike sensorSnooze, which expects "True"; any other body
      * returns false with ErrorCode OK.
      */
     public boolean addMaintenance(String token,String maintenanceDate, String unitID, String odometer, String odometerUnit, String tasks){
         boolean resultBoolean = false;
		 this.result = null;
		 try {
			 ArrayList<beRestParam> params = new ArrayList<beRestParam>();
			 params.add(new beRestParam("tkn", token));
			 params.add(new beRestParam("scheduleType", "0"));
			 params.add(new beRestParam("maintenanceDate", maintenanceDate));
			 params.add(new beRestParam("unitID", unitID));
			 params.add(new beRestParam("odometer", odometer));
			 params.add(new beRestParam("odometerUnit", odometerUnit));
			 params.add(new beRestParam("tasks", tasks));
			 params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));
			 
             this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "MaintenanceController", "RegisterMaintenance", params);
			  if (result.ErrorCode == enumErrorCode.OK) {
				  if(result.Result.equals("true"))
						resultBoolean = true;
			  }
			  else
			  {
				  result.ErrorCode = enumErrorCode.SERVERMESSAGE;
			  }
		 } catch (Exception e) {
			 result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
		 }
         return resultBoolean;
     }	
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="FIND CLOSEST">
    public ArrayList<LandmarkGroup> getLandmarkGroups(String token) {
        // Reads landmark groups through the generic entity endpoint with entityName
        // LANDMARKGROUPS, keeping each group's ID, name and company id as text.
        ArrayList<LandmarkGroup> resultList = new ArrayList<LandmarkGroup>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("entityName", "LANDMARKGROUPS"));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "Generics", "GetEntityJson", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        LandmarkGroup landmarkGroup = new LandmarkGroup();
                        landmarkGroup.ID = jsonObj.getString("ID");
                        landmarkGroup.Name = jsonObj.getString("Name");
                        landmarkGroup.CompanyID = jsonObj.getString("CompanyID");;

                        resultList.add(landmarkGroup);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }

    /**
     * Searches for the markers closest to a point. The search criteria come from the caller as
     * ready-made JSON text under "jsonparams" and are not parsed or checked here.
     */
    public ArrayList<FindClosest> getFindClosest(String token, String jsonParams){
        ArrayList<FindClosest> resultList = new ArrayList<FindClosest>();
        this.result = null;

        try {
            ArrayList<beRestParam> params = new ArrayList<beRestParam>();
            params.add(new beRestParam("tkn", token));
            params.add(new beRestParam("jsonparams", jsonParams));
            params.add(new beRestParam("entityname", "findclosest"));
            params.add(new beRestParam("lan", Locale.getDefault().getLanguage()));

            this.result = this.Sync.RestCall("https://rest.fleet-api.example/", "MappingController", "GetMarkersClosest", params);
            if (result.ErrorCode == enumErrorCode.OK) {

                if (result.Result.length() > 0) {
                    JSONArray jsonDS = new JSONArray(result.Result);

                    for (int i = 0; i < jsonDS.length(); i++) {
                        JSONObject jsonObj = jsonDS.getJSONObject(i);

                        FindClosest findclosest = new FindClosest();
                        // isNull is true both for a missing key and for a JSON null, so these
                        // optional fields become "" instead of aborting the parse; the keys read
                        // with plain getters are required.
                        findclosest.Type = jsonObj.isNull("type") ? "" : jsonObj.getString("type");
                        // IsFrom is read as an integer, so a non-numeric value aborts the loop
                        // through the catch block.
                        findclosest.IsFrom = jsonObj.getInt("IsFrom");
                        findclosest.MarkerID = jsonObj.getString("MarkerID");
                        findclosest.MarkerName = jsonObj.getString("MarkerName");

                        String strLatitude = jsonObj.getString("Latitude").replace(',', '.');
                        String strLongitude 	= jsonObj.getString("Longitude").replace(',', '.');
                        findclosest.Latitude = Double.parseDouble(strLatitude);
                        findclosest.Longitude = Double.parseDouble(strLongitude);
                        findclosest.Address = jsonObj.getString("Address");
                        findclosest.IconURL = jsonObj.getString("IconURL");

                        findclosest.Date = jsonObj.isNull("Date") ? "" : jsonObj.getString("Date");
                        findclosest.Event = jsonObj.isNull("Event") ? "" : jsonObj.getString("Event");
                        findclosest.Landmark = jsonObj.isNull("Landmark") ? "" : jsonObj.getString("Landmark");
                        findclosest.Speed = jsonObj.isNull("Speed") ? "" : jsonObj.getString("Speed");
                        findclosest.Direction = jsonObj.isNull("Direction") ? "" : jsonObj.getString("Direction");
                        findclosest.Driver = jsonObj.isNull("Driver") ? "" : jsonObj.getString("Driver");
                        findclosest.Phone = jsonObj.isNull("Phone") ? "" : jsonObj.getString("Phone");

                        // Distance is normalized like the coordinates, so "1,25" becomes 1.25; its
                        // unit is kept separately as text in UnitMedide.
                        String strDistance = jsonObj.getString("Distance").replace(',', '.');
                        findclosest.Distance = Double.parseDouble(strDistance);
                        findclosest.UnitMedide = jsonObj.getString("UnitMedide");
                        findclosest.LastEventCode = jsonObj.getString("LastEventCode");
                        findclosest.Flag_Garmin = jsonObj.getString("Flag_Garmin");

                        resultList.add(findclosest);
                    }
                }
            } else {
                result.ErrorCode = enumErrorCode.SERVERMESSAGE;
            }
        } catch (Exception e) {
            result.ErrorCode = enumErrorCode.RESPONSE_INVALID;
        }
        return resultList;
    }
    //</editor-fold>
}
