/*
 * Shows the signed-in user's received comments in a pull-to-refresh list that pages through the
 * server's comment endpoint. Every load runs getMsgHandler on a new thread. A load starts on first
 * open, on a pull-down refresh, on a tap of the footer's load-more text, or when a refresh
 * broadcast arrives. getMsgHandler posts to the server, appends unseen CommentInfo items to
 * dataList and sends one result Message to msgHandler on the main thread. msgHandler gives the
 * adapter a copy of dataList, shows or hides the footer from data_finish, clears isbusy and, when
 * unread comments were counted, marks them read on another thread. Tapping a row opens a chooser
 * driven by the Bundle stored as that row's tag.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.dating.ui.MyListView;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.CommentInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {

	private LinearLayout loading_progress;
	private TextView view_load_bar;

	private ManAdapater adapater;
	private MyListView Msglist;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MyBroadcastRecv broadcastRecv = null;
	private IntentFilter bFilter = null;
	
	private View footerView;

	/**
	 * Paging cursor sent with every list request. It is reset to 0 for a fresh load and replaced
	 * by the server's "earlypmid" after each response, so the next load-more continues from there.
	 */
	private int earlypmid = 0;
	
	private Dating myApp;
	
	private ProgressDialog proDialog;
	/**
	 * True once a response reports fewer than 10 items. While true, the footer tap does nothing
	 * and msgHandler removes the footer.
	 */
	private boolean data_finish = false;
	/**
	 * Keeps loads from overlapping. It is set before each fetch thread starts and cleared only in
	 * msgHandler, so every started fetch must end by sending a message.
	 */
	private boolean isbusy = false;

	/**
	 * Accumulated comments, filled by the fetch thread. The adapter receives a copy, so the rows
	 * change only when msgHandler runs.
	 */
	private List<CommentInfo> dataList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentpage);
		
		myApp = (Dating) getApplication();

		// Order matters: views must exist before init attaches the footer and starts the first
		// load.
		findViewsById();
		init();
		setListener();
		regBroadcastRecv();
	}

	private void findViewsById() {
		Msglist = (MyListView)findViewById(R.id.Msglist);  
				
		// The footer is inflated once and reused; msgHandler removes it and adds it back as
		// data_finish changes.
		footerView = View.inflate(this, R.layout.listitem_loading_bar, null);
		view_load_bar = (TextView) footerView.findViewById(R.id.load_bar);
		loading_progress = (LinearLayout) footerView.findViewById(R.id.loading_progress);
	}

	private void setListener() {
		
		view_load_bar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Load-more keeps earlypmid and dataList, so the new page is appended to the
				// existing rows.
				if ((!data_finish) && (! isbusy)) {
					isbusy = true;
					setHeaderProgress();
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}
		});
				
		Msglist.setonRefreshListener(new MyListView.OnRefreshListener() {  
		    public void onRefresh() {  
		    	if (! isbusy) {
		    		isbusy = true;
		    		// After a one-second delay on the main thread, this resets the cursor and the
		    		// list so the rows are rebuilt from the newest comments. If a load is already
		    		// running, the refresh indicator is closed at once because no message will
		    		// come for this pull.
		    		new Handler().postDelayed(new Runnable() {
		    			public void run() {
		    				earlypmid = 0;
		    				dataList = new ArrayList<CommentInfo>();
				            setHeaderProgress();
							Thread getMsgThread = new Thread(new getMsgHandler());
							getMsgThread.start();
		    			}
		    		}, 1000);
		    	} else
		    		Msglist.onRefreshComplete();
		    }  
		}); 
	}

	private void init() {
		initListContent();
		if (! isbusy) {
			isbusy = true;
			setHeaderProgress();
			Thread getMsgThread = new Thread(new getMsgHandler());
			getMsgThread.start();
		}
	}

	/**
	 * Posts the list request with the current cursor. getMsgHandler treats a null result as a
	 * network error.
	 */
	private JSONObject getCommentList() {
		HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("act", "list");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("earlypmid", String.valueOf(earlypmid));
		DateHttp webClient = new DateHttp();
		JSONObject jsonObject = webClient.simplePost(DateSetting.BaseUrl+"comment.php", parmas);
		return jsonObject;
	}

	/**
	 * Linear scan that matches on cid.
	 */
	private boolean isDataExist(CommentInfo f) {
		for (int j = 0; j < dataList.size(); j++) {
			if (dataList.get(j).cid == f.cid) {
				Log.e("isDataExist", "isDataExist = true");
				return true;
			}
		}

		return false;
	}

	public void initListContent() {
		if(dataList == null) 
			dataList = new ArrayList<CommentInfo>();
		 
		adapater = new ManAdapater();     
        Msglist.addFooterView(footerView, null, true); 
        Msglist.setOnItemClickListener(listClickListener);
        Msglist.setAdapter(adapater);   
        
	}

	/**
	 * Replaces the footer's tap-to-load text with the spinner while a load runs.
	 */
	private void setHeaderProgress() {
		view_load_bar.setVisibility(View.GONE);
		loading_progress.setVisibility(View.VISIBLE);
	}

	private void setHeaderLoad() {
		view_load_bar.setVisibility(View.VISIBLE);
		loading_progress.setVisibility(View.GONE);
	}

	/**
	 * Builds the action chooser for a tapped row. When the commenter is the broadcast owner, the
	 * profile choice is left out because that row is shown anonymously. The dialog uses the parent
	 * activity as its context.
	 */
	private void doPickCommentAction(Bundle bundle) {
		Log.d("doPickPhotoAction", "start");
			
		final Bundle bundle_tmp = bundle;
		
		String personId = bundle.getString("personId");
		String owner = bundle.getString("owner");
		
		Context context = CommentActivity.this.getParent();
		Context dialogContext = new ContextThemeWrapper(context,android.R.style.Theme_Light);
		
		String[] choices;
		if (personId.equals(owner)) {
			choices = new String[2];
			choices[0] = "回复评论";
			choices[1] = "查看原广播";
		} else {
			choices = new String[3];
			choices[0] = "回复评论";
			choices[1] = "查看原广播";
			choices[2] = "查看Ta的资料";
		}

		ListAdapter adapter = new ArrayAdapter<String>(dialogContext,	android.R.layout.simple_list_item_1, choices);

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

		builder.setTitle("评论");
		// which is the index of the chosen item: 0 opens Comment with fid, personId and cid; 1
		// opens Show_broadcast with fid; 2 opens Profile with personId. Index 2 exists only when
		// personId differs from owner.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						String personId = bundle_tmp.getString("personId");
						String fid = bundle_tmp.getString("fid");
						int cid = bundle_tmp.getInt("cid");
						
						Intent intent = new Intent();
						
						switch(which) {
							case 0: 
								intent = new Intent(CommentActivity.this,	Comment.class);
								Bundle bundle = new Bundle();
						    	bundle.putString("fid", fid);
						    	bundle.putString("personId", personId);
						    	bundle.putInt("cid", cid);
						    	intent.putExtras(bundle); 
						    	
								startActivity(intent);
								break;
							case 1: 
								intent = new Intent(CommentActivity.this,	Show_broadcast.class);
								intent.putExtra("fid", fid);
								startActivity(intent);
								break;
							case 2: 
								intent = new Intent(CommentActivity.this,	Profile.class);
								intent.putExtra("personId", personId);
								startActivity(intent);
								break;
							default: break;
						}
					}
				});
		builder.create().show();   
		
	}

	private void regBroadcastRecv() {
		broadcastRecv = new MyBroadcastRecv();
		bFilter = new IntentFilter();
		bFilter.addAction("com.android.flypigeon.refreshCommentList");
		registerReceiver(broadcastRecv, bFilter);
	}

	protected void onDestroy() { 
		Log.i("BroadcastTab", "ondestroy");
		unregisterReceiver(broadcastRecv);
		super.onDestroy();
	}
	
	/**
	 * Makes a blocking network call, so msgHandler runs it on its own thread. On success it zeroes
	 * the app's new-comment count and broadcasts hasCommentUpdated. It returns true only in that
	 * case.
	 */
	public Boolean setCommentRead() {
		
		Log.i("setCommentRead", "in");
		
		Boolean return_value = false;
		
		HashMap<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("dopost", "setread");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		
		DateHttp webClient = new DateHttp();
		JSONObject jsonObject = webClient.simplePost(DateSetting.BaseUrl+"comment.php", parmas);

		Boolean post_state = false;
		String reason = new String();

		if (jsonObject != null) {
			try {
				post_state = jsonObject.getBoolean("ActionResult");
				reason = jsonObject.getString("Reason");
				
				if (post_state) {
					myApp.myInfo.setNewCommentCount(0);
					Intent intent = new Intent();
					intent.setAction("com.android.flypigeon.hasCommentUpdated");
					sendBroadcast(intent);
					return_value = true;
				} else {
					Log.d("Service", reason);
				}

			} catch (JSONException e) {
				Log.e("Service", "json exception");
			}
		} else {
			Log.e("Service", "NetError");
		}
		
		return return_value;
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
	 * Performs the same reset as pull-down refresh, with no delay. A broadcast that arrives during
	 * a load is dropped, not queued.
	 */
	private class MyBroadcastRecv extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.android.flypigeon.refreshCommentList")) {
				if (! isbusy) {
					isbusy = true;
					earlypmid = 0;
					dataList = new ArrayList<CommentInfo>();
					setHeaderProgress();
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}
		}
	}
	
	
	/**
	 * Holds its own list, which getData replaces as a whole, so the rows change only when
	 * msgHandler hands over a new copy.
	 */
	private class ManAdapater extends BaseAdapter {
		private AsyncImageLoader asyncImageLoader;
		private List<CommentInfo> data = new ArrayList<CommentInfo>();
		
		public ManAdapater () {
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
		
		public void getData(List<CommentInfo> getdata) {
			data = getdata;
		}

		/**
		 * Inflates a new row and a new image loader on every call. The row's Bundle tag is what
		 * listClickListener reads.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentInfo item = null;
			CommentHolder itemView = null;
			View view = null;

			if (position >= 0 && data.size() > 0) {
				asyncImageLoader = new AsyncImageLoader();
				item = data.get(position);
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.commentpage_item, null);			
						
				itemView = new CommentHolder();
				itemView.icon = (ImageView) view.findViewById(R.id.icon);
				itemView.user = (TextView) view.findViewById(R.id.user);
				itemView.content = (TextView) view.findViewById(R.id.content);
				itemView.re_content = (TextView) view.findViewById(R.id.re_content);
				itemView.time = (TextView) view.findViewById(R.id.msgTime);
				
				if (item != null) {
									
					Bundle bundle = new Bundle();
					
					bundle.putString("personId", String.valueOf(item.man.personId));
					bundle.putString("owner", String.valueOf(item.owner));
					bundle.putString("fid", item.broad_id);
					bundle.putInt("cid", item.cid);
					
					view.setTag(bundle);
					
					// comments by the broadcast owner are shown anonymously under the school name
					if (item.man.personId == item.owner) {
						// This writes into the shared CommentInfo object that dataList also holds,
						// so the replaced name remains on that item.
						item.man.userName = myApp.getSchoolName(item.school)+"树友";
						itemView.icon.setImageResource(R.drawable.default_icon);     
					}
					
					itemView.user.setText(item.man.userName);
					itemView.content.setText(new CommonFun().txtToImg(new CommonFun().FilterBr(item.content), myApp));
					// A positive re_cid marks a reply to one of the user's comments. Zero marks a
					// reply to the user's broadcast. A negative value leaves re_content unset.
					if (item.re_cid > 0)
						itemView.re_content.setText(new CommonFun().txtToImg(new CommonFun().FilterBr("回复我的评论："+item.re_content), myApp));
					else if (item.re_cid == 0)
						itemView.re_content.setText(new CommonFun().txtToImg(new CommonFun().FilterBr("回复我的广播："+item.re_content), myApp));
					
					itemView.time.setText(new DateUtilsDef().getDateTime(item.addTime, "MM-dd HH:mm"));
					
					if (item.man.personId != item.owner) {
						
						// A returned bitmap is shown at once. Otherwise the default icon is shown,
						// and the callback sets the image when it is invoked.
						Bitmap cachedImage = asyncImageLoader.loadDrawable(item.man.userIcon,
								itemView.icon, new AsyncImageLoader.ImageCallback() {
									public void imageLoaded(Bitmap imageBitmap,
											ImageView imageView, String imageUrl) {
										imageView.setImageBitmap(imageBitmap);
									}
								});
						if (cachedImage == null) {
							itemView.icon.setImageResource(R.drawable.default_icon);
						} else {
							itemView.icon.setImageBitmap(cachedImage);
						}
												
						// The click listener reads the personId back from this tag.
						itemView.icon.setTag(String.valueOf(item.man.personId));
						itemView.icon.setOnClickListener(new View.OnClickListener() {
							public void onClick (View v) {
								String personId = (String) v.getTag();
								if (personId != null) {
									Intent intent = new Intent(CommentActivity.this,Profile.class);
									intent.putExtra("personId", personId);
									startActivity(intent);
								}
							}
						});	
					}
								
				}
			}else
			{
				view=null;
			}

			return view;
		}

	}
	
	
	/**
	 * Runs on a background thread and always sends exactly one message to msgHandler, which is
	 * what clears isbusy.
	 */
	class getMsgHandler implements Runnable {
		public void run() {
			Bundle data = new Bundle();
			Message msg = new Message();
			
			JSONObject jsonObject = getCommentList();
			boolean post_state = false;
			int msgnum = 0;
			boolean isNetError = false;
			String reason = "网络不给力哦亲";
			
			if (jsonObject != null) {
				try {
					reason = jsonObject.getString("Reason");
					post_state = jsonObject.getBoolean("ActionResult");
					msgnum = jsonObject.getInt("msgnum");
					// The keys are read in order, so a missing key stops the reads after it. For
					// example, a missing "Reason" leaves post_state false and takes the failure
					// path with the default text. A missing "msgnum" leaves post_state true with
					// msgnum 0.
					earlypmid = jsonObject.getInt("earlypmid");
					
				} catch (JSONException e) {
					Log.e(this.toString(), "json exception:" + e.toString());
				}
			}else
				isNetError = true;
			
			if (post_state) {
				// For example, msgnum 10 leaves more pages to load, while msgnum 3 marks the list
				// as finished.
				data_finish = true;
				if (msgnum >= 10) 
					data_finish = false;
				
				if (msgnum > 0) {
					try {
						JSONArray jArray = jsonObject.getJSONArray("msg");		
						
						if (jArray != null) {
							boolean checkFlag = true;
							
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject  tmpObject = jArray.getJSONObject(i);
								CommentInfo f = new CommentInfo();
								
								f.man.personId = tmpObject.getInt("uid");
								f.man.userName = tmpObject.getString("user_name");
								f.man.userIcon = tmpObject.getString("avatar_img");
								f.man.loginTime = tmpObject.getString("logintime");
								f.man.sex = tmpObject.getString("sex");
								f.man.total_feed = tmpObject.getString("total_feed");
								f.cid = tmpObject.getInt("cid");
								f.broad_id = tmpObject.getString("broad_id");
								f.owner = tmpObject.getInt("owner");
								f.re_uid = tmpObject.getInt("re_uid");
								f.re_cid = tmpObject.getInt("re_cid");
								f.addTime = tmpObject.getString("dateline");
								f.content = tmpObject.getString("message");
								f.re_content = tmpObject.getString("re_content");
								f.school = tmpObject.getString("schoolid");
								
								if (dataList == null) 
									dataList = new ArrayList<CommentInfo>();
								
								// skip leading entries already in the list, then add everything after
								if(checkFlag == true) {
									if (isDataExist(f) == true) {
										checkFlag = true;
									} else {
										checkFlag = false;
									}
								}
								
								if (! checkFlag) {
									dataList.add(f);
									// Also stores the user in the app-wide appPersonData, keyed by
									// personId as a string.
									myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);
								}
								
							}
						}
							
					} catch (JSONException e) {
						Log.e(this.toString(), "json exception:" + e.toString());
					}
				}
				
				data.putBoolean("result", true);
				
			} else {
				data.putBoolean("result", false);
				data.putBoolean("isNetError", isNetError);
				data.putString("err_reason", reason);
			}

			msg.setData(data);
			msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created on the main thread as a field initializer, so handleMessage runs on the UI thread
	 * and can touch views.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (proDialog!=null&&proDialog.isShowing()) {
				proDialog.dismiss();
			}
			
			// Shows the footer only while more pages may exist, and adds it back after a refresh
			// brings more.
			if (data_finish) 
				Msglist.removeFooterView(footerView);
			else if (Msglist.getFooterViewsCount() == 0)
				Msglist.addFooterView(footerView, null, true);
			
			Bundle bundle = msg.getData();
			boolean result = bundle.getBoolean("result");
			if (result) {
				if (myApp.myInfo.getNewCommentCount() > 0)
					new Thread() {
						public void run() {
							setCommentRead();
						}
					}.start();
				
				// Hands over a copy so later changes to dataList on the fetch thread do not change
				// the adapter's rows.
				adapater.getData(new ArrayList<CommentInfo>(dataList));
				adapater.notifyDataSetChanged();
				
			} else {
				String err_reason = bundle.getString("err_reason");
				boolean isNetError = bundle.getBoolean("isNetError");
				if (isNetError) 
					Toast.makeText(CommentActivity.this,"网络不给力哦亲", Toast.LENGTH_SHORT).show();
				else 
					Toast.makeText(CommentActivity.this, err_reason, Toast.LENGTH_SHORT).show();
			}
			
			// Runs on both success and failure, so the footer text, the pull-refresh state and the
			// busy flag are always restored.
			isbusy = false;
			setHeaderLoad();
			Msglist.onRefreshComplete(); 
			super.handleMessage(msg);
		}
	};
	

	/**
	 * View references for one row. One is created on each getView call and is not kept in the
	 * view's tag.
	 */
	public class CommentHolder {
		public ImageView icon;
		public TextView user;
		public TextView time;
		public TextView content;
		public TextView re_content;
		public TextView re_name;
	}
	
	/**
	 * The footer has no Bundle tag, so tapping it does nothing here; its text has its own click
	 * listener.
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
			Bundle bundle = (Bundle) view.getTag();
			if (bundle != null)  
				doPickCommentAction(bundle);
		}
    };
}
