/*
 * Composes and publishes a short broadcast message with optional emoticons. Submit rejects empty
 * text, shows a progress dialog and runs postHandler on a background thread. postHandler calls
 * doPost with the session, uid, text and location from the application's myInfo, then reads
 * ActionResult and Reason from the JSON reply. Results reach msgHandler, which dismisses the
 * dialog and toasts on the main thread; on success the thread also reopens DatingActivity and
 * finishes this screen. The emoticon grid and keyboard share gridShowFlag: showing the grid hides
 * the keyboard, and touching the text box or pressing back closes the grid first.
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
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Write_signin extends Activity {
	private Dating myApp;

	private Button btn_submit, btn_back;
	public double Latitude, Longitude;
	private EditText do_what;
	private LinearLayout faceImageView, layout_faceGrid;
	private ProgressDialog proDialog;
	/**
	 * True while layout_faceGrid is visible; every handler that shows or hides the grid updates it
	 * so the toggle, touch and back-key paths agree.
	 */
	private boolean gridShowFlag = false;
	private GridView faceGrid;
	private ExpressionAdapter expressionAdapter;
	private InputMethodManager inputMethodManager;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.write_signin);
		
		myApp = (Dating) getApplication();
		findViewsById();
		setListener();
		
		init();
	}
	
	private void init(){
		// The adapter shows getExpressionList in order, which the item click handler relies on
		// when it indexes that list by grid position.
		do_what.setHint(myApp.customer.broadcastHint);
		expressionAdapter = new ExpressionAdapter(this, myApp.getExpressionList());
		faceGrid.setAdapter(expressionAdapter);
	}

	private void findViewsById() {

		do_what = (EditText) findViewById(R.id.do_what);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_back = (Button) findViewById(R.id.btn_back);
		layout_faceGrid = (LinearLayout) findViewById(R.id.layout_faceGrid);
		faceGrid = (GridView) findViewById(R.id.faceGrid);
		faceImageView = (LinearLayout) findViewById(R.id.faceImageView);

	}

	private void setListener() {
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Only an empty box is rejected; text of spaces alone still counts as content and
				// is posted.
				if (do_what.getText().toString().length() == 0) {
					Toast.makeText(Write_signin.this, "还没写内容呢", Toast.LENGTH_SHORT)
							.show();

				} else {
					// The last argument makes the dialog cancelable, so the user can close it
					// while the post thread keeps running.
					proDialog = ProgressDialog.show(Write_signin.this, null,
							"正在发布，请稍后...", true, true);
					Thread postThread = new Thread(new postHandler());
					postThread.start();
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// More than 5 characters counts as unsent work and asks for confirmation; 5 or
				// fewer, e.g. 3, finish at once.
				if (do_what.getText().toString().length() > 5) {
					new AlertDialog.Builder(Write_signin.this).setTitle("退出发布")
							.setMessage("你写了广播内容还没发布，要放弃吗？")
							.setNegativeButton("否", new DialogInterface.OnClickListener() {
										// The negative button does nothing, so the dialog closes
										// and the user stays on this screen.
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).show();
				} else {
					finish();
				}
			}
		});

		// 点击表情
		faceImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gridShowFlag == false) {
					layout_faceGrid.setVisibility(View.VISIBLE);
					gridShowFlag = true;
					// 隐藏键盘
					inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								do_what.getWindowToken(), 0);
				} else {
					layout_faceGrid.setVisibility(View.GONE);
					gridShowFlag = false;
				}

			}
		});

		// 设置表情点击监听
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 表情转换
				String drawableId = (String) myApp.getExpressionList()
						.get(position).get("drawableId");
				String expressionStr = "["
						+ myApp.getDrawableIdToFaceName().get(drawableId) + "]";				

					// Inserts at getSelectionStart, so the emoticon lands at the cursor rather
					// than at the end of the text.
					do_what.getText().insert(do_what.getSelectionStart(),
							new CommonFun().txtToImg(expressionStr, myApp));


			}
		});

		// 设置输入框点击监听，点击后隐藏表情选择框
		do_what.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only the press closes the grid; later move and up events skip this check.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (gridShowFlag) {
						layout_faceGrid.setVisibility(View.GONE);
						gridShowFlag = false;
					}
				}

				inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(do_what, 0);
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement work as usual.
				return false;
			}
		});

	}

	/**
	 * Builds the insert request's fields and returns simplePost's parsed JSON; postHandler treats
	 * null as a network error.
	 */
	public JSONObject doPost() {
		// 发布广播

		DateHttp myHttp = new DateHttp();
		Map<String, String> mapdata = new HashMap<String, String>();
		mapdata.put("sessionid", myApp.myInfo.getSessionId());
		mapdata.put("act", "insert");
		mapdata.put("uid", String.valueOf(myApp.myInfo.getUid()));
		mapdata.put("do_what", do_what.getText().toString());
		mapdata.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
		mapdata.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
		return myHttp.simplePost("https://www.datingapp.example/dating/2_2_0/broadcast.php", mapdata);
	}

	class postHandler implements Runnable {
		public void run() {
			boolean broadState = false;
			boolean isNetError = false;
			JSONObject return_data = null;
			Message message = new Message();
			Bundle bundle = new Bundle();
			// Fallback text, replaced by the server's Reason once the reply parses.
			String reason = "网络不给力哦亲";
			return_data = doPost();
			if (return_data != null) {
				// Reason is read before ActionResult, so a reply without Reason leaves broadState
				// false and shows the fallback text.
				try {
					reason = return_data.getString("Reason");
					broadState = return_data.getBoolean("ActionResult");
				} catch (JSONException e) {
					Log.d(this.toString(), "json exception");
				}

			} else {
				isNetError = true;
			}

			// Success queues the published-message toast, then returns to DatingActivity and
			// finishes this screen; failure only queues the reason.
			if (broadState) {
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("msgContent", "发布成功");
				message.setData(bundle);
				msgHandler.sendMessage(message);

				proDialog.dismiss();

				Intent intent = new Intent();
				intent.setClass(Write_signin.this, DatingActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP：当intent属性设置这个标志时，将会把要激活的Activity之上的Activity全部关闭。
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Write_signin.this.finish();

			} else {
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("msgContent", reason);
				message.setData(bundle);
				msgHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Created as a field on the main thread, so it runs there; it handles both outcomes and
	 * dismisses the progress dialog if one exists.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgContent = msg.getData().getString("msgContent");
			boolean isNetError = msg.getData().getBoolean("isNetError");

			if (proDialog != null) {
				proDialog.dismiss();
			}
			// isNetError means doPost returned null; the fixed network message then replaces
			// msgContent.
			if (isNetError) {
				Toast.makeText(Write_signin.this, "网络不给力哦亲",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Write_signin.this, msgContent,
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true so the grid-closing and confirmation branches consume the key; only the last
		// branch uses default handling.
		boolean keyHandled = true;
		// Back is checked in order: an open grid only closes, long unsent text asks to confirm,
		// and otherwise default back handling runs.
		if (gridShowFlag && keyCode == KeyEvent.KEYCODE_BACK) {
			layout_faceGrid.setVisibility(View.GONE);
			gridShowFlag = false;
		} else if (do_what.getText().toString().length() > 5
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(Write_signin.this)
					.setTitle("退出发布")
					.setMessage("你写了广播内容还没发布，要放弃吗？")
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
		} else {
			keyHandled = super.onKeyDown(keyCode, event);
		}
		return keyHandled;
	}


	// 百度 baidu mob count
	public void onResume() {
		Log.w("", "Activity1.OnResume()");
		super.onResume();
		// Analytics session tracking; paired with onPause below.
		StatService.onResume(this);
	}

	// 百度 baidu mob count
	public void onPause() {
		Log.w("", "Activity1.onPause()");
		super.onPause();
		StatService.onPause(this);
	}
}
