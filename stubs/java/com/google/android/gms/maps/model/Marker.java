package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: its position and icon, with no rendering.
 */
public final class Marker {
	private LatLng position;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	/**
	 * Only stores the value; nothing on screen moves or is redrawn, unlike Google Maps.
	 */
	public void setPosition(LatLng latLng) {
		position = latLng;
	}

	public void setIcon(BitmapDescriptor descriptor) {
		icon = descriptor;
	}
}
