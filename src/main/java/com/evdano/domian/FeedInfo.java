package com.evdano.domian;

import com.evdano.utils.Person;

import java.io.Serializable;

/**
 * 一条广播
 */
public class FeedInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String fid = "";
	public Person man = new Person();
	public String addTime = "";
	public String do_what = "";
	public String place = "";
	public String address = "";
	public String school = "";
	public String total_comment = "";
	public String longitude = "";
	public String latitude = "";
	public String oftenPlace = "";
}
