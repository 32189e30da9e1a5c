/*
 * App-wide constants: server base locations and the JSON file locations built from them,
 * location-update thresholds, codes for sex and message type, local directory names, and a logging
 * flag. BaseUrl is joined with endpoint names such as the comment endpoint.
 */
package com.evdano.dating;

public class DateSetting {
	public static final String HostUrl = "https://www.server.example/dating/";
	public static final String BaseUrl = "https://www.server.example/dating/2_2_0/";
	public static final String CustomerUrl = "https://www.server.example/dating/customer/";
	
	public static final float mLocationUpdateMinDistance = 10;
	public static final long mLocationUpdateMinTime = 15000;
	
	public static final int MALE = 1;
	public static final int FEMALE = 0;
	public static final String SysDir = "Dating";
	public static final String avatarDir = "avatar";
	
	public static final int NORMAL_MSG = 0;
	public static final int SYSTEM_MSG = 1;
	public static final int BROCAST_MSG = 2;
	
	public static final int BaseUid = 10000000;

	public static final int httpTimeOut = 6000; 
	
	public static final double PI = 3.1415926536;
	
	public static final boolean showLog = false;
	
	/**
	 * Each of these is built by joining onto CustomerUrl, so changing CustomerUrl moves all four.
	 */
	public static final String schoolFile = CustomerUrl+"schoollist.json";
	public static final String settingFile = CustomerUrl+"setting.json";
	public static final String hotManFile = CustomerUrl+"hotman.json";
	
	public static final String versionFile = CustomerUrl+"version.json";
}
