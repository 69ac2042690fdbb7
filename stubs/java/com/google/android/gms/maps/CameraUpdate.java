package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate: a new target, a new target and zoom, or bounds to
 * fit in the map view less a padding.
 */
public final class CameraUpdate {
	private static final float MAX_ZOOM = 21;

	private LatLng target;
	private float zoom = Float.NaN;
	private LatLngBounds bounds;
	private int padding;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		if (bounds == null)
			return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom
					: zoom);
		double[] southwest = Projection.world(bounds.southwest);
		double[] northeast = Projection.world(bounds.northeast);
		// A view that is not laid out yet is clamped to one pixel here; Google Maps throws
		// IllegalStateException for newLatLngBounds before layout.
		double zoomX = log2(Math.max(1, width - 2 * padding)
				/ (northeast[0] - southwest[0]));
		double zoomY = log2(Math.max(1, height - 2 * padding)
				/ (southwest[1] - northeast[1]));
		float fit = (float) Math.max(0,
				Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
		return new CameraPosition(Projection.latLng(
				(southwest[0] + northeast[0]) / 2,
				(southwest[1] + northeast[1]) / 2), fit);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
