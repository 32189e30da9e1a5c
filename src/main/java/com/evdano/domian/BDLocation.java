/*
 * Parses a location JSON string into time, error code, accuracy radius and coordinates. A failure
 * is only logged, so fields set before it keep their values and the rest keep their defaults.
 */
package com.evdano.domian;

import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;

import org.json.JSONObject;

public class BDLocation {
	private String time = "";//获取位置信息的时间
	private int errorCode = 0;
	private float radius;//定位精度
	private double latitude;//纬度
	private double longitude;//经度

	public BDLocation(String location_json) {


		try {
			JSONObject jsonObject = new JSONObject(location_json);
			// An empty object {} skips all parsing, so time stays empty and getTime later returns
			// 0.
			if (jsonObject.length() > 0) {
				JSONObject resultJSONObject = jsonObject.getJSONObject("result");
				DateUtilsDef dud = new DateUtilsDef();
				time = dud.getTime(resultJSONObject.getString("time"),"yyyy-MM-dd HH:mm:ss");
				errorCode = resultJSONObject.getInt("error");
				JSONObject contentJSONObject = jsonObject.getJSONObject("content");
				JSONObject pointJSONObject = contentJSONObject.getJSONObject("point");
				longitude = pointJSONObject.getDouble("x");//经度
				latitude = pointJSONObject.getDouble("y");//纬度
				radius = Float.valueOf(contentJSONObject.getString("radius"));
			}

		} catch (Exception e) {
			Log.e("BDLocation",e.toString());
		}

	}

	public long getTime(){
		// An empty time is stored back as "0". Any other non-numeric text makes Long.valueOf throw
		// NumberFormatException.
		if("".equals(this.time))
			this.time = "0";
		return Long.valueOf(this.time);
	}

	public float getAccuracy() {
		return radius;
	}
    
    public double getLatitude (){
    	return latitude;
    }

	public double getLongitude (){
		return longitude;
	}
	
	/**
	 * Returns the int code widened to double.
	 */
	public double getErrorCode(){
		return errorCode;
	}

}
