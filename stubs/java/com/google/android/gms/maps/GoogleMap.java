package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap, which needs Google Play services and a renderer that do
 * not run here: a camera over a Web Mercator projection on the map view's size, markers kept
 * as objects, and the phone's own location taken from LocationManager's GPS provider.
 */
public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private View view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
	private UiSettings uiSettings = new UiSettings();
	private OnCameraChangeListener cameraChangeListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private LocationListener locationListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(
			OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	/** Moves the camera at once; the listener hears of it later, posted to the laid-out map view. */
	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, view.getWidth(), view.getHeight());
		final CameraPosition moved = camera;
		view.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(moved);
			}
		});
	}

	/**
	 * Only builds the Marker object; the map neither draws nor keeps it, unlike Google Maps.
	 */
	public Marker addMarker(MarkerOptions options) {
		return new Marker(options);
	}

	/**
	 * Only forwards GPS fixes to the listener; no my-location dot or button appears, unlike Google
	 * Maps.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) view.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (enabled && locationListener == null) {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (myLocationChangeListener != null)
						myLocationChangeListener.onMyLocationChange(location);
				}
			};
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} else if (!enabled && locationListener != null) {
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}
}
