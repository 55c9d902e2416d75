/*
 * Stand-in for Google Play services' SupportStreetViewPanoramaFragment (the Play services app is
 * not on these machines): a support-library fragment whose view shows its StreetViewPanorama
 * (one line with the position) and that hands the panorama to getStreetViewPanoramaAsync
 * callbacks once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SupportStreetViewPanoramaFragment extends Fragment {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<OnStreetViewPanoramaReadyCallback>();
	private StreetViewPanorama panorama;
	private TextView panoramaView;

	public SupportStreetViewPanoramaFragment() {
	}

	public static SupportStreetViewPanoramaFragment newInstance() {
		return new SupportStreetViewPanoramaFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		panoramaView = new TextView(inflater.getContext());
		if (panorama == null) {
			panorama = new StreetViewPanorama();
		}
		panorama.setView(panoramaView);
		for (OnStreetViewPanoramaReadyCallback callback : pending) {
			postPanoramaReady(callback);
		}
		pending.clear();
		return panoramaView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		panoramaView = null;
		if (panorama != null) {
			panorama.setView(null);
		}
	}

	/**
	 * Hands the panorama to the callback on the main thread: posted right away when the
	 * fragment's view exists, otherwise once it is created.
	 */
	public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
		if (panoramaView != null) {
			postPanoramaReady(callback);
		} else {
			pending.add(callback);
		}
	}

	private void postPanoramaReady(final OnStreetViewPanoramaReadyCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.onStreetViewPanoramaReady(panorama);
			}
		});
	}
}
