package com.evdano.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	private static void saveLogin(String account, String savepwd) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MAP_SHARE_LOGIN_TAG", Context.MODE_PRIVATE)
				.edit().putString("MAP_LOGIN_ACCOUNT", account).putString("MAP_LOGIN_PASSWORD", savepwd).commit();
	}

	@Test
	public void withoutSavedLoginOpensWelcome() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(Welcome.class, next).setup();
	}

	@Test
	public void savedLoginLogsInAndOpensDatingActivity() throws Exception {
		String account = TestServer.newAccount();
		JSONObject reg = TestServer.register(account, "secret1", "小明");
		saveLogin(account, reg.getString("savepwd"));

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = TestServer.nextStarted(splash);

		assertEquals(DatingActivity.class.getName(), next.getComponent().getClassName());
		Dating app = (Dating) splash.getApplication();
		assertTrue(app.myInfo.getLoginState());
		assertEquals(reg.getInt("uid"), app.myInfo.getUid());
		assertTrue("back must not return to the splash", splash.isFinishing());
	}

	@Test
	public void refusedSavedLoginFallsBackToWelcome() throws Exception {
		String account = TestServer.newAccount();
		TestServer.register(account, "secret1", "小红");
		saveLogin(account, "not-the-token");

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = TestServer.nextStarted(splash);

		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
	}
}
