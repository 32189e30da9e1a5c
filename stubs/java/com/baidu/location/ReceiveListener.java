/*
 * Stand-in for Baidu's location SDK (com.baidu.location): receives the position as JSON text.
 */
package com.baidu.location;

public interface ReceiveListener {
	void onReceive(String strData);
}
