/*
 * Robolectric tests that drive the hospital screens the way a user does, against an in-process
 * BackendServer whose JSON tables (server.db) each test seeds or inspects. Routes are swapped
 * through server.route: the one-argument form returns the current handler so a test can replace it
 * with one that throws or waits, then restore it. Because replies arrive on other threads, the
 * tests poll with waitFor instead of asserting at once, and read list contents through freshly
 * built adapter rows. Started activities are taken from the Robolectric shadow queue and, where a
 * screen must run, started again from that intent.
 */
package com.zenrolia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.google.gson.*;
import com.zenrolia.android.activities.*;
import com.zenrolia.android.activities.doctor.*;
import com.zenrolia.android.activities.hospital.*;
import com.zenrolia.android.database.DBHelper;
import com.zenrolia.backend.BackendServer;

/** Issue 5: finding hospitals, their details, follows, notices, timetable and consultations. */
public class HospitalTest extends AppTest {
	private static Intent nextIntent(Activity from, Class<?> expected) {
		// Taking the intent removes it from the shadow queue, so successive calls see successive
		// starts.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens a hospital's details from the search screen's suggestion, as a user does. */
	private HospitalDetailsActivity details(String words) throws Exception {
		HospitalFilterActivity filter = start(HospitalFilterActivity.class);
		type(filter, R.id.et_search, words);
		ListView auto = (ListView) filter.findViewById(R.id.lv_auto);
		// The adapter stays null until the suggestion reply has come, so clicking earlier would
		// hit nothing.
		waitFor("suggestions", () -> auto.getAdapter() != null);
		auto.performItemClick(null, 0, 0);
		HospitalDetailsActivity d = next(filter, HospitalDetailsActivity.class);
		// The details arrive asynchronously; an empty name means the reply has not been bound yet.
		waitFor("details", () -> !text(d, R.id.hospital_name).isEmpty());
		return d;
	}

	private static ListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Lists with a loading footer wrap their adapter, and the wrapper's count includes the
		// footer: 7 data rows read as 8 through the wrapper but as 7 here.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String txt(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String rowText(Adapter a, int position, int id) {
		// A null convertView and parent make the adapter build a fresh row from its data,
		// independent of what is on screen.
		return txt(a.getView(position, null, null), id);
	}

	private static java.util.List<View> slots(ListView lv) {
		// Collects every child of the morning and afternoon containers of every timetable row, so
		// one search covers all slots of all days.
		java.util.List<View> out = new java.util.ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			for (int id : new int[] { R.id.ll_am, R.id.ll_pm }) {
				// Each getView call builds a new row, so the returned views belong to no visible
				// row.
				ViewGroup half = (ViewGroup) lv.getAdapter().getView(i, null, lv).findViewById(id);
				for (int j = 0; j < half.getChildCount(); j++)
					out.add(half.getChildAt(j));
			}
		return out;
	}

	private static TextView doctorIn(ListView lv, String name) {
		for (View v : slots(lv))
			if (v instanceof TextView && name.equals(((TextView) v).getText().toString()))
				return (TextView) v;
		// Returns null when no slot shows the name, which the timetable test uses to prove a
		// doctor is absent.
		return null;
	}




	/** Page 2 of a list of 15 fails once; a fling brings it, and a second fling while it comes asks for no more. */
	private void pageAfterAFailure(Activity d, int list, String path) throws Exception {
		// With 15 items and 7 per page, pages hold 7, 7 and 1, so this checks the second page
		// only.
		ListView lv = (ListView) d.findViewById(list);
		waitFor("page 1", () -> lv.getAdapter() != null && rows(lv).getCount() == 7);
		// Keeps the working handler so it can be put back after the forced failure.
		BackendServer.Route real = server.route(path);
		server.route(path, req -> { throw new Exception("down"); });
		scrollToEnd(lv);
		// The footer text changing to load_failed shows the failed page was reported rather than
		// dropped silently.
		waitFor("the failure", () -> d.getString(R.string.load_failed).equals(footer(lv)));
		server.route(path, real);
		// Two flings back to back: the first asks again for page 2, the second comes while it is
		// pending and must not ask for page 3.
		scrollToEnd(lv);
		scrollToEnd(lv);
		waitFor("page 2", () -> rows(lv).getCount() >= 14);
		// Waits half a second of wall time so that a wrongly requested third page would have time
		// to arrive and raise the count to 15.
		long settled = System.currentTimeMillis() + 500;
		waitFor("any other page", () -> System.currentTimeMillis() > settled);
		assertEquals(14, rows(lv).getCount());
		// One item is still unfetched, so the footer keeps saying it is loading rather than
		// showing no_data.
		assertEquals(d.getString(R.string.isloading), footer(lv));
	}

	private void waitForCount(FindHospitalActivity find, int n) throws InterruptedException {
		// The expected label is find + count + hospitals; for n = 16 it is the find string, then
		// "16", then the hospitals string.
		String want = find.getString(R.string.find) + n + find.getString(R.string.hospitals);
		waitFor(want, () -> want.equals(text(find, R.id.tv_count)));
	}

	private static int icon(Activity a, int id) {
		// Compares by the resource the drawable was made from, since drawables themselves are not
		// comparable.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int followers(String hospitalId) {
		// Counts attentions rows whose attention_type is "2" and whose hospital_id matches, read
		// straight from the server table.
		int n = 0;
		for (JsonElement e : server.db.getAsJsonArray("attentions")) {
			JsonObject a = e.getAsJsonObject();
			if ("2".equals(a.get("attention_type").getAsString()) && hospitalId.equals(a.get("hospital_id").getAsString()))
				n++;
		}
		return n;
	}

	// ---- 1. find a hospital ----

	@Test
	public void findHospitalSuggestsKeepsHistoryAndSearchesNearMe() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The near-me results checked at the end of this test depend on these coordinates, which
		// give 1.3km to the first hospital.
		MainContentActivity main = launchAt(31.2, 121.44);
		click(main, R.id.ll_find_hospital);
		HospitalFilterActivity filter = next(main, HospitalFilterActivity.class);

		type(filter, R.id.et_search, "协和");
		ListView auto = (ListView) filter.findViewById(R.id.lv_auto);
		// ll_root becomes visible only once the suggestion list has been filled.
		waitFor("suggestions", () -> filter.findViewById(R.id.ll_root).getVisibility() == View.VISIBLE);
		assertEquals("京华协和医院", rowText(auto.getAdapter(), 0, R.id.tv_hospital_name));
		auto.performItemClick(null, 0, 0);
		assertEquals("1", nextIntent(filter, HospitalDetailsActivity.class).getStringExtra("hospital_id"));

		((EditText) filter.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("协和", nextIntent(filter, FindHospitalActivity.class).getStringExtra("name"));
		assertTrue(filter.isFinishing());

		// Reopening the filter shows the words just searched as the first history row.
		click(main, R.id.ll_find_hospital);
		HospitalFilterActivity again = next(main, HospitalFilterActivity.class);
		ListView history = (ListView) again.findViewById(R.id.lv);
		assertEquals("协和", rowText(history.getAdapter(), 0, R.id.tv_title));
		history.performItemClick(null, 0, 0);
		// The history tap only queues an intent, so the list screen is started from it to see its
		// count.
		FindHospitalActivity found = start(FindHospitalActivity.class, nextIntent(again, FindHospitalActivity.class));
		waitForCount(found, 1);

		click(main, R.id.ll_find_hospital);
		HospitalFilterActivity third = next(main, HospitalFilterActivity.class);
		click(third, R.id.btn_clear);
		assertNull(((ListView) third.findViewById(R.id.lv)).getAdapter());
		// Clearing empties both the shown history and the stored search records.
		assertTrue(DBHelper.init(app).selectSearchRecord(DBHelper.HOSPITAL_SEARCH).isEmpty());
		click(third, R.id.rl_location);
		FindHospitalActivity nearMe = start(FindHospitalActivity.class, nextIntent(third, FindHospitalActivity.class));
		// Near me lists all four seeded hospitals, nearest first.
		waitForCount(nearMe, 4);
		ListAdapter list = rows((ListView) nearMe.findViewById(R.id.lv));
		assertEquals("徐汇华山医院", rowText(list, 0, R.id.tv_name));
		assertEquals("1.3km", rowText(list, 0, R.id.tv_distance));
		assertEquals("天河中山医院", rowText(list, 3, R.id.tv_name));
	}

	// ---- 2. hospital list ----

	@Test
	public void hospitalListFiltersSortsPagesAndSearchesAgain() throws Exception {
		JsonArray hospitals = server.db.getAsJsonArray("hospitals"), deps = server.db.getAsJsonArray("hospital_departments");
		// Clones the fourth hospital and the last department twelve times with ids "50" to "511";
		// each name contains "医院", so the search matches 4 + 12 = 16 hospitals.
		for (int i = 0; i < 12; i++) {
			JsonObject h = hospitals.get(3).getAsJsonObject().deepCopy(), d = deps.get(deps.size() - 1).getAsJsonObject().deepCopy();
			h.addProperty("hospital_id", "5" + i);
			h.addProperty("hospital_name", "白云第" + i + "医院");
			d.addProperty("department_id", "5" + i + "1");
			d.addProperty("hospital_id", "5" + i);
			hospitals.add(h);
			deps.add(d);
		}
		HospitalFilterActivity filter = start(HospitalFilterActivity.class);
		type(filter, R.id.et_search, "医院");
		click(filter, R.id.iv_search);
		FindHospitalActivity find = next(filter, FindHospitalActivity.class);
		ListView lv = (ListView) find.findViewById(R.id.lv);
		waitForCount(find, 16);
		// The first page holds 15 rows, leaving one for page 2, so the footer still says loading.
		assertEquals(15, rows(lv).getCount());
		assertEquals(find.getString(R.string.isloading), text(find, R.id.tv_loading));
		// page 2 fails once, then comes on the next scroll
		BackendServer.Route search = server.route("/hospital/search");
		server.route("/hospital/search", req -> { throw new Exception("down"); });
		scrollToEnd(lv);
		waitFor("a failure shown", () -> "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
		server.route("/hospital/search", search);
		scrollToEnd(lv);
		waitFor("page 2", () -> rows(lv).getCount() == 16);
		// After the sixteenth row nothing remains, so the footer switches to no_data.
		assertEquals(find.getString(R.string.no_data), text(find, R.id.tv_loading));

		click(find, R.id.tv_order);
		sortBy(R.id.tv_hospital_level);
		waitFor("sorted by level", () -> "徐汇华山医院".equals(rowText(rows(lv), 1, R.id.tv_name)));
		assertEquals(find.getString(R.string.hospital_level), text(find, R.id.tv_order));

		click(find, R.id.ll_department);
		// The wheels pick 心血管内科, which narrows the list to three hospitals.
		pickWheels(1, 1);
		waitForCount(find, 3);
		assertEquals("心血管内科", text(find, R.id.tv_department));
		click(find, R.id.tv_order);
		sortBy(R.id.tv_dep_level);
		assertEquals(find.getString(R.string.department_level), text(find, R.id.tv_order));
		// the same order as by hospital level here: wait for the reply to close the loading dialog
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("sorted by department level", () -> !loading.isShowing() && "天河中山医院".equals(rowText(rows(lv), 2, R.id.tv_name)));

		click(find, R.id.ll_area);
		// Area and level filters combine with the department: 北京市 leaves two, 三级甲等 leaves one.
		pickWheels(1, 0, 0);
		waitForCount(find, 2);
		assertEquals("北京市", text(find, R.id.tv_area));
		click(find, R.id.ll_level);
		pickWheels(1);
		waitForCount(find, 1);
		assertEquals("三级甲等", text(find, R.id.tv_level));
		assertEquals("京华协和医院", rowText(rows(lv), 0, R.id.tv_name));
		lv.performItemClick(null, 0, 0);
		assertEquals("1", nextIntent(find, HospitalDetailsActivity.class).getStringExtra("hospital_id"));

		click(find, R.id.title_opera);
		// Search words are asked for with a result; the test runs that filter itself and hands its
		// result back to the list.
		ShadowActivity.IntentForResult words = asked(find, HospitalFilterActivity.class);
		HospitalFilterActivity newWords = start(HospitalFilterActivity.class, words.intent);
		type(newWords, R.id.et_search, "仁济");
		((EditText) newWords.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Activity.RESULT_OK, shadowOf(newWords).getResultCode());
		shadowOf(find).receiveResult(words.intent, Activity.RESULT_OK, shadowOf(newWords).getResultIntent());
		// No hospital matches "仁济" together with the filters still set.
		waitForCount(find, 0);
		// the footer, all that is left, opens nothing
		while (shadowOf(find).getNextStartedActivity() != null);
		lv.performItemClick(null, 0, 0);
		assertNull(shadowOf(find).getNextStartedActivity());
	}

	/** The list and its filters failed: a tap on the footer opens nothing, the filters ask again. */
	@Test
	public void hospitalListOutlastsFailedRequests() throws Exception {
		// A one-element array lets the lambdas count calls, since a captured local cannot be
		// reassigned.
		int[] asked = { 0 };
		server.route("/department/getdictdepartmentlist", req -> { asked[0]++; throw new Exception("down"); });
		server.route("/hospital/gethospitallevel", req -> { asked[0]++; throw new Exception("down"); });
		server.route("/hospital/search", req -> { throw new Exception("down"); });
		// An empty name searches without words; the search fails from the first request.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindHospitalActivity.class).putExtra("name", "");
		FindHospitalActivity find = start(FindHospitalActivity.class, intent);
		waitFor("the list's failure", () -> "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
		((ListView) find.findViewById(R.id.lv)).performItemClick(null, 0, 0);
		assertNull(shadowOf(find).getNextStartedActivity());
		// The filter lists may already have been asked at start, so only the asks after the taps
		// are counted: at least one per filter.
		int before = asked[0];
		click(find, R.id.ll_department);
		click(find, R.id.ll_level);
		waitFor("both filter lists asked again", () -> asked[0] >= before + 2);
	}

	// ---- 3. hospital details ----

	@Test
	public void hospitalDetailsShowHeaderIntroductionDoctorsAndComments() throws Exception {
		JsonArray comments = server.db.getAsJsonArray("comments");
		// Five copies of the first comment with ids "90" to "94" raise the hospital's comments
		// from three to eight.
		for (int i = 0; i < 5; i++) {
			JsonObject c = comments.get(0).getAsJsonObject().deepCopy();
			c.addProperty("id", "9" + i);
			c.addProperty("time", 1700000000 + i);
			comments.add(c);
		}
		HospitalDetailsActivity d = details("协和");
		assertEquals("京华协和医院", text(d, R.id.hospital_name));
		assertEquals("三级甲等", text(d, R.id.hospital_lev));
		assertEquals("患者：2", text(d, R.id.hospital_user));
		assertEquals("关注：1", text(d, R.id.hospital_attention_text));
		assertEquals(R.drawable.attention, icon(d, R.id.hospital_attention));

		waitFor("introduction", () -> text(d, R.id.hos_info).startsWith("京华协和医院是"));
		ViewGroup departments = (ViewGroup) d.findViewById(R.id.depart_list);
		// The introduction shows one view per department of the hospital, eleven in the seeded
		// data.
		assertEquals(11, departments.getChildCount());
		assertEquals("心内科", ((TextView) departments.getChildAt(0)).getText().toString());
		click(d, R.id.hos_intro_top);
		ShowHospitalContent full = next(d, ShowHospitalContent.class);
		assertEquals("京华协和医院", text(full, R.id.hospital_name));
		assertEquals("患者：2", text(full, R.id.hospital_user));
		assertTrue(text(full, R.id.hospital_content).contains("重点专科"));

		click(d, R.id.hospital_pro);
		ListView doctors = (ListView) d.findViewById(R.id.hospital_doctor_list);
		waitFor("doctors", () -> "4".equals(text(d, R.id.all_count)));
		assertEquals(4, rows(doctors).getCount());
		View first = rows(doctors).getView(0, null, doctors);
		assertEquals("李明华 主任医师", txt(first, R.id.doctor_name));
		// performClick returns true only when a listener handled the tap, which here opens the
		// doctor's details.
		assertTrue(first.findViewById(R.id.hospital_doctor_top).performClick());
		assertEquals("101", nextIntent(d, DoctorDetailsActivity.class).getStringExtra("doctor_id"));

		click(d, R.id.hospital_appraise);
		ListView list = (ListView) d.findViewById(R.id.hospital_appraise_list);
		waitFor("comments", () -> "8".equals(text(d, R.id.appraise_count)));
		assertEquals("4.8", text(d, R.id.appraise_average));
		// Eight comments at seven per page give seven rows first and the eighth after a scroll.
		assertEquals(7, rows(list).getCount());
		assertEquals("胃镜检查安排得很快。", rowText(rows(list), 0, R.id.appraise_content));
		scrollToEnd(list);
		waitFor("comments page 2", () -> rows(list).getCount() == 8);
	}

	@Test
	public void doctorAndCommentPagesComeOncePerFlingAndAgainAfterAFailure() throws Exception {
		JsonArray doctors = server.db.getAsJsonArray("doctors"), comments = server.db.getAsJsonArray("comments");
		// Eleven doctors and twelve comments are added so that both lists reach 15 items: 4 + 11
		// and 3 + 12.
		for (int i = 0; i < 12; i++) {
			JsonObject doc = doctors.get(0).getAsJsonObject().deepCopy(), c = comments.get(0).getAsJsonObject().deepCopy();
			doc.addProperty("doctor_id", "9" + i);
			c.addProperty("id", "9" + i);
			c.addProperty("time", 1700000000 + i);
			if (i < 11)
				doctors.add(doc);
			comments.add(c);
		}
		HospitalDetailsActivity d = details("协和");
		click(d, R.id.hospital_pro);
		pageAfterAFailure(d, R.id.hospital_doctor_list, "/doctor/getdiseasedoctor");
		click(d, R.id.hospital_appraise);
		pageAfterAFailure(d, R.id.hospital_appraise_list, "/comment/commentlist");
	}

	/** The phone turned, and consult tapped, before the details and lists have come. */
	@Test
	public void detailsUsedBeforeTheirRepliesCome() throws Exception {
		// One latch holds all three replies until the activity has been recreated, giving up after
		// ten seconds.
		CountDownLatch replies = new CountDownLatch(1);
		for (String path : new String[] { "/hospital/gethospitaldetail", "/doctor/getdiseasedoctor", "/comment/commentlist" }) {
			BackendServer.Route real = server.route(path);
			// The wrapper waits, then answers with the saved handler, so the reply is the real
			// one, only late.
			server.route(path, req -> { replies.await(10, TimeUnit.SECONDS); return real.handle(req); });
		}
		ActivityController<HospitalDetailsActivity> c = Robolectric.buildActivity(HospitalDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HospitalDetailsActivity.class).putExtra("hospital_id", "1")).setup();
		// Consult before the details have come starts nothing, since the hospital's name is not
		// yet known.
		click(c.get(), R.id.hospital_consult);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// Recreating, as on rotation, before releasing the replies means the new instance must
		// show what the old one asked for.
		HospitalDetailsActivity d = c.recreate().get();
		replies.countDown();
		waitFor("doctors", () -> "4".equals(text(d, R.id.all_count)));
		waitFor("comments", () -> "3".equals(text(d, R.id.appraise_count)));
		waitFor("introduction", () -> text(d, R.id.hos_info).startsWith("京华协和医院是"));
		click(d, R.id.hospital_consult);
		assertEquals("京华协和医院", nextIntent(d, GuideAdvisoryActivity.class).getStringExtra("object_name"));
	}

	/** Details that come before the introduction page has its views are shown once it has them. */
	@Test
	public void introductionShowsDetailsThatCameFirst() throws Exception {
		// Only create() runs, so the details can arrive before the introduction page has been laid
		// out.
		ActivityController<HospitalDetailsActivity> c = Robolectric.buildActivity(HospitalDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HospitalDetailsActivity.class).putExtra("hospital_id", "1")).create();
		HospitalDetailsActivity d = c.get();
		waitFor("details", () -> !text(d, R.id.hospital_name).isEmpty());
		c.start().resume().visible();
		// Idling the main looper lets any work posted on start, resume and becoming visible bind
		// the earlier details.
		shadowOf(d.getMainLooper()).idle();
		assertTrue(text(d, R.id.hos_info).startsWith("京华协和医院是"));
		assertEquals(11, ((ViewGroup) d.findViewById(R.id.depart_list)).getChildCount());
		click(d, R.id.hos_intro_top);
		// The full introduction receives the hospital's name as the HOS_NAME extra.
		assertEquals("京华协和医院", nextIntent(d, ShowHospitalContent.class).getStringExtra("HOS_NAME"));
	}

	// ---- 4. follow a hospital ----

	@Test
	public void followAndUnfollowHospital() throws Exception {
		signIn();
		HospitalDetailsActivity d = details("仁济");
		// 仁济 starts with no followers, so a follow should raise the server count for hospital "2"
		// from 0 to 1.
		assertEquals("关注：0", text(d, R.id.hospital_attention_text));
		click(d, R.id.hospital_attention);
		waitFor("followed", () -> icon(d, R.id.hospital_attention) == R.drawable.attention_cancel);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, followers("2"));

		// A second details screen reads the follow back from the server, not from the first
		// screen's state.
		HospitalDetailsActivity again = details("仁济");
		assertEquals("关注：1", text(again, R.id.hospital_attention_text));
		assertEquals(R.drawable.attention_cancel, icon(again, R.id.hospital_attention));

		// Unfollowing from the first screen proves it kept the follow state it received.
		click(d, R.id.hospital_attention);
		waitFor("unfollowed", () -> icon(d, R.id.hospital_attention) == R.drawable.attention);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, followers("2"));
	}

	@Test
	public void followSignedOutAsksToSignInThenReloads() throws Exception {
		HospitalDetailsActivity d = details("协和");
		assertEquals(R.drawable.attention, icon(d, R.id.hospital_attention));
		click(d, R.id.hospital_attention);
		signInThroughLogin(d);
		// The icon turns to attention_cancel without another tap, only once the details have been
		// loaded again for the signed-in user.
		waitFor("details with the user's follow", () -> icon(d, R.id.hospital_attention) == R.drawable.attention_cancel);
	}

	// ---- 5. notices ----

	@Test
	public void noticesListOpenAndReadAsRead() throws Exception {
		signIn();
		HospitalDetailsActivity d = details("协和");
		click(d, R.id.layout_active);
		LatestNewsActivity news = next(d, LatestNewsActivity.class);
		ListView lv = (ListView) news.findViewById(R.id.lv_hospital_latestnews);
		waitFor("news", () -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("心内科开设高血压专病门诊", txt(row, R.id.tv_latestnews_title));
		// The dot marks an unread notice; opening it should clear the dot on the next load.
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_point).getVisibility());
		lv.performItemClick(row, 0, 0);
		LatestNewsDetailsActivity one = next(news, LatestNewsDetailsActivity.class);
		assertEquals("1", one.getIntent().getStringExtra("id"));
		waitFor("the notice", () -> text(one, R.id.tv_latestnews_detail_content).startsWith("为方便高血压患者就诊"));
		// Title and time are joined to check both in one assertion.
		assertEquals("心内科开设高血压专病门诊2024-05-06", text(one, R.id.tv_latestnews_detail_title) + text(one, R.id.tv_latestnews_detail_time));

		click(d, R.id.layout_active);
		LatestNewsActivity reread = next(d, LatestNewsActivity.class);
		ListView lv2 = (ListView) reread.findViewById(R.id.lv_hospital_latestnews);
		waitFor("news again", () -> lv2.getAdapter().getCount() == 2);
		// The dot is now invisible, so reading the notice was recorded and returned on reload.
		assertEquals(View.INVISIBLE, lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.iv_point).getVisibility());

		click(d, R.id.layout_stop);
		LatestNewsActivity stops = next(d, LatestNewsActivity.class);
		assertEquals(d.getString(R.string.stop_treatment_notice), text(stops, R.id.title_desc));
		ListView lv3 = (ListView) stops.findViewById(R.id.lv_hospital_latestnews);
		waitFor("stop notices", () -> lv3.getAdapter().getCount() == 1);
		View stop = lv3.getAdapter().getView(0, null, lv3);
		assertEquals("骨科陈建国主任停诊通知", txt(stop, R.id.tv_latestnews_title));
		// Stop notices show no arrow for opening more.
		assertEquals(View.INVISIBLE, stop.findViewById(R.id.next_img).getVisibility());

		HospitalDetailsActivity other = details("仁济");
		click(other, R.id.layout_active);
		LatestNewsActivity none = next(other, LatestNewsActivity.class);
		// With no notices, the no-data view replaces the list, which is hidden entirely.
		waitFor("no news", () -> none.findViewById(R.id.tv_latestnews_nodata).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.lv_hospital_latestnews).getVisibility());
	}

	// ---- 6. department timetable ----

	/** The timetable that a hospital's details open, once it has come. */
	private OutpatientTableActivity timetable() throws Exception {
		HospitalDetailsActivity d = details("协和");
		click(d, R.id.layout_time);
		OutpatientTableActivity table = next(d, OutpatientTableActivity.class);
		// The adapter is set only after the timetable reply has been bound.
		waitFor("timetable", () -> ((ListView) table.findViewById(R.id.lv)).getAdapter() != null);
		return table;
	}

	@Test
	public void timetableByDepartmentTypeAndDisease() throws Exception {
		OutpatientTableActivity table = timetable();
		ListView lv = (ListView) table.findViewById(R.id.lv);
		assertEquals("心内科", text(table, R.id.tv_department));
		// The first department's timetable has 14 rows, and 李明华 has a slot in it.
		assertEquals(14, lv.getAdapter().getCount());
		assertTrue(doctorIn(lv, "李明华").performClick());
		assertEquals("101", nextIntent(table, DoctorDetailsActivity.class).getStringExtra("doctor_id"));

		// The adapter is replaced on each new reply, so identity comparison tells when a new
		// timetable has come.
		ListAdapter before = lv.getAdapter();
		click(table, R.id.ll_department);
		pickWheels(1);
		// the loading dialog closes once both the timetable and the department's diseases have come
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the department's timetable", () -> lv.getAdapter() != before && !loading.isShowing());
		assertEquals("消化内科", text(table, R.id.tv_department));
		// Switching department replaces all slots: the new department's doctor appears and the old
		// one's does not.
		assertTrue(doctorIn(lv, "王晓燕") != null && doctorIn(lv, "李明华") == null);

		ListAdapter byDepartment = lv.getAdapter();
		click(table, R.id.ll_disease);
		pickWheels(1);
		waitFor("the disease's timetable", () -> lv.getAdapter() != byDepartment);
		assertEquals("慢性胃炎", text(table, R.id.tv_disease));

		ListAdapter byDisease = lv.getAdapter();
		click(table, R.id.ll_outpatient_type);
		pickWheels(2);
		waitFor("the ordinary clinic", () -> lv.getAdapter() != byDisease);
		assertEquals("普通门诊", text(table, R.id.tv_op));
		// Open slots of the ordinary clinic are shown as images rather than doctor names.
		assertTrue("check marks for open ordinary slots", slots(lv).stream().anyMatch(v -> v instanceof ImageView));
	}


	/** Picks a department on the timetable and waits for the loading dialog to close. */
	private void pickDepartment(OutpatientTableActivity table, int position) throws Exception {
		click(table, R.id.ll_department);
		pickWheels(position);
		// The loading dialog appears once a department is picked and closes when its requests end.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("department " + position, () -> !loading.isShowing());
	}

	@Test
	public void timetableKeepsWhatCameWhenAListFails() throws Exception {
		OutpatientTableActivity table = timetable();
		ListView lv = (ListView) table.findViewById(R.id.lv);
		pickDepartment(table, 1);
		// the diseases refused: 心内科's timetable stays, 消化内科's diseases go
		BackendServer.Route diseases = server.route("/disease/list");
		// The disease list is refused rather than failing, so only the diseases should be lost.
		server.route("/disease/list", req -> BackendServer.reply(3));
		pickDepartment(table, 0);
		// The department's timetable still comes and is shown although its diseases were refused.
		assertTrue(lv.getAdapter() != null && doctorIn(lv, "李明华") != null);
		Dialog shown = ShadowDialog.getLatestDialog();
		click(table, R.id.ll_disease);
		// With no diseases, tapping the disease filter opens no new dialog.
		assertSame(shown, ShadowDialog.getLatestDialog());
		// the diseases, then the timetable, fail: the loading dialog closes and says so
		server.route("/disease/list", diseases);
		pickDepartment(table, 1);
		server.route("/disease/list", req -> { throw new Exception("down"); });
		// This time the disease request throws, which shows the timeout toast once the loading
		// dialog closes.
		pickDepartment(table, 0);
		assertEquals("请求超时。", ShadowToast.getTextOfLatestToast());
		shown = ShadowDialog.getLatestDialog();
		click(table, R.id.ll_disease);
		assertSame(shown, ShadowDialog.getLatestDialog());
		// The timetable itself now fails too; the loading dialog must still close, with a second
		// toast.
		server.route("/department/outpatient", req -> { throw new Exception("down"); });
		click(table, R.id.ll_outpatient_type);
		pickWheels(2);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the timetable's failure", () -> !loading.isShowing() && ShadowToast.shownToastCount() == 2);
	}

	// ---- 7. consult a hospital ----

	@Test
	public void consultShowsConversationSendsAndRefusesEmpty() throws Exception {
		signIn();
		HospitalDetailsActivity d = details("协和");
		click(d, R.id.hospital_consult);
		GuideAdvisoryActivity chat = next(d, GuideAdvisoryActivity.class);
		assertEquals("京华协和医院", text(chat, R.id.hospital_des));
		ListView lv = (ListView) chat.findViewById(R.id.chat_list);
		waitFor("conversation", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		ListAdapter a = lv.getAdapter();
		// Type 1 rows are the user's messages and type 0 rows are the hospital's replies.
		assertEquals(1, a.getItemViewType(0));
		assertEquals("请问心内科周六有专家门诊吗？", rowText(a, 0, R.id.customer_msg));
		assertEquals(0, a.getItemViewType(1));
		assertEquals("您好，心内科周六上午有李明华主任的专家门诊。", rowText(a, 1, R.id.app_msg));
		// The reply time is formatted as year-month-day hours:minutes.
		assertTrue(rowText(a, 1, R.id.conversation_time_app).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// The server's consult count before sending is the index at which a new message will be
		// stored.
		int stored = server.db.getAsJsonArray("consults").size();
		type(chat, R.id.input_text, "   ");
		click(chat, R.id.insert_or_send);
		// Whitespace only counts as empty: a dialog refuses it and nothing is sent.
		Dialog refused = ShadowDialog.getLatestDialog();
		assertTrue(refused.isShowing());
		assertEquals(chat.getString(R.string.input_null), txt(refused.findViewById(android.R.id.content), R.id.tv_title));
		assertEquals(stored, server.db.getAsJsonArray("consults").size());

		type(chat, R.id.input_text, "周日有门诊吗？");
		click(chat, R.id.insert_or_send);
		waitFor("the sent message", () -> lv.getAdapter().getCount() == 3);
		assertEquals("周日有门诊吗？", rowText(lv.getAdapter(), 2, R.id.customer_msg));
		JsonObject last = server.db.getAsJsonArray("consults").get(stored).getAsJsonObject();
		// The message is stored against object_id "1", the hospital being consulted.
		assertEquals("周日有门诊吗？|1", last.get("content").getAsString() + "|" + last.get("object_id").getAsString());

		server.route("/guide/consultadd", req -> { throw new Exception("down"); });
		type(chat, R.id.input_text, "周一呢？");
		click(chat, R.id.insert_or_send);
		waitFor("the failure", () -> "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
		// A failed send leaves the typed text in place so it can be sent again.
		assertEquals("周一呢？", text(chat, R.id.input_text));
	}

	@Test
	public void consultSignedOutAsksToSignInThenReloads() throws Exception {
		HospitalDetailsActivity d = details("协和");
		click(d, R.id.hospital_consult);
		GuideAdvisoryActivity chat = next(d, GuideAdvisoryActivity.class);
		// Signing in from the chat reloads the conversation, which then shows its two seeded
		// messages.
		signInThroughLogin(chat);
		ListView lv = (ListView) chat.findViewById(R.id.chat_list);
		waitFor("conversation", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
	}
}
