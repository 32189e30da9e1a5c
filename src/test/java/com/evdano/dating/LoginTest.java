/*
 * Checks the welcome screen and LoginActivity under Robolectric against TestServer. It covers the
 * hot-people grid and its buttons, and a login that stores the account and the server's saved
 * password and opens DatingActivity. It also covers the refusals for empty fields and for a wrong
 * password.
 */
package com.evdano.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Welcome and LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Test
	public void welcomeShowsHotPeopleAndOpensLoginAndRegister() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		GridView grid = (GridView) welcome.findViewById(R.id.faceGrid);
		TestServer.waitFor(() -> grid.getAdapter() != null);
		// The grid gets one cell per hot person; three are expected.
		assertEquals(3, grid.getAdapter().getCount());
		// the grid's cells were made before their pictures came: each shows once its picture is in
		TestServer.waitFor(() -> grid.getChildCount() == 3
				&& grid.getChildAt(1).findViewById(R.id.item_container).getVisibility() == View.VISIBLE);
		// A visible cell must also hold its loaded picture.
		assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.img_hot)).getDrawable());

		welcome.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		welcome.findViewById(R.id.btn_register).performClick();
		assertEquals(RegActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	private LoginActivity login(String account, String pwd) {
		// Fills both fields and presses login; empty-field toasts appear at once, as the next test
		// checks right after the click, while server replies must be awaited.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account_edit_text)).setText(account);
		((EditText) login.findViewById(R.id.pssword_edit_text)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void loginSavesTheTokenAndOpensDatingActivity() throws Exception {
		String account = TestServer.newAccount();
		JSONObject reg = TestServer.register(account, "secret1", "小明");

		LoginActivity login = login(account, "secret1");
		Intent next = TestServer.nextStarted(login);

		assertEquals(DatingActivity.class.getName(), next.getComponent().getClassName());
		// The uid that registration returned must become the app's user.
		assertEquals(reg.getInt("uid"), ((Dating) login.getApplication()).myInfo.getUid());
		assertTrue(((Dating) login.getApplication()).myInfo.getLoginState());
		android.content.SharedPreferences share = login.getSharedPreferences("MAP_SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		assertEquals(account, share.getString("MAP_LOGIN_ACCOUNT", ""));
		// The stored password is the savepwd value the server returned at registration.
		assertEquals(reg.getString("savepwd"), share.getString("MAP_LOGIN_PASSWORD", ""));
	}

	@Test
	public void loginTellsEmptyFieldsAndWrongPassword() throws Exception {
		login("", "secret1");
		assertEquals("请输入邮箱地址", ShadowToast.getTextOfLatestToast());
		// Any account text passes the empty check here, so only the missing password is reported.
		login("a@b.cn", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		String account = TestServer.newAccount();
		TestServer.register(account, "secret1", "小明");
		LoginActivity login = login(account, "wrong-one");
		// A wrong password is reported only once the server answers, so the toast is awaited; no
		// activity starts and no password is saved.
		TestServer.waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals("", login.getSharedPreferences("MAP_SHARE_LOGIN_TAG", Context.MODE_PRIVATE).getString("MAP_LOGIN_PASSWORD", ""));
	}
}
