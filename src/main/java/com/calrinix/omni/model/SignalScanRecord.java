/*
 * Plain holder filled in two steps: the constructor takes the radio, cell and device values and
 * stamps the current time, and setGPSLocation adds the fix afterwards. Until then, latitude,
 * longitude, accuracy and altitude read 0. Only the position and the timestamp can change after
 * construction, and the getters return the fields as stored.
 */
package com.calrinix.omni.model;

import java.util.Date;

/**
 * One signal reading with its cell, device and GPS fix. The timestamp is the time the record was
 * made, in epoch milliseconds; it identifies the record when the server marks it sent.
 */
public class SignalScanRecord {
	private int rssiValue;
	private int rsrqValue;
	private int rsrpValue;
	private int cqiValue;
	private int snrValue;
	private int ecioValue;
	private int errorRate;
	private int cid;
	private int lac;
	private int mcc;
	private int mnc;
	private int networkType;
	private int cellPadding;
	private String androidVersion;
	private String carrier;
	private String phonetype;
	private String deviceID;
	private double latitude;
	private double longitude;
	private float accuracy;
	private double altitude;
	private long timestamp;

	/**
	 * Arguments are positional and mostly int, so swapping two of them, such as cid and lac, still
	 * compiles. The values are stored as given, with no range check.
	 */
	public SignalScanRecord(int rssiValue, int rsrqValue, int rsrpValue, int cqiValue, int snrValue,
			int ecioValue, int errorRate, int cid, int lac, int mcc, int mnc, int networkType,
			int cellPadding, String androidVersion, String carrier, String phonetype, String deviceID) {
		this.rssiValue = rssiValue;
		this.rsrqValue = rsrqValue;
		this.rsrpValue = rsrpValue;
		this.cqiValue = cqiValue;
		this.snrValue = snrValue;
		this.ecioValue = ecioValue;
		this.errorRate = errorRate;
		this.cid = cid;
		this.lac = lac;
		this.mcc = mcc;
		this.mnc = mnc;
		this.networkType = networkType;
		this.cellPadding = cellPadding;
		this.androidVersion = androidVersion;
		this.carrier = carrier;
		this.phonetype = phonetype;
		this.deviceID = deviceID;
		// Stamped in epoch milliseconds at construction, so two records made in the same
		// millisecond share a timestamp unless setTimestamp separates them.
		this.timestamp = new Date().getTime();
	}

	/**
	 * A record never given a fix keeps 0, 0 as its position.
	 */
	public void setGPSLocation(double latitude, double longitude, float accuracy, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.altitude = altitude;
	}

	/**
	 * Replaces the construction time; the map tests add 0, 1 and 2 ms to keep three records apart.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getRssiValue() {
		return rssiValue;
	}

	public int getRsrqValue() {
		return rsrqValue;
	}

	public int getRsrpValue() {
		return rsrpValue;
	}

	public int getCqiValue() {
		return cqiValue;
	}

	public int getSnrValue() {
		return snrValue;
	}

	public int getEcioValue() {
		return ecioValue;
	}

	public int getErrorRate() {
		return errorRate;
	}

	public int getCid() {
		return cid;
	}

	public int getLac() {
		return lac;
	}

	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public int getNetworkType() {
		return networkType;
	}

	public int getCellPadding() {
		return cellPadding;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getPhonetype() {
		return phonetype;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
