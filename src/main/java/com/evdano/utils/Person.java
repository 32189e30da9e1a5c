/*
 * Serializable value object for a user's identity and display data, with every field public and
 * defaulting to an empty string or zero.
 */
package com.evdano.utils;

import java.io.Serializable;

public class Person implements Serializable {

	/**
	 * Person:用户的信息
	 */
	private static final long serialVersionUID = 1L;

	// 用户的ID
	public int personId = 0;

	// 登录的账号
	public String account = "";

	// 用户名
	public String userName = "";

	// 用户的性别
	public String sex = "";
	
	// 用户的年龄
	public String age = "";
	
	// 登录时间
	public String loginTime = "";
	
	// 用户的头像图片
	public String userIcon = "";
	
	// 用户的群组
	public String group = "";
	
	public String total_feed = "";
	
	public int session_id = 0;

	public Person() {
		
	}
	/**
	 * Copies all ten fields one by one; a field added to the class must also be added here, or
	 * copies will keep its default value.
	 */
	public Person(Person other)
	{
		this.personId = other.personId;
		this.account = other.account;
		this.userName = other.userName;
		this.sex = other.sex;
		this.age = other.age;
		this.loginTime = other.loginTime;
		this.userIcon = other.userIcon;
		this.group = other.group;
		this.total_feed = other.total_feed;
		this.session_id = other.session_id;
	}
}
