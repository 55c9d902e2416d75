/*
 * Stand-in for Google Play services' SupportMapFragment (the Play services app is not on these
 * machines): a support-library fragment whose view shows its GoogleMap (one line per marker
 * title, see GoogleMap) and that hands the map to getMapAsync callbacks once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
	private CameraPosition initialCamera;
	private GoogleMap map;
	private LinearLayout mapView;

	public SupportMapFragment() {
	}

	/** A map fragment whose map opens at the options' camera. */
	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.initialCamera = options.getCamera();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new LinearLayout(inflater.getContext());
		mapView.setOrientation(LinearLayout.VERTICAL);
		if (map == null) {
			map = new GoogleMap(inflater.getContext(), initialCamera);
		}
		map.setView(mapView);
		for (OnMapReadyCallback callback : pending) {
			postMapReady(callback);
		}
		pending.clear();
		return mapView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mapView = null;
		if (map != null) {
			map.setView(null);
		}
	}

	/**
	 * Hands the map to the callback on the main thread: posted right away when the fragment's
	 * view exists, otherwise once it is created.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (mapView != null) {
			postMapReady(callback);
		} else {
			pending.add(callback);
		}
	}

	private void postMapReady(final OnMapReadyCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
