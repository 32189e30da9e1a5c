/*
 * Stand-in for Baidu's location SDK (com.baidu.location.LocationClient), which no package registry
 * serves in the form the app calls. After start() it tells its LocationChangedListeners every timeSpan
 * (the first a second after start, and on each GPS fix); getLocation then reports the device's own fix
 * from Android's LocationManager (its GPS provider, once openGPS is called) as the JSON that
 * com.evdano.domian.BDLocation reads:
 * {"result":{"time":"yyyy-MM-dd HH:mm:ss","error":161},"content":{"point":{"x":lng,"y":lat},"radius":"r"}}
 * with error 161 when there is a fix and 62 when there is none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {

	private final LocationManager locationManager;
	private final List<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
	private final List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
	private long timeSpan = 60000;
	private boolean useGps = false;
	private Location lastFix;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable report = new Runnable() {
		public void run() {
			for (LocationChangedListener l : changedListeners)
				l.onLocationChanged();
			handler.postDelayed(this, timeSpan);
		}
	};

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			lastFix = location;
			for (LocationChangedListener l : changedListeners)
				l.onLocationChanged();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setServiceMode(LocServiceMode mode) {
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void setProdName(String prodName) {
	}

	public void openGPS() {
		useGps = true;
	}

	public void addLocationChangedlistener(LocationChangedListener l) {
		changedListeners.add(l);
	}

	public void addRecerveListener(ReceiveListener l) {
		receiveListeners.add(l);
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.postDelayed(report, 1000);
		if (!useGps)
			return;
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeSpan, 0, listener);
		} catch (SecurityException | IllegalArgumentException e) {
			// no permission or no GPS: getLocation still reports what is known
		}
	}

	/**
	 * Hands the newest fix to the receive listeners.
	 */
	public void getLocation() {
		Location fix = lastFix;
		if (useGps) {
			try {
				Location known = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (known != null && (fix == null || known.getTime() > fix.getTime()))
					fix = known;
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no GPS: no fix
			}
		}
		String json = toJson(fix);
		for (ReceiveListener l : receiveListeners)
			l.onReceive(json);
	}

	private static String toJson(Location fix) {
		try {
			JSONObject result = new JSONObject();
			JSONObject content = new JSONObject();
			if (fix == null) {
				result.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
				result.put("error", 62);
			} else {
				result.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(fix.getTime())));
				result.put("error", 161);
				JSONObject point = new JSONObject();
				point.put("x", fix.getLongitude());
				point.put("y", fix.getLatitude());
				content.put("point", point);
				content.put("radius", String.valueOf(fix.getAccuracy()));
			}
			return new JSONObject().put("result", result).put("content", content).toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
