// Stands in for Google Play services, which no served version provides as classes; the real
// service is a device app that cannot run here.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_NO_POWER = 105;

	// The real defaults: balanced power (102), one hour, never expires.
	private int priority = 102;
	private long interval = 3600000;
	private long expirationDuration = Long.MAX_VALUE;

	public LocationRequest setPriority(int priority) {
		// Any int is kept here; the real class throws IllegalArgumentException for an unknown
		// priority.
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		this.expirationDuration = millis;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	public long getExpirationDuration() {
		return expirationDuration;
	}
}
