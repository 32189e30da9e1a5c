/*
 * Runs MainService, the location path and the settings load against TestServer under Robolectric,
 * moving time forward by idling the main looper. The first test sends a private message and a
 * comment from a second account and checks the broadcasts, notifications and sounds that follow.
 * It then checks that nothing repeats and that reading everything clears the counts. The location
 * tests plant a last known fix and check MyInfo, the saved preferences and the server's copy; the
 * last test checks the school list and when it is reloaded.
 */
package com.evdano.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import cn.com.hh.sqlite.DataHelper;

import com.evdano.domian.SchoolInfo;
import com.evdano.service.MainService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** MainService, the position, settings and schools. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	/**
	 * Intents with no action never match, because the action string is the receiver of equals.
	 */
	private static int count(List<Intent> intents, String action) {
		int n = 0;
		for (Intent i : intents)
			if (action.equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void mainServicePollsAndTellsOfNewMessagesAndComments() throws Exception {
		Dating app = TestServer.loggedIn("我");
		// Registers the message sound with a 1000 ms length and no preparation delay, so players
		// made for it can be prepared and started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.evdano.dating/" + R.raw.msg),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Keeps every MediaPlayer created, so the test can count the sounds and check which player
		// is still playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		JSONObject friend = TestServer.register(TestServer.newAccount(), "secret1", "小芳");
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		// Waits until the new service has loaded the logged-in user's own profile before any
		// message is sent.
		TestServer.waitFor(() -> MainService.myProfile != null && "我".equals(MainService.myProfile.man.userName));
		assertTrue(service.get().onBind(null) instanceof MainService.ServiceBinder);
		assertEquals(service.get(), ((MainService.ServiceBinder) service.get().onBind(null)).getService());

		TestServer.post("chatroom.php", "act", "send", "uid", friend.getInt("uid"), "sessionid", friend.getString("sessionid"),
				"mid", app.myInfo.getUid(), "message", "在吗");
		// The friend's comment goes on a broadcast owned by the app's user, so it counts as a new
		// comment for that user.
		int fid = TestServer.broadcast(new JSONObject().put("uid", app.myInfo.getUid()).put("sessionid", app.myInfo.getSessionId()), app, "我的");
		TestServer.post("comment.php", "dopost", "add", "uid", friend.getInt("uid"), "sessionid", friend.getString("sessionid"),
				"msgContent", "赞", "re_uid", app.myInfo.getUid(), "re_name", "", "re_cid", 0, "broad_id", fid);
		// Idling 30 s of main-looper time lets the service's timed polling run; the count is then
		// awaited since it may be set after the idle returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestServer.waitFor(() -> app.myInfo.getNewCommentCount() == 1);

		assertEquals(1, app.myInfo.getNewPmCount());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, count(sent, "com.android.flypigeon.hasMsgUpdated"));
		assertEquals(1, count(sent, "com.android.flypigeon.hasCommentUpdated"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Ids 110 and 111 are the two notifications raised for the new message and the new
		// comment.
		assertNotNull(shadowOf(nm).getNotification(110));
		assertNotNull(shadowOf(nm).getNotification(111));
		// Two sounds mean two players; the first must be released (END) once the second is
		// playing.
		assertEquals(2, players.size());
		assertTrue(shadowOf(players.get(1)).isReallyPlaying() || shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("the earlier sound's player is released", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// nothing new: no more notifications; while cancelled or destroyed it does not poll
		nm.cancelAll();
		// With every notification cleared and nothing new on the server, another poll must send no
		// further update broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestServer.waitFor(() -> true);
		assertEquals(1, count(shadowOf(app).getBroadcastIntents(), "com.android.flypigeon.hasMsgUpdated"));

		// all read: the badges are told to go down, with no notification or sound
		TestServer.post("chatroom.php", "act", "history", "uid", app.myInfo.getUid(), "sessionid", app.myInfo.getSessionId(),
				"mid", friend.getInt("uid"));
		TestServer.post("comment.php", "dopost", "setread", "uid", app.myInfo.getUid(), "sessionid", app.myInfo.getSessionId());
		// After the history fetch and setread, the next poll must tell the badges there is nothing
		// unread, with a msgCount of 0, but raise no notification or sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestServer.waitFor(() -> app.myInfo.getNewCommentCount() == 0);
		assertEquals(0, app.myInfo.getNewPmCount());
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals(0, sent.get(sent.size() - 1).getIntExtra("msgCount", -1));
		assertEquals(2, count(sent, "com.android.flypigeon.hasMsgUpdated"));
		assertEquals(2, count(sent, "com.android.flypigeon.hasCommentUpdated"));
		assertNull(shadowOf(nm).getNotification(110));
		assertEquals(2, players.size());
		// While cancelService is set, a new message must not be picked up; once destroyed, the
		// service must not poll either.
		app.cancelService = true;
		TestServer.post("chatroom.php", "act", "send", "uid", friend.getInt("uid"), "sessionid", friend.getString("sessionid"),
				"mid", app.myInfo.getUid(), "message", "人呢");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestServer.waitFor(() -> true);
		assertEquals(0, app.myInfo.getNewPmCount());
		app.cancelService = false;
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		TestServer.waitFor(() -> true);
		assertEquals(0, app.myInfo.getNewPmCount());
		assertNull(shadowOf(nm).getNotification(110));
	}

	@Test
	public void aGpsFixReachesTheAppAndTheServer() throws Exception {
		Dating app = TestServer.loggedIn("我");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.1291);
		fix.setLongitude(113.2644);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

		assertEquals(23.1291, app.myInfo.getLatitude(), 1e-9);
		assertEquals(113.2644, app.myInfo.getLongitude(), 1e-9);
		assertEquals("23.1291", app.getSharedPreferences("MAP_SHARE_GPS_TAG", 0).getString("MAP_LATITUDE", ""));
		assertTrue(app.myInfo.fromLat < 23.1291 && app.myInfo.toLat > 23.1291);
		// toLat is the stored latitude plus 25000 m over the meters per latitude degree, about
		// 23.1291 + 0.2246 = 23.3537.
		assertEquals(23.1291 + 25000 / app.myInfo.disPerLat, app.myInfo.toLat, 1e-9);
		// The server's copy is read through manservice again and again until its latitude matches
		// the fix.
		TestServer.waitFor(() -> TestServer.post("manservice.php", "act", "me", "uid", app.myInfo.getUid(), "sessionid",
				app.myInfo.getSessionId()).optJSONArray("msg").optJSONObject(0).optString("latitude").equals("23.1291"));
	}

	@Test
	public void withoutAFixTheNetworkPositionIsUsed() throws Exception {
		Dating app = TestServer.loggedIn("我");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(22.5431);
		network.setLongitude(114.0579);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only a network last-known position is planted, so the app must fall back to it with no
		// GPS fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		TestServer.waitFor(() -> app.myInfo.getLatitude() == 22.5431);
		assertEquals(114.0579, app.myInfo.getLongitude(), 1e-9);
		assertEquals("114.0579", app.getSharedPreferences("MAP_SHARE_GPS_TAG", 0).getString("MAP_LONGITUDE", ""));
		TestServer.waitFor(() -> TestServer.post("manservice.php", "act", "me", "uid", app.myInfo.getUid(), "sessionid",
				app.myInfo.getSessionId()).optJSONArray("msg").optJSONObject(0).optString("longitude").equals("114.0579"));
	}

	@Test
	public void settingsAndSchoolsComeFromTheServer() throws Exception {
		Dating app = (Dating) RuntimeEnvironment.getApplication();
		TestServer.waitFor(() -> app.schoolList != null);
		assertEquals(21, app.schoolList.size());
		assertEquals("140字的私密空间，说说最近的一些事呗...", app.customer.broadcastHint);
		// No fix is planted in this test, so these coordinates come from the settings load and not
		// from a location provider.
		assertEquals(113.3958, app.myInfo.getLongitude(), 1e-9);
		assertEquals(23.0585, app.myInfo.getLatitude(), 1e-9);
		assertEquals("中山大学", app.getSchoolName("5"));
		assertEquals("5", app.getSchoolId("中山大学"));
		assertTrue(app.haveSchool("中山"));
		assertEquals(1000000000L, app.getSharedPreferences("MAP_SHARE_SCHOOL_TAG", 0).getLong("MAP_SCHOOLTIME", 0));

		// the saved list is kept while schoolTime is not newer, and reloaded when it is
		DataHelper db = new DataHelper(app);
		SchoolInfo renamed = new SchoolInfo();
		renamed.id = "5";
		renamed.name = "旧名";
		// The local database copy is renamed. A reload with an unchanged saved schoolTime keeps
		// the local list. Lowering the saved time to 1 makes the server's list newer, so it is
		// fetched again and the name is restored.
		db.UpdateSchoolInfo(renamed);
		app.loadSetting();
		assertEquals("旧名", app.getSchoolName("5"));
		app.getSharedPreferences("MAP_SHARE_SCHOOL_TAG", 0).edit().putLong("MAP_SCHOOLTIME", 1).commit();
		app.loadSetting();
		assertEquals("中山大学", app.getSchoolName("5"));
		assertEquals(21, db.GetSchoolList(true).size());
	}
}
