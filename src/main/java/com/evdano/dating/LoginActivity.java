package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.utils.CurrentVersion;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
	private String SHARE_LOGIN_ACCOUNT = "MAP_LOGIN_ACCOUNT";
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";

	private Dating myApp;
	private EditText view_account;
	private EditText view_password;
	private Button view_login;
	private ProgressDialog proDialog;
	private String account;
	private String password = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (Dating) getApplication();
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.login_activity);
		view_account = (EditText) findViewById(R.id.account_edit_text);
		view_password = (EditText) findViewById(R.id.pssword_edit_text);
		view_login = (Button) findViewById(R.id.btn_login);
		view_login.setOnClickListener(loginListener);
	}

	private View.OnClickListener loginListener = new View.OnClickListener() {
		public void onClick(View v) {
			account = view_account.getText().toString();
			password = view_password.getText().toString();
			if ("".equals(account)) {
				Toast.makeText(LoginActivity.this, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
				view_account.requestFocus();
			} else if ("".equals(password)) {
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				view_password.requestFocus();
			} else {
				proDialog = ProgressDialog.show(LoginActivity.this, null, "正在登录，请稍后...", true, true);
				Thread postThread = new Thread(new postHandler());
				postThread.start();
			}
		}
	};

	public JSONObject doPost() {
		DateHttp myHttp = new DateHttp();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("account", account);
		parmas.put("dopost", "login");
		parmas.put("pwd", password);
		parmas.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
		parmas.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
		parmas.put("versionname", CurrentVersion.getVerName(this));
		return myHttp.simplePost("https://www.datingapp.example/dating/2_2_0/login_do.php", parmas);
	}

	class postHandler implements Runnable {
		public void run() {
			boolean isNetError = false;
			boolean postState = false;
			String reason = "网络不给力哦亲";
			JSONObject return_data = doPost();
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
					myApp.myInfo.setSessionId(return_data.getString("sessionid"));
				} catch (JSONException e) {
					Log.d(toString(), "json exception");
				}
			} else {
				isNetError = true;
			}
			if (postState) {
				try {
					myApp.myInfo.setUid(return_data.getInt("uid"));
					myApp.myInfo.setAccount(account);
					saveSharePreferences(account, return_data.getString("savepwd"));
				} catch (JSONException e) {
					Log.e(toString(), e.toString());
				}
				myApp.myInfo.setLoginState(true);
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, DatingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				proDialog.dismiss();
				LoginActivity.this.finish();
			} else {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
				message.setData(bundle);
				msgHandler.sendMessage(message);
			}
		}
	}

	private void saveSharePreferences(String saveAccount, String savePassword) {
		SharedPreferences share = getSharedPreferences(SHARE_LOGIN_TAG, MODE_PRIVATE);
		share.edit().putString(SHARE_LOGIN_ACCOUNT, saveAccount).commit();
		share.edit().putString(SHARE_LOGIN_PASSWORD, savePassword).commit();
	}

	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			String err_reason = msg.getData().getString("err_reason");
			boolean isNetError = msg.getData().getBoolean("isNetError");
			if (proDialog != null)
				proDialog.dismiss();
			if (isNetError) {
				Toast.makeText(LoginActivity.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginActivity.this, err_reason, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
