/*
 * Collects the basic sign-up profile (nickname, birthday, sex and school) and passes it, with the
 * account and password it was launched with, to EditProfileAvatar in one bundle. onCreate reads
 * the account and password from the launching intent, finds the views and wires the listeners. The
 * date picker and the school-picker result fill in fields, and the next button checks them in a
 * fixed order, showing a toast for the first missing item. Resume and pause are reported to
 * StatService.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.utils.Log;

import java.util.Calendar;
import java.util.Locale;

public class EditProfile extends Activity {
	/**
	 * newschool stays empty unless the school picker returns a value.
	 */
	private String account = "", user_name = "", school = "", newschool = "",
			password = "";
	/**
	 * 2 marks sex as not yet chosen. The next button refuses to continue while sex is 2, and only
	 * the radio listener changes it.
	 */
	private int sex = 2;
	private Dating myApp;

	private TextView birthday;
	private RadioButton radio_male, radio_female;
	private RadioGroup radioGroup_sex;
	private Button signup_next, back_btn;
	private EditText userName_text, view_school;
	private RelativeLayout birthday_layout;

	private boolean birthday_set = false;
	private DatePickerDialog my_datePickerDialog;
	/**
	 * my_month is kept 1-based. The picker receives my_month - 1, and onDateSet adds 1 back.
	 */
	private int my_year, my_month, my_day;
	private Calendar my_Calendar;
	private static final int SCHOOL_PICKED_WITH_DATA = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.edit_profile);
		myApp = (Dating) getApplication();
		my_Calendar = Calendar.getInstance(Locale.CHINA);
		// The picker first shows January 1 of the year twenty years before the current one.
		// birthday_set stays false until the user confirms a date.
		my_year = my_Calendar.get(Calendar.YEAR) - 20;
		my_month = 1;
		my_day = 1;
		// init runs first. It needs the launching intent to carry extras, because getExtras is
		// used without a null check.
		init();
		findBaseViewsById();
		initBaseViews();
		setBaseListener();
	}

	private void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		account = bundle.getString("account");
		password = bundle.getString("password");
	}

	private void findBaseViewsById() {
		userName_text = (EditText) findViewById(R.id.userName_text);
		view_school = (EditText) findViewById(R.id.school);
		radioGroup_sex = (RadioGroup) findViewById(R.id.radioGroup_sex);
		radio_male = (RadioButton) findViewById(R.id.radio_male);
		radio_female = (RadioButton) findViewById(R.id.radio_female);
		birthday = (TextView) findViewById(R.id.birthday);
		birthday_layout = (RelativeLayout) findViewById(R.id.birthday_layout);
		signup_next = (Button) findViewById(R.id.signup_next);
		back_btn = (Button) findViewById(R.id.back_btn);
	}

	private void initBaseViews() {
	}

	private void setBaseListener() {
		birthday_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				// Opens at the last confirmed date, because onDateSet stores the chosen values
				// back into these fields.
				my_datePickerDialog = new DatePickerDialog(EditProfile.this,
						myDateSetListener, my_year, my_month - 1, my_day);
				my_datePickerDialog.show();
			}
		});
		radioGroup_sex
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Sets sex from whichever button is checked. If neither is checked, sex
						// keeps its previous value.
						if (radio_male.isChecked()) {
							sex = DateSetting.MALE;
						} else if (radio_female.isChecked()) {
							sex = DateSetting.FEMALE;
						}
					}
				});

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		signup_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Looks up the id for the typed school name through myApp. A null or empty id
				// counts as no school, and that check comes last.
				school = myApp.getSchoolId(view_school.getText().toString());
				// The checks run in the order nickname, birthday, sex, school, so only the first
				// missing item is reported.
				if (userName_text.getText().toString().equals("")) {
					Toast.makeText(EditProfile.this, "忘了输入昵称",
							Toast.LENGTH_SHORT).show();
				} else if (birthday_set == false) {
					Toast.makeText(EditProfile.this, "忘了选择生日",
							Toast.LENGTH_SHORT).show();
				} else if (sex == 2) {
					Toast.makeText(EditProfile.this, "你是师兄，还是师妹？",
							Toast.LENGTH_SHORT).show();
				} else if (school == null || "".equals(school)) {
					Toast.makeText(EditProfile.this, "还没选择学校呢",
							Toast.LENGTH_SHORT).show();
				} else {
					user_name = userName_text.getText().toString();
					Intent intent = new Intent();
					intent.setClass(EditProfile.this,
							EditProfileAvatar.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putString("account", account);
					bundle.putString("password", password);
					bundle.putString("user_name", user_name);
					// The school goes by id under schoolid, with the picker's newschool text
					// alongside it.
					bundle.putString("schoolid", school);
					bundle.putString("newschool", newschool);
					bundle.putInt("sex", sex);
					// The birthday travels as three ints, with a 1-based month.
					bundle.putInt("my_year", my_year);
					bundle.putInt("my_month", my_month);
					bundle.putInt("my_day", my_day);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Opening the picker on focus as well as on click reaches it even when the field gains
		// focus without a click.
		view_school.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					Intent intent = new Intent();
					intent.setClass(EditProfile.this,
							GetSchoolActivity.class);
					startActivityForResult(intent, SCHOOL_PICKED_WITH_DATA);
				}
			}
		});

		view_school.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				Intent intent = new Intent();
				intent.setClass(EditProfile.this,
						GetSchoolActivity.class);
				startActivityForResult(intent, SCHOOL_PICKED_WITH_DATA);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult", "onActivityResult");
		// A cancelled or failed result leaves every field unchanged.
		if (resultCode != RESULT_OK) {// 此处的RESULT_OK是系统自定义得一个常量
			Log.d("onActivityResult", "resultCode != RESULT_OK");
			return;
		} else {
			switch (requestCode) { // 表示请求类型.
			case SCHOOL_PICKED_WITH_DATA:
				// The result must carry extras. The school name is shown in the field and turned
				// into an id only when next is pressed. A missing newschool becomes an empty
				// string.
				String schoolname = data.getExtras().getString("school");
				newschool = data.getExtras().getString("newschool");
				if (newschool == null)
					newschool = "";
				view_school.setText(schoolname);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			my_year = year;
			// DatePicker months are 0-based, so March arrives as 2 and is stored as 3.
			my_month = monthOfYear + 1;
			my_day = dayOfMonth;
			birthday_set = true;
			loadDate();
		}
	};

	private void loadDate() {
		birthday.setText(new StringBuffer().append(my_year).append("-")
				.append(FormatString(my_month)).append("-")
				.append(FormatString(my_day)));
	}

	/**
	 * Pads one-digit values with a leading zero, so 3 becomes "03" and 12 stays "12". loadDate
	 * uses it for the month and the day.
	 */
	private String FormatString(int x) {
		String s = Integer.toString(x);
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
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
}
