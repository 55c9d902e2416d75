/*
 * Replacement fleet server: sign-in, units and generic entity lists (see FleetServer).
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class UnitsApi {

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("Authentication/ValidateUser", UnitsApi::validateUser);
        routes.put("UnitsController/GetModuleInfo", UnitsApi::moduleInfo);
        routes.put("Generics/GetEntityJson", UnitsApi::entity);
    }

    /** Server dates are UTC "yyyy-MM-dd HH:mm:ss"; seed rows give their age in minutes. */
    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String minutesAgo(JSONObject row, String key) {
        return utc(System.currentTimeMillis() - row.optLong(key) * 60000L);
    }

    /** Parses a UTC date the app sends ("yyyy-MM-dd HH:mm", 0-23 hour, optional seconds); anything else is refused. */
    static long parseUtc(String s) {
        SimpleDateFormat f = new SimpleDateFormat(s.trim().length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            return f.parse(s.trim()).getTime();
        } catch (Exception e) {
            throw new FleetServer.Status(400, "invalid date " + s);
        }
    }

    static Object validateUser(FleetServer.Call c) throws Exception {
        JSONObject reply = new JSONObject();
        synchronized (c.server.data) {
            JSONArray users = c.table("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("login").equalsIgnoreCase(c.p("login")) && u.getString("password").equals(c.p("password"))) {
                    JSONObject d = new JSONObject();
                    d.put("userId", u.getInt("userId"));
                    d.put("companyId", u.getInt("companyId"));
                    d.put("token", c.server.issueToken(u));
                    d.put("FullName", u.getString("FullName"));
                    d.put("mileskms", u.getString("mileskms"));
                    d.put("temperatureunit", u.getString("temperatureunit"));
                    reply.put("Code", 1).put("Data", d).put("Message", "");
                    return reply;
                }
            }
        }
        return reply.put("Code", 0).put("Data", JSONObject.NULL).put("Message", "The user name or password is incorrect.");
    }

    /** The units of the caller's company, by ID. */
    static JSONObject unit(FleetServer.Call c, String id) throws Exception {
        int company = c.user().getInt("companyId");
        JSONArray units = c.table("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if (u.getInt("CompanyID") == company && u.getString("ID").equals(id)) return u;
        }
        return null;
    }

    static String speedUnit(FleetServer.Call c) throws Exception {
        return "Kms".equals(c.user().optString("mileskms")) ? "km/h" : "mph";
    }

    static Object moduleInfo(FleetServer.Call c) throws Exception {
        JSONObject user = c.user();
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            if ("UNITS_INFO".equals(c.p("key"))) {
                String filter = "," + c.p("f1") + ",";
                JSONArray units = c.table("units");
                for (int i = 0; i < units.length(); i++) {
                    JSONObject u = units.getJSONObject(i);
                    if (u.getInt("CompanyID") != user.getInt("companyId")) continue;
                    if (!c.p("f1").isEmpty() && !filter.contains("," + u.getString("ID") + ",")) continue;
                    JSONObject row = new JSONObject(u.toString());
                    row.remove("CompanyID");
                    row.remove("LastEventAgo");
                    row.put("LastEventDate", minutesAgo(u, "LastEventAgo"));
                    row.put("SpeedUnit", speedUnit(c));
                    out.put(row);
                }
            } else if ("UNIT_HISTORY".equals(c.p("key"))) {
                if (unit(c, c.p("ID")) == null) return out;
                long from = parseUtc(c.p("f1")), to = parseUtc(c.p("f2")) + 59999;
                JSONArray history = c.table("history");
                java.util.List<JSONObject> rows = new java.util.ArrayList<>();
                for (int i = 0; i < history.length(); i++) {
                    JSONObject h = history.getJSONObject(i);
                    long at = System.currentTimeMillis() - h.getLong("Ago") * 60000L;
                    if (!h.getString("UnitID").equals(c.p("ID")) || at < from || at > to) continue;
                    JSONObject row = new JSONObject(h.toString());
                    row.remove("UnitID");
                    row.remove("Ago");
                    row.put("ID", h.getString("UnitID"));
                    row.put("EventDate", utc(at));
                    row.put("SpeedUnit", speedUnit(c));
                    rows.add(row);
                }
                rows.sort((a, b) -> a.optString("EventDate").compareTo(b.optString("EventDate")));
                for (JSONObject row : rows) out.put(row);
            } else {
                throw new FleetServer.Status(400, "unknown key " + c.p("key"));
            }
        }
        return out;
    }

    static Object entity(FleetServer.Call c) throws Exception {
        String company = String.valueOf(c.user().getInt("companyId"));
        synchronized (c.server.data) {
            switch (c.p("entityName")) {
                case "WORKORDERSTATUS":
                    return c.table("workOrderStatus");
                case "LANDMARKGROUPS":
                    JSONArray out = new JSONArray();
                    JSONArray groups = c.table("landmarkGroups");
                    for (int i = 0; i < groups.length(); i++)
                        if (groups.getJSONObject(i).getString("CompanyID").equals(company)) out.put(groups.getJSONObject(i));
                    return out;
                default:
                    throw new FleetServer.Status(400, "unknown entity " + c.p("entityName"));
            }
        }
    }
}
