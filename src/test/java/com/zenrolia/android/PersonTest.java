/*
 * Exercises the settings tab and the screens it leads to, driving activities against the test
 * backend and reading both views and the JSON store in server.db. Activities started for a result
 * are chained by hand. nextForResult starts the child from its recorded intent, and returnResult
 * feeds the child's result back to the parent, since nothing does that automatically here. Dialogs
 * and toasts are read from the latest one recorded, so tests reset those records before an action
 * whose outcome they poll for. Failing backends are simulated by replacing a route with one that
 * throws.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.AboutUSActivity;
import com.zenrolia.android.activities.ComplainActivity;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.activities.ServiceEvaluateActivity;
import com.zenrolia.android.activities.UserAgreementActivity;
import com.zenrolia.android.activities.personalcenter.ChangeAvatarActivity;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;
import com.zenrolia.android.activities.personalcenter.integral.IntegralCashActivity;
import com.zenrolia.android.activities.personalcenter.integral.IntegralRechargeActivity;
import com.zenrolia.android.activities.personalcenter.integral.IntegralRecordActivity;
import com.zenrolia.android.activities.personalcenter.patient.AddPatientActivity;
import com.zenrolia.android.activities.personalcenter.patient.PatientActivity;
import com.zenrolia.android.http.HttpInteractive;

/** Issue 4: the settings tab and the personal centre (nickname, avatar, credits, patients), feedback and complaints. */
public class PersonTest extends AppTest {

	/**
	 * Returns the store's own objects, so edits made through them change what the backend serves
	 * next.
	 */
	private JsonObject user() {
		return server.db.getAsJsonArray("users").get(0).getAsJsonObject();
	}

	private JsonArray patients() {
		return server.db.getAsJsonArray("patients");
	}

	/** PersonalCenterActivity as the settings row opens it, signed in, with its user info loaded. */
	private PersonalCenterActivity personalCenter() throws InterruptedException {
		signIn();
		// The nickname field is filled only once the user-info reply is in, which makes it the
		// signal that loading is done.
		final PersonalCenterActivity pc = start(PersonalCenterActivity.class);
		waitFor("user info", () -> !text(pc, R.id.nick_id).isEmpty());
		return pc;
	}

	/** Starts the activity that from asked to start for a result last. */
	private <T extends Activity> T nextForResult(Activity from, Class<T> type) {
		// Pops the last for-result request of from, checks that it targets type, and starts that
		// activity from the same intent.
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), r.intent.getComponent().getClassName());
		return start(type, r.intent);
	}

	/** Hands the result of the finished activity back to the one that started it. */
	private static void returnResult(Activity from, Activity to) {
		// Robolectric finds the request code by matching from's intent. The child therefore has to
		// be started from the parent's recorded intent, and must have finished so that its result
		// code and data are set.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogTitle() {
		return ((TextView) dialog().findViewById(R.id.tv_title)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading laid-out children, so any
	 * position can be read without measuring the list.
	 */
	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsTabOpensAccountComplainMarketAboutAndAgreement() {
		Context app = RuntimeEnvironment.getApplication();
		MainContentActivity main = start(MainContentActivity.class, launcher());
		click(main, R.id.settings);
		shadowOf(main.getMainLooper()).idle();
		// Signed out, the row shows the login prompt, and it opens login with from_normal set.
		assertEquals(main.getString(R.string.login_or_register), text(main, R.id.login_or_person_text));
		click(main, R.id.login_personal);
		assertTrue(next(main, LoginActivity.class).getIntent().getBooleanExtra("from_normal", false));
		click(main, R.id.complain);
		next(main, ComplainActivity.class);
		click(main, R.id.about_us);
		next(main, AboutUSActivity.class);
		click(main, R.id.user_protocol);
		next(main, UserAgreementActivity.class);
		click(main, R.id.graded);
		// The rate row opens the store listing for this package as a VIEW intent in a new task.
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.zenrolia.android", market.getDataString());
		assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// With activity checking on and nothing to handle the intent, the app shows a toast
		// instead. Checking is switched off again afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app store here
		click(main, R.id.graded);
		assertEquals("未找到应用市场。", toast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// Signed in, the same row shows the account's mobile and opens the personal centre.
		signIn();
		main = start(MainContentActivity.class, launcher());
		click(main, R.id.settings);
		shadowOf(main.getMainLooper()).idle();
		assertEquals("13800000000", text(main, R.id.login_or_person_text));
		click(main, R.id.login_personal);
		next(main, PersonalCenterActivity.class);
	}

	@Test
	public void nicknameIsCappedSavedAndShown() throws Exception {
		final PersonalCenterActivity pc = personalCenter();
		assertEquals("张小明", text(pc, R.id.nick_id));
		click(pc, R.id.btn_edit_nickname);
		Dialog d = dialog();
		TextView input = (TextView) d.findViewById(R.id.nick_inputer);
		// The input caps text at six characters, so eight typed are cut to the first six, and that
		// value is saved and shown.
		input.setText("一二三四五六七八");
		assertEquals("一二三四五六", input.getText().toString());
		assertTrue(d.findViewById(R.id.confirm).performClick());
		waitFor("the new nickname", () -> text(pc, R.id.nick_id).equals("一二三四五六"));
		assertEquals("一二三四五六", user().get("nickname").getAsString());
	}

	@Test
	public void nicknameTakenByAnotherUserShowsNickExist() throws Exception {
		final PersonalCenterActivity pc = personalCenter();
		// A second user already holding the wanted nickname makes the save fail with nick_exist.
		// Both the store and the screen keep the old name.
		JsonObject other = new JsonObject();
		other.addProperty("uid", "2");
		other.addProperty("mobile", "13900000001");
		other.addProperty("nickname", "王五");
		server.db.getAsJsonArray("users").add(other);
		click(pc, R.id.btn_edit_nickname);
		final Dialog d = dialog();
		((TextView) d.findViewById(R.id.nick_inputer)).setText("王五");
		assertTrue(d.findViewById(R.id.confirm).performClick());
		// The refusal arrives as a new dialog object, which replaces the edit dialog as the
		// latest.
		waitFor("the nick_exist dialog", () -> dialog() != d);
		assertEquals(pc.getString(R.string.nick_exist), dialogTitle());
		assertEquals("张小明", user().get("nickname").getAsString());
		assertEquals("张小明", text(pc, R.id.nick_id));
	}

	/** The upload button, then the picker's answer with file, handed back to the personal centre. */
	private void pickAvatar(PersonalCenterActivity pc, File file) {
		// The personal centre opens ChangeAvatarActivity for a result, and it in turn asks for
		// content. Both results are handed back by hand, with the picked file given as a file URI.
		click(pc, R.id.btn_uploadavatar);
		ChangeAvatarActivity change = nextForResult(pc, ChangeAvatarActivity.class);
		ShadowActivity.IntentForResult pick = shadowOf(change).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(change).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		returnResult(change, pc);
	}

	/** Native graphics, as a device decodes: the picture is read, scaled and uploaded. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPictureIsUploadedAndBecomesTheAvatar() throws Exception {
		final PersonalCenterActivity pc = personalCenter();
		// An 80 by 60 solid red PNG in the cache directory serves as the picked picture.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		pickAvatar(pc, png);

		// The upload stores an address under /avatar/ for the user, and the screen then saves that
		// same address for getAvatarURL.
		waitFor("the avatar address", () -> !user().get("avatar").getAsString().isEmpty());
		final String url = user().get("avatar").getAsString();
		assertTrue(url.startsWith(server.baseUrl() + "/avatar/"));
		waitFor("the avatar stored by the screen", () -> url.equals(HttpInteractive.getInstance().getAvatarURL(pc)));
		assertEquals("上传成功", toast());
		// The served image is decoded and its centre pixel must still be near pure red, which
		// shows the uploaded bytes are the picked picture.
		try (InputStream in = new URL(url).openStream()) {
			Bitmap served = BitmapFactory.decodeStream(in);
			assertNotNull(served);
			int px = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
			assertTrue(Color.red(px) > 240 && Color.green(px) < 16 && Color.blue(px) < 16);
		}
	}

	/** Native graphics, as a device decodes: a file that is not a picture is refused before any upload. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedFileThatIsNoPictureIsRefused() throws Exception {
		PersonalCenterActivity pc = personalCenter();
		// A .jpg name holding plain text must fail to decode. The toast appears, the store's
		// avatar stays empty, and no dialog opens.
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a picture".getBytes("UTF-8"));
		}
		pickAvatar(pc, text);
		assertEquals("图片读取失败", toast());
		// The short sleep and idle give a wrongly started upload time to reach the store before
		// the avatar is checked.
		Thread.sleep(300);
		shadowOf(pc.getMainLooper()).idle();
		assertEquals("", user().get("avatar").getAsString());
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}

	@Test
	public void creditsShowTotalsHistoryAndOpenRechargeAndCash() throws Exception {
		final PersonalCenterActivity pc = personalCenter();
		// The seeded total is 11. With 4 frozen and a rating adding 5, the record page shows total
		// 16, available 12 (16-4) and frozen 4, with six records: five seeded plus the new one.
		assertEquals("11", text(pc, R.id.credit_id));
		user().addProperty("freeze_credit", "4");
		// Rating order 1 with all three bars at 4 is what earns the new credit record.
		ServiceEvaluateActivity evaluate = start(ServiceEvaluateActivity.class,
				new Intent(pc, ServiceEvaluateActivity.class).putExtra("reg_order_id", "1"));
		for (int id : new int[] { R.id.service_rating, R.id.communication_rating, R.id.recommended_rating })
			((RatingBar) evaluate.findViewById(id)).setRating(4);
		click(evaluate, R.id.title_opera);
		waitFor("the evaluation's credit", () -> server.db.getAsJsonArray("credits").size() == 6);

		click(pc, R.id.rl_integral_records);
		final IntegralRecordActivity credits = next(pc, IntegralRecordActivity.class);
		waitFor("the credits", () -> !text(credits, R.id.tv_total).isEmpty());
		assertEquals("总积分  16", text(credits, R.id.tv_total));
		assertEquals("可用积分：12", text(credits, R.id.tv_available));
		assertEquals("冻结积分：4", text(credits, R.id.tv_freeze));
		ListView lv = (ListView) credits.findViewById(R.id.lv);
		assertEquals(6, lv.getAdapter().getCount());
		int red = credits.getResources().getColor(R.color.red_text), green = credits.getResources().getColor(R.color.green_text);
		// Records run newest first. Gains show with a plus in red_text, and deductions with a
		// minus in green_text.
		String[][] rows = { { "完成评价", "+5" }, { "预约挂号", "+2" }, { "爽约", "-5" }, { "预约挂号", "+2" }, { "预约挂号", "+2" }, { "新用户注册", "+10" } };
		for (int i = 0; i < rows.length; i++) {
			View row = row(lv, i);
			assertEquals(rows[i][0], rowText(row, R.id.tv_content));
			assertEquals(rows[i][1], rowText(row, R.id.tv_records));
			assertEquals(rows[i][1].startsWith("-") ? green : red, ((TextView) row.findViewById(R.id.tv_records)).getCurrentTextColor());
		}
		assertEquals("2025-03-05 10:00", rowText(row(lv, 2), R.id.tv_date));

		click(credits, R.id.tv_recharge);
		Activity recharge = next(credits, IntegralRechargeActivity.class);
		assertEquals(recharge.getString(R.string.integral_recharge), text(recharge, R.id.title_desc));
		click(credits, R.id.tv_cash);
		Activity cash = next(credits, IntegralCashActivity.class);
		assertEquals(cash.getString(R.string.integral_cash), text(cash, R.id.title_desc));
	}

	private static void fill(Activity a, String name, String id, String mobile) {
		type(a, R.id.et_patient_name, name);
		type(a, R.id.et_patient_identity_num, id);
		type(a, R.id.et_patient_mobile, mobile);
	}

	private PatientActivity patientList() throws InterruptedException {
		PersonalCenterActivity pc = personalCenter();
		click(pc, R.id.rl_patient);
		final PatientActivity list = next(pc, PatientActivity.class);
		waitFor("the patients", () -> ((ListView) list.findViewById(R.id.lv)).getAdapter().getCount() > 0);
		return list;
	}

	/**
	 * Clicks row i and builds the edit page from the peeked intent. Peeking leaves the request on
	 * the recorded queue.
	 */
	private static AddPatientActivity openRow(PatientActivity list, int i) {
		ListView lv = (ListView) list.findViewById(R.id.lv);
		lv.performItemClick(row(lv, i), i, i);
		ShadowActivity.IntentForResult r = shadowOf(list).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(AddPatientActivity.class, r.intent).setup().get();
	}

	@Test
	public void patientsAreListedAddedEditedAndDeleted() throws Exception {
		final PatientActivity list = patientList();
		final ListView lv = (ListView) list.findViewById(R.id.lv);
		// Two patients are seeded, and each row prefixes its field with a label.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("就诊人： 张小明", rowText(row(lv, 0), R.id.tv_name));
		assertEquals("性别： 男", rowText(row(lv, 0), R.id.tv_sex));
		assertEquals("性别： 女", rowText(row(lv, 1), R.id.tv_sex));
		assertEquals("社保卡号： BJ20050001", rowText(row(lv, 1), R.id.tv_socialid));

		click(list, R.id.title_opera);
		final AddPatientActivity add = nextForResult(list, AddPatientActivity.class);
		fill(add, "赵六", "11010119800101001X", "13912345678");
		add.findViewById(R.id.radio_patient_male).performClick();
		click(add, R.id.title_opera);
		waitFor("the added patient", () -> add.isFinishing());
		assertEquals(add.getString(R.string.add_patient_success), toast());
		// The new patient is third in the store, owned by user 1, with gender 1 from the male
		// button.
		JsonObject added = patients().get(2).getAsJsonObject();
		assertEquals("赵六", added.get("name").getAsString());
		assertEquals("1", added.get("gender").getAsString());
		assertEquals("1", added.get("uid").getAsString());
		assertEquals("11010119800101001X", added.get("identity_num").getAsString());
		// Handing the result back makes the list reload, to three rows.
		returnResult(add, list);
		waitFor("the reloaded list", () -> lv.getAdapter().getCount() == 3);
		assertEquals("手机号： 13912345678", rowText(row(lv, 2), R.id.tv_phone));

		// Opening a row switches the page to editing: the title changes and the name field is
		// disabled.
		final AddPatientActivity edit = openRow(list, 2);
		assertEquals(edit.getString(R.string.update_patient), text(edit, R.id.title_desc));
		assertTrue(!edit.findViewById(R.id.et_patient_name).isEnabled());
		type(edit, R.id.et_patient_mobile, "13700001111");
		click(edit, R.id.title_opera);
		waitFor("the edit", () -> edit.isFinishing());
		assertEquals(edit.getString(R.string.update_patient_success), toast());
		// added is the store's own record, so the edit shows in it directly.
		assertEquals("13700001111", added.get("mobile").getAsString());
		returnResult(edit, list);
		waitFor("the edited row", () -> rowText(row(lv, 2), R.id.tv_phone).endsWith("13700001111"));

		final AddPatientActivity delete = openRow(list, 2);
		click(delete, R.id.btn_patient_delete);
		// Deleting asks for confirmation with delete_patient_warning; on OK the page finishes and
		// the store is back to two patients.
		assertEquals(delete.getString(R.string.delete_patient_warning), dialogTitle());
		assertTrue(dialog().findViewById(R.id.btn_ok).performClick());
		waitFor("the delete", () -> delete.isFinishing());
		assertEquals(delete.getString(R.string.delete_patient_success), toast());
		assertEquals(2, patients().size());
		returnResult(delete, list);
		waitFor("the list without it", () -> lv.getAdapter().getCount() == 2);
	}

	@Test
	public void patientChecksAndRefusalsKeepTheStore() throws Exception {
		PatientActivity list = patientList();
		click(list, R.id.title_opera);
		final AddPatientActivity add = nextForResult(list, AddPatientActivity.class);
		// Each case leaves one field empty or malformed and expects its own toast, checked at once
		// after the click: name, id, id format, phone, phone format.
		String[][] cases = { { "", "110101198001010016", "13912345678" }, { "赵六", "", "13912345678" },
				{ "赵六", "11010119800101001Y", "13912345678" }, { "赵六", "110101198001010016", "" },
				{ "赵六", "110101198001010016", "15412345678" } };
		int[] messages = { R.string.add_patient_name, R.string.add_patient_id, R.string.add_patient_id_error,
				R.string.add_patient_phone, R.string.add_patient_phone_error };
		for (int i = 0; i < cases.length; i++) {
			fill(add, cases[i][0], cases[i][1], cases[i][2]);
			click(add, R.id.title_opera);
			assertEquals(add.getString(messages[i]), toast());
		}
		// Details matching a seeded patient get the patient_exsit refusal from the backend. The
		// page stays open and the store keeps two patients.
		fill(add, "张小明", "110101199001011234", "13800000000");
		ShadowToast.reset();
		click(add, R.id.title_opera);
		waitFor("code 8", () -> toast() != null);
		assertEquals(add.getString(R.string.patient_exsit), toast());
		assertTrue(!add.isFinishing());
		assertEquals(2, patients().size());

		// Saving an opened patient without changes gets update_patient_nochange.
		final AddPatientActivity edit = openRow(list, 1);
		ShadowToast.reset();
		click(edit, R.id.title_opera);
		waitFor("code 1", () -> toast() != null);
		assertEquals(edit.getString(R.string.update_patient_nochange), toast());

		// With the patient removed from the store, both the update and the delete are refused with
		// their failure toasts, and the page stays open.
		patients().remove(1);
		type(edit, R.id.et_patient_mobile, "13700001111");
		ShadowToast.reset();
		click(edit, R.id.title_opera);
		waitFor("edit code 2", () -> toast() != null);
		assertEquals(edit.getString(R.string.update_patient_failure), toast());
		click(edit, R.id.btn_patient_delete);
		ShadowToast.reset();
		assertTrue(dialog().findViewById(R.id.btn_ok).performClick());
		waitFor("delete code 2", () -> toast() != null);
		assertEquals(edit.getString(R.string.delete_patient_failure), toast());
		assertTrue(!edit.isFinishing());
	}

	/** A delete that fails leaves the page editing that patient: saving then updates it. */
	@Test
	public void saveAfterAFailedDeleteUpdatesThePatient() throws Exception {
		final AddPatientActivity edit = openRow(patientList(), 1);
		// A throwing remove route makes the delete fail with the timeout toast. The page stays in
		// edit mode for the same patient, so the later save updates it.
		server.route("/home/removepatient", req -> { throw new Exception("down"); });
		click(edit, R.id.btn_patient_delete);
		assertTrue(dialog().findViewById(R.id.btn_ok).performClick());
		waitFor("the failure", () -> "请求超时。".equals(toast()));
		type(edit, R.id.et_patient_mobile, "13700001111");
		click(edit, R.id.title_opera);
		waitFor("the edit", edit::isFinishing);
		assertEquals(edit.getString(R.string.update_patient_success), toast());
		assertEquals(2, patients().size());
		assertEquals("13700001111", patients().get(1).getAsJsonObject().get("mobile").getAsString());
	}

	@Test
	public void bookingPicksAPatient() throws Exception {
		signIn();
		// enterType 2 opens the list as a picker. Choosing a row turns title_opera into OK, and
		// pressing it finishes with RESULT_OK and the row's member_uid, id and name.
		final PatientActivity pick = start(PatientActivity.class, new Intent(RuntimeEnvironment.getApplication(), PatientActivity.class).putExtra("enterType", 2));
		final ListView lv = (ListView) pick.findViewById(R.id.lv);
		waitFor("the patients", () -> lv.getAdapter().getCount() == 2);
		lv.performItemClick(row(lv, 1), 1, 1);
		assertEquals(pick.getString(R.string.ok), text(pick, R.id.title_opera));
		click(pick, R.id.title_opera);
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Intent r = shadowOf(pick).getResultIntent();
		assertEquals(502, r.getIntExtra("member_uid", -1));
		assertEquals(2, r.getIntExtra("id", -1));
		assertEquals("李秀英", r.getStringExtra("name"));
	}

	@Test
	public void feedbackAndComplaintAreSent() throws Exception {
		final ComplainActivity form = start(ComplainActivity.class);
		// The phone field is hidden for feedback, and sending empty content is refused with a
		// dialog.
		assertEquals(View.GONE, form.findViewById(R.id.complain_input_phone).getVisibility());
		click(form, R.id.title_opera);
		assertEquals("输入内容不能为空", dialogTitle());
		// Surrounding spaces are trimmed before sending. Feedback from a signed-out user is stored
		// with type 1 and an empty uid.
		type(form, R.id.complain_input, "  挂号页面很好用  ");
		click(form, R.id.title_opera);
		waitFor("the feedback", () -> server.db.getAsJsonArray("feedback").size() == 1);
		JsonObject f = server.db.getAsJsonArray("feedback").get(0).getAsJsonObject();
		assertEquals("1", f.get("type").getAsString());
		assertEquals("挂号页面很好用", f.get("content").getAsString());
		assertEquals("", f.get("uid").getAsString());
		waitFor("the success dialog", () -> dialog() != null && "提交成功。".equals(dialogTitle()));
		assertTrue(dialog().findViewById(R.id.btn_ok).performClick());
		assertTrue(form.isFinishing());

		final ComplainActivity complaint = start(ComplainActivity.class);
		// complainBtn switches the form to a complaint, which shows the phone field. Signed out,
		// sending asks for login for a result with request code 1.
		complaint.findViewById(R.id.complainBtn).performClick();
		assertEquals(View.VISIBLE, complaint.findViewById(R.id.complain_input_phone).getVisibility());
		type(complaint, R.id.complain_input, "医生迟到了一小时");
		click(complaint, R.id.title_opera);
		ShadowActivity.IntentForResult login = shadowOf(complaint).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);

		// Once signed in, a short phone number is refused with add_patient_phone_error. A valid
		// one stores a complaint of type 2 for user 1.
		signIn();
		type(complaint, R.id.complain_input_phone, "12345");
		click(complaint, R.id.title_opera);
		assertEquals(complaint.getString(R.string.add_patient_phone_error), dialogTitle());
		type(complaint, R.id.complain_input_phone, "13800000000");
		click(complaint, R.id.title_opera);
		waitFor("the complaint", () -> server.db.getAsJsonArray("feedback").size() == 2);
		f = server.db.getAsJsonArray("feedback").get(1).getAsJsonObject();
		assertEquals("2", f.get("type").getAsString());
		assertEquals("1", f.get("uid").getAsString());
		assertEquals("医生迟到了一小时", f.get("content").getAsString());
	}
}
