// Stand-in for the Baidu location SDK's BDLocation: one fix handed to BDLocationListener.
package com.baidu.location;

public class BDLocation {
	double latitude;
	double longitude;
	String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Null: this stand-in has no address lookup.
	 */
	public String getAddrStr() {
		return addrStr;
	}
}
