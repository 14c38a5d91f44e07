/*
 * Robolectric tests that start the app's activities, click views by id and check the text shown or
 * the activity each click starts. One test recreates the main activity to count the children of
 * its content area. Another waits for a location fix to be written to shared preferences. Helpers
 * such as launcher, start, click, text, next and waitFor come from AppTest.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import com.zenrolia.android.activities.AboutUSActivity;
import com.zenrolia.android.activities.ComplainActivity;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.activities.TestActivity;
import com.zenrolia.android.activities.UserAgreementActivity;
import com.zenrolia.android.activities.doctor.DoctorFilterActivity;
import com.zenrolia.android.activities.doctor.HospitalFilterActivity;
import com.zenrolia.android.activities.hospital.GuideCounterBasicInfoActivity;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;

public class StartTest extends AppTest {

	/**
	 * Fails with a message if the manifest has no launcher entry or if that entry names another
	 * class, then starts MainContentActivity with that same intent.
	 */
	private MainContentActivity launch() {
		Intent launcher = launcher();
		assertNotNull("no launcher activity in the manifest", launcher);
		assertEquals(MainContentActivity.class.getName(), launcher.getComponent().getClassName());
		return start(MainContentActivity.class, launcher);
	}

	@Test
	public void launcherShowsFindDoctorTilesAndTabs() throws Exception {
		MainContentActivity main = launch();
		assertEquals(main.getString(R.string.find_doctor), text(main, R.id.title_desc));

		click(main, R.id.ll_find_hospital);
		next(main, HospitalFilterActivity.class);
		click(main, R.id.ll_find_doctor);
		next(main, DoctorFilterActivity.class);
		click(main, R.id.ll_intelligent_guide);
		next(main, GuideCounterBasicInfoActivity.class);

		// Here the test expects the log-in screen, started with from_normal set to true.
		// getNextStartedActivity takes the intent off Robolectric's queue, so it can be read only
		// once.
		click(main, R.id.mine_detail);
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("from_normal", false));

		click(main, R.id.settings);
		// Runs the work the click posted to the main looper, so the title and login line are read
		// after the tab has switched.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(main.getString(R.string.setting), text(main, R.id.title_desc));
		assertEquals(main.getString(R.string.login_or_register), text(main, R.id.login_or_person_text));
		click(main, R.id.user_protocol);
		next(main, UserAgreementActivity.class);
	}

	/** A turned device keeps one fragment per tab: the restored ones are taken up, not added over. */
	@Test
	public void turningKeepsOneFragmentPerTab() {
		ActivityController<MainContentActivity> c = Robolectric.buildActivity(MainContentActivity.class, launcher()).setup();
		click(c.get(), R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys the activity and builds a new one from its saved state, as turning the
		// device does. The views looked up below belong to the new instance.
		MainContentActivity main = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) main.findViewById(R.id.main_content);
		assertEquals(1, content.getChildCount());
		// Choosing the restored tab again must reuse its fragment; adding a second one would make
		// the count 2.
		click(main, R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
		assertEquals(main.getString(R.string.login_or_register), text(main, R.id.login_or_person_text));
	}

	@Test
	public void locationFixIsStored() throws Exception {
		launch();
		final SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences("locationinfo", Context.MODE_PRIVATE);
		// The fix arrives after launch returns, so reading at once could find no key, and
		// Double.parseDouble on the missing value would throw NullPointerException.
		waitFor("a location fix", () -> sp.contains("latitude"));
		assertEquals(com.baidu.location.LocationClient.latitude, Double.parseDouble(sp.getString("latitude", null)), 1e-9);
		assertEquals(com.baidu.location.LocationClient.longitude, Double.parseDouble(sp.getString("longitude", null)), 1e-9);
	}

	@Test
	public void testActivityButtonsOpenTheirScreens() {
		Activity test = start(TestActivity.class);
		click(test, R.id.btn_personalcenter);
		assertEquals(PersonalCenterActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		click(test, R.id.test_complain);
		next(test, ComplainActivity.class);
		click(test, R.id.test_login);
		next(test, LoginActivity.class);
		click(test, R.id.test_about);
		next(test, AboutUSActivity.class);
	}
}
