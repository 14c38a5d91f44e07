package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.RegularClinicReservation;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.android.http.HttpInteractive;

/** Issue 7: ordinary clinic booking, its time picker, and the department screens. */
public class BookingTest extends AppTest {
	static final ZoneId ZONE = ZoneId.systemDefault();

	private void signIn() {
		server.db.getAsJsonObject("sessions").addProperty("s-i7", "1");
		HttpInteractive.getInstance().storeSession(RuntimeEnvironment.getApplication(), "s-i7", "13800000000");
	}

	/** Hospital 1's details -> its clinic button -> the booking form, once its departments are in. */
	private RegularClinicReservation openBooking() throws Exception {
		Intent details = new Intent(RuntimeEnvironment.getApplication(), HospitalDetailsActivity.class).putExtra("hospital_id", "1");
		HospitalDetailsActivity hospital = start(HospitalDetailsActivity.class, details);
		click(hospital, R.id.hospital_clinic);
		return next(hospital, RegularClinicReservation.class);
	}

	private void choose(Activity a, int spinner, int position) throws Exception {
		Spinner s = (Spinner) a.findViewById(spinner);
		// the spinners' own first selections (the placeholders) come in before a user's pick
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.println("DBG set " + position + " at " + android.os.SystemClock.uptimeMillis());
		s.setSelection(position);
		waitFor("selection " + position, () -> s.getSelectedItemPosition() == position);
	}

	static Object f(Object o, String n) { try { java.lang.reflect.Field x = o.getClass().getDeclaredField(n); x.setAccessible(true); return x.get(o); } catch (Exception e) { return e; } }

	private static LocalDate day(JsonObject slot) {
		return Instant.ofEpochSecond(slot.get("time").getAsLong()).atZone(ZONE).toLocalDate();
	}

	/** The ordinary-clinic slot of department 11 on that day and half-day (1 am, 2 pm). */
	private JsonObject slot(LocalDate d, String half) {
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
		for (int id : new int[] { R.id.choose_office, R.id.choose_disease }) {
			Spinner sp = (Spinner) form.findViewById(id);
			android.widget.AdapterView.OnItemSelectedListener l = sp.getOnItemSelectedListener();
			sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long i) { System.out.println("DBG selected " + (p == office ? "office " : "disease ") + pos + " at " + android.os.SystemClock.uptimeMillis()); l.onItemSelected(p, v, pos, i); }
				public void onNothingSelected(android.widget.AdapterView<?> p) { }
			});
		}
		waitFor("departments", () -> office.getCount() == 7);
		System.out.println("DBG loaded at " + android.os.SystemClock.uptimeMillis());
		assertEquals("心内科", office.getItemAtPosition(1));
		choose(form, R.id.choose_office, 1);
		Spinner disease = (Spinner) form.findViewById(R.id.choose_disease);
		for (int k = 0; k < 30; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); System.out.println("DBG sel=" + f(form, "selectedDepartment") + " dl=" + f(form, "departDiseaseList") + " null=" + f(form, "alreadySetNull") + " office=" + office.getSelectedItemPosition() + " disease=" + disease.getCount() + "/" + disease.getSelectedItemPosition()); }
		waitFor("diseases", () -> disease.getCount() == 3);
		assertEquals("冠心病", disease.getItemAtPosition(1));
		choose(form, R.id.choose_disease, 1);
		return form;
	}

	/** Opens the time picker; returns its pager. */
	private ViewPager picker(Activity form) throws Exception {
		click(form, R.id.office_time_layout);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ViewPager pager = (ViewPager) d.findViewById(R.id.time_viewpager);
		shadowOf(form.getMainLooper()).idle();
		return pager;
	}

	/** The open cell of that day and half-day (1 am, 2 pm) on the picker page that shows the day. */
	private View cell(ViewPager pager, LocalDate d, String half) {
		int column = d.getDayOfWeek().getValue() - 1;
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			View cell = grid.getChildAt(("1".equals(half) ? 9 : 17) + column);
			TextView date = (TextView) grid.getChildAt(1 + column).findViewById(R.id.date_index);
			if (cell.hasOnClickListeners() && date.getText().toString().equals(String.valueOf(d.getDayOfMonth())))
				return cell;
		}
		throw new AssertionError("no open cell for " + d + " " + half);
	}

	private static String shown(LocalDate d, String half) {
		return d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日" + ("1".equals(half) ? "上午" : "下午");
	}

	/** Picks patient 李秀英 (member 502) in PatientActivity and hands the choice back. */
	private void pickPatient(Activity form) throws Exception {
		click(form, R.id.input_patient_layout);
		Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
		PatientActivity patients = next(form, PatientActivity.class);
		ListView lv = (ListView) patients.findViewById(R.id.lv);
		waitFor("patients", () -> lv.getAdapter().getCount() == 2);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		click(patients, R.id.title_opera);
		shadowOf(form).receiveResult(asked, shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
		assertEquals("李秀英", text(form, R.id.patient_name));
	}

	private Dialog answer(String title) throws Exception {
		waitFor("dialog " + title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
				&& title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	private JsonObject lastOrder() {
		JsonArray orders = server.db.getAsJsonArray("orders");
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	private LocalDate firstOpenMorning() {
		LocalDate d = LocalDate.now(ZONE);
		while (slot(d, "1") == null || slot(d, "1").get("amount").getAsInt() == 0)
			d = d.plusDays(1);
		return d;
	}

	/** Picks the day's half in the picker, then a patient, then submits; returns the answer. */
	private Dialog book(RegularClinicReservation form, ViewPager pager, LocalDate d, String half) throws Exception {
		assertTrue(cell(pager, d, half).performClick());
		assertEquals(shown(d, half), text(form, R.id.office_time_text));
		pickPatient(form);
		click(form, R.id.title_opera);
		Dialog done = answer("挂号成功。");
		JsonObject o = lastOrder();
		assertEquals(slot(d, half).get("outpatient_date_id").getAsString(), o.get("outpatient_date_id").getAsString());
		return done;
	}

	@Test
	public void bookAnOrdinaryClinic() throws Exception {
		signIn();
		RegularClinicReservation form = bookingForm();
		LocalDate d = firstOpenMorning();
		JsonObject slot = slot(d, "1");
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
		assertTrue(done.findViewById(R.id.btn_ok).performClick());
		assertTrue(form.isFinishing());
	}

	@Test
	public void signedOutBookingSignsInThenLoadsDepartments() throws Exception {
		RegularClinicReservation form = openBooking();
		waitFor("sign-in asked", () -> shadowOf(form).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(form).peekNextStartedActivityForResult();
		assertEquals(100, asked.requestCode);
		LoginActivity login = next(form, LoginActivity.class);
		type(login, R.id.username, "13800000000");
		type(login, R.id.pwd, "123456");
		click(login, R.id.login_btn);
		waitFor("signed in", login::isFinishing);
		shadowOf(form).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		Spinner office = (Spinner) form.findViewById(R.id.choose_office);
		waitFor("departments", () -> office.getCount() == 7);
	}

	/** A schedule from a Thursday to a Monday spans two pages; the Monday on the second is bookable. */
	@Test
	public void pickerPagesEveryWeekOfTheSchedule() throws Exception {
		signIn();
		LocalDate thu = LocalDate.now(ZONE).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
		keepDays(thu, 5);
		RegularClinicReservation form = bookingForm();
		ViewPager pager = picker(form);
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
		assertTrue(cell(picker(form), thu, "1").performClick());
		assertEquals(shown(thu, "1"), text(form, R.id.office_time_text));
		book(form, picker(form), thu.plusDays(2), "1");
	}

	@Test
	public void bookingRefusalsShowTheirReasons() throws Exception {
		signIn();
		RegularClinicReservation form = bookingForm();
		LocalDate d = firstOpenMorning();
		JsonObject slot = slot(d, "1");
		book(form, picker(form), d, "1");
		int orders = server.db.getAsJsonArray("orders").size(), places = slot.get("amount").getAsInt();
		// each change to the store, kept for the next, and what the server then answers
		Runnable[] changes = { () -> { }, () -> server.db.getAsJsonArray("patients").remove(1),
				() -> slot.addProperty("amount", 0), () -> slot.addProperty("time", slot.get("time").getAsLong() + 86400),
				() -> slot.addProperty("is_stop", "0"), () -> server.db.getAsJsonArray("slots").remove(slot) };
		String[] titles = { "不能重复挂号", "预约挂号失败", "号额已用完", "预约的时间没有号额", "门诊已停诊", "门诊信息不存在" };
		for (int i = 0; i < titles.length; i++) {
			changes[i].run();
			click(form, R.id.title_opera);
			assertTrue(answer(titles[i]).findViewById(R.id.btn_ok).performClick());
			assertEquals(orders, server.db.getAsJsonArray("orders").size());
		}
		assertEquals(0, slot.get("amount").getAsInt());
		assertTrue(places > 0 && !form.isFinishing());
	}
}
