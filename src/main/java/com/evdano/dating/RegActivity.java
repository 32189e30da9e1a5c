/*
 * Runs a sign-up screen that takes an email and a password typed twice, checks them on the device,
 * then posts them on a background thread together with the stored session id, location and app
 * version. The submit listener checks the fields in a fixed order and starts postHandler.
 * postHandler calls doPost and reads Reason, ActionResult and sessionid from the reply. On success
 * it opens EditProfile with the account and password; on failure it passes the reason to
 * msgHandler, which shows a toast on the UI thread. The account and password fields carry the
 * input from the click handler to the worker thread.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.utils.CurrentVersion;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity {

	private Dating myApp;
	private EditText view_account;
	private EditText view_password;
	private EditText view_reppassword;
	private TextView view_registerTip;
	private Button view_signup;
	private Button view_cancel;
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
	private String SHARE_LOGIN_ACCOUNT = "MAP_LOGIN_ACCOUNT";
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";
	private String account;
	private String password = "";
	private String reppassword;
	private String userName;
	private ProgressDialog proDialog;
	private String savepwd = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast needs the running application object to be a Dating, which supplies customer
		// and myInfo below.
		myApp = (Dating) getApplication();
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.register);

		findViewsById();
		// This must run after findViewsById, because it writes into view_registerTip; its boolean
		// argument is not read.
		initView(false);
		setListener();

	}

	/*
	 * 获取控件id
	 */
	private void findViewsById() {
		view_account = (EditText) findViewById(R.id.account_text);
		view_password = (EditText) findViewById(R.id.pssword_edit_text);
		view_reppassword = (EditText) findViewById(R.id.reppssword_edit_text);
		view_registerTip = (TextView) findViewById(R.id.registerTip);
		view_signup = (Button) findViewById(R.id.signup_next);
		view_cancel = (Button) findViewById(R.id.signup_back);
	}

	/*
	 * 初始化控件
	 */
	private void initView(boolean isRememberMe) {
		/*
		 * 初始化注册界内容
		 */
		view_registerTip.setText(this.myApp.customer.registerTip);
	}

	/*
	 * 设置监听
	 */
	private void setListener() {
		view_signup.setOnClickListener(submitListener);
		view_cancel.setOnClickListener(cancelListener);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The input is kept in fields so that the worker thread and doPost read the same
			// values that were checked here.
			account = view_account.getText().toString();
			password = view_password.getText().toString();
			reppassword = view_reppassword.getText().toString();
			if ("".equals(account)) {
				Toast.makeText(RegActivity.this, "请输入邮箱地址", Toast.LENGTH_SHORT)
						.show();
				view_account.requestFocus();
			} else if (!isEmail(account)) {
				Toast.makeText(RegActivity.this, "请输入有效的邮箱",
						Toast.LENGTH_SHORT).show();
				view_account.requestFocus();
			} else if (password.length() < 6) {
				Toast.makeText(RegActivity.this, "请输入至少6位密码",
						Toast.LENGTH_SHORT).show();
				view_password.requestFocus();
			} else if (!password.equals(reppassword)) {
				Toast.makeText(RegActivity.this, "前后密码不一致，请重新输入",
						Toast.LENGTH_SHORT).show();
				view_reppassword.requestFocus();
			} else {
				userName = account.substring(0, account.indexOf("@"));

				// The dialog is indeterminate and cancelable; no cancel listener is set, so
				// cancelling it leaves the post thread running.
				proDialog = ProgressDialog.show(RegActivity.this, null,
						"正在加载，请稍后...", true, true);

				Thread postThread = new Thread(new postHandler());
				postThread.start();
			}
		}
	};

	class postHandler implements Runnable {

		public void run() {

			boolean isNetError = false;
			boolean postState = false;
			// A null reply, or a reply that lacks Reason, leaves this fallback message in place.
			String reason = "网络不给力哦亲";
			JSONObject return_data = doPost();
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					// The keys are read in order, and a missing key throws at that point; if only
					// sessionid is missing, postState is already true and the success path still
					// runs without a new session id.
					postState = return_data.getBoolean("ActionResult");
					String sessionid = return_data.getString("sessionid");
					myApp.myInfo.setSessionId(sessionid);
				} catch (JSONException e) {
					Log.d(toString(), "json exception");
				}
			} else {
				isNetError = true;
			}
			if (postState) {

				Intent intent = new Intent();
				intent.setClass(RegActivity.this, EditProfile.class);
				Bundle bundle = new Bundle();
				bundle.putString("account", account);
				bundle.putString("password", password);
				intent.putExtras(bundle);
				startActivity(intent);

				proDialog.dismiss();

			} else {
				// Failures go through msgHandler so that the dialog and toast are handled on the
				// thread that created the handler.
				savepwd = "";
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
				message.setData(bundle);
				msgHandler.sendMessage(message);
			}

		}
	}

	// 与服务器通讯，验证帐号密码
	public JSONObject doPost() {
		DateHttp myHttp = new DateHttp();
		Map<String, String> parmas = new HashMap<String, String>();
		// The current session id is sent, and a successful reply overwrites it in myInfo.
		parmas.put("sessionid", this.myApp.myInfo.getSessionId());
		parmas.put("dopost", "checkaccount");
		parmas.put("account", account);
		parmas.put("pwd", password);
		parmas.put("latitude", String.valueOf(this.myApp.myInfo.getLatitude()));
		parmas.put("longitude",
				String.valueOf(this.myApp.myInfo.getLongitude()));
		parmas.put("versionname", CurrentVersion.getVerName(this));

		return myHttp.simplePost(
				"https://www.dating-service.example/dating/2_2_0/reg_do.php", parmas);
	}

	/**
	 * The handler is created while the activity is built, so it is bound to the main looper. A
	 * network error always shows the fixed message instead of err_reason.
	 */
	Handler msgHandler = new Handler() {

		public void handleMessage(Message msg) {
			String err_reason = msg.getData().getString("err_reason");
			boolean isNetError = msg.getData().getBoolean("isNetError");
			if (proDialog != null)
				proDialog.dismiss();
			if (isNetError == true) {
				Toast.makeText(RegActivity.this, "网络不给力哦亲",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegActivity.this, err_reason, Toast.LENGTH_SHORT)
						.show();
			}

		}
	};

	public static boolean isEmail(String strEmail) {
		String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			RegActivity.this.finish();
		}
	};

	public void onResume() {
		Log.w("", "Activity1.OnResume()");
		super.onResume();
		// The StatService onResume and onPause calls are made in pairs, so the statistics library
		// can track the time the screen is shown.
		StatService.onResume(this);
	}

	public void onPause() {
		Log.w("", "Activity1.onPause()");
		super.onPause();
		StatService.onPause(this);
	}

}
