/*
 * Replacement fleet server: tracking numbers that share a unit's position with others until a date
 * (UnitsController/...TrackingNumber...), see FleetServer.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SharingApi {

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("UnitsController/LoadTrackingNumbers", SharingApi::load);
        routes.put("UnitsController/SaveTrackingNumber", SharingApi::save);
        routes.put("UnitsController/InactiveTrackingNumbers", SharingApi::inactivate);
    }

    /** The caller's active tracking numbers, oldest first. Seed rows give validuntil in minutes from now. */
    static Object load(FleetServer.Call c) throws Exception {
        int userId = c.user().getInt("userId");
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            JSONArray numbers = c.table("trackingNumbers");
            for (int i = 0; i < numbers.length(); i++) {
                JSONObject t = numbers.getJSONObject(i);
                if (t.getInt("UserID") != userId || !t.optBoolean("Active", true)) continue;
                JSONObject unit = UnitsApi.unit(c, t.getString("UnitID"));
                String validUntil = t.has("ValidUntil") ? t.getString("ValidUntil")
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + t.getLong("ValidInMinutes") * 60000L));
                JSONObject row = new JSONObject();
                row.put("id", t.getString("ID"));
                row.put("unitid", t.getString("UnitID"));
                row.put("trackingnumber", t.getString("TrackingNumber"));
                row.put("shortname", unit == null ? "" : unit.getString("ShortName"));
                row.put("userid", String.valueOf(userId));
                row.put("sendto", t.getString("SendTo"));
                row.put("validuntil", validUntil);
                out.put(row);
            }
        }
        return out;
    }

    /** Keeps a tracking number for each of the given units (comma separated) of the caller's company. */
    static Object save(FleetServer.Call c) throws Exception {
        int userId = c.user().getInt("userId");
        synchronized (c.server.data) {
            JSONArray numbers = c.table("trackingNumbers");
            for (String unitId : c.p("unitids").split(",")) {
                if (UnitsApi.unit(c, unitId.trim()) == null) throw new FleetServer.Status(400, "unknown unit " + unitId);
            }
            for (String unitId : c.p("unitids").split(",")) {
                int id = 1;
                for (int i = 0; i < numbers.length(); i++) id = Math.max(id, numbers.getJSONObject(i).getInt("ID") + 1);
                JSONObject t = new JSONObject();
                t.put("ID", String.valueOf(id));
                t.put("UnitID", unitId.trim());
                t.put("UserID", userId);
                t.put("TrackingNumber", c.p("trackingnumber"));
                t.put("SendTo", c.p("emails"));
                t.put("ValidUntil", c.p("strdate"));
                t.put("Message", c.p("messg"));
                t.put("Active", true);
                numbers.put(t);
            }
        }
        return new JSONObject().put("result", "True");
    }

    /** Ends one of the caller's tracking numbers: "True" when it was active, "False" otherwise. */
    static Object inactivate(FleetServer.Call c) throws Exception {
        int userId = c.user().getInt("userId");
        synchronized (c.server.data) {
            JSONArray numbers = c.table("trackingNumbers");
            for (int i = 0; i < numbers.length(); i++) {
                JSONObject t = numbers.getJSONObject(i);
                if (t.getString("ID").equals(c.p("id")) && t.getInt("UserID") == userId && t.optBoolean("Active", true)) {
                    t.put("Active", false);
                    return new JSONObject().put("result", "True");
                }
            }
        }
        return new JSONObject().put("result", "False");
    }
}
