/*
 * Shows a translucent screen where the user writes a comment on one feed post, optionally as a
 * reply to another person, and sends it to the server. It reads the ids it needs from the intent
 * extras and looks up the post and the person in the application-wide maps `appFeedData` and
 * `appPersonData`. If the post is not cached, it fetches it on a background thread from
 * broadcast.php, stores it in those maps, and `getFeedHandler` then reloads `feed_data` from the
 * map. Submitting posts to comment.php on a worker thread and reports the outcome as a toast
 * through `msgHandler`; on success it opens `Show_broadcast`. `gridShowFlag` tracks whether the
 * emoji grid is open and is shared by the emoji button, the text-field touch listener and the back
 * key.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.ExpressionAdapter;
import com.evdano.domian.FeedInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;
import com.evdano.utils.Person;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Activity {

	/**
	 * One dialog reference is reused for both the initial post load and the submit, so each
	 * handler dismisses whichever dialog is current.
	 */
	private ProgressDialog proDialog;
	private Dating myApp;
	private Button btn_submit, btn_back;
	/**
	 * Both defaults are replaced in init by map lookups, and those lookups may return null.
	 */
	private FeedInfo feed_data = new FeedInfo();
	private Person reply_man = new Person();

//表情
	private LinearLayout faceImageView; 
	private GridView faceGrid;
	private ExpressionAdapter expressionAdapter;
	private LinearLayout layout_faceGrid;
	/**
	 * Always set together with the visibility of `layout_faceGrid`, so the three places that
	 * toggle the grid agree on its state.
	 */
	private boolean gridShowFlag = false;
	private InputMethodManager inputMethodManager;

	private EditText content;
	/**
	 * Read from the "cid" extra and sent as re_cid; `Bundle.getInt` gives 0 when the extra is
	 * absent.
	 */
	private int reply_cid = 0;
	String fid = "";
	String personId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before `setContentView` so the inflated layout uses it.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		setContentView(R.layout.comment);

		myApp = (Dating) getApplication();
		// The call order matters: init creates the adapter, findViewsById finds the views,
		// setListener needs those views, and initView joins the adapter to the grid.
		init();
		findViewsById();
		setListener();
		initView();
	}

	private void init() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must pass extras, because `getExtras` returns null when there are none; fid
		// is the key into `appFeedData`.
		fid = bundle.getString("fid");
		personId = bundle.getString("personId");

		feed_data = myApp.appFeedData.get(fid);
		// On a cache miss, `feed_data` stays null until the background fetch finishes and
		// `getFeedHandler` reloads it.
		if(feed_data == null){
			Log.e("comment init", "feed_data == null") ;
			proDialog = ProgressDialog.show(Comment.this, null, "正在加载，请稍后...", true, true);
			Thread getFeedThread = new Thread(new getFeedHandler());
			getFeedThread.start();
		} else {
			Log.e("comment init", "feed_data.fid ="+feed_data.fid) ;
		}

		// May be null when the person is not cached; `send` then addresses the reply to the post's
		// author.
		reply_man = myApp.appPersonData.get(personId);

		reply_cid = bundle.getInt("cid");
		Log.e("reply_cid=", String.valueOf(reply_cid));
		expressionAdapter = new ExpressionAdapter(this, myApp.getExpressionList());
	}

	private void initView() {
		faceGrid.setAdapter(expressionAdapter);
	}

	private void findViewsById() {
		content = (EditText) findViewById(R.id.content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_back = (Button) findViewById(R.id.btn_back);
		layout_faceGrid = (LinearLayout) findViewById(R.id.layout_faceGrid);
		faceGrid = (GridView) findViewById(R.id.faceGrid);
		faceImageView = (LinearLayout) findViewById(R.id.faceImageView);
	}

	private void setListener() {
		btn_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only a completely empty field is rejected, so a field holding only spaces is
				// still sent.
				if(!(content.getText().toString().length()==0)){
					proDialog = ProgressDialog.show(Comment.this,null, "我在努力发布了，等等哈，亲", true, true);
					Thread postThread = new Thread(new postHandler());
					postThread.start();
				} else {
					Toast.makeText(Comment.this, "还没写内容呢？", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A draft is confirmed only when it is longer than five characters; shorter drafts
				// close without asking, the same rule `onKeyDown` uses.
				if (content.getText().toString().length() > 5) {
					new AlertDialog.Builder(Comment.this).setTitle("退出发布").setMessage("你写了广播内容还没发布，要放弃吗？").setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
				}else{
					finish();
				}
			}
		});

		faceImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (gridShowFlag == false) {
					layout_faceGrid.setVisibility(View.VISIBLE);
					gridShowFlag = true;

					//隐藏输入法键盘
					inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is hidden so it does not cover the grid that has just opened.
					inputMethodManager.hideSoftInputFromWindow(content.getWindowToken(), 0);            
				} else {
					layout_faceGrid.setVisibility(View.GONE);
					gridShowFlag = false;
				}
			}
		});

		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// For the tapped position, the code reads that entry's drawableId, maps it to a
				// face name, wraps it in brackets, and inserts `txtToImg`'s rendering at the
				// cursor.
				String drawableId = (String) myApp.getExpressionList().get(position).get("drawableId");
				String expressionStr = "[" + myApp.getDrawableIdToFaceName().get(drawableId) + "]";
				content.getText().insert(content.getSelectionStart(), new CommonFun().txtToImg(expressionStr, myApp));
			}
		});

		content.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN closes the grid; returning false lets the EditText still handle
				// the touch, for example to place the cursor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (gridShowFlag == true) {
						layout_faceGrid.setVisibility(View.GONE);
						gridShowFlag = false;
					}
				}

				inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(content, 0);
				return false;
			}
		});
	}

	public JSONObject send() {
		int reply_uid ;
		String reply_name;

		// The explicit person wins if present with a nonzero id. For example, personId 42 gives
		// re_uid 42, while null or 0 falls back to the post author's id and name.
		if(reply_man == null || reply_man.personId ==0){
			reply_uid = feed_data.man.personId;
			reply_name = feed_data.man.userName;
		}else{
			reply_uid = reply_man.personId;
			reply_name = reply_man.userName;
		}

		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("dopost", "add");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("msgContent", content.getText().toString());
		parmas.put("re_uid", String.valueOf(reply_uid));
		parmas.put("re_name", reply_name);
		parmas.put("re_cid", String.valueOf(reply_cid));
		parmas.put("broad_id", String.valueOf(feed_data.fid));

		// A null result is treated by `postHandler` as a network error.
		JSONObject jsonObject = new DateHttp().simplePost("https://www.dating-app.example/dating/2_2_0/comment.php", parmas);
		return jsonObject;
	}

	/**
	 * Created as a field of the Activity on the main thread, so `handleMessage` runs there and can
	 * show toasts sent from worker threads.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			String msgContent = msg.getData().getString("msgContent");
			boolean isNetError = msg.getData().getBoolean("isNetError");
			if (proDialog != null) {
				proDialog.dismiss();
			}

			if (isNetError) {
				Toast.makeText(Comment.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Comment.this, msgContent, Toast.LENGTH_SHORT).show();
			}
		}
	};
	class postHandler implements Runnable {
		public void run() {
			JSONObject return_data = null;

			boolean isNetError = false;
			boolean postState = false;

			Message message = new Message();
			Bundle bundle = new Bundle();

			// This default text is shown unless the server's "Reason" replaces it.
			String reason = "网络不给力哦亲";

			// When the post has not loaded, the screen closes through the UI thread; `return_data`
			// stays null, so a network-error message is also posted.
			if(feed_data ==null){
				// Toast must be shown from the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Comment.this, "网络不给力发送失败", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}else{
				return_data = send();
			}

			if (return_data != null) {
				try {
					// "Reason" is read first, so if it is missing the exception skips
					// "ActionResult" and `postState` stays false.
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
				} catch (JSONException e) {
					Log.d(this.toString(), "json exception");
				}
			} else {
				isNetError = true;
			}

			if (postState) {
				if (proDialog != null) {
					proDialog.dismiss();
				}
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("msgContent", "发送成功");
				message.setData(bundle);
				// The success toast goes through `msgHandler` before navigation, because the toast
				// must be shown on the UI thread.
				msgHandler.sendMessage(message);

				Intent intent = new Intent(Comment.this, Show_broadcast.class);
				// CLEAR_TOP brings an existing `Show_broadcast` in the back stack to the front
				// with this fid, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("fid", feed_data.fid);
				startActivity(intent);
				finish();
			} else {
				// `isNetError` is true only when no response arrived; otherwise the server's
				// reason is shown.
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("msgContent", reason);
				message.setData(bundle);
				msgHandler.sendMessage(message);

			}
		}
	}

	/**
	 * The Handler field shares its name with the Runnable class below; `new getFeedHandler()`
	 * builds the class, while `getFeedHandler.sendMessage` uses this field.
	 */
	Handler getFeedHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(proDialog!=null && proDialog.isShowing()){
				proDialog.dismiss();
			}

			boolean result = msg.getData().getBoolean("result");
			if(result){
				// The Runnable stores the fetched post in the map before sending, so this lookup
				// finds it unless msgnum was 0.
				feed_data = myApp.appFeedData.get(fid);
			}else{
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				if(isNetError){
					Toast.makeText(Comment.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(Comment.this, err_reason, Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};
	class getFeedHandler implements Runnable {
		public void run() {
			JSONObject return_data = null;

			boolean isNetError = false;
			boolean postState = false;

			Bundle bundle = new Bundle();
			Message message = new Message();
			int msgnum = 0;
			JSONArray data;

			String reason = "网络不给力哦亲";
			return_data = getFeed();
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
					// If "Reason" or "ActionResult" is missing, `postState` stays false; a missing
					// "msgnum" leaves it at 0, so nothing is stored even on success.
					msgnum = return_data.getInt("msgnum");
				} catch (JSONException e) {
					Log.e(this.toString(), "json exception");
				}
			} else {
				isNetError = true;
			}
			if (postState) {
				if(msgnum > 0){
					try {
						data = return_data.getJSONArray("msg");
						if (data != null) {
							// Each item is stored in `appFeedData` under its broad_id, and its
							// author in `appPersonData` under the string form of personId. A
							// missing key throws and stops the loop, but items already stored
							// remain.
							for (int i = 0; i < data.length(); i++) {
								JSONObject data_item = data.getJSONObject(i);
								FeedInfo f = new FeedInfo();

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

								myApp.appFeedData.put(f.fid, f);
								myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);
							}
						}
					} catch (JSONException e) {
						Log.e(this.toString(), e.toString()) ;
					}
				}
				// Success is reported even if no item matched fid; `feed_data` then stays null
				// after the reload.
				bundle.putBoolean("result", true);
			} else {
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
			}
			message.setData(bundle);
			// This sends to the Handler field, so `handleMessage` runs on the main thread.
			getFeedHandler.sendMessage(message);
		}
	}

	/**
	 * Asks broadcast.php for the single post with this fid on behalf of the current session user.
	 */
	private JSONObject getFeed(){
		Map<String,String> parmas = new HashMap<String,String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("act", "getone");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("fid",fid);

		JSONObject jsonObject = new DateHttp().simplePost("https://www.dating-app.example/dating/2_2_0/broadcast.php", parmas);
		return jsonObject;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean is_Exit = true;	

		// The back key closes an open grid first; otherwise a draft over five characters asks
		// before closing, and other keys go to the superclass. True means the key was consumed.
		if (gridShowFlag == true && keyCode == KeyEvent.KEYCODE_BACK) {
			layout_faceGrid.setVisibility(View.GONE);
			gridShowFlag = false;
		} else if(content.getText().toString().length() > 5 && keyCode == KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(Comment.this).setTitle("退出发布")
			.setMessage("你写了广播内容还没发布，要放弃吗？")
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			})
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).show();
		}else {
			is_Exit = super.onKeyDown(keyCode, event);
		}

		return is_Exit;
	}
	@Override
	public void onResume() { // 统计时长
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
