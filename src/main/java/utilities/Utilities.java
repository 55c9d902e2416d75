package utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONObject;

/**
 * General helpers: device details for the server, stream reading, unique ids and resources.
 */
public class Utilities {

    /**
     * Details of this device and application, sent to the server with authentication, push
     * registration and version updates
     *
     * @return AppVersionName, AppVersionCode, Manufacturer, Model, OSVersion and SDKVersion, plus
     * ConnectionType, DownKbps and UpKbps once a network read has been measured
     */
    public JSONObject GetDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();

        try {
            Registry r = Registry.GetInstance();
            PackageInfo pInfo = r.getPackageManager().getPackageInfo(r.getPackageName(), 0);

            deviceInfo.put("AppVersionName", pInfo.versionName);
            deviceInfo.put("AppVersionCode", pInfo.versionCode);
            deviceInfo.put("Manufacturer", Build.MANUFACTURER);
            deviceInfo.put("Model", Build.MODEL);
            deviceInfo.put("OSVersion", Build.VERSION.RELEASE);
            deviceInfo.put("SDKVersion", Build.VERSION.SDK_INT);

            // Figures measured by Registry.calculateInfoNetwork after each server read
            Registry.DeviceInfo network = r.getDeviceInfo();
            if (network != null) {
                deviceInfo.put("ConnectionType", network.connectionType);
                deviceInfo.put("DownKbps", network.downKbps);
                deviceInfo.put("UpKbps", network.upKbps);
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, "Utilities", "GetDeviceInfo");
        }

        return deviceInfo;
    }

    /**
     * Read the whole stream as UTF-8 text and close it
     *
     * @return The text read, "" for an empty stream
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                result.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }

        return result.toString();
    }

    /**
     * @return A new unique id (random UUID), used as primary key of logged rows
     */
    public static String GetGUID() {
        return UUID.randomUUID().toString();
    }

    public static int GetColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable GetDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }
}
