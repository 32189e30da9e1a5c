/*
 * Serializable public-field profile holder around a Person. Coordinates and distance are kept as
 * strings rather than numbers, so callers must parse them. All strings start empty rather than
 * null.
 */
package com.evdano.domian;

import com.evdano.utils.Person;

import java.io.Serializable;

public class ManInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public Person man = new Person();
	public String do_what = "";//人物的职业
	public String place = "";//常去的地点.
	public String address = "";//当前所在的位置描述.
	public String school = "";//毕业学校.
	public String longitude = "";
	public String latitude = "";
	public String distance = "";
	public String regtime = "";
	public int total_login = 0;
	public String emotion = "";
	public String hobby = "";
	public String job = "";
	public String oftenPlace = "";
}
