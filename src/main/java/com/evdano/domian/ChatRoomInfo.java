/*
 * Public-field holder of a Person plus message fields; every field starts non-null.
 */
package com.evdano.domian;

import com.evdano.utils.Person;

public class ChatRoomInfo {
	public Person man = new Person();
	public String school = "";
	public String message = "";
	public String msgTime = "";
	public String total = "";
	public String last_uid = "";
	public int isnew = 0;
}
