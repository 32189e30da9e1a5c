/*
 * Shows one person's profile screen for the personId passed in the launching intent. onCreate
 * first looks in the application-wide appManData cache. On a hit it renders at once. On a miss it
 * starts a getProfileHandler thread, which posts the request through getMan, fills profileInfo,
 * stores it in the caches and sends a Message to profileHandler; that handler renders on the main
 * thread through displayProfile. getToday must run before any rendering, because getAge reads the
 * now_* fields it sets.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.AlertImageDialog;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.ManInfo;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Activity {
	private Dating myApp;
	private ProgressDialog proDialog;
	private ImageView view_userIcon;
	private ImageView view_sex_icon;
	private TextView view_userName_text;
	private TextView view_age_text;
	private TextView view_star_text;
	private TextView view_school_text;
	private TextView view_logintime_text;
	private TextView view_feed_text;
	private TextView view_emotion_text;
	private TextView view_oftenPlace_text;
	private TextView view_hobby_text;
	private TextView view_job_text;
	private Button btn_chat;
	private Button btn_back;

	/**
	 * Today's date as set by getToday, with a 1-based month; getAge compares birthdays against
	 * these three values.
	 */
	private int now_year;
	private int now_month;
	private int now_day;

	private LinearLayout view_chatbar;
	private LinearLayout view_layout_emotion;
	private LinearLayout view_layout_hobby;
	private LinearLayout view_layout_job;
	private LinearLayout view_layout_oftenPlace;

	/**
	 * The profile being shown: either the cached ManInfo or a fresh one holding only personId
	 * until the background fetch fills it.
	 */
	private ManInfo profileInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		myApp = (Dating) getApplication();
		findViewsById();
		setListener();

		getToday();
		// The id arrives as a String extra and is also the key of appManData, so the cache is
		// checked before any network call.
		String personId = (String) this.getIntent().getExtras().get("personId");
		profileInfo = myApp.appManData.get(personId);
		if (profileInfo == null) {
			// On a cache miss only personId is set, because getMan sends it as mid to identify
			// whose profile to fetch.
			profileInfo = new ManInfo();
			profileInfo.man.personId = Integer.valueOf(personId);
			// The dialog is cancelable and indeterminate; profileHandler dismisses it when the
			// fetch reports back.
			proDialog = ProgressDialog.show(this, null, "正在加载，请稍后...", true, true);
			Thread getProfileThread = new Thread(new getProfileHandler());
			getProfileThread.start();
		} else {
			displayProfile();
		}

	}

	private void findViewsById() {
		view_chatbar = (LinearLayout) findViewById(R.id.chatbar);
		view_layout_emotion = (LinearLayout) findViewById(R.id.layout_emotion);
		view_layout_hobby = (LinearLayout) findViewById(R.id.layout_hobby);
		view_layout_job = (LinearLayout) findViewById(R.id.layout_job);
		view_layout_oftenPlace = (LinearLayout) findViewById(R.id.layout_oftenPlace);

		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_back = (Button) findViewById(R.id.btn_back);
		view_userIcon = (ImageView) findViewById(R.id.userIcon);
		view_userName_text = (TextView) findViewById(R.id.userName_text);
		view_star_text = (TextView) findViewById(R.id.star_text);
		view_sex_icon = (ImageView) findViewById(R.id.sex_icon);
		view_age_text = (TextView) findViewById(R.id.age_text);
		view_school_text = (TextView) findViewById(R.id.school_text);
		view_logintime_text = (TextView) findViewById(R.id.logintime_text);
		view_feed_text = (TextView) findViewById(R.id.feed_text);
		view_oftenPlace_text = (TextView) findViewById(R.id.oftenPlace_text);
		view_emotion_text = (TextView) findViewById(R.id.emotion_text);
		view_hobby_text = (TextView) findViewById(R.id.hobby_text);
		view_job_text = (TextView) findViewById(R.id.job_text);
	}

	private void setListener() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	/**
	 * Copies profileInfo into the views and wires the avatar and chat listeners. It is called
	 * directly from onCreate on a cache hit, or from profileHandler on the main thread after a
	 * fetch.
	 */
	private void displayProfile() {
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

		if (profileInfo != null) {
			view_userName_text.setText(profileInfo.man.userName);
			// Sex is a string code: "0" shows the girl icon, "1" the boy icon, and any other value
			// leaves the icon as the layout defines it.
			if (profileInfo.man.sex.equals("0"))
				view_sex_icon.setImageResource(R.drawable.icon_girl);
			else if (profileInfo.man.sex.equals("1"))
				view_sex_icon.setImageResource(R.drawable.icon_boy);

			// The age field holds the birthday string. getAge turns it into whole years and
			// returns an empty string on bad input, so only the unit suffix may show.
			view_age_text.setText(getAge(profileInfo.man.age) + "岁");
			view_star_text.setText(new DateUtilsDef().getStar(profileInfo.man.age));
			view_school_text.setText(myApp.getSchoolName(profileInfo.school));
			view_logintime_text.setText(new DateUtilsDef().twoDateDistance(profileInfo.man.loginTime, myApp)
					+ "前");

			// An optional field with an empty value hides its whole row instead of showing a blank
			// label; the same rule applies to hobby, job and oftenPlace below.
			if (!"".equals(profileInfo.emotion))
				view_emotion_text.setText(profileInfo.emotion);
			else
				view_layout_emotion.setVisibility(View.GONE);

			if (!"".equals(profileInfo.hobby))
				view_hobby_text.setText(profileInfo.hobby);
			else
				view_layout_hobby.setVisibility(View.GONE);

			if (!"".equals(profileInfo.job))
				view_job_text.setText(profileInfo.job);
			else
				view_layout_job.setVisibility(View.GONE);

			if (!"".equals(profileInfo.oftenPlace))
				view_oftenPlace_text.setText(profileInfo.oftenPlace);
			else
				view_layout_oftenPlace.setVisibility(View.GONE);

			view_feed_text.setText(profileInfo.man.total_feed + "篇");

			// loadDrawable returns a bitmap it already has, or null. On null the default icon is
			// shown now, and the callback sets the real image once loading finishes.
			Bitmap cachedImage = asyncImageLoader.loadDrawable(profileInfo.man.userIcon, view_userIcon,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl) {
							imageView.setImageBitmap(imageBitmap);
						}
					});
			if (cachedImage == null) {
				view_userIcon.setImageResource(R.drawable.default_icon);
			} else {
				view_userIcon.setImageBitmap(cachedImage);
			}
			// The URL is kept as the view's tag so the click listener can read it back and open
			// the enlarged image dialog.
			view_userIcon.setTag(profileInfo.man.userIcon);
			view_userIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					String path = (String) view.getTag();
					AlertImageDialog imageDialog = new AlertImageDialog(Profile.this, path);
					imageDialog.show();
				}

			});

			// The chat bar and the chat button start Chat the same way, passing personId back as a
			// String extra.
			view_chatbar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (profileInfo != null) {
						Intent intent = new Intent(Profile.this, Chat.class);
						intent.putExtra("personId", String.valueOf(profileInfo.man.personId));
						startActivity(intent);
					}
				}
			});

			btn_chat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (profileInfo != null) {
						Intent intent = new Intent(Profile.this, Chat.class);
						intent.putExtra("personId", String.valueOf(profileInfo.man.personId));
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Parses a year-month-day string and counts full years up to today, subtracting one when this
	 * year's birthday has not come yet. For example, if now_year minus birth_year is 24, now_month
	 * is 3 and the birth month is 5, the result is 23. With equal months the day decides in the
	 * same way. A non-numeric part or a negative result gives an empty string.
	 */
	private String getAge(String birthday) {
		int age;
		int birth_year;
		int birth_month;
		int birth_day;
		try {
			String[] birth = birthday.split("-");
			birth_year = Integer.valueOf(birth[0]);
			birth_month = Integer.valueOf(birth[1]);
			birth_day = Integer.valueOf(birth[2]);

			age = now_year - birth_year;
			if (birth_month > now_month)
				age = age - 1;
			else if (birth_month == now_month) {
				if (birth_day > now_day)
					age = age - 1;
			}
		} catch (NumberFormatException e) {
			Log.e("getAge", "age error");
			return "";
		}
		if (age < 0)
			return "";
		return String.valueOf(age);
	}

	private void getToday() {
		// Calendar.MONTH is zero-based, hence the +1, so now_month matches the month numbers in
		// birthday strings.
		Calendar my_Calendar = Calendar.getInstance(Locale.CHINA);
		now_year = my_Calendar.get(Calendar.YEAR);
		now_month = my_Calendar.get(Calendar.MONTH) + 1;
		now_day = my_Calendar.get(Calendar.DATE);
	}

	/**
	 * Synchronous request run on the getProfileHandler thread: uid and sessionid identify the
	 * viewer, and mid identifies the person shown. It returns the parsed JSON reply, and the
	 * caller treats null as a network error.
	 */
	public JSONObject getMan() {
		Log.i("getMe", "in");
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("act", "getman");
		parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
		parmas.put("mid", String.valueOf(profileInfo.man.personId));
		DateHttp request = new DateHttp();
		JSONObject jsonObject = request.simplePost("https://www.datingapp.example/dating/2_2_0/manservice.php", parmas);
		return jsonObject;
	}

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so its
	 * messages are handled there and may touch views. It reads the result, isNetError and
	 * err_reason keys that getProfileHandler puts in the Bundle.
	 */
	Handler profileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(this.toString(), "handleMessage 1");
			if (proDialog != null && proDialog.isShowing())
				proDialog.dismiss();
			boolean result = msg.getData().getBoolean("result");
			if (result) {
				Log.i(this.toString(), "handleMessage 3");
				displayProfile();
			} else {
				Log.i(this.toString(), "handleMessage 4");
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
				// A network failure gets a fixed message; otherwise the server's Reason text is
				// shown.
				if (isNetError)
					Toast.makeText(Profile.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(Profile.this, err_reason, Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Background fetch that calls getMan. On a successful reply with msgnum above zero, it fills
	 * profileInfo from the first element of the msg array only.
	 */
	class getProfileHandler implements Runnable {

		@Override
		public void run() {
			boolean isNetError = false;
			boolean postState = false;
			Bundle bundle = new Bundle();
			Message message = new Message();
			String reason = "";
			int msgnum = 0;

			JSONObject return_data = getMan();
			if (return_data != null) {
				try {
					// A missing key stops the reading here, and the values already read are kept.
					postState = return_data.getBoolean("ActionResult");
					reason = return_data.getString("Reason");
					msgnum = return_data.getInt("msgnum");
				} catch (JSONException e) {
					Log.e("getProfileHandler", "json exception");
				}
			} else
				isNetError = true;

			// A successful reply with msgnum of zero still reports result true, so the screen
			// renders whatever profileInfo already holds.
			if (postState) {
				try {
					if (msgnum > 0) {
						JSONArray data = return_data.getJSONArray("msg");
						if (data != null) {
							if (profileInfo == null)
								profileInfo = new ManInfo();
							try {
								JSONObject data_item = data.getJSONObject(0);
								profileInfo.man.personId = data_item.getInt("mid");
								profileInfo.man.account = data_item.getString("account");
								profileInfo.man.userName = data_item.getString("user_name");
								profileInfo.man.userIcon = data_item.getString("avatar_img");
								profileInfo.man.sex = data_item.getString("sex");
								profileInfo.man.age = data_item.getString("birthday");
								profileInfo.man.loginTime = data_item.getString("logintime");
								profileInfo.school = data_item.getString("schoolid");
								profileInfo.latitude = data_item.getString("latitude");
								profileInfo.longitude = data_item.getString("longitude");
								profileInfo.regtime = data_item.getString("regtime");
								profileInfo.total_login = data_item.getInt("total_login");
								profileInfo.man.total_feed = data_item.getString("total_feed");

								profileInfo.emotion = data_item.getString("emotion");
								profileInfo.hobby = data_item.getString("hobby");
								profileInfo.job = data_item.getString("job");
								profileInfo.oftenPlace = data_item.getString("oftenplace");

								// Storing the parsed profile under its personId string lets a
								// later opening of the same person skip the network. The embedded
								// man object also goes into appPersonData.
								myApp.appManData.put(String.valueOf(profileInfo.man.personId), profileInfo);
								myApp.appPersonData.put(String.valueOf(profileInfo.man.personId), profileInfo.man);

							} catch (Exception e) {
								Log.e("parse json exception: ", e.toString());
							}
						}
					}
					bundle.putBoolean("result", true);
				} catch (JSONException e) {
					Log.e(this.toString(), "json exception");
				}
			} else {
				bundle.putBoolean("result", false);
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("err_reason", reason);
			}
			// The Message goes to profileHandler so that rendering happens on the main thread, not
			// on this worker.
			message.setData(bundle);
			profileHandler.sendMessage(message);
		}
	}

	/**
	 * StatService.onResume and onPause are called in pairs with the lifecycle so the screen's
	 * visits are recorded.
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
