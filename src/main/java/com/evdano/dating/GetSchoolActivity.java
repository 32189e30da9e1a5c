package com.evdano.dating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.domian.SchoolInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择学校：返回学校名称school，学校不在列表中时返回"其他"和填写的newschool
 */
public class GetSchoolActivity extends Activity {

	private Dating myApp;
	private AutoCompleteTextView view_school;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (Dating) getApplication();
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		showSchoolPage();
	}

	private void showSchoolPage() {
		setContentView(R.layout.getschoolpage);
		view_school = (AutoCompleteTextView) findViewById(R.id.school);
		if (myApp.schoolList == null)
			myApp.loadSchoolList();
		List<String> names = new ArrayList<String>();
		for (SchoolInfo school : myApp.schoolList)
			names.add(school.name);
		view_school.setAdapter(new ArrayAdapter<String>(this, R.layout.autotext_list_item, names));
		findViewById(R.id.addschool).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String school = view_school.getText().toString();
				if (myApp.haveSchool(school)) {
					for (SchoolInfo info : myApp.schoolList)
						if (info.name.startsWith(school)) {
							returnSchool(info.name, "");
							break;
						}
				} else {
					Toast.makeText(GetSchoolActivity.this, "没有找到这个学校", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.getnewschool).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNewSchoolPage();
			}
		});
	}

	private void showNewSchoolPage() {
		setContentView(R.layout.getschoolnew);
		final EditText view_newschool = (EditText) findViewById(R.id.newschool);
		((Button) findViewById(R.id.continue_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newschool = view_newschool.getText().toString();
				if ("".equals(newschool)) {
					Toast.makeText(GetSchoolActivity.this, "请输入学校名称", Toast.LENGTH_SHORT).show();
				} else {
					returnSchool("其他", newschool);
				}
			}
		});
	}

	private void returnSchool(String school, String newschool) {
		Intent data = new Intent();
		data.putExtra("school", school);
		data.putExtra("newschool", newschool);
		setResult(RESULT_OK, data);
		finish();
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
