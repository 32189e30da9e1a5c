/*
 * Logs a member in with a stored account and saved password. login delegates the request to
 * loginPost, which posts the credentials, the current session id, the coordinates and the app
 * version name to a fixed login endpoint and returns the JSON reply. The session id from the reply
 * is written into myApp.myInfo, and on success the uid, account and login state are written there
 * too, so myInfo is shared state that this class updates as a side effect.
 */
package com.evdano.utils;

import android.content.Context;

import com.evdano.dating.Dating;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAction {

	private Context context;
	private Dating myApp;
	private String account;
	private String savepwd = "";
	
	public MemberAction(Context context,Dating myApp,String account,String savepwd)
	{
		this.context = context;
		this.account = account;
		this.savepwd = savepwd;
		this.myApp = myApp;
	}

	/**
	 * 登陆
	 */
	public boolean login() 
	{
		// Empty credentials fail at once, without a network call.
		if(account.equals("") || savepwd.equals(""))
			return false;
		
		JSONObject return_data = loginPost(this.context);
		boolean isSucceed = false;
		if (return_data != null) {
			try 
			{
				// The value is discarded, but a missing Reason key throws here and skips reading
				// ActionResult, leaving isSucceed false.
				return_data.getString("Reason");
				isSucceed = return_data.getBoolean("ActionResult");
				String sessionid = return_data.getString("sessionid");
				// This is stored before success is checked, so any reply that carries sessionid
				// replaces the stored session id even when the login fails.
				myApp.myInfo.setSessionId(sessionid);
			} catch (JSONException e) {
				Log.e(toString(), e.toString());
			}
		}
		if (isSucceed == true)
		{
			Log.i("MemberAction", "MemberAction login success");
			//保存会员的ID  
			try {
				// A missing uid is only printed; the login state below is still set to true.
				myApp.myInfo.setUid(return_data.getInt("uid"));
				myApp.myInfo.setAccount(account);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			myApp.myInfo.setLoginState(true);	
			return true;
		}
		return false;
	}
	


	/**
	 * 登录
	 */ 
	public JSONObject loginPost(Context context)
	{
		DateHttp myHttp = new DateHttp();
		
		
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("account", account);
		parmas.put("dopost", "login");
		parmas.put("savepwd", savepwd);
		parmas.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));//转换成String型
		parmas.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
		parmas.put("versionname", CurrentVersion.getVerName(context));
		Log.i("versionname=", CurrentVersion.getVerName(context));
		 String loginUrl = "https://www.app-server.example/dating/2_2_0/login_do.php";
		 return myHttp.simplePost(loginUrl,parmas);
		
	}

}
