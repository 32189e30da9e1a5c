/*
 * Stand-in for Baidu's location SDK (com.baidu.location): told when the device has a new fix.
 */
package com.baidu.location;

public interface LocationChangedListener {
	void onLocationChanged();
}
