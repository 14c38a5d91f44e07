/*
 * Stand-in for the Baidu location SDK's LocationClientOption: takes the options
 * MainContentActivity sets; the stand-in LocationClient ignores them.
 */
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
