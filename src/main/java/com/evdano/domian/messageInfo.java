/*
 * Public-field message holder; its strings start null, toId at 0, and only man is preset.
 */
package com.evdano.domian;

import com.evdano.utils.Person;

public class messageInfo {
	public String msgContent;
	public String msgTime;
	public String msgStatus;
	public String toName;
	public int toId;
	public Person man = new Person();
}
