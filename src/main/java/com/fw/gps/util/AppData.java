/*
 * Wraps one private SharedPreferences file named AppData behind typed getters and setters, and
 * shares them through a single instance. Every setter commits synchronously, so the value is
 * written before the call returns. Every getter falls back to 0, false or the empty default when
 * the key was never written.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: login, map type, the selected device and the alarm options, kept in
 * SharedPreferences.
 */
public class AppData {
	/**
	 * The one shared instance; it is replaced whenever a different application context asks for
	 * it.
	 */
	private static AppData instance;
	private Context context;
	private SharedPreferences preferences;

	private AppData(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("AppData",
				Context.MODE_PRIVATE);
	}

	/**
	 * Compares against the application context rather than the caller's context, so all activities
	 * share one instance and no Activity is held after it ends. A new application context, as each
	 * Robolectric test gets, builds a fresh instance over that context's preferences.
	 */
	public static synchronized AppData GetInstance(Context context) {
		if (instance == null
				|| instance.context != context.getApplicationContext())
			instance = new AppData(context.getApplicationContext());
		return instance;
	}

	/**
	 * Missing keys read as 0, so an unset device, user id or map type is 0.
	 */
	private int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	private void putInt(String key, int value) {
		// commit() writes before it returns, unlike apply(), so callers on the main thread wait
		// for the disk write.
		preferences.edit().putInt(key, value).commit();
	}

	private String getString(String key) {
		return preferences.getString(key, "");
	}

	private void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public int getLoginType() {
		return getInt("LoginType");
	}

	public void setLoginType(int loginType) {
		putInt("LoginType", loginType);
	}

	public int getMapType() {
		return getInt("MapType");
	}

	public void setMapType(int mapType) {
		putInt("MapType", mapType);
	}

	/**
	 * Reads false when the key was never written.
	 */
	public boolean getLoginRemember() {
		return preferences.getBoolean("LoginRemember", false);
	}

	public void setLoginRemember(boolean remember) {
		putBoolean("LoginRemember", remember);
	}

	public String getUserName() {
		return getString("UserName");
	}

	public void setUserName(String userName) {
		putString("UserName", userName);
	}

	public String getUserPass() {
		return getString("UserPass");
	}

	public void setUserPass(String userPass) {
		putString("UserPass", userPass);
	}

	public int getUserId() {
		return getInt("UserId");
	}

	public void setUserId(int userId) {
		putInt("UserId", userId);
	}

	public String getTimeZone() {
		return getString("TimeZone");
	}

	public void setTimeZone(String timeZone) {
		putString("TimeZone", timeZone);
	}

	public int getSelectedDevice() {
		return getInt("SelectedDevice");
	}

	public void setSelectedDevice(int deviceId) {
		putInt("SelectedDevice", deviceId);
	}

	public String getSelectedDeviceName() {
		return getString("SelectedDeviceName");
	}

	public void setSelectedDeviceName(String deviceName) {
		putString("SelectedDeviceName", deviceName);
	}

	public int getSelectedDeviceModel() {
		return getInt("SelectedDeviceModel");
	}

	public void setSelectedDeviceModel(int model) {
		putInt("SelectedDeviceModel", model);
	}

	public String getMonitorPhone() {
		return getString("MonitorPhone");
	}

	public void setMonitorPhone(String phone) {
		putString("MonitorPhone", phone);
	}

	public String getPhoneNumber() {
		return getString("PhoneNumber");
	}

	public void setPhoneNumber(String phone) {
		putString("PhoneNumber", phone);
	}

	/**
	 * This class has no getter for this key; LoginTest reads the stored value straight from the
	 * preferences.
	 */
	public void setCommand(String command) {
		putString("Command", command);
	}

	public void setAlarmAlert(boolean alarmAlert) {
		putBoolean("AlarmAlert", alarmAlert);
	}

	public void setAlertSound(boolean alertSound) {
		putBoolean("AlertSound", alertSound);
	}

	public void setAlertVibration(boolean alertVibration) {
		putBoolean("AlertVibration", alertVibration);
	}

	public void setAlarmSet(String alarmSet) {
		putString("AlarmSet", alarmSet);
	}
}
