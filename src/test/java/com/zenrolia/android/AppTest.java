package com.zenrolia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.widgets.WheelView;
import com.zenrolia.backend.BackendServer;

/** Base of the app's tests: a fresh backend stand-in for each test, the app's server setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer(BackendServer.seed()).start(0);
		HttpInteractive.SERVER = server.baseUrl();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, letting the app's requests come back, until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		return c.setup().get();
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Starts the activity that the given one asked to start last, with its intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + ", got " + intent,
				intent != null && expected.getName().equals(intent.getComponent().getClassName()));
		return start(expected, intent);
	}

	/** The intent the launcher starts the app with. */
	protected static Intent launcher() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Signs the seeded user (uid 1) in with a session that the stand-in holds; returns it. */
	protected String signIn() {
		String session = "s-" + System.nanoTime();
		server.db.getAsJsonObject("sessions").addProperty(session, "1");
		HttpInteractive.getInstance().storeSession(RuntimeEnvironment.getApplication(), session, "13800000000");
		return session;
	}

	/** Turns the wheels of the dialog just opened to the given positions and confirms. */
	protected static void pickWheels(int... positions) {
		Dialog d = ShadowDialog.getLatestDialog();
		int[] wheels = { R.id.wv_one, R.id.wv_two, R.id.wv_three };
		for (int i = 0; i < positions.length; i++)
			((WheelView) d.findViewById(wheels[i])).setSeletion(positions[i]);
		assertTrue(d.findViewById(R.id.btn_ok).performClick());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("not clickable: " + id, v.performClick());
	}
}
