/*
 * Shows a paged list of feed entries fetched over HTTP, with a footer button to load older pages
 * and pull-to-refresh to fetch newer ones. Each fetch runs a Runnable on a new thread. That thread
 * posts the request, parses the JSON into FeedInfo objects, adds them to the shared dataList and
 * to the application caches, then sends a Message to a UI-thread Handler. The handler gives the
 * adapter a copy of dataList. The isbusy flag keeps at most one fetch in flight: it is set on the
 * UI thread before a thread starts and cleared by the handlers. When the server reports a
 * logged-out user, the handler logs in again with saved credentials and repeats the page fetch.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.dating.ui.MyListView;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.FeedInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;
import com.evdano.utils.MemberAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Broadcast extends Activity{
	private View footerView;
	private MyListView Msglist;
	private List<FeedInfo> dataList;
	private Dating myApp;
	private FeedAdapater adapater;
	/**
	 * Next page number for the list request; it starts at 1 and advances only after a successful
	 * response that reported at least one entry.
	 */
	private int PageNum = 1;
	private TextView view_load_bar;
	private LinearLayout loading_progress; 
	private String	lastTag = "";
	/**
	 * Set once a page reports fewer than 10 entries; the footer is then removed and the load
	 * button ignores clicks.
	 */
	private boolean data_finish = false;
	/**
	 * Guards against overlapping fetches; it is read and written only on the UI thread, by the
	 * listeners and the two handlers.
	 */
	private boolean isbusy = false;
	private ProgressDialog proDialog;
	/**
	 * Preference file and keys that getAccount reads the saved login from.
	 */
	final private String  SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
	final private String  SHARE_LOGIN_ACCOUNT = "MAP_LOGIN_ACCOUNT";
	final private String  SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD";
	private String savepwd = "";
	private String account;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast);
        myApp = (Dating)getApplication();
        
	
        // The order matters: init and setListener both use the views that findViewsById fills in.
        findViewsById(); //加载组件
        init(); //初始化
        setListener();//设置监听
	}
    
    private void findViewsById() {
		Msglist = (MyListView) findViewById(R.id.Msglist);
		// Inflated with no parent; initListContent adds it to the list as a footer.
		footerView = View.inflate(Broadcast.this, R.layout.listitem_loading_bar,
				null);
		view_load_bar = (TextView)footerView.findViewById(R.id.load_bar);
		loading_progress = (LinearLayout)footerView.findViewById(R.id.loading_progress);
	}
	private void setListener() {
		view_load_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(data_finish == false && isbusy == false){
					isbusy = true;		
					setHeaderProgress();
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}
		});	
		Msglist.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// While a fetch runs, the pull is not queued; onRefreshComplete just ends the
				// refreshing state.
				if(isbusy == false){
					isbusy = true;		
					// The new-feed thread starts 1000 ms after the pull, posted through a Handler
					// bound to the UI thread.
					Handler h = new Handler();
					h.postDelayed(new Runnable(){

						@Override
						public void run() {
							setHeaderProgress();
							Thread getNewFeedThread = new Thread(new getNewFeedHandler());
							getNewFeedThread.start();
							
						}
					
					}, 1000);
					
				}else{
					Msglist.onRefreshComplete();
					
				}
			}
			
		});
		
		
	}
	private void init() {
		
		initListContent();
		
		// On creation isbusy is still false, so the first page load always starts here, 100 ms
		// after init.
		if(isbusy == false){
			isbusy = true;		
			setHeaderProgress();
			Handler h = new Handler();
			h.postDelayed(new Runnable(){

				@Override
				public void run() {
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
				
			}, 100);
			
		}
		

	}
	/**
	 * Builds the page request from the session, the user id, PageNum, the current position and the
	 * from/to longitude and latitude bounds held in myApp.myInfo. getMsgHandler treats a null
	 * result as a network error.
	 */
	private JSONObject getFeed(){
		//post data
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid",myApp.myInfo.getSessionId());	
		parmas.put("act", "list");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("PageNum", String.valueOf(PageNum));
		parmas.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
		parmas.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
		parmas.put("fromLong", String.valueOf(myApp.myInfo.fromLong));
		parmas.put("toLong", String.valueOf(myApp.myInfo.toLong));
		parmas.put("fromLat", String.valueOf(myApp.myInfo.fromLat));
		parmas.put("toLat", String.valueOf(myApp.myInfo.toLat));	
		parmas.put("isNear", "1");	
			
		DateHttp mydatehttp = new DateHttp();
		return mydatehttp.simplePost("https://www.feedhost.example/dating/2_2_0/broadcast.php",parmas);
 }  
	/**
	 * Linear scan comparing fid strings, so each call walks the whole of dataList.
	 */
	private boolean isDataExist(FeedInfo f){
		boolean isDataExist = false;
		for(int j = 0; j < dataList.size(); j++){
			if(dataList.get(j).fid.equals(f.fid)){
				Log.e("isDataExist","isDataExist = true");
				isDataExist = true;
				break;
			}
		}
		return isDataExist;
	}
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
	 /**
	  * Same request as getFeed, but it asks for entries newer than dataList's first entry. With an
	  * empty list no lastTag is sent.
	  */
	 private JSONObject getNewFeed(){
			//post data
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("sessionid",myApp.myInfo.getSessionId());	
			parmas.put("act", "getnew");
			parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
			if(dataList!=null && dataList.size()>0){
				parmas.put("lastTag", dataList.get(0).fid);
			}
			parmas.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
			parmas.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
			parmas.put("fromLong", String.valueOf(myApp.myInfo.fromLong));
			parmas.put("toLong", String.valueOf(myApp.myInfo.toLong));
			parmas.put("fromLat", String.valueOf(myApp.myInfo.fromLat));
			parmas.put("toLat", String.valueOf(myApp.myInfo.toLat));	
			parmas.put("isNear", "1");	
			
			DateHttp mydatehttp = new DateHttp();
			return mydatehttp.simplePost("https://www.feedhost.example/dating/2_2_0/broadcast.php",parmas);
	 }  
/**
 * Must run before the first fetch: it creates dataList, which the fetch threads and isDataExist
 * use, and the adapter the handlers notify. The footer is added before setAdapter.
 */
public void initListContent(){
  	if( dataList == null){
  		dataList = new ArrayList<FeedInfo>();
  	}
 
   	Msglist.setTipsRefreshingText("重新定位中，正在刷新...");
   	Msglist.addFooterView(footerView, null, true);

 	Msglist.setOnItemClickListener(listClickListener);
    adapater = new FeedAdapater();
     Msglist.setAdapter(adapater);
}   
  
	
    /**
     * Displays its own list reference. The handlers replace that reference with a copy of
     * dataList, so rows on screen don't change while worker threads edit dataList.
     */
    private class FeedAdapater extends BaseAdapter
    {
    		private List<FeedInfo> data = new ArrayList<FeedInfo>();
    		private AsyncImageLoader asyncImageLoader;
    		public  void getData(List<FeedInfo> getdata){
    			this.data = getdata;
    		}
    		
    		@Override
    		public int getCount() {
    			return this.data.size();
    		}

    		@Override
    		public Object getItem(int position) {
    			return this.data.get(position);
    		}

    		@Override
    		public long getItemId(int position) {
    			return position;
    		}

    		@Override
    		public View getView(int position, View convertView, ViewGroup parent) {
    			View view = null;
    		
    			
    			// A new row is inflated on each call. The row's tag holds the entry's fid, which
    			// listClickListener reads back to open the detail screen.
    			if(position>=0 &&this.data.size()>0){
    				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.feed_item, null);
    				FeedHolder itemView = new FeedHolder();
    				itemView.do_what = (TextView)view.findViewById(R.id.do_what);
    				itemView.time =(TextView)view.findViewById(R.id.time);
    				itemView.user =(TextView)view.findViewById(R.id.user);
    				itemView.comment =(TextView)view.findViewById(R.id.comment);
    				
    				FeedInfo item = this.data.get(position);
    				if(item != null){
    					view.setTag(item.fid);
    					itemView.user.setText(myApp.getSchoolName(item.school) + "树友");
    					
    					itemView.time.setText(new DateUtilsDef().twoDateDistance(item.addTime,myApp)+"前");

    					itemView.do_what.setText(new CommonFun().txtToImg(new CommonFun().FilterBr(item.do_what),myApp));

    					// A count of "0" hides the comment view; any other value is shown after a
    					// space.
    					if("0".equals(item.total_comment)){
    						itemView.comment.setVisibility(View.GONE);
    					}else{
    						itemView.comment.setText(" " +item.total_comment);
    					}
    				}
    			}
    			return view;
    		}
    }
	private void setHeaderProgress(){
		view_load_bar.setVisibility(View.GONE);
		loading_progress.setVisibility(View.VISIBLE);
	}
	private void setHeaderLoad(){
		view_load_bar.setVisibility(View.VISIBLE);
		loading_progress.setVisibility(View.GONE);
	}
	public class FeedHolder
	{
		public ImageView image;
		public TextView place;
		public TextView comment;
		public TextView do_what;
		public TextView user;
		public TextView distance;
		public TextView time;
	}
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
        // The footer has no tag, so clicking it yields null and opens nothing.
        String fid = (String)view.getTag();
			if (fid != null) {
				Intent intent = new Intent(Broadcast.this,Show_broadcast.class);
				Bundle bundle = new Bundle();
				bundle.putString("fid", fid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
        }
    };
    /**
     * Fetches the next page of entries and appends it to dataList.
     */
    class  getMsgHandler implements Runnable { //消息处理   
		public void run() {
			JSONObject return_data;
			String reason = "网络不给力哦亲";
			boolean postState = false;
			boolean isNetError = false;
			Bundle bundle = new Bundle();
			Message message = new Message();
			JSONArray data;
			int msgnum = 0;
			int re_uid = 0;

			return_data = getFeed();
			if(return_data!=null){
				try{
					// The header fields are read in order; if one is missing, the ones after it
					// keep their defaults. For example, a missing msgnum leaves postState true and
					// msgnum 0, so data_finish becomes true and no entries are read.
					reason = return_data.getString("Reason");
					postState =return_data.getBoolean("ActionResult");
					msgnum = return_data.getInt("msgnum");
					re_uid = return_data.getInt("uid");
									
				}catch(JSONException e){
					Log.e(toString(), "json exception");	
				}
			}else {
				isNetError = true;
			}

			if (postState) {
				data_finish = true;
				// A page of 10 or more entries is taken to mean more pages exist. For example,
				// msgnum 7 sets data_finish, and the handler then removes the footer.
				if(msgnum >= 10){
					data_finish = false;
				}
				
				if(msgnum > 0){
	            	try{
	            		data = return_data.getJSONArray("msg");

						if (data != null) {
							boolean checkFlag = true;
							for (int i = 0; i < data.length(); i++) {
								JSONObject data_item = data.getJSONObject(i);
								FeedInfo f = new FeedInfo();
								f.fid = data_item.getString("broad_id");
								f.man.personId = data_item.getInt("mid");
								f.man.userName = data_item.getString("user_name");
								f.man.userIcon = data_item.getString("avatar_img");
								f.man.loginTime = data_item.getString("logintime");
								f.man.sex = data_item.getString("sex");
								f.man.total_feed = data_item.getString("total_feed");
								f.addTime = data_item.getString("time");
								f.do_what = data_item.getString("do_what");
								f.place = data_item.getString("place");
								f.address = data_item.getString("address");
								f.school = data_item.getString("schoolid");
								f.total_comment = data_item.getString("total_comment");
								f.longitude = data_item.getString("longitude");
								f.latitude = data_item.getString("latitude");
								
								// Entries at the start of the page that are already listed are
								// skipped. Once one new entry is seen, checkFlag stays false and
								// every following entry is appended. For example, with A and B
								// listed, a page of B, C, D appends C and D.
								if(checkFlag == true && isDataExist(f) == false){
									checkFlag = false;
								}
								if(checkFlag == false){
									
									dataList.add(f);
									myApp.appFeedData.put(f.fid, f);
									myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);									
								}
							}
						}
	            	}catch(JSONException e){
	        			Log.e(toString(),e.toString());         		
	            	}
				
	            	// Advanced even if parsing stopped partway through the array.
	            	PageNum ++;
				}
				
				bundle.putBoolean("result", true);
			} else {
				bundle.putInt("re_uid", re_uid);
				
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason",reason);
			}
			message.setData(bundle);
			Broadcast.this.msgHandler.sendMessage(message);
			
		}
		
    }
    /**
     * Created with the activity, so it handles messages on the UI thread. It ends the busy state,
     * restores the load button and, on success, gives the adapter a copy of dataList.
     */
    Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
            if (proDialog != null && proDialog.isShowing()){
            	proDialog.dismiss();
            }
            
			if(data_finish == true){
				Msglist.removeFooterView(footerView);
			}
			isbusy = false;	
			setHeaderLoad();
			boolean result;
			result = msg.getData().getBoolean("result");
			if (result) {
				adapater.getData(new ArrayList<FeedInfo>(dataList));
				adapater.notifyDataSetChanged();
			
			} else {
				int re_uid = msg.getData().getInt("re_uid");
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				
				if(re_uid == -1){//-1 is not login state
					myApp.myInfo.setLoginState(false);
					
					// isbusy is set again here, so no other fetch starts while the login thread
					// runs.
					if(getAccount()){
						
						isbusy = true;
						setHeaderProgress();
						final String reason = err_reason;
						// the login goes to the server, so it runs on a thread of its own
						new Thread() {
							public void run() {
								MemberAction memberAction = new MemberAction(Broadcast.this,
										myApp,account , savepwd);
								if (memberAction.login()) {
									// After a successful login, the page fetch runs synchronously
									// on this same thread, and its result returns to this handler
									// as usual.
									new getMsgHandler().run();
								} else {
									// This message carries only err_reason, so here result reads
									// false, re_uid 0 and isNetError false. The handler then
									// clears isbusy and shows err_reason in a toast.
									Message message = new Message();
									message.getData().putString("err_reason", reason);
									msgHandler.sendMessage(message);
								}
							}
						}.start();
					} else {
						isbusy = false;	
						setHeaderLoad();
						
						Toast.makeText(Broadcast.this, err_reason,
								Toast.LENGTH_SHORT).show();
					}															
					
				}else{
				
					if(isNetError == true){
						Toast.makeText(Broadcast.this, "网络不给力哦亲",
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(Broadcast.this, err_reason,
								Toast.LENGTH_SHORT).show();
					}
				}
			
				
			}
			
			super.handleMessage(msg);
		}
    };  
    
    /**
     * Loads the saved account and password into the fields MemberAction uses. It returns false
     * when either is empty, and the caller then shows the error instead of logging in.
     */
    private boolean getAccount(){
		SharedPreferences share = getSharedPreferences(SHARE_LOGIN_TAG, MODE_PRIVATE);
		account = share.getString(SHARE_LOGIN_ACCOUNT, "");
		savepwd = share.getString(SHARE_LOGIN_PASSWORD, "");
		
		Log.d(toString(),"account=" + account);
		if (account.equals("") || savepwd.equals("")) {
			return false;
		}else{
			return true;
		}
		
    }
    
    
	/**
	 * Fetches entries newer than the top of the list and puts them at the front of dataList.
	 */
	class  getNewFeedHandler implements Runnable { //消息处理   
		public void run() {
			JSONObject return_data;
			String reason = "网络不给力哦亲";
			boolean postState = false;
			boolean isNetError = false;
			Bundle bundle = new Bundle();
			Message message = new Message();
			JSONArray data;
			int msgnum = 0;
			FeedInfo f;
			return_data = getNewFeed();
			if(return_data != null){
				try{
					reason = return_data.getString("Reason");
					postState =return_data.getBoolean("ActionResult");
					msgnum = return_data.getInt("msgnum");
									
				}catch(JSONException e){
					Log.e(toString(), "json exception");	
				}
			}else {
				isNetError = true;
			}

			if (postState) {
				if(msgnum > 0){
	            	try{
	            		data = return_data.getJSONArray("msg");

						if (data != null) {
							// The loop walks backwards and inserts each entry at index 0, so the
							// server's order is kept at the top. For example, a reply of X, Y
							// inserts Y first, then X in front, and the list begins X, Y.
							for (int i = data.length()-1;i >= 0; i--) {
								JSONObject data_item = data.getJSONObject(i);
								f = new FeedInfo();
								f.fid = data_item.getString("broad_id");
								f.man.personId = data_item.getInt("mid");
								f.man.userName = data_item.getString("user_name");
								f.man.userIcon = data_item.getString("avatar_img");
								f.man.loginTime = data_item.getString("logintime");
								f.addTime = data_item.getString("time");
								f.do_what = data_item.getString("do_what");
								f.place = data_item.getString("place");
								f.address = data_item.getString("address");
								f.school = data_item.getString("schoolid");
								f.total_comment = data_item.getString("total_comment");
								f.longitude = data_item.getString("longitude");
								f.latitude = data_item.getString("latitude");
								
								f.man.sex = data_item.getString("sex");
								f.man.total_feed = data_item.getString("total_feed");
								f.oftenPlace = data_item.getString("oftenplace");

								dataList.add(0,f);
								myApp.appFeedData.put(f.fid, f);
								myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);									

							}
						}
	            	}catch(JSONException e){
	        			Log.e(toString(),e.toString());         		
	            	}
				}
				
				bundle.putBoolean("result", true);
			} else {
				
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason",reason);
			}
			message.setData(bundle);
			Broadcast.this.newMsgHandler.sendMessage(message);
			
		}
		
    }   
    
	/**
	 * Unlike msgHandler, this handler never touches the footer or data_finish, and it ends the
	 * pull-to-refresh state whatever the result.
	 */
	Handler newMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
            if (proDialog != null && proDialog.isShowing()){
            	proDialog.dismiss();
            }
            
			boolean result;
			result = msg.getData().getBoolean("result");
			if (result) {
				adapater.getData(new ArrayList<FeedInfo>(dataList));
				adapater.notifyDataSetChanged();
			} else {
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				
				if(isNetError == true){
					Toast.makeText(Broadcast.this, "网络不给力哦亲",
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(Broadcast.this, err_reason,
							Toast.LENGTH_SHORT).show();
				}
			
				
			}
			// Runs on both success and failure, so a failed refresh still frees the list for the
			// next fetch.
			isbusy = false;	
			setHeaderLoad();
			Msglist.onRefreshComplete();
			
			super.handleMessage(msg);
		}
		
    };  
    
}
