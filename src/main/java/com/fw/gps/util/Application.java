/*
 * Keeps the last device list handed to it in a static field, so it can be read without an
 * instance.
 */
package com.fw.gps.util;

import org.json.JSONArray;

/**
 * The application object: holds the device list that the account login fetched.
 */
public class Application extends android.app.Application {
	/**
	 * Starts as an empty array rather than null.
	 */
	private static JSONArray deviceListArray = new JSONArray();

	public static JSONArray GetDeviceListArray() {
		return deviceListArray;
	}

	public void SetDeviceListArray(JSONArray arr, String json) {
		deviceListArray = arr;
	}
}
