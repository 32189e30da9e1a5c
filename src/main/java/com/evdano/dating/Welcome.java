/*
 * Shows the logged-out landing screen with login and register buttons and a grid of featured
 * profiles. onCreate binds views and click listeners, then starts a thread that downloads a JSON
 * array into manList as HotManInfo entries (distance and picture URL). That thread always posts an
 * empty Message to msgHandler, even after a failure. On the main thread msgHandler wraps manList
 * in a HotManAdapter and sets it on faceGrid. The adapter inflates one cell per entry and asks
 * ImageLoader for each picture, hiding a cell whose bitmap is not ready.
 */
package com.evdano.dating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evdano.domian.ImageLoader;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Welcome extends Activity {

	private Dating myApp;
	private ImageButton view_login, view_register;
	/**
	 * Four fixed slots filled in findViewsById; index 0 to 3 match the img_hot1 to img_hot4 and
	 * text_hot1 to text_hot4 ids.
	 */
	private ImageView[] view_hot = new ImageView[4];
	private TextView view_text_hot[] = new TextView[4];
	private TextView view_hot_text;
	private GridView faceGrid;

	private HotManAdapter adapter;
	/**
	 * Filled on the download thread and handed to the adapter only once msgHandler receives the
	 * message sent after filling ends.
	 */
	private List<HotManInfo> manList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (Dating) getApplication();
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.welcome);
		findViewsById();
		setListener();

		// 开一个线程去下载并更新
		new Thread() {
			public void run() {
				getHotMan();
			}
		}.start();

		display();

	}

	// 标题加粗
	private void display() {
		view_hot_text.getPaint().setFakeBoldText(true);
	}

	// 找到ID
	private void findViewsById() {
		view_login = (ImageButton) findViewById(R.id.btn_login);
		view_register = (ImageButton) findViewById(R.id.btn_register);
		view_hot_text = (TextView) findViewById(R.id.hot_text);
		faceGrid = (GridView) findViewById(R.id.faceGrid);
		// 4个 海报图，摆进数组框里，方便业务逻辑改造
		view_hot[0] = (ImageView) findViewById(R.id.img_hot1);
		view_hot[1] = (ImageView) findViewById(R.id.img_hot2);
		view_hot[2] = (ImageView) findViewById(R.id.img_hot3);
		view_hot[3] = (ImageView) findViewById(R.id.img_hot4);
		view_text_hot[0] = (TextView) findViewById(R.id.text_hot1);
		view_text_hot[1] = (TextView) findViewById(R.id.text_hot2);
		view_text_hot[2] = (TextView) findViewById(R.id.text_hot3);
		view_text_hot[3] = (TextView) findViewById(R.id.text_hot4);

	}

	// 处理各种事件之注册监听函数
	private void setListener() {
		view_login.setOnClickListener(loginListener);
		view_register.setOnClickListener(registerListener);
	}

	// 设立各种监听函数
	private View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Welcome.this, LoginActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Welcome.this, RegActivity.class);
			startActivity(intent);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myApp.setExit(true);
			onKeyDown = super.onKeyDown(keyCode, event);
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;

	}

	// 读入服务器热男数据

	private void getHotMan() {

		String newVerJSON;

		// The list exists before the try, so after a failed download msgHandler still gets an
		// empty, non-null list and getCount returns 0.
		if (manList == null) {
			manList = new ArrayList<HotManInfo>();
		}

		try {

			newVerJSON = DateHttp
					.getJSONFileString("https://www.datingapp.example/dating/customer/hotman.json");
			JSONArray jsonArray = new JSONArray(newVerJSON);
			// Each element needs string fields dis and pic; a missing one throws and ends the loop
			// but keeps entries already added, e.g. if element 2 of 5 lacks pic, manList holds
			// elements 0 and 1.
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					HotManInfo man = new HotManInfo();
					man.distance = obj.getString("dis");
					man.icon = obj.getString("pic");

					manList.add(man);
				}

			}
		} catch (Exception e) {
			Log.e("Update", e.getMessage());
		}

		// 用message传递
		Message message = new Message();
		msgHandler.sendMessage(message);
	}

	// 利用Handler更新UI
	Handler msgHandler = new Handler() {

		public void handleMessage(Message msg) {
			// 把获得的数据传给适配器
			adapter = new HotManAdapter();
			adapter.getData(manList);

			faceGrid.setAdapter(adapter);
		}

	};

	public class FeedHolder {
		public ImageView icon;
		public LinearLayout item_container;
		public TextView distance;

	}

	private class HotManAdapter extends BaseAdapter {
		private List<HotManInfo> data = new ArrayList<HotManInfo>();
		private ImageLoader imageLoader;

		/**
		 * Stores the caller's list by reference; later changes to manList are seen by the adapter.
		 */
		public void getData(List<HotManInfo> getdata) {
			data = getdata; // 由主函数将数据传入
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
			View view = null;
			// convertView is never reused: each call inflates a new view and FeedHolder, and an
			// empty list yields null.
			if (position >= 0 && data.size() > 0) {
				// 图片的后台读取类
				imageLoader = new ImageLoader();
				// 将xml变成view对象
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.hotman_item, null);
				FeedHolder itemView = new FeedHolder();
				itemView.icon = (ImageView) view.findViewById(R.id.img_hot);
				itemView.distance = (TextView) view
						.findViewById(R.id.text_hot);

				itemView.item_container = (LinearLayout) view
						.findViewById(R.id.item_container);

				HotManInfo item = data.get(position);
				if (item != null) {

					//显示距离
					itemView.distance.setText(item.distance+"km");

					// 用接口读取图片
					Bitmap cachedImage = imageLoader.loadDrawable(item.icon,
							itemView.icon, new ImageLoaderForAdapter());

					// A null bitmap hides the whole cell container; ImageLoaderForAdapter shows it
					// again when handed a non-null bitmap.
					if (cachedImage == null) {
						itemView.item_container.setVisibility(View.GONE);
					} else {
						// 设置图片
						itemView.icon.setImageBitmap(cachedImage);

					}

				}
			}

			return view;
		}

	}

	// 辅助类
	private class HotManInfo {
		String distance = "";
		String icon = "";

	}

	// 自定义图片读接口
	private class ImageLoaderForAdapter implements ImageLoader.ImageCallback {
		@Override
		public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
				String imageUrl) {
			// Relies on the icon's direct parent being the container that getView set to GONE.
			imageView.setImageBitmap(imageBitmap);
			if (imageBitmap != null)
				((View) imageView.getParent()).setVisibility(View.VISIBLE);
		}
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
