/*
 * Replacement fleet server: text messages to a unit's navigation device (GarminMessages), see FleetServer.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class MessagesApi {

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("GarminMessages/SaveMessage", MessagesApi::saveMessage);
        routes.put("GarminMessages/GetGarminMessagesJSON", MessagesApi::messages);
    }

    /** Keeps a message from the caller to one of the company's units; the sent time is now. */
    static Object saveMessage(FleetServer.Call c) throws Exception {
        JSONObject user = c.user();
        synchronized (c.server.data) {
            if (UnitsApi.unit(c, c.p("unitId")) == null) throw new FleetServer.Status(400, "unknown unit " + c.p("unitId"));
            JSONObject m = new JSONObject();
            m.put("UnitID", c.p("unitId"));
            m.put("UserID", user.getInt("userId"));
            m.put("Type", c.p("messageType"));
            m.put("Message", c.p("message"));
            m.put("Date", UnitsApi.utc(System.currentTimeMillis()));
            c.table("garminMessages").put(m);
        }
        return new JSONObject().put("result", "True");
    }

    /**
     * The unit's messages sent between backdate and frontdate, oldest first. The app sends the window as the
     * device's local time ("MM/dd/yyyy HH:mm:ss"); this server runs beside it, so that is this JVM's time zone.
     */
    static Object messages(FleetServer.Call c) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            if (UnitsApi.unit(c, c.p("unitId")) == null) return out;
            SimpleDateFormat local = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            long from = local.parse(c.p("backdate")).getTime(), to = local.parse(c.p("frontdate")).getTime() + 999;
            JSONArray messages = c.table("garminMessages");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String date = m.has("Date") ? m.getString("Date") : UnitsApi.minutesAgo(m, "Ago");
                long at = UnitsApi.parseUtc(date);
                if (!m.getString("UnitID").equals(c.p("unitId")) || at < from || at > to) continue;
                JSONObject sender = userById(c, m.getInt("UserID"));
                JSONObject row = new JSONObject();
                row.put("userid", String.valueOf(m.getInt("UserID")));
                row.put("username", sender == null ? "" : sender.getString("FullName"));
                row.put("type", m.getString("Type"));
                row.put("message", m.getString("Message"));
                row.put("date", date);
                rows.add(row);
            }
            rows.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
            for (JSONObject row : rows) out.put(row);
        }
        return out;
    }

    static JSONObject userById(FleetServer.Call c, int id) throws Exception {
        JSONArray users = c.table("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getInt("userId") == id) return users.getJSONObject(i);
        return null;
    }
}
