/*
 * Shows one broadcast post and its paged comment list, and lets the user reply to a comment or
 * open the commenter's profile. onCreate binds views, then init takes the post from the
 * application's feed cache; if it is missing, getFeedHandler fetches it on a worker thread and
 * getFeedHandler's Handler shows it and starts the comment load. Each comment load runs
 * getMsgHandler on a worker thread, which appends a page to dataList and posts a result to
 * msgHandler on the UI thread. The isbusy and data_finish flags keep the footer's "load more"
 * click from starting overlapping or needless requests.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.CommentInfo;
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

/**
 * Activity whose list view holds the post as a non-selectable header row, the comments as rows,
 * and a loading footer that doubles as the "load more" button.
 */
public class Show_broadcast extends Activity {
	private Button view_back;
	private Button view_comment;
	private ListView Msglist;
	private LinearLayout loading_progress;
	private TextView view_load_bar;
	/**
	 * Adapter set on Msglist once in initListContent; each successful load replaces its list with
	 * a copy of dataList.
	 */
	private CommentAdapater adapater;
	/**
	 * Every comment loaded so far, in arrival order; worker threads append to it and only copies
	 * reach the adapter.
	 */
	private List<CommentInfo> dataList;
	private View headerView;
	private View footerView; 
	private LinearLayout view_layout_man;
	private ImageView view_user_icon;
	private TextView view_user_name;
	private ImageView view_sex_icon;
	private TextView view_create_time;
	private TextView view_total;
	private TextView view_content;
	private TextView view_address;
	/**
	 * Replaced in init by the cache entry for fid, which can be null until the post is fetched.
	 */
	private FeedInfo feed_data = new FeedInfo();
	/**
	 * Paging cursor sent with every comment request and overwritten from each reply; 0 for the
	 * first page.
	 */
	private int earlypmid = 0;

	private Dating myApp;
	/**
	 * Set once a page arrives with fewer than 10 comments; after that the footer is removed and
	 * its click does nothing.
	 */
	private boolean data_finish = false;
	/**
	 * True while a comment request is in flight; cleared only in msgHandler, so a failed load also
	 * re-enables the footer.
	 */
	private boolean isbusy = false;

	private AsyncImageLoader asyncImageLoader;
	private ProgressDialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.show_broadcast);
		myApp = (Dating) this.getApplication();
		// findViewsById must run before init, because init adds the inflated header and footer to
		// Msglist and toggles their views.
		findViewsById();
		init();
		setListener();
	}

	private void findViewsById() {
		view_back 			 	= (Button)   findViewById(R.id.btn_back);
		view_comment		 	= (Button)   findViewById(R.id.btn_comment);
		Msglist 			 	= (ListView) findViewById(R.id.commentlist);
		// Header and footer are inflated without a parent so they can be attached to the list as
		// extra rows.
		headerView 			 	= View.inflate(this, R.layout.broadcast_base, null);
		view_layout_man 		= (LinearLayout) headerView.findViewById(R.id.layout_man);
		view_user_icon 		 	= (ImageView)    headerView.findViewById(R.id.user_icon);
		view_user_name 		 	= (TextView)     headerView.findViewById(R.id.user_name);
		view_sex_icon 		 	= (ImageView)    headerView.findViewById(R.id.sex_icon);
		view_create_time  	 	= (TextView)     headerView.findViewById(R.id.create_time);
		view_total			 	= (TextView)     headerView.findViewById(R.id.total);
		view_content  		 	= (TextView)     headerView.findViewById(R.id.content);
		view_address			= (TextView)     headerView.findViewById(R.id.address);
		footerView    		 	= View.inflate(this, R.layout.listitem_loading_bar, null);	
		view_load_bar        	= (TextView)     footerView.findViewById(R.id.load_bar);
		loading_progress   	 	= (LinearLayout) footerView.findViewById(R.id.loading_progress);
	}
	
	private void setListener() {
		view_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Show_broadcast.this,Comment.class);
				Bundle bundle = new Bundle();
				// Reads the fid field at click time, so it sends the id that init stored.
				bundle.putString("fid", fid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		view_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				finish();
			}
		});
		
		view_load_bar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// Ignores clicks while a load runs or after the last page, so requests never
				// overlap and the same cursor is not requested twice.
				if ((!data_finish) && (!isbusy))
				{
					isbusy = true;
					setHeaderProgress();
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}
		});
	}
	
	private void init() {
		initListContent();
		// Marks a load as running before any request starts, so a footer click during the first
		// fetch cannot start a second one.
		isbusy = true;   
		setHeaderProgress();
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		fid = bundle.getString("fid");
		// Cache hit skips the post request and loads comments at once; a miss fetches the post
		// first, and comments follow from getFeedHandler's Handler.
		feed_data = myApp.appFeedData.get(fid);
		if(feed_data == null){
			Log.e("comment init", "feed_data == null");
			// Cancelable progress dialog; both result handlers dismiss it if it is still showing.
			proDialog = ProgressDialog.show(this, null, "正在加载，请稍后...", true, true);
			Thread getFeedThread = new Thread(new getFeedHandler());
			getFeedThread.start();
		}else{
			display();
			Thread getMsgThread = new Thread(new getMsgHandler());
			getMsgThread.start();
		}
	}
	
	private void display(){
		if(feed_data != null){
			asyncImageLoader 		= new AsyncImageLoader();
			// The header shows the school name plus a fixed suffix rather than the poster's user
			// name.
			view_user_name.setText(myApp.getSchoolName(feed_data.school) + "树友");
			view_create_time.setText(new DateUtilsDef().getDateTime(feed_data.addTime, "MM-dd  HH:mm"));
			view_content.setText(new CommonFun().txtToImg(new CommonFun().FilterBr(feed_data.do_what), myApp));
			// total_comment is a string, so a zero count is matched as "0" and hides the counter
			// instead of showing it.
			if("0".equals(feed_data.total_comment)){
				view_total.setVisibility(View.GONE);
			}else{
				view_total.setText(" "+feed_data.total_comment);
			}
		}else{
			Toast.makeText(Show_broadcast.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
		}
	}

	public void initListContent() {
		if (dataList == null) {
			this.dataList = new ArrayList<CommentInfo>();
		}
		adapater = new CommentAdapater();
		// Header is added as not selectable and the footer as selectable, so only the footer and
		// comment rows reach listClickListener.
		Msglist.addHeaderView(headerView, null, false);
		Msglist.addFooterView(footerView, null, true);
		Msglist.setOnItemClickListener(listClickListener);
		Msglist.setAdapter(adapater);
	}

	private void setHeaderProgress() {
		// Footer state while loading: spinner shown, click target hidden; setHeaderLoad reverses
		// both.
		this.view_load_bar.setVisibility(View.GONE);
		this.loading_progress.setVisibility(View.VISIBLE);
	}

	private void setHeaderLoad() {
		this.view_load_bar.setVisibility(View.VISIBLE);
		this.loading_progress.setVisibility(View.GONE);
	}
	
	class getMsgHandler implements Runnable {
		/**
		 * Runs off the UI thread: it does the network call, parses the page into dataList, and
		 * reports through msgHandler, so no view is touched here.
		 */
		public void run() {
			boolean isNetError 		= false;
			boolean postState  		= false;
			Bundle	bundle 			= new Bundle();
			Message message 		= new Message();
			JSONObject return_data;
			// These defaults stand when the reply is null or its status fields fail to parse;
			// postState stays false, so the error branch reports reason.
			int msgnum 				= 0;
			String reason 			= "网络不给力哦亲";
			return_data 			= getMsg();
			if(return_data != null){
				try{
					reason 		= return_data.getString("Reason");
					postState 	= return_data.getBoolean("ActionResult");
					msgnum		= return_data.getInt("msgnum");
				}catch (JSONException e) {
					Log.e(toString(), "json exception:" + e.toString());
				}     
			}else{
				isNetError = true;
			}
			if(postState){
				// a page with fewer than 10 comments means there is nothing more to load
				data_finish = true;
				// Example: msgnum 7 leaves data_finish true and msgHandler removes the footer;
				// msgnum 10 clears it so another page can be requested.
				if(msgnum >= 10){
					data_finish = false;
				}
				try {
					// Stored before the comments are read, so the next request continues from this
					// page even if a later field fails to parse.
					earlypmid = return_data.getInt("earlypmid");
					if(msgnum > 0){
						JSONArray data 	= return_data.getJSONArray("msg");
						if (data != null) { 	
							for (int i=0;i < data.length();i++){
								Log.i(toString(), "getMsgHandler 5");
								JSONObject data_item = data.getJSONObject(i);
								CommentInfo  comment			= new CommentInfo();
			                	comment.cid						= data_item.getInt("cid");
			                	comment.man.personId			= data_item.getInt("uid");
								comment.man.userName            = data_item.getString("user_name");
								comment.re_uid					= data_item.getInt("re_uid");
								comment.re_cid					= data_item.getInt("re_cid");
								comment.re_name					= data_item.getString("re_name");			
								comment.man.userIcon 			= data_item.getString("avatar_img");				
								comment.addTime 				= data_item.getString("dateline");
								comment.content 				= data_item.getString("message");
			                	dataList.add(comment);
			                	// Caches the commenter's person record by id, keyed by the id's
			                	// string form.
			                	myApp.appPersonData.put(String.valueOf(comment.man.personId), comment.man);
							}
						}
					}
					// Set only after the whole page parsed; a parse failure leaves result unset,
					// which msgHandler reads as false.
					bundle.putBoolean("result", true);
				} catch (JSONException e) {
					Log.e(toString(), "json exception");
				}  
			}else{
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
			}
			message.setData(bundle);
			// Hands the result to msgHandler, whose handleMessage runs on the thread that built
			// the Activity, so it may update views.
			msgHandler.sendMessage(message);
		}
	}
	
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i(toString(), "handleMessage 1");
			// Closes the dialog shown when init had to fetch the post first.
			if(proDialog != null && proDialog.isShowing()){
				proDialog.dismiss();
			}
			// Runs on every result once data_finish is set, including errors, so the footer
			// disappears after the last page.
			if(data_finish)
				Msglist.removeFooterView(footerView);
			boolean result = msg.getData().getBoolean("result");
			if(result)
			{
				Log.i(toString(), "handleMessage 3");
				// The adapter gets a snapshot, so later worker appends to dataList are not seen by
				// the list until the next result arrives.
				adapater.getData(new ArrayList<CommentInfo>(dataList));
				adapater.notifyDataSetChanged();
			}else{
				Log.i(toString(), "handleMessage 4");
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				if(isNetError){
					Toast.makeText(Show_broadcast.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(Show_broadcast.this, err_reason, Toast.LENGTH_SHORT).show();
				}
			}
			// Always reached, success or failure, so the footer becomes clickable again and a
			// failed page can be retried.
			isbusy = false;
			setHeaderLoad();
			super.handleMessage(msg);
		}
	};

	/**
	 * Synchronous POST asking for one page of comments on fid from the earlypmid cursor; it
	 * returns null on network failure, which getMsgHandler treats as a network error.
	 */
	public JSONObject getMsg(){
		Log.i("getmsg", "in");
		Map<String, String> parmas 	= new HashMap<String, String>();
		parmas.put("sessionid",	myApp.myInfo.getSessionId());
		parmas.put("dopost",	"feedcomment");
		parmas.put("fid", 		fid);
		parmas.put("uid", 		String.valueOf(myApp.myInfo.getUid()));
		parmas.put("earlypmid", String.valueOf(earlypmid));
		JSONObject jsonObject 	= new DateHttp().simplePost("https://www.campus-app.example/dating/2_2_0/comment.php", parmas);
		return jsonObject;
	}

	/**
	 * Adapter over the snapshot handed in by getData; it starts empty so getCount is 0 before the
	 * first load.
	 */
	private class CommentAdapater extends BaseAdapter {
		private AsyncImageLoader asyncImageLoader;
		private List<CommentInfo> data = new ArrayList<CommentInfo>();

		/**
		 * Replaces the list instead of copying it, so callers must pass a list no other thread
		 * changes.
		 */
		public void getData(List<CommentInfo> getdata) {
			data = getdata;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			asyncImageLoader = new AsyncImageLoader();
			// A new row is inflated on every call and convertView is not reused.
			View rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.comment_item, null);

			CommentHolder itemView = new CommentHolder();
			itemView.content = (TextView) rowView.findViewById(R.id.content);
			itemView.time = (TextView) rowView.findViewById(R.id.time);
			itemView.user = (TextView) rowView.findViewById(R.id.user);

			CommentInfo item = data.get(position);
			if (item != null)
			{
				Bundle bundle = new Bundle();
				bundle.putString("personId", String.valueOf(item.man.personId));
				bundle.putInt("cid", item.cid);
				// Stores the commenter id and comment id on the row so listClickListener can read
				// them when the row is tapped.
				rowView.setTag(bundle);
				// Comments by the post's author show a fixed label instead of a name; the
				// CommentInfo objects are the ones held in dataList, so the rename stays on them.
				if(item.man.personId == feed_data.man.personId){
					item.man.userName = "树友";
				}
				itemView.user.getPaint();
				itemView.user.setText(item.man.userName);
				itemView.time.setText(new DateUtilsDef().getDateTime(item.addTime, "MM-dd  HH:mm"));
				SpannableString msp;
				// A non-zero re_cid marks a reply: the replied-to name, itself masked when it is
				// the post's author, is put before the text, then the whole string goes through
				// the same line-break filter and text-to-image conversion.
				if(item.re_cid != 0){
					if(item.re_uid == feed_data.man.personId){
						item.re_name = "树友";
					}
					String content = "回复 " + item.re_name + "：";
					msp = new CommonFun().txtToImg(new CommonFun().FilterBr(content + item.content), myApp);
				}else{
					msp = new CommonFun().txtToImg(new CommonFun().FilterBr(item.content), myApp);
				}
				itemView.content.setText(msp);
			}
			return rowView;
		}
		
	}

	public void onResume() {
		Log.w("", "Activity1.OnResume()");
		super.onResume();
		// Reports the page's resume and pause to the statistics service after the platform call.
		StatService.onResume(this);
	}

	public void onPause() {
		Log.w("", "Activity1.onPause()");
		super.onPause();
		StatService.onPause(this);
	}

	public class CommentHolder {
		public TextView content;
		public ImageView icon;
		public TextView time;
		public TextView user;
	}
		
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows without a Bundle tag, such as the footer, whose tag is never set here, open no
			// dialog.
			Bundle bundle = (Bundle) view.getTag();
			if (bundle != null)
				doPickCommentAction(bundle);
		}
	};
	
	private void doPickCommentAction(Bundle bundle) {
		Log.d("doPickPhotoAction", "start");
		String personId = bundle.getString("personId");
		String[] items;
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		// Tapping the post author's own comment offers only the reply option; any other commenter
		// also gets the profile option.
		if (Integer.parseInt(personId) == feed_data.man.personId)
			items = new String[] { "回复评论" };
		else
			items = new String[] { "回复评论", "查看Ta的资料" };
				
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("评论");
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialogInterface, int which) {	
				dialogInterface.dismiss();
				// The list index matches the items array: 0 is reply, 1 is profile, which exists
				// only for non-authors.
				String personId = bundle.getString("personId");
				int cid 		= bundle.getInt("cid");
				Intent it 	= new Intent();
				switch (which) { 
				case 0:
					// Opens Comment with the post id plus the target commenter and comment id, so
					// the new comment is sent as a reply.
					it = new Intent(Show_broadcast.this,Comment.class);
					Bundle bundle = new Bundle();
					bundle.putString("fid", feed_data.fid);
					bundle.putString("personId", personId);
					bundle.putInt("cid", cid);
					it.putExtras(bundle);
					startActivity(it);
					break; 	
					
				case 1: 
					it 			= new Intent(Show_broadcast.this, Profile.class);
					it.putExtra("personId", personId);
					startActivity(it);
					break;	
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Post id taken from the launching intent in init; every request and the cache lookup use it.
	 */
	String fid = "";

	class getFeedHandler implements Runnable {
		/**
		 * Worker for a post that was not cached: it fetches the post and puts every returned post
		 * into the application's feed and person caches keyed by id.
		 */
		public void run() {
			boolean isNetError 		= false;
			boolean postState  		= false;
			Bundle	bundle 			= new Bundle();
			Message message 		= new Message();
			JSONObject return_data;
			int msgnum 				= 0;
			String reason 			= "网络不给力哦亲";
			return_data 			= getFeed();
			if(return_data != null){
				try{
					reason 		= return_data.getString("Reason");
					postState 	= return_data.getBoolean("ActionResult");
					msgnum		= return_data.getInt("msgnum");
				}catch (JSONException e) {
					Log.e(toString(), "json exception");
				}     
			}else{
				isNetError = true;
			}
			if(postState){
				if(msgnum > 0){
					try {
						JSONArray data 	= return_data.getJSONArray("msg");
						if (data != null) { 	
							for (int i=0;i < data.length();i++){
								JSONObject data_item = data.getJSONObject(i);
								FeedInfo  f					=  new FeedInfo();
								f.fid						=  data_item.getString("broad_id");
								f.man.personId  			=  data_item.getInt("mid");
								f.man.userName           	=  data_item.getString("user_name");			
								f.man.userIcon 				=  data_item.getString("avatar_img");
								f.man.loginTime 			=  data_item.getString("logintime");
								f.addTime 					=  data_item.getString("time");
								f.do_what 					=  data_item.getString("do_what");
								f.place 					=  data_item.getString("place");
								f.address 					=  data_item.getString("address");
								f.school  					=  data_item.getString("schoolid");
								f.total_comment   			=  data_item.getString("total_comment");
								f.longitude 				=  data_item.getString("longitude");
								f.latitude 					=  data_item.getString("latitude");
					            f.man.sex  					=  data_item.getString("sex");
					            f.man.total_feed  			=  data_item.getString("total_feed");
					            f.oftenPlace  				=  data_item.getString("oftenplace");
					            
			                	myApp.appFeedData.put(f.fid, f);
			                	myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);
							}
						}
					} catch (JSONException e) {
						Log.e(toString(), e.toString());
					}  
				}
				// Success is reported even when no post came back or parsing failed partway; the
				// handler then finds no cache entry for fid.
				bundle.putBoolean("result", true);
			}else{
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
			}
			message.setData(bundle);
			getFeedHandler.sendMessage(message);
		}
	}
	Handler getFeedHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(proDialog != null && proDialog.isShowing()){
				proDialog.dismiss();
			}
			boolean result = msg.getData().getBoolean("result");
			if(result)
			{
				// Reads the cache again instead of using the parsed object; if fid was not among
				// the returned posts, display shows the network toast and comments are not loaded.
				feed_data = myApp.appFeedData.get(fid);
				display();
				if (feed_data != null) {
					Thread getMsgThread = new Thread(new getMsgHandler());
					getMsgThread.start();
				}
			}else{
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				if(isNetError){
					Toast.makeText(Show_broadcast.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(Show_broadcast.this, err_reason, Toast.LENGTH_SHORT).show();
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Synchronous POST asking for the single post fid; a null return is treated as a network
	 * error.
	 */
	private JSONObject getFeed(){
		Map<String, String> parmas 	= new HashMap<String, String>();
		parmas.put("sessionid",	myApp.myInfo.getSessionId());
		parmas.put("act", 		"getone");
		parmas.put("uid",	 	String.valueOf(myApp.myInfo.getUid()));
		parmas.put("fid",	 	fid);
		JSONObject jsonObject 	= new DateHttp().simplePost("https://www.campus-app.example/dating/2_2_0/broadcast.php", parmas);
		return jsonObject;
	}
}
