/*
 * Robolectric tests drive DatingActivity, BroadcastTab and CommentActivity against the local
 * TestServer, which server() starts once for the class. startMain hands the activity a MainService
 * binder before it is created, and tab() pulls the Intent each tab spec launches so tests can
 * check it or build that activity directly. Tests change counts in app.myInfo or data on the
 * server, send the app's own broadcast actions to make the UI reload, and poll with
 * TestServer.waitFor because the network work finishes off the test thread. The update test
 * rewrites the served version.json and restores the old bytes in finally, so later tests see the
 * usual file.
 */
package com.evdano.dating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.evdano.service.MainService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** DatingActivity's tabs, badge, logout and update; BroadcastTab and CommentActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostWithIndicators.class)
public class MainTabsTest {

	/**
	 * Runs once before any test here, so every test talks to the same running TestServer.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	/** Starts DatingActivity as the app does, with MainService created and bound as a phone does. */
	static DatingActivity startMain(Dating app) {
		// The service is created first so onBind can return its binder. Registering that binder
		// for the MainService intent lets the activity's bindService connect in the test. It must
		// happen before buildActivity, whose setup() runs the activity's creation.
		MainService service = Robolectric.buildService(MainService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
				new ComponentName(app, MainService.class), service.onBind(null));
		return Robolectric.buildActivity(DatingActivity.class).setup().get();
	}

	static Intent tab(TabHost host, String tag) {
		// Looks up the tab spec by its tag and returns the Intent that tab launches.
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
	}

	@Test
	public void datingActivityShowsTabsAndBadgeAndLogsOut() throws Exception {
		Dating app = TestServer.loggedIn("我");
		// Set before startMain so the badge already shows 3 when the tabs are built.
		app.myInfo.setNewPmCount(3);
		DatingActivity main = startMain(app);
		TabHost host = main.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		assertEquals(BroadcastTab.class.getName(), tab(host, "BroadcastTab").getComponent().getClassName());
		assertEquals(Neighbor.class.getName(), tab(host, "Neighbor").getComponent().getClassName());
		assertEquals(ChatRoom.class.getName(), tab(host, "Chat").getComponent().getClassName());
		assertEquals(MyProfile.class.getName(), tab(host, "MyProfile").getComponent().getClassName());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Child 2 of the tab widget is the tab whose badge shows the private-message count set
		// above.
		TextView badge = (TextView) host.getTabWidget().getChildAt(2).findViewById(R.id.newmsg_icon);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		app.myInfo.setNewPmCount(0);
		// Zeroing the count alone leaves the badge as it is; this broadcast is what makes the
		// activity re-read it. The badge then hides asynchronously, so the test polls.
		app.sendBroadcast(new Intent("com.android.flypigeon.hasMsgUpdated"));
		TestServer.waitFor(() -> badge.getVisibility() == View.GONE);

		// Menu item id 1 is the one the assertions below show logs out: it opens Welcome, clears
		// the login state, sets cancelService and blanks the stored password.
		main.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(Welcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.myInfo.getLoginState());
		assertTrue(app.cancelService);
		// The default "x" tells a password stored as "" apart from a missing key.
		assertEquals("", app.getSharedPreferences("MAP_SHARE_LOGIN_TAG", Context.MODE_PRIVATE).getString("MAP_LOGIN_PASSWORD", "x"));
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		// Files under this folder are what the test server serves below /dating/customer.
		Path customer = TestServer.FOLDER.resolve("customer");
		byte[] oldVersion = Files.readAllBytes(customer.resolve("version.json"));
		byte[] apk = "a newer app".getBytes(StandardCharsets.UTF_8);
		Files.write(customer.resolve("dating_new.apk"), apk);
		// Replaces the version list with one entry whose download path points back at the local
		// server, on the port taken from http.proxyPort, so the download fetches the apk bytes
		// written just above.
		Files.write(customer.resolve("version.json"), ("[{\"verCode\":\"23\",\"verName\":\"2.3.0\",\"downAppPath\":\"http://localhost:"
				+ System.getProperty("http.proxyPort") + "/dating/customer/dating_new.apk\",\"appName\":\"dating_new.apk\","
				+ "\"description\":\"修正了一些问题\"}]").getBytes(StandardCharsets.UTF_8));
		try {
			DatingActivity main = startMain(TestServer.loggedIn("我"));
			// The update check runs after start-up, so the dialog is awaited rather than expected
			// at once.
			TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修正了一些问题", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Drains the main looper so the toast posted by the click is shown before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("后台下载中，请稍后...", ShadowToast.getTextOfLatestToast());

			// The install intent comes only once the download has finished. It must be a
			// package-archive VIEW of the file saved in external storage.
			Intent install = TestServer.nextStarted(main);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File file = new File(Environment.getExternalStorageDirectory(), "dating_new.apk");
			assertEquals(file.getPath(), install.getData().getPath());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		} finally {
			// Restores the usual version file even when an assertion fails, so later tests are not
			// offered this update.
			Files.write(customer.resolve("version.json"), oldVersion);
		}
	}

	@Test
	public void commentTabListsCommentsToMeAndMarksThemRead() throws Exception {
		Dating app = TestServer.loggedIn("发帖人");
		JSONObject fan = TestServer.register(TestServer.newAccount(), "secret1", "粉丝");
		// Posts a broadcast as the app user and keeps its id, so the fan's comments below reply to
		// it.
		int fid = TestServer.broadcast(new JSONObject().put("uid", app.myInfo.getUid()).put("sessionid", app.myInfo.getSessionId()), app, "我的广播");
		for (String text : new String[] { "赞", "顶" })
			TestServer.post("comment.php", "dopost", "add", "uid", fan.getInt("uid"), "sessionid", fan.getString("sessionid"),
					"msgContent", text, "re_uid", app.myInfo.getUid(), "re_name", "", "re_cid", 0, "broad_id", fid);
		// Two comments were added, and the badge is expected to show this count.
		app.myInfo.setNewCommentCount(2);

		BroadcastTab tabs = Robolectric.buildActivity(BroadcastTab.class).setup().get();
		TextView badge = (TextView) tabs.findViewById(R.id.newmsg_icon);
		assertEquals("2", badge.getText().toString());
		((RadioButton) tabs.findViewById(R.id.radio_comment)).setChecked(true);
		// Checking the radio button switches the TabHost to the comment tab.
		assertEquals("CommentActivity", tabs.getTabHost().getCurrentTabTag());

		// Builds CommentActivity from the same Intent its tab would use.
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, tab(tabs.getTabHost(), "CommentActivity")).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.Msglist);
		// The list has header and footer views, so only the wrapped adapter's count is the number
		// of comments.
		TestServer.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
		// Position 0 is the header, so 1 is the newest comment: "顶", the one posted second.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("顶", ((TextView) first.findViewById(R.id.content)).getText().toString());
		assertEquals("回复我的广播：我的广播", ((TextView) first.findViewById(R.id.re_content)).getText().toString());
		// Opening the list marks the comments read: the local count drops to 0, the badge hides
		// and the server's newcomment count is also 0.
		TestServer.waitFor(() -> app.myInfo.getNewCommentCount() == 0);
		TestServer.waitFor(() -> badge.getVisibility() == View.GONE);
		assertEquals(0, TestServer.post("main.php", "act", "check", "uid", app.myInfo.getUid(),
				"sessionid", app.myInfo.getSessionId()).getInt("newcomment"));

		// the short page took the footer away; a refresh that finds a full page brings it back
		assertEquals(0, list.getFooterViewsCount());
		// Ten more comments make 12 in all. A refresh then fills a 10-row first page, and loading
		// more adds the last 2.
		for (int i = 1; i <= 10; i++)
			TestServer.post("comment.php", "dopost", "add", "uid", fan.getInt("uid"), "sessionid", fan.getString("sessionid"),
					"msgContent", "再" + i, "re_uid", app.myInfo.getUid(), "re_name", "", "re_cid", 0, "broad_id", fid);
		app.sendBroadcast(new Intent("com.android.flypigeon.refreshCommentList"));
		TestServer.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10);
		assertEquals(1, list.getFooterViewsCount());
		// The adapter's last position is the footer row, and clicking its load_bar fetches the
		// next page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_bar).performClick();
		TestServer.unchangedWhileLoading(list);
		TestServer.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 12);
	}
}
