/*
 * Shows the signed-in user's own profile screen. It reuses the profile the service already holds,
 * or else fetches it on a worker thread. The worker thread fills the shared static profile and
 * reports back through a Handler, whose message sends control to displayProfile on the main
 * thread. getToday must run before any display, because getAge compares the birthday against the
 * date fields it sets.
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
import com.evdano.service.MainService;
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

public class MyProfile extends Activity{
	
	private ImageView view_userIcon;
	private ImageView view_sex_icon;
	private TextView view_userName_text;
	private TextView view_star_text;
	private TextView view_account_text;
	private TextView view_emotion_text;
	private TextView view_age_text;
	private TextView view_school_text;
	private TextView view_logintime_text;
	private TextView view_feed_text;
	private TextView view_hobby_text;
	private TextView view_job_text;
	private TextView view_oftenPlace_text;
	private LinearLayout view_layout_feed;
	
	private ProgressDialog proDialog;

	private Button view_modify_btn;
	private Dating myApp;
	
	//计算年龄
	private int now_year;
	/**
	 * Month is kept 1-based (January is 1) so it matches the month part of the birthday string in
	 * getAge.
	 */
	private int now_month;
	private int now_day;
	
	private static ManInfo myProfile = null;	// 当前用户自己的资料
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofile);
		
		myApp = (Dating)this.getApplication();
		
		// Views must be bound before setListener, which attaches handlers to them, and before
		// displayProfile writes into them.
		findViewsById();
		setListener();
						
		// The current date is read once here, so ages stay fixed for the life of this activity.
		getToday();
		
		// The service's copy is reused only if it carries a non-zero personId; a profile with id 0
		// counts as not yet loaded and leads to a server fetch.
		myProfile = MainService.myProfile;
		
		
		// 服务开启时，就将用户资料存在myProfile，如果不为空就显示
		if(myProfile != null && myProfile.man.personId != 0)
		{
			displayProfile();
		}
		else									// 否则开线程从服务器获取
		{
			// The last argument makes the dialog cancelable, so the user can dismiss it; the fetch
			// thread keeps running and its result is still handled.
			proDialog = ProgressDialog.show(MyProfile.this, 
					null, "正在加载，请稍后...", 
					true, true);
			
			Thread getProfileThread = new Thread(new getProfileHandler());
			getProfileThread.start();				
		}
	}
	
	private void findViewsById()
	{
		view_modify_btn = (Button)findViewById(R.id.modify_btn);

		view_userIcon = (ImageView)findViewById(R.id.userIcon);
		view_sex_icon = (ImageView)findViewById(R.id.sex_icon);
		view_userName_text = (TextView)findViewById(R.id.userName_text);
		view_star_text = (TextView)findViewById(R.id.star_text);
		view_account_text = (TextView)findViewById(R.id.account_text);
		view_emotion_text = (TextView)findViewById(R.id.emotion_text);		
		view_age_text = (TextView)findViewById(R.id.age_text);
		view_school_text = (TextView)findViewById(R.id.school_text);
		view_logintime_text = (TextView)findViewById(R.id.logintime_text);
		view_feed_text = (TextView)findViewById(R.id.feed_text);
		view_hobby_text = (TextView)findViewById(R.id.hobby_text);
		view_job_text = (TextView)findViewById(R.id.job_text);
		view_oftenPlace_text = (TextView)findViewById(R.id.oftenPlace_text);
		view_layout_feed = (LinearLayout)findViewById(R.id.layout_feed);
	}
	
	private void setListener()
	{
		view_modify_btn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View V) {
				Intent intent=new Intent(MyProfile.this, EditProfileDetail.class);
				startActivity(intent);
			}});
		
		view_userIcon.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				// Opens a dialog for the avatar, using the same userIcon that displayProfile loads
				// into view_userIcon.
				AlertImageDialog imageDialog = new AlertImageDialog(MyProfile.this, myProfile.man.userIcon);
            	imageDialog.show();
			}});
		
		view_layout_feed.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				Intent intent = new Intent(MyProfile.this, ProfileFeedActivity.class);
				startActivity(intent);
			}});
	}
		
	private void init()
	{	
		displayProfile();
	}
	
	/**
	 * Runs on the main thread, called from onCreate or from profileHandler after a fetch. Text
	 * fields are set from the static profile, and the avatar comes from the image loader or falls
	 * back to a default.
	 */
	private void displayProfile()
	{
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		Bitmap cachedImage = null;
		//  设置头像、账号、昵称、性别、星座、年龄、学校、登录时间
		if(myProfile != null)
		{					
			if(myProfile.man.account != null)
				view_account_text.setText(myProfile.man.account);
			if(myProfile.man.userName != null)
				view_userName_text.setText(myProfile.man.userName);
			if(myProfile.man.sex.equals("0"))		//女
				view_sex_icon.setImageResource(R.drawable.icon_girl);
			else if(myProfile.man.sex.equals("1"))	//男
				view_sex_icon.setImageResource(R.drawable.icon_boy);
			
			if(myProfile.man.sex.equals("0"))		//女
			{
			}
			else if(myProfile.man.sex.equals("1"))	//男
			{
			}		
			if(myProfile.man.age != null)
			{
				// getAge may return an empty string, and the suffix is still added to it.
				view_age_text.setText(getAge(myProfile.man.age) + "岁");
				view_star_text.setText(new DateUtilsDef().getStar(myProfile.man.age));
			}
			if(myProfile.school != null)
			{
				view_school_text.setText(myApp.getSchoolName(myProfile.school));
			}
			view_emotion_text.setText(myProfile.emotion);
			
			view_hobby_text.setText(myProfile.hobby);
			view_job_text.setText(myProfile.job);
			view_oftenPlace_text.setText(myProfile.oftenPlace);
			// The elapsed time since the last login is turned into text, and a suffix meaning
			// "ago" is appended.
			view_logintime_text.setText(new DateUtilsDef().twoDateDistance(
					myProfile.man.loginTime, myApp) + "前");
			view_feed_text.setText("查看Wo发布的树洞广播（"+myProfile.man.total_feed+"）");
			
			// A bitmap that is returned at once is shown below. When it is null, the default icon
			// is set, and the callback later puts the loaded bitmap into the ImageView it is
			// given.
			cachedImage = asyncImageLoader.loadDrawable(myProfile.man.userIcon, 
					view_userIcon, new AsyncImageLoader.ImageCallback() {
	  		        	public void imageLoaded(Bitmap imageBitmap, ImageView imageView,String imageUrl) {
	  		            imageView.setImageBitmap(imageBitmap);				
	  		        	}
	  		        });					
		}
		else				// 没有读出到
		{
			Log.e("myProfile = null", "myProfile = null");
		}
		if(cachedImage == null)
		{
			//默认头像
			view_userIcon.setImageResource(R.drawable.default_icon);	
		}
		else
		{
			view_userIcon.setImageBitmap(cachedImage);
		}
	}

	// 启动多线程，取自己资料
	class getProfileHandler implements Runnable
		{
			/**
			 * Runs off the main thread, so it only builds a Bundle and leaves all view work to
			 * profileHandler.
			 */
			public void run() {	
				Bundle bundle = new Bundle();
				Message message = new Message();
				boolean postState;
				boolean isNetError = false;
				String reason = "";
				
				JSONObject json;
				JSONArray data = null;
				// The shared static profile is replaced before the request. Only the uid is known
				// at this point, and the other fields stay unset unless an item parses.
				myProfile = new ManInfo();			
				myProfile.man.personId = myApp.myInfo.getUid();
				
				// A null reply is treated as a network error. A reply that is present but
				// unparsable leaves data null, so the result is failure with isNetError false.
				json = getMe();									
				if(json != null)
				{
					try {									
						postState = json.getBoolean("ActionResult");
						reason = json.getString("Reason");
						if(!postState)
						{
							Log.d("Service",reason);
						}
						// The msg array is read only when msgnum is positive, so a reply with zero
						// messages is reported as a failure.
						if(json.getInt("msgnum")>0)
							data = json.getJSONArray("msg");							
					} catch (JSONException e) {
						Log.e("Service", e.toString());
					}
				}
				else
				{
					isNetError = true;
					Log.e("Service","NetError");
				}
				if (data != null) {
					// Every item writes the same fields, so with several items the last one that
					// parses wins. A failing item is logged and skipped, and the loop goes on.
					for (int i = 0; i < data.length(); i++) {
						try {
							JSONObject data_item = data.getJSONObject(i);									
							myProfile.man.account = data_item.getString("account");
							myProfile.man.userName = data_item.getString("user_name");
							myProfile.man.userIcon = data_item.getString("avatar_img");
							myProfile.man.sex = data_item.getString("sex");
							myProfile.man.age = data_item.getString("birthday");
							myProfile.man.total_feed = data_item.getString("total_feed");
							Log.i("displayProfile myProfile.man.age=",myProfile.man.age);
							myProfile.man.loginTime = data_item.getString("logintime");							
							myProfile.school = data_item.getString("schoolid");
							myProfile.latitude = data_item.getString("latitude");
							myProfile.longitude = data_item.getString("longitude");
							myProfile.regtime = data_item.getString("regtime");
							myProfile.total_login = data_item.getInt("total_login");
							myProfile.emotion = data_item.getString("emotion");
							myProfile.hobby = data_item.getString("hobby");
							myProfile.job = data_item.getString("job");
							myProfile.oftenPlace = data_item.getString("oftenplace");
							
							// The parsed profile is also cached in the application's maps, keyed
							// by the uid as a string.
							myApp.appManData.put(String.valueOf(myProfile.man.personId), myProfile);
							myApp.appPersonData.put(String.valueOf(myProfile.man.personId), myProfile.man);																		
							} catch(Exception e)
							{
								Log.e("Service", "parse json exception");
							}	
						}
						// Success here depends only on the array being present, not on any item
						// parsing without error.
						bundle.putBoolean("result", true);							
				}
				else
				{
					bundle.putBoolean("result", false);	
					bundle.putBoolean("isNetError", isNetError);	
					bundle.putString("err_reason", reason);
				}			
								
				message.setData(bundle);
				profileHandler.sendMessage(message);
			}
		}
	
	/**
	 * Posts the session id, the action "me" and the uid. The parsed JSON reply is returned as is,
	 * or null, which run counts as a network failure.
	 */
	public JSONObject getMe()
	{
		Log.i("getMe","in");
		Map<String, String> parmas = new HashMap<String, String>();
    	parmas.put("sessionid", myApp.myInfo.getSessionId());
    	parmas.put("act", "me");
    	parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
    	
    	DateHttp httptool = new DateHttp();
    	JSONObject jsonObject = httptool.simplePost("https://www.dating-service.example/dating/2_2_0/manservice.php", parmas);
		return jsonObject;
	}

	
	/**
	 * The birthday is expected as year-month-day separated by dashes. A year is taken off when
	 * this year's birthday has not yet come. For example, parts 2000, 8, 20 against today 2010, 6,
	 * 1 give 10, then 9 because 8 is later than 6. A negative result or a part that is not a
	 * number gives an empty string.
	 */
	private String getAge(String age)
	{
		try
		{
			String[] ageString = age.split("-");
			int birthYear = Integer.valueOf(ageString[0]);
			int birthMonth = Integer.valueOf(ageString[1]);
			int birthDay = Integer.valueOf(ageString[2]);
			int years = now_year - birthYear;
			if (birthMonth > now_month) {
				years--;
			} else if (birthMonth == now_month) {
				if (birthDay > now_day) {
					years--;
				}
			}
			if(years < 0)
				return "";
			else
				return String.valueOf(years);
			} catch (NumberFormatException e) {
			Log.e("getAge", "age error");
			return "";
		}
	}
	
	private void getToday()
	{
		Calendar my_Calendar = Calendar.getInstance(Locale.CHINA);
		now_year = my_Calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added.
		now_month = my_Calendar.get(Calendar.MONTH) + 1;
		now_day = my_Calendar.get(Calendar.DAY_OF_MONTH);
	}
		
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs on that thread's looper and may touch views.
	 */
	Handler profileHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		Log.i(this.toString(),"handleMessage 1");
    		// The dialog exists only on the fetch path, so it is checked for null before being
    		// dismissed.
    		if(proDialog != null && proDialog.isShowing())
    			proDialog.dismiss();
    		boolean result = msg.getData().getBoolean("result");
			if(result)
			{
				Log.i(this.toString(),"handleMessage 3");
				displayProfile();				
			}
			else
			{
				Log.i(this.toString(),"handleMessage 4");
				String err_reason = msg.getData().getString("err_reason");
				boolean isNetError = msg.getData().getBoolean("isNetError");
			    // A network failure shows a fixed message. Otherwise the server's Reason is shown,
			    // and that may be empty if the JSON could not be read.
			    if(isNetError)
			    	Toast.makeText(MyProfile.this, "网络不给力哦亲",Toast.LENGTH_SHORT).show();
			    else
			    	Toast.makeText(MyProfile.this, err_reason,Toast.LENGTH_SHORT).show();
			}					
    		super.handleMessage(msg);
    	}
    };
    
    public void onResume() {  
        Log.w("", "Activity1.OnResume()");  
        super.onResume();  
        // StatService.onResume here and StatService.onPause below are called as a pair, tracking
        // how long this page is visible.
        StatService.onResume(this);
    }  
  
    public void onPause() {  
        Log.w("", "Activity1.onPause()");  
        super.onPause();  
        StatService.onPause(this);
    }  
}
