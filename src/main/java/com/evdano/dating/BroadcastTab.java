/*
 * Hosts two tabbed child activities, Broadcast and CommentActivity, and switches between them
 * through two radio buttons rather than the tab indicators. onCreate binds the views, then
 * attaches listeners, then builds the tabs, then registers a receiver that lives until onDestroy.
 * A comment-update broadcast refreshes the new-comment badge from myApp.myInfo. The other two
 * actions check a radio button, which then drives the tab change through onCheckedChanged.
 */
package com.evdano.dating;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.evdano.utils.Log;

public class BroadcastTab extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	private Dating myApp;
	private ImageButton btn_write;
	private RadioButton view_radio_broadcast, view_radio_comment;
	private TextView view_newmsg_icon;
	TabHost tabHost;
	View convertView = null;
	private MyBroadcastRecv broadcastRecv = null;
	private IntentFilter bFilter = null;
	private NotificationManager nm;
	private final int Notification_ID_COMMENT = 111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (Dating) getApplication();
		setContentView(R.layout.broadcast_tab);
		// Views must be bound first, because setListener and setTabNewComment dereference these
		// fields.
		findViewsById();
		setListener();
		createTContent();
		regBroadcastRecv();
	}

	private void findViewsById() {
		btn_write = (ImageButton) findViewById(R.id.btn_write);
		view_radio_broadcast = (RadioButton) findViewById(R.id.radio_broadcast);
		view_radio_comment = (RadioButton) findViewById(R.id.radio_comment);
		view_newmsg_icon = (TextView) findViewById(R.id.newmsg_icon);
	}

	private void setListener() {
		btn_write.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BroadcastTab.this, Write_signin.class);
				startActivity(intent);
			}
		});
		view_radio_broadcast.setOnCheckedChangeListener(this);
		view_radio_comment.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a button becoming checked acts, so an uncheck event never changes the tab.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_broadcast:
				// The tags must match those given to newTabSpec in createTContent, or the switch
				// finds no tab.
				tabHost.setCurrentTabByTag("Broadcast");
				break;
			case R.id.radio_comment:
				tabHost.setCurrentTabByTag("CommentActivity");
				// The refresh is only requested when the count is above zero, so opening the tab
				// with nothing new leaves the list as it is.
				if (myApp.myInfo.getNewCommentCount() > 0) {
					// ask the comment list to reload its new comments
					Intent intent = new Intent();
					intent.setAction("com.android.flypigeon.refreshCommentList");
					sendBroadcast(intent);
				}
				// clear the pending comment notification
				nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(Notification_ID_COMMENT);
				break;
			default:
				break;
			}
		}
	}

	private void createTContent() {
		tabHost = getTabHost();
		// Each tab gets its own inflated indicator, because one View cannot be attached to two
		// parents.
		convertView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.toolbar_home, null);
		tabHost.addTab(tabHost
				.newTabSpec("Broadcast")
				.setIndicator(convertView)
				.setContent(new Intent(BroadcastTab.this, Broadcast.class)));

		convertView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.toolbar_home, null);
		tabHost.addTab(tabHost
				.newTabSpec("CommentActivity")
				.setIndicator(convertView)
				.setContent(
						new Intent(BroadcastTab.this, CommentActivity.class)));
		// Sets the badge once at startup; afterwards only the comment-update broadcast refreshes
		// it.
		setTabNewComment();
	}

	private void setTabNewComment() {
		// For example, a count of 3 shows "3" on the badge, while 0 or less hides the badge and
		// removes its space.
		if (myApp.myInfo.getNewCommentCount() > 0) {
			view_newmsg_icon.setText(String.valueOf(myApp.myInfo
					.getNewCommentCount()));
			view_newmsg_icon.setVisibility(View.VISIBLE);
		} else {
			view_newmsg_icon.setVisibility(View.GONE);
		}
	}

	private void regBroadcastRecv() {
		// recv new comment
		broadcastRecv = new MyBroadcastRecv();
		bFilter = new IntentFilter();
		bFilter.addAction("com.android.flypigeon.hasCommentUpdated");
		bFilter.addAction("com.android.flypigeon.hasChangeToBroadcastPage");
		bFilter.addAction("com.android.flypigeon.changeToCommentPageAction");
		BroadcastTab.this.registerReceiver(broadcastRecv, bFilter);
	}

	@Override
	protected void onDestroy() {
		Log.i("BroadcastTab", "ondestroy");
		// Pairs with the registration in regBroadcastRecv, so the receiver does not outlive the
		// activity.
		BroadcastTab.this.unregisterReceiver(broadcastRecv);
		super.onDestroy();
	}

	private class MyBroadcastRecv extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each intent carries one action, so at most one of these branches runs.
			if (intent.getAction().equals(
					"com.android.flypigeon.hasCommentUpdated")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					bundle.getInt("msgCount");
				}
				setTabNewComment();
			}
			if (intent.getAction().equals(
					"com.android.flypigeon.hasChangeToBroadcastPage")) {
				// setChecked fires onCheckedChanged, which performs the actual tab switch.
				view_radio_broadcast.setChecked(true);
			}
			if (intent.getAction().equals(
					"com.android.flypigeon.changeToCommentPageAction")) {
				// Going through the radio button also runs the comment-refresh check and the
				// notification cancel in onCheckedChanged.
				view_radio_comment.setChecked(true);
			}
		}
	}
}
