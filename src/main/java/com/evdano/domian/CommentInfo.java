/*
 * Serializable public-field holder of comment data and a Person. Ints start at 0 and strings
 * empty, so no field starts null.
 */
package com.evdano.domian;

import com.evdano.utils.Person;

import java.io.Serializable;

public class CommentInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public int cid = 0;
	public int re_cid = 0;
	public int re_uid = 0;
	public int owner = 0;
	public String broad_id = "";
	public String re_name = "";
	public String re_content = "";
	public Person man = new Person();
	public String addTime = "";
	public String content = "";
	public String school = "";
}
