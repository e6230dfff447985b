// Stand-in for the Baidu location SDK's LocationClientOption. The options change nothing here:
// LocationClient hands over the platform's locations as they are.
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
