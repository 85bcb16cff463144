/* Stand-in for Baidu's location SDK (com.baidu.location): one position fix. */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String time;

	BDLocation(double latitude, double longitude, String time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTime() {
		return time;
	}
}
