/*
 * Stand-in for Google Play services' GoogleMap (the Play services app is not on these machines,
 * so nothing draws tiles): the map keeps the markers, lines, circles, camera, map type and
 * listeners it is given, and its view (the one its SupportMapFragment shows) lists one line per
 * marker title, followed by the open info window. Camera moves take effect at once. The click
 * methods stand for a user's taps and call the listeners the app set, as the map would.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	/** Width of the world, in dp, at zoom 0. */
	private static final double WORLD_DP = 256;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		/** Returning false keeps the default: centre on the marker and open its info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private final ArrayList<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private Marker infoWindowMarker;
	private View infoWindowView;
	private LinearLayout view;

	GoogleMap(Context context, CameraPosition camera) {
		this.context = context;
		if (camera != null) {
			moveCamera(CameraUpdateFactory.newCameraPosition(camera));
		}
	}

	/** Binds the view that shows this map (null when the fragment's view is gone). */
	void setView(LinearLayout view) {
		this.view = view;
		refresh();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		refresh();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	/** Removes every marker, line and circle, and closes the info window. */
	public void clear() {
		markers.clear();
		polylines.clear();
		circles.clear();
		infoWindowMarker = null;
		infoWindowView = null;
		refresh();
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public List<Circle> getCircles() {
		return new ArrayList<Circle>(circles);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = cameraPosition.target;
		float zoom = cameraPosition.zoom;
		if (update.bounds != null) {
			target = update.bounds.getCenter();
			zoom = zoomToFit(update.bounds, update.padding);
		}
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		cameraPosition = new CameraPosition.Builder().target(target).zoom(zoom).build();
	}

	/** Same as moveCamera: there is nothing to animate, the camera is where it ends at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/**
	 * The map is loaded once its view is laid out: the callback runs then, on the main thread
	 * (at once, posted, when that already happened).
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null) {
			return;
		}
		Runnable loaded = new Runnable() {
			public void run() {
				callback.onMapLoaded();
			}
		};
		if (view != null) {
			view.post(loaded);
		} else {
			handler.post(loaded);
		}
	}

	/** Opens the marker's info window (built by the info window adapter when one is set). */
	public void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(context);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		infoWindowMarker = marker;
		infoWindowView = window;
		refresh();
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** A tap on the marker: the listener first, then (unless it returned true) the default. */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		moveCamera(new CameraUpdate(marker.getPosition(), Float.NaN, null, 0));
		showInfoWindow(marker);
	}

	/** A tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map away from markers: closes the info window, then tells the listener. */
	public void clickMap(LatLng point) {
		infoWindowMarker = null;
		infoWindowView = null;
		refresh();
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	/** Redraws the view: one line per marker title, then the open info window. */
	private void refresh() {
		if (view == null) {
			return;
		}
		view.removeAllViews();
		for (Marker marker : markers) {
			TextView line = new TextView(view.getContext());
			line.setText(marker.getTitle());
			view.addView(line);
		}
		if (infoWindowView != null) {
			if (infoWindowView.getParent() != null) {
				((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
			}
			view.addView(infoWindowView);
		}
	}

	/**
	 * Largest zoom at which the bounds fit the map's size less the padding on each side, with the
	 * world 256 dp wide at zoom 0 (Mercator projection). Before the map is laid out its size is
	 * taken as the screen's.
	 */
	private float zoomToFit(LatLngBounds bounds, int padding) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		if (width == 0 || height == 0) {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		double world = WORLD_DP * metrics.density;
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoomX = log2(Math.max(width - 2 * padding, 1) / world / lngFraction);
		double zoomY = log2(Math.max(height - 2 * padding, 1) / world / latFraction);
		return (float) Math.min(zoomX, zoomY);
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
