package com.evdano.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.hh.sqlite.DataHelper;

import com.evdano.domian.BDLocation;
import com.evdano.domian.MyInfo;
import com.evdano.domian.SchoolInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateUtilsDef;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: positions, dates, text and the school table. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static BDLocation fix(String time, int error, double radius) {
		return new BDLocation("{\"result\":{\"time\":\"" + time + "\",\"error\":" + error
				+ "},\"content\":{\"point\":{\"x\":113.26,\"y\":23.12},\"radius\":\"" + radius + "\"}}");
	}

	@Test
	public void bdLocationReadsAFixAndAFailure() throws Exception {
		BDLocation ok = fix("2026-01-02 03:04:05", 161, 35);
		assertEquals(161.0, ok.getErrorCode(), 0);
		assertEquals(23.12, ok.getLatitude(), 1e-9);
		assertEquals(113.26, ok.getLongitude(), 1e-9);
		assertEquals(35f, ok.getAccuracy(), 0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2026-01-02 03:04:05").getTime(), ok.getTime());

		BDLocation failed = new BDLocation("{\"result\":{\"time\":\"2026-01-02 03:04:05\",\"error\":62},\"content\":{}}");
		assertEquals(62.0, failed.getErrorCode(), 0);
		assertEquals(0.0, failed.getLatitude(), 0);
		assertEquals(0, new BDLocation("not json").getTime());
	}

	@Test
	public void isBetterLocationWeighsTimeAndAccuracy() {
		Dating app = (Dating) RuntimeEnvironment.getApplication();
		BDLocation now = fix("2026-01-02 03:04:05", 161, 50);
		assertTrue(app.isBetterLocation(now, null));
		assertTrue(app.isBetterLocation(fix("2026-01-02 03:05:20", 161, 500), now));
		assertFalse(app.isBetterLocation(fix("2026-01-02 03:02:50", 161, 5), now));
		assertTrue(app.isBetterLocation(fix("2026-01-02 03:04:00", 161, 40), now));
		assertTrue(app.isBetterLocation(fix("2026-01-02 03:04:30", 161, 60), now));
		assertFalse(app.isBetterLocation(fix("2026-01-02 03:04:30", 161, 70), now));
		assertFalse(app.isBetterLocation(fix("2026-01-02 03:04:00", 161, 60), now));
	}

	@Test
	public void positionsMoveOnlyPastTheMinimumAndBoxTheMaximum() throws Exception {
		Dating app = (Dating) RuntimeEnvironment.getApplication();
		TestServer.start();
		TestServer.waitFor(() -> app.schoolList != null);
		app.myInfo.setLatitude(23.12);
		app.myInfo.setLongitude(113.26);
		assertFalse(new CommonFun().isNewLocation(fix("2026-01-02 03:04:05", 161, 10), 20, app));
		app.myInfo.setLatitude(23.1203);
		assertTrue(new CommonFun().isNewLocation(fix("2026-01-02 03:04:05", 161, 10), 20, app));

		new CommonFun().calLonAndLat(1000, app);
		MyInfo box = app.myInfo;
		assertEquals(box.getLatitude() - box.fromLat, box.toLat - box.getLatitude(), 1e-9);
		assertEquals(1000, (box.toLat - box.getLatitude()) * 111319.49, 0.5);
		assertEquals(1000, (box.toLong - box.getLongitude()) * 111319.49 * Math.cos(Math.toRadians(23.1203)), 0.5);
		assertEquals("1.1km", new CommonFun().GetDistance(23.12, 113.26, 23.13, 113.26, app));
		assertEquals("33m", new CommonFun().GetDistance(23.12, 113.26, 23.1203, 113.26, app));
	}

	@Test
	public void datesAndStars() {
		DateUtilsDef dates = new DateUtilsDef();
		long now = System.currentTimeMillis() / 1000;
		assertEquals("1分钟", dates.twoDateDistance(String.valueOf(now), null));
		assertEquals("5分钟", dates.twoDateDistance(String.valueOf(now - 300), null));
		assertEquals("3小时", dates.twoDateDistance(String.valueOf(now - 3 * 3600 - 10), null));
		assertEquals("2天", dates.twoDateDistance(String.valueOf(now - 2 * 86400 - 10), null));
		assertEquals(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new java.util.Date(1700000000000L)),
				dates.getDateTime("1700000000", "MM-dd HH:mm"));
		assertEquals("白羊座", dates.getStar("2000-3-25"));
		assertEquals("双鱼座", dates.getStar("2000-3-20"));
		assertEquals("摩羯座", dates.getStar("2000-12-25"));
		assertEquals("摩羯座", dates.getStar("2000-1-19"));
	}

	@Test
	public void filterBrAndCountersNeverBelowZero() {
		assertEquals("a\nb\nc", new CommonFun().FilterBr("a<br>b<br />c"));
		MyInfo info = new MyInfo();
		info.setNewPmCount(2);
		info.newPmSub(5);
		assertEquals(0, info.getNewPmCount());
		info.setNewCommentCount(1);
		info.newCommentSub(3);
		assertEquals(0, info.getNewCommentCount());
	}

	@Test
	public void dataHelperSavesUpdatesAndFindsSchools() {
		DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
		SchoolInfo school = new SchoolInfo();
		school.id = "99";
		school.name = "测试大学";
		assertFalse(db.HaveSchoolInfo("99"));
		db.SaveSchoolInfo(school);
		assertTrue(db.HaveSchoolInfo("99"));
		school.name = "改名大学";
		assertEquals(1, db.UpdateSchoolInfo(school));
		SchoolInfo last = db.GetSchoolList(true).get(db.GetSchoolList(true).size() - 1);
		assertEquals("99", last.id);
		assertEquals("改名大学", last.name);
		assertEquals(1, db.DelSchoolInfo("99"));
		assertFalse(db.HaveSchoolInfo("99"));
	}
}
