/*
 * Holds one tracked device's reported position, motion and status as plain public fields, with no
 * behaviour of their own.
 */
package com.fw.gps.model;

/**
 * A device's position as GetTracking reports it.
 */
public class Location {
	public int deviceid;
	public String name;
	public String time;
	public double lat;
	public double lng;
	public String course;
	public double speed;
	public boolean isStop;
	public int intStatus;
	public String strStatus;
}
