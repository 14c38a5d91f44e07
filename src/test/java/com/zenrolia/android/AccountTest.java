/*
 * Drives the account screens end to end under Robolectric against the per-test backend set up in
 * AppTest. Each test checks both what the screens show and what the backend's JSON database holds
 * afterwards. Tests build screens themselves: next() starts the screen the previous one asked for,
 * nextIntent() keeps an intent to start by hand, and dialog() polls the main looper until the
 * expected titled dialog is up. Sessions come either from signIn(), which plants one for uid "1",
 * or from a real login through LoginActivity, where the seeded account's password is 123456.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.AboutUSActivity;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.activities.SignUpActivity;
import com.zenrolia.android.activities.SignUpAuthCodeActivity;
import com.zenrolia.android.activities.UserAgreementActivity;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;
import com.zenrolia.android.activities.personalcenter.password.GetVerifyCodeActivity;
import com.zenrolia.android.activities.personalcenter.password.PwdManageActivity;
import com.zenrolia.android.activities.personalcenter.password.ResetPwdActivity;
import com.zenrolia.android.activities.personalcenter.password.UpdatePwdActivity;
import com.zenrolia.android.activities.personalcenter.phone.CheckPhoneActivity;
import com.zenrolia.android.activities.personalcenter.phone.UpdatePhoneActivity;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.backend.AccountRoutes;

/** Issue 3: signing up, in and out, passwords, the phone number, session expiry, about us and the agreement. */
public class AccountTest extends AppTest {
	/**
	 * PHONE belongs to the seeded user with uid "1"; NEW_PHONE is unregistered when each test
	 * begins, which the sign-up test relies on.
	 */
	static final String PHONE = "13800000000", NEW_PHONE = "13900000001";
	/**
	 * The application context is used both to resolve strings and as the store that
	 * HttpInteractive keeps the session and account in.
	 */
	final Context app = RuntimeEnvironment.getApplication();
	final HttpInteractive http = HttpInteractive.getInstance();

	@Before
	public void resetFlags() {
		// These flags are static and outlive one test in the same process, so they are cleared to
		// keep test order irrelevant.
		MedicalApplication.REJECT_LOGIN = false;
		MedicalApplication.FIRST_LOGIN = false;
		MedicalApplication.CURRENT_FRAG_IN_MAIN = 0;
	}

	private ActivityController<MainContentActivity> launch() {
		Intent launcher = launcher();
		// setup() carries the activity through create, start and resume, like a launch from the
		// home screen.
		return Robolectric.buildActivity(MainContentActivity.class, launcher).setup();
	}

	private JsonObject user(String uid) {
		// Linear scan matching uid as a string. It returns the live JsonObject inside the server's
		// database, so edits to it change what the server answers, and it returns null when no
		// user matches.
		for (JsonElement e : server.db.getAsJsonArray("users"))
			if (e.getAsJsonObject().get("uid").getAsString().equals(uid))
				return e.getAsJsonObject();
		return null;
	}

	/** Waits for a shown dialog with the given title and returns it. */
	private Dialog dialog(int title) throws InterruptedException {
		String want = app.getString(title);
		waitFor("dialog " + want, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView t = d == null ? null : (TextView) d.findViewById(R.id.tv_title);
			// Only the latest dialog is examined, and it must be both showing and carry the wanted
			// title text; a dialog opened earlier does not satisfy the wait.
			return t != null && d.isShowing() && want.equals(t.getText().toString());
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.tv_message)).getText().toString();
	}

	private static void press(Dialog d, int button) {
		// performClick returns false when no listener is attached, so the assertion catches a
		// button that does nothing.
		assertTrue(d.findViewById(button).performClick());
	}

	private static String wrong(String code) {
		// Always yields a six-digit code unequal to the given one: "111111" when the code is
		// "000000", otherwise "000000".
		return code.equals("000000") ? "111111" : "000000";
	}

	private Intent nextIntent(Activity from) throws InterruptedException {
		ShadowActivity s = shadowOf(from);
		// getNextStartedActivity removes the intent from the shadow's queue, so the polling lambda
		// stores it in this one-element array instead of fetching it twice.
		Intent[] got = new Intent[1];
		waitFor("an activity started from " + from, () -> (got[0] = s.getNextStartedActivity()) != null);
		return got[0];
	}

	private void logIn(LoginActivity login, String phone, String pwd) {
		// Only fills in the fields and clicks; callers wait afterwards for the resulting dialog or
		// for the screen to finish.
		type(login, R.id.username, phone);
		type(login, R.id.pwd, pwd);
		click(login, R.id.login_btn);
	}

	@Test
	public void signUpFromTheMeTab() throws Exception {
		ActivityController<MainContentActivity> mainC = launch();
		MainContentActivity main = mainC.get();
		click(main, R.id.mine_detail);
		LoginActivity login = next(main, LoginActivity.class);
		// The main screen is paused while the login screens lie on top, so the resume() further
		// down replays a return to it.
		mainC.pause();
		click(login, R.id.sing_up_btn);
		SignUpActivity signUp = next(login, SignUpActivity.class);
		click(signUp, R.id.protocol);
		assertEquals(app.getString(R.string.user_agreement), text(next(signUp, UserAgreementActivity.class), R.id.title_desc));

		type(signUp, R.id.phone_input_box, NEW_PHONE);
		click(signUp, R.id.title_opera);
		// With the agreement box unchecked, even a valid number is refused with this dialog first.
		press(dialog(R.string.pls_agree_protocol), R.id.btn_ok);
		((CheckBox) signUp.findViewById(R.id.agree_protocol)).setChecked(true);
		// A seven-digit number is refused as malformed.
		type(signUp, R.id.phone_input_box, "1234567");
		click(signUp, R.id.title_opera);
		press(dialog(R.string.wrong_phone_number), R.id.btn_ok);
		type(signUp, R.id.phone_input_box, PHONE);
		click(signUp, R.id.title_opera);
		Dialog taken = dialog(R.string.phone_re_register);
		// The message for an already registered number is formatted with that number.
		assertEquals(app.getString(R.string.phone_re_register_des2, PHONE), message(taken));
		press(taken, R.id.btn_ok);

		type(signUp, R.id.phone_input_box, NEW_PHONE);
		click(signUp, R.id.title_opera);
		// Kept so that a second code screen can later be started with the same number once it is
		// registered.
		Intent toCode = nextIntent(signUp);
		SignUpAuthCodeActivity codeScreen = start(SignUpAuthCodeActivity.class, toCode);
		// Sent codes sit in the backend's sms object under the phone number followed by ":1". This
		// exact element is kept so a resend can be detected by identity.
		JsonElement sent = server.db.getAsJsonObject("sms").get(NEW_PHONE + ":1");
		assertNotNull(sent);
		// Right after a code is sent, the resend button stays disabled until the countdown ends.
		assertFalse(codeScreen.findViewById(R.id.send_code).isEnabled());

		// "000000" is not expected to be the real code: the mismatched passwords must be reported
		// before the code is ever judged.
		type(codeScreen, R.id.auth_code, "000000");
		type(codeScreen, R.id.pwd_input_box, "abc123");
		type(codeScreen, R.id.pwd_input_box_2, "abc124");
		click(codeScreen, R.id.title_opera);
		press(dialog(R.string.pwd_not_match), R.id.btn_ok);
		type(codeScreen, R.id.pwd_input_box_2, "abc123");
		click(codeScreen, R.id.title_opera);
		press(dialog(R.string.wrong_auth_code), R.id.btn_cancel);
		// A wrong code empties the code field, and the cancel button is enough to dismiss the
		// dialog.
		assertEquals("", text(codeScreen, R.id.auth_code));

		// Advances the main looper's clock 61 seconds so the countdown runs out and the button
		// turns into the resend label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(codeScreen.findViewById(R.id.send_code).isEnabled());
		assertEquals(app.getString(R.string.re_send_code), text(codeScreen, R.id.send_code));
		click(codeScreen, R.id.send_code);
		// A resend replaces the entry, so the element is compared by reference with the one seen
		// before.
		waitFor("a new code", () -> server.db.getAsJsonObject("sms").get(NEW_PHONE + ":1") != sent);
		type(codeScreen, R.id.auth_code, AccountRoutes.lastCode(server, NEW_PHONE, 1));
		click(codeScreen, R.id.title_opera);
		press(dialog(R.string.finish_register), R.id.btn_ok);
		// A finished registration closes the code, sign-up and login screens together.
		assertTrue(codeScreen.isFinishing() && signUp.isFinishing() && login.isFinishing());

		String session = http.getSession(app);
		assertNotNull(session);
		assertEquals(NEW_PHONE, http.getAccount(app));
		// The sessions object maps the stored session to a uid string, and that uid leads to the
		// newly created user record.
		JsonObject created = user(server.db.getAsJsonObject("sessions").get(session).getAsString());
		assertEquals(NEW_PHONE, created.get("mobile").getAsString());
		// The backend stores the MD5 of the password, computed here with the same helper.
		assertEquals(AccountRoutes.md5("abc123"), created.get("passwd").getAsString());
		mainC.resume();
		assertEquals(app.getString(R.string.me), text(main, R.id.title_desc));
		// Back on the main screen, the "me" title is shown and the flag that resetFlags set to 0
		// now reads 1.
		assertEquals(1, MedicalApplication.CURRENT_FRAG_IN_MAIN);

		// The number is now taken: registering it again offers to retrieve the password.
		SignUpAuthCodeActivity again = start(SignUpAuthCodeActivity.class, toCode);
		type(again, R.id.auth_code, "000000");
		type(again, R.id.pwd_input_box, "abc123");
		type(again, R.id.pwd_input_box_2, "abc123");
		click(again, R.id.title_opera);
		Dialog re = dialog(R.string.phone_re_register);
		assertEquals(app.getString(R.string.phone_re_register_des, NEW_PHONE), message(re));
		press(re, R.id.btn_ok);
		// The offer leads to the verify-code screen with reqType "updateloginpwd".
		assertEquals("updateloginpwd", next(again, GetVerifyCodeActivity.class).getIntent().getStringExtra("reqType"));
	}

	/** Signing up on a sign-in prompt answers the asking screen as a log-in does, and it loads the new user. */
	@Test
	public void signUpFromASignInPromptReloadsTheAskingScreen() throws Exception {
		PersonalCenterActivity pc = start(PersonalCenterActivity.class);
		// With no stored session, the personal centre asks for LoginActivity for a result.
		ShadowActivity.IntentForResult asked = asked(pc, LoginActivity.class);
		shadowOf(pc).clearNextStartedActivities(); // the sign-in prompt, started for result too
		LoginActivity login = start(LoginActivity.class, asked.intent);
		click(login, R.id.sing_up_btn);
		SignUpActivity signUp = next(login, SignUpActivity.class);
		((CheckBox) signUp.findViewById(R.id.agree_protocol)).setChecked(true);
		type(signUp, R.id.phone_input_box, NEW_PHONE);
		click(signUp, R.id.title_opera);
		SignUpAuthCodeActivity codeScreen = start(SignUpAuthCodeActivity.class, nextIntent(signUp));
		type(codeScreen, R.id.auth_code, AccountRoutes.lastCode(server, NEW_PHONE, 1));
		type(codeScreen, R.id.pwd_input_box, "abc123");
		type(codeScreen, R.id.pwd_input_box_2, "abc123");
		click(codeScreen, R.id.title_opera);
		press(dialog(R.string.finish_register), R.id.btn_ok);
		assertTrue(login.isFinishing());
		// A registration started from a login prompt ends login with result code 3, the same code
		// a plain login gives.
		assertEquals(3, shadowOf(login).getResultCode());
		// Robolectric does not pass results between activities by itself, so the login screen's
		// result is handed back by hand.
		shadowOf(pc).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		// The asking screen reloads and shows "10" as the new user's credit.
		waitFor("the new user's credit", () -> text(pc, R.id.credit_id).equals("10"));
	}

	@Test
	public void logInFromTheSettingsRow() throws Exception {
		MainContentActivity main = launch().get();
		click(main, R.id.settings);
		// Idling lets the settings tab finish switching before its login row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(main, R.id.login_personal);
		LoginActivity login = next(main, LoginActivity.class);

		click(login, R.id.login_btn);
		press(dialog(R.string.account_pwd_null), R.id.btn_ok);
		// Empty fields are refused without any session being created on the backend.
		assertEquals(0, server.db.getAsJsonObject("sessions").size());
		// The three failures exercise the checks in order: a malformed number, an unregistered
		// number, then a wrong password.
		logIn(login, "1380000", "123456");
		press(dialog(R.string.wrong_phone_number), R.id.btn_ok);
		logIn(login, "13900000009", "123456");
		press(dialog(R.string.not_registered), R.id.btn_ok);
		logIn(login, PHONE, "654321");
		press(dialog(R.string.wrong_passwd), R.id.btn_ok);
		assertNull(http.getSession(app));

		logIn(login, PHONE, "123456");
		waitFor("login to close", login::isFinishing);
		assertEquals(3, shadowOf(login).getResultCode());
		assertEquals(PHONE, http.getAccount(app));
		// The real login gives a session that the backend maps to the seeded uid "1".
		assertEquals("1", server.db.getAsJsonObject("sessions").get(http.getSession(app)).getAsString());
	}

	@Test
	public void logOutFromSettingsAndPersonalCentre() throws Exception {
		// Signing in before launch makes the main screen open already logged in, with the "me"
		// title.
		signIn();
		ActivityController<MainContentActivity> mainC = launch();
		MainContentActivity main = mainC.get();
		assertEquals(app.getString(R.string.me), text(main, R.id.title_desc));
		click(main, R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.log_out), text(main, R.id.title_opera));
		click(main, R.id.title_opera);
		// Logging out clears the stored session and switches the title back to finding a doctor.
		assertNull(http.getSession(app));
		assertEquals(app.getString(R.string.find_doctor), text(main, R.id.title_desc));
		click(main, R.id.mine_detail);
		// The login opened from the "me" tab after logging out carries from_normal = true.
		assertTrue(next(main, LoginActivity.class).getIntent().getBooleanExtra("from_normal", false));

		signIn();
		mainC.pause();
		// The second round logs out from the personal centre instead; once main is resumed it must
		// show the logged-out state too.
		PersonalCenterActivity pc = start(PersonalCenterActivity.class);
		assertEquals(app.getString(R.string.log_out), text(pc, R.id.title_opera));
		click(pc, R.id.title_opera);
		assertTrue(pc.isFinishing());
		assertNull(http.getSession(app));
		mainC.resume();
		assertEquals(app.getString(R.string.find_doctor), text(main, R.id.title_desc));
		click(main, R.id.mine_detail);
		next(main, LoginActivity.class);
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.forgot_pwd);
		GetVerifyCodeActivity verify = next(login, GetVerifyCodeActivity.class);
		type(verify, R.id.et_input_phoneno, "13900000009");
		click(verify, R.id.tv_verify);
		// An unregistered number is refused before any code is sent.
		press(dialog(R.string.not_registered_yet), R.id.btn_ok);

		// Moves the clock 61 seconds ahead so any resend wait left over from the refused request
		// is over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		type(verify, R.id.et_input_phoneno, PHONE);
		click(verify, R.id.tv_verify);
		waitFor("the SMS code", () -> AccountRoutes.lastCode(server, PHONE, 2) != null);
		String code = AccountRoutes.lastCode(server, PHONE, 2);
		// A five-digit code is refused on the spot, and no reset screen opens.
		type(verify, R.id.et_input_authcode, "12345");
		click(verify, R.id.title_opera);
		press(dialog(R.string.wrong_auth_code), R.id.btn_cancel);
		// The server, not the client, checks the code: a wrong one is refused at the reset.
		type(verify, R.id.et_input_authcode, wrong(code));
		click(verify, R.id.title_opera);
		// A well-formed but wrong code still opens the reset screen; the refusal only comes when
		// the new password is sent.
		ResetPwdActivity guess = start(ResetPwdActivity.class, nextIntent(verify));
		type(guess, R.id.et_standard, "new123");
		type(guess, R.id.et_input_again, "new123");
		click(guess, R.id.title_opera);
		press(dialog(R.string.wrong_auth_code), R.id.btn_ok);
		// The failed reset closes only its own screen, leaving the verify screen open for another
		// try.
		assertTrue(guess.isFinishing() && !verify.isFinishing());
		type(verify, R.id.et_input_authcode, code);
		click(verify, R.id.title_opera);
		// Kept so that the same code can be replayed once it has been used.
		Intent toReset = nextIntent(verify);
		ResetPwdActivity reset = start(ResetPwdActivity.class, toReset);

		type(reset, R.id.et_standard, "new123");
		type(reset, R.id.et_input_again, "new124");
		click(reset, R.id.title_opera);
		press(dialog(R.string.pwd_not_match), R.id.btn_ok);
		type(reset, R.id.et_standard, "new1");
		type(reset, R.id.et_input_again, "new1");
		click(reset, R.id.title_opera);
		// "new1" matches its confirmation but is refused for its length, while the six-character
		// "new123" later passes.
		press(dialog(R.string.wrong_pwd_number), R.id.btn_ok);
		type(reset, R.id.et_standard, "new123");
		type(reset, R.id.et_input_again, "new123");
		click(reset, R.id.title_opera);
		press(dialog(R.string.reset_pwd_successed), R.id.btn_ok);
		// A successful reset closes both the reset screen and the verify screen that led to it.
		assertTrue(reset.isFinishing() && verify.isFinishing());
		assertEquals(AccountRoutes.md5("new123"), user("1").get("passwd").getAsString());

		// The code is used up: sending it again is refused and the screen closes.
		ResetPwdActivity stale = start(ResetPwdActivity.class, toReset);
		type(stale, R.id.et_standard, "new456");
		type(stale, R.id.et_input_again, "new456");
		click(stale, R.id.title_opera);
		press(dialog(R.string.wrong_auth_code), R.id.btn_ok);
		assertTrue(stale.isFinishing());

		// After the process was killed the reset page is restored alone; its success still closes it.
		click(login, R.id.forgot_pwd);
		GetVerifyCodeActivity again = next(login, GetVerifyCodeActivity.class);
		type(again, R.id.et_input_phoneno, PHONE);
		click(again, R.id.tv_verify);
		waitFor("a new SMS code", () -> AccountRoutes.lastCode(server, PHONE, 2) != null);
		type(again, R.id.et_input_authcode, AccountRoutes.lastCode(server, PHONE, 2));
		click(again, R.id.title_opera);
		Intent restored = nextIntent(again);
		// Clearing the static reference leaves the reset screen with no verify screen to close.
		GetVerifyCodeActivity.INSTANCE = null;
		ResetPwdActivity alone = start(ResetPwdActivity.class, restored);
		type(alone, R.id.et_standard, "new789");
		type(alone, R.id.et_input_again, "new789");
		click(alone, R.id.title_opera);
		press(dialog(R.string.reset_pwd_successed), R.id.btn_ok);
		assertTrue(alone.isFinishing());

		// Only the last reset counts: the earlier password "new123" no longer logs in.
		logIn(login, PHONE, "new123");
		press(dialog(R.string.wrong_passwd), R.id.btn_ok);
		logIn(login, PHONE, "new789");
		waitFor("login to close", login::isFinishing);
		assertNotNull(http.getSession(app));
	}

	@Test
	public void personalCentreOpensFromSettings() throws Exception {
		signIn();
		MainContentActivity main = launch().get();
		click(main, R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		// When logged in, the settings row shows the account's phone number in place of the login
		// prompt.
		assertEquals(PHONE, text(main, R.id.login_or_person_text));
		click(main, R.id.login_personal);
		PersonalCenterActivity pc = next(main, PersonalCenterActivity.class);
		assertEquals(app.getString(R.string.personal_center), text(pc, R.id.title_desc));
		waitFor("the user info", () -> text(pc, R.id.nick_id).length() > 0);
		assertEquals(user("1").get("nickname").getAsString(), text(pc, R.id.nick_id));
		// The expected credit is the sum of "consume" over every credit entry whose uid is "1".
		int credit = 0;
		for (JsonElement c : server.db.getAsJsonArray("credits"))
			if (c.getAsJsonObject().get("uid").getAsString().equals("1"))
				credit += c.getAsJsonObject().get("consume").getAsInt();
		assertEquals(String.valueOf(credit), text(pc, R.id.credit_id));

		// user() returns the live record, so blanking the nickname changes what the backend
		// reports to a freshly started screen.
		user("1").addProperty("nickname", "");
		PersonalCenterActivity noNick = start(PersonalCenterActivity.class);
		waitFor("the phone in place of the nickname", () -> PHONE.equals(text(noNick, R.id.nick_id)));
	}

	@Test
	public void passwordIsChanged() throws Exception {
		signIn();
		PersonalCenterActivity pc = start(PersonalCenterActivity.class);
		click(pc, R.id.rl_pwd_manage);
		PwdManageActivity manage = next(pc, PwdManageActivity.class);
		click(manage, R.id.rl_update_login_pwd);
		UpdatePwdActivity update = next(manage, UpdatePwdActivity.class);
		assertEquals(app.getString(R.string.update_login_pwd), text(update, R.id.title_desc));

		// Each row is an old and a new password, the new one also typed as the confirmation. In
		// order they hit: new equals old, a malformed five-character old password, a
		// three-character new password, and an old password the backend rejects.
		String[][] pwds = { { "123456", "123456" }, { "12345", "abc123" }, { "123456", "abc" }, { "654321", "abc123" } };
		int[] titles = { R.string.pwd_same, R.string.old_not_format, R.string.wrong_pwd_number, R.string.old_not_right };
		for (int i = 0; i < titles.length; i++) {
			type(update, R.id.et_old_pwd, pwds[i][0]);
			type(update, R.id.et_new_pwd, pwds[i][1]);
			type(update, R.id.et_input_again, pwds[i][1]);
			click(update, R.id.modify_btn);
			press(dialog(titles[i]), R.id.btn_ok);
		}
		// None of the four refused attempts changed the stored password.
		assertEquals(AccountRoutes.md5("123456"), user("1").get("passwd").getAsString());

		type(update, R.id.et_old_pwd, "123456");
		type(update, R.id.et_new_pwd, "abc123");
		type(update, R.id.et_input_again, "abc123");
		click(update, R.id.modify_btn);
		// Success closes both the update screen and the password management screen.
		waitFor("the password screens to close", () -> update.isFinishing() && manage.isFinishing());
		assertEquals(AccountRoutes.md5("abc123"), user("1").get("passwd").getAsString());
	}

	@Test
	public void phoneIsChanged() throws Exception {
		signIn();
		PersonalCenterActivity pc = start(PersonalCenterActivity.class);
		click(pc, R.id.rl_tel_no);
		UpdatePhoneActivity updatePhone = next(pc, UpdatePhoneActivity.class);
		type(updatePhone, R.id.pwd_edit, "654321");
		click(updatePhone, R.id.title_opera);
		// The current password must be confirmed before the new-number screen opens.
		press(dialog(R.string.wrong_passwd), R.id.btn_ok);
		type(updatePhone, R.id.pwd_edit, "123456");
		click(updatePhone, R.id.title_opera);
		CheckPhoneActivity check = start(CheckPhoneActivity.class, nextIntent(updatePhone));
		String session = http.getSession(app);
		// Starting the check screen leaves the session unchanged, still mapped to uid "1".
		assertEquals("1", server.db.getAsJsonObject("sessions").get(session).getAsString());

		type(check, R.id.et_input_phoneno, PHONE);
		type(check, R.id.et_input_authcode, "123456");
		// A number that is already registered is refused even before any code is requested.
		click(check, R.id.title_opera);
		Dialog taken = dialog(R.string.phone_re_register);
		assertEquals(app.getString(R.string.phone_re_register_des2, PHONE), message(taken));
		press(taken, R.id.btn_ok);

		type(check, R.id.et_input_phoneno, NEW_PHONE);
		click(check, R.id.tv_verify);
		// Codes for this flow are looked up with 3 where sign-up used 1 and the password reset 2.
		waitFor("the SMS code", () -> AccountRoutes.lastCode(server, NEW_PHONE, 3) != null);
		String code = AccountRoutes.lastCode(server, NEW_PHONE, 3);
		type(check, R.id.et_input_authcode, wrong(code));
		click(check, R.id.title_opera);
		press(dialog(R.string.wrong_auth_code), R.id.btn_cancel);
		assertEquals("", text(check, R.id.et_input_authcode));

		type(check, R.id.et_input_authcode, code);
		click(check, R.id.title_opera);
		press(dialog(R.string.update_succed), R.id.btn_ok);
		assertEquals(NEW_PHONE, user("1").get("mobile").getAsString());
		assertEquals(NEW_PHONE, http.getAccount(app));
		// Only the stored account number changes; the session string stays the same.
		assertEquals(session, http.getSession(app));
		assertTrue(check.isFinishing() && updatePhone.isFinishing() && pc.isFinishing());
		// On success the check screen starts a fresh personal centre, while the update screen and
		// the old personal centre close.
		PersonalCenterActivity reopened = next(check, PersonalCenterActivity.class);
		waitFor("the user info", () -> text(reopened, R.id.nick_id).length() > 0);

		// After the process was killed this page is restored alone; its success still closes it.
		CheckPhoneActivity alone = start(CheckPhoneActivity.class);
		// Yet another unregistered number, because NEW_PHONE now belongs to uid "1".
		type(alone, R.id.et_input_phoneno, "13900000002");
		click(alone, R.id.tv_verify);
		waitFor("another SMS code", () -> AccountRoutes.lastCode(server, "13900000002", 3) != null);
		type(alone, R.id.et_input_authcode, AccountRoutes.lastCode(server, "13900000002", 3));
		click(alone, R.id.title_opera);
		press(dialog(R.string.update_succed), R.id.btn_ok);
		assertTrue(alone.isFinishing());
	}

	@Test
	public void expiredSessionAsksToLogInAndReloads() throws Exception {
		// A session string the backend's sessions object does not hold.
		http.storeSession(app, "expired", PHONE);
		PersonalCenterActivity pc = start(PersonalCenterActivity.class);
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		waitFor("the login screen", () -> (asked[0] = shadowOf(pc).getNextStartedActivityForResult()) != null);
		assertEquals(LoginActivity.class.getName(), asked[0].intent.getComponent().getClassName());
		LoginActivity backOut = start(LoginActivity.class, asked[0].intent);
		click(backOut, R.id.title_back);
		shadowOf(pc).receiveResult(asked[0].intent, shadowOf(backOut).getResultCode(), null);
		// Backing out of the login screen hands back a result that closes the asking screen.
		assertTrue(pc.isFinishing());

		PersonalCenterActivity again = start(PersonalCenterActivity.class);
		waitFor("the login screen", () -> (asked[0] = shadowOf(again).getNextStartedActivityForResult()) != null);
		LoginActivity login = start(LoginActivity.class, asked[0].intent);
		logIn(login, PHONE, "123456");
		waitFor("login to close", login::isFinishing);
		assertNotEquals("expired", http.getSession(app));
		// Logging in alone does not refresh the screen; the nickname stays empty until the result
		// is delivered.
		assertEquals("", text(again, R.id.nick_id));
		shadowOf(again).receiveResult(asked[0].intent, shadowOf(login).getResultCode(), null);
		waitFor("the reloaded user info", () -> user("1").get("nickname").getAsString().equals(text(again, R.id.nick_id)));
	}

	@Test
	public void aboutUsAndAgreementOpenFromSettings() {
		MainContentActivity main = launch().get();
		click(main, R.id.settings);
		// Idling shows the settings tab before its rows are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(main, R.id.about_us);
		AboutUSActivity about = next(main, AboutUSActivity.class);
		assertEquals(app.getString(R.string.about_us), text(about, R.id.title_desc));
		// The about page is loaded from a fixed URL on the backend host.
		assertEquals("http://hospital.example/hospital/about", shadowOf((WebView) about.findViewById(R.id.wb)).getLastLoadedUrl());
		click(main, R.id.user_protocol);
		UserAgreementActivity agreement = next(main, UserAgreementActivity.class);
		assertEquals(app.getString(R.string.user_agreement), text(agreement, R.id.title_desc));
		// The agreement is loaded as data with a base URL rather than fetched by URL.
		assertNotNull(shadowOf((WebView) agreement.findViewById(R.id.wb)).getLastLoadDataWithBaseURL().data);
	}
}
