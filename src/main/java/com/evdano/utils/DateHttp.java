/*
 * Sends plain and multipart form posts and plain reads to the server, all with
 * DateSetting.httpTimeOut for both connect and read. open prepares a POST connection, the caller
 * writes and closes the body, and read then checks for HTTP 200 and decodes the reply as UTF-8.
 * Any failure, including a non-200 status or a reply that is not a JSON object, is logged and
 * turned into null.
 */
package com.evdano.utils;

import com.evdano.dating.DateSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 与服务器的HTTP通讯，网络或JSON出错时返回null
 */
public class DateHttp {

	/**
	 * Multipart parts are split by this fixed marker, so no field value or file content may
	 * contain it.
	 */
	private static final String BOUNDARY = "----DatingFormBoundary";

	/**
	 * 表单提交
	 */
	public JSONObject simplePost(String url, Map<String, String> parmas) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : parmas.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Keys and values are URL-encoded as UTF-8; a null value is sent as the text
				// "null".
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = open(url, "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return new JSONObject(read(conn));
		} catch (Exception e) {
			Log.e("simplePost", e.toString());
			return null;
		}
	}

	/**
	 * 带文件的表单提交，files为表单域名和文件路径
	 */
	public JSONObject multiPost(String url, Map<String, String> parmas, Map<String, String> files) {
		try {
			HttpURLConnection conn = open(url, "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			// Text fields go first, each written raw and unencoded in its own part, then one part
			// per file, labelled with the file's own name.
			for (Map.Entry<String, String> entry : parmas.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, String> entry : files.entrySet()) {
				File file = new File(entry.getValue());
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ entry.getKey() + "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				copy(in, out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The marker with a trailing "--" ends the multipart body.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return new JSONObject(read(conn));
		} catch (Exception e) {
			Log.e("multiPost", e.toString());
			return null;
		}
	}

	/**
	 * 读取服务器上的文件内容
	 */
	public static String getJSONFileString(String url) {
		try {
			// No method is set, so this uses HttpURLConnection's default GET.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(DateSetting.httpTimeOut);
			conn.setReadTimeout(DateSetting.httpTimeOut);
			return read(conn);
		} catch (Exception e) {
			Log.e("getJSONFileString", e.toString());
			return null;
		}
	}

	private static HttpURLConnection open(String url, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(DateSetting.httpTimeOut);
		conn.setReadTimeout(DateSetting.httpTimeOut);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// Any status but 200 throws, and each public caller turns that into null.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("HTTP " + conn.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(conn.getInputStream(), out);
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		// copy closes only the input stream; the output stays open for further parts.
		in.close();
	}
}
