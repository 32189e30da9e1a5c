/*
 * Robolectric tests cover the people screens against TestServer: the Neighbor list, ChatRoom and
 * Chat, another user's Profile, MyProfile with its broadcast feed, and EditProfileDetail. Helpers
 * create other users on the server directly: neighbour registers one and puts them at the app
 * user's position, and send posts a chat message as a given user. Tests then build the activity,
 * poll until its asynchronous load has filled the list or view, and check paging. Lists load 10
 * rows per page: a short page removes the footer, and a later full page brings it back. Tests that
 * read the static MainService.myProfile clear it first, so a profile cached by an earlier test is
 * not used.
 */
package com.evdano.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdano.service.MainService;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Neighbours, chats, profiles and editing one's own. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	/**
	 * Unwraps the HeaderViewListAdapter so the count covers data rows only, leaving out the header
	 * and the load-more footer.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Registers a user placed where the app's user is. */
	private static JSONObject neighbour(Dating app, String name) throws Exception {
		JSONObject u = TestServer.register(TestServer.newAccount(), "secret1", name);
		// Sets the new user's GPS to the app user's exact latitude and longitude, which is why the
		// list shows "0m" as the distance.
		TestServer.post("manservice.php", "act", "updategps", "uid", u.getInt("uid"), "sessionid", u.getString("sessionid"),
				"latitude", app.myInfo.getLatitude(), "longitude", app.myInfo.getLongitude());
		return u;
	}

	private static void send(JSONObject from, int to, String message) throws Exception {
		TestServer.post("chatroom.php", "act", "send", "uid", from.getInt("uid"), "sessionid", from.getString("sessionid"),
				"mid", to, "message", message);
	}

	/** The age of someone born on 2000-3-25, today. */
	private static String age() {
		// MONTH is zero-based, hence the +1. One year comes off before March 25: on March 24 of
		// year 2030 this gives 2030-2000-1 = 29, on March 25 it gives 30.
		Calendar now = Calendar.getInstance(Locale.CHINA);
		int m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DATE);
		return (now.get(Calendar.YEAR) - 2000 - (m < 3 || (m == 3 && d < 25) ? 1 : 0)) + "岁";
	}

	@Test
	public void neighborListsPeopleNearbyAndPagesOnScroll() throws Exception {
		Dating app = TestServer.loggedIn("我");
		// Twelve neighbours give a first page of 10 and a second page of 2.
		for (int i = 1; i <= 12; i++)
			neighbour(app, "邻居" + i);

		Neighbor neighbor = Robolectric.buildActivity(Neighbor.class).setup().get();
		ListView list = (ListView) neighbor.findViewById(R.id.Msglist);
		TestServer.waitFor(() -> rows(list) == 10);
		// Position 0 is the list header, so 1 is the first person.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(text(row, R.id.user).startsWith("邻居"));
		assertEquals(age(), text(row, R.id.age));
		assertEquals("华南理工大学", text(row, R.id.school));
		assertEquals("0m", text(row, R.id.distance));
		assertEquals("1分钟前", text(row, R.id.time));

		list.setSelection(list.getAdapter().getCount() - 1);
		// Selection is applied asynchronously, so the test waits until the last row is really
		// visible.
		TestServer.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// Calls the list's scroll listener directly with the idle state while the last row is
		// visible, which is what starts loading the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestServer.unchangedWhileLoading(list);
		TestServer.waitFor(() -> rows(list) == 12);
		// The second page held only 2 rows, so the footer is removed.
		assertEquals(0, list.getFooterViewsCount());

		// a refresh (tapped twice) that finds a full page again brings the footer back, and the
		// next page is the second
		for (int i = 13; i <= 22; i++)
			neighbour(app, "邻居" + i);
		// Two quick refresh taps must still end with one first page of 10 rows, not a doubled
		// list.
		neighbor.findViewById(R.id.btn_refresh).performClick();
		neighbor.findViewById(R.id.btn_refresh).performClick();
		TestServer.waitFor(() -> rows(list) == 10);
		assertEquals(1, list.getFooterViewsCount());
		// The footer's load_bar fetches page two, taking the rows from 10 to 20.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_bar).performClick();
		TestServer.waitFor(() -> rows(list) == 20);

		// The row view kept from the first page carries the person's id as its tag, and that id is
		// passed on as personId.
		list.performItemClick(row, 1, 1);
		Intent profile = shadowOf(neighbor).getNextStartedActivity();
		assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
		assertEquals(row.getTag(), profile.getStringExtra("personId"));
	}

	@Test
	public void chatRoomMarksNewConversationsAndChatSendsAndReceives() throws Exception {
		Dating app = TestServer.loggedIn("我");
		// Has the same uid and sessionid shape as a register result, so send can post as the app
		// user.
		JSONObject me = new JSONObject().put("uid", app.myInfo.getUid()).put("sessionid", app.myInfo.getSessionId());
		JSONObject friend = neighbour(app, "小芳"), other = neighbour(app, "小刚");
		// One incoming conversation (from 小芳) and one outgoing (to 小刚), so the room shows one row
		// of each kind.
		send(friend, app.myInfo.getUid(), "在吗");
		send(me, other.getInt("uid"), "明天见");

		ChatRoom room = Robolectric.buildActivity(ChatRoom.class).setup().get();
		ListView list = (ListView) room.findViewById(R.id.Msglist);
		TestServer.waitFor(() -> rows(list) == 2);
		// The newer conversation, the one with 小刚, comes first. Only the unread incoming one is
		// marked "新".
		View mine = list.getAdapter().getView(1, null, list), theirs = list.getAdapter().getView(2, null, list);
		assertEquals("小刚", text(mine, R.id.user));
		assertEquals("", text(mine, R.id.isnew));
		assertEquals("小芳", text(theirs, R.id.user));
		assertEquals("在吗", text(theirs, R.id.message));
		assertEquals("新", text(theirs, R.id.isnew));
		list.performItemClick(theirs, 2, 2);
		Intent chatIntent = shadowOf(room).getNextStartedActivity();
		assertEquals(String.valueOf(friend.getInt("uid")), chatIntent.getStringExtra("personId"));

		Chat chat = Robolectric.buildActivity(Chat.class, chatIntent).setup().get();
		ListView messages = (ListView) chat.findViewById(R.id.mChatMsgListView);
		assertEquals("小芳", ((TextView) chat.findViewById(R.id.UserName)).getText().toString());
		TestServer.waitFor(() -> messages.getAdapter().getCount() == 1);
		assertEquals("在吗", text(messages.getAdapter().getView(0, null, messages), R.id.msgContent));
		// Opening the chat marks its messages read on the server, so the newpm count returns to 0.
		assertEquals(0, TestServer.post("main.php", "act", "check", "uid", app.myInfo.getUid(),
				"sessionid", app.myInfo.getSessionId()).getInt("newpm"));

		// Submitting with an empty box only shows a toast and adds no message.
		chat.findViewById(R.id.btn_submit).performClick();
		assertEquals("还没写内容呢？", ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.content)).setText("在的");
		chat.findViewById(R.id.btn_submit).performClick();
		TestServer.waitFor(() -> messages.getAdapter().getCount() == 2);
		View sent = messages.getAdapter().getView(1, null, messages);
		assertEquals("在的", text(sent, R.id.msgContent));
		// The sent message stays "未读" until 小芳 reads it. Fetching the history as 小芳 below does
		// that, so after the next reload the status reads "已读".
		assertEquals("未读", text(sent, R.id.msgStatus));
		JSONArray history = TestServer.post("chatroom.php", "act", "history", "uid", friend.getInt("uid"),
				"sessionid", friend.getString("sessionid"), "mid", app.myInfo.getUid()).getJSONArray("msg");
		// Index 0 of the history is the earlier "在吗", and index 1 is the reply just sent.
		assertEquals("在的", history.getJSONObject(1).getString("message"));

		send(friend, app.myInfo.getUid(), "好的");
		// This broadcast makes the open chat reload, picking up both the new message and the
		// changed read status.
		app.sendBroadcast(new Intent("com.android.flypigeon.hasMsgUpdated"));
		TestServer.waitFor(() -> messages.getAdapter().getCount() == 3);
		assertEquals("已读", text(messages.getAdapter().getView(1, null, messages), R.id.msgStatus));
		assertEquals("好的", text(messages.getAdapter().getView(2, null, messages), R.id.msgContent));

		// the short first page took the footer away; a refresh that finds a full page brings it back
		assertEquals(0, list.getFooterViewsCount());
		// Ten new senders make 12 conversations: a full first page of 10, then 2 more after
		// load_bar.
		for (int i = 1; i <= 10; i++)
			send(neighbour(app, "朋友" + i), app.myInfo.getUid(), "你好");
		room.findViewById(R.id.btn_refresh).performClick();
		TestServer.waitFor(() -> rows(list) == 10);
		assertEquals(1, list.getFooterViewsCount());
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_bar).performClick();
		TestServer.unchangedWhileLoading(list);
		TestServer.waitFor(() -> rows(list) == 12);
	}

	@Test
	public void profileShowsAnotherUserWithChatAndFullAvatar() throws Exception {
		Dating app = TestServer.loggedIn("我");
		JSONObject friend = neighbour(app, "小芳");
		// Only hobby is set, so the empty job row is hidden. School and star sign come from the
		// registered defaults.
		TestServer.post("edit_profile.php", "dopost", "modify", "act", "modify", "uid", friend.getInt("uid"),
				"sessionid", friend.getString("sessionid"), "hobby", "跑步");
		Intent intent = new Intent(app, Profile.class).putExtra("personId", String.valueOf(friend.getInt("uid")));
		Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
		TextView name = (TextView) profile.findViewById(R.id.userName_text);
		TestServer.waitFor(() -> "小芳".equals(name.getText().toString()));
		assertEquals("跑步", ((TextView) profile.findViewById(R.id.hobby_text)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.layout_job).getVisibility());
		assertEquals("华南理工大学", ((TextView) profile.findViewById(R.id.school_text)).getText().toString());
		assertEquals("白羊座", ((TextView) profile.findViewById(R.id.star_text)).getText().toString());

		profile.findViewById(R.id.btn_chat).performClick();
		assertEquals(Chat.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		// Tapping the avatar opens a dialog holding the full image view.
		profile.findViewById(R.id.userIcon).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.image));
	}

	@Test
	public void myProfileShowsMeAndMyBroadcasts() throws Exception {
		Dating app = TestServer.loggedIn("我自己");
		JSONObject me = new JSONObject().put("uid", app.myInfo.getUid()).put("sessionid", app.myInfo.getSessionId());
		TestServer.broadcast(me, app, "第一条");
		TestServer.broadcast(me, app, "第二条");
		// Clears the cached profile so MyProfile loads this user's profile from the server.
		MainService.myProfile = null;

		MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
		TextView name = (TextView) profile.findViewById(R.id.userName_text);
		TestServer.waitFor(() -> "我自己".equals(name.getText().toString()));
		assertEquals(age(), ((TextView) profile.findViewById(R.id.age_text)).getText().toString());
		// The feed link shows the number of broadcasts posted above.
		assertEquals("查看Wo发布的树洞广播（2）", ((TextView) profile.findViewById(R.id.feed_text)).getText().toString());

		// Ten more broadcasts make 12, newest first in pages of 10. This list has no header, so
		// position 0 holds "第12条" and position 11 holds "第一条".
		for (int i = 3; i <= 12; i++)
			TestServer.broadcast(me, app, "第" + i + "条");
		profile.findViewById(R.id.layout_feed).performClick();
		Intent feedIntent = shadowOf(profile).getNextStartedActivity();
		ProfileFeedActivity feed = Robolectric.buildActivity(ProfileFeedActivity.class, feedIntent).setup().get();
		ListView list = (ListView) feed.findViewById(R.id.profilelist);
		TestServer.waitFor(() -> rows(list) == 10);
		assertEquals("第12条", text(list.getAdapter().getView(0, null, list), R.id.do_what));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_bar).performClick();
		TestServer.unchangedWhileLoading(list);
		TestServer.waitFor(() -> rows(list) == 12);
		assertEquals("第一条", text(list.getAdapter().getView(11, null, list), R.id.do_what));
		profile.findViewById(R.id.modify_btn).performClick();
		assertEquals(EditProfileDetail.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editProfileDetailChecksAndSavesFieldsSchoolAndAvatar() throws Exception {
		Dating app = TestServer.loggedIn("旧名字");
		// Grants the phone-state permission and reports external storage as mounted before the
		// service and activities start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainService.myProfile = null;
		// Creating MainService loads myProfile asynchronously, and the test waits until it is set.
		Robolectric.buildService(MainService.class).create();
		TestServer.waitFor(() -> MainService.myProfile != null);

		String avatar = MainService.myProfile.man.userIcon;
		// Clearing the icon URL makes the first submit stop at the missing-avatar check.
		MainService.myProfile.man.userIcon = "";
		EditProfileDetail edit = Robolectric.buildActivity(EditProfileDetail.class).setup().get();
		edit.findViewById(R.id.submit_profile).performClick();
		assertEquals("先上传头像，邂逅机会会大幅提升", ShadowToast.getTextOfLatestToast());
		// an avatar on the server, not yet on this phone, counts once it has come
		MainService.myProfile.man.userIcon = avatar;
		EditProfileDetail withAvatar = Robolectric.buildActivity(EditProfileDetail.class).setup().get();
		((EditText) withAvatar.findViewById(R.id.userName_text)).setText("");
		// Clicks again on each poll: until the server avatar has arrived, submit stops at the
		// avatar check. Once it is there, the empty name is reported.
		TestServer.waitFor(() -> {
			withAvatar.findViewById(R.id.submit_profile).performClick();
			return "忘了输入昵称".equals(ShadowToast.getTextOfLatestToast());
		});

		edit.findViewById(R.id.photo_text).performClick();
		// Item 0 of the photo dialog is the one that starts the camera activity read next.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		// Returns a bitmap in the "data" extra, the way a camera's thumbnail result comes back.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		((EditText) edit.findViewById(R.id.userName_text)).setText("");
		edit.findViewById(R.id.submit_profile).performClick();
		assertEquals("忘了输入昵称", ShadowToast.getTextOfLatestToast());

		((EditText) edit.findViewById(R.id.userName_text)).setText("新名字");
		((EditText) edit.findViewById(R.id.job_text)).setText("学生");
		edit.findViewById(R.id.school_touch).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		// Choosing "其他" with a new school name is saved on the server as schoolid "0".
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("school", "其他").putExtra("newschool", "火星大学"));
		// Clears the queue so the next started activity is the one launched by this submit.
		shadowOf(edit).clearNextStartedActivities();
		edit.findViewById(R.id.submit_profile).performClick();
		// After a successful save the app returns to DatingActivity with the MyProfile tab
		// requested.
		Intent next = TestServer.nextStarted(edit);
		assertEquals(DatingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("MyProfile", next.getStringExtra("setTab"));

		JSONObject saved = TestServer.post("manservice.php", "act", "me", "uid", app.myInfo.getUid(),
				"sessionid", app.myInfo.getSessionId()).getJSONArray("msg").getJSONObject(0);
		assertEquals("新名字", saved.getString("user_name"));
		assertEquals("学生", saved.getString("job"));
		assertEquals("0", saved.getString("schoolid"));
		assertTrue(saved.getString("avatar_img").startsWith("http://"));
		// The cached MainService.myProfile is updated too, but asynchronously, so the test polls
		// for the new name.
		TestServer.waitFor(() -> "新名字".equals(MainService.myProfile.man.userName));
	}
}
