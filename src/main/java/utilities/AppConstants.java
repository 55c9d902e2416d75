/*
 * Application subclass that holds shared constants and static device and UI helpers. The helpers
 * either read the current Context from the Registry attribute "CurrentContext" or take an Activity
 * or Context as an argument. Each helper catches its own exceptions and reports them to
 * ExceptionManager instead of throwing, so a failure only loses that one effect.
 */
package utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import exceptions.ExceptionManager;

import general.Registry;

public class AppConstants extends Application {

    public static final int NAVIGATION = 0;
    public static final int STATUS = 1;
    public static final int MAX = 5000;
    public static final int ZOOM = 5000;
    public static final String PATH_BITMAP = "/mnt/external/Res/icons/poi";
    public static final String PATH_GF = "/mnt/external/Res/geofiles";
    public static final String PATH_ROUTE = "/mnt/external/Res/routes";
    public static final String PATH_ITINERARY = "/mnt/external/Res/itinerary";
    public static final String PATH_GPS_LOG = "/mnt/external/Res/gpslogs";
    public static boolean sRunning = false;

    /**
     * Get the country code of the current network, falling back to the
     * 3 chars iso code of the current locale when the network gives none
     *
     * @return The country code, "USA" if it could not be read
     */
    public static String CountryCode() {
        // The network code and the locale fallback differ in form: the network gives a two-letter
        // code and getISO3Country a three-letter one, so callers can receive either length.
        String country_code = "USA";

        try {
            // Depends on some other code having stored a Context under "CurrentContext"; if none
            // is there, the exception is published and "USA" is returned.
            Context ctx = (Context) Registry.GetInstance().GetAttribute("CurrentContext");
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            country_code = tm.getNetworkCountryIso();

            if (country_code.equals("")) {
                country_code = ctx.getResources().getConfiguration().locale.getISO3Country();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "Appcontants", "CountryCode");
        }

        return country_code;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void PlaySound(int ringtoneManagerType) {
        try {
            Context ctx = (Context) Registry.GetInstance().GetAttribute("CurrentContext");
            // Picks the device's default sound for the given RingtoneManager type, for example
            // TYPE_NOTIFICATION, and skips playing when getRingtone returns null.
            Uri notification = RingtoneManager.getDefaultUri(ringtoneManagerType);
            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
            if (r != null) r.play();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, "AppConstants", "PlaySound");
        }
    }

    public static void HideKeyboardInput(final Activity activity) {
        try {
            // Posted to the UI thread because window settings must be changed there; only the
            // window's soft-input state is set, and no direct hide call is made.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
        } catch (Exception e) {
            ExceptionManager.Publish(e, "AppConstants", "HideKeyboardInput - Activity");
        }

    }

    /**
     * The context must be an Activity, because the cast fails otherwise and the exception is
     * published. On top of the window mode, this also sets TYPE_NULL, which keeps the field from
     * asking for a soft keyboard later. It then hides any keyboard already shown for that field's
     * window.
     */
    public static void HideKeyboardInput(final Context context, final EditText input) {
        try {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    input.setInputType(InputType.TYPE_NULL);

                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                }
            });
        } catch (Exception e) {
            ExceptionManager.Publish(e, "AppConstants", "HideKeyboardInput - Context - input");
        }

    }

    /**
     * Sizes a ListView so that every row is visible at once. It measures each row with unspecified
     * specs, measure(0, 0), adds up the heights, and then adds one divider between each pair of
     * rows. Example: 3 rows of 40 px with 2 px dividers give 120 + 2 × 2 = 124 px. Does nothing
     * when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        try {
            ListAdapter listAdapter = listView.getAdapter();

            if (listAdapter != null) {
                int totalHeight = 0;
                int len = listAdapter.getCount();

                for (int i = 0; i < len; i++) {
                    // Passing null gives the adapter no recycled view to reuse, so each row is
                    // built just for measuring.
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
                listView.setLayoutParams(params);
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, "AppConstants", "setListViewHeightBasedOnChildren");
        }
    }

}
