/*
 * Decides at launch whether a stored login can be reused. init reads the saved account and
 * saved-password token from private preferences and, if either is empty, sends the user straight
 * to Welcome. Otherwise a background thread runs postHandler, which calls doPost and parses the
 * JSON reply. On success the application's myInfo gets the session, uid and account, and
 * DatingActivity opens. On failure a Message goes to msgHandler, which toasts on the main thread
 * and falls back to Welcome; every path finishes this activity.
 */
package com.evdano.dating;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.utils.CurrentVersion;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
	
	//SharedPreferences
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
	/**
	 * Keys inside the SHARE_LOGIN_TAG preferences file; whatever stores the login must use the
	 * same keys, or init reads the default empty string and skips auto-login.
	 */
	private final String SHARE_LOGIN_ACCOUNT = "MAP_LOGIN_ACCOUNT";
	private final String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";
	
	
	private Dating myApp;
	private String account;
    private String password = "";
	private String savepwd = "";

	@Override  
    public void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState);
        // The cast requires Dating to be the application class; myApp.myInfo supplies the session
        // and coordinates that doPost sends.
        myApp = (Dating)getApplication();
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(R.layout.splash_part);
        
         
        init(true);
    }   
	
	private void init(boolean isRememberMe){

		//读取SharedPreferences中需要的数据 
		SharedPreferences share = getSharedPreferences(SHARE_LOGIN_TAG, MODE_PRIVATE); 
		account = share.getString(SHARE_LOGIN_ACCOUNT, ""); 
		savepwd = share.getString(SHARE_LOGIN_PASSWORD, "");
		Log.d(this.toString(),"account="+account);
		// Both values must be non-empty to try auto-login; finish() after startActivity keeps the
		// splash off the back stack.
		if(account.equals("") || savepwd.equals("")){
			Intent intent = new Intent();
    		intent.setClass(this, Welcome.class);
    		startActivity(intent);
    		SplashScreenActivity.this.finish();
    		return;
		}
		// Network work runs off the main thread; the outcome comes back through a direct
		// startActivity or through msgHandler.
		Thread postThread = new Thread(new postHandler());  
		postThread.start(); 
	}
	
	/**
	 * Builds the login form fields and returns simplePost's parsed JSON; postHandler treats a null
	 * return as a network error.
	 */
	public JSONObject doPost(){
		DateHttp myHttp = new DateHttp();
		Map<String, String> mapdata = new HashMap<String, String>();
		mapdata.put("sessionid", myApp.myInfo.getSessionId());
		mapdata.put("account", account);
		mapdata.put("dopost", "login");	
		mapdata.put("pwd",password);
	    mapdata.put("savepwd", savepwd);
	    mapdata.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
		mapdata.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
		mapdata.put("versionname", CurrentVersion.getVerName(this));
		Log.i("versionname=" ,CurrentVersion.getVerName(this));
		return myHttp.simplePost("https://www.datingapp.example/dating/2_2_0/login_do.php", mapdata);
	}
	
	class postHandler implements Runnable {
		public void run() {
			boolean broadState = false;
			boolean isNetError = false;
			JSONObject return_data = null;
			// Fallback shown when no Reason can be read; replaced as soon as the reply's Reason
			// parses.
			String reason = "网络不给力哦亲";
			
				return_data = doPost();
				if (return_data != null)
				{	
					// Fields are read in order, so a missing key stops the rest: without Reason,
					// broadState stays false and login fails; without sessionid, broadState is
					// already true but the session is not updated.
					try {
						reason = return_data.getString("Reason");
						broadState = return_data.getBoolean("ActionResult");
						String sessionid = return_data.getString("sessionid");
						myApp.myInfo.setSessionId(sessionid);
					} catch (JSONException e) {
						Log.d(this.toString(), "json exception");
					}
					
				}else{
					isNetError = true;
				}
			
			// broadState becomes true only after a non-null reply parsed, so return_data is
			// non-null here.
			if (broadState)
        	{   try {
				myApp.myInfo.setUid(return_data.getInt("uid"));
				myApp.myInfo.setAccount(account);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        		// Login state is set even if reading uid above threw.
        		myApp.myInfo.setLoginState(true);
        		Intent intent = new Intent();
        		intent.setClass(SplashScreenActivity.this, DatingActivity.class);
        		// FLAG_ACTIVITY_CLEAR_TOP：当intent属性设置这个标志时，将会把要激活的Activity之上的Activity全部关闭。
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
        		SplashScreenActivity.this.finish();
        	}
		    else
		    {
		    	// Failure details travel in the Message's Bundle so the toast and the switch to
		    	// Welcome happen in handleMessage.
		    	Message message = new Message();
        		Bundle bundle = new Bundle();
        		bundle.putBoolean("isNetError", isNetError);
        		bundle.putString("err_reason", reason);
        		message.setData(bundle);
        		msgHandler.sendMessage(message);     	
		    }
   		}
   	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so it binds to the main
	 * looper and handleMessage runs there.
	 */
	Handler msgHandler = new Handler(){

		public void handleMessage(Message msg) {
			String err_reason = msg.getData().getString("err_reason");
			boolean isNetError = msg.getData().getBoolean("isNetError");
			// isNetError means doPost returned null; the fixed network message replaces err_reason
			// then.
			if(isNetError){
				Toast.makeText(SplashScreenActivity.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(SplashScreenActivity.this, err_reason, Toast.LENGTH_SHORT).show();
			}
			Intent intent = new Intent();
    		intent.setClass(SplashScreenActivity.this, Welcome.class);
    		startActivity(intent);
    		SplashScreenActivity.this.finish();
		}
		
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back marks the application as exiting before default back handling closes this
        	// activity.
        	myApp.setExit(true);
        	onKeyDown = super.onKeyDown(keyCode, event);
		}else{
			onKeyDown = super.onKeyDown(keyCode, event);
		}
        return onKeyDown;

	}
	
	//  Baidu mob count info	
	public void onResume( ) {
		Log.w("", "Activity1.OnResume()") ;
		super.onResume() ;
		// Analytics session tracking; each StatService.onResume pairs with the onPause call below.
		StatService.onResume(this);
	}
	//  Baidu mob count info	
	public void onPause() {
		Log.w("", "Activity1.onPause()") ;
		super.onPause() ;	
		StatService.onPause(this);
	}
	
}
