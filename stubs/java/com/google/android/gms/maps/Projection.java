package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection: Web Mercator, 256 x 2^zoom pixels for the whole world,
 * with the camera target at the centre of the map view.
 */
public class Projection {
	private static final double WORLD = 256;

	private CameraPosition camera;
	private int width;
	private int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = Math.pow(2, camera.zoom);
		double[] centre = world(camera.target);
		return latLng(centre[0] + (point.x - width / 2.0) / scale, centre[1]
				+ (point.y - height / 2.0) / scale);
	}

	/** The point's world pixel coordinates at zoom 0. */
	static double[] world(LatLng latLng) {
		double sin = Math.sin(Math.toRadians(latLng.latitude));
		return new double[] {
				(latLng.longitude + 180) / 360 * WORLD,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI))
						* WORLD };
	}

	/**
	 * Longitude is not wrapped here, so points past the world's edge come out beyond ±180, unlike
	 * Google Maps.
	 */
	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI
				* (1 - 2 * y / WORLD)))), x / WORLD * 360 - 180);
	}
}
