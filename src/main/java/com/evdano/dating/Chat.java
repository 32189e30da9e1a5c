package com.evdano.dating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.ExpressionAdapter;
import com.evdano.domian.messageInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;
import com.evdano.utils.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与一个人的私信
 */
public class Chat extends Activity {

	private Dating myApp;
	private String personId;
	private Person person;
	private TextView view_userName;
	private ListView mChatMsgListView;
	private EditText content;
	private Button btn_submit, btn_back;
	private LinearLayout faceImageView, layout_faceGrid;
	private GridView faceGrid;
	private boolean gridShowFlag = false;
	private List<messageInfo> dataList = new ArrayList<messageInfo>();
	private ChatAdapter adapter;
	private MyBroadcastRecv broadcastRecv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.chatting);
		myApp = (Dating) getApplication();
		personId = getIntent().getStringExtra("personId");
		person = myApp.appPersonData.get(personId);
		if (person == null) {
			person = new Person();
			person.personId = Integer.valueOf(personId);
		}
		findViewsById();
		setListener();
		view_userName.setText(person.userName);
		adapter = new ChatAdapter();
		mChatMsgListView.setAdapter(adapter);
		faceGrid.setAdapter(new ExpressionAdapter(this, myApp.getExpressionList()));
		broadcastRecv = new MyBroadcastRecv();
		registerReceiver(broadcastRecv, new IntentFilter("com.android.flypigeon.hasMsgUpdated"));
		new Thread(new getHistoryHandler()).start();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastRecv);
		super.onDestroy();
	}

	private void findViewsById() {
		view_userName = (TextView) findViewById(R.id.UserName);
		mChatMsgListView = (ListView) findViewById(R.id.mChatMsgListView);
		content = (EditText) findViewById(R.id.content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_back = (Button) findViewById(R.id.btn_back);
		faceImageView = (LinearLayout) findViewById(R.id.faceImageView);
		layout_faceGrid = (LinearLayout) findViewById(R.id.layout_faceGrid);
		faceGrid = (GridView) findViewById(R.id.faceGrid);
	}

	private void setListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (content.getText().toString().length() == 0) {
					Toast.makeText(Chat.this, "还没写内容呢？", Toast.LENGTH_SHORT).show();
				} else {
					new Thread(new sendHandler(content.getText().toString())).start();
				}
			}
		});
		faceImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				gridShowFlag = !gridShowFlag;
				layout_faceGrid.setVisibility(gridShowFlag ? View.VISIBLE : View.GONE);
				if (gridShowFlag) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(content.getWindowToken(), 0);
				}
			}
		});
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String drawableId = (String) myApp.getExpressionList().get(position).get("drawableId");
				String expressionStr = "[" + myApp.getDrawableIdToFaceName().get(drawableId) + "]";
				content.getText().insert(content.getSelectionStart(), new CommonFun().txtToImg(expressionStr, myApp));
			}
		});
	}

	private JSONObject chatPost(Map<String, String> parmas) {
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("mid", personId);
		return new DateHttp().simplePost("https://www.dating-app.example/dating/2_2_0/chatroom.php", parmas);
	}

	/**
	 * 读取与对方的全部私信
	 */
	class getHistoryHandler implements Runnable {
		public void run() {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("act", "history");
			JSONObject return_data = chatPost(parmas);
			List<messageInfo> list = new ArrayList<messageInfo>();
			Bundle bundle = new Bundle();
			String reason = "网络不给力哦亲";
			boolean postState = false;
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
					if (postState && return_data.getInt("msgnum") > 0) {
						JSONArray data = return_data.getJSONArray("msg");
						for (int i = 0; i < data.length(); i++)
							list.add(toMessage(data.getJSONObject(i)));
					}
				} catch (JSONException e) {
					Log.e(toString(), e.toString());
				}
			}
			Message message = historyHandler.obtainMessage(0, list);
			bundle.putBoolean("result", postState);
			bundle.putString("err_reason", reason);
			message.setData(bundle);
			historyHandler.sendMessage(message);
		}
	}

	private messageInfo toMessage(JSONObject data_item) throws JSONException {
		messageInfo info = new messageInfo();
		int fromId = data_item.getInt("msgfromid");
		info.man = fromId == myApp.myInfo.getUid() ? myMan() : person;
		info.toId = fromId == myApp.myInfo.getUid() ? person.personId : myApp.myInfo.getUid();
		info.toName = fromId == myApp.myInfo.getUid() ? person.userName : myApp.myInfo.getUserName();
		info.msgContent = data_item.getString("message");
		info.msgTime = data_item.getString("dateline");
		info.msgStatus = fromId == myApp.myInfo.getUid() ? ("1".equals(data_item.getString("new")) ? "未读" : "已读") : "";
		return info;
	}

	private Person myMan() {
		Person me = myApp.appPersonData.get(String.valueOf(myApp.myInfo.getUid()));
		if (me == null) {
			me = new Person();
			me.personId = myApp.myInfo.getUid();
			me.userName = myApp.myInfo.getUserName();
		}
		return me;
	}

	Handler historyHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result")) {
				dataList = (List<messageInfo>) msg.obj;
				adapter.notifyDataSetChanged();
				mChatMsgListView.setSelection(dataList.size() - 1);
			} else {
				Toast.makeText(Chat.this, msg.getData().getString("err_reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 发送一条私信
	 */
	class sendHandler implements Runnable {
		private String text;

		sendHandler(String text) {
			this.text = text;
		}

		public void run() {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("act", "send");
			parmas.put("message", text);
			JSONObject return_data = chatPost(parmas);
			Bundle bundle = new Bundle();
			boolean postState = false;
			String reason = "网络不给力哦亲";
			if (return_data != null) {
				try {
					reason = return_data.getString("Reason");
					postState = return_data.getBoolean("ActionResult");
				} catch (JSONException e) {
					Log.e(toString(), e.toString());
				}
			}
			bundle.putBoolean("result", postState);
			bundle.putString("err_reason", reason);
			bundle.putString("text", text);
			Message message = new Message();
			message.setData(bundle);
			sendMsgHandler.sendMessage(message);
		}
	}

	Handler sendMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result")) {
				messageInfo info = new messageInfo();
				info.man = myMan();
				info.toId = person.personId;
				info.toName = person.userName;
				info.msgContent = msg.getData().getString("text");
				info.msgTime = String.valueOf(System.currentTimeMillis() / 1000);
				info.msgStatus = "未读";
				dataList.add(info);
				adapter.notifyDataSetChanged();
				mChatMsgListView.setSelection(dataList.size() - 1);
				content.setText("");
			} else {
				Toast.makeText(Chat.this, msg.getData().getString("err_reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class MyBroadcastRecv extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread(new getHistoryHandler()).start();
		}
	}

	private class ChatAdapter extends BaseAdapter {
		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			messageInfo item = dataList.get(position);
			boolean mine = item.man.personId == myApp.myInfo.getUid();
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					mine ? R.layout.msg_to_text_item : R.layout.msg_in_text_item, null);
			ImageView head = (ImageView) view.findViewById(R.id.msgHeadImg);
			((TextView) view.findViewById(R.id.msgContent)).setText(
					new CommonFun().txtToImg(new CommonFun().FilterBr(item.msgContent), myApp));
			((TextView) view.findViewById(R.id.msgTime)).setText(
					new DateUtilsDef().getDateTime(item.msgTime, "MM-dd HH:mm"));
			((TextView) view.findViewById(R.id.msgStatus)).setText(item.msgStatus);
			Bitmap cachedImage = asyncImageLoader.loadDrawable(item.man.userIcon, head,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap bitmap, ImageView imageView, String imageUrl) {
							if (bitmap != null)
								imageView.setImageBitmap(bitmap);
						}
					});
			if (cachedImage == null)
				head.setImageResource(R.drawable.default_icon);
			else
				head.setImageBitmap(cachedImage);
			return view;
		}
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
