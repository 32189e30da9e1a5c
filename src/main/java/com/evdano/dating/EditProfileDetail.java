/*
 * Lets the signed-in user edit their profile and send it to the server. init reads the shared
 * MainService.myProfile into birth-date fields, and displayProfile fills the form. Listeners
 * gather a new avatar, school, sex and birthday through dialogs and child activities, whose
 * results come back in onActivityResult. Submitting checks the form, then postHandler runs doPost
 * on a worker thread and msgHandler reports the outcome on the UI thread. onCreate's call order
 * matters: views must exist before listeners are set, and listeners before displayProfile.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.ManInfo;
import com.evdano.service.MainService;
import com.evdano.utils.DateHttp;
import com.evdano.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileDetail extends Activity{
	private Dating myApp;
	/**
	 * Static and shared with MainService.myProfile rather than reloaded, so displayProfile shows
	 * whatever that field held when init ran.
	 */
	private static ManInfo myProfile = null;
	private DatePickerDialog my_datePickerDialog;
	private Button cancel,submit_profile;
	private RelativeLayout school_touch;
	private Calendar my_Calendar;
	private ProgressDialog proDialog;
	
	/**
	 * Local file path of a newly chosen avatar. It stays empty when no new image was picked, and
	 * doPost then attaches no file.
	 */
	private String avatarPath="";
	/**
	 * The birth date is kept with a 1-based month, for example March is 3. The date picker uses a
	 * 0-based month, so the value is converted on the way in and out of the dialog.
	 */
	private int my_year=0;
	private int my_month=0;
	private int my_day=0;
	/**
	 * 2 means no sex chosen yet, and submit refuses to post while it stays 2.
	 */
	private int sex = 2;
	private String school="";
	/**
	 * Name of a school the user typed in the school picker. It is forced to "" when absent, so
	 * doPost never puts a null parameter.
	 */
	private String newschool = "";
	/**
	 * Both flags gate submission. They are set either from existing profile data in displayProfile
	 * or from a new choice.
	 */
	private boolean birthday_set = false;
	private boolean avatar_set = false;
	// Activity result
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	private static final int CAMERA_WITH_DATA = 3;
	private static final int SCHOOL_PICKED_WITH_DATA = 4;
	
	private ImageView  headIcon;
	private RadioGroup radioGroup_sex;
	private RadioButton radio_male,radio_female;
	private TextView view_sex_text,photo_text,birthday;
	private EditText emotion_text,hobby_text,job_text,oftenPlace_text,userName_text,view_school;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.edit_profile_detail);
		myApp = (Dating) getApplication();
		// init touches no views, so it can run before findViewsById. setListener runs before
		// displayProfile, so checking a radio button there goes through the group listener and
		// sets sex.
		init();
		findViewsById();
		setListener();
		displayProfile();
	}
	private void findViewsById(){
		headIcon = (ImageView) findViewById(R.id.headIcon);
		photo_text = (TextView)findViewById(R.id.photo_text);
		userName_text = (EditText)findViewById(R.id.userName_text);
		view_school = (EditText)findViewById(R.id.school);
		school_touch = (RelativeLayout)findViewById(R.id.school_touch);
		view_sex_text = (TextView)findViewById(R.id.sex_text);
		radioGroup_sex = (RadioGroup)findViewById(R.id.radioGroup_sex);
		radio_male = (RadioButton)findViewById(R.id.radio_male);
		radio_female = (RadioButton)findViewById(R.id.radio_female);
		birthday = (TextView)findViewById(R.id.birthday);
		submit_profile = (Button)findViewById(R.id.submit_profile);
		cancel = (Button) findViewById(R.id.cancel);
		oftenPlace_text = (EditText) findViewById(R.id.oftenPlace_text);
		emotion_text = (EditText)findViewById(R.id.emotion_text);
		hobby_text = (EditText)findViewById(R.id.hobby_text);
		job_text = (EditText)findViewById(R.id.job_text);
	}
	private void init(){
		myProfile = MainService.myProfile;
		//初始化birthday
		if("".equals(myProfile.man.age)||myProfile.man.age==null) {
			my_Calendar = Calendar.getInstance(Locale.CHINA);
			my_year = my_Calendar.get(Calendar.YEAR)-20;
			my_month = 1;
			my_day = 1;
		}else{
			// Example: "1995-03-07" splits into 1995, 3 and 7. Integer.valueOf drops the leading
			// zero.
			String[] birth = myProfile.man.age.split("-");
			my_year = Integer.valueOf(birth[0]);
			my_month = Integer.valueOf(birth[1]);
			my_day = Integer.valueOf(birth[2]);
		}
		//初始化学校
		school = myProfile.school;
	}
	private void displayProfile(){
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		if("".equals(myProfile.man.age)||myProfile.man.age==null) {
		}else{
			birthday.setText(myProfile.man.age);
			birthday_set = true;
		}
		userName_text.setText(myProfile.man.userName);
		emotion_text.setText(myProfile.emotion);
		hobby_text.setText(myProfile.hobby);
		job_text.setText(myProfile.job);
		oftenPlace_text.setText(myProfile.oftenPlace);
		
		// "0" maps to the female radio button and "1" to the male one. Any other value leaves sex
		// unset and shows the radio group, so the user has to pick one.
		if(myProfile.man.sex.equals("0")){
			view_sex_text.setHint("师妹");
			radio_female.setChecked(true);
		}else if(myProfile.man.sex.equals("1")){
			radio_male.setChecked(true);
			view_sex_text.setHint("师兄");
		}else {
			radioGroup_sex.setVisibility(View.VISIBLE);
		}
		// The profile stores a school id, but the field shows the name. At submit time the name is
		// turned back into an id with getSchoolId.
		view_school.setText(myApp.getSchoolName(myProfile.school));

		// The loader may return a bitmap at once, or null with the callback filling the view
		// later. Either path marks the avatar as present.
		Bitmap bmImg = asyncImageLoader.loadDrawable(myProfile.man.userIcon, headIcon, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
					String imageUrl) {
				if (imageBitmap != null) {
					imageView.setImageBitmap(imageBitmap);
					avatar_set = true;
				}
			}
		});
		if(bmImg == null) {
			headIcon.setImageResource(R.drawable.default_icon);
		}else {
			avatar_set = true;
			headIcon.setImageBitmap(bmImg);
		}
	}
	private void setListener(){
		photo_text.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				doPickPhotoAction();
			}
		});
		headIcon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				doPickPhotoAction();
			}
		});
		school_touch.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EditProfileDetail.this, GetSchoolActivity.class);
				// The chosen school comes back in onActivityResult under SCHOOL_PICKED_WITH_DATA.
				startActivityForResult(intent, SCHOOL_PICKED_WITH_DATA);
			}
		});
		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				my_datePickerDialog = new DatePickerDialog(EditProfileDetail.this,
						myDateSetListener, 
						my_year, my_month-1, my_day);
				my_datePickerDialog.show();
			}
		});
		radioGroup_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked state is read from the two buttons rather than from checkedId.
				if(radio_male.isChecked()) sex = DateSetting.MALE;
				else if(radio_female.isChecked()) sex = DateSetting.FEMALE;
			}
		});
		submit_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The school id is taken again from the visible text on every submit, so a name
				// picked in the child activity is turned into its id here.
				school = myApp.getSchoolId(view_school.getText().toString());
				// The checks run in a fixed order (avatar, nickname, sex, birthday, school), and
				// only the first failing one shows a toast. The post starts only when all pass.
				if(!avatar_set){
					Toast.makeText(EditProfileDetail.this, "先上传头像，邂逅机会会大幅提升", Toast.LENGTH_SHORT).show();
				}else if(userName_text.getText().toString().equals("")){
					Toast.makeText(EditProfileDetail.this, "忘了输入昵称", Toast.LENGTH_SHORT).show();
				}else if(sex==2){
					Toast.makeText(EditProfileDetail.this, "你是师兄，还是师妹？", Toast.LENGTH_SHORT).show();
				}
				else if(birthday_set==false){
					Toast.makeText(EditProfileDetail.this, "忘了选择生日", Toast.LENGTH_SHORT).show();
				}
				else if(!"".equals(school)&&school!=null){
					// The dialog is cancelable and indeterminate. It is dismissed either in
					// postHandler on success or in msgHandler.
					proDialog = ProgressDialog.show(EditProfileDetail.this,  
							null, "正在保存，请稍后...", true, true);
					Thread t = new Thread(new postHandler());
					t.start();
				}else Toast.makeText(EditProfileDetail.this, "还没选择学校呢", Toast.LENGTH_SHORT).show();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				EditProfileDetail.this.finish();
			}
		});
	}
	/**
	 * Runs on a worker thread. doPost returns null for a network failure, or JSON whose "Reason"
	 * is the server's message and whose "ActionResult" tells whether the save succeeded.
	 */
	class postHandler implements Runnable {
		public void run() {
			boolean post_state = false;
			boolean isNetError = false;
			Message msg = new Message();
			Bundle b = new Bundle();// 存放数据
			JSONObject return_data = null;
			String reason = "网络不给力哦亲";
			return_data = doPost();
			if(return_data!=null){
				try {
					// If "Reason" is read but "ActionResult" is missing, post_state stays false
					// and that reason is shown as the failure message.
					reason = return_data.getString("Reason");
					post_state = return_data.getBoolean("ActionResult");
				} catch (JSONException e) {Log.d(this.toString(),"json exception");}
			}else isNetError = true;
			if(post_state){
				// On success the application-wide birth date is updated from the values just sent,
				// so other screens see the new date without reloading.
				myApp.myInfo.birth_year = my_year;
				myApp.myInfo.birth_month = my_month;
				myApp.myInfo.birth_day = my_day;
				Log.e("getApplication()).getUid()7=",String.valueOf(myApp.myInfo.getUid()));
				b.putBoolean("isNetError",isNetError);
				b.putString("msgContent", "修改成功");
				msg.setData(b);
				// The message goes through msgHandler, so the toast is shown on the UI thread
				// rather than from this worker thread.
				msgHandler.sendMessage(msg);
				proDialog.dismiss();

				Intent intent=new Intent();
				// Broadcast so any registered receiver can refresh the user's information after
				// the save.
				intent.setAction("com.android.flypigeon.updateMyInformation");
				EditProfileDetail.this.sendBroadcast(intent);

				b = new Bundle();
				b.putString("setTab", "MyProfile");
				Intent mIntent = new Intent();
				mIntent.setClass(EditProfileDetail.this, DatingActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing DatingActivity to the top, and the
				// "setTab" extra asks it to show the MyProfile tab.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.putExtras(b);
				startActivity(mIntent);
				EditProfileDetail.this.finish();
			}else{
				b.putBoolean("isNetError",isNetError);
				b.putString("msgContent", reason);
				msg.setData(b);
				msgHandler.sendMessage(msg);
			}
		}
	};  
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			my_year = year;
			// Example: picking March gives monthOfYear 2, which is stored as 3.
			my_month = monthOfYear+1;
			my_day = dayOfMonth;
			birthday_set = true;
			loadDate();
		}
	};
	private void loadDate() {
		// Shown zero-padded, for example 1995-03-07. doPost sends the date unpadded, as 1995-3-7.
		birthday.setText(new StringBuffer().append(my_year).append("-")
				.append(FormatString(my_month)).append("-")
				.append(FormatString(my_day)));
	}
	/**
	 * Pads single-digit numbers to two characters: 7 becomes "07", while 12 stays "12".
	 */
	private String FormatString(int x) {
		String s = Integer.toString(x);
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	private void doPickPhotoAction() {
		Log.d("doPickPhotoAction", "start");
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices = new String[2];
		choices[0] = "拍照"; // 拍照
		choices[1] = "从相册中选择"; // 从相册中选择
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1, choices);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("选择头像");
		// Item 0 takes a photo and item 1 opens the gallery. The camera path needs mounted
		// external storage because saveAvatar writes the bitmap there.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0: {
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						doTakePhoto();
					} else {
						Toast.makeText(EditProfileDetail.this, "没有SD卡", Toast.LENGTH_LONG).show();
					}
					break;
				}
				case 1:
					doPickPhotoFromGallery();
					break;
				}
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	protected void doTakePhoto() {
		try {
			 // Asks for a square 300 by 300 crop with the image returned inline. onActivityResult
			 // then reads the bitmap from the "data" extra.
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
			Toast.makeText(this, "无法找到照相机", Toast.LENGTH_LONG).show();
		}
	}
	protected void doPickPhotoFromGallery() {
		try {
			Log.d("doPickPhotoFromGallery", "doPickPhotoFromGallery");
			// Uses the same crop extras as the camera. The result may come back as a content URI
			// or as an inline bitmap, and onActivityResult handles both.
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			Log.e("getApplication()).getUid()3=",String.valueOf(myApp.myInfo.getUid()));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(EditProfileDetail.this, "无法找到相册", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		Log.d("onActivityResult", "onActivityResult");
		Log.e("getApplication()).getUid()4=",String.valueOf(myApp.myInfo.getUid()));
		// A cancelled or failed child activity changes nothing. Any earlier avatar path, school
		// and flags are kept.
		if (resultCode != RESULT_OK) {
			Log.d("onActivityResult", "resultCode != RESULT_OK");
		} else {
			Bitmap img;
			switch (requestCode) {
				case PHOTO_PICKED_WITH_DATA: {
						try {
							Uri uri;
							Log.i("PHOTO_PICKED_WITH_DATA", "0");
							uri = data.getData();
							if (uri != null) {
								Log.i("PHOTO_PICKED_WITH_DATA", "Selected image: " + uri.toString());
							} else {
								Log.i("PHOTO_PICKED_WITH_DATA", "uri == null");
								// With no URI, the cropped bitmap is expected inline. It is saved
								// to a file so doPost has a path to upload, and this break leaves
								// the whole switch case.
								img = (Bitmap) data.getExtras().get("data");
								headIcon.setImageBitmap(img);
								avatarPath = saveAvatar(img);
								// OR keeps a previously loaded avatar counted as present even when
								// saving the new one fails and returns "".
								avatar_set = avatar_set || !"".equals(avatarPath);
								break;
							}
							headIcon.setImageURI(uri);
							Log.i("PHOTO_PICKED_WITH_DATA", "1");
							String[] proj = { MediaStore.Images.Media.DATA };
							Log.i("PHOTO_PICKED_WITH_DATA", "2");
							// Resolves the content URI to a file path through the MediaStore DATA
							// column, because the upload needs a file path rather than a URI.
							Cursor cursor = managedQuery(uri, proj, null, null, null);
							Log.i("PHOTO_PICKED_WITH_DATA", "3");
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							Log.i("PHOTO_PICKED_WITH_DATA", "4");
							cursor.moveToFirst();
							Log.i("PHOTO_PICKED_WITH_DATA", "5");
							avatarPath = cursor.getString(column_index);
							Log.d("PHOTO_PICKED_WITH_DATA", "column_index =" + column_index);
							Log.d("PHOTO_PICKED_WITH_DATA", "avatarPath =" + avatarPath);
							Log.d("PHOTO_PICKED_WITH_DATA", "uri.getPath() =" + uri.getPath());
							avatar_set = true;
						} catch (Exception e) {
							Log.e("", e.toString());
							// Any failure while reading the picked image lands here. The toast
							// reports it, and avatar_set is not set by this branch.
							Toast.makeText(this, "无法读取这张图片", Toast.LENGTH_SHORT).show();
						}
						break;
					}
				case CAMERA_WITH_DATA: {
						img = (Bitmap) data.getExtras().get("data");
						headIcon.setImageBitmap(img);
						avatarPath = saveAvatar(img);
						avatar_set = avatar_set || !"".equals(avatarPath);
						break;
					}
					case SCHOOL_PICKED_WITH_DATA: {
							// GetSchoolActivity returns the school name and an optional new-school
							// string in its extras.
							Bundle bundle = data.getExtras();
							String schoolname = bundle.getString("school");
							newschool = bundle.getString("newschool");
							if(newschool==null){
								newschool = "";
							}
							view_school.setText(schoolname);
							break;
						}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Compresses the bitmap to JPEG at quality 60 and writes it into a "Dating" folder on external
	 * storage. The file name is built from DateSetting.BaseUid and the user's uid, so each save
	 * replaces the last one. Returns "" when an I/O error occurs.
	 */
	private String saveAvatar(Bitmap img){
		String file_path = "";
		try {
			/* get the byte array of the picture */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			byte[] photoBytes = baos.toByteArray();
			String dir_path = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator;
			File aFile=new File(dir_path);
			if(!aFile.exists()) aFile.mkdirs();
			file_path = dir_path+"avatar_"+(DateSetting.BaseUid+myApp.myInfo.getUid())+".jpg";
			aFile=new File(file_path);
			// Deleting first means a fresh file is always created rather than appended to.
			if (aFile.exists()) aFile.delete();
			aFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(aFile);
			/* write the JPEG bytes to the filesystem */
			try {
				fos.write(photoBytes);
			} finally {
				fos.close();
			}
			Log.d("info", "onPictureTaken - wrote bytes: " + photoBytes.length);
		} catch (FileNotFoundException e) {Log.e("saveAvatar",e.toString()); file_path = "";
		} catch (IOException e) {Log.e("saveAvatar",e.toString()); file_path = "";}
		return file_path;
	}
	/**
	 * Called only from postHandler's worker thread. It builds a multipart request from the form
	 * and the session, and the result is null on network failure, as postHandler expects.
	 */
	public JSONObject doPost(){
		DateHttp myHttp = new DateHttp();
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("sessionid", myApp.myInfo.getSessionId());
		parmas.put("dopost","modify");
		parmas.put("act", "modify");
		parmas.put("uid",String.valueOf(myApp.myInfo.getUid()));
		parmas.put("user_name", userName_text.getText().toString());//数据类型 String
		parmas.put("schoolid", school);
		parmas.put("newschool", newschool);
		parmas.put("sex", String.valueOf(sex));//数据类型 Int
		// Month and day are not padded here, so 7 March 1995 is sent as 1995-3-7.
		parmas.put("birthday", my_year+"-"+my_month+"-"+my_day);
		parmas.put("emotion", emotion_text.getText().toString()); //数据类型 String
		parmas.put("hobby", hobby_text.getText().toString());//数据类型 String
		parmas.put("job", job_text.getText().toString()); //数据类型 String
		parmas.put("oftenplace", oftenPlace_text.getText().toString());//数据类型 String
		Map<String, String> files = new HashMap<String, String>();
		// The avatar file field is included only when a new image was saved or resolved to a path.
		// Otherwise the server receives text fields only.
		if(avatarPath!=null&&!avatarPath.equals("")) files.put("avatar_img", avatarPath); //图片文件域
        return myHttp.multiPost("https://www.dating-app.example/dating/2_2_0/edit_profile.php", parmas,files);
	}
	@Override  
    public void onResume() {  
        Log.w("", "Activity1.OnResume()");  
        super.onResume();  
        // StatService is told of each resume and pause so that page-visit statistics are recorded.
        StatService.onResume(this);
    }
	@Override  
    public void onPause() {  
        Log.w("", "Activity1.onPause()");  
        super.onPause();  
        StatService.onPause(this);
    }
	/**
	 * Created as a field while the activity is being built, so it posts to the main thread. This
	 * lets it show toasts and dismiss the dialog for postHandler.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgContent = msg.getData().getString("msgContent");
			boolean isNetError = msg.getData().getBoolean("isNetError");
			if(proDialog!=null) proDialog.dismiss();
			// A network error always shows the generic message, whatever msgContent holds.
			if(isNetError){
				Toast.makeText(EditProfileDetail.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
			}else Toast.makeText(EditProfileDetail.this,msgContent, Toast.LENGTH_SHORT).show();
		}
	};
}
