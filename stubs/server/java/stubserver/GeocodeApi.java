/*
 * Replacement for the maps geocoding web service (maps.googleapis.com/maps/api/geocode/json), reverse
 * direction: latlng=<lat>,<lng> answers the seed's places ("geocodePlaces") nearest first, those
 * within 2 km, in the service's reply shape (results[].address_components with long_name,
 * short_name and types; formatted_address; geometry.location) and status OK, ZERO_RESULTS or
 * INVALID_REQUEST. The service takes no fleet token.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers reverse geocoding from the seed's places only: those within 2 km of the given position,
 * nearest first, each typed street_address with a ROOFTOP location and no place_id. The public
 * service, by contrast, looks up any position worldwide, refuses a request without an API key
 * (REQUEST_DENIED), and also returns route, locality and other area results.
 */
class GeocodeApi {

    static final double RADIUS_M = 2000;

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("maps/api/geocode/json", GeocodeApi::geocode);
    }

    static Object geocode(FleetServer.Call c) throws Exception {
        if (!c.host.equals("maps.googleapis.com")) throw new FleetServer.Status(404, "no such route: " + c.route);
        JSONObject reply = new JSONObject().put("results", new JSONArray());
        String[] ll = c.p("latlng").split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (Exception e) {
            return reply.put("status", "INVALID_REQUEST")
                    .put("error_message", "Invalid request. Missing the 'latlng' parameter.");
        }
        List<Object[]> near = new ArrayList<>();
        synchronized (c.server.data) {
            JSONArray places = c.table("geocodePlaces");
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                double d = ClosestApi.metres(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
                if (d <= RADIUS_M) near.add(new Object[] {d, p});
            }
        }
        near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray results = reply.getJSONArray("results");
        for (Object[] n : near) results.put(result((JSONObject) n[1]));
        return reply.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    static JSONObject component(String longName, String shortName, String... types) throws Exception {
        JSONArray t = new JSONArray();
        for (String type : types) t.put(type);
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", t);
    }

    /** One place as the service gives it: its parts in order, number first and country last. */
    static JSONObject result(JSONObject p) throws Exception {
        JSONArray parts = new JSONArray();
        parts.put(component(p.getString("number"), p.getString("number"), "street_number"));
        parts.put(component(p.getString("route"), p.getString("route"), "route"));
        parts.put(component(p.getString("neighborhood"), p.getString("neighborhood"), "sublocality_level_1", "sublocality", "political"));
        parts.put(component(p.getString("city"), p.getString("city"), "locality", "political"));
        parts.put(component(p.getString("state"), p.getString("stateCode"), "administrative_area_level_1", "political"));
        parts.put(component(p.getString("country"), p.getString("countryCode"), "country", "political"));
        parts.put(component(p.getString("postalCode"), p.getString("postalCode"), "postal_code"));
        String formatted = p.getString("route") + " " + p.getString("number") + ", " + p.getString("neighborhood") + ", "
                + p.getString("postalCode") + " " + p.getString("city") + ", " + p.getString("stateCode") + ", " + p.getString("country");
        JSONObject location = new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"));
        return new JSONObject().put("address_components", parts).put("formatted_address", formatted)
                .put("geometry", new JSONObject().put("location", location).put("location_type", "ROOFTOP"))
                .put("types", new JSONArray().put("street_address"));
    }
}
