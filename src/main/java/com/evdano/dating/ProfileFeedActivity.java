/*
 * Lists feed posts page by page for the signed-in user, since getFeed sends the viewer's own uid
 * as mid. init and the footer's load bar each start a getMsgHandler thread. That thread calls
 * getFeed, appends parsed FeedInfo items to dataList, updates lastid and PageNum, and sends a
 * Message to msgHandler. The handler runs on the main thread, passes a copy of dataList to
 * FeedAdapater and resets the footer. isbusy allows only one fetch at a time, and data_finish
 * marks that no further page is expected.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.FeedInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFeedActivity extends Activity {
	private Dating myApp;

	private View footerView;
	private ListView Msglist;
	private FeedAdapater adapater;
	private Button btn_back;
	private ProgressDialog proDialog;
	private TextView view_load_bar;
	private LinearLayout loading_progress;

	/**
	 * All posts loaded so far, in arrival order. Only the worker thread appends to it, and the
	 * adapter receives copies.
	 */
	private List<FeedInfo> dataList;
	/**
	 * Starts at 1 and advances after each page that returned posts; lastid is whatever the server
	 * last reported and is sent back with the next request.
	 */
	private int PageNum = 1;
	private int lastid;
	/**
	 * Becomes true once a page brings fewer than 10 posts. isbusy is set before a fetch starts and
	 * cleared in msgHandler.
	 */
	private boolean data_finish = false;
	private boolean isbusy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilefeed);
		myApp = (Dating) getApplication();
		findViewsById();
		setListener();
		init();
	}

	private void findViewsById() {
		Msglist = (ListView) findViewById(R.id.profilelist);
		btn_back = (Button) findViewById(R.id.btn_back);

		footerView = View.inflate(this, R.layout.listitem_loading_bar, null);
		view_load_bar = (TextView) footerView.findViewById(R.id.load_bar);
		loading_progress = (LinearLayout) footerView.findViewById(R.id.loading_progress);
	}

	private void setListener() {
		view_load_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores taps while a fetch is running or after the last page, so two page
				// requests never run at once.
				if (!data_finish && !isbusy) {
					isbusy = true;
					setHeaderProgress();
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileFeedActivity.this.finish();
			}

		});
	}

	private void init() {
		initListContent();
		isbusy = true;
		setHeaderProgress();
		Thread getMsgThread = new Thread(new getMsgHandler());
		getMsgThread.start();
	}

	public void initListContent() {
		if (dataList == null)
			this.dataList = new ArrayList<FeedInfo>();
		// The footer is added before setAdapter, which older Android versions require for a footer
		// to appear.
		Msglist.addFooterView(footerView, null, true);
		Msglist.setOnItemClickListener(listClickListener);
		adapater = new FeedAdapater();
		Msglist.setAdapter(adapater);
	}

	private void setHeaderProgress() {
		view_load_bar.setVisibility(View.GONE);
		loading_progress.setVisibility(View.VISIBLE);
	}

	private void setHeaderLoad() {
		view_load_bar.setVisibility(View.VISIBLE);
		loading_progress.setVisibility(View.GONE);
	}

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
			// The tag is the post's fid set in getView. The footer row carries no such tag, so
			// tapping it does nothing here.
			String fid = (String) view.getTag();
			if (fid != null) {
				Intent intent = new Intent(ProfileFeedActivity.this, Show_broadcast.class);
				intent.putExtra("fid", fid);
				startActivity(intent);
			}
		}
	};

	/**
	 * Synchronous request made on the worker thread. It sends both the page number and the last id
	 * reported by the server, so each request continues from the previous one.
	 */
	private JSONObject getFeed() {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("act", "feed");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("mid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("lastid", String.valueOf(lastid));
		parmas.put("PageNum", String.valueOf(PageNum));
		DateHttp request = new DateHttp();
		return request.simplePost("https://www.datingapp.example/dating/2_2_0/manservice.php", parmas);
	}

	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null && proDialog.isShowing())
				proDialog.dismiss();
			// Once the last page is in, the footer is removed so no further loading can be
			// triggered. An empty list removes it too.
			if (data_finish)
				Msglist.removeFooterView(footerView);
			boolean result = msg.getData().getBoolean("result");
			if (result) {
				if (dataList.size() == 0)
					Msglist.removeFooterView(footerView);
				// A copy is handed over so the worker thread's later additions to dataList cannot
				// change the adapter's list between notifications.
				adapater.getData(new ArrayList<FeedInfo>(dataList));
				adapater.notifyDataSetChanged();
			} else {
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				if (isNetError)
					Toast.makeText(ProfileFeedActivity.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ProfileFeedActivity.this, err_reason, Toast.LENGTH_SHORT).show();
			}
			// isbusy is cleared and the load bar restored on both success and failure, which
			// allows a retry by tapping again.
			isbusy = false;
			setHeaderLoad();
			super.handleMessage(msg);
		}
	};

	class getMsgHandler implements Runnable {

		@Override
		public void run() {
			boolean isNetError = false;
			boolean postState = false;
			Bundle bundle = new Bundle();
			Message message = new Message();
			int msgnum = 0;
			// The default reason is the same network message, kept when the reply cannot be read.
			String reason = "网络不给力哦亲";

			JSONObject return_data = getFeed();
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
					msgnum = return_data.getInt("msgnum");
					lastid = return_data.getInt("lastid");
				} catch (JSONException e) {
					Log.e(this.toString(), e.toString());
				}
			} else
				isNetError = true;

			if (postState) {
				// Fewer than 10 posts are taken as the last page. For example, msgnum 7 sets
				// data_finish true, while msgnum 10 keeps it false and the footer stays.
				data_finish = true;
				if (msgnum >= 10)
					data_finish = false;
				if (msgnum > 0) {
					try {
						lastid = return_data.getInt("lastid");
						JSONArray data = return_data.getJSONArray("msg");
						if (data != null) {
							for (int i = 0; i < data.length(); i++) {
								JSONObject data_item = data.getJSONObject(i);
								FeedInfo f = new FeedInfo();
								f.fid = data_item.getString("broad_id");
								f.man.personId = data_item.getInt("mid");
								f.man.userName = data_item.getString("user_name");
								f.man.userIcon = data_item.getString("avatar_img");
								f.addTime = data_item.getString("time");
								f.do_what = data_item.getString("do_what");
								f.place = data_item.getString("place");
								f.address = data_item.getString("address");
								f.school = data_item.getString("schoolid");
								f.total_comment = data_item.getString("total_comment");
								f.longitude = data_item.getString("longitude");
								f.latitude = data_item.getString("latitude");
								f.man.sex = data_item.getString("sex");
								f.oftenPlace = data_item.getString("oftenplace");
								dataList.add(f);
								// Each post is also cached by fid, and its author by personId, in
								// application-wide maps for other screens to use.
								myApp.appFeedData.put(f.fid, f);
								myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);
							}
						}
					} catch (JSONException e) {
						Log.e(this.toString(), e.toString());
					}
					// PageNum advances only when posts arrived.
					PageNum++;
				}
				bundle.putBoolean("result", true);
			} else {
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
			}
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}

	private class FeedAdapater extends BaseAdapter {
		private List<FeedInfo> data;

		public FeedAdapater() {
			data = new ArrayList<FeedInfo>();
		}

		/**
		 * Replaces the whole list rather than appending to it; notifyDataSetChanged must follow
		 * for the ListView to redraw.
		 */
		public void getData(List<FeedInfo> getdata) {
			data = getdata;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is inflated anew and convertView is not reused, so hiding the comment
			// count in one row never carries over to another.
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.profile_feed, null);
			FeedHolder itemView = new FeedHolder();
			itemView.do_what = (TextView) view.findViewById(R.id.do_what);
			itemView.time = (TextView) view.findViewById(R.id.time);
			itemView.image = (ImageView) view.findViewById(R.id.image);
			itemView.comment = (TextView) view.findViewById(R.id.comment);

			FeedInfo item = data.get(position);
			if (item != null) {
				view.setTag(item.fid);
				itemView.time.setText(new DateUtilsDef().getDateTime(item.addTime, "MM-dd  HH:mm"));
				itemView.do_what.setText(new CommonFun().txtToImg(new CommonFun().FilterBr(item.do_what), myApp));
				// A total_comment of "0" hides the count; any other value is shown after a leading
				// space.
				if ("0".equals(item.total_comment))
					itemView.comment.setVisibility(View.GONE);
				else
					itemView.comment.setText(" " + item.total_comment);

			}
			return view;
		}
	}

	/**
	 * Plain holder for a row's child views. getView fills one per call and does not keep it.
	 */
	public class FeedHolder {
		public TextView do_what;
		public TextView comment;
		public TextView time;
		public ImageView image;
	}

	/**
	 * StatService calls are paired with the lifecycle so the screen's visits are recorded.
	 */
	@Override
	public void onResume() {
		Log.w("", "Activity1.OnResume()");
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		Log.w("", "Activity1.onPause()");
		super.onPause();
		StatService.onPause(this);
	}
}
