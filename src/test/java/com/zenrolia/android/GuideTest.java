/*
 * Runs the symptom guide end to end under Robolectric: basic info, the body picture or part
 * spinner, symptom check boxes, the yes/no questions and the result with recommended doctors and
 * hospitals. Helpers chain these screens, each waiting for its list to arrive from the in-process
 * server. Tests read what the server recorded for the run in server.db's guide_runs object, keyed
 * by the guide_id extra. Checks cover candidate order, questions, answers and which activities
 * finish.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.activities.doctor.DoctorDetailsActivity;
import com.zenrolia.android.activities.hospital.AskMoreActivity;
import com.zenrolia.android.activities.hospital.GuideCounterBasicInfoActivity;
import com.zenrolia.android.activities.hospital.GuideResultActivity;
import com.zenrolia.android.activities.hospital.HospitalDetailsActivity;
import com.zenrolia.android.activities.hospital.SymptomActivity;
import com.zenrolia.android.activities.hospital.UncomfortablePlaceActivity;
import com.zenrolia.backend.BackendServer;

/** The symptom guide: gender and age, body parts, symptoms, yes/no questions, the illness found and its recommendations. */
public class GuideTest extends AppTest {

	/** Spinners select as on a device: onItemSelected comes after layout, with the selected view. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** Starts the guide as the find-doctor tile does, answers gender and age group and goes on to the body picture. */
	private UncomfortablePlaceActivity place(GuideCounterBasicInfoActivity basic, boolean male, String age) throws Exception {
		Spinner ages = (Spinner) basic.findViewById(R.id.age);
		// Waits for the age groups before picking, since pick fails on an absent item.
		waitFor("age groups", () -> ages.getAdapter() != null);
		pick(ages, age);
		CompoundButton gender = (CompoundButton) basic.findViewById(male ? R.id.male_radio : R.id.female_radio);
		// performClick rather than setChecked, so the radio's listeners run as they would on a
		// tap.
		gender.performClick();
		assertTrue(gender.isChecked());
		click(basic, R.id.choose_uncomfortable);
		UncomfortablePlaceActivity place = next(basic, UncomfortablePlaceActivity.class);
		Spinner parts = (Spinner) place.findViewById(R.id.select_body);
		// The returned screen has its body-part spinner filled, so part() can pick from it at
		// once.
		waitFor("body parts", () -> parts.getAdapter() != null);
		return place;
	}

	private UncomfortablePlaceActivity place(boolean male, String age) throws Exception {
		// Starts a fresh basic-info screen, so each call begins a new guide.
		return place(start(GuideCounterBasicInfoActivity.class), male, age);
	}

	private void pick(Spinner s, String item) {
		// Matches the label exactly against the adapter's items, e.g. "41-65岁". A missing label
		// fails with the label and the spinner in the message.
		Adapter a = s.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (item.equals(a.getItem(i))) {
				select(s, i);
				return;
			}
		throw new AssertionError(item + " not in " + s);
	}

	private static List<String> items(Spinner s) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < s.getAdapter().getCount(); i++)
			out.add(s.getAdapter().getItem(i).toString());
		return out;
	}

	/** A tap on the body picture at the given pixel of its 720×940 picture. */
	private void tap(Activity place, float x, float y) {
		View model = place.findViewById(R.id.human_model);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap on the picture.
		model.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		model.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the looper runs any work the touch posted.
		shadowOf(place.getMainLooper()).idle();
	}

	private SymptomActivity symptoms(Activity place) throws Exception {
		SymptomActivity sym = next(place, SymptomActivity.class);
		// At least one check box marks the symptom reply as shown.
		waitFor("symptoms", () -> !boxes(sym).isEmpty());
		return sym;
	}

	private SymptomActivity part(UncomfortablePlaceActivity place, String name) throws Exception {
		pick((Spinner) place.findViewById(R.id.select_body), name);
		return symptoms(place);
	}

	private SymptomActivity region(UncomfortablePlaceActivity place, float x, float y) throws Exception {
		tap(place, x, y);
		return symptoms(place);
	}

	private static List<TextView> views(View v, Class<? extends TextView> type, List<TextView> out) {
		// A depth-first walk collects views of the given type, parents before children, into out.
		// With TextView.class it also collects CheckBoxes, since CheckBox extends TextView.
		if (type.isInstance(v))
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	private static List<TextView> boxes(Activity sym) {
		return views(sym.findViewById(R.id.main_content), CheckBox.class, new ArrayList<TextView>());
	}

	private static List<String> texts(List<TextView> views) {
		List<String> out = new ArrayList<String>();
		for (TextView v : views)
			out.add(v.getText().toString());
		return out;
	}

	/** The section titles and the symptoms offered. */
	private static String offered(Activity sym) {
		// Titles are the TextViews with id symptom_title. The result reads like "[胸部] [胸痛, 胸闷,
		// 心悸]".
		List<String> titles = new ArrayList<String>();
		for (TextView v : views(sym.findViewById(R.id.main_content), TextView.class, new ArrayList<TextView>()))
			if (v.getId() == R.id.symptom_title)
				titles.add(v.getText().toString());
		return titles + " " + texts(boxes(sym));
	}

	private static void tick(Activity sym, String... names) {
		// Clicks every box whose text is among names and asserts it ended checked. Names not on
		// the screen are skipped without error.
		for (TextView box : boxes(sym))
			if (Arrays.asList(names).contains(box.getText().toString())) {
				box.performClick();
				assertTrue(((CheckBox) box).isChecked());
			}
	}

	private <T extends Activity> T after(Activity from, int button, Class<T> expected) throws Exception {
		click(from, button);
		// peek leaves the intent in place, so next() can then take it as the expected activity.
		waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, expected);
	}

	private AskMoreActivity noMore(SymptomActivity sym) throws Exception {
		return after(sym, R.id.no_more, AskMoreActivity.class);
	}

	/** Answers the question shown and waits for the next one. */
	private void answer(AskMoreActivity ask, boolean yes, String nextQuestion) throws Exception {
		click(ask, yes ? R.id.yes_btn : R.id.no_btn);
		// Waits on the question text, since the next question arrives from the server.
		waitFor(nextQuestion, () -> nextQuestion.equals(text(ask, R.id.question)));
	}

	private JsonObject run(AskMoreActivity ask) {
		// The guide_id extra, or 0 if absent, keys the server's record of this run: its symptoms,
		// candidates and answers.
		return server.db.getAsJsonObject("guide_runs").getAsJsonObject(String.valueOf(ask.getIntent().getIntExtra("guide_id", 0)));
	}

	/**
	 * Sorts as strings, so "10" comes before "2", giving "[10, 11, 2]".
	 */
	private static String sorted(JsonArray a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.size(); i++)
			out.add(a.get(i).getAsString());
		out.sort(null);
		return out.toString();
	}

	private static String row(ListView lv, int i) {
		// Joins every TextView text of a freshly built row, for contains checks and failure
		// messages.
		return texts(views(lv.getAdapter().getView(i, null, lv), TextView.class, new ArrayList<TextView>())).toString();
	}

	private GuideResultActivity result(GuideResultActivity r, int doctors, int hospitals) throws Exception {
		ListView lvDoctor = (ListView) r.findViewById(R.id.lv_doctor), lvHospital = (ListView) r.findViewById(R.id.lv_hospital);
		// Both lists must have adapters before either count is compared.
		waitFor("recommendations", () -> lvHospital.getAdapter() != null && lvDoctor.getAdapter() != null);
		assertEquals(doctors, lvDoctor.getAdapter().getCount());
		assertEquals(hospitals, lvHospital.getAdapter().getCount());
		return r;
	}

	@Test
	public void wholeGuideFindsAnIllnessItsDepartmentDoctorsAndHospitals() throws Exception {
		MainContentActivity main = start(MainContentActivity.class,
				launcher());
		// The main screen starts from the launcher intent, and the guide begins only after a
		// latitude is stored.
		waitFor("a location fix", () -> main.getSharedPreferences("locationinfo", Context.MODE_PRIVATE).contains("latitude"));
		click(main, R.id.ll_intelligent_guide);
		GuideCounterBasicInfoActivity basic = next(main, GuideCounterBasicInfoActivity.class);
		UncomfortablePlaceActivity place = place(basic, true, "41-65岁");
		assertEquals("[1个月内, 1个月-1岁, 1-6岁, 7-17岁, 18-40岁, 41-65岁, 65岁以上]", items((Spinner) basic.findViewById(R.id.age)).toString());
		// Age 6 is 41-65岁's place in the list counting from 1, and gender 1 is male.
		assertEquals(6, place.getIntent().getIntExtra("age", 0));
		assertEquals(1, place.getIntent().getIntExtra("gender", 0));

		// the chest on the picture, then "still more" and the head from the spinner
		SymptomActivity chest = region(place, 360, 260);
		assertEquals("[胸部] [胸痛, 胸闷, 心悸]", offered(chest));
		click(chest, R.id.still_more);
		// still_more with nothing ticked only shows a toast and keeps the screen open.
		assertEquals("您还没有选择症状", ShadowToast.getTextOfLatestToast());
		assertFalse(chest.isFinishing());
		tick(chest, "胸痛", "胸闷");
		click(chest, R.id.still_more);
		// With symptoms ticked, still_more closes the symptom screen and returns to the body
		// picture.
		assertTrue(chest.isFinishing());
		SymptomActivity head = part(place, "头面部");
		assertEquals("[头面部] [头痛, 头晕, 发热]", offered(head));
		tick(head, "头晕");
		AskMoreActivity ask = noMore(head);
		// The chest's two symptoms and the head's one, sorted as strings.
		assertEquals("[10, 11, 2]", sorted(run(ask).getAsJsonArray("symptoms")));
		assertEquals("[\"1\",\"2\"]", run(ask).get("candidates").toString());
		assertEquals("胸痛是否在劳累或情绪激动时出现？", text(ask, R.id.question));
		answer(ask, true, "休息几分钟后胸痛能否缓解？");
		// The second yes answers the last question, so a result screen is started instead of a new
		// question.
		click(ask, R.id.yes_btn);
		waitFor("the result", () -> shadowOf(ask).peekNextStartedActivity() != null);
		// The answers are keyed by question id, with "1" for yes.
		assertEquals("{\"11\":\"1\",\"12\":\"1\"}", run(ask).get("answers").toString());

		GuideResultActivity r = result(next(ask, GuideResultActivity.class), 2, 3);
		assertEquals("您可能患有：冠心病", text(r, R.id.guide_chat_bg));
		assertEquals("建议您挂号：【心血管内科】", text(r, R.id.guide_register));
		ListView doctors = (ListView) r.findViewById(R.id.lv_doctor), hospitals = (ListView) r.findViewById(R.id.lv_hospital);
		assertTrue(row(doctors, 0), row(doctors, 0).contains("李明华"));
		assertTrue(row(doctors, 1), row(doctors, 1).contains("赵志强"));
		assertTrue(row(hospitals, 0), row(hospitals, 0).contains("京华协和医院"));
		assertTrue(row(hospitals, 2), row(hospitals, 2).contains("天河中山医院"));
		// Doctor row 1 opens doctor 201, and hospital row 0 opens hospital "1".
		doctors.performItemClick(null, 1, 1);
		assertEquals("201", next(r, DoctorDetailsActivity.class).getIntent().getStringExtra("doctor_id"));
		hospitals.performItemClick(null, 0, 0);
		assertEquals("1", next(r, HospitalDetailsActivity.class).getIntent().getStringExtra("hospital_id"));

		// title_opera finishes every guide screen while the main screen stays.
		click(r, R.id.title_opera);
		for (Activity a : new Activity[] { basic, place, head, ask, r })
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void wholeGuideEndsInNothingFoundWhenEveryCandidateIsDenied() throws Exception {
		GuideCounterBasicInfoActivity basic = start(GuideCounterBasicInfoActivity.class);
		UncomfortablePlaceActivity place = place(basic, false, "18-40岁");
		SymptomActivity sym = part(place, "上腹部");
		tick(sym, "腹胀", "恶心");
		AskMoreActivity ask = noMore(sym);
		// chronic gastritis (both symptoms) before migraine (恶心): a no moves on, the last no finds nothing
		assertEquals("[\"4\",\"5\"]", run(ask).get("candidates").toString());
		assertEquals("上腹痛是否在饭后加重？", text(ask, R.id.question));
		answer(ask, false, "头痛是否反复发作？");
		click(ask, R.id.no_btn);
		waitFor("the result", () -> shadowOf(ask).peekNextStartedActivity() != null);
		GuideResultActivity r = next(ask, GuideResultActivity.class);
		assertEquals("竟然什么也没找到，你把我难倒了。。。。", text(r, R.id.guide_chat_bg));
		assertEquals("还是找家医院问问", text(r, R.id.guide_register));
		// Both noes are stored as "0".
		assertEquals("{\"41\":\"0\",\"51\":\"0\"}", run(ask).get("answers").toString());
		// guide_register finishes the whole chain here too.
		click(r, R.id.guide_register);
		for (Activity a : new Activity[] { basic, place, sym, ask, r })
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
	}

	@Test
	public void bodyPictureTapPicksTheRegionFrontAndBack() throws Exception {
		UncomfortablePlaceActivity man = place(true, "18-40岁");
		assertEquals(R.drawable.man_front, shadowOf(((ImageView) man.findViewById(R.id.human_model)).getDrawable()).getCreatedFromResId());
		assertEquals("[头面部, 鼻部] [头痛, 头晕, 发热, 鼻塞, 流涕, 打喷嚏]", offered(region(man, 360, 100)));
		assertEquals("[男性泌尿生殖] [尿频, 尿痛]", offered(region(man, 360, 450)));
		assertEquals("[手部] [手指麻木]", offered(region(man, 100, 400)));
		// A tap outside every region, at (10, 10), starts nothing.
		tap(man, 10, 10);
		assertEquals(null, shadowOf(man).getNextStartedActivity());
		// After turning the picture, the same y of 450 picks the buttocks instead of the
		// urogenital region.
		click(man, R.id.turn_back_layout);
		assertEquals(R.drawable.man_back, shadowOf(((ImageView) man.findViewById(R.id.human_model)).getDrawable()).getCreatedFromResId());
		assertEquals("[腰背部] [腰痛]", offered(region(man, 360, 300)));
		assertEquals("[臀部] [臀部疼痛]", offered(region(man, 360, 450)));
		assertEquals("[足部] [足跟痛]", offered(region(man, 360, 800)));

		UncomfortablePlaceActivity woman = place(false, "18-40岁");
		assertTrue(items((Spinner) woman.findViewById(R.id.select_body)).contains("女性生殖"));
		assertFalse(items((Spinner) woman.findViewById(R.id.select_body)).contains("男性泌尿生殖"));
		// The point that gave the man's urogenital region gives the female one.
		assertEquals("[女性生殖] [月经紊乱, 白带异常]", offered(region(woman, 360, 450)));
	}

	@Test
	public void symptomsGenderAndAgeLeadToDifferentIllnesses() throws Exception {
		String[][] cases = { // gender, age group, part, symptom, first question
				{ "1", "18-40岁", "下腹部", "下腹痛", "排尿时是否有灼热感？" },
				{ "2", "18-40岁", "下腹部", "下腹痛", "月经周期是否提前或推后七天以上？" },
				{ "2", "1-6岁", "下腹部", "腹泻", "每天大便是否超过三次且呈稀水样？" },
				{ "2", "18-40岁", "鼻部", "打喷嚏", "症状是否在接触花粉或灰尘后出现？" },
				{ "1", "18-40岁", "腰背部", "腰痛", "久坐或弯腰后腰痛是否加重？" } };
		// Each case starts a new guide and checks only the first question.
		for (String[] c : cases) {
			SymptomActivity sym = part(place("1".equals(c[0]), c[1]), c[2]);
			tick(sym, c[3]);
			assertEquals(c[4], text(noMore(sym), R.id.question));
		}
		// a symptom no illness of that age has: the guide fails
		SymptomActivity sym = part(place(true, "1-6岁"), "腰背部");
		tick(sym, "腰痛");
		click(sym, R.id.no_more);
		// Waits until the latest dialog has a tv_title, which the failure dialog carries.
		waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(sym.getString(R.string.guide_failed), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(null, shadowOf(sym).getNextStartedActivity());
	}

	@Test
	public void symptomsRefusedByTheServerCloseTheLoadingDialog() throws Exception {
		UncomfortablePlaceActivity place = place(true, "41-65岁");
		// Every symptom request now gets reply(3), a refusal.
		server.route("/guide/getsymptom", req -> BackendServer.reply(3));
		pick((Spinner) place.findViewById(R.id.select_body), "胸部");
		SymptomActivity sym = next(place, SymptomActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading dialog to close", () -> !loading.isShowing());
		assertEquals(sym.getString(R.string.guide_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void symptomsKeptForAPartThatComesAgainAreAllSent() throws Exception {
		UncomfortablePlaceActivity place = place(true, "41-65岁");
		SymptomActivity chest = part(place, "胸部");
		tick(chest, "胸痛", "胸闷");
		click(chest, R.id.still_more);
		SymptomActivity head = part(place, "头面部");
		tick(head, "头痛");
		click(head, R.id.still_more);
		SymptomActivity again = part(place, "胸部");
		tick(again, "心悸");
		AskMoreActivity ask = noMore(again);
		// The chest's two, the head's one and 心悸 from the chest's second visit: all four ids are
		// sent.
		assertEquals("[1, 10, 11, 12]", sorted(run(ask).getAsJsonArray("symptoms")));
		// with the chest's first two symptoms, coronary heart disease ranks before hypertension
		assertEquals("[\"1\",\"2\",\"5\"]", run(ask).get("candidates").toString());
		assertEquals("胸痛是否在劳累或情绪激动时出现？", text(ask, R.id.question));
	}

	@Test
	public void resultRecommendsForTheIllnessFoundNotTheLastQuestionOne() throws Exception {
		SymptomActivity sym = part(place(false, "18-40岁"), "头面部");
		tick(sym, "头痛", "头晕");
		AskMoreActivity ask = noMore(sym);
		assertEquals("[\"2\",\"5\"]", run(ask).get("candidates").toString());
		assertEquals("头痛是否反复发作？", text(ask, R.id.question));
		answer(ask, true, "是否多次测得血压高于140/90mmHg？");
		// not hypertension: migraine, whose only question is already answered yes, is found
		click(ask, R.id.no_btn);
		waitFor("the result", () -> shadowOf(ask).peekNextStartedActivity() != null);
		Intent intent = shadowOf(ask).peekNextStartedActivity();
		// disease_id 5 matches candidate "5", the illness found, not the hypertension question
		// answered last.
		assertEquals(5, intent.getIntExtra("disease_id", 0));
		GuideResultActivity r = result(next(ask, GuideResultActivity.class), 0, 1);
		assertEquals("您可能患有：偏头痛", text(r, R.id.guide_chat_bg));
		assertEquals("建议您挂号：【神经内科】", text(r, R.id.guide_register));
		assertTrue(row((ListView) r.findViewById(R.id.lv_hospital), 0).contains("海淀仁济医院"));
	}
}
