/*
 * Maps a course in degrees and a status code to one of 24 car icon resources, one per octant and
 * status.
 */
package com.fw.gps.util;

import com.fw.gps.sjtc.R;

/**
 * The marker icons: one per course octant (north = 0, clockwise) and status.
 */
public class CaseData {
	private static final int[] MOVING = { R.drawable.car_moving_0,
			R.drawable.car_moving_1, R.drawable.car_moving_2,
			R.drawable.car_moving_3, R.drawable.car_moving_4,
			R.drawable.car_moving_5, R.drawable.car_moving_6,
			R.drawable.car_moving_7 };
	private static final int[] STOPPED = { R.drawable.car_stopped_0,
			R.drawable.car_stopped_1, R.drawable.car_stopped_2,
			R.drawable.car_stopped_3, R.drawable.car_stopped_4,
			R.drawable.car_stopped_5, R.drawable.car_stopped_6,
			R.drawable.car_stopped_7 };
	private static final int[] OFFLINE = { R.drawable.car_offline_0,
			R.drawable.car_offline_1, R.drawable.car_offline_2,
			R.drawable.car_offline_3, R.drawable.car_offline_4,
			R.drawable.car_offline_5, R.drawable.car_offline_6,
			R.drawable.car_offline_7 };

	/** status 1 is moving, 2 stopped, any other offline. */
	public static int returnIconInt(int course, int status) {
		// Brings the course into 0..359, also for negative values, then rounds to the nearest 45°.
		// For example, 22 gives (22+22)/45 = 0 and 23 gives 45/45 = 1. 359 gives 381/45 = 8, which
		// %8 wraps to 0, and -10 first becomes 350, which also ends in octant 0.
		int octant = ((course % 360 + 360) % 360 + 22) / 45 % 8;
		if (status == 1)
			return MOVING[octant];
		else if (status == 2)
			return STOPPED[octant];
		return OFFLINE[octant];
	}
}
