/*
 * Robolectric tests walk through sign-up against TestServer. RegActivity validates the account and
 * passwords and checks the server for a taken address. EditProfile asks for each field in turn,
 * with GetSchoolActivity picking the school. EditProfileAvatar registers the user with the camera
 * photo and opens DatingActivity. Each screen passes what it collected to the next as intent
 * extras, so tests start a screen from the intent the one before produced, or from an equivalent
 * one built by hand. Then they read toasts, result intents and the registered user back from the
 * server.
 */
package com.evdano.dating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evdano.utils.DateHttp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registration: RegActivity, EditProfile, GetSchoolActivity and EditProfileAvatar. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Builds a fresh RegActivity for every attempt, so one attempt's fields and toasts do not
	 * carry into the next.
	 */
	private RegActivity signUp(String account, String pwd, String repeat) {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(reg, R.id.account_text, account);
		type(reg, R.id.pssword_edit_text, pwd);
		type(reg, R.id.reppssword_edit_text, repeat);
		reg.findViewById(R.id.signup_next).performClick();
		return reg;
	}

	@Test
	public void regActivityChecksTheAccountThenOpensEditProfile() throws Exception {
		Dating app = (Dating) RuntimeEnvironment.getApplication();
		// The application loads schoolList asynchronously, and the test waits for it before using
		// any registration screen.
		TestServer.waitFor(() -> app.schoolList != null);
		RegActivity tip = signUp("not-an-email", "secret1", "secret1");
		assertEquals("用常用邮箱注册，密码至少6位", ((TextView) tip.findViewById(R.id.registerTip)).getText().toString());
		assertEquals("请输入有效的邮箱", ShadowToast.getTextOfLatestToast());
		// A 5-character password is one short of the 6-character minimum.
		signUp("new@test.cn", "12345", "12345");
		assertEquals("请输入至少6位密码", ShadowToast.getTextOfLatestToast());
		signUp("new@test.cn", "secret1", "secret2");
		assertEquals("前后密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());

		String taken = TestServer.newAccount();
		TestServer.register(taken, "secret1", "小明");
		RegActivity reg = signUp(taken, "secret1", "secret1");
		// The taken-address check needs a server round trip, so the toast is awaited. No next
		// activity may start.
		TestServer.waitFor(() -> "该邮箱已经注册过了".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reg).getNextStartedActivity());

		String account = TestServer.newAccount();
		Intent next = TestServer.nextStarted(signUp(account, "secret1", "secret1"));
		assertEquals(EditProfile.class.getName(), next.getComponent().getClassName());
		assertEquals(account, next.getStringExtra("account"));
		assertEquals("secret1", next.getStringExtra("password"));
	}

	private static Intent profileIntent(String account) {
		return new Intent(RuntimeEnvironment.getApplication(), EditProfile.class)
				.putExtra("account", account).putExtra("password", "secret1");
	}

	private static String next(EditProfile profile) {
		profile.findViewById(R.id.signup_next).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void editProfileAsksForEachFieldAndTakesThePickedSchool() throws Exception {
		Dating app = (Dating) RuntimeEnvironment.getApplication();
		// The list must be loaded and non-empty for the picker to match "中山" below.
		TestServer.waitFor(() -> app.schoolList != null && !app.schoolList.isEmpty());
		EditProfile profile = Robolectric.buildActivity(EditProfile.class, profileIntent("a@test.cn")).setup().get();

		assertEquals("忘了输入昵称", next(profile));
		type(profile, R.id.userName_text, "小红");
		assertEquals("忘了选择生日", next(profile));
		profile.findViewById(R.id.birthday_layout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May, which arrives as my_month 5.
		date.updateDate(2001, 4, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date-set callback posted to the main looper before the next click checks the
		// birthday.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("你是师兄，还是师妹？", next(profile));
		profile.findViewById(R.id.radio_female).performClick();
		assertEquals("还没选择学校呢", next(profile));

		// the school picker: a listed school, an unknown one, then a new one
		profile.findViewById(R.id.school).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(profile).getNextStartedActivityForResult();
		// startActivityForResult also records the intent as started. Taking it here leaves the
		// signup intent read later as the next one.
		shadowOf(profile).getNextStartedActivity();
		GetSchoolActivity picker = Robolectric.buildActivity(GetSchoolActivity.class, forResult.intent).setup().get();
		type(picker, R.id.school, "火星大学");
		// A name matching no listed school is refused. The partial "中山" below matches "中山大学" and
		// returns it.
		picker.findViewById(R.id.addschool).performClick();
		assertEquals("没有找到这个学校", ShadowToast.getTextOfLatestToast());
		type(picker, R.id.school, "中山");
		picker.findViewById(R.id.addschool).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("中山大学", shadowOf(picker).getResultIntent().getStringExtra("school"));

		// A second picker from the same request takes the new-school path, and its result is fed
		// back to the profile.
		picker = Robolectric.buildActivity(GetSchoolActivity.class, forResult.intent).setup().get();
		picker.findViewById(R.id.getnewschool).performClick();
		type(picker, R.id.newschool, "火星大学");
		picker.findViewById(R.id.continue_btn).performClick();
		shadowOf(profile).receiveResult(forResult.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("其他", ((EditText) profile.findViewById(R.id.school)).getText().toString());

		profile.findViewById(R.id.signup_next).performClick();
		Bundle extras = shadowOf(profile).getNextStartedActivity().getExtras();
		assertEquals("小红", extras.getString("user_name"));
		assertEquals("0", extras.getString("schoolid"));
		assertEquals("火星大学", extras.getString("newschool"));
		// The female radio button is sent as sex 0.
		assertEquals(0, extras.getInt("sex"));
		assertEquals(2001, extras.getInt("my_year"));
		assertEquals(5, extras.getInt("my_month"));
		assertEquals(9, extras.getInt("my_day"));
	}

	@Test
	public void editProfileAvatarRegistersWithTheCameraPhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String account = TestServer.newAccount();
		// The extras stand for what EditProfile passes on: a listed school id and no new school
		// name.
		Intent intent = profileIntent(account).setClass(RuntimeEnvironment.getApplication(), EditProfileAvatar.class)
				.putExtra("user_name", "小红").putExtra("schoolid", "5").putExtra("newschool", "")
				.putExtra("sex", 0).putExtra("my_year", 2001).putExtra("my_month", 5).putExtra("my_day", 9);
		EditProfileAvatar avatar = Robolectric.buildActivity(EditProfileAvatar.class, intent).setup().get();

		avatar.findViewById(R.id.signup_finish).performClick();
		assertEquals("先上传头像，邂逅机会大幅提升", ShadowToast.getTextOfLatestToast());

		avatar.findViewById(R.id.photo_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(avatar).getNextStartedActivityForResult();
		// Drains the copy of the camera intent from the started-activity queue, so nextStarted
		// below returns the activity opened after registering.
		shadowOf(avatar).getNextStartedActivity();
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(avatar).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		avatar.findViewById(R.id.signup_finish).performClick();
		Intent next = TestServer.nextStarted(avatar);
		assertEquals(DatingActivity.class.getName(), next.getComponent().getClassName());

		Dating app = (Dating) avatar.getApplication();
		assertEquals(account, avatar.getSharedPreferences("MAP_SHARE_LOGIN_TAG", Context.MODE_PRIVATE).getString("MAP_LOGIN_ACCOUNT", ""));
		Map<String, String> p = new HashMap<String, String>();
		p.put("act", "me");
		p.put("uid", String.valueOf(app.myInfo.getUid()));
		p.put("sessionid", app.myInfo.getSessionId());
		// Asks the server directly for the new user's record, using the session the app stored
		// after registering.
		JSONObject me = new DateHttp().simplePost("https://www.server.example/dating/2_2_0/manservice.php", p)
				.getJSONArray("msg").getJSONObject(0);
		assertEquals("小红", me.getString("user_name"));
		// The birthday is stored without zero padding.
		assertEquals("2001-5-9", me.getString("birthday"));
		// The avatar image the app saved locally must match byte for byte the image the server
		// serves from avatar_img.
		File saved = new File(Environment.getExternalStorageDirectory(), "Dating/avatar_10000000.jpg");
		try (InputStream served = (InputStream) new URL(me.getString("avatar_img")).getContent()) {
			assertArrayEquals(Files.readAllBytes(saved.toPath()), served.readAllBytes());
		}
	}
}
