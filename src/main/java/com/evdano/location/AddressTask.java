package com.evdano.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 通过手机网络（基站、WiFi）获得位置
 */
public class AddressTask implements IAddressTask {

	private Context context;

	/**
	 * @param postType 定位方式，1为APN（唯一的方式）
	 */
	public AddressTask(Context context, int postType) {
		this.context = context;
	}

	/**
	 * @return 网络定位的位置，没有时为null
	 */
	public MLocation doApnPost() throws Exception {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null)
			return null;
		MLocation loc = new MLocation();
		loc.Latitude = location.getLatitude();
		loc.Longitude = location.getLongitude();
		return loc;
	}
}
