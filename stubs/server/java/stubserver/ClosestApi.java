/*
 * Replacement fleet server: the units or landmarks closest to a unit, an address or a position
 * (MappingController/GetMarkersClosest), see FleetServer.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ClosestApi {

    static final double EARTH_RADIUS_M = 6371008.8;
    static final double METRES_PER_MILE = 1609.344;

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("MappingController/GetMarkersClosest", ClosestApi::closest);
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * jsonparams: startingType "0" (startingValue = unit ID) or "2" (addressvalue with lat, lng and the address
     * parts), findType 0 (units, findValue -1) or 1 (landmarks of group findValue, -98 for any group), closest
     * in metres. Answers the origin (IsFrom 1) and then every match within closest, nearest first, with its
     * distance in the caller's unit (mi or km); nothing when no marker is within reach.
     */
    static Object closest(FleetServer.Call c) throws Exception {
        JSONObject user = c.user();
        JSONObject p = new JSONObject(c.p("jsonparams"));
        boolean kms = "Kms".equals(user.optString("mileskms"));
        String measure = kms ? "km" : "mi";
        double perUnit = kms ? 1000 : METRES_PER_MILE;
        double reach = p.getDouble("closest");
        JSONArray out = new JSONArray();
        synchronized (c.server.data) {
            JSONObject origin;
            String fromUnit = null;
            if ("0".equals(p.getString("startingType"))) {
                JSONObject u = UnitsApi.unit(c, p.getString("startingValue"));
                if (u == null) throw new FleetServer.Status(400, "unknown unit " + p.getString("startingValue"));
                fromUnit = u.getString("ID");
                origin = unitMarker(u);
            } else {
                JSONObject a = p.getJSONObject("addressvalue");
                origin = new JSONObject();
                origin.put("type", "Address");
                origin.put("MarkerID", "-1");
                origin.put("MarkerName", a.optString("address1"));
                origin.put("Latitude", String.valueOf(a.getDouble("lat")));
                origin.put("Longitude", String.valueOf(a.getDouble("lng")));
                List<String> parts = new ArrayList<>();
                for (String k : new String[] {"address1", "ct", "sta", "pc", "country"})
                    if (!a.optString(k).trim().isEmpty() && !"null".equals(a.optString(k))) parts.add(a.optString(k).trim());
                origin.put("Address", String.join(", ", parts));
                origin.put("IconURL", "");
                origin.put("LastEventCode", "");
                origin.put("Flag_Garmin", "0");
            }
            double lat = Double.parseDouble(origin.getString("Latitude")), lng = Double.parseDouble(origin.getString("Longitude"));

            List<JSONObject> found = new ArrayList<>();
            if (p.getInt("findType") == 0) {
                JSONArray units = c.table("units");
                for (int i = 0; i < units.length(); i++) {
                    JSONObject u = units.getJSONObject(i);
                    if (u.getInt("CompanyID") != user.getInt("companyId") || u.getString("ID").equals(fromUnit)) continue;
                    found.add(unitMarker(u));
                }
            } else {
                String group = String.valueOf(p.getInt("findValue"));
                JSONArray landmarks = c.table("landmarks");
                for (int i = 0; i < landmarks.length(); i++) {
                    JSONObject l = landmarks.getJSONObject(i);
                    if (l.getInt("CompanyID") != user.getInt("companyId")) continue;
                    if (!"-98".equals(group) && !l.getString("GroupID").equals(group)) continue;
                    JSONObject m = new JSONObject();
                    m.put("type", "Landmark");
                    m.put("MarkerID", l.getString("ID"));
                    m.put("MarkerName", l.getString("Name"));
                    m.put("Latitude", l.getString("Latitude"));
                    m.put("Longitude", l.getString("Longitude"));
                    m.put("Address", l.getString("Address"));
                    m.put("IconURL", "");
                    m.put("Phone", l.optString("Phone"));
                    m.put("LastEventCode", "");
                    m.put("Flag_Garmin", "0");
                    found.add(m);
                }
            }

            List<JSONObject> near = new ArrayList<>();
            for (JSONObject m : found) {
                double d = metres(lat, lng, Double.parseDouble(m.getString("Latitude")), Double.parseDouble(m.getString("Longitude")));
                if (d > reach) continue;
                m.put("metres", d);
                near.add(m);
            }
            if (near.isEmpty()) return out;
            near.sort((a, b) -> Double.compare(a.optDouble("metres"), b.optDouble("metres")));

            origin.put("IsFrom", 1);
            origin.put("Distance", "0");
            origin.put("UnitMedide", measure);
            out.put(origin);
            for (JSONObject m : near) {
                m.put("IsFrom", 0);
                m.put("Distance", String.format(Locale.US, "%.2f", m.getDouble("metres") / perUnit));
                m.put("UnitMedide", measure);
                m.remove("metres");
                out.put(m);
            }
        }
        return out;
    }

    /** A unit's last position as a marker. */
    static JSONObject unitMarker(JSONObject u) throws Exception {
        JSONObject m = new JSONObject();
        m.put("type", "Unit");
        m.put("MarkerID", u.getString("ID"));
        m.put("MarkerName", u.getString("ShortName"));
        m.put("Latitude", u.getString("LastLatitude"));
        m.put("Longitude", u.getString("LastLongitude"));
        m.put("Address", u.getString("Address"));
        m.put("IconURL", "");
        m.put("Date", UnitsApi.minutesAgo(u, "LastEventAgo"));
        m.put("Event", u.getString("LastEventName"));
        m.put("Landmark", u.getString("Landmark"));
        m.put("Speed", u.getString("Speed"));
        m.put("Direction", u.getString("Direction"));
        m.put("Driver", u.getString("DriverName"));
        m.put("LastEventCode", u.getString("LastEventCode"));
        m.put("Flag_Garmin", "0");
        return m;
    }
}
