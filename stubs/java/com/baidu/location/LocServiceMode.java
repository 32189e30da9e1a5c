/*
 * Stand-in for Baidu's location SDK (com.baidu.location), which no package registry serves in the
 * form the app calls. The service mode the app sets on LocationClient.
 */
package com.baidu.location;

public enum LocServiceMode {
	Immediat, Background
}
