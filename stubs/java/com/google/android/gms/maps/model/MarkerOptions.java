package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	/**
	 * Marker copies only the position and the icon, so the anchors have no effect here.
	 */
	float anchorU = 0.5f;
	float anchorV = 1f;
	float infoWindowAnchorU = 0.5f;
	float infoWindowAnchorV = 0f;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor) {
		icon = descriptor;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		infoWindowAnchorU = u;
		infoWindowAnchorV = v;
		return this;
	}
}
