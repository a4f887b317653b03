// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is given. They are
// only kept, since no positioning runs here.
package com.baidu.location;

public class LocationClientOption {

	private boolean mIsNeedAddress;
	private boolean mOpenGps;
	private String mCoorType = "gcj02";

	public LocationClientOption() {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public boolean isNeedAddress() {
		return mIsNeedAddress;
	}

	public boolean isOpenGps() {
		return mOpenGps;
	}

	public String getCoorType() {
		return mCoorType;
	}
}
