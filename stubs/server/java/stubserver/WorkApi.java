/*
 * Replacement fleet server: work orders, maintenance, geofence unit locks and unit outputs (see FleetServer).
 */
package stubserver;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class WorkApi {

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("WOController/GetWorkOrdersJSON", WorkApi::workOrders);
        routes.put("MaintenanceController/GetModuleInfo", WorkApi::maintenanceInfo);
        routes.put("MaintenanceController/RegisterMaintenance", WorkApi::registerMaintenance);
        routes.put("Units/GetUnitsLocked", WorkApi::unitsLocked);
        routes.put("Units/UnitGeofenceLock", WorkApi::lock);
        routes.put("Units/UnitGeofenceUnlock", WorkApi::unlock);
        routes.put("GeofencesController/CheckGeofence", WorkApi::checkGeofence);
        routes.put("UnitsController/GetUnitOutputsJSON", WorkApi::outputs);
        routes.put("UnitsController/SendUnitOutputsJSON", WorkApi::sendOutput);
    }

    /** The lock geofence radius, in miles, when the lock call gives none. */
    static final double LOCK_RADIUS = 0.07;

    static long agoMillis(JSONObject row, String key) {
        return System.currentTimeMillis() - row.optLong(key) * 60000L;
    }

    /** Work orders of the caller's units, by unit and status ("-1" = any) in the window, newest first. */
    static Object workOrders(FleetServer.Call c) throws Exception {
        long from = UnitsApi.parseUtc(c.p("datefrom")), to = UnitsApi.parseUtc(c.p("dateto")) + 59999;
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            JSONArray orders = c.table("workOrders");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i);
                JSONObject unit = UnitsApi.unit(c, o.getString("UnitID"));
                long at = agoMillis(o, "Ago");
                if (unit == null || at < from || at > to) continue;
                if (!"-1".equals(c.p("unitId")) && !o.getString("UnitID").equals(c.p("unitId"))) continue;
                if (!"-1".equals(c.p("statusid")) && !o.getString("StatusID").equals(c.p("statusid"))) continue;
                JSONObject row = new JSONObject();
                row.put("id", o.getString("id"));
                row.put("activedate", UnitsApi.utc(at));
                row.put("jobnumber", o.getString("jobnumber"));
                row.put("unitname", unit.getString("ShortName"));
                row.put("description", o.getString("description"));
                row.put("customername", o.getString("customername"));
                row.put("phone", o.getString("phone"));
                row.put("latitude", o.getString("latitude"));
                row.put("longitude", o.getString("longitude"));
                rows.add(row);
            }
            rows.sort((a, b) -> b.optString("activedate").compareTo(a.optString("activedate")));
            for (JSONObject row : rows) out.put(row);
        }
        return out;
    }

    /** SCHEDULETASKS: [the caller's units with a maintenance plan, their schedule tasks]. */
    static Object maintenanceInfo(FleetServer.Call c) throws Exception {
        if (!"SCHEDULETASKS".equals(c.p("tabKey"))) throw new FleetServer.Status(400, "unknown tabKey " + c.p("tabKey"));
        JSONArray units = new JSONArray(), tasks = new JSONArray();
        synchronized (c.server.data) {
            JSONArray plans = c.table("maintenanceUnits");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                JSONObject unit = UnitsApi.unit(c, p.getString("ID"));
                if (unit == null) continue;
                units.put(new JSONObject().put("ID", p.getString("ID")).put("ShortName", unit.getString("ShortName"))
                        .put("Odometer", p.getString("Odometer")).put("EngineHours", p.getString("EngineHours"))
                        .put("LastMaintenance", UnitsApi.minutesAgo(p, "LastAgo")).put("StatusGraph", p.getString("StatusGraph")));
            }
            JSONArray schedules = c.table("maintenanceSchedules");
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject s = schedules.getJSONObject(i);
                if (UnitsApi.unit(c, s.getString("UnitID")) == null) continue;
                JSONObject row = new JSONObject(s.toString());
                row.remove("LastAgo");
                row.remove("NextIn");
                row.put("LastMaintenance", UnitsApi.minutesAgo(s, "LastAgo"));
                row.put("NextMaintenance", UnitsApi.utc(System.currentTimeMillis() + s.optLong("NextIn") * 60000L));
                tasks.put(row);
            }
        }
        return new JSONArray().put(units).put(tasks);
    }

    /**
     * Stores a maintenance of one of the caller's units with its tasks (each one of that unit's schedules) and
     * marks the unit and those schedules as maintained now: "true", or "false" when it cannot be taken.
     */
    static Object registerMaintenance(FleetServer.Call c) throws Exception {
        JSONObject user = c.user();
        String tasksText = c.p("tasks");
        // the app encodes the tasks once itself before the query is encoded
        if (tasksText.startsWith("%")) tasksText = URLDecoder.decode(tasksText, "UTF-8");
        JSONArray tasks;
        double odometer;
        long date;
        try {
            tasks = new JSONArray(tasksText);
            odometer = Double.parseDouble(c.p("odometer"));
            date = UnitsApi.parseUtc(c.p("maintenanceDate"));
        } catch (Exception e) {
            return "false";
        }
        synchronized (c.server.data) {
            if (UnitsApi.unit(c, c.p("unitID")) == null || tasks.length() == 0) return "false";
            JSONArray schedules = c.table("maintenanceSchedules");
            List<JSONObject> done = new ArrayList<>();
            for (int t = 0; t < tasks.length(); t++) {
                JSONObject task = tasks.getJSONObject(t);
                JSONObject match = null;
                for (int i = 0; i < schedules.length(); i++) {
                    JSONObject s = schedules.getJSONObject(i);
                    if (s.getString("ScheduleID").equals(task.optString("ID")) && s.getString("UnitID").equals(c.p("unitID"))) match = s;
                }
                if (match == null) return "false";
                done.add(match);
            }
            long ago = Math.max(0, (System.currentTimeMillis() - date) / 60000L);
            for (JSONObject s : done) s.put("LastAgo", ago);
            JSONArray plans = c.table("maintenanceUnits");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                if (p.getString("ID").equals(c.p("unitID"))) p.put("LastAgo", ago).put("Odometer", c.p("odometer"));
            }
            c.table("maintenances").put(new JSONObject().put("UnitID", c.p("unitID")).put("UserID", user.getInt("userId"))
                    .put("MaintenanceDate", UnitsApi.utc(date)).put("Odometer", odometer).put("OdometerUnit", c.p("odometerUnit"))
                    .put("ScheduleType", c.p("scheduleType")).put("Tasks", tasks));
        }
        return "true";
    }

    static JSONObject envelope(int code, Object data, String message) throws Exception {
        return new JSONObject().put("Code", code).put("Data", data == null ? JSONObject.NULL : data).put("Message", message);
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        return ClosestApi.metres(lat1, lon1, lat2, lon2) / 1609.344;
    }

    /** The lock on a unit, or null. */
    static JSONObject lockOf(FleetServer.Call c, String unitId) throws Exception {
        JSONArray locks = c.table("unitLocks");
        for (int i = 0; i < locks.length(); i++)
            if (locks.getJSONObject(i).getString("UnitID").equals(unitId)) return locks.getJSONObject(i);
        return null;
    }

    /** The caller's locked units: the unit's last report and its lock geofence, inside or outside it now. */
    static Object unitsLocked(FleetServer.Call c) throws Exception {
        JSONArray data = new JSONArray();
        synchronized (c.server.data) {
            JSONArray locks = c.table("unitLocks");
            for (int i = 0; i < locks.length(); i++) {
                JSONObject lock = locks.getJSONObject(i);
                JSONObject u = UnitsApi.unit(c, lock.getString("UnitID"));
                if (u == null) continue;
                boolean out = miles(u.getDouble("LastLatitude"), u.getDouble("LastLongitude"),
                        lock.getDouble("Latitude"), lock.getDouble("Longitude")) > lock.optDouble("Radius", LOCK_RADIUS);
                JSONObject row = new JSONObject();
                for (String k : new String[] {"ID", "ShortName", "LastEventCode", "LastEventName", "LastLatitude", "LastLongitude",
                        "Direction", "Address", "Speed", "LicensePlate", "Sleep", "Suspended"})
                    row.put(k, u.get(k));
                row.put("LastEventDate", UnitsApi.minutesAgo(u, "LastEventAgo"));
                row.put("SpeedUnit", UnitsApi.speedUnit(c));
                row.put("Geofence_Latitude", lock.getString("Latitude"));
                row.put("Geofence_Longitude", lock.getString("Longitude"));
                row.put("Geofence_Emails", lock.getString("Emails"));
                row.put("Geofence_CreatedOn", UnitsApi.minutesAgo(lock, "CreatedAgo"));
                // the unit left the geofence at its last report; until then it was inside since the lock
                row.put("Geofence_LastEventType", out ? "OUT" : "IN");
                row.put("Geofence_LastEventDate", out ? UnitsApi.minutesAgo(u, "LastEventAgo") : UnitsApi.minutesAgo(lock, "CreatedAgo"));
                data.put(row);
            }
        }
        return envelope(1, data, "");
    }

    /** Locks one of the caller's units with a geofence at its last position. */
    static Object lock(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject u = UnitsApi.unit(c, c.p("id"));
            if (u == null) return envelope(0, null, "The unit was not found.");
            if (lockOf(c, c.p("id")) != null) return envelope(0, null, u.getString("ShortName") + " is already locked.");
            double radius = c.p("radius").isEmpty() ? LOCK_RADIUS : Double.parseDouble(c.p("radius"));
            c.table("unitLocks").put(new JSONObject().put("UnitID", c.p("id")).put("Latitude", u.getString("LastLatitude"))
                    .put("Longitude", u.getString("LastLongitude")).put("Radius", radius).put("Emails", c.p("emails"))
                    .put("CreatedAgo", 0).put("UserID", c.user().getInt("userId")));
        }
        return envelope(1, null, "");
    }

    static Object unlock(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject lock = UnitsApi.unit(c, c.p("id")) == null ? null : lockOf(c, c.p("id"));
            if (lock == null) return envelope(0, null, "The unit is not locked.");
            JSONArray locks = c.table("unitLocks");
            for (int i = 0; i < locks.length(); i++)
                if (locks.getJSONObject(i) == lock) {
                    locks.remove(i);
                    break;
                }
        }
        return envelope(1, null, "");
    }

    /** The centre of a unit's lock geofence: [{lat, lon}], or [] when the unit is not locked. */
    static Object checkGeofence(FleetServer.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            JSONObject lock = UnitsApi.unit(c, c.p("unitid")) == null ? null : lockOf(c, c.p("unitid"));
            if (lock != null && "Geofence Lock".equalsIgnoreCase(c.p("geofencename")))
                out.put(new JSONObject().put("lat", lock.getString("Latitude")).put("lon", lock.getString("Longitude")));
        }
        return out;
    }

    /** The outputs a unit of the caller has. */
    static Object outputs(FleetServer.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            if (UnitsApi.unit(c, c.p("unitid")) == null) return out;
            JSONArray outputs = c.table("unitOutputs");
            for (int i = 0; i < outputs.length(); i++)
                if (outputs.getJSONObject(i).getString("unitid").equals(c.p("unitid"))) out.put(outputs.getJSONObject(i));
        }
        return out;
    }

    /** Queues the command of one of the unit's outputs for the unit: {"result":"True"}, or "False" when it has no such output. */
    static Object sendOutput(FleetServer.Call c) throws Exception {
        JSONObject user = c.user();
        synchronized (c.server.data) {
            if (UnitsApi.unit(c, c.p("unitid")) != null) {
                JSONArray outputs = c.table("unitOutputs");
                for (int i = 0; i < outputs.length(); i++) {
                    JSONObject o = outputs.getJSONObject(i);
                    if (o.getString("unitid").equals(c.p("unitid")) && o.getString("messageid").equals(c.p("messageid"))) {
                        c.table("outputCommands").put(new JSONObject().put("UnitID", c.p("unitid")).put("OutputID", o.getString("outputid"))
                                .put("MessageID", c.p("messageid")).put("Message", c.p("message")).put("UserID", user.getInt("userId"))
                                .put("SentOn", UnitsApi.utc(System.currentTimeMillis())));
                        return new JSONObject().put("result", "True");
                    }
                }
            }
        }
        return new JSONObject().put("result", "False");
    }
}
