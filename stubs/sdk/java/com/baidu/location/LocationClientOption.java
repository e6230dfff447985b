// Stand-in for the Baidu location SDK's LocationClientOption. The options change nothing here:
// LocationClient always hands over the platform's last known location as it is.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}

	public void setAddrType(String addrType) {
	}
}
