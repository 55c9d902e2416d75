/*
 * Builds the map info window for a marker by splitting its title on "=" and writing the parts into
 * one of three layouts, chosen by the type passed at construction. getInfoWindow returns a filled
 * view, so that view forms the whole window frame. getInfoContents returns null and is only there
 * to complete the interface.
 */
package tracking.solutions.tsofleetbase;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

// Custom adapter implementation
public class CustomMakerAdapter implements GoogleMap.InfoWindowAdapter {

    LayoutInflater inflater=null;
    /**
     * Empty by default, which selects the general marker layout.
     */
    String type = "";

    CustomMakerAdapter(LayoutInflater inflater) {
        this.inflater=inflater;
    }

    CustomMakerAdapter(LayoutInflater inflater, String _type) {
        this.inflater=inflater;
        type = _type;
    }

    @Override
    public View getInfoContents(Marker marker) {

        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        View v;


        // Work-order titles use parts 1 to 4, so they need at least five parts; part 0 is not
        // shown.
        if (type == "WorkOrder"){
            v = inflater.inflate(R.layout.custom_marker_work_order, null);

            // split drops trailing empty parts, so a title ending in an empty field yields a
            // shorter array; for example, "a=b=" gives two parts, not three.
            String[] data = marker.getTitle().split("=");
            TextView txtInfoWindowTitle = (TextView)v.findViewById(R.id.txtInfoWindowTitle);
            TextView txtInfoWindowCustumer = (TextView)v.findViewById(R.id.txtInfoWindowCustumer);
            TextView txtInfoWindowUnit = (TextView)v.findViewById(R.id.txtInfoWindowUnit);
            TextView txtInfoWindowDate = (TextView)v.findViewById(R.id.txtInfoWindowDate);

            txtInfoWindowTitle.setText(data[1]);
            txtInfoWindowCustumer.setText(data[2]);
            txtInfoWindowUnit.setText(data[3]);
            txtInfoWindowDate.setText(data[4]);
        }
        else if (type == "FindClosestMap"){
            // Closest-place titles need at least three parts: name, street and distance.
            v = inflater.inflate(R.layout.custom_marker_find_closest, null);

            String[] data = marker.getTitle().split("=");

            Log.i("TSOFleetPro",marker.getTitle());

            TextView txtInfoWindowTitle = (TextView)v.findViewById(R.id.txtInfoWindowTitle);
            TextView txtInfoWindowStreet = (TextView)v.findViewById(R.id.txtInfoWindowStreet);
            TextView txtInfoWindowDistance = (TextView)v.findViewById(R.id.txtInfoWindowDistance);


            txtInfoWindowTitle.setText(data[0]);
            txtInfoWindowStreet.setText(data[1]);
            txtInfoWindowDistance.setText(data[2]);

        }
        else{
            v = inflater.inflate(R.layout.custom_marker, null);

            String[] data = marker.getTitle().split("=");

            Log.i("TSOFleetPro",marker.getTitle());

            TextView txtInfoWindowTitle = (TextView)v.findViewById(R.id.txtInfoWindowTitle);
            TextView txtInfoWindowStreet = (TextView)v.findViewById(R.id.txtInfoWindowStreet);
            TextView txtInfoWindowSpeed = (TextView)v.findViewById(R.id.txtInfoWindowSpeed);
            TextView txtInfoWindowDir = (TextView)v.findViewById(R.id.txtInfoWindowDir);
            TextView txtInfoWindowEvent = (TextView)v.findViewById(R.id.txtInfoWindowEvent);
            TextView txtInfoWindowDate = (TextView)v.findViewById(R.id.txtInfoWindowDate);
            TextView txtDriver = (TextView)v.findViewById(R.id.txtDriver);

            // The general layout needs at least six parts, from title to date; part 6 is not
            // shown.
            txtInfoWindowTitle.setText(data[0]);
            txtInfoWindowStreet.setText(data[1]);
            txtInfoWindowSpeed.setText(data[2]);
            txtInfoWindowDir.setText(data[3]);
            txtInfoWindowEvent.setText(data[4]);
            txtInfoWindowDate.setText(data[5]);

            // The driver is part 7 and is filled only when the title has eight or more parts;
            // otherwise the layout's own text stays.
            if (data.length > 7) {
                txtDriver.setText(data[7]);
            }

        }

        return v;
    }
}
