/*
 * Drives the broadcast list, the writing screen, the single-broadcast screen and the comment
 * screen under Robolectric against TestServer. Each test checks both what the views show and what
 * the server ends up storing. Rows are read through the HeaderViewListAdapter's wrapped adapter,
 * so header and footer views never count. getView positions on the outer adapter start with the
 * header at 0.
 */
package com.evdano.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdano.dating.ui.MyListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The broadcast feed, writing, one broadcast, comments and emoticons. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	private static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Counts only the data rows; the cast needs the list to have a header or footer view.
		return ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
	}

	private static Object row(ListView list, int i) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i);
	}

	private static JSONObject poster() {
		return TestServer.register(TestServer.newAccount(), "secret1", "发帖人");
	}

	private static void touch(View v, int action, int y) {
		// A single-pointer touch at x = 10 and the given y, sent straight to onTouchEvent so the
		// list's own gesture code sees it.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
		v.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void broadcastListsPagesAndRefreshes() throws Exception {
		Dating app = TestServer.loggedIn("看帖人");
		JSONObject poster = poster();
		for (int i = 1; i <= 12; i++)
			TestServer.broadcast(poster, app, "广播" + i);

		Broadcast feed = Robolectric.buildActivity(Broadcast.class).setup().get();
		MyListView list = (MyListView) feed.findViewById(R.id.Msglist);
		// Twelve broadcasts exist but only ten arrive, so the first page holds ten, newest first.
		TestServer.waitFor(() -> rows(list) == 10);
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("广播12", ((TextView) first.findViewById(R.id.do_what)).getText().toString());
		assertEquals("华南理工大学树友", ((TextView) first.findViewById(R.id.user)).getText().toString());
		// One header plus the load-more footer while more pages remain.
		assertEquals(2, list.getFooterViewsCount() + list.getHeaderViewsCount());

		// three new ones shift the pages: the second page's first three are already shown and are skipped
		for (int i = 13; i <= 15; i++)
			TestServer.broadcast(poster, app, "广播" + i);
		// Page two now starts at 广播5; 广播5, 4 and 3 are already shown and must be dropped, so only
		// 广播2 and 广播1 are added, making 12 rows.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_bar).performClick();
		TestServer.unchangedWhileLoading(list);
		TestServer.waitFor(() -> rows(list) == 12);
		assertEquals("广播1", ((com.evdano.domian.FeedInfo) row(list, 11)).do_what);
		// With no more pages the footer is removed, leaving only the header.
		assertEquals(1, list.getFooterViewsCount() + list.getHeaderViewsCount());

		// pulling the list down fetches the newer ones on top
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 600);
		touch(list, MotionEvent.ACTION_UP, 600);
		TestServer.waitFor(() -> rows(list) == 15);
		assertEquals("广播15", ((com.evdano.domian.FeedInfo) row(list, 0)).do_what);
		assertEquals("广播13", ((com.evdano.domian.FeedInfo) row(list, 2)).do_what);

		// Position 1 is the first data row because the header sits at 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent show = shadowOf(feed).getNextStartedActivity();
		assertEquals(Show_broadcast.class.getName(), show.getComponent().getClassName());
	}

	@Test
	public void broadcastLogsInAgainWhenTheSessionIsStale() throws Exception {
		Dating app = TestServer.loggedIn("看帖人");
		TestServer.broadcast(poster(), app, "只有一条");
		// The server will not accept this session id; the list must still load, which needs a
		// fresh login that replaces it.
		app.myInfo.setSessionId("stale");

		Broadcast feed = Robolectric.buildActivity(Broadcast.class).setup().get();
		MyListView list = (MyListView) feed.findViewById(R.id.Msglist);
		TestServer.waitFor(() -> rows(list) == 1);
		assertTrue(app.myInfo.getLoginState());
		assertFalse("stale".equals(app.myInfo.getSessionId()));
	}

	@Test
	public void writeSigninPostsTextWithAnEmoticon() throws Exception {
		Dating app = TestServer.loggedIn("写帖人");
		Write_signin write = Robolectric.buildActivity(Write_signin.class).setup().get();
		write.findViewById(R.id.btn_submit).performClick();
		assertEquals("还没写内容呢", ShadowToast.getTextOfLatestToast());

		EditText text = (EditText) write.findViewById(R.id.do_what);
		text.setText("今天好开心");
		text.setSelection(text.length());
		write.findViewById(R.id.faceImageView).performClick();
		assertEquals(View.VISIBLE, write.findViewById(R.id.layout_faceGrid).getVisibility());
		GridView grid = (GridView) write.findViewById(R.id.faceGrid);
		// Clicking the first of the 83 emoticons inserts its "[微笑]" code at the cursor with an
		// ImageSpan over it, so the text itself keeps the bracket code.
		assertEquals(83, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("今天好开心[微笑]", text.getText().toString());
		assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);

		write.findViewById(R.id.btn_submit).performClick();
		Intent next = TestServer.nextStarted(write);
		assertEquals(DatingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		JSONArray mine = TestServer.post("manservice.php", "act", "feed", "uid", app.myInfo.getUid(),
				"sessionid", app.myInfo.getSessionId(), "mid", app.myInfo.getUid(), "lastid", 0).getJSONArray("msg");
		// The server stores the bracket code, not the image.
		assertEquals("今天好开心[微笑]", mine.getJSONObject(0).getString("do_what"));
	}

	@Test
	public void showBroadcastListsItsCommentsAndOffersReplyAndProfile() throws Exception {
		Dating app = TestServer.loggedIn("看帖人");
		JSONObject poster = poster(), other = poster();
		// The "<br>" and the emoticon code let the detail screen show one line break and one image
		// span.
		int fid = TestServer.broadcast(poster, app, "第一行<br>第二行[微笑]");
		// Ten comments, one more and then the poster's reply make twelve, so the first page shows
		// ten and loading more brings the last two.
		for (int i = 1; i <= 10; i++)
			TestServer.post("comment.php", "dopost", "add", "uid", other.getInt("uid"), "sessionid", other.getString("sessionid"),
					"msgContent", "早" + i, "re_uid", poster.getInt("uid"), "re_name", "", "re_cid", 0, "broad_id", fid);
		TestServer.post("comment.php", "dopost", "add", "uid", other.getInt("uid"), "sessionid", other.getString("sessionid"),
				"msgContent", "沙发", "re_uid", poster.getInt("uid"), "re_name", "", "re_cid", 0, "broad_id", fid);
		TestServer.post("comment.php", "dopost", "add", "uid", poster.getInt("uid"), "sessionid", poster.getString("sessionid"),
				"msgContent", "谢谢", "re_uid", other.getInt("uid"), "re_name", "发帖人", "re_cid", 1, "broad_id", fid);

		Intent intent = new Intent(app, Show_broadcast.class).putExtra("fid", String.valueOf(fid));
		// while no broadcast is there (still coming, or gone), the comment button still works
		Show_broadcast gone = Robolectric.buildActivity(Show_broadcast.class,
				new Intent(app, Show_broadcast.class).putExtra("fid", "999999")).setup().get();
		// For a fid the server does not know, the toast is awaited, and the comment button must
		// still pass that fid on.
		TestServer.waitFor(() -> "广播已不存在".equals(ShadowToast.getTextOfLatestToast()));
		gone.findViewById(R.id.btn_comment).performClick();
		assertEquals("999999", shadowOf(gone).getNextStartedActivity().getStringExtra("fid"));

		Show_broadcast show = Robolectric.buildActivity(Show_broadcast.class, intent).setup().get();
		ListView list = (ListView) show.findViewById(R.id.commentlist);
		TestServer.waitFor(() -> rows(list) == 10);
		TextView content = (TextView) show.findViewById(R.id.content);
		assertEquals("第一行\n第二行[微笑]", content.getText().toString());
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
		View reply = list.getAdapter().getView(1, null, list);
		// Row 1 is the newest comment, the poster's reply; the poster shows as "树友" and the text
		// is prefixed with the name it answers.
		assertEquals("树友", ((TextView) reply.findViewById(R.id.user)).getText().toString());
		assertEquals("回复 发帖人：谢谢", ((TextView) reply.findViewById(R.id.content)).getText().toString());

		View byOther = list.getAdapter().getView(2, null, list);
		// Clicking another user's comment offers two choices; item 1 opens that user's Profile.
		list.performItemClick(byOther, 2, 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(Profile.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());

		// The footer's load bar fetches the second page, which holds the remaining two comments.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_bar).performClick();
		TestServer.unchangedWhileLoading(list);
		TestServer.waitFor(() -> rows(list) == 12);

		show.findViewById(R.id.btn_comment).performClick();
		Intent comment = shadowOf(show).getNextStartedActivity();
		assertEquals(Comment.class.getName(), comment.getComponent().getClassName());
		assertEquals(String.valueOf(fid), comment.getStringExtra("fid"));
	}

	private static int unreadComments(int uid, String sessionid) {
		// Reads the newcomment count that main.php reports for that user.
		return TestServer.post("main.php", "act", "check", "uid", uid, "sessionid", sessionid).optInt("newcomment");
	}

	@Test
	public void commentAndReplyReachTheServerAndCountUnread() throws Exception {
		Dating app = TestServer.loggedIn("评论人");
		JSONObject poster = poster();
		int posterId = poster.getInt("uid"), fid = TestServer.broadcast(poster, app, "求评论");
		String posterSession = poster.getString("sessionid");

		Comment comment = Robolectric.buildActivity(Comment.class,
				new Intent(app, Comment.class).putExtra("fid", String.valueOf(fid))).setup().get();
		comment.findViewById(R.id.btn_submit).performClick();
		assertEquals("还没写内容呢？", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.content)).setText("第一");
		// Submit is pressed only after the broadcast is cached in appFeedData, since the comment
		// is addressed to its poster, as re_uid later shows.
		TestServer.waitFor(() -> app.appFeedData.get(String.valueOf(fid)) != null);
		comment.findViewById(R.id.btn_submit).performClick();
		// The poster's unread count on the server is polled until the comment arrives.
		TestServer.waitFor(() -> unreadComments(posterId, posterSession) == 1);
		JSONObject first = TestServer.post("comment.php", "dopost", "feedcomment", "uid", app.myInfo.getUid(),
				"sessionid", app.myInfo.getSessionId(), "fid", fid, "earlypmid", 0).getJSONArray("msg").getJSONObject(0);
		assertEquals("第一", first.getString("message"));
		assertEquals(posterId, first.getInt("re_uid"));

		// a reply to another user's comment, chosen in Show_broadcast, counts for that user
		JSONObject other = poster();
		int otherId = other.getInt("uid");
		String otherSession = other.getString("sessionid");
		TestServer.post("comment.php", "dopost", "add", "uid", otherId, "sessionid", otherSession,
				"msgContent", "第二", "re_uid", posterId, "re_name", "", "re_cid", 0, "broad_id", fid);
		Show_broadcast show = Robolectric.buildActivity(Show_broadcast.class,
				new Intent(app, Show_broadcast.class).putExtra("fid", String.valueOf(fid))).setup().get();
		ListView list = (ListView) show.findViewById(R.id.commentlist);
		TestServer.waitFor(() -> rows(list) == 2);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Item 0 of the dialog starts a reply; the Comment screen is then built from the intent
		// that Show_broadcast started.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Comment reply = Robolectric.buildActivity(Comment.class, shadowOf(show).getNextStartedActivity()).setup().get();
		((EditText) reply.findViewById(R.id.content)).setText("回你");
		reply.findViewById(R.id.btn_submit).performClick();
		TestServer.waitFor(() -> unreadComments(otherId, otherSession) == 1);
		JSONObject answer = TestServer.post("comment.php", "act", "list", "uid", otherId, "sessionid", otherSession,
				"earlypmid", 0).getJSONArray("msg").getJSONObject(0);
		assertEquals("回你", answer.getString("message"));
		// The reply carries the text it answers and counts as unread for the other user, not the
		// poster.
		assertEquals("第二", answer.getString("re_content"));
	}
}
