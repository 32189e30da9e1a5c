/*
 * Turns positions into distances and display text for the current user, whose stored position
 * lives in the Dating app's MyInfo. One haversine formula on a sphere of radius 6378137 m serves
 * both the moved-far-enough check and the distance label. calLonAndLat writes a latitude and
 * longitude search box around the stored position back into MyInfo, so it must run after any
 * position update.
 */
package com.evdano.utils;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.evdano.dating.Dating;
import com.evdano.domian.BDLocation;
import com.evdano.domian.MyInfo;
import com.evdano.location.IAddressTask;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 位置、距离和文字显示的公共方法
 */
public class CommonFun {

	/** 纬度一度的距离（米） */
	private static final double METERS_PER_DEGREE = 6378137 * Math.PI / 180;

	public Boolean isNewLocation(BDLocation location, float minDistance, Dating myApp) {
		return isNewLocation(location.getLatitude(), location.getLongitude(), minDistance, myApp);
	}

	public Boolean isNewLocation(IAddressTask.MLocation location, float minDistance, Dating myApp) {
		return isNewLocation(location.Latitude, location.Longitude, minDistance, myApp);
	}

	private Boolean isNewLocation(double latitude, double longitude, float minDistance, Dating myApp) {
		MyInfo info = myApp.myInfo;
		// Equal distance counts as moved, so a minDistance of 0 always returns true.
		return distance(info.getLatitude(), info.getLongitude(), latitude, longitude) >= minDistance;
	}

	/**
	 * 以当前位置为中心，maxDistance米为半径的经纬度范围
	 */
	public void calLonAndLat(float maxDistance, Dating myApp) {
		MyInfo info = myApp.myInfo;
		info.disPerLat = METERS_PER_DEGREE;
		// A degree of longitude shrinks with cos(latitude); at 23.1291° with maxDistance 25000 the
		// box is about ±0.2442° of longitude and ±0.2246° of latitude.
		info.disPerLong = METERS_PER_DEGREE * Math.cos(Math.toRadians(info.getLatitude()));
		info.fromLong = info.getLongitude() - maxDistance / info.disPerLong;
		info.toLong = info.getLongitude() + maxDistance / info.disPerLong;
		info.fromLat = info.getLatitude() - maxDistance / info.disPerLat;
		info.toLat = info.getLatitude() + maxDistance / info.disPerLat;
	}

	/**
	 * 把文字中的[表情名]换成表情图片
	 */
	public SpannableString txtToImg(String content, Dating myApp) {
		SpannableString text = new SpannableString(content);
		Map<String, String> faceToName = myApp.getDrawableIdToFaceName();
		List<Map<String, Object>> expressions = myApp.getExpressionList();
		Matcher m = Pattern.compile("\\[([^\\[\\]]+)\\]").matcher(content);
		while (m.find()) {
			for (Map<String, Object> expression : expressions) {
				// The first expression whose face name equals the bracket text wins; names with no
				// match stay as plain text, and the span keeps the brackets in the string.
				if (m.group(1).equals(faceToName.get(expression.get("drawableId")))) {
					Drawable drawable = ((Drawable) expression.get("drawable")).getConstantState().newDrawable();
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					text.setSpan(new ImageSpan(drawable), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
		return text;
	}

	/**
	 * 把<br>换成换行
	 */
	public String FilterBr(String content) {
		// Case-insensitive, so "<br>", "<BR/>" and "<br />" all become a newline.
		return content.replaceAll("(?i)<br\\s*/?>", "\n");
	}

	/**
	 * 两点间距离的文字
	 */
	public String GetDistance(double lat1, double lng1, double lat2, double lng2, Dating myApp) {
		// Rounding comes first, so 999.6 m shows as "1.0km" and 850 m as "850m".
		long meters = Math.round(distance(lat1, lng1, lat2, lng2));
		if (meters < 1000)
			return meters + "m";
		return String.format("%.1fkm", meters / 1000.0);
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double b = Math.sin(Math.toRadians(lng2 - lng1) / 2);
		double h = a * a + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * b * b;
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}
}
