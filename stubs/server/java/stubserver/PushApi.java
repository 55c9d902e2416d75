/*
 * Replacement fleet server: push registration and app updates (see FleetServer). The MobileSync form-POST
 * RegisterToPushNotification keeps the device's messaging token and answers its DeviceID; the update host
 * (updates.fleet-api.example, any path) serves the package file of each app version of the seed "appVersions".
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushApi {

    static final String UPDATES_HOST = "updates.fleet-api.example";

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("MobileSync/RegisterToPushNotification", PushApi::registerToPush);
        routes.put(UPDATES_HOST, PushApi::packageFile);
    }

    /** Keeps pnToken (and platform) for the device; data is the DeviceID */
    static Object registerToPush(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject device = SyncApi.device(c, c.p("deviceID"));
            if (device == null) return SyncApi.reply(null, "Unknown device");
            device.put("PushToken", c.p("pnToken")).put("Platform", c.p("platform"));
            return SyncApi.reply(device.getString("DeviceID"), "");
        }
    }

    /** The package file named by the path: an archive whose manifest gives the package and its version */
    static Object packageFile(FleetServer.Call c) throws Exception {
        JSONArray versions = c.table("appVersions");
        for (int i = 0; i < versions.length(); i++) {
            JSONObject v = versions.getJSONObject(i);
            if (!v.getString("File").equals(c.route)) continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
                manifest.setTime(0);
                zip.putNextEntry(manifest);
                zip.write(("<manifest package=\"" + v.getString("Package") + "\" versionCode=\"" + v.getInt("VersionCode")
                        + "\" versionName=\"" + v.getString("VersionName") + "\"/>").getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        }
        throw new FleetServer.Status(404, "no such file: " + c.route);
    }
}
