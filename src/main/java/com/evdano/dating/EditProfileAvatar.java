/*
 * Final step of sign-up: the user picks an avatar from the gallery or takes one with the camera,
 * and the finish button then uploads every registration field plus the avatar file. Picking or
 * capturing goes through startActivityForResult, and onActivityResult fills avatarPath and
 * avatar_set, which gate the finish button. The upload runs in postHandler on a worker thread. On
 * success it fills the shared myApp.myInfo, saves the login to SharedPreferences and opens
 * DatingActivity. On failure it hands the reason to msgHandler, which shows a toast on the UI
 * thread.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.utils.CurrentVersion;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileAvatar extends Activity {
	/**
	 * Name of the SharedPreferences file that saveSharePreferences writes to; the two keys below
	 * are the entries stored in it.
	 */
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG"; 
	private String SHARE_LOGIN_ACCOUNT = "MAP_LOGIN_ACCOUNT"; 
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD"; 
	private ImageView headIcon;
	private TextView photo_gallery;
	private TextView photo_camera;
	private Button signup_finish;
	private Button back_btn;
	private ProgressDialog proDialog;
	private Dating myApp;
	private String account = "";
	private String user_name = "";
	private String school = "";//schoolid
	private String newschool = "";//newschool
	private String password = "";
	private String savepwd = "";
	private int my_year;
	private int my_month;
	private int my_day;
	//是否已经设置好
	private boolean avatar_set = false;
	/**
	 * Local file uploaded under the avatar_img field; an empty string means the last save failed.
	 */
	private String avatarPath = "";
	/**
	 * Starts at 2 but init always overwrites it from the intent extras.
	 */
	private int sex = 2;
	/**
	* Camera photo picker intent code
	*/
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	/**
	 * The two request codes tell the gallery result and the camera result apart in
	 * onActivityResult.
	 */
	private static final int CAMERA_WITH_DATA = 3;
	/**
	 * Device details filled by getPhoneInfo in onCreate and sent as form fields by doPost.
	 */
	String band = "";
	String model = "";
	String sdk = "";
	String release = "";
	String width = "";
	String height = "";
	String provider="";
	String phonenumber="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    myApp = (Dating)getApplication();
	    // The theme is set before setContentView so that it applies to the inflated layout.
	    this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);    
	    this.setContentView(R.layout.edit_profile_avatar);
	    // init reads the extras first, and the views must be found before setAvatarListener
	    // attaches click handlers to them.
	    init();
	    findAvatarViewsById();
	    setAvatarListener();
	    getPhoneInfo();
	}

	private void getPhoneInfo()
	{
		band = android.os.Build.MANUFACTURER;
		model = android.os.Build.MODEL;
		release = android.os.Build.VERSION.RELEASE;
		sdk = android.os.Build.VERSION.SDK;
	
		WindowManager mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE); 
		// Default display size in pixels, kept as strings because every form field is a string.
		width = String.valueOf(mWindowManager.getDefaultDisplay().getWidth());
		height = String.valueOf(mWindowManager.getDefaultDisplay().getHeight());
		
		//运营商
		SIMCardInfo info = new SIMCardInfo(this);
		provider = info.getProvidersName();
		
		
		phonenumber = info.getNativePhoneNumber();
	}
	
	/**
	 * Thin wrapper around TelephonyManager that reads the line number and the subscriber ID
	 * prefix.
	 */
	public class SIMCardInfo
	{
		private TelephonyManager telephonyManager;
		private String IMSI;
		public SIMCardInfo(Context context)
		{
			telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		/**
		 * 获取手机号
		 * @return
		 */
		public String getNativePhoneNumber() 
		{
			
			String NativePhoneNumber= telephonyManager.getLine1Number();
			
			return NativePhoneNumber;
		}
		 /**
		  * 获取运营商编号（IMSI 前缀）
		  * @return 返回手机运营商  46000为中国移动  46001为中国联通
		  
		  */
		public String getProvidersName() 
		{
			String ProvidersName = "";
			// Returns the first five digits only when the subscriber ID starts with one of four
			// listed prefixes; otherwise it returns an empty string. For example, "46001…" gives
			// "46001", and any other prefix or a null ID gives "".
			IMSI = telephonyManager.getSubscriberId();
			System.out.println(IMSI);
			if (IMSI == null) 
			{
				return ProvidersName;
			}
			if (IMSI.startsWith("46000")) 
			{
				ProvidersName = "46000";
			} 
			else if (IMSI.startsWith("46001")) 
			{
				ProvidersName = "46001";
			} 
			else if (IMSI.startsWith("46002")) 
			{
				ProvidersName = "46002";
			}
			else if (IMSI.startsWith("46003")) 
			{
				ProvidersName = "46003";
			} 
			return ProvidersName;
		}
	}
	private void init(){
		Intent intent=getIntent();  
	  	Bundle bundle=intent.getExtras();
	  	// Every sign-up value comes from the launching intent's extras; getInt yields 0 for a
	  	// missing key.
	  	account = bundle.getString("account");
	  	password = bundle.getString("password");
	  	user_name = bundle.getString("user_name");
	  	school = bundle.getString("schoolid");
	  	newschool = bundle.getString("newschool");
	  	sex = bundle.getInt("sex");
		my_year = bundle.getInt("my_year");
		my_month = bundle.getInt("my_month");	
		my_day = bundle.getInt("my_day");	
	}
	private void findAvatarViewsById() {
		headIcon = (ImageView) findViewById(R.id.headIcon);
		photo_gallery = (TextView) findViewById(R.id.photo_gallery);
		photo_camera = (TextView) findViewById(R.id.photo_camera);
		signup_finish = (Button) findViewById(R.id.signup_finish);
		back_btn = (Button) findViewById(R.id.back_btn);
	}
	
	private void setAvatarListener() {
		photo_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View V) {
				doPickPhotoFromGallery();
			}
		});
		photo_camera.setOnClickListener(new OnClickListener() {
			public void onClick(View V) {
				// The camera path needs mounted external storage because saveAvatar writes the
				// captured bitmap there.
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					doTakePhoto();
				} else {
					Toast.makeText(EditProfileAvatar.this, "没有SD卡",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		signup_finish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {//判断头像有没有设置
				// The upload runs off the UI thread; the progress dialog is created cancelable,
				// and postHandler or msgHandler dismisses it.
				if(!avatar_set){
					Toast.makeText(EditProfileAvatar.this, "先上传头像，邂逅机会大幅提升", Toast.LENGTH_SHORT).show();
				}else{
					proDialog = ProgressDialog.show(EditProfileAvatar.this,null, "正在加载，请稍后...", 
					           true, true);
				    Thread postThread = new Thread(new postHandler()); 
				    postThread.start();
				}
			}
		});
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditProfileAvatar.this.finish();
			}
		});
	}
	/**
	* Always gets image from camera
	*/
	protected void doTakePhoto() {
		try {
		    // Asks for a square 300×300 crop with the bitmap returned in the "data" extra, which
		    // the CAMERA_WITH_DATA branch reads.
		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		    intent.putExtra("crop", "true");
		    intent.putExtra("aspectX", 1);
		    intent.putExtra("aspectY", 1);
		    intent.putExtra("outputX", 300);
		    intent.putExtra("outputY", 300);
		    intent.putExtra("return-data", true);
		    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		    
		    startActivityForResult(intent, CAMERA_WITH_DATA);
		
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(EditProfileAvatar.this, "无法找到照相机",
		            Toast.LENGTH_LONG).show();
		}
	}
	/**
	* Gets image from photo album
	*/
	protected void doPickPhotoFromGallery() {
		try {
			Log.d("doPickPhotoFromGallery", "doPickPhotoFromGallery");
		    // Same crop request as the camera path, restricted to openable images; the result can
		    // carry either a content URI or a bitmap, so onActivityResult handles both.
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    intent.setType("image/*");
		    intent.putExtra("crop", "true");
		    intent.putExtra("aspectX", 1);
		    intent.putExtra("aspectY", 1);
		    intent.putExtra("outputX", 300);
		    intent.putExtra("outputY", 300);
		    intent.putExtra("return-data", true);
		
		    startActivityForResult(
		            intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(EditProfileAvatar.this, "无法找到相册",
		            Toast.LENGTH_LONG).show();
		}
	}
	/**
	* Takes the picked or captured image and uses it as the avatar.
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult", "onActivityResult");
		// A cancelled or failed pick returns early, so any avatar chosen earlier stays in effect.
		if (resultCode != RESULT_OK) {
			Log.e("onActivityResult", "resultCode != RESULT_OK");
		    return;
		}else{
			switch (requestCode) {
				case PHOTO_PICKED_WITH_DATA:
					try{
						Log.i("PHOTO_PICKED_WITH_DATA", "0");
				    	Uri uri = data.getData();
					    // With a URI, the file path is read from the MediaStore DATA column of the
					    // first row and uploaded directly, with no copy made.
					    if (uri != null) {
					    	Log.i("PHOTO_PICKED_WITH_DATA", "Selected image: " + uri.toString());
					    	headIcon.setImageURI(uri);
					    	Log.i("PHOTO_PICKED_WITH_DATA", "1");
					    	String[] proj = { MediaStore.Images.Media.DATA };
					    	Log.i("PHOTO_PICKED_WITH_DATA", "2");
							Cursor cursor = managedQuery(uri, proj, null, null, null);
							Log.i("PHOTO_PICKED_WITH_DATA", "3");
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							Log.i("PHOTO_PICKED_WITH_DATA", "4");
							cursor.moveToFirst();
							Log.i("PHOTO_PICKED_WITH_DATA", "5");
							avatarPath = cursor.getString(column_index);
							Log.d("PHOTO_PICKED_WITH_DATA", "column_index ="+column_index);
							Log.d("PHOTO_PICKED_WITH_DATA", "avatarPath ="+avatarPath);
							Log.d("PHOTO_PICKED_WITH_DATA", "uri.getPath() ="+ uri.getPath());
							avatar_set = true;
					    }else{
					    	Log.i("PHOTO_PICKED_WITH_DATA", "uri == null");
					    	 // With no URI, the cropped bitmap from the extras is saved to a file,
					    	 // and avatar_set is true only if that save returned a non-empty path.
					    	 Bitmap mBitmap = (Bitmap) data.getExtras().get("data");
							 headIcon.setImageBitmap(mBitmap);
							 avatarPath = saveAvatar(mBitmap);
							 
							 avatar_set = !"".equals(avatarPath);
					    }
					}catch(Exception e){
						Log.e("", e.toString());
						Toast.makeText(this, "无法读取这张图片", Toast.LENGTH_SHORT).show();
					}
		
					break;
				case CAMERA_WITH_DATA:
					 // The camera result always arrives as an in-memory bitmap, so it is written
					 // to disk before it can be uploaded.
					 Bitmap mBitmap = (Bitmap) data.getExtras().get("data");
					 headIcon.setImageBitmap(mBitmap);
					 avatarPath = saveAvatar(mBitmap);
					 
					 avatar_set = !"".equals(avatarPath);
					
					break;
			}
		}
		Log.e("getApplication()).getUid()5=", String.valueOf(myApp.myInfo.getUid()));
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private String saveAvatar(Bitmap mBitmap)
	{
		String file_path  = "";
		//保存图像
		try
		{   
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				// The image is compressed to JPEG at quality 60 in memory first, so the disk is
				// only touched once the bytes exist.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
				byte[] photoBytes = baos.toByteArray();
				String dir_path = Environment.getExternalStorageDirectory() + File.separator + "Dating" + File.separator;
				File aFile = new File(dir_path);
				if (!aFile.exists())
				{
					aFile.mkdirs();
				}
				// The file name is built from DateSetting.BaseUid and the current uid. Any
				// existing file is deleted and recreated, so each save replaces the earlier
				// avatar.
				file_path = dir_path + "avatar_"
					+ (DateSetting.BaseUid + myApp.myInfo.getUid()) + ".jpg";
				aFile =  new File(file_path);
				if (aFile.exists()) {
					aFile.delete();
				}
				aFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(aFile);
				try {
					fos.write(photoBytes);
				} finally {
					// Closing in finally releases the stream even when the write throws; that
					// IOException still reaches the catch below.
					fos.close();
				}
				Log.d("info", "onPictureTaken - wrote bytes: " + photoBytes.length);
			}
			catch (FileNotFoundException e)
			{
				Log.e("saveAvatar", e.toString());
				// Any I/O failure yields an empty path, which callers read as "no avatar set".
				file_path = "";
			}
			catch (IOException e)
			{
				Log.e("saveAvatar", e.toString());
				file_path = "";
			}
		//保存图像结束
		return file_path;
	}
	
	 /**
	  * Runs the registration upload on a worker thread and then either moves on to the main screen
	  * or reports the failure.
	  */
	 class postHandler implements Runnable {
	    	
			public void run() {
				boolean isNetError = false;
				
				boolean postState = false;
				String reason = "网络不给力哦亲";
				// A null response is treated as a network error and keeps the default reason.
				JSONObject return_data = doPost();
				if(return_data != null){
					try {
						// The fields are read in order, so a JSONException keeps whatever was read
						// before it. If Reason is missing, postState stays false; if only
						// sessionid is missing, a true ActionResult still counts as success.
						reason = return_data.getString("Reason");
						postState = return_data.getBoolean("ActionResult");
						String sessionid = return_data.getString("sessionid");
						myApp.myInfo.setSessionId(sessionid);
					} catch (JSONException e) {
						Log.d(toString(), "json exception");
					}
				}else{
					isNetError = true;
				}
				
				// On success, the uid and savepwd issued by the server replace the local state.
				// CLEAR_TOP brings DatingActivity to the front and finish removes this screen.
				if(postState){ 
					try {
						savepwd = return_data.getString("savepwd");
						myApp.myInfo.setUid(return_data.getInt("uid"));
						myApp.myInfo.setUserName(user_name);
						myApp.myInfo.setAccount(account);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					myApp.myInfo.setLoginState(true);
					saveSharePreferences(account, savepwd);
					myApp.myInfo.birth_year = my_year;
					myApp.myInfo.birth_month = my_month;
					myApp.myInfo.birth_day = my_day;
					Log.e("getApplication()).getUid()7=", String.valueOf(myApp.myInfo.getUid()));
					Intent intent = new Intent();
					intent.setClass(EditProfileAvatar.this, DatingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					proDialog.dismiss();
					EditProfileAvatar.this.finish();
				}else{
					// Failures go through msgHandler because the toast must be shown on the UI
					// thread. isNetError separates "no response" from "server refused".
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNetError", isNetError);
					bundle.putString("err_reason", reason);
					message.setData(bundle);
					msgHandler.sendMessage(message);
				}
				
			}  
	    }  
	 
	/**
	 * Builds the multipart request: text fields in one map and file paths in another. The birthday
	 * is not zero-padded, so 1995, 3, 7 becomes "1995-3-7". The JSONObject returned by multiPost
	 * is read by postHandler, which treats null as a network error.
	 */
	public JSONObject doPost(){
		DateHttp myHttp = new DateHttp();
		//提交参数
		Map<String,String> parmas = new HashMap<String,String>();
		parmas.put("sessionid",myApp.myInfo.getSessionId());
		parmas.put("dopost", "reg");
		parmas.put("account", account);
		parmas.put("user_name", user_name);
		parmas.put("pwd", password);
		parmas.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
		parmas.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
		
		parmas.put("versionname",CurrentVersion.getVerName(this));
		
		parmas.put("schoolid", school);
		parmas.put("newschool", newschool);
		parmas.put("sex", String.valueOf(sex));
		
		String birth = my_year+"-"+my_month+"-"+my_day;
		parmas.put("birthday", birth);	
		
		parmas.put("band", band);
		parmas.put("model", model);
		parmas.put("sdk", sdk);
		parmas.put("release", release);
		parmas.put("width", width);
		parmas.put("height", height);
		parmas.put("provider", provider);
		parmas.put("phonenumber", phonenumber);
		//提交文件
        Map<String,String> files = new HashMap<String,String>();
        files.put("avatar_img", avatarPath);
        return myHttp.multiPost("https://www.datingapp.example/dating/2_2_0/reg_do.php", parmas, files);
	} 
	
	private void saveSharePreferences(String saveAccount, String savePassword){
		// Stores the account and the password token returned by the server, each with its own
		// commit.
		SharedPreferences share = this.getSharedPreferences(SHARE_LOGIN_TAG, MODE_PRIVATE); 
		Log.d(this.toString(), "savePassword stored");
		share.edit().putString(SHARE_LOGIN_ACCOUNT, saveAccount).commit();
		share.edit().putString(SHARE_LOGIN_PASSWORD, savePassword).commit();
	}
    /**
     * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
     * there and can dismiss the dialog and show toasts.
     */
    Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String err_reason = msg.getData().getString("err_reason");
			boolean isNetError = msg.getData().getBoolean("isNetError");
			if(proDialog != null)
				proDialog.dismiss();
			if(isNetError)
				Toast.makeText(EditProfileAvatar.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(EditProfileAvatar.this, err_reason, Toast.LENGTH_SHORT).show();
		}
    };
    
    @Override
    public void onResume() {
    	Log.w("", "Activity1.OnResume()");
            super.onResume();
            // StatService.onResume and StatService.onPause are called in matching lifecycle
            // callbacks so that each resume is paired with a pause.
            StatService.onResume(this);
    }

    @Override
    public void onPause() {
    	Log.w("", "Activity1.onPause()");
            super.onPause();
            StatService.onPause(this);
    }
}
