package com.evdano.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.evdano.dating.Dating;
import com.evdano.dating.DatingActivity;
import com.evdano.dating.R;
import com.evdano.domian.ManInfo;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务：保存自己的资料，定时检查新私信和新评论
 */
public class MainService extends Service {

	/** 当前用户自己的资料 */
	public static ManInfo myProfile = null;

	private static final int CHECK_INTERVAL = 30000;
	private final int Notification_ID_MSG = 110;
	private final int Notification_ID_COMMENT = 111;
	private static final String CHANNEL_ID = "dating_msg";

	private Dating myApp;
	private boolean isRunning = false;
	private final IBinder mBinder = new ServiceBinder();
	private MyBroadcastRecv broadcastRecv = null;
	private Handler handler = new Handler();

	public class ServiceBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myApp = (Dating) getApplication();
		isRunning = true;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息",
				NotificationManager.IMPORTANCE_DEFAULT));
		broadcastRecv = new MyBroadcastRecv();
		registerReceiver(broadcastRecv, new IntentFilter("com.android.flypigeon.updateMyInformation"));
		new Thread(new getProfileHandler()).start();
		handler.postDelayed(checkRunnable, CHECK_INTERVAL);
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		handler.removeCallbacks(checkRunnable);
		unregisterReceiver(broadcastRecv);
		super.onDestroy();
	}

	private class MyBroadcastRecv extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread(new getProfileHandler()).start();
		}
	}

	/**
	 * 从服务器取自己的资料
	 */
	class getProfileHandler implements Runnable {
		public void run() {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("sessionid", myApp.myInfo.getSessionId());
			parmas.put("act", "me");
			parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
			JSONObject json = new DateHttp().simplePost(
					"https://www.dating-service.example/dating/2_2_0/manservice.php", parmas);
			try {
				if (json == null || !json.getBoolean("ActionResult") || json.getInt("msgnum") == 0)
					return;
				JSONObject data_item = json.getJSONArray("msg").getJSONObject(0);
				ManInfo profile = new ManInfo();
				profile.man.personId = myApp.myInfo.getUid();
				profile.man.account = data_item.getString("account");
				profile.man.userName = data_item.getString("user_name");
				profile.man.userIcon = data_item.getString("avatar_img");
				profile.man.sex = data_item.getString("sex");
				profile.man.age = data_item.getString("birthday");
				profile.man.total_feed = data_item.getString("total_feed");
				profile.man.loginTime = data_item.getString("logintime");
				profile.school = data_item.getString("schoolid");
				profile.latitude = data_item.getString("latitude");
				profile.longitude = data_item.getString("longitude");
				profile.regtime = data_item.getString("regtime");
				profile.total_login = data_item.getInt("total_login");
				profile.emotion = data_item.getString("emotion");
				profile.hobby = data_item.getString("hobby");
				profile.job = data_item.getString("job");
				profile.oftenPlace = data_item.getString("oftenplace");
				myProfile = profile;
				myApp.appManData.put(String.valueOf(profile.man.personId), profile);
				myApp.appPersonData.put(String.valueOf(profile.man.personId), profile.man);
			} catch (JSONException e) {
				Log.e("Service", e.toString());
			}
		}
	}

	private Runnable checkRunnable = new Runnable() {
		public void run() {
			if (!isRunning)
				return;
			if (myApp.myInfo.getLoginState() && !myApp.cancelService)
				new Thread(new checkHandler()).start();
			handler.postDelayed(checkRunnable, CHECK_INTERVAL);
		}
	};

	/**
	 * 检查新私信和新评论
	 */
	class checkHandler implements Runnable {
		public void run() {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("sessionid", myApp.myInfo.getSessionId());
			parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
			parmas.put("act", "check");
			final JSONObject json = new DateHttp().simplePost(
					"https://www.dating-api.example/dating/2_2_0/main.php", parmas);
			if (json == null || !json.optBoolean("ActionResult"))
				return;
			handler.post(new Runnable() {
				public void run() {
					int newpm = json.optInt("newpm");
					int newcomment = json.optInt("newcomment");
					int oldPm = myApp.myInfo.getNewPmCount();
					int oldComment = myApp.myInfo.getNewCommentCount();
					myApp.myInfo.setNewPmCount(newpm);
					myApp.myInfo.setNewCommentCount(newcomment);
					if (newpm != oldPm)
						notifyNew("com.android.flypigeon.hasMsgUpdated", newpm, newpm > oldPm, Notification_ID_MSG,
								"你有" + newpm + "条新私信", "setTab", "Chat");
					if (newcomment != oldComment)
						notifyNew("com.android.flypigeon.hasCommentUpdated", newcomment, newcomment > oldComment,
								Notification_ID_COMMENT, "你有" + newcomment + "条新评论", "setBrocastTab", "comment");
				}
			});
		}
	}

	/**
	 * 通知界面更新未读数；未读数增加时再发通知并播放提示音
	 */
	private void notifyNew(String action, int count, boolean grew, int notificationId, String text, String tabKey,
			String tab) {
		Intent intent = new Intent(action);
		intent.putExtra("msgCount", count);
		sendBroadcast(intent);
		if (!grew)
			return;

		Intent open = new Intent(this, DatingActivity.class);
		open.putExtra(tabKey, tab);
		open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(this, notificationId, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
		myApp.playMsgAudio();
	}
}
