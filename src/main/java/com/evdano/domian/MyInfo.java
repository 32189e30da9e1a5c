/*
 * Mutable holder of session id, login flag, account details, position and two unread counters.
 * Private fields go through getters and setters; the rest are public and can be set directly.
 */
package com.evdano.domian;

public class MyInfo {
	private String sessionid = "";//会话ID
	private boolean login_state = false;//判断是否是登录成功，标记
	private String account = "";//账号
	private String userName = "";//昵称
	private int uid = 0;
	private int sex = 2;
	private double longitude = 0.0;//当前位置的经度
	private double latitude = 0.0;//当前位置的纬度
	public double disPerLong = 0.0;
	public double disPerLat = 0.0;
	public double fromLong = 0.0;
	public double toLong = 0.0;
	public double fromLat = 0.0;
	public double toLat = 0.0;
	public int newPMCount = 0;//新私信数量
	public int newCommentCount = 0;//新评论数量
	/**
	 * These birth fields have no initializer, so they start at 0.
	 */
	public int birth_year;
	public int birth_month;
	public int birth_day;

	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		this.sessionid = sessionid;
	}

	public boolean getLoginState() {
		return login_state;
	}

	public void setLoginState(boolean login_state) {
		this.login_state = login_state;
	}

	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAccount(){
		return account;
	}

	public void setAccount(String account){
		this.account = account;
	}

	public int getSex(){
		return sex;
	}

	public void setSex(int sex){
		this.sex = sex;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Adds with no bound check; only the Sub methods clamp at zero.
	 */
	public void newPmAdd(int addnum){
		this.newPMCount += addnum;
	}

	/**
	 * Clamps at zero: with a count of 2, newPmSub(5) gives -3, which is reset to 0.
	 */
	public void newPmSub(int subnum){
		this.newPMCount -= subnum;
		if(newPMCount < 0){
			newPMCount = 0;
		}
	}

	public int getNewPmCount(){
		return this.newPMCount;
	}

	/**
	 * Stores the count exactly as given, with no clamping, so a negative value is kept.
	 */
	public void setNewPmCount(int count){
		this.newPMCount = count;
	}

	/**
	 * Like newPmAdd, this does not clamp, so a negative addnum can take the count below zero.
	 */
	public void newCommentAdd(int addnum){
		this.newCommentCount += addnum;
	}

	/**
	 * Clamps the same way as newPmSub: a count of 1 minus 3 is -2, which is stored as 0.
	 */
	public void newCommentSub(int subnum){
		this.newCommentCount -= subnum;
		if(newCommentCount < 0){
			newCommentCount = 0;
		}
	}

	public int getNewCommentCount(){
		return this.newCommentCount;
	}

	public void setNewCommentCount(int count){
		this.newCommentCount = count;
	}
}
