// Stand-in for the Baidu location SDK's BDLocation: one position fix (bd09ll coordinates, accuracy radius in
// metres, city name). Nothing here measures a position; LocationClient makes one from its settings, and tests
// build one with the setters and hand it to LocationClient.deliver.
package com.baidu.location;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	private String mCity;

	public BDLocation() {
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}
}
