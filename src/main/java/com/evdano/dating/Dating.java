/*
 * Holds the process-wide state of the app: the user's MyInfo, expression data, the school list,
 * settings and location tracking. onCreate starts the location client, loads settings on a
 * background thread, and, if a network is up, checks the server version three seconds later. A
 * location fix goes from the receive listener through isBetterLocation to getLocation, or to the
 * APN lookup in do_apn. Both paths update myInfo, save the coordinates in SharedPreferences and
 * post them when logged in. Settings downloaded from the server fill the CustomerSetting instance,
 * whose distances control when a new position is accepted and when the school list is refreshed.
 */
package com.evdano.dating;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import cn.com.hh.sqlite.DataHelper;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.evdano.domian.BDLocation;
import com.evdano.domian.ExpressionAdapter;
import com.evdano.domian.FeedInfo;
import com.evdano.domian.ManInfo;
import com.evdano.domian.MyInfo;
import com.evdano.domian.SchoolInfo;
import com.evdano.location.AddressTask;
import com.evdano.location.IAddressTask;
import com.evdano.utils.CommonFun;
import com.evdano.utils.CurrentVersion;
import com.evdano.utils.DateHttp;
import com.evdano.utils.InitSetting;
import com.evdano.utils.Log;
import com.evdano.utils.Person;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dating extends Application {
	
	/**
	 * File names and keys for two SharedPreferences files: one keeps the last accepted coordinates
	 * as strings, the other keeps the schoolTime of the last successful school download.
	 */
	private String SHARE_LONGITUDE = "MAP_LONGITUDE";
	private String SHARE_LATITUDE = "MAP_LATITUDE";
	private final String SHARE_GPS_TAG = "MAP_SHARE_GPS_TAG";
	private String SHARE_SCHOOLTIME = "MAP_SCHOOLTIME";
	private final String SHARE_SCHOOL_TAG = "MAP_SHARE_SCHOOL_TAG";

	/**
	 * Built by loadSetting on its background thread, or on demand by the getters below if they run
	 * first.
	 */
	private List<Map<String, Object>> expressionList = null;
	private Map<String, String> drawableIdToFaceName = null;

	public ExpressionAdapter expressionAdapter;

	// 学校列表
	public List<SchoolInfo> schoolList;

	private DataHelper dbHelper = null;

	public Map<String, FeedInfo> appFeedData = new HashMap<String, FeedInfo>();
	public Map<String, ManInfo> appManData = new HashMap<String, ManInfo>();
	public Map<String, Person> appPersonData = new HashMap<String, Person>();

	public MyInfo myInfo = new MyInfo();

	public boolean cancelService = false;

	// 上次GPS的获取时间
	private long getGpsDuration = 10000;
	private long lastGpsTime = 0;
	/**
	 * Used both as the location request interval in milliseconds and as the base of the 70-second
	 * (60000 + 10000) freshness window in isBetterLocation.
	 */
	private static final int CHECK_INTERVAL = 60000;

	//地图初始化
	public LocationClient mLocationClient = null;
	//定位sdk服务模式
	private LocServiceMode mServiceMode = LocServiceMode.Background;
	/**
	 * Set only after initLocation has started the client; resetMyInfo checks it before asking the
	 * client for a location.
	 */
	private boolean mIsStart = false;

	// 主页面状态
	public boolean mainActivityState = false;

	// 音频播放
	private MediaPlayer mMediaPlayer;

	private BDLocation currentLocation;

	/**
	 * Replacing myInfo drops its coordinates and login state, so the client is asked for a
	 * location again to fill the new object.
	 */
	public void resetMyInfo() {
		this.myInfo = new MyInfo();
		if (mLocationClient != null && mIsStart)
			mLocationClient.getLocation();
	}

	@Override
	public void onCreate() {
		//总是收集gps数据
		initLocation();

		// loadSetting does network and database work, so it runs on a plain thread and never
		// blocks onCreate.
		new Thread() {
			public void run() {
				loadSetting();
			}
		}.start();

		// The update check is scheduled only if a network is available at creation. The Handler
		// delays it three seconds, then hands the network work to another thread.
		if (isNetworkAvailable(this)){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new Thread() {
						public void run() {
							try {
								checkToUpdate();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}, 3000);
		}


	}

	/**
	 *  初始化地图定位接口
	 */
	private void initLocation() {

		/* 地图定位SDK初始化 */
		mLocationClient = new LocationClient( this );
		mServiceMode = LocServiceMode.Background;
		mLocationClient.setServiceMode( mServiceMode );
		mLocationClient.setTimeSpan(CHECK_INTERVAL);     //设置获得gps数据的时间间隔时间定位
		mLocationClient.setAddrType( "detail" );
		mLocationClient.setCoorType( "gcj02" );
		mLocationClient.openGPS();
		mLocationClient.setProdName( "shixiongshimei" );
		// The change listener only asks the client for a location. The actual data arrives as a
		// string in the receive listener, which parses it.
		mLocationClient.addLocationChangedlistener( new MyLocationChangedListener() );
		mLocationClient.addRecerveListener( new MyReceiveListenner() );
		mLocationClient.start();
		mIsStart = true;
	}

	public class MyLocationChangedListener implements LocationChangedListener {

		@Override
		public void onLocationChanged() {
			mLocationClient.getLocation();
		}
	}

	public class MyReceiveListenner implements ReceiveListener {

		@Override
		public void onReceive(String strData) {
			// Null or empty data is ignored entirely; it does not trigger the APN fallback.
			if(strData!= null && !"".equals(strData)) {
				BDLocation location = new BDLocation(strData);
				// Only error code 161.0 is treated as a usable fix. Every other code goes straight
				// to do_apn without touching currentLocation.
				if(location.getErrorCode()==161.0){   //无需apn数据
					//判断是否为更好的位置
					if(currentLocation!=null){
						// currentLocation is replaced only when the new fix wins in
						// isBetterLocation. A rejected fix is logged and discarded, so myInfo
						// keeps the previous position.
						if (isBetterLocation(location, currentLocation)) {
							Log.v("GPSTEST", "It's a better location");
							currentLocation = location;
							getLocation(location);
						} else {
							Log.v("GPSTEST", "Not very good!");
						}
					} else {
						Log.v("GPSTEST", "It's first location");
						currentLocation = location;
						getLocation(location);
					}
				} else {
					//直接采用APN定位
					do_apn();
				}
			}
		}

	}
	
	/**
	 * 对GPS数据进行保存
	 */
	public void getLocation(BDLocation location) {
		// A null location and a location with near-zero coordinates both fall back to do_apn.
		if (location == null){
			do_apn();
		} else {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			// Both values must be below 1 to count as failed. For example (0.0, 0.0) is rejected,
			// but a fix with latitude 30 and longitude 0.5 is accepted.
			if (geoLat < 1 && geoLng < 1) {
				//如果GPS获取不到，则采用APN定位
				Log.v("onLocationChanged", "定位失败:"+"("+geoLng+","+geoLat+")");

				do_apn();
			} else {
				// 获得位置信息保存
				Log.v("onLocationChanged", "定位成功:"+"("+geoLng+","+geoLat+")");
				// 获得资料的最小位置变动
				float minDistance = customer.minDistance;//注意有默认值
				// CommonFun.isNewLocation decides, using minDistance (20 by default), whether the
				// position moved enough to be stored.
				Boolean isGetLocation = new CommonFun().isNewLocation(location, minDistance, theApp);
				if (isGetLocation) {
					// These steps run only for an accepted move: record the time, store the
					// position in myInfo, persist it, recompute through calLonAndLat with
					// maxDistance, then post it if logged in.
					lastGpsTime = System.currentTimeMillis();
					myInfo.setLatitude(geoLat);
					myInfo.setLongitude(geoLng);

					saveShareGPS(String.valueOf(myInfo.getLongitude()),
							String.valueOf(myInfo.getLatitude()));
					// 重设最小距离
					new CommonFun().calLonAndLat(customer.maxDistance, theApp);

					// 登录状态下post到服务器
					if (myInfo.getLoginState()) {

						// The upload runs on its own thread; its result is only logged by
						// updateGpsHandler.
						Thread postThread = new Thread(
								new updateGpsHandler());
						postThread.start();
					}
				}
			}
		}
	}

	/**
	 * 加载学校信息
	 */
	public synchronized void loadSchoolList() {
		// Synchronized, so the settings thread and callers of the school lookups load one at a
		// time. If the local database is empty, it downloads once and reads again; if that
		// download fails, the list stays as the database returned it.
		if (dbHelper == null)
			dbHelper = new DataHelper(this);
		schoolList = dbHelper.GetSchoolList(true);
		if (schoolList.isEmpty()){
			loadSchool();
			schoolList = dbHelper.GetSchoolList(true);
		}

	}

	/**
	 * 从服务器获取学校列表并保存到数据库
	 */
	private boolean loadSchool(){
		if (dbHelper == null)
			dbHelper = new DataHelper(this);
		// Upserts each entry by sid. It returns true only when the array is non-empty and every
		// entry was saved. An empty array or any exception (network, bad JSON, missing key)
		// returns false, and entries saved before the exception stay in the database.
		try {
			String newVerJSON = DateHttp
					.getJSONFileString("https://www.dating-service.example/dating/customer/schoollist.json");
			JSONArray jsonArray = new JSONArray(newVerJSON);
			if (jsonArray.length() > 0) {

				for (int i = 0; i < jsonArray.length(); i++) {
					SchoolInfo school = new SchoolInfo();
					JSONObject obj = jsonArray.getJSONObject(i);
					school.id = obj.getString("sid");
					school.name = obj.getString("name");
					Log.e("school name=",school.name);
					if (dbHelper.HaveSchoolInfo(school.id))
					{
						dbHelper.UpdateSchoolInfo(school);
						Log.e("UpdateSchoolInfo","update");
					}
					else
					{
						dbHelper.SaveSchoolInfo(school);
						Log.e("SaveSchoolInfo","add");
					}


				}

				return true;
				//获得学校列表结束。
			}
		}catch (Exception e) {
			Log.e("loadSchool", e.toString());
		}
		return false;
	}
	/**
	 * 首页信息（特别是设置信息）的加载，app_setting
	 */
	public void loadSetting() {
		/** 表情转换对象 */
		drawableIdToFaceName = new InitSetting().getFaceToName();
		/** 表情列表 */
		expressionList = new InitSetting().buildExpressionsList(this);
		/** 读取上次储存的GPS原始点 */
		loadShareGPS();
		/** 读取首页设置数据 */
		try {
			String newVerJSON = DateHttp
					.getJSONFileString("https://www.dating-service.example/dating/customer/setting.json");
			Log.i("loadSetting", "newVerJSON=" + newVerJSON);
			JSONArray jsonArray = new JSONArray(newVerJSON);
			if (jsonArray.length() > 0) {
				JSONObject obj = jsonArray.getJSONObject(0);
				// A missing or malformed key stops the remaining assignments, while the earlier
				// ones keep their new values. For example, if schoolTime is missing, maxDistance
				// and minDistance keep their defaults.
				try {
					customer.defaultLong = obj.getDouble("defaultLong");
					customer.defaultLat = obj.getDouble("defaultLat");
					customer.timeDiv = obj.getDouble("timeDiv");
					customer.distanceDiv = obj.getDouble("distanceDiv");
					customer.timeLimit = obj.getInt("timeLimit");
					customer.disLimit = obj.getDouble("disLimit");
					customer.schoolTime = obj.getLong("schoolTime");
					customer.maxDistance = (float) obj.getDouble("maxDistance");
					customer.minDistance = (float) obj.getDouble("minDistance");
					customer.registerTip = obj.getString("registerTip");
					customer.broadcastHint = obj.getString("broadcastHint");

					//提供默认坐标
					if (myInfo.getLongitude() < 1 && myInfo.getLatitude() < 1) {
						myInfo.setLongitude(customer.defaultLong);
						myInfo.setLatitude(customer.defaultLat);
					}

					// Recomputed after the settings arrive, because maxDistance may have changed
					// from its 25000-meter default.
					new CommonFun().calLonAndLat(customer.maxDistance, theApp);




				}catch (Exception e) {
					Log.e("loadSetting", e.toString());
				}
			}
		} catch (Exception e) {
			Log.e("loadSetting", e.toString());
		}
		//保存更新学校列表
		if (getShareSchoolTime() < customer.schoolTime){
			if (loadSchool())
				saveShareSchoolTime(customer.schoolTime);

		}
		//调入学校列表
		loadSchoolList();
	}

	/**
	 * 获取表情列表
	 */
	public List<Map<String, Object>> getExpressionList() {
		// Fallback for callers that arrive before loadSetting has built the list.
		if (expressionList == null) {
			expressionList = new InitSetting().buildExpressionsList(this);
		}
		return expressionList;
	}

	/**
	 * 获取表情转换对象Map的引用
	 */
	public Map<String, String> getDrawableIdToFaceName() {
		if (drawableIdToFaceName == null) {
			drawableIdToFaceName = new InitSetting().getFaceToName();
		}
		return drawableIdToFaceName;
	}

	/**
	 * 设置程序是否退出
	 * 
	 */
	private static boolean isProgramExit = false;
	/**
	 * The flag is static, so every reference sees the same value; only setExit changes it.
	 */
	public void setExit(boolean state) {
		isProgramExit = state;
	}

	/**
	 * 判断程序是否退出
	 */
	public boolean isExit() {
		return isProgramExit;
	}

	/**
	 * 消息音频播放 
	 */
	public void playMsgAudio() {
		// The previous player is released before a new one is created, so at most one player is
		// held. The new player stays alive until the next call.
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = MediaPlayer.create(this, R.raw.msg);
		mMediaPlayer.start();
	}

	/**
	 * APN接入点定位
	 */
	private void do_apn() {
		// Repeats the acceptance steps of getLocation with coordinates from an APN request.
		// doInBackground keeps the network call off the main thread; the returned string is not
		// used by onPostExecute.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				IAddressTask.MLocation loc = null;
				try {
					loc = new AddressTask(Dating.this, 1).doApnPost();
				} catch (Exception e) {
					Log.e("do_apn", e.toString());
				}
				// loc is null both when doApnPost throws and when it returns nothing. In both
				// cases myInfo is left unchanged.
				if (loc == null) {
					return "APN信息获取错误";
				} else {
					Boolean isGetLocation = new CommonFun().isNewLocation(loc, customer.minDistance, theApp);
					if (isGetLocation) {
						lastGpsTime = System.currentTimeMillis();
						myInfo.setLatitude(loc.Latitude);
						myInfo.setLongitude(loc.Longitude);
						Log.d("new long:",String.valueOf(myInfo.getLongitude()));
						Log.d("new lat:",String.valueOf(myInfo.getLatitude()));

						saveShareGPS(String.valueOf(myInfo.getLongitude()), String.valueOf(myInfo.getLatitude()));
						new CommonFun().calLonAndLat(customer.maxDistance, theApp);
						if (myInfo.getLoginState()) {

							Thread postThread = new Thread(new updateGpsHandler());
							postThread.start();
						}
					}

					Log.v("get position",
							"after get do_apn position");
					return loc.toString();
				}

			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

			};

		}.execute();
	}

	/**
	 * 保存上次获取到的学校更新时间
	 * 
	 * @param schooltime
	 */
	private void saveShareSchoolTime(long schooltime) {
		SharedPreferences share = getSharedPreferences(SHARE_SCHOOL_TAG, MODE_PRIVATE);
		// commit writes synchronously; this runs only on the settings thread.
		share.edit().putLong(SHARE_SCHOOLTIME, schooltime).commit();
	}

	/**
	 * @return 返回之前保存的学校更新时间
	 */
	private long getShareSchoolTime() {
		SharedPreferences share = getSharedPreferences(SHARE_SCHOOL_TAG, MODE_PRIVATE);
		return share.getLong(SHARE_SCHOOLTIME, 0);
	}
	/**
	 * 保存gps原始位置
	 * @param longitude
	 * @param latitude
	 */
	private void saveShareGPS(String longitude, String latitude) {
		SharedPreferences share = getSharedPreferences(SHARE_GPS_TAG, MODE_PRIVATE);
		// Values are stored as strings, and loadShareGPS parses them back with Double.valueOf.
		share.edit().putString(SHARE_LONGITUDE, longitude).commit();
		share.edit().putString(SHARE_LATITUDE, latitude).commit();

	}

	/**
	 * 读取上次GPS原始定位
	 */
	private void loadShareGPS() {
		SharedPreferences share = getSharedPreferences(SHARE_GPS_TAG, MODE_PRIVATE);
		String longitude = share.getString(SHARE_LONGITUDE, "");
		String latitude = share.getString(SHARE_LATITUDE, "");
		// Nothing is restored unless both keys exist. The restore also applies only while myInfo
		// is exactly (0, 0), unlike the "below 1" checks used elsewhere.
		if (longitude.equals("") || latitude.equals(""))
			return;
		if (myInfo.getLongitude() == 0 && myInfo.getLatitude() == 0) {
			Log.d("loadShareGPS long:",longitude);
			Log.d("loadShareGPS lat:",latitude);
			myInfo.setLongitude(Double.valueOf(longitude));
			myInfo.setLatitude(Double.valueOf(latitude));
			// 重设最小距离
			new CommonFun().calLonAndLat(customer.maxDistance, theApp);
		}

	}


	/**
	 * 向服务器端更新GPS信息，在线程中执行
	 */
	class updateGpsHandler implements Runnable {

		@Override
		public void run() {
			// The defaults cover a null reply: the post counts as failed with the network reason.
			// If Reason parses but ActionResult is missing, postState stays false.
			boolean postState = false;
			String reason = "网络不给力哦亲";
			JSONObject return_data = gpsPost();
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
				} catch (JSONException e) {
					Log.d(this.toString(), "json exception");
				}
			}
			if (postState)
				Log.i("updateGpsHandler", "update sucess");
			else
				Log.e("updateGpsHandler", "update false:" + reason);
		}
	}

	/**
	 * 更新GPS信息
	 * @return 服务器返回的JSON对象， 注意为null的情况
	 */
	public JSONObject gpsPost() {

		// Sends the session id, uid and current myInfo coordinates. The reply from simplePost is
		// returned as is, and callers must allow for null.
		DateHttp myHttp = new DateHttp();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myInfo.getSessionId());
		parmas.put("uid", String.valueOf(myInfo.getUid()));
		parmas.put("act", "updategps");
		parmas.put("latitude", String.valueOf(myInfo.getLatitude()));
		parmas.put("longitude", String.valueOf(myInfo.getLongitude()));
		return myHttp.simplePost("https://www.dating-service.example/dating/2_2_0/manservice.php", parmas);
	}

	/**
	 * Any exception while querying connectivity is treated as no network.
	 */
	private static boolean isNetworkAvailable(Context context) {
		boolean isA = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.isAvailable()) {
				isA = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isA;

	}

	/** APP Update功能 */
	/** 最新版本号 */
	public int newVerCode = 0;
	/** 最新版本名称 */
	public String newVerName = "";
	/** 最新版程序包路径*/
	public String downAppPath = "";
	/** 最新版程序包名称*/
	public String appName = "";
	/** 最新版程序描述*/
	public String newAppDescription = "";
	/** 是否有更新包在等待下载 */
	public boolean hasNewApp = false;

		/**
		 * 检查服务器是否有新版本，有则发送广播
		 */
		private void checkToUpdate() throws PackageManager.NameNotFoundException {
			// A broadcast is sent only when the server code is strictly greater: server 12 against
			// installed 11 broadcasts, 11 against 11 does not. hasNewApp is never reset here.
			if (getServerVersion()) {
				int verCode = CurrentVersion.getVerCode(this);
				if (newVerCode > verCode) {
					hasNewApp = true;
					Log.v("checkToUpdate", "new version");
					Intent intent = new Intent();
					intent.setAction("com.android.flypigeon.hasNewAppUpdated");
					sendBroadcast(intent);
				}
			}
		}

		/**
		 * An empty array still returns true, with newVerCode left at 0, so checkToUpdate finds
		 * nothing newer. A field that fails to parse sets newVerCode to -1 and returns false.
		 */
		private boolean getServerVersion() {
			boolean isServerVersion = false;
			try {
				String newVerJSON = DateHttp
						.getJSONFileString("https://www.dating-service.example/dating/customer/version.json");
				JSONArray jsonArray = new JSONArray(newVerJSON);
				if (jsonArray.length() > 0) {
					JSONObject obj = jsonArray.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
						downAppPath = obj.getString("downAppPath");
						appName = obj.getString("appName");
						newAppDescription = obj.getString("description");
					} catch (Exception e) {
						Log.e("Update", e.toString());
						newVerCode = -1;
						newVerName = "";
						return isServerVersion;
					}
				}
				isServerVersion = true;
			} catch (Exception e) {
				Log.e("Update", e.toString());
			}
			return isServerVersion;
		}
	/**
	 * 根据school id，返回学校name
	 */
	public String getSchoolName(String id){
		// Linear search by exact id; an unknown id or a missing list gives an empty string, never
		// null.
		if (schoolList==null)
			loadSchoolList();
		if (schoolList!=null){
			for (int i = 0; i < schoolList.size(); i++){
				if (schoolList.get(i).id.equals(id)){
					return schoolList.get(i).name;
				}
			}
			return "";}
		else
			return "";
	}
	/**
	 * 根据school name，返回学校id
	 */
	public String getSchoolId(String schoolname){
		if (schoolList==null)
			loadSchoolList();
		if (schoolList!=null){
			for (int i = 0; i < schoolList.size(); i++){
				if (schoolList.get(i).name.equals(schoolname)){
					return schoolList.get(i).id;
				}
			}
			return "";
		}
		else
			return "";
	}
	/**
	 * 返回学校词典中是否存在
	 */
	public boolean haveSchool(String schoolname){
		// Uses a prefix match, so a partial name returns true when any school name begins with it.
		// The empty string is rejected first, because every name starts with it.
		if (schoolList==null)
			loadSchoolList();
		if (schoolList==null){
			return false;
			}
		else{
			if ("".equals(schoolname))
				return false;
			for (int i = 0; i < schoolList.size(); i++){
				if (schoolList.get(i).name.startsWith(schoolname)) {
					Log.e("","schoolName="+ schoolname+"i="+i);
					return true;

				}
			}
			return false;
		}
	}

	/**
	 * 位置更新的时候获取最佳定位
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(BDLocation location, BDLocation currentBestLocation) {
		// Worked example: timeDelta 80000 is above 70000, so the result is true. With timeDelta
		// 30000 and the new fix 10 units less accurate, it is not more accurate, but it is newer
		// and less than 20 worse, so the result is true. Equal time and equal accuracy give false.
		// The accuracy difference is truncated to int, so 19.9 counts as 19.
		boolean result = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL + 10000;
		boolean isSignificantlyOlder = timeDelta < -(CHECK_INTERVAL + 10000);


		// If it's been more than 70 seconds since the current location, use the new location.
		// because the user has likely moved.

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			// If the new location is more than 70 seconds older, it must be worse
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta >= 20;

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			result = true;
		}
		else if (timeDelta > 0 && !isSignificantlyLessAccurate ) {
			result = true;
		}
		return result;
	}

	/**
	 * 默认设置类
	 */
	public class CustomerSetting {
		/** 校园默认坐标经度 */
		public double defaultLong = 113.3958;
		/** 校园默认坐标纬度 */
		public double defaultLat = 23.0585;



		public double timeDiv = 1;
		/** 广播距离间隔 */
		public double distanceDiv = 1;
		/**经度纬度的变化值 */
		public double disLimit = 20;// 变化20m，经纬度值的变化约在+-0.0002,

		/** 时间范围，单位分钟 */
		public int timeLimit = 5;

		/** 获得资料的位置范围，默认25公里 */
		public float maxDistance = 25 * 1000;
		/** 上传资料的最小位置变动 */
		public float minDistance = 20;

		/** 上次获取的学校外部更新时间 */
		public long schoolTime = 1000000000;
		/** 广播注册提示 */
		public String broadcastHint = "140字的私密空间，说说最近的一些事呗...";
		/**注册提示 */
		public String registerTip = "";
	}

	/**
	 * Instance initializers run at construction, before onCreate, so customer and theApp already
	 * exist when the location callbacks and the settings thread use them.
	 */
	public CustomerSetting customer = new CustomerSetting();
	public Dating theApp = this;
}
