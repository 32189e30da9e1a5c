/*
 * Hosts the main four-tab screen for a logged-in user. If the user has no login state, onCreate
 * only starts the splash screen; otherwise it builds the tabs, starts and binds MainService, and
 * registers one receiver for message-count and new-version broadcasts. The shared Dating
 * application object carries state across these paths: login info, the pending-update flag, the
 * exit and cancel flags, and whether this screen is alive. A pending update leads to a dialog,
 * then a background download to external storage, then an install intent posted back to the main
 * thread through the Handler. The options menu either ends the process or logs out to Welcome.
 */
package com.evdano.dating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.evdano.service.MainService;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DatingActivity extends TabActivity {
	/**
	 * These are preference keys. clearSharePassword blanks only the password entry inside the file
	 * named by SHARE_LOGIN_TAG and leaves the stored account alone.
	 */
	private String SHARE_LOGIN_ACCOUNT = "MAP_LOGIN_ACCOUNT";
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
	TabHost tabHost;
	private Dating myApp;
	private NotificationManager nm;

	/**
	 * These are set only on the logged-in path of onCreate. isServiceStart tells onDestroy whether
	 * a receiver must be unregistered and a binding released, because a redirected launch set up
	 * neither.
	 */
	private Intent mMainServiceIntent = null;
	private MainService mService = null;
	private MyBroadcastRecv broadcastRecv = null;
	private IntentFilter bFilter = null;
	private boolean isServiceStart = false;

	/**
	 * Switching to the Chat tab clears the message notification. Exit and logout clear both the
	 * message and the comment notifications.
	 */
	private final int Notification_ID_MSG = 110;
	private final int Notification_ID_COMMENT = 111;
	private final int Notification_ID_UPDATE = 112;

	private static final int MENU_EXIT = 0;
	private static final int MENU_LOGOUT = 1;

	private MediaPlayer mMediaPlayer;

	private ProgressDialog pBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (Dating) getApplication();
		// Set true before the login check and cleared in onDestroy. DownLoadError reads it to
		// choose between a dialog and a toast.
		myApp.mainActivityState = true;
		if (myApp.myInfo.getLoginState() == false) {
			Log.d(toString(), "Not ready for user.");
			// On this path no tabs, service binding or receiver are set up.
			redirectToLoginActivity();
		} else {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			setContentView(R.layout.main);
			createTContent();
			// Cleared for the new session because logout sets it to true instead of stopping the
			// service.
			myApp.cancelService = false;
			// start service
			mMainServiceIntent = new Intent(this, MainService.class);
			startService(mMainServiceIntent);
			// The service is bound as well as started so that sConnection can receive the
			// MainService instance. startService keeps the service running beyond this binding.
			bindService(mMainServiceIntent, sConnection,
					Context.BIND_AUTO_CREATE);
			isServiceStart = true;

			if (myApp.hasNewApp) {
				// The flag is cleared before the dialog opens, so a pending update is offered only
				// once, even if a hasNewAppUpdated broadcast arrives later.
				myApp.hasNewApp = false;
				try {
					showUpdateDialog();
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("update error", e.toString());
				}
			}
			// Registered only on this path, which sets isServiceStart, so the unregister in
			// onDestroy is guarded by that flag.
			regBroadcastRecv();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The exit flag set by the menu makes an instance that starts again finish at once.
		// Clearing the flag lets the next launch proceed normally.
		if (myApp.isExit()) {
			myApp.setExit(false);
			finish();
		}
	}

	/**
	 * Posts the session id and uid through DateHttp and returns the parsed JSON reply.
	 * checkSession reads its ActionResult field.
	 */
	public JSONObject doPost() {
		DateHttp myHttp = new DateHttp();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		return myHttp.simplePost("https://www.dating-api.example/dating/2_2_0/main.php", parmas);
	}

	/**
	 * Shows a cancelable progress dialog while the post runs. Returns false when the reply is
	 * null, when ActionResult is missing or not boolean, or when ActionResult is false.
	 */
	private boolean checkSession() {
		ProgressDialog proDialog = ProgressDialog.show(this, null,
				"正在加载，请稍后...", true, true);
		boolean postState = false;
		JSONObject return_data = this.doPost();
		if (return_data != null) {
			try {
				postState = return_data.getBoolean("ActionResult");

			} catch (JSONException e) {
				Log.d(toString(), "json exception");
			}
		}
		proDialog.dismiss();
		return postState;

	}

	/**
	 * Each tab gets its own inflated toolbar layout as its indicator and a child activity as its
	 * content. Tab order matters: setTabNewMsg reads the badge from child index 2, which is the
	 * Chat tab.
	 */
	public void createTContent() {
		tabHost = getTabHost();
		View convertView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.toolbar_home, null);
		tabHost.addTab(tabHost
				.newTabSpec("BroadcastTab")
				.setIndicator(convertView)
				.setContent(
						new Intent(this,
								BroadcastTab.class)));

		convertView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.toolbar_nby, null);
		tabHost.addTab(tabHost
				.newTabSpec("Neighbor")
				.setIndicator(convertView)
				.setContent(
						new Intent(this, Neighbor.class)));

		convertView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.toolbar_friends, null);
		tabHost.addTab(tabHost.newTabSpec("Chat").setIndicator(convertView)
				.setContent(new Intent(this, ChatRoom.class)));

		convertView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.toolbar_me, null);
		tabHost.addTab(tabHost.newTabSpec("MyProfile").setIndicator(convertView)
				.setContent(new Intent(this, MyProfile.class)));

		// Must run after the Chat tab has been added at index 2.
		setTabNewMsg();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			bundle.getBoolean("Firstlogin");
		}

		// Extras can pick the first tab by its tag and can ask the broadcast tab to open its
		// comment page. With no extras, or an empty tag, tab 0 (BroadcastTab) is shown.
		String setTab = "";
		String setBrocastTab = "";
		if (bundle != null) {
			setTab = bundle.getString("setTab");
			setBrocastTab = bundle.getString("setBrocastTab");
		}

		if (setTab != null && !"".equals(setTab)) {
			tabHost.setCurrentTabByTag(setTab);
		} else {
			tabHost.setCurrentTab(0);
		}

		if (setBrocastTab != null && "comment".equals(setBrocastTab)) {
			Intent intent1 = new Intent();
			intent1.setAction("com.android.flypigeon.changeToCommentPageAction");
			// The request is sent as a broadcast action because the tab content runs as a separate
			// activity.
			sendBroadcast(intent1);
		}
		Log.e("createTContent", "createTContent 7");

		/* on tab change: notify listeners and clear the message notification */
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				/* notify BordcastTab to show the Broadcast content */
				Intent intent = new Intent();
				// This is sent on every tab change, not only when the broadcast tab is chosen.
				intent.setAction("com.android.flypigeon.hasChangeToBroadcastPage");
				sendBroadcast(intent);
				if (tabId.equals("Chat")) {
					nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(Notification_ID_MSG);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_EXIT, 0, "退出");
		menu.add(0, MENU_LOGOUT, 0, "注销登录");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(toString(), "menu selected");
		// Fetched on every selection so that nm is set whichever path ran first.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		switch (item.getItemId()) {
		case MENU_EXIT:
			myApp.setExit(true);
			nm.cancel(Notification_ID_MSG);
			nm.cancel(Notification_ID_COMMENT);
			stopService(mMainServiceIntent);
			// Ends the process right after stopping the service.
			System.exit(0);
			break;
		case MENU_LOGOUT:
			myApp.resetMyInfo();
			// Logout keeps the stored account but blanks the stored password. It flags the service
			// as cancelled instead of stopping it.
			clearSharePassword();
			nm.cancel(Notification_ID_MSG);
			nm.cancel(Notification_ID_COMMENT);
			myApp.cancelService = true;
			Intent intent = new Intent();
			intent.setClass(this, Welcome.class);
			// CLEAR_TOP finishes any activities above an existing Welcome instance in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		return true;
	}

	private void clearSharePassword() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGIN_TAG,
				Context.MODE_PRIVATE);
		share.edit().putString(SHARE_LOGIN_PASSWORD, "").commit();
	}

	private void alertAbout() {
		Log.d(toString(), "menu about");
		new AlertDialog.Builder(this).setTitle("关于")
				.setMessage("关于的内容").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialoginterface, int i) {
							}
						}).show();
	}

	private void redirectToLoginActivity() {
		Intent intent = new Intent(this, SplashScreenActivity.class);
		startActivity(intent);
	}

	/**
	 * The badge shows the unread private-message count from myInfo. A count of zero or less hides
	 * it with GONE, so the badge takes no layout space.
	 */
	private void setTabNewMsg() {
		TextView newMsgIcon = (TextView) tabHost.getTabWidget().getChildAt(2)
				.findViewById(R.id.newmsg_icon);
		if (myApp.myInfo.getNewPmCount() > 0) {
			newMsgIcon.setText(String.valueOf(myApp.myInfo.getNewPmCount()));
			newMsgIcon.setVisibility(View.VISIBLE);
		} else {
			newMsgIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Casts the binder to MainService.ServiceBinder, so this works only when the service returns
	 * that binder type.
	 */
	private ServiceConnection sConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MainService.ServiceBinder) service).getService();
			Log.i("dating", "Service connected to activity...");
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			Log.i("dating", "Service disconnected to activity...");
		}
	};

	/* register broadcast */
	private void regBroadcastRecv() {
		broadcastRecv = new MyBroadcastRecv();
		bFilter = new IntentFilter();
		// Both actions share one receiver, and onReceive tells them apart by the action string.
		bFilter.addAction("com.android.flypigeon.hasMsgUpdated");
		bFilter.addAction("com.android.flypigeon.hasNewAppUpdated");
		registerReceiver(broadcastRecv, bFilter);
	}

	private class MyBroadcastRecv extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.android.flypigeon.hasMsgUpdated")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					bundle.getInt("msgCount");
				}
				// Reads the count again from myInfo instead of using the msgCount extra.
				setTabNewMsg();
			}
			if (intent.getAction().equals(
					"com.android.flypigeon.hasNewAppUpdated")) {
				// Checks and clears the application-wide flag, so a broadcast leads to a dialog
				// only while an update is still pending.
				if (myApp.hasNewApp) {
					try {
						myApp.hasNewApp = false;
						showUpdateDialog();
					} catch (PackageManager.NameNotFoundException e) {
						Log.e("update error", e.toString());
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		myApp.mainActivityState = false;
		if (isServiceStart) {
			Log.i("datingactivity", "ondestroy");
			// Runs only when onCreate took the logged-in path, because on the other path nothing
			// was registered or bound. Both calls come before super.onDestroy.
			unregisterReceiver(broadcastRecv);
			unbindService(sConnection);
		}
		super.onDestroy();
	}

	private void showUpdateDialog() throws PackageManager.NameNotFoundException {

		// The positive button starts the download through showProgressBar. The negative button
		// only closes the dialog; the caller has already cleared hasNewApp, so the offer is not
		// repeated.
		Dialog dialog = new AlertDialog.Builder(this).setTitle("更新")
				.setMessage(myApp.newAppDescription)
				// 设置内容
				.setPositiveButton("下载安装",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showProgressBar();
							}
						})
				.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Created with the activity on the main thread. Runnables posted from the download thread
	 * therefore run on the UI thread, where dialogs and startActivity can be used.
	 */
	private Handler handler = new Handler();

	/**
	 * Starts downloading from myApp.downAppPath and tells the user with a short toast.
	 */
	protected void showProgressBar() {
		pBar = new ProgressDialog(this);
		pBar.setTitle("下载ing");
		pBar.setMessage("后台下载中，请稍后...");
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		Toast.makeText(this, "后台下载中，请稍后...", Toast.LENGTH_SHORT).show();
		downAppFile(myApp.downAppPath);
	}

	/**
	 * Runs the GET on a new thread so the UI thread is not blocked. Every outcome reports back
	 * through haveDownLoad or DownLoadError, and both post to handler.
	 */
	protected void downAppFile(final String url) {
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					// An unknown length comes back as -1 and an empty body as 0. Both are handled
					// like a missing stream and reported as a failure.
					if (is != null && length > 0) {
						File file = new File(
								Environment.getExternalStorageDirectory(),
								myApp.appName);
						// Any older file with the same name is removed first, so the installer
						// reads only the new bytes.
						if (file.exists()) {
							file.delete();
						}
						FileOutputStream fileOutputStream = new FileOutputStream(
								file);
						byte[] buf = new byte[1024];
						int ch = -1;
						// read returns -1 at the end of the stream, so looping while the count is
						// above zero copies the body in chunks of up to 1024 bytes.
						while ((ch = is.read(buf)) > 0) {
							fileOutputStream.write(buf, 0, ch);
						}
						is.close();
						fileOutputStream.close();
						// Called only after both streams are closed, so the file is complete
						// before the installer opens it.
						haveDownLoad();
					} else {
						Log.e("download err", "is == null");
						DownLoadError();
					}
				} catch (ClientProtocolException e) {
					Log.e("download err", e.toString());
					DownLoadError();
				} catch (IOException e) {
					Log.e("download err", e.toString());
					DownLoadError();
				} catch (Exception e) {
					Log.e("download err", e.toString());
					DownLoadError();
				}
			}
		}.start();
	}

	protected void DownLoadError() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Shows a dialog only while the alive flag (cleared in onDestroy) is still set.
				// Otherwise it falls back to a toast.
				if (myApp.mainActivityState) {
					Dialog downloadErrDialog = new AlertDialog.Builder(
							DatingActivity.this).setTitle("下载失败")
							.setMessage("网络好像有点问题哦")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
					downloadErrDialog.show();
				} else {
					Toast.makeText(DatingActivity.this,
							"亲，网络不给力下载失败了", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	protected void haveDownLoad() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				installNewApk();
			}
		});
	}

	protected void installNewApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Builds the same external-storage path from myApp.appName that downAppFile wrote. It
		// hands that file to the installer with the package-archive MIME type.
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), myApp.appName)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

}
