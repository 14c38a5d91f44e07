/*
 * Drives the doctor screens under Robolectric against the in-process BackendServer: the filter and
 * search screen feeding the doctor list, the list's wheel filters, sorting and paging, the details
 * screen with its introduction, appointments and reviews tabs, following, reminders, booking an
 * expert clinic and the my-doctors list. Tests reach the backend only through server.route, which
 * swaps the handler for a path, and server.db, the JSON store those handlers read and write. A
 * test can therefore fail, hold or change replies partway through a flow. Small helpers wait for
 * lists to fill and read row views built straight from adapters.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.activities.doctor.DoctorDetailsActivity;
import com.zenrolia.android.activities.doctor.DoctorFilterActivity;
import com.zenrolia.android.activities.doctor.DoctorListActivity;
import com.zenrolia.android.activities.doctor.DoctorServiceEvaluateActivity;
import com.zenrolia.android.activities.doctor.ExpertClinicReservation;
import com.zenrolia.android.activities.doctor.MyDoctors;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.android.widgets.CustomGridView;
import com.zenrolia.backend.BackendServer;

/** Issue 6: doctor screens. */
public class DoctorTest extends AppTest {

	/**
	 * Builds the count line exactly as the list shows it: the find string, the number and the
	 * doctors string joined with no spaces. It then polls until tv_count equals that whole line.
	 * For count "8" it waits for find + "8" + doctors. A stale count left by an earlier filter
	 * never matches, so each call waits for the reply to the latest change.
	 */
	private void waitForCount(Activity list, String count) throws InterruptedException {
		String want = list.getString(R.string.find) + count + list.getString(R.string.doctors);
		waitFor("count line " + want, () -> text(list, R.id.tv_count).equals(want));
	}

	/** Scrolls the list to its end and lets it come to rest, as a user's fling does. */

	/**
	 * Answers path's later pages once hold opens, failing them while down[0] is set; page 1 is
	 * answered as before. Returns the later pages asked for.
	 */
	private List<String> laterPages(String path, boolean[] down, CountDownLatch hold) throws Exception {
		// The route's current handler is kept before it is replaced, so every request that gets
		// through the wrapper is still answered by the real handler.
		BackendServer.Route real = server.route(path);
		// Copy-on-write because server threads add to this list while the test thread reads it.
		List<String> pages = new CopyOnWriteArrayList<String>();
		server.route(path, req -> {
			// Requests where req.p("page") is "1" skip both the record and the latch. The list's
			// first load is never held up or failed by this wrapper.
			if (!"1".equals(req.p("page"))) {
				// The page is recorded before the wait. The returned list therefore counts every
				// later-page request, even one that then fails, so a test can detect duplicate
				// requests.
				pages.add(req.p("page"));
				// A latch of zero returns at once. A latch of one blocks every later-page request
				// on the server side until the test counts it down, keeping it in flight while the
				// UI is scrolled again.
				hold.await();
				// down is read after the wait, so a test may flip it between requests. It is a
				// one-cell array because a lambda can only capture effectively final variables,
				// yet the test must change the value later.
				if (down[0])
					throw new Exception("down");
			}
			return real.handle(req);
		});
		// The same live list is returned, so later assertions also see pages requested after this
		// method has returned.
		return pages;
	}


	/**
	 * A one-letter suggestion opens the list with one doctor, and the test checks the row's score
	 * panel and dates. It then keeps a search in the history, pages, sets and clears each wheel
	 * filter, and finally sorts by score.
	 */
	@Test
	public void findDoctorBySuggestionHistoryFiltersAndSort() throws Exception {
		MainContentActivity main = start(MainContentActivity.class);
		click(main, R.id.ll_find_doctor);
		DoctorFilterActivity filter = next(main, DoctorFilterActivity.class);
		type(filter, R.id.et_search, "李");
		ListView auto = (ListView) filter.findViewById(R.id.lv_auto);
		waitFor("suggestions", () -> auto.getAdapter() != null && auto.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, filter.findViewById(R.id.ll_root).getVisibility());
		// The item is clicked with a null view, which exercises only the list's item-click
		// listener and the position.
		auto.performItemClick(null, 0, 0);
		DoctorListActivity list = next(filter, DoctorListActivity.class);
		// The filter screen finishes once it has started the list, so going back does not return
		// to it.
		assertTrue(filter.isFinishing());
		waitForCount(list, "1");
		ListView lv = (ListView) list.findViewById(R.id.doctor_list);
		assertEquals("李明华 主任医师", rowText(row(lv, 0), R.id.tv_name));

		// the score panel opens from the row and lists one score per speciality disease
		shadowOf(list.getMainLooper()).idle();
		View row = lv.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.expandable).getVisibility());
		assertTrue(row.findViewById(R.id.expandable_toggle_button).performClick());
		assertEquals(View.VISIBLE, row.findViewById(R.id.expandable).getVisibility());
		assertEquals(2, ((CustomGridView) row.findViewById(R.id.gv_score)).getAdapter().getCount());
		assertEquals("4.7", ((TextView) row.findViewById(R.id.tv_score)).getText().toString());

		// a bookable row's date opens the details on the appointments tab
		TextView date = (TextView) row.findViewById(R.id.tv_appointment);
		assertTrue(date.getText().toString().startsWith(list.getString(R.string.appointment) + " "));
		assertTrue(date.performClick());
		// getNextStartedActivity consumes the intent, so the item click below is checked against a
		// fresh one.
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals("101", details.getStringExtra("doctor_id"));
		assertEquals(1, details.getIntExtra("current_page", 0));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("101", shadowOf(list).getNextStartedActivity().getStringExtra("doctor_id"));

		// a typed search from the list's search icon is kept in the history
		click(list, R.id.title_opera);
		// The list starts the search for a result. The test starts the filter itself from that
		// intent and later hands the result back with receiveResult, as the framework would on
		// return.
		ShadowActivity.IntentForResult again = shadowOf(list).getNextStartedActivityForResult();
		DoctorFilterActivity filter2 = start(DoctorFilterActivity.class, again.intent);
		type(filter2, R.id.et_search, "医院");
		click(filter2, R.id.iv_search);
		assertEquals("医院", shadowOf(filter2).getResultIntent().getStringExtra("name"));
		// A third filter started from the same intent shows the history, which now holds the "医院"
		// search made just before. Clicking its single entry produces the result that is fed back
		// below.
		DoctorFilterActivity filter3 = start(DoctorFilterActivity.class, again.intent);
		ListView history = (ListView) filter3.findViewById(R.id.lv);
		assertEquals(1, history.getAdapter().getCount());
		history.performItemClick(null, 0, 0);
		shadowOf(list).receiveResult(again.intent, Activity.RESULT_OK, shadowOf(filter3).getResultIntent());
		waitForCount(list, "8");
		// The adapter counts one extra row, the footer, so minus 1 gives the doctors shown: 7 of
		// the 8 found on the first page.
		assertEquals(7, lv.getAdapter().getCount() - 1);
		// Stopping at the end loads page 2, which brings the shown rows to all 8.
		scrollToEnd(lv);
		waitFor("page 2", () -> lv.getAdapter().getCount() - 1 == 8);

		// Each wheel pick refilters at once, and index 0 clears that filter. The level goes to 6
		// and then back to 8.
		click(list, R.id.ll_level);
		pickWheels(1);
		waitForCount(list, "6");
		assertEquals("三级甲等", text(list, R.id.tv_level));
		click(list, R.id.ll_level);
		pickWheels(0);
		waitForCount(list, "8");
		click(list, R.id.ll_department);
		// The department picker has two wheels. (1, 1) picks a sub-department with 2 doctors, and
		// (1, 0) picks its parent, which is wider at 5.
		pickWheels(1, 1);
		waitForCount(list, "2");
		assertEquals("心血管内科", text(list, R.id.tv_department));
		click(list, R.id.ll_department);
		pickWheels(1, 0);
		waitForCount(list, "5");
		assertEquals("内科", text(list, R.id.tv_department));
		click(list, R.id.ll_area);
		pickWheels(2);
		waitForCount(list, "1");
		assertEquals("上海市", text(list, R.id.tv_area));
		// Clearing the area gives 5, not 8, because the department set by (1, 0) is still in
		// force. The trace runs 8 → 2 → 5 → 1 → 5.
		click(list, R.id.ll_area);
		pickWheels(0);
		waitForCount(list, "5");

		click(list, R.id.tv_order);
		// The sort choices live in a popup window, reached as the application's latest popup
		// rather than through the activity's views.
		TextView byScore = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tv_comment_score);
		assertTrue(byScore.performClick());
		// The sorted reload arrives asynchronously, so the test waits for the top row to change
		// instead of asserting right after the click.
		waitFor("sorted by score", () -> rowText(row(lv, 0), R.id.tv_name).startsWith("赵志强"));
		assertEquals(list.getString(R.string.disease_score), text(list, R.id.tv_order));
	}

	/** The list sorts near me from the stored fix; an empty result's only row, its footer, opens nothing. */
	@Test
	public void doctorListNearMeAndEmptyResult() throws Exception {
		// With this stored fix, near me is the order already shown, and it puts 周敏's row first
		// among the 8.
		MainContentActivity main = launchAt(31.2, 121.44);
		click(main, R.id.ll_find_doctor);
		DoctorFilterActivity filter = next(main, DoctorFilterActivity.class);
		type(filter, R.id.et_search, "医院");
		click(filter, R.id.iv_search);
		DoctorListActivity list = next(filter, DoctorListActivity.class);
		waitForCount(list, "8");
		assertEquals(list.getString(R.string.near_me), text(list, R.id.tv_order));
		ListView lv = (ListView) list.findViewById(R.id.doctor_list);
		assertTrue(rowText(row(lv, 0), R.id.tv_name).startsWith("周敏"));
		// a failed page 2 is asked for again at the next stop at the end
		boolean[] down = { true };
		// A zero latch holds no request. Only down decides whether page 2 fails.
		laterPages("/doctor/search", down, new CountDownLatch(0));
		scrollToEnd(lv);
		View loading = list.findViewById(R.id.pb_loading);
		// The loading view going back to GONE marks the failed request as finished. The next stop
		// at the end must then ask for page 2 again instead of treating it as loaded.
		waitFor("page 2 failed", () -> loading.getVisibility() == View.GONE);
		down[0] = false;
		scrollToEnd(lv);
		waitFor("page 2", () -> lv.getAdapter().getCount() - 1 == 8);
		click(list, R.id.tv_order);
		sortBy(R.id.tv_hospital_level);
		waitFor("sorted by level", () -> rowText(row(lv, 0), R.id.tv_name).startsWith("李明华"));
		click(list, R.id.tv_order);
		sortBy(R.id.tv_near_me);
		waitFor("sorted near me", () -> rowText(row(lv, 0), R.id.tv_name).startsWith("周敏"));

		click(list, R.id.title_opera);
		Intent words = shadowOf(list).getNextStartedActivityForResult().intent;
		DoctorFilterActivity none = start(DoctorFilterActivity.class, words);
		type(none, R.id.et_search, "无此医生");
		click(none, R.id.iv_search);
		// The "无此医生" result is handed back to the list, which refilters to zero doctors.
		shadowOf(list).receiveResult(words, Activity.RESULT_OK, shadowOf(none).getResultIntent());
		waitForCount(list, "0");
		// Cleared so that an intent started earlier cannot be mistaken for one opened by the
		// footer click.
		shadowOf(list).clearNextStartedActivities();
		// With no results the footer is the only adapter position, so position 0 is the footer.
		lv.performItemClick(null, 0, 0);
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	/** Before the levels and departments come (here they never do), their filters open nothing. */
	@Test
	public void doctorListFiltersWaitForTheirLists() throws Exception {
		// Both routes always throw and count their calls in one shared array cell, which the
		// lambdas can change.
		int[] asked = { 0 };
		server.route("/hospital/gethospitallevel", req -> { asked[0]++; throw new Exception("down"); });
		server.route("/department/getdictdepartmentlist", req -> { asked[0]++; throw new Exception("down"); });
		DoctorListActivity list = start(DoctorListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DoctorListActivity.class).putExtra("name", "李"));
		waitForCount(list, "1");
		// The latest dialog is taken before the clicks. Seeing the same object afterwards means
		// neither click opened a picker dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		// The calls so far are the failed first loads. The test then waits until the two routes
		// have together been called at least twice more.
		int failed = asked[0];
		click(list, R.id.ll_level);
		click(list, R.id.ll_department);
		assertSame(before, ShadowDialog.getLatestDialog());
		waitFor("both filter lists asked again", () -> asked[0] >= failed + 2);
	}

	private DoctorDetailsActivity details(String id) throws InterruptedException {
		// Starts the details screen for the given id and waits until the name is filled, which
		// marks the details reply as applied.
		DoctorDetailsActivity d = start(DoctorDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DoctorDetailsActivity.class).putExtra("doctor_id", id));
		waitFor("doctor details", () -> !text(d, R.id.person_name).isEmpty());
		return d;
	}

	/** The appointments tab's list, once its slots have come. */
	private ListView appointments(DoctorDetailsActivity d) throws InterruptedException {
		click(d, R.id.doctor_pro);
		ListView lv = (ListView) d.findViewById(R.id.doctor_appointment_list);
		waitFor("appointments", () -> lv.getAdapter() != null);
		return lv;
	}

	/**
	 * Builds a fresh, detached view for the position with no view to recycle. It reflects the
	 * adapter's data, but not state set on rows already on screen.
	 */
	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Gives doctor 101 seven more reviews, nine in all. */
	private void moreReviews() {
		// Each copy is a deep copy of the first stored comment with a new id ("90" to "96"), score
		// "4.0" and a time one second apart. Editing a copy never touches the original.
		for (int i = 0; i < 7; i++) {
			JsonObject c = server.db.getAsJsonArray("comments").get(0).getAsJsonObject().deepCopy();
			c.addProperty("id", "9" + i);
			c.addProperty("score", "4.0");
			c.addProperty("time", 1700000000 + i);
			server.db.getAsJsonArray("comments").add(c);
		}
	}

	/** The reviews tab's list, once its first page has come. */
	private ListView reviews(DoctorDetailsActivity d) throws InterruptedException {
		click(d, R.id.doctor_appraise);
		ListView reviews = (ListView) d.findViewById(R.id.doctor_appraise_list);
		waitFor("reviews", () -> reviews.getAdapter() != null);
		return reviews;
	}

	@Test
	public void doctorDetailsHeaderIntroductionAndPagedReviews() throws Exception {
		moreReviews();
		DoctorDetailsActivity d = details("101");
		assertEquals("李明华" + d.getString(R.string.doctor_title), text(d, R.id.title_desc));
		assertEquals("主任医师", text(d, R.id.doctor_intergral));
		assertEquals(d.getString(R.string.doctor_paint) + "2", text(d, R.id.doctor_user));
		assertEquals(d.getString(R.string.doctor_fans) + "1", text(d, R.id.doctor_fans));
		assertEquals(View.VISIBLE, d.findViewById(R.id.doctor_zhuan).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.doctor_shi).getVisibility());

		waitFor("hospital links", () -> d.findViewById(R.id.doctor_hospital_name) != null);
		assertEquals("京华协和医院-心内科", ((TextView) d.findViewById(R.id.doctor_hospital_name)).getText().toString());
		assertEquals("冠心病、高血压的诊断与介入治疗", text(d, R.id.doctor_goodat));
		assertEquals("从事心血管内科临床工作三十年。", text(d, R.id.doctor_introduce));
		ExpandableListView scores = (ExpandableListView) d.findViewById(R.id.doctor_score_list);
		assertEquals(2, scores.getExpandableListAdapter().getGroupCount());
		assertEquals(3, scores.getExpandableListAdapter().getChildrenCount(0));

		ListView reviews = reviews(d);
		// The 9 counts the two seeded reviews plus the seven from moreReviews, and 4.1 is the
		// average the screen shows over all nine.
		assertEquals("9", text(d, R.id.paint_count));
		assertEquals("4.1", text(d, R.id.paint_average));
		// Page 1 shows 7 of the 9 reviews. The minus 1 leaves out the adapter's extra row.
		assertEquals(7, reviews.getAdapter().getCount() - 1);
		assertEquals("排队时间有点长，医生很专业。", rowText(row(reviews, 0), R.id.appraise_content));
		assertEquals("高血压", rowText(row(reviews, 0), R.id.appraise_type));
		// stopped at the end twice before page 2's reply, which fails: one request, asked again later
		boolean[] down = { true };
		CountDownLatch hold = new CountDownLatch(1);
		List<String> pages = laterPages("/comment/commentlist", down, hold);
		View loading = reviews.findViewById(R.id.pb_loading);
		// Page 2 is held, so the second stop at the end happens while the first request is still
		// in flight. It must not send another request.
		scrollToEnd(reviews);
		scrollToEnd(reviews);
		// Releasing the latch lets the held request go on to fail, since down is still true.
		hold.countDown();
		waitFor("page 2 failed", () -> loading.getVisibility() == View.GONE);
		down[0] = false;
		scrollToEnd(reviews);
		waitFor("review page 2", () -> reviews.getAdapter().getCount() - 1 == 9);
		// Exactly two page-2 requests are made: the held one that failed and the retry after down
		// was cleared.
		assertEquals(Arrays.asList("2", "2"), pages);
	}

	/** A later page refused with a code leaves the reviews already shown. */
	@Test
	public void reviewsStayWhenALaterPageIsRefused() throws Exception {
		moreReviews();
		ListView reviews = reviews(details("101"));
		// Every request now gets reply(3), a refusal. Page 1 is already shown, so only the later
		// page meets it.
		server.route("/comment/commentlist", req -> BackendServer.reply(3));
		scrollToEnd(reviews);
		View loading = reviews.findViewById(R.id.pb_loading);
		waitFor("page 2 refused", () -> loading.getVisibility() == View.GONE);
		// Still the 7 rows from page 1, with nothing cleared by the refusal.
		assertEquals(7, reviews.getAdapter().getCount() - 1);
	}

	/**
	 * Re-created by the system (as on rotation), the screen shows its tabs again from saved state;
	 * the replies that the first screen's tabs asked for come after it went.
	 */
	@Test
	public void doctorDetailsRecreated() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// Both tab routes wait on one latch. Each wrapper captures its own real handler, taken per
		// loop iteration.
		for (String path : new String[] { "/comment/commentlist", "/doctor/getdoctoroutpatients" }) {
			BackendServer.Route real = server.route(path);
			server.route(path, req -> { hold.await(); return real.handle(req); });
		}
		ActivityController<DoctorDetailsActivity> c = Robolectric.buildActivity(DoctorDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DoctorDetailsActivity.class).putExtra("doctor_id", "101"));
		// setup runs the activity up to resumed. The controller is kept so that this same activity
		// can be recreated.
		DoctorDetailsActivity first = c.setup().get();
		waitFor("doctor details", () -> !text(first, R.id.person_name).isEmpty());
		// Opening the appointments tab on the first instance sends a request that the latch holds.
		click(first, R.id.doctor_pro);
		// recreate destroys the first instance and builds a new one from its saved state. The
		// latch is released only afterwards, so the held replies land after the first screen is
		// gone.
		DoctorDetailsActivity d = c.recreate().get();
		hold.countDown();
		waitFor("doctor details again", () -> !text(d, R.id.person_name).isEmpty());
		assertEquals("京华协和医院-心内科", ((TextView) d.findViewById(R.id.doctor_hospital_name)).getText().toString());
		// More than one row, the head, means slots were shown.
		assertTrue(appointments(d).getAdapter().getCount() > 1);
		// 3 rows are the two seeded reviews plus the extra row, since moreReviews was not called
		// here.
		assertEquals(3, reviews(d).getAdapter().getCount());
	}

	/** With no details (an unknown doctor, then a failed request), the tabs and the follow button do nothing. */
	@Test
	public void doctorDetailsMissingLeaveTabsAndFollowIdle() throws Exception {
		// Id 999 is not in the store. The second pass uses 101 after the first pass made the
		// details route throw, so it covers a failed request.
		for (String id : new String[] { "999", "101" }) {
			DoctorDetailsActivity d = start(DoctorDetailsActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), DoctorDetailsActivity.class).putExtra("doctor_id", id));
			// The loading dialog closing marks the request as done, whether it found nothing or
			// failed.
			waitFor("no details", () -> !ShadowDialog.getLatestDialog().isShowing());
			for (int tab : new int[] { R.id.doctor_intro, R.id.doctor_pro, R.id.doctor_appraise, R.id.doctor_attention })
				click(d, tab);
			// The follow button stays enabled after being clicked with no details.
			assertTrue(d.findViewById(R.id.doctor_attention).isEnabled());
			server.route("/doctor/getdoctordetail", req -> { throw new Exception("down"); });
		}
	}

	@Test
	public void followAndUnfollowDoctor() throws Exception {
		signIn();
		DoctorDetailsActivity d = details("102");
		ImageView follow = (ImageView) d.findViewById(R.id.doctor_attention);
		// A signed-in user who does not follow doctor 102 sees the plain follow drawable.
		assertEquals(R.drawable.attention, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertTrue(follow.performClick());
		waitFor("followed", () -> d.getString(R.string.attention_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.attention_cancel, shadowOf(follow.getDrawable()).getCreatedFromResId());
		// The store held two follows before, so the new one sits at index 2, naming doctor 102 and
		// uid 1.
		JsonObject a = server.db.getAsJsonArray("attentions").get(2).getAsJsonObject();
		assertEquals("102", a.get("doctor_id").getAsString());
		assertEquals("1", a.get("uid").getAsString());

		assertTrue(follow.performClick());
		waitFor("unfollowed", () -> d.getString(R.string.attention_cancel_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.attention, shadowOf(follow.getDrawable()).getCreatedFromResId());
		// Unfollowing removes that record and leaves the two there were before.
		assertEquals(2, server.db.getAsJsonArray("attentions").size());

		// a follow already dropped elsewhere cannot be cancelled
		DoctorDetailsActivity d2 = details("101");
		// The first stored follow is removed after the screen loaded, so the cancel request it
		// sends is refused.
		server.db.getAsJsonArray("attentions").remove(0);
		assertTrue(d2.findViewById(R.id.doctor_attention).performClick());
		waitFor("cancel refused", () -> d2.getString(R.string.attention_cancel_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the button is enabled again, so the user can retry.
		assertTrue(d2.findViewById(R.id.doctor_attention).isEnabled());
	}

	@Test
	public void followSignedOutSignsInThenFollows() throws Exception {
		// Signed out, a click on follow leads into login. signInThroughLogin completes that from
		// this screen.
		DoctorDetailsActivity d = details("102");
		ImageView follow = (ImageView) d.findViewById(R.id.doctor_attention);
		assertTrue(follow.performClick());
		signInThroughLogin(d);
		// The button is only re-enabled once the screen is back, so the test waits for it before
		// clicking again.
		waitFor("follow usable again", follow::isEnabled);
		assertTrue(follow.performClick());
		waitFor("followed", () -> d.getString(R.string.attention_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void appointmentsTabAndReminder() throws Exception {
		DoctorDetailsActivity out = details("101");
		ListView lv = appointments(out);
		View head = row(lv, 0);
		// Signed out, the head row hides the reminder.
		assertEquals(View.GONE, head.findViewById(R.id.tv_remind).getVisibility());
		int slots = 0, open = 0;
		for (JsonElement e : server.db.getAsJsonArray("slots")) {
			JsonObject x = e.getAsJsonObject();
			// A slot counts if it belongs to doctor 101 and its time is at or after the start of
			// today in the system zone. It is open only if it has places left and is_stop is "1".
			if (x.get("doctor_id").getAsString().equals("101") && x.get("time").getAsLong() >= LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()) {
				slots++;
				if (x.get("amount").getAsInt() > 0 && x.get("is_stop").getAsString().equals("1"))
					open++;
			}
		}
		// Row 0 is the head, so the slots occupy rows 1 to slots.
		assertEquals(slots, lv.getAdapter().getCount() - 1);
		int bookable = 0;
		for (int i = 1; i <= slots; i++) {
			View r = row(lv, i);
			assertEquals("¥50", rowText(r, R.id.appointment_price));
			assertEquals("专家门诊", rowText(r, R.id.appointment_type));
			assertTrue(rowText(r, R.id.appointment_week).startsWith("星期"));
			// A row's button is enabled for an open slot and then reads make-an-appointment.
			// Otherwise it reads non-appointment.
			if (r.findViewById(R.id.appointment_enter).isEnabled()) {
				bookable++;
				assertEquals(out.getString(R.string.make_an_appiontment), rowText(r, R.id.appointment_enter));
			} else
				assertEquals(out.getString(R.string.non_appointment), rowText(r, R.id.appointment_enter));
		}
		assertEquals(open, bookable);
		// The seed must hold both open and closed future slots for these checks to mean anything.
		assertTrue(bookable > 0 && bookable < slots);

		signIn();
		DoctorDetailsActivity d = details("101");
		// Signed in, the head row shows the reminder toggle.
		TextView remind = (TextView) row(appointments(d), 0).findViewById(R.id.tv_remind);
		assertEquals(d.getString(R.string.doctor_remind), remind.getText().toString());
		assertTrue(remind.performClick());
		waitFor("reminder set", () -> remind.getText().toString().equals(d.getString(R.string.cancel_remind)));
		JsonObject r = server.db.getAsJsonArray("reminders").get(0).getAsJsonObject();
		// The reminder is stored with obj_id "101", the doctor.
		assertEquals("101", r.get("obj_id").getAsString());

		// A new details screen reads the reminder back from the server, so its label already
		// offers to cancel.
		TextView again = (TextView) row(appointments(details("101")), 0).findViewById(R.id.tv_remind);
		assertEquals(d.getString(R.string.cancel_remind), again.getText().toString());
		assertTrue(again.performClick());
		waitFor("reminder dropped", () -> again.getText().toString().equals(d.getString(R.string.doctor_remind)));
		// Cancelling removes the only stored reminder.
		assertEquals(0, server.db.getAsJsonArray("reminders").size());
	}

	private static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString();
	}

	/** Submits the form and waits for the dialog that the reply brings. */
	private String submit(ExpertClinicReservation form) throws InterruptedException {
		// The dialog shown before submitting is remembered, so the wait ends only on a new dialog
		// raised by the reply.
		Dialog before = ShadowDialog.getLatestDialog();
		click(form, R.id.title_opera);
		waitFor("booking reply", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		String title = dialogTitle();
		// OK dismisses the dialog so the next submit starts clean. The title is returned for
		// comparison.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick());
		return title;
	}

	@Test
	public void bookExpertClinicAndItsRefusals() throws Exception {
		ListView out = appointments(details("101"));
		// Finds the first bookable row. Such a row exists, as appointmentsTabAndReminder asserts.
		int pos = 1;
		while (!row(out, pos).findViewById(R.id.appointment_enter).isEnabled())
			pos++;
		// The list's context is the hosting details activity, which is where the started intents
		// are read.
		Activity host = (Activity) out.getContext();
		assertTrue(row(out, pos).findViewById(R.id.appointment_enter).performClick());
		// Signed out, booking goes to login.
		next(host, LoginActivity.class);

		signIn();
		ListView lv = appointments(details("101"));
		host = (Activity) lv.getContext();
		// The same position is bookable again because the store has not changed.
		assertTrue(row(lv, pos).findViewById(R.id.appointment_enter).performClick());
		ExpertClinicReservation form = next(host, ExpertClinicReservation.class);
		String slotId = form.getIntent().getStringExtra("out_patient_id");
		JsonObject slot = null;
		// The form's slot id finds the live JsonObject in the store. Changes made to it below
		// change what the server sees.
		for (JsonElement e : server.db.getAsJsonArray("slots"))
			if (e.getAsJsonObject().get("outpatient_date_id").getAsString().equals(slotId))
				slot = e.getAsJsonObject();
		int places = slot.get("amount").getAsInt();
		assertEquals("李明华", text(form, R.id.doctor_name_txt));
		assertEquals("心内科", text(form, R.id.depart_name_txt));
		Spinner diseases = (Spinner) form.findViewById(R.id.choose_disease);
		waitFor("diseases", () -> diseases.getAdapter().getCount() == 3);
		assertEquals("高血压", diseases.getAdapter().getItem(2));
		// Selecting index 2 and idling the looper lets the spinner's selection callback run before
		// the form is submitted.
		diseases.setSelection(2);
		shadowOf(form.getMainLooper()).idle();

		click(form, R.id.title_opera);
		// With no patient chosen, submitting shows a toast.
		assertEquals("请选择就诊人", ShadowToast.getTextOfLatestToast());
		click(form, R.id.input_patient_layout);
		ShadowActivity.IntentForResult pickIntent = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(2, pickIntent.intent.getIntExtra("enterType", 0));
		PatientActivity picker = start(PatientActivity.class, pickIntent.intent);
		ListView patients = (ListView) picker.findViewById(R.id.lv);
		waitFor("patients", () -> patients.getAdapter().getCount() == 2);
		// Position 1 picks the second patient, 李秀英.
		patients.performItemClick(null, 1, 1);
		click(picker, R.id.title_opera);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed back to the form, as the framework would
		// do on return.
		shadowOf(form).receiveResult(pickIntent.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("李秀英", text(form, R.id.patient_name));
		((RadioButton) form.findViewById(R.id.reclinic_radio)).setChecked(true);

		assertEquals("挂号成功。", submit(form));
		assertTrue(form.isFinishing());
		JsonArray orders = server.db.getAsJsonArray("orders");
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		assertEquals(slotId, order.get("outpatient_date_id").getAsString());
		assertEquals("502", order.get("patient_id").getAsString());
		assertEquals("2", order.get("disease_id").getAsString());
		assertEquals("1", order.get("first_visit").getAsString());
		assertEquals("10", order.get("status").getAsString());
		// A successful booking takes one place from the live slot.
		assertEquals(places - 1, slot.get("amount").getAsInt());

		// the same patient again, then the slot changing in the store under the open form
		assertEquals("不能重复挂号", submit(form));
		// Each refusal comes from editing the live slot or the patient list, and the edit is
		// undone afterwards. Only one condition fails at a time: stopped clinic, no places,
		// missing patient, missing slot.
		slot.addProperty("is_stop", "0");
		assertEquals("门诊已停诊", submit(form));
		slot.addProperty("is_stop", "1");
		int left = slot.get("amount").getAsInt();
		slot.addProperty("amount", 0);
		assertEquals("号额已用完", submit(form));
		slot.addProperty("amount", left);
		JsonElement patient = server.db.getAsJsonArray("patients").remove(1);
		assertEquals("预约挂号失败", submit(form));
		server.db.getAsJsonArray("patients").add(patient);
		server.db.getAsJsonArray("slots").remove(slot);
		assertEquals("门诊信息不存在", submit(form));
		assertEquals(orders.size(), server.db.getAsJsonArray("orders").size());
	}

	@Test
	public void myDoctorsListsBookedDoctorsPerPatient() throws Exception {
		signIn();
		MyDoctors mine = start(MyDoctors.class);
		// Waits until the count line holds a "1", meaning the reply has been applied.
		waitFor("my doctors", () -> text(mine, R.id.doctors_num).contains("1"));
		assertEquals(mine.getString(R.string.mydoctor_count1) + "1" + mine.getString(R.string.mydoctor_count2), text(mine, R.id.doctors_num));
		// Each patient is shown with their count, tab-separated with a trailing tab.
		assertEquals("张小明(1)\t李秀英(1)\t", text(mine, R.id.separat_doctors));
		ListView lv = (ListView) mine.findViewById(R.id.doctors_list);
		View r = row(lv, 0);
		assertEquals("李明华  主任医师", rowText(r, R.id.doctor_name));
		assertEquals("京华协和医院-心内科", rowText(r, R.id.doctor_level));
		assertEquals("2" + mine.getString(R.string.patient_count), rowText(r, R.id.tv_mydoctor_patient_num));
		assertEquals("张小明", rowText(r, R.id.tv_mydoctor_patient_name));
		assertEquals("2030-01-07", rowText(r, R.id.tv_mydoctor_patient_time));
		assertEquals("专家门诊", rowText(r, R.id.tv_mydoctor_patient_type));
		lv.performItemClick(r, 0, 0);
		// Clicking the row opens the details for doctor 101.
		assertEquals("101", next(mine, DoctorDetailsActivity.class).getIntent().getStringExtra("doctor_id"));

		// Replacing orders with an empty array makes a new screen show the no-data view and hide
		// the list.
		server.db.add("orders", new JsonArray());
		MyDoctors none = start(MyDoctors.class);
		waitFor("no doctors", () -> none.findViewById(R.id.tv_doctors_nodata).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.doctors_list).getVisibility());
	}

	@Test
	public void serviceEvaluationOpensAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorServiceEvaluateActivity.class);
		Activity a = start(DoctorServiceEvaluateActivity.class, intent);
		assertEquals(a.getString(R.string.evaluate_service), text(a, R.id.title_desc));
		assertEquals(a.getString(R.string.submit), text(a, R.id.title_opera));
		click(a, R.id.title_opera);
		assertTrue(a.isFinishing());
		// The same intent starts a second instance, so both submit and back are checked to finish
		// the screen.
		Activity b = start(DoctorServiceEvaluateActivity.class, intent);
		click(b, R.id.title_back);
		assertTrue(b.isFinishing());
	}
}
