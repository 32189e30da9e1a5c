/*
 * Shows a paged list of chat conversations fetched from a server, and opens a chat when a row is
 * tapped or a profile when an avatar is tapped. Every load runs getMsgHandler on a worker thread.
 * It posts the request, appends new ChatRoomInfo entries to dataList, advances PageNum and sends a
 * Message to msgHandler. msgHandler runs on the UI thread, copies dataList into the adapter, shows
 * or hides the footer and clears isbusy. The isbusy flag gates all three triggers (refresh button,
 * pull-to-refresh, footer tap), so only one load runs at a time. A refresh resets PageNum to 1 and
 * replaces dataList before starting.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.dating.ui.MyListView;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.ChatRoomInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom extends Activity {
	private MyListView Msglist;
	/**
	 * One-based page number sent to the server; it is incremented only after a successful response
	 * with msgnum above zero, and reset to 1 by both refresh paths.
	 */
	private int PageNum = 1;
	private ManAdapater adapater;
	/**
	 * Master list appended to by the worker thread; the adapter only ever receives a copy, made in
	 * msgHandler or the item click listener.
	 */
	private List<ChatRoomInfo> dataList;
	private ProgressDialog proDialog;
	/**
	 * Set true when a page returns fewer than 10 items; it hides the footer and makes footer taps
	 * do nothing.
	 */
	private boolean data_finish = false;
	private View footerView;
	private TextView view_load_bar;
	private LinearLayout loading_progress;
	private Dating myApp;
	/**
	 * Set true when a load starts and cleared only at the end of msgHandler, for success and
	 * failure alike.
	 */
	private boolean isbusy = false;
	/**
	 * Today's date cached once by getToday for getAge; now_month is one-based.
	 */
	private int now_year;
	private int now_month;
	private int now_day;
	private ImageButton btn_refresh;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom);

		myApp = (Dating) getApplication();
		// Must run before init, because init starts the worker thread whose parsing calls getAge.
		getToday();

		// init assigns Msglist and the footer views, which setListener and setHeaderProgress use,
		// so it has to come first.
		init();
		findViewsById();
		setListener();
		
	}
	private void findViewsById(){
		btn_refresh = (ImageButton)this.findViewById(R.id.btn_refresh);
	}
    private void setListener(){
    	btn_refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("btn_refresh", "in");
				// Taps are ignored while a load is running.
				if (isbusy)
					return;
				isbusy = true;
        		PageNum = 1;
        		// A fresh empty list makes isDataExist find nothing, so the whole first page is
        		// added.
        		dataList = new ArrayList<ChatRoomInfo>();
        		// The cancelable dialog is dismissed at the start of msgHandler.
        		proDialog = ProgressDialog.show(ChatRoom.this, null, "正在加载，请稍后...", true,
						true);
        		setHeaderProgress();
    			Thread getMsgThread = new Thread(new getMsgHandler());
    			getMsgThread.start();
    		}});
    	
    	Msglist.setonRefreshListener(new MyListView.OnRefreshListener()
		{
            @Override
			public void onRefresh()
            {
            	// While a load is running, the pull header is closed at once instead of starting a
            	// second load.
            	if(!isbusy){
	            	isbusy = true;
	                // The Handler is created on the UI thread, so the reset runs there after 1000
	                // ms; isbusy is already true, which blocks the other triggers during the
	                // delay.
	                new Handler().postDelayed(new Runnable(){
						@Override
						public void run()
						{
							PageNum = 1;
			    			dataList = new ArrayList<ChatRoomInfo>();
			    			setHeaderProgress();
			    			Thread getMsgThread = new Thread(new getMsgHandler());
							getMsgThread.start();
						}
					}, 1000);
            	}
            	else{
            		Msglist.onRefreshComplete();
            	}
            }
		});
		
		
	}

	private void init() {
		isbusy = true;
		initListContent();
		setHeaderProgress();
		Thread getMsgThread = new Thread(new getMsgHandler());
		getMsgThread.start();

	}
	/**
	 * Builds the form fields from the session, uid and current PageNum, and posts them
	 * synchronously; it is called only from the worker thread, and a null result is treated there
	 * as a network error.
	 */
	private JSONObject getMan() {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
        parmas.put("act", "list");
        parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
        parmas.put("PageNum", String.valueOf(PageNum));
		return new DateHttp().simplePost("https://www.dating-server.example/dating/2_2_0/chatroom.php", parmas);
	}

	/**
	 * Linear scan comparing integer personIds, so each incoming item costs one pass over dataList.
	 */
	private boolean isDataExist(ChatRoomInfo dataitem) {
        boolean result = false;
        for(int i=0;i<dataList.size();i++){
            if(dataList.get(i).man.personId == dataitem.man.personId){
            	Log.e("isDataExist", "isDataExist = true");
            	result =  true;
            	break;
            }
        }
        return result;

    }
	
	public void initListContent() {
		// Keeps an existing list rather than discarding loaded data.
		if (dataList == null){
			dataList = new ArrayList<ChatRoomInfo>();
		}
		adapater = new ManAdapater();
		footerView = View.inflate(this, R.layout.listitem_loading_bar, null);
		view_load_bar = (TextView) footerView.findViewById(R.id.load_bar);
		loading_progress = (LinearLayout) footerView
				.findViewById(R.id.loading_progress);

		// Loads the next page with the current PageNum only when more data may exist and nothing
		// is loading.
		view_load_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!data_finish && !isbusy) {
					isbusy = true;
					setHeaderProgress();
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}
		});

		Msglist = (MyListView) findViewById(R.id.Msglist);
		// The footer is added before setAdapter, as older ListView versions require.
		Msglist.addFooterView(footerView, null, true);
		Msglist.setOnItemClickListener(listClickListener);
		Msglist.setAdapter(adapater);
	}

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {

			// The tag is the Bundle set in getView; the footer row has no tag, so tapping it does
			// nothing here.
			Bundle bundle = (Bundle) view.getTag();
			if (bundle != null) {
                String personId = bundle.getString("personId");
                if (personId != null) {
                    Intent intent = new Intent(ChatRoom.this, Chat.class);
                    intent.putExtra("personId", personId);
                    startActivity(intent);
                }
                // The stored position indexes dataList, which matches the adapter copy's order.
                // The item is marked read and the list is re-copied, so the rebuilt row loses its
                // badge.
                if (dataList.size() > 0) {
                	int position = bundle.getInt("position");
                	ChatRoomInfo info = dataList.get(position);
                	info.isnew = 0;//点击条目改变阅读状态
                	dataList.remove(position);
                	dataList.add(position, info);
        			adapater.getData(new ArrayList<ChatRoomInfo>(dataList));
        			adapater.notifyDataSetChanged();
                }
			}
		}
	};

	/**
	 * Created on the UI thread, so handleMessage runs there; it is the only place that refreshes
	 * the adapter after a load.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (proDialog != null) {
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
			}
			// The footer is removed after the last page and put back when a later response sets
			// data_finish to false again.
			if (data_finish) {
				Msglist.removeFooterView(footerView);
			} else if (Msglist.getFooterViewsCount() == 0) {
				Msglist.addFooterView(footerView, null, true);
			}
		    
			boolean result = msg.getData().getBoolean("result");
			if (result) {
				adapater.getData(new ArrayList<ChatRoomInfo>(dataList));
				adapater.notifyDataSetChanged();
			} else {
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");

				// isNetError is true only when getMan returned null; otherwise the server's Reason
				// text is shown.
				if (isNetError) {
					Toast.makeText(ChatRoom.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ChatRoom.this, err_reason, Toast.LENGTH_SHORT).show();
				}
			}
			// Runs on every outcome, so the next trigger is always allowed and the pull header
			// closes.
			isbusy = false;
			setHeaderLoad();
			Msglist.onRefreshComplete();	    
			super.handleMessage(msg);
		}
	};

	class getMsgHandler implements Runnable {
		@Override
		public void run() {
			boolean postState = false;
			boolean isNetError = false;
			
			// Fallback message, kept when the response is null or has no Reason field.
			String reason = "网络不给力哦亲";
			Bundle bundle = new Bundle();
			Message message = new Message();
			JSONObject return_data = getMan();
			int msgnum = 0;
			// If Reason or ActionResult cannot be read, postState stays false and the load is
			// reported as failed. If only msgnum is missing, it stays 0 and the load succeeds with
			// nothing added.
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
					msgnum = return_data.getInt("msgnum");
				} catch (JSONException e) {
					Log.e(toString(), "json exception");
				}
			} else {
				isNetError = true;
			}

			// Example: msgnum 7 leaves data_finish true (last page), while msgnum 10 resets it to
			// false so the footer can fetch more.
			if (postState) {
				data_finish = true;
				// a full page (10 items) means more data may follow
				if (msgnum >= 10) {
					data_finish = false;
				}
				if (msgnum > 0) {
					try {
						JSONArray data = return_data.getJSONArray("msg");

						if (data != null) {
							
							// skip leading items already in the list; once a new one appears, add the rest
							boolean check_new_data = true;
							for (int i = 0; i < data.length(); i++) {
								JSONObject data_item = data.getJSONObject(i);
								ChatRoomInfo info = new ChatRoomInfo();
								info.man.personId = data_item.getInt("mid");
								info.man.userName = data_item.getString("user_name");
								// getAge returns an empty string for an unparsable or future
								// birthday.
								info.man.age = getAge(data_item.getString("birthday"));
								info.man.userIcon = data_item.getString("avatar_img");
								info.man.loginTime = data_item.getString("logintime");
								info.school = data_item.getString("schoolid");
								info.message = data_item.getString("message");
								info.msgTime = data_item.getString("dateline");
								info.total = data_item.getString("total");
								info.last_uid = data_item.getString("msgfromid");
								info.isnew = data_item.getInt("new");
								info.man.total_feed = data_item.getString("total_feed");
								if(dataList == null)
									dataList = new ArrayList<ChatRoomInfo>();

								if(check_new_data){
									if(!isDataExist(info)){
										check_new_data = false;
									}
								}

								if(!check_new_data){
									dataList.add(info);
									// Each added person is also cached in the app-wide map, keyed
									// by personId as a string.
									myApp.appPersonData.put(String.valueOf(info.man.personId), info.man);
								}
							}
						}
					} catch (JSONException e) {
						Log.e(toString(), "json exception");
					}
					PageNum++;
				}

				bundle.putBoolean("result", true);

			} else {
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
			}

			// A message is always sent, so msgHandler can clear isbusy even after a failure.
			message.setData(bundle);
			msgHandler.sendMessage(message);

		}
	}

	/**
	 * Renders whatever snapshot list getData last supplied; a new row view and holder are inflated
	 * on every getView call instead of reusing convertView.
	 */
	private class ManAdapater extends BaseAdapter {
		private List<ChatRoomInfo> data = new ArrayList<ChatRoomInfo>();
		private AsyncImageLoader asyncImageLoader;

		/**
		 * Replaces the reference without copying; callers pass a fresh ArrayList each time.
		 */
		public void getData(List<ChatRoomInfo> getdata) {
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position >= 0 && data.size() > 0) {
				asyncImageLoader = new AsyncImageLoader();
				ChatRoomInfo man = data.get(position);
				if (man.last_uid.equals(String.valueOf(myApp.myInfo.getUid()))) {
					view = LayoutInflater.from(getApplicationContext()).inflate(
							R.layout.chatroom_in_item, null);
				}
				else{
					view = LayoutInflater.from(getApplicationContext()).inflate(
							R.layout.chatroom_in_item, null);
				}
				ManHolder holder = new ManHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);				
				holder.userName = (TextView) view.findViewById(R.id.user);
				holder.message = (TextView) view.findViewById(R.id.message);
				holder.msgTime = (TextView) view.findViewById(R.id.msgTime);
				holder.total = (TextView) view.findViewById(R.id.total);
				holder.isnew = (TextView) view.findViewById(R.id.isnew);
				if (man != null) {
					Bundle bundle = new Bundle();
					bundle.putString("personId", String.valueOf(man.man.personId));
					bundle.putInt("position", position);
					// This Bundle is what listClickListener reads to find the personId and the
					// position.
					view.setTag(bundle);
					holder.userName.setText(man.man.userName);
					holder.message.setText(new CommonFun().txtToImg(new CommonFun().FilterBr(man.message), myApp));
					holder.total.getPaint().setFakeBoldText(true);
					holder.total.setText(" ("+man.total+")");
					// The badge appears only when the last message came from the other user and
					// the server marked it new.
					if(man.last_uid.equals(String.valueOf(myApp.myInfo.getUid())) == false
							&& man.isnew == 1){
						holder.isnew.setBackgroundResource(R.drawable.pill);
						holder.isnew.setTextColor(getResources().getColor(R.color.white));
						holder.isnew.setText("新");
					}
					holder.msgTime.setText(new DateUtilsDef().getDateTime(man.msgTime, "MM-dd HH:mm"));
					// A non-null return is shown at once. Otherwise the default icon is shown, and
					// the callback later sets the bitmap on the ImageView it receives.
					Bitmap bm = asyncImageLoader.loadDrawable(man.man.userIcon,
							holder.icon, new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
										String imageUrl) {
									imageView.setImageBitmap(imageBitmap);
								}
							});
					if (bm == null) {
						holder.icon.setImageResource(R.drawable.default_icon);
					} else {
						holder.icon.setImageBitmap(bm);
					}
					// The icon carries its own personId tag, so an avatar tap opens Profile while
					// a row tap opens Chat.
					holder.icon.setTag(String.valueOf(man.man.personId));
					holder.icon.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {

							String personId = (String) view.getTag();

							if (personId != null) {
								Intent intent = new Intent(ChatRoom.this, Profile.class);
								intent.putExtra("personId", personId);
								startActivity(intent);
							}

						}});
				}
			}
			return view;
		}
	}

	public class ManHolder {
		public ImageView icon;
		public TextView userName;
		public TextView message;
		public TextView msgTime;
		public TextView total;
		public TextView isnew;
	}

	/**
	 * Subtracts the birth year from the cached year, then takes one off if this year's birthday is
	 * still ahead. Example: birth 1990-6-15 against now_year 2000, now_month 6, now_day 10 gives
	 * 10, then 9 because 15 > 10. A NumberFormatException returns an empty string.
	 */
	private String getAge(String birthday) {

		int age = 0;
		String[] birth = null;
		int birth_year = 0;
		int birth_month = 0;
		int birth_day = 0;
		try {
			birth = birthday.split("-");
			birth_year = Integer.valueOf(birth[0]);
			birth_month = Integer.valueOf(birth[1]);
			birth_day = Integer.valueOf(birth[2]);
			age = now_year - birth_year;
			if (birth_month > now_month) {
				age--;
			} else if (birth_month == now_month) {
				if (birth_day > now_day) {
					age--;
				}
			}
		} catch (NumberFormatException e) {
			Log.e("getAge", "age error");
			return "";
		}
		// A birthday later than today gives a negative age and an empty string.
		if (age < 0) {
			return "";
		}
		return age + "岁";
	}

	private void getToday() {
		Calendar my_Calendar = Calendar.getInstance(Locale.CHINA);

		now_year = my_Calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to compare with the one-based month in
		// birthday strings.
		now_month = my_Calendar.get(Calendar.MONTH) + 1;
		now_day = my_Calendar.get(Calendar.DAY_OF_MONTH);

	}
	
	/**
	 * Swaps the footer's clickable text for its spinner while a load runs; setHeaderLoad reverses
	 * it.
	 */
	private void setHeaderProgress() {
		view_load_bar.setVisibility(View.GONE);
		loading_progress.setVisibility(View.VISIBLE);
	}

	private void setHeaderLoad() {
		view_load_bar.setVisibility(View.VISIBLE);
		loading_progress.setVisibility(View.GONE);
	}
    @Override
   public void onResume() {
	  Log.w("", "Activity1.OnResume()");
	  super.onResume();
	  // Paired with StatService.onPause so page visits are tracked.
	  StatService.onResume(this);
   }
   @Override
   public void onPause() {
	  Log.w("", "Activity1.onPause()");
	  super.onPause();
	  StatService.onPause(this);
   }
}
