/*
 * Drives the signed-in Me tab of MainContentActivity against the test backend. Each test seeds or
 * edits server.db, opens the activity through openMe, then touches views, list rows and dialogs,
 * and checks both the screen and the JSON store. Assertions are gated by polling with waitFor or
 * by idling the main looper, so backend replies land before anything is read. Lists are measured
 * and laid out by hand, because rows exist only as laid-out children. Several tests swap a route
 * on server for one that throws or waits on a latch, to check retrying, paging one request at a
 * time, and recreation while replies are pending.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.GuideAdvisoryActivity;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.activities.ServiceEvaluateActivity;
import com.zenrolia.android.activities.doctor.DoctorDetailsActivity;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.backend.BackendServer;

/** Issue 9: the Me tab of MainContentActivity, signed in as the seeded user. */
public class MeTabTest extends AppTest {

	/** Signs the seeded user in and starts the app as the launcher does: it opens on the Me tab. */
	private MainContentActivity openMe() throws Exception {
		// signIn must come first: the assertion below expects the launcher start to land on the Me
		// tab only because a user is signed in.
		signIn();
		MainContentActivity main = start(MainContentActivity.class, launcher());
		assertEquals("signed in, the app opens on the Me tab", main.getString(R.string.me), text(main, R.id.title_desc));
		// The credits line is filled by the user-info reply, so non-empty text marks the header as
		// loaded. Callers can read the name and credits straight after.
		waitFor("the header", () -> text(main, R.id.person_intergral).length() > 0);
		return main;
	}

	/**
	 * Waits until the list at id holds exactly rows data rows and returns it. Each poll measures
	 * and lays the list out at 480 by 4000 pixels, so the adapter's rows become children that
	 * row() can reach. Footer views are subtracted from getCount, so a loading or failure footer
	 * is not counted, and rows of 0 waits for an emptied list.
	 */
	private ListView list(Activity a, int id, int rows) throws Exception {
		ListView lv = (ListView) a.findViewById(id);
		waitFor(rows + " rows in the list", () -> {
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 480, 4000);
			return lv.getAdapter() != null && lv.getCount() - lv.getFooterViewsCount() == rows;
		});
		return lv;
	}

	/** Drags the list up by its whole length and lets it settle, as a finger does. */
	private static void dragToEnd(ListView lv) {
		// The short 300-pixel viewport makes the list scrollable, so the drag can reach its end
		// and the next page gets asked for, as the paging tests rely on.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 300);
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 280, 0));
		// Moves run from 260 down to -2980 in 20-pixel steps, 100 ms apart, which is far more than
		// the list's height.
		for (int y = 260; y > -3000; y -= 20)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 100, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, -3000, 0));
		// Two seconds of idling let the scroll settle and any posted bottom-of-list work run
		// before the caller waits for rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Swipes from x 300 to 40 in 20-pixel steps 10 ms apart, one page forward. The
	 * headerShowsUserAndTabsSwitchPages test relies on it turning the pager from page 2 to 3.
	 */
	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int x = 280; x >= 40; x -= 20)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 40, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Adapter positions count from the list's start, but children count from the first visible
	 * row. Position i must therefore be on screen; after dragToEnd the offset from
	 * getFirstVisiblePosition matters.
	 */
	private static View row(ListView lv, int i) {
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void click(View row, int id) {
		assertTrue(row.findViewById(id).performClick());
	}

	/**
	 * Matches only a showing latest dialog whose tv_title equals title. An earlier dialog still on
	 * record does not satisfy it, so a chain of dialogs can be stepped through by title.
	 */
	private Dialog dialog(String title) throws Exception {
		waitFor("dialog " + title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	/** Lets a reply that changes nothing on screen come back. */
	private void settle() throws Exception {
		// The deadline is fixed before polling, so the wait lasts about one second however often
		// waitFor checks.
		long end = System.currentTimeMillis() + 1000;
		waitFor("a second", () -> System.currentTimeMillis() > end);
	}

	private static void press(Dialog d, int button) {
		assertTrue(d.findViewById(button).performClick());
	}

	/**
	 * Returns the store's own JsonObject for the order with that id, or null if there is none.
	 * addProperty on the result changes what the backend serves next.
	 */
	private JsonObject order(String id) {
		for (JsonElement e : server.db.getAsJsonArray("orders"))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/**
	 * Counts records of kind whose key is present and equals value as a string. Records without
	 * the key are skipped rather than failing getAsString.
	 */
	private int count(String kind, String key, String value) {
		int n = 0;
		for (JsonElement e : server.db.getAsJsonArray(kind))
			if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value))
				n++;
		return n;
	}

	/**
	 * Clicks a header tab, idles a second for the pager to move, and checks that the pager shows
	 * page. The tests use 1 for appointments, 2 for consults and 3 for attentions.
	 */
	private void tab(MainContentActivity main, int tab, int page) {
		click(main, tab);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(page, ((ViewPager) main.findViewById(R.id.person_viewpager)).getCurrentItem());
	}

	/**
	 * Tab backgrounds are ColorDrawables, so comparing their colours with person_bar_ground tells
	 * which tab is marked as selected.
	 */
	private static int colour(Activity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void headerShowsUserAndTabsSwitchPages() throws Exception {
		// The avatar is set in the store before opening, so the user-info reply carries it and the
		// app saves it for getAvatarURL.
		String avatar = server.baseUrl() + "/avatar/1.jpeg";
		server.db.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("avatar", avatar);
		MainContentActivity main = openMe();
		assertEquals("张小明", text(main, R.id.person_name));
		assertEquals(avatar, HttpInteractive.getInstance().getAvatarURL(main));
		// Credits show as the person_code label followed by the seeded user's total of 11.
		assertEquals(main.getString(R.string.person_code) + "11", text(main, R.id.person_intergral));
		int selected = main.getResources().getColor(R.color.person_bar_ground);
		assertEquals(selected, colour(main, R.id.person_message));

		tab(main, R.id.person_consult, 2);
		assertEquals(selected, colour(main, R.id.person_consult));
		// Swiping from the consult page reaches the attention page. The highlight follows the
		// pager, not only tab clicks, so consult loses its colour.
		swipeLeft((ViewPager) main.findViewById(R.id.person_viewpager));
		assertEquals(3, ((ViewPager) main.findViewById(R.id.person_viewpager)).getCurrentItem());
		assertEquals(selected, colour(main, R.id.person_attention));
		assertFalse(selected == colour(main, R.id.person_consult));

		click(main, R.id.person_head);
		assertEquals(PersonalCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// With an empty nickname, a second openMe falls back to showing the account's mobile
		// instead of a name.
		server.db.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("nickname", "");
		assertEquals("13800000000", text(openMe(), R.id.person_name));
	}

	@Test
	public void messagesPageByTenWithUnreadMarks() throws Exception {
		JsonObject user = server.db.getAsJsonArray("users").get(0).getAsJsonObject();
		// The seeded message is made unread and given a known time, so its unread mark and time
		// text can be checked once it appears on page 2.
		server.db.getAsJsonArray("messages").get(0).getAsJsonObject().addProperty("is_read", "0");
		server.db.getAsJsonArray("messages").get(0).getAsJsonObject().addProperty("time", afternoon());
		// Eight new messages plus the four seeded ones make 12. The first page shows 10, newest
		// first, and the drag to the end brings the last 2.
		for (int i = 0; i < 8; i++)
			com.zenrolia.backend.Events.message(server, user, "消息" + i, "内容" + i);
		MainContentActivity main = openMe();
		ListView lv = list(main, R.id.person_message_list, 10);
		assertEquals("消息7", text(row(lv, 0), R.id.message_title));
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.message_icon).getVisibility());
		// Rows keep the mark they had when their page came, yet the store already counts one
		// unread, the oldest. Serving a page therefore marks its messages read in the store.
		assertEquals(View.INVISIBLE, row(lv, 9).findViewById(R.id.message_icon).getVisibility());
		assertEquals("only the oldest is still unread", 1, count("messages", "is_read", "0"));

		dragToEnd(lv);
		lv = list(main, R.id.person_message_list, 12);
		assertEquals("注册成功", text(row(lv, 11), R.id.message_title));
		assertEquals("2025-01-10 15:30", text(row(lv, 11), R.id.message_time));
		// Once page 2, holding the oldest message, is served, no unread messages remain.
		assertEquals(View.VISIBLE, row(lv, 11).findViewById(R.id.message_icon).getVisibility());
		assertEquals(0, count("messages", "is_read", "0"));
	}

	@Test
	public void waitingBookingIsCancelledAndItsPlaceComesBack() throws Exception {
		// The slot's place count is read first. Pointing order 3 at this slot lets the cancel be
		// checked by that count rising by one.
		JsonObject slot = server.db.getAsJsonArray("slots").get(0).getAsJsonObject();
		int places = slot.get("amount").getAsInt();
		order("3").addProperty("outpatient_date_id", slot.get("outpatient_date_id").getAsString());
		MainContentActivity main = openMe();
		tab(main, R.id.person_appiontment, 1);
		ListView lv = list(main, R.id.person_appiontment_list, 3);
		// Before any filter is chosen, the all filter is shown with all three orders counted.
		assertEquals(main.getString(R.string.person_appointment_all), text(main, R.id.a_title));
		assertEquals("3", text(main, R.id.a_number));

		click(main, R.id.appiont_top);
		// quit_down_layout is hidden while no order counts under it; after the cancel below it
		// shows with a count of 1, and the waiting entry is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.quit_down_layout).getVisibility());
		assertEquals("1", text(main, R.id.wait_process));
		click(main, R.id.wait_process_layout);
		lv = list(main, R.id.person_appiontment_list, 1);
		assertEquals(main.getString(R.string.waiting_clinic), text(main, R.id.a_title));
		assertEquals("20300107003", text(row(lv, 0), R.id.top_number));

		// Cancelling passes two dialogs: cancel_apply, pressed on btn_cancel, and then the
		// with_drawing_success notice, pressed on btn_ok.
		click(row(lv, 0), R.id.left_bar);
		press(dialog(main.getString(R.string.cancel_apply)), R.id.btn_cancel);
		press(dialog(main.getString(R.string.with_drawing_success)), R.id.btn_ok);
		// After the notice the list reloads with all three orders. In the store the order's status
		// changes, the slot gains one place, and one matching message is added.
		lv = list(main, R.id.person_appiontment_list, 3);
		assertEquals("6", order("3").get("status").getAsString());
		assertEquals(places + 1, slot.get("amount").getAsInt());
		assertEquals(1, count("messages", "title", "退号成功"));
		click(main, R.id.appiont_top);
		assertEquals(View.VISIBLE, main.findViewById(R.id.quit_down_layout).getVisibility());
		assertEquals("1", text(main, R.id.quit_down));
		assertEquals(View.GONE, main.findViewById(R.id.wait_process_layout).getVisibility());
	}

	@Test
	public void cancelRefusalsShowTheirNotices() throws Exception {
		MainContentActivity main = openMe();
		tab(main, R.id.person_appiontment, 1);
		View waiting = row(list(main, R.id.person_appiontment_list, 3), 0);
		// Each case changes one field of order 3 so the backend refuses the cancel with its own
		// notice. The old value is put back after each case, so all cases run on the same row.
		String[][] cases = { { "status", "3", main.getString(R.string.cannot_with_drawing) },
				{ "status", "6", main.getString(R.string.with_drawing_repeated) },
				{ "order_time", "1700000000", main.getString(R.string.with_drawing_failed) },
				{ "uid", "2", main.getString(R.string.with_drawing_not_exist) } };
		for (String[] c : cases) {
			JsonObject o = order("3");
			String old = o.get(c[0]).getAsString();
			o.addProperty(c[0], c[1]);
			click(waiting, R.id.left_bar);
			press(dialog(main.getString(R.string.cancel_apply)), R.id.btn_cancel);
			press(dialog(c[2]), R.id.btn_ok);
			o.addProperty(c[0], old);
		}
		// The status ends as it began, which shows every case was undone.
		assertEquals("10", order("3").get("status").getAsString());
	}

	/**
	 * Opens the rating page from the second appointment row, whose comment button is live. The
	 * page is checked to carry order id 2.
	 */
	private ServiceEvaluateActivity rateSecondVisit(MainContentActivity main) throws Exception {
		tab(main, R.id.person_appiontment, 1);
		View done = row(list(main, R.id.person_appiontment_list, 3), 1);
		assertEquals("评论", text(done, R.id.person_appraise));
		click(done, R.id.person_appraise);
		ServiceEvaluateActivity rate = next(main, ServiceEvaluateActivity.class);
		assertEquals("2", rate.getIntent().getStringExtra("reg_order_id"));
		return rate;
	}

	/**
	 * Sets the three rating bars in the order service, communication, recommendation.
	 */
	private static void stars(Activity a, int service, int talk, int recommend) {
		((RatingBar) a.findViewById(R.id.service_rating)).setRating(service);
		((RatingBar) a.findViewById(R.id.communication_rating)).setRating(talk);
		((RatingBar) a.findViewById(R.id.recommended_rating)).setRating(recommend);
	}

	@Test
	public void doneVisitIsRatedAndShowsInTheDoctorsReviews() throws Exception {
		MainContentActivity main = openMe();
		ServiceEvaluateActivity rate = rateSecondVisit(main);
		stars(rate, 4, 5, 3);
		type(rate, R.id.evaluate_input, "医生很细心");
		click(rate, R.id.title_opera);
		press(dialog(rate.getString(R.string.comment_success)), R.id.btn_ok);
		assertTrue(rate.isFinishing());
		// Submitting finishes the page with result code 4 for its caller, after the
		// comment_success dialog.
		assertEquals(4, shadowOf(rate).getResultCode());

		assertEquals("1", order("2").get("commented").getAsString());
		// Four comments are seeded, so the new one sits at index 4. Its score is stored as 4.0 and
		// the three ratings are kept as separate fields.
		JsonObject c = server.db.getAsJsonArray("comments").get(4).getAsJsonObject();
		assertEquals("101", c.get("doctor_id").getAsString());
		assertEquals("医生很细心", c.get("content").getAsString());
		assertEquals("4.0", c.get("score").getAsString());
		assertEquals("4 5 3", c.get("service") + " " + c.get("communication") + " " + c.get("recommend"));
		// The doctor's review list is fetched from the backend over HTTP with a form-encoded POST,
		// outside the app, to check the new comment is listed there.
		String reviews = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/comment/commentlist"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("type=1&object_id=101")).build(),
				BodyHandlers.ofString()).body();
		assertTrue("the doctor's reviews hold it: " + reviews, reviews.contains("医生很细心"));
		// Rating earns exactly one credit record of type 2.
		assertEquals(1, count("credits", "type", "2"));

		// Switching the filter to already_over leaves two orders, with the rated visit first. Its
		// button now reads as commented and is disabled.
		click(main, R.id.appiont_top);
		click(main, R.id.already_over_layout);
		View done = row(list(main, R.id.person_appiontment_list, 2), 0);
		assertEquals("已评论", text(done, R.id.person_appraise));
		assertFalse(done.findViewById(R.id.person_appraise).isEnabled());
	}

	@Test
	public void ratingRefusals() throws Exception {
		MainContentActivity main = openMe();
		ServiceEvaluateActivity rate = rateSecondVisit(main);
		// Dialog records are cleared first. A null latest dialog after submitting with no stars
		// set therefore shows that no dialog came up, and the page stays open.
		ShadowDialog.reset();
		click(rate, R.id.title_opera);
		settle();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(rate.isFinishing());

		stars(rate, 5, 5, 5);
		// Status 10 on the order gets the treatment_info refusal. Status 3 with commented set then
		// gets already_evaluate, which closes the page, and no comment is stored for order 2.
		order("2").addProperty("status", "10");
		click(rate, R.id.title_opera);
		dialog(rate.getString(R.string.treatment_info));
		order("2").addProperty("status", "3");
		order("2").addProperty("commented", "1");
		click(rate, R.id.title_opera);
		press(dialog(rate.getString(R.string.already_evaluate)), R.id.btn_ok);
		assertTrue(rate.isFinishing());
		assertEquals(0, count("comments", "order_id", "2"));

		// A fresh page from the same intent checks failure: with the add-comment route throwing,
		// the app shows its timeout toast.
		ServiceEvaluateActivity again = start(ServiceEvaluateActivity.class, rate.getIntent());
		stars(again, 5, 5, 5);
		server.route("/comment/addcomment", req -> { throw new Exception("down"); });
		click(again, R.id.title_opera);
		waitFor("the failure", () -> "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void consultationOpensItsConversation() throws Exception {
		// Every consult gets the known time, so the row's time text can be compared exactly.
		for (JsonElement c : server.db.getAsJsonArray("consults"))
			c.getAsJsonObject().addProperty("time", afternoon());
		MainContentActivity main = openMe();
		tab(main, R.id.person_consult, 2);
		ListView lv = list(main, R.id.person_consult_list, 1);
		View r = row(lv, 0);
		assertEquals("京华协和医院", text(r, R.id.obj_name));
		assertEquals("您好，心内科周六上午有李明华主任的专家门诊。", text(r, R.id.consult_content));
		assertEquals("2025-01-10 15:30", text(r, R.id.consult_time));
		assertEquals(View.VISIBLE, r.findViewById(R.id.consult_icon).getVisibility());
		// Clicking the row opens the conversation for that hospital, whose chat list then loads
		// two entries.
		lv.performItemClick(r, 0, 0);
		GuideAdvisoryActivity chat = next(main, GuideAdvisoryActivity.class);
		assertEquals("京华协和医院", text(chat, R.id.hospital_des));
		list(chat, R.id.chat_list, 2);
	}

	@Test
	public void followedDoctorsAndHospitalsOpenAndCancel() throws Exception {
		MainContentActivity main = openMe();
		tab(main, R.id.person_attention, 3);
		ListView lv = list(main, R.id.person_attention_doctor_list, 1);
		View r = row(lv, 0);
		assertTrue(text(r, R.id.doctor_name).startsWith("李明华"));
		// The click goes to the icon's parent, which opens the doctor's details page with
		// doctor_id 101.
		assertTrue(((View) r.findViewById(R.id.doctor_icon).getParent()).performClick());
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(DoctorDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101", open.getStringExtra("doctor_id"));
		// Cancelling asks for confirmation with the doctor's name in the message. On OK the list
		// empties and the store holds no type-1 attention.
		click(r, R.id.cancel_attention);
		Dialog d = dialog(main.getString(R.string.person_attention_cancel));
		assertEquals(String.format(main.getString(R.string.cancel_attention), "李明华"), ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
		press(d, R.id.btn_ok);
		list(main, R.id.person_attention_doctor_list, 0);
		assertEquals(0, count("attentions", "attention_type", "1"));

		// attention_hospital switches to the hospital list, which is checked the same way with
		// hospital_id and type 2.
		click(main, R.id.attention_hospital);
		lv = list(main, R.id.person_attention_hospital_list, 1);
		r = row(lv, 0);
		assertEquals("京华协和医院", text(r, R.id.hospital_name));
		assertTrue(((View) r.findViewById(R.id.hospital_icon).getParent()).performClick());
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(HospitalDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("hospital_id"));
		click(r, R.id.attention_cancel);
		press(dialog(main.getString(R.string.person_attention_cancel)), R.id.btn_ok);
		list(main, R.id.person_attention_hospital_list, 0);
		assertEquals(0, count("attentions", "attention_type", "2"));
	}

	/** 2025-01-10 15:30 on this machine's clock, in seconds, as the stand-in keeps times. */
	private static String afternoon() {
		// The machine's default zone is used, so the text the app shows matches the expected time
		// wherever the tests run.
		return LocalDateTime.of(2025, 1, 10, 15, 30).atZone(ZoneId.systemDefault()).toEpochSecond() + "";
	}

	/** Adds n copies of the store's record of kind at index, each with its own id (and its own value of vary). */
	private void copies(String kind, int index, String vary, int n) {
		// Copies are deep, so editing one record never touches another. Their ids are "9" plus the
		// index: 90, 91 and so on.
		JsonObject first = server.db.getAsJsonArray(kind).get(index).getAsJsonObject();
		for (int i = 0; i < n; i++) {
			JsonObject c = first.deepCopy();
			c.addProperty("id", "9" + i);
			// When vary is given, that field gets the same "9"-prefixed value as the id. The
			// consult copies vary object_id this way.
			if (vary != null)
				c.addProperty(vary, "9" + i);
			server.db.getAsJsonArray(kind).add(c);
		}
	}



	/** Page 2 fails and the footer says so; the next stop at the bottom brings it, and a second stop while it comes asks for nothing. */
	private void pageAfterAFailure(Activity a, int id, String path, int first, int all) throws Exception {
		// The first page is loaded and all replies are in before the route is swapped. The real
		// route is kept so later wrappers can pass through to it.
		ListView lv = list(a, id, first);
		waitForReplies();
		BackendServer.Route real = server.route(path);
		// With the route throwing, the page-2 request fails, and the footer must show load_failed.
		server.route(path, req -> { throw new Exception("down"); });
		dragToEnd(lv);
		waitFor("the failure", () -> a.getString(R.string.load_failed).equals(footer(lv)));
		List<String> pages = new CopyOnWriteArrayList<String>();
		CountDownLatch held = new CountDownLatch(1);
		// The wrapper records each page asked for and holds the reply on the latch. Both drags
		// therefore happen while page 2 is still in flight, and releasing the latch lets the real
		// route answer.
		server.route(path, req -> { pages.add(req.p("page")); held.await(); return real.handle(req); });
		dragToEnd(lv);
		dragToEnd(lv);
		held.countDown();
		list(a, id, all);
		settle();
		// Exactly one request must have been made, for page 2: the failed page is asked for again,
		// and the drag during loading asks for nothing.
		assertEquals(path, List.of("2"), pages);
	}

	@Test
	public void listsAskForAFailedPageAgainAndForOnePageAtATime() throws Exception {
		// The counts make each list run one past its first page: messages 4+8=12 over pages of 10,
		// orders 3+8=11, consults 1+10=11, and each attention list 1+7=8 over a first page of 7.
		for (int i = 0; i < 8; i++)
			com.zenrolia.backend.Events.message(server, server.db.getAsJsonArray("users").get(0).getAsJsonObject(), "消息" + i, "内容" + i);
		copies("orders", 0, null, 8);
		copies("consults", 0, "object_id", 10);
		copies("attentions", 0, null, 7);
		copies("attentions", 1, null, 7);
		MainContentActivity main = openMe();
		pageAfterAFailure(main, R.id.person_message_list, "/home/message", 10, 12);
		tab(main, R.id.person_appiontment, 1);
		pageAfterAFailure(main, R.id.person_appiontment_list, "/order/list", 10, 11);
		tab(main, R.id.person_consult, 2);
		pageAfterAFailure(main, R.id.person_consult_list, "/home/consult", 10, 11);
		// Leaving the Me tab and coming back reloads the consult list from its first page, so it
		// shows 10 rows, not the 11 it had.
		click(main, R.id.find_doc);
		click(main, R.id.mine_detail);
		tab(main, R.id.person_consult, 2);
		list(main, R.id.person_consult_list, 10);
		tab(main, R.id.person_attention, 3);
		pageAfterAFailure(main, R.id.person_attention_doctor_list, "/attention/doctor", 7, 8);
		click(main, R.id.attention_hospital);
		pageAfterAFailure(main, R.id.person_attention_hospital_list, "/attention/hospital", 7, 8);
	}

	/** The phone is turned before the Me tab's replies have come; the old pages let them go, the new ones work. */
	@Test
	public void meTabTurnedBeforeItsRepliesCome() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		// Each of the four first requests waits on one latch, so every reply is still pending when
		// the activity is recreated.
		for (String path : new String[] { "/home/userinfo", "/home/message", "/order/list", "/home/consult" }) {
			BackendServer.Route real = server.route(path);
			server.route(path, req -> { held.await(); return real.handle(req); });
		}
		signIn();
		ActivityController<MainContentActivity> c = Robolectric.buildActivity(MainContentActivity.class, launcher()).setup();
		// recreate() replaces the first activity with a new one before any reply has come, and
		// main is the new instance. The checks below then run only on it.
		MainContentActivity main = c.recreate().get();
		held.countDown();
		waitFor("the header", () -> text(main, R.id.person_intergral).length() > 0);
		assertEquals("张小明", text(main, R.id.person_name));
		list(main, R.id.person_message_list, 4);
		tab(main, R.id.person_consult, 2);
		list(main, R.id.person_consult_list, 1);
		click(main, R.id.person_head);
		assertEquals(PersonalCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tab(main, R.id.person_attention, 3);
		list(main, R.id.person_attention_doctor_list, 1);

		tab(main, R.id.person_appiontment, 1);
		View waiting = row(list(main, R.id.person_appiontment_list, 3), 0);
		// The cancel request is also held, and the activity is recreated after confirming, so its
		// reply returns after its page is gone. The store must still record the cancel, and settle
		// gives the late reply time to arrive.
		CountDownLatch cancel = new CountDownLatch(1);
		BackendServer.Route real = server.route("/order/return");
		server.route("/order/return", req -> { cancel.await(); return real.handle(req); });
		click(waiting, R.id.left_bar);
		press(dialog(main.getString(R.string.cancel_apply)), R.id.btn_cancel);
		c.recreate();
		cancel.countDown();
		waitFor("the cancel", () -> "6".equals(order("3").get("status").getAsString()));
		settle();
	}
}
