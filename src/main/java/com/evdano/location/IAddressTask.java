package com.evdano.location;

/**
 * 网络定位接口
 */
public interface IAddressTask {

	MLocation doApnPost() throws Exception;

	public static class MLocation {
		public double Latitude;
		public double Longitude;

		public String toString() {
			return "(" + Longitude + "," + Latitude + ")";
		}
	}
}
