/*
 * Drives the booking form, its time picker and the department screens against the backend in
 * `server`, whose JSON store (`server.db`) the tests read and edit directly. The helpers run in a
 * fixed order: openBooking reaches the form, bookingForm picks the department and disease, picker
 * opens the time dialog, cell finds a half-day in it, pickPatient brings a patient back, and book
 * submits and ties the new order to its slot. A screen loads whatever the store holds when it
 * asks, so edits such as keepDays must come before bookingForm. Later tests reroute endpoints to
 * throw, then check the toasts and dialogs that follow.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.RegularClinicReservation;
import com.zenrolia.android.activities.doctor.DepartmentDetailActivity;
import com.zenrolia.android.activities.doctor.DepartmentFilterActivity;
import com.zenrolia.android.activities.doctor.DepartmentListActivity;
import com.zenrolia.android.activities.doctor.DoctorDetailsActivity;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.backend.BackendServer;

/** Issue 7: ordinary clinic booking, its time picker, and the department screens. */
public class BookingTest extends AppTest {
	/**
	 * Both slot times and "today" are read in this one zone, so day() and LocalDate.now agree on
	 * which calendar day a slot falls on.
	 */
	static final ZoneId ZONE = ZoneId.systemDefault();

	/** Hospital 1's details -> its clinic button -> the booking form. */
	private RegularClinicReservation openBooking() throws Exception {
		// Hospital 1's details screen is started directly, with its id as a string extra; its
		// clinic button then starts the form that next() returns.
		Intent details = new Intent(RuntimeEnvironment.getApplication(), HospitalDetailsActivity.class).putExtra("hospital_id", "1");
		HospitalDetailsActivity hospital = start(HospitalDetailsActivity.class, details);
		click(hospital, R.id.hospital_clinic);
		return next(hospital, RegularClinicReservation.class);
	}

	/** Spinners select as on a device: onItemSelected comes after layout, with the selected view. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/**
	 * Slot times are epoch seconds, turned into a date in ZONE, so the same slot can fall on a
	 * different calendar day in another zone.
	 */
	private static LocalDate day(JsonObject slot) {
		return Instant.ofEpochSecond(slot.get("time").getAsLong()).atZone(ZONE).toLocalDate();
	}

	/** The ordinary-clinic slot of department 11 on that day and half-day (1 am, 2 pm). */
	private JsonObject slot(LocalDate d, String half) {
		// Matches department 11, type "3", the day and the half, and returns the first such slot
		// in store order; null means that half-day has no slot, which firstOpenMorning relies on.
		for (JsonElement e : server.db.getAsJsonArray("slots")) {
			JsonObject x = e.getAsJsonObject();
			if (x.get("department_id").getAsString().equals("11") && x.get("type").getAsString().equals("3") && day(x).equals(d)
					&& x.get("ampm").getAsString().equals(half))
				return x;
		}
		return null;
	}

	/** Keeps department 11's ordinary-clinic slots only on the given days. */
	private void keepDays(LocalDate from, int days) {
		JsonArray slots = server.db.getAsJsonArray("slots");
		// Walks backwards so that removing index i never shifts the entries still to be visited.
		// Worked: from a Thursday with days 5, Thursday through Monday stay, and the next Tuesday
		// is dropped because it is not before from plus 5; other departments and types are never
		// touched.
		for (int i = slots.size() - 1; i >= 0; i--) {
			JsonObject x = slots.get(i).getAsJsonObject();
			if (x.get("department_id").getAsString().equals("11") && x.get("type").getAsString().equals("3")
					&& (day(x).isBefore(from) || !day(x).isBefore(from.plusDays(days))))
				slots.remove(i);
		}
	}

	/** Department 心内科 (11) and its first disease picked, the schedule loaded. */
	private RegularClinicReservation bookingForm() throws Exception {
		RegularClinicReservation form = openBooking();
		Spinner office = (Spinner) form.findViewById(R.id.choose_office);
		// Polls until the department reply has filled the spinner with seven entries; position 1
		// must be 心内科 for the rest of this helper to work on department 11.
		waitFor("departments", () -> office.getCount() == 7);
		assertEquals("心内科", office.getItemAtPosition(1));
		select(office, 1);
		Spinner disease = (Spinner) form.findViewById(R.id.choose_disease);
		// Choosing the department loads its diseases; three entries are expected and position 1 is
		// picked, which is why bookAnOrdinaryClinic expects disease_id "1" on its order.
		waitFor("diseases", () -> disease.getCount() == 3);
		assertEquals("冠心病", disease.getItemAtPosition(1));
		select(disease, 1);
		return form;
	}

	/** Opens the time picker; returns its pager. */
	private ViewPager picker(Activity form) throws Exception {
		// The time row opens the dialog, which is then the latest one; asserting that it shows
		// catches a click that opened nothing.
		click(form, R.id.office_time_layout);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ViewPager pager = (ViewPager) d.findViewById(R.id.time_viewpager);
		// Idling the main looper lets the pager lay out its pages, so that cell() finds children
		// in the grids.
		shadowOf(form.getMainLooper()).idle();
		return pager;
	}

	/** The cell of that day and half-day (1 am, 2 pm) on the picker page that shows the day. */
	private View cell(ViewPager pager, LocalDate d, String half) {
		// Monday is column 0. Worked: a Wednesday gives column 2, so its date header is child 3,
		// its morning cell child 11 and its afternoon cell child 19.
		int column = d.getDayOfWeek().getValue() - 1;
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			View cell = grid.getChildAt(("1".equals(half) ? 9 : 17) + column);
			TextView date = (TextView) grid.getChildAt(1 + column).findViewById(R.id.date_index);
			// A page matches when its header in that column shows the day of the month; the first
			// page that does is used.
			if (date.getText().toString().equals(String.valueOf(d.getDayOfMonth())))
				return cell;
		}
		throw new AssertionError("no page shows " + d);
	}

	/**
	 * The form's label once a time is picked: year, month and day without zero padding, then the
	 * half-day word.
	 */
	private static String shown(LocalDate d, String half) {
		return d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日" + ("1".equals(half) ? "上午" : "下午");
	}

	/** Picks patient 李秀英 (member 502) in PatientActivity and hands the choice back. */
	private void pickPatient(Activity form) throws Exception {
		click(form, R.id.input_patient_layout);
		// Peeked, not taken, before next(), so that the same request intent can be answered later
		// with receiveResult.
		Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
		PatientActivity patients = next(form, PatientActivity.class);
		ListView lv = (ListView) patients.findViewById(R.id.lv);
		waitFor("patients", () -> lv.getAdapter().getCount() == 2);
		// Item 1 is the second patient; its view is built through the adapter, so the click does
		// not depend on laid-out rows.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		click(patients, R.id.title_opera);
		// Robolectric does not pass results between activities by itself, so PatientActivity's
		// result is handed to the form by hand; only then does the form's name field show the
		// choice.
		shadowOf(form).receiveResult(asked, shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
		assertEquals("李秀英", text(form, R.id.patient_name));
	}

	private Dialog answer(String title) throws Exception {
		// Polls until the latest dialog is showing and has a title view whose text is exactly this
		// one; the null checks let a dialog without tv_title be skipped instead of failing.
		waitFor("dialog " + title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
				&& title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	private JsonObject lastOrder() {
		// The newest order is the last one in the store; on an empty orders array, get(-1) throws.
		JsonArray orders = server.db.getAsJsonArray("orders");
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	private LocalDate firstOpenMorning() {
		// Starts at today and steps one day at a time until the morning slot exists and still has
		// places; the second slot() call runs only when the first is non-null.
		LocalDate d = LocalDate.now(ZONE);
		while (slot(d, "1") == null || slot(d, "1").get("amount").getAsInt() == 0)
			d = d.plusDays(1);
		return d;
	}

	/** Picks the day's half in the picker, then a patient, then submits; returns the answer. */
	private Dialog book(RegularClinicReservation form, ViewPager pager, LocalDate d, String half) throws Exception {
		// The tap must be handled (performClick returns true) and must write the chosen label into
		// the form before the patient is picked and the form is submitted.
		assertTrue(cell(pager, d, half).performClick());
		assertEquals(shown(d, half), text(form, R.id.office_time_text));
		pickPatient(form);
		click(form, R.id.title_opera);
		Dialog done = answer("挂号成功。");
		JsonObject o = lastOrder();
		// The order is tied to its slot by outpatient_date_id, so a wrong day or half fails here
		// even when the booking itself succeeds.
		assertEquals(slot(d, half).get("outpatient_date_id").getAsString(), o.get("outpatient_date_id").getAsString());
		return done;
	}

	@Test
	public void bookAnOrdinaryClinic() throws Exception {
		signIn();
		RegularClinicReservation form = bookingForm();
		LocalDate d = firstOpenMorning();
		JsonObject slot = slot(d, "1");
		// Places and orders are read before booking so that the drop of one place and the one new
		// order can be checked; slot is the live store object, so its amount shows what the server
		// did.
		int places = slot.get("amount").getAsInt(), orders = server.db.getAsJsonArray("orders").size();
		form.findViewById(R.id.reclinic_radio).performClick();
		Dialog done = book(form, picker(form), d, "1");
		assertEquals(orders + 1, server.db.getAsJsonArray("orders").size());
		JsonObject o = lastOrder();
		assertEquals("1", o.get("uid").getAsString());
		assertEquals("502", o.get("member_id").getAsString());
		assertEquals("1", o.get("disease_id").getAsString());
		assertEquals("1", o.get("first_visit").getAsString());
		assertEquals("10", o.get("status").getAsString());
		assertEquals(places - 1, slot.get("amount").getAsInt());
		// Confirming the success dialog closes the form.
		assertTrue(done.findViewById(R.id.btn_ok).performClick());
		assertTrue(form.isFinishing());
	}

	/** A time picked on an earlier form is not this form's: with none picked, the form asks for one. */
	@Test
	public void newFormStartsWithNoTimeChosen() throws Exception {
		signIn();
		RegularClinicReservation earlier = bookingForm();
		// A time is picked on the first form only; the second form is built fresh and never opens
		// its picker.
		assertTrue(cell(picker(earlier), firstOpenMorning(), "1").performClick());
		int orders = server.db.getAsJsonArray("orders").size();
		RegularClinicReservation form = bookingForm();
		pickPatient(form);
		click(form, R.id.title_opera);
		assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
		// Idling first lets any request queued by the submit run, so an unchanged order count
		// means that nothing was booked.
		shadowOf(form.getMainLooper()).idle();
		assertEquals(orders, server.db.getAsJsonArray("orders").size());
	}

	@Test
	public void signedOutBookingSignsInThenLoadsDepartments() throws Exception {
		RegularClinicReservation form = openBooking();
		// the form's own start is listed too; the sign-in comes with the departments' reply
		waitFor("sign-in asked", () -> LoginActivity.class.getName()
				.equals(shadowOf(form).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		ShadowActivity.IntentForResult asked = shadowOf(form).peekNextStartedActivityForResult();
		// The sign-in is started for a result with request code 100; that same intent is answered
		// below, once the login screen finishes.
		assertEquals(100, asked.requestCode);
		LoginActivity login = next(form, LoginActivity.class);
		type(login, R.id.username, "13800000000");
		type(login, R.id.pwd, "123456");
		click(login, R.id.login_btn);
		waitFor("signed in", login::isFinishing);
		// Only the login screen's result code is passed back, with no data intent; the departments
		// must then arrive.
		shadowOf(form).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		Spinner office = (Spinner) form.findViewById(R.id.choose_office);
		waitFor("departments", () -> office.getCount() == 7);
	}

	/** A schedule from a Thursday to a Monday spans two pages; the Monday on the second is bookable. */
	@Test
	public void pickerPagesEveryWeekOfTheSchedule() throws Exception {
		signIn();
		// nextOrSame keeps today when today is a Thursday, so the kept schedule never starts in
		// the past.
		LocalDate thu = LocalDate.now(ZONE).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
		keepDays(thu, 5);
		RegularClinicReservation form = bookingForm();
		ViewPager pager = picker(form);
		// Thursday to Monday crosses a week boundary, hence two pages; next_week then moves the
		// pager to the second one.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.next_week).performClick());
		assertEquals(1, pager.getCurrentItem());
		book(form, pager, thu.plusDays(4), "1");
	}

	/** A schedule from a Thursday to a Saturday: each tap books the day it shows. */
	@Test
	public void pickerMapsAShortWeekToItsDays() throws Exception {
		signIn();
		LocalDate thu = LocalDate.now(ZONE).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
		keepDays(thu, 3);
		RegularClinicReservation form = bookingForm();
		ViewPager pager = picker(form);
		assertEquals(1, pager.getAdapter().getCount());
		assertFalse(cell(pager, thu.plusDays(1), "2").hasOnClickListeners()); // Friday afternoons are stopped
		assertTrue(cell(pager, thu, "1").performClick());
		assertEquals(shown(thu, "1"), text(form, R.id.office_time_text));
		// Reopening the picker and booking Saturday checks that a later pick replaces the Thursday
		// one shown above.
		book(form, picker(form), thu.plusDays(2), "1");
	}

	/** A schedule from the 3rd to 6th of a month, after its weekday number: the leading columns show the days before it. */
	@Test
	public void pickerHeadsTheDaysBeforeAnEarlyMonthStart() throws Exception {
		signIn();
		LocalDate d = LocalDate.now(ZONE);
		// Steps to a day whose day of the month is 3 to 6, whose weekday is Tuesday or later, and
		// whose weekday number is below its day of the month, so the Monday of that week still
		// falls on the 2nd or later of the same month. Worked: Wednesday the 5th passes, since 3
		// is below 5.
		while (d.getDayOfMonth() < 3 || d.getDayOfMonth() > 6 || d.getDayOfWeek().getValue() < 2 || d.getDayOfWeek().getValue() >= d.getDayOfMonth())
			d = d.plusDays(1);
		// Only one day of department 11's ordinary slots is kept, and every one of them is then
		// moved to midnight of d, so the whole schedule sits on d.
		keepDays(firstOpenMorning(), 1);
		for (JsonElement e : server.db.getAsJsonArray("slots"))
			if (e.getAsJsonObject().get("department_id").getAsString().equals("11") && e.getAsJsonObject().get("type").getAsString().equals("3"))
				e.getAsJsonObject().addProperty("time", d.atStartOfDay(ZONE).toEpochSecond());
		GridView week = (GridView) picker(bookingForm()).getChildAt(0);
		// For Wednesday the 5th, columns 0 to 2 must read 3, 4 and 5: the day of the month, minus
		// the weekday number, plus one, plus the column.
		for (int c = 0; c < d.getDayOfWeek().getValue(); c++)
			assertEquals(String.valueOf(d.getDayOfMonth() - d.getDayOfWeek().getValue() + 1 + c),
					((TextView) week.getChildAt(1 + c).findViewById(R.id.date_index)).getText().toString());
	}

	/** Another department drops the disease and time picked under the first; a failed booking says so. */
	@Test
	public void departmentSwitchDropsEarlierPicksAndAFailedBookingSaysSo() throws Exception {
		signIn();
		RegularClinicReservation form = bookingForm();
		LocalDate d = firstOpenMorning();
		assertTrue(cell(picker(form), d, "1").performClick());
		pickPatient(form);
		Spinner office = (Spinner) form.findViewById(R.id.choose_office), disease = (Spinner) form.findViewById(R.id.choose_disease);
		// After position 2 is chosen, the submit is refused with the toast that asks for a time,
		// even though a time was tapped under the first department.
		select(office, 2);
		click(form, R.id.title_opera);
		assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
		select(office, 1);
		// Back on position 1 the diseases reload, but none is picked again, so the order booked
		// next carries disease_id "0".
		waitFor("the diseases again", () -> disease.getCount() == 3 && "冠心病".equals(disease.getItemAtPosition(1)));
		assertTrue(cell(picker(form), d, "1").performClick());
		click(form, R.id.title_opera);
		answer("挂号成功。");
		assertEquals("0", lastOrder().get("disease_id").getAsString());

		// The success dialog was never confirmed, so the form is still open; with the register
		// endpoint throwing, a resubmit shows the timeout toast.
		server.route("/order/register", req -> { throw new Exception("down"); });
		click(form, R.id.title_opera);
		waitFor("the failure", () -> "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bookingRefusalsShowTheirReasons() throws Exception {
		signIn();
		RegularClinicReservation form = bookingForm();
		LocalDate d = firstOpenMorning();
		JsonObject slot = slot(d, "1");
		// The first booking succeeds; every later submit reuses the same form, slot and patient.
		book(form, picker(form), d, "1");
		int orders = server.db.getAsJsonArray("orders").size();
		// each change to the store, kept for the next, and what the server then answers
		Runnable[] changes = { () -> { }, () -> server.db.getAsJsonArray("patients").remove(1),
				() -> slot.addProperty("amount", 0), () -> slot.addProperty("time", slot.get("time").getAsLong() + 86400),
				() -> slot.addProperty("is_stop", "0"), () -> server.db.getAsJsonArray("slots").remove(slot) };
		String[] titles = { "不能重复挂号", "预约挂号失败", "号额已用完", "预约的时间没有号额", "门诊已停诊", "门诊信息不存在" };
		// Each round applies one more change, resubmits, confirms the refusal dialog and checks
		// that no order was written; since the changes pile up, round 3 runs without the removed
		// patient entry as well.
		for (int i = 0; i < titles.length; i++) {
			changes[i].run();
			click(form, R.id.title_opera);
			assertTrue(answer(titles[i]).findViewById(R.id.btn_ok).performClick());
			assertEquals(orders, server.db.getAsJsonArray("orders").size());
		}
		// Refusals leave the form open, unlike a confirmed success.
		assertFalse(form.isFinishing());
	}

	private void waitForCount(Activity list, int count) throws Exception {
		// The count line is the find string, the number and the hospitals string, joined without
		// spaces.
		String want = list.getString(R.string.find) + count + list.getString(R.string.hospitals);
		waitFor("count " + want, () -> text(list, R.id.tv_count).equals(want));
	}

	/** 14 more 消化内科 at hospital 1. */
	private void moreDepartments() {
		JsonArray deps = server.db.getAsJsonArray("hospital_departments");
		for (int i = 0; i < 14; i++) {
			// Each copy clones entry 1 in full and gets its own department_id from 900 to 913, so
			// the 14 copies never share an id.
			JsonObject copy = deps.get(1).getAsJsonObject().deepCopy();
			copy.addProperty("department_id", String.valueOf(900 + i));
			deps.add(copy);
		}
	}

	@Test
	public void findADepartmentByNameAndArea() throws Exception {
		// 14 more 消化内科 at hospital 1: the name then finds 16, a full page of 15 and one more
		moreDepartments();
		DepartmentFilterActivity filter = start(DepartmentFilterActivity.class);
		ExpandableListView dictionary = (ExpandableListView) filter.findViewById(R.id.lv);
		waitFor("dictionary", () -> dictionary.getExpandableListAdapter() != null);
		assertEquals(7, dictionary.getExpandableListAdapter().getGroupCount());
		assertEquals(4, dictionary.getExpandableListAdapter().getChildrenCount(1));
		type(filter, R.id.et_search, "消化");
		ListView suggestions = (ListView) filter.findViewById(R.id.lv_auto);
		waitFor("suggestions", () -> filter.findViewById(R.id.ll_root).getVisibility() == View.VISIBLE);
		assertEquals(5, suggestions.getAdapter().getCount());
		click(filter, R.id.iv_search);
		DepartmentListActivity list = next(filter, DepartmentListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.lv);
		waitForCount(list, 16);
		// The adapter holds one item beyond the rows, so 15 + 1 means a full first page of 15.
		assertEquals(15 + 1, rows.getAdapter().getCount());
		// scrolled to its end, the list comes to rest and loads the next page
		rows.setSelection(rows.getCount() - 1);
		shadowOf(list.getMainLooper()).idle();
		// AbsListView keeps its scroll listener in a private field; reading it lets the test
		// deliver the idle scroll state, which setSelection does not send.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(rows)).onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// With page 2 in place, all 16 matches show, plus the extra item.
		waitFor("second page", () -> rows.getAdapter().getCount() == 16 + 1);
		// area: 上海市, after 全国 and 北京市
		click(list, R.id.ll_area);
		pickWheels(2);
		waitForCount(list, 1);
		// After the area filter a single row is left; it is built through the adapter so its texts
		// can be read and the row clicked.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("消化内科", ((TextView) row.findViewById(R.id.tv_department_name)).getText().toString());
		assertEquals("徐汇华山医院", ((TextView) row.findViewById(R.id.tv_hospital_name)).getText().toString());
		rows.performItemClick(row, 0, 0);
		DepartmentDetailActivity detail = next(list, DepartmentDetailActivity.class);
		waitFor("details", () -> text(detail, R.id.tv_department_name).equals("消化内科"));
		assertEquals(detail.getString(R.string.relation_hospital) + "徐汇华山医院", text(detail, R.id.tv_hospital_name));
		assertEquals(detail.getString(R.string.department_level_) + "国家重点专科", text(detail, R.id.tv_level_name));
		assertEquals("周敏", text(detail, R.id.tv_doctor_name));
	}

	/** The keyboard's search, a dictionary entry and a suggestion each search for their own words. */
	@Test
	public void departmentFilterSearchesWhatWasTypedOrPicked() throws Exception {
		DepartmentFilterActivity typed = start(DepartmentFilterActivity.class);
		type(typed, R.id.et_search, "呼吸");
		((EditText) typed.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		DepartmentListActivity list = next(typed, DepartmentListActivity.class);
		waitForCount(list, 2);

		DepartmentFilterActivity picked = start(DepartmentFilterActivity.class);
		ExpandableListView dictionary = (ExpandableListView) picked.findViewById(R.id.lv);
		waitFor("dictionary", () -> dictionary.getExpandableListAdapter() != null);
		dictionary.expandGroup(2);
		// getFlatListPosition lists the children of expanded groups only, so group 2 is expanded
		// first.
		dictionary.performItemClick(null, dictionary.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		// The picked entry's name travels as the name extra of the screen started next.
		assertEquals("骨科", shadowOf(picked).getNextStartedActivity().getStringExtra("name"));

		// With reqCode 1 the filter answers its caller with a result and finishes, instead of
		// opening a list.
		Intent asked = new Intent(RuntimeEnvironment.getApplication(), DepartmentFilterActivity.class).putExtra("reqCode", 1);
		DepartmentFilterActivity suggested = start(DepartmentFilterActivity.class, asked);
		type(suggested, R.id.et_search, "心内");
		ListView suggestions = (ListView) suggested.findViewById(R.id.lv_auto);
		waitFor("suggestions", () -> suggested.findViewById(R.id.ll_root).getVisibility() == View.VISIBLE);
		suggestions.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(suggested).getResultCode());
		assertEquals("心内科", shadowOf(suggested).getResultIntent().getStringExtra("name"));
		assertTrue(suggested.isFinishing());
	}

	/** The rows of the timetable that the detail screen shows. */
	private static View[] timetable(Activity detail) {
		ListView lv = (ListView) detail.findViewById(R.id.lv);
		// Returns an empty array while the list has no adapter, so waitFor can poll before the
		// timetable arrives.
		View[] rows = new View[lv.getAdapter() == null ? 0 : lv.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = lv.getAdapter().getView(i, null, lv);
		return rows;
	}

	/** The first morning entry (check mark or doctor's name) of the timetable, or null. */
	private static View firstMorning(Activity detail, Class<?> type) {
		for (View row : timetable(detail)) {
			ViewGroup am = (ViewGroup) row.findViewById(R.id.ll_am);
			// Only a first child of the wanted type that has a click listener counts, so entries
			// that cannot be tapped are passed over.
			if (am.getChildCount() > 0 && type.isInstance(am.getChildAt(0)) && am.getChildAt(0).hasOnClickListeners())
				return am.getChildAt(0);
		}
		return null;
	}

	@Test
	public void departmentTimetableOpensBookingAndDoctors() throws Exception {
		signIn();
		// The ID extra is the department id as a string.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepartmentDetailActivity.class).putExtra("ID", "11");
		DepartmentDetailActivity detail = start(DepartmentDetailActivity.class, intent);
		waitFor("details", () -> text(detail, R.id.tv_department_name).equals("心内科"));
		click(detail, R.id.tv_time_table);
		waitFor("timetable", () -> timetable(detail).length > 0);
		// 普通门诊: a check mark on each open half-day, booking at the department's hospital
		click(detail, R.id.ll_outpatient_type);
		// The entries of this choice are check marks (ImageView) and those of wheel position 1
		// below are names (TextView); firstMorning tells them apart by that type.
		pickWheels(2);
		waitFor("check marks", () -> firstMorning(detail, ImageView.class) != null);
		assertTrue(firstMorning(detail, ImageView.class).performClick());
		RegularClinicReservation form = next(detail, RegularClinicReservation.class);
		Spinner office = (Spinner) form.findViewById(R.id.choose_office);
		waitFor("hospital 1's departments", () -> office.getCount() == 7);
		// 专家门诊: the doctors' names; a disease the doctor does not treat leaves none
		click(detail, R.id.ll_outpatient_type);
		pickWheels(1);
		waitFor("doctors", () -> firstMorning(detail, TextView.class) != null);
		TextView doctor = (TextView) firstMorning(detail, TextView.class);
		assertEquals("李明华", doctor.getText().toString());
		assertTrue(doctor.performClick());
		// The doctor's id reaches DoctorDetailsActivity as the doctor_id extra.
		assertEquals("101", next(detail, DoctorDetailsActivity.class).getIntent().getStringExtra("doctor_id"));
		JsonArray treats = new JsonArray();
		treats.add("1");
		((JsonObject) server.db.getAsJsonArray("doctors").get(0)).add("diseases", treats);
		click(detail, R.id.ll_disease);
		pickWheels(2);
		assertEquals("高血压", text(detail, R.id.tv_disease));
		waitFor("no doctors", () -> firstMorning(detail, TextView.class) == null);
		click(detail, R.id.ll_disease);
		// Going back to wheel position 1 brings the doctor back.
		pickWheels(1);
		waitFor("doctors again", () -> firstMorning(detail, TextView.class) != null);
	}



	/** A list and filters that failed, a page that failed, a filter applied while a page loads. */
	@Test
	public void departmentListOutlastsFailedAndPendingRequests() throws Exception {
		moreDepartments();
		// A one-element array lets the lambdas count the calls to both filter endpoints.
		int[] asked = { 0 };
		server.route("/department/getdictdepartmentlist", req -> { asked[0]++; throw new Exception("down"); });
		server.route("/hospital/gethospitallevel", req -> { asked[0]++; throw new Exception("down"); });
		// The normal search route is saved, so it can be put back after each failure.
		BackendServer.Route search = server.route("/department/search");
		server.route("/department/search", req -> { throw new Exception("down"); });
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepartmentListActivity.class).putExtra("name", "消化");
		DepartmentListActivity list = start(DepartmentListActivity.class, intent);
		ListView rows = (ListView) list.findViewById(R.id.lv);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the list's failure", () -> !loading.isShowing() && "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
		// With no rows loaded, a click at position 0 must start nothing.
		rows.performItemClick(null, 0, 0);
		assertNull(shadowOf(list).getNextStartedActivity());
		int before = asked[0];
		click(list, R.id.ll_department);
		click(list, R.id.ll_level);
		// Opening each filter again asks once more for its failed list, hence at least two more
		// calls.
		waitFor("both filter lists asked again", () -> asked[0] >= before + 2);

		server.route("/department/search", search);
		click(list, R.id.ll_area);
		// All area wheels at 0 apply the first entry, which brings back the full 16 matches.
		pickWheels(0, 0, 0);
		waitForCount(list, 16);
		server.route("/department/search", req -> { throw new Exception("down"); });
		scrollToEnd(rows);
		// The second toast is page 2's failure; the first came from the list's first failed
		// request.
		waitFor("page 2's failure", () -> ShadowToast.shownToastCount() == 2);
		server.route("/department/search", search);
		scrollToEnd(rows);
		// Once the route is back, the same scroll loads page 2.
		waitFor("page 2 after all", () -> rows.getAdapter().getCount() == 16 + 1);

		// 全国 (the area already chosen) while page 2 is loading: the list starts over at a full
		// page 1, and pages on from there
		click(list, R.id.ll_area);
		pickWheels(0, 0, 0);
		waitFor("page 1 again", () -> !loading.isShowing() && rows.getAdapter().getCount() == 15 + 1);
		// This scroll starts page 2, and the area is applied again at once while that request is
		// out.
		scrollToEnd(rows);
		click(list, R.id.ll_area);
		pickWheels(0, 0, 0);
		waitFor("page 1 of the refreshed list", () -> !loading.isShowing());
		// Only the refreshed page 1 shows, and the loading text is at its starting value, so the
		// page 2 started before the refresh was not added to the new list.
		assertEquals(15 + 1, rows.getAdapter().getCount());
		assertEquals(list.getString(R.string.isloading), text(list, R.id.tv_loading));
		scrollToEnd(rows);
		// The refreshed list still pages on from its own page 1.
		waitFor("its page 2", () -> rows.getAdapter().getCount() == 16 + 1);
	}

	/** The department's details and its timetable each say when they fail, and let go of the screen. */
	@Test
	public void departmentDetailSaysWhenRequestsFail() throws Exception {
		// The details request fails as soon as the screen starts.
		server.route("/department/getdepartmentdetail", req -> { throw new Exception("down"); });
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepartmentDetailActivity.class).putExtra("ID", "11");
		DepartmentDetailActivity detail = start(DepartmentDetailActivity.class, intent);
		waitFor("the details' failure", () -> "请求超时。".equals(ShadowToast.getTextOfLatestToast()));
		// The outpatient endpoint fails too; choosing an outpatient type asks it, and then the
		// loading dialog must close with a second toast.
		server.route("/department/outpatient", req -> { throw new Exception("down"); });
		click(detail, R.id.ll_outpatient_type);
		pickWheels(2);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the timetable's failure", () -> !loading.isShowing() && ShadowToast.shownToastCount() == 2);
	}
}
