/*
 * Replacement fleet server: unit sensors, their readings and alert history, alert rules, limits,
 * snooze and heartbeat reports (see FleetServer).
 * Seed keys: sensorModules (units with a sensor module), sensors, sensorReadings, sensorAlertHistory,
 * sensorAlertRules, sensorHeartbeats. Temperatures are kept in Celsius and answered in the unit asked for.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class SensorsApi {

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("Units/GetModuleInfo_Sensors", SensorsApi::moduleInfo);
        routes.put("SensorsController/GetSensorDetailsJSON", SensorsApi::details);
        routes.put("SensorsController/GetSensorNotificationsJSON", SensorsApi::rules);
        routes.put("SensorsController/SaveNotificationJSON", SensorsApi::saveRule);
        routes.put("SensorsController/DeleteNotificationJSON", SensorsApi::deleteRule);
        routes.put("SensorsController/SaveSensorsLimits", SensorsApi::saveLimits);
        routes.put("SensorsController/UpdateSensorsAlertSnooze", SensorsApi::snooze);
        routes.put("SensorsController/GetHeartList", SensorsApi::heartbeats);
        routes.put("SensorsController/SaveRunHeartBeatJSON", SensorsApi::saveHeartbeat);
        routes.put("SensorsController/RemoveHeartBeat", SensorsApi::removeHeartbeat);
        routes.put("SensorsController/ExecuteHeartBeat", SensorsApi::executeHeartbeat);
    }

    /** Operators an alert rule may use on a measured value; state sensors use Equals. */
    static final List<String> OPERATORS = java.util.Arrays.asList("Equals", "Not Equal", "Greater Than", "Less Than",
            "Greater Than or Equal", "Less Than or Equal");

    /** The caller; heartbeat calls send their token as "token" instead of "tkn". */
    static JSONObject user(FleetServer.Call c) throws Exception {
        if (!c.params.containsKey("tkn") && c.params.containsKey("token")) {
            JSONObject u = c.server.tokens.get(c.p("token"));
            if (u == null) throw new FleetServer.Status(401, "invalid token");
            return u;
        }
        return c.user();
    }

    /** A unit of the user's company by ID, or null (heartbeat calls name their caller by "token"). */
    static JSONObject unit(FleetServer.Call c, JSONObject user, String id) throws Exception {
        JSONArray units = c.table("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if (u.getInt("CompanyID") == user.getInt("companyId") && u.getString("ID").equals(id)) return u;
        }
        return null;
    }

    static JSONObject envelope(int code, Object data, String message) throws Exception {
        return new JSONObject().put("Code", code).put("Data", data).put("Message", message);
    }

    /** A sensor of the caller's company by ID, or null. */
    static JSONObject sensor(FleetServer.Call c, String id) throws Exception {
        JSONArray sensors = c.table("sensors");
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject s = sensors.getJSONObject(i);
            if (String.valueOf(s.getInt("ID")).equals(id.trim()) && UnitsApi.unit(c, s.getString("UnitID")) != null) return s;
        }
        return null;
    }

    static boolean hasModule(FleetServer.Call c, String unitId) throws Exception {
        JSONArray modules = c.table("sensorModules");
        for (int i = 0; i < modules.length(); i++)
            if (modules.getJSONObject(i).getString("UnitID").equals(unitId)) return true;
        return false;
    }

    static boolean fahrenheit(String unit) {
        return "F".equalsIgnoreCase(unit);
    }

    /** A value of the sensor in the temperature unit asked for (only temperature sensors, type 4, change). */
    static double shown(JSONObject s, double celsiusOrValue, String tempUnit) {
        return "4".equals(s.optString("Type")) && fahrenheit(tempUnit) ? celsiusOrValue * 9 / 5 + 32 : celsiusOrValue;
    }

    static String number(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    /** The state name of a bit sensor's value, by sensor type. */
    static String stateLabel(String type, String value) {
        boolean on = "1".equals(value);
        switch (type) {
            case "0": case "8": return on ? "On" : "Off";
            case "2": case "9": return on ? "Connected" : "Disconnected";
            case "3": case "7": return on ? "Detected" : "Normal";
            case "5": return on ? "Not detected" : "Detected";
            case "6": return on ? "Opened" : "Closed";
            default: return value;
        }
    }

    /** 1 when the value is fine: inside the limits, or not the bit sensor's alarm state. */
    static int status(JSONObject s, String value) throws Exception {
        if (s.getBoolean("IsBit")) return value.equals(s.optString("AlarmValue")) ? 0 : 1;
        double v = Double.parseDouble(value);
        return v < s.getDouble("MinValue") || v > s.getDouble("MaxValue") ? 0 : 1;
    }

    static String label(JSONObject s, String value) throws Exception {
        if (s.getBoolean("IsBit")) return stateLabel(s.getString("Type"), value);
        double v = Double.parseDouble(value);
        return v < s.getDouble("MinValue") ? "Low" : v > s.getDouble("MaxValue") ? "High" : "Normal";
    }

    static String formatted(JSONObject s, String value, String tempUnit) throws Exception {
        if (s.getBoolean("IsBit")) return stateLabel(s.getString("Type"), value);
        String symbol = "4".equals(s.getString("Type")) ? (fahrenheit(tempUnit) ? "ºF" : "ºC") : s.optString("Symbol");
        return number(shown(s, Double.parseDouble(value), tempUnit)) + " " + symbol;
    }

    /** The sensor's readings, newest first. */
    static List<JSONObject> readings(FleetServer.Call c, JSONObject s) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = c.table("sensorReadings");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("SensorID") == s.getInt("ID")) out.add(all.getJSONObject(i));
        out.sort((a, b) -> Long.compare(a.optLong("Ago"), b.optLong("Ago")));
        return out;
    }

    /** The recipients of the sensor's active rules, "type,id,address|...". */
    static String notifyTo(FleetServer.Call c, JSONObject s) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray rules = c.table("sensorAlertRules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            if (!r.getString("sensorid").equals(String.valueOf(s.getInt("ID"))) || !r.getBoolean("active")) continue;
            if (sb.length() > 0) sb.append('|');
            sb.append(r.getString("notifyto"));
        }
        return sb.toString();
    }

    static long ago(JSONObject row, String key) {
        return System.currentTimeMillis() - row.optLong(key) * 60000L;
    }

    /**
     * The window [from, to] in UTC millis for f1 = -99 and f3 = TODAY, YESTERDAY, CURRENTWEEK (from
     * Monday), LASTWEEK or "from,to" ("yyyy-MM-dd HH:mm"); null when f3 names no period.
     */
    static long[] period(String f3) throws Exception {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis(), dayMs = 86400000L;
        long monday = today - ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) * dayMs;
        switch (f3) {
            case "TODAY": return new long[] {today, today + dayMs - 1};
            case "YESTERDAY": return new long[] {today - dayMs, today - 1};
            case "CURRENTWEEK": return new long[] {monday, monday + 7 * dayMs - 1};
            case "LASTWEEK": return new long[] {monday - 7 * dayMs, monday - 1};
            default:
                String[] range = f3.split(",");
                if (range.length != 2) return null;
                return new long[] {UnitsApi.parseUtc(range[0]), UnitsApi.parseUtc(range[1]) + 59999};
        }
    }

    /**
     * Picks the rows (newest first, their age in minutes under ageKey) that f1/f3 ask for: the last
     * f1 rows, or with f1 = -99 the rows of the period f3. Answers the refusal text in error[0].
     */
    static List<JSONObject> select(List<JSONObject> rows, String ageKey, String f1, String f3, String[] error) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        int count;
        try {
            count = Integer.parseInt(f1.trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count == -99) {
            long[] window = f3.isEmpty() ? null : period(f3);
            if (window == null) {
                error[0] = "Choose the period to show.";
                return out;
            }
            if (window[0] > window[1]) {
                error[0] = "The start of the period must be before its end.";
                return out;
            }
            for (JSONObject r : rows) {
                long at = ago(r, ageKey);
                if (at >= window[0] && at <= window[1]) out.add(r);
            }
        } else if (count > 0) {
            for (JSONObject r : rows) if (out.size() < count) out.add(r);
        } else {
            error[0] = "Choose how many records to show.";
        }
        return out;
    }

    static Object moduleInfo(FleetServer.Call c) throws Exception {
        c.user();
        String tempUnit = c.p("f2");
        synchronized (c.server.data) {
            JSONArray out = new JSONArray();
            String key = c.p("key");
            if ("SENSOR_LIST_UNIT".equals(key)) {
                JSONObject unit = UnitsApi.unit(c, c.p("id"));
                if (unit == null) return envelope(0, JSONObject.NULL, "The unit was not found.");
                if (!hasModule(c, unit.getString("ID")))
                    return envelope(0, JSONObject.NULL, unit.getString("ShortName") + " has no sensor module installed.");
                JSONArray sensors = c.table("sensors");
                for (int i = 0; i < sensors.length(); i++) {
                    JSONObject s = sensors.getJSONObject(i);
                    if (!s.getString("UnitID").equals(unit.getString("ID"))) continue;
                    List<JSONObject> readings = readings(c, s);
                    String value = readings.isEmpty() ? s.optString("Value", "0") : readings.get(0).getString("Value");
                    JSONObject row = new JSONObject();
                    row.put("ID", s.getInt("ID"));
                    row.put("Name", s.getString("Name"));
                    row.put("Type", s.getString("Type"));
                    row.put("Number", s.getString("Number"));
                    row.put("IconFileName", s.getString("IconFileName"));
                    row.put("Value", value);
                    row.put("Label", label(s, value));
                    row.put("ValueFormatted", formatted(s, value, tempUnit));
                    row.put("IsBit", s.getBoolean("IsBit"));
                    row.put("Status", status(s, value));
                    if (!s.getBoolean("IsBit")) {
                        row.put("MinValue", Double.parseDouble(number(shown(s, s.getDouble("MinValue"), tempUnit))));
                        row.put("MaxValue", Double.parseDouble(number(shown(s, s.getDouble("MaxValue"), tempUnit))));
                    }
                    row.put("NotifyTo", notifyTo(c, s));
                    row.put("LastCheckin", UnitsApi.utc(readings.isEmpty() ? ago(unit, "LastEventAgo") : ago(readings.get(0), "Ago")));
                    out.put(row);
                }
                return envelope(1, out, "");
            }
            JSONObject s = sensor(c, c.p("id"));
            if (s == null) return envelope(0, JSONObject.NULL, "The sensor was not found.");
            String[] error = new String[1];
            if ("SENSOR_HISTORY".equals(key)) {
                for (JSONObject r : select(readings(c, s), "Ago", c.p("f1"), c.p("f3"), error)) {
                    String value = r.getString("Value");
                    out.put(new JSONObject().put("HistoryID", r.getInt("HistoryID")).put("EventDate", UnitsApi.utc(ago(r, "Ago")))
                            .put("Value", value).put("ValueFormatted", formatted(s, value, tempUnit)).put("Status", status(s, value)));
                }
            } else if ("SENSOR_ALERTS_HISTORY".equals(key)) {
                List<JSONObject> alerts = new ArrayList<>();
                JSONArray all = c.table("sensorAlertHistory");
                for (int i = 0; i < all.length(); i++)
                    if (all.getJSONObject(i).getInt("SensorID") == s.getInt("ID")) alerts.add(all.getJSONObject(i));
                alerts.sort((a, b) -> Long.compare(a.optLong("Ago"), b.optLong("Ago")));
                for (JSONObject a : select(alerts, "Ago", c.p("f1"), c.p("f3"), error)) {
                    String value = a.getString("Value");
                    long at = ago(a, "Ago");
                    out.put(new JSONObject().put("ID", a.getInt("ID")).put("SensorID", s.getInt("ID")).put("Name", a.getString("Name"))
                            .put("NotifyTo", a.getString("NotifyTo")).put("EventDate", UnitsApi.utc(at))
                            .put("ProcessedOn", UnitsApi.utc(at + 60000L)).put("Operator", a.getString("Operator"))
                            .put("Value", value).put("IsBit", s.getBoolean("IsBit")).put("Label", label(s, value))
                            .put("ValueFormatted", formatted(s, value, tempUnit)));
                }
            } else {
                throw new FleetServer.Status(400, "unknown key " + key);
            }
            return error[0] != null ? envelope(0, JSONObject.NULL, error[0]) : envelope(1, out, "");
        }
    }

    /** A sensor's limits and its last moderange readings (or, with -99, those between datefrom and dateto). */
    static Object details(FleetServer.Call c) throws Exception {
        String tempUnit = c.user().getString("temperatureunit");
        synchronized (c.server.data) {
            JSONObject s = sensor(c, c.p("sensorid"));
            if (s == null) return envelope(0, JSONObject.NULL, "The sensor was not found.");
            String range = c.p("datefrom").isEmpty() ? "" : c.p("datefrom") + "," + c.p("dateto");
            String[] error = new String[1];
            JSONArray history = new JSONArray();
            for (JSONObject r : select(readings(c, s), "Ago", c.p("moderange"), range, error)) {
                String value = r.getString("Value");
                history.put(new JSONObject().put("hid", r.getInt("HistoryID")).put("value", value)
                        .put("ValueFormatted", formatted(s, value, tempUnit)).put("status", status(s, value)));
            }
            if (error[0] != null) return envelope(0, JSONObject.NULL, error[0]);
            boolean bit = s.getBoolean("IsBit");
            JSONObject d = new JSONObject();
            d.put("formatter", bit ? "" : "4".equals(s.getString("Type")) ? (fahrenheit(tempUnit) ? "ºF" : "ºC") : s.optString("Symbol"));
            d.put("isbit", bit);
            d.put("fieldname", s.getString("Name"));
            d.put("maxvalue", bit ? "0" : number(shown(s, s.getDouble("MaxValue"), tempUnit)));
            d.put("minvalue", bit ? "0" : number(shown(s, s.getDouble("MinValue"), tempUnit)));
            d.put("history", history);
            return envelope(1, d, "");
        }
    }

    static Object rules(FleetServer.Call c) throws Exception {
        c.user();
        synchronized (c.server.data) {
            JSONObject s = sensor(c, c.p("sensorid"));
            if (s == null) throw new FleetServer.Status(404, "no such sensor");
            JSONArray out = new JSONArray();
            JSONArray rules = c.table("sensorAlertRules");
            for (int i = 0; i < rules.length(); i++)
                if (rules.getJSONObject(i).getString("sensorid").equals(String.valueOf(s.getInt("ID")))) out.put(rules.getJSONObject(i));
            return out;
        }
    }

    static Object saveRule(FleetServer.Call c) throws Exception {
        c.user();
        synchronized (c.server.data) {
            JSONObject s = sensor(c, c.p("sensorid"));
            if (s == null) throw new FleetServer.Status(404, "no such sensor");
            if (c.p("title").trim().isEmpty()) throw new FleetServer.Status(400, "the rule needs a title");
            if (!c.p("notifyto").matches("[12],-?\\d+,[^,|]+(\\|[12],-?\\d+,[^,|]+)*"))
                throw new FleetServer.Status(400, "the rule needs recipients as type,id,address");
            if (!OPERATORS.contains(c.p("stroperator"))) throw new FleetServer.Status(400, "unknown operator");
            double value;
            try {
                value = Double.parseDouble(c.p("value").trim());
            } catch (NumberFormatException e) {
                throw new FleetServer.Status(400, "the value must be a number");
            }
            JSONArray rules = c.table("sensorAlertRules");
            JSONObject rule = null;
            int next = 1;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.getJSONObject(i);
                next = Math.max(next, Integer.parseInt(r.getString("id")) + 1);
                if (r.getString("id").equals(c.p("id"))) rule = r;
            }
            if (rule == null) {
                if (!"-1".equals(c.p("id"))) throw new FleetServer.Status(404, "no such rule");
                rule = new JSONObject().put("id", String.valueOf(next));
                rules.put(rule);
            } else if (!rule.getString("sensorid").equals(String.valueOf(s.getInt("ID")))) {
                throw new FleetServer.Status(400, "the rule belongs to another sensor");
            }
            rule.put("sensorid", String.valueOf(s.getInt("ID")));
            rule.put("title", c.p("title").trim());
            rule.put("text", c.p("notificationtext"));
            rule.put("notifyto", c.p("notifyto"));
            rule.put("operator", c.p("stroperator"));
            rule.put("value", String.format(Locale.US, "%.2f", value));
            rule.put("active", !"false".equalsIgnoreCase(c.p("active")));
            return rule.getString("id");
        }
    }

    static Object deleteRule(FleetServer.Call c) throws Exception {
        c.user();
        synchronized (c.server.data) {
            JSONArray rules = c.table("sensorAlertRules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.getJSONObject(i);
                if (r.getString("id").equals(c.p("id")) && sensor(c, r.getString("sensorid")) != null) {
                    rules.remove(i);
                    return "True";
                }
            }
            throw new FleetServer.Status(404, "no such rule");
        }
    }

    /** New limits, typed in the caller's temperature unit for a temperature sensor. */
    static Object saveLimits(FleetServer.Call c) throws Exception {
        String tempUnit = c.user().getString("temperatureunit");
        synchronized (c.server.data) {
            JSONObject s = sensor(c, c.p("sensorid"));
            if (s == null) throw new FleetServer.Status(404, "no such sensor");
            if (s.getBoolean("IsBit")) throw new FleetServer.Status(400, "a state sensor has no limits");
            double min, max;
            try {
                min = Double.parseDouble(c.p("minvalue").trim());
                max = Double.parseDouble(c.p("maxvalue").trim());
            } catch (NumberFormatException e) {
                throw new FleetServer.Status(400, "the limits must be numbers");
            }
            if (min >= max) throw new FleetServer.Status(400, "the maximum must be above the minimum");
            if ("4".equals(s.getString("Type")) && fahrenheit(tempUnit)) {
                min = (min - 32) * 5 / 9;
                max = (max - 32) * 5 / 9;
            }
            s.put("MinValue", min);
            s.put("MaxValue", max);
            return "True";
        }
    }

    /** Holds back the alerts of the listed sensors ("4,9,") for snoozeminutes; answers True or False. */
    static Object snooze(FleetServer.Call c) throws Exception {
        c.user();
        synchronized (c.server.data) {
            int minutes;
            try {
                minutes = Integer.parseInt(c.p("snoozeminutes").trim());
            } catch (NumberFormatException e) {
                return "False";
            }
            List<JSONObject> sensors = new ArrayList<>();
            for (String id : c.p("sensorsid").split(",")) {
                if (id.trim().isEmpty()) continue;
                JSONObject s = sensor(c, id);
                if (s == null) return "False";
                sensors.add(s);
            }
            if (sensors.isEmpty() || minutes <= 0) return "False";
            String until = UnitsApi.utc(System.currentTimeMillis() + minutes * 60000L);
            for (JSONObject s : sensors) s.put("SnoozeUntil", until);
            return "True";
        }
    }

    static final String[] FREQUENCIES = {"", "Daily", "Weekly", "Monthly", "Yearly"};

    /** The first run of a heartbeat after now, stepping from its last run by its frequency. */
    static long nextRun(long last, String type) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(last);
        int field = "2".equals(type) ? Calendar.WEEK_OF_YEAR : "3".equals(type) ? Calendar.MONTH : "4".equals(type) ? Calendar.YEAR : Calendar.DAY_OF_MONTH;
        while (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(field, 1);
        return cal.getTimeInMillis();
    }

    static JSONObject heartbeatRow(JSONObject h) throws Exception {
        long last = UnitsApi.parseUtc(h.getString("lastruntime"));
        JSONObject row = new JSONObject(h.toString());
        row.put("nextruntime", UnitsApi.utc(nextRun(last, h.getString("hearbeattype"))));
        return row;
    }

    /**
     * Seed heartbeats give their last run as LastRunAgo minutes; they get a date (to the minute, as
     * runs are scheduled) the first time they are read.
     */
    static JSONArray heartbeatTable(FleetServer.Call c) throws Exception {
        JSONArray all = c.table("sensorHeartbeats");
        for (int i = 0; i < all.length(); i++) {
            JSONObject h = all.getJSONObject(i);
            if (!h.has("lastruntime")) h.put("lastruntime", UnitsApi.utc(ago(h, "LastRunAgo") / 60000L * 60000L));
            h.remove("LastRunAgo");
        }
        return all;
    }

    static Object heartbeats(FleetServer.Call c) throws Exception {
        c.user();
        synchronized (c.server.data) {
            JSONArray out = new JSONArray();
            if (UnitsApi.unit(c, c.p("unitid")) == null) return out;
            JSONArray all = heartbeatTable(c);
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("unitid").equals(c.p("unitid"))) out.put(heartbeatRow(all.getJSONObject(i)));
            return out;
        }
    }

    static Object saveHeartbeat(FleetServer.Call c) throws Exception {
        JSONObject user = user(c);
        synchronized (c.server.data) {
            JSONObject unit = unit(c, user, c.p("unitid"));
            if (unit == null) throw new FleetServer.Status(404, "no such unit");
            String type = c.p("heartbeattype");
            if (!type.matches("[1-4]")) throw new FleetServer.Status(400, "unknown frequency");
            if (!c.p("recipient").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new FleetServer.Status(400, "the recipient must be an email address");
            long start;
            try {
                start = UnitsApi.parseUtc(c.p("dateTimeRun"));
            } catch (Exception e) {
                throw new FleetServer.Status(400, "dateTimeRun must be yyyy-MM-dd HH:mm");
            }
            JSONArray all = heartbeatTable(c);
            int next = 1;
            for (int i = 0; i < all.length(); i++) next = Math.max(next, Integer.parseInt(all.getJSONObject(i).getString("id")) + 1);
            JSONObject h = new JSONObject();
            h.put("id", String.valueOf(next));
            h.put("userid", String.valueOf(user.getInt("userId")));
            h.put("unitid", unit.getString("ID"));
            h.put("hearbeattype", type);
            h.put("lastruntime", UnitsApi.utc(start));
            h.put("recipient", c.p("recipient"));
            h.put("description", FREQUENCIES[Integer.parseInt(type)] + " report of " + unit.getString("ShortName"));
            all.put(h);
            return h.getString("id");
        }
    }

    static JSONObject heartbeat(FleetServer.Call c, String id) throws Exception {
        JSONObject user = user(c);
        JSONArray all = heartbeatTable(c);
        for (int i = 0; i < all.length(); i++) {
            JSONObject h = all.getJSONObject(i);
            if (h.getString("id").equals(id) && unit(c, user, h.getString("unitid")) != null) return h;
        }
        throw new FleetServer.Status(404, "no such heartbeat");
    }

    static Object removeHeartbeat(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject h = heartbeat(c, c.p("heartbeatid"));
            JSONArray all = c.table("sensorHeartbeats");
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i) == h) all.remove(i);
            return "True";
        }
    }

    /** Runs a heartbeat report now: its last run becomes now, so the next one follows from here. */
    static Object executeHeartbeat(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject h = heartbeat(c, c.p("heartbeatid"));
            h.put("lastruntime", UnitsApi.utc(System.currentTimeMillis() / 60000L * 60000L));
            return "True";
        }
    }
}
