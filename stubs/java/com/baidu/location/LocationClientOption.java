/* Stand-in for Baidu's location SDK (com.baidu.location): the client's options. Only the scan span is used. */
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	/**
	 * Unlike Baidu's SDK, this stub ignores every option but the scan span.
	 */
	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String type) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}

	public void setProdName(String name) {
	}

	public void setPriority(int priority) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int number) {
	}
}
