package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: keeps the two switches that the app sets.
 */
public class UiSettings {
	private boolean scrollGesturesEnabled = true;
	private boolean myLocationButtonEnabled = true;

	/**
	 * Only stored and never read, so gestures and the button are unaffected, unlike Google Maps.
	 */
	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
