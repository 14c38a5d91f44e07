/*
 * Shared base for the app's Robolectric tests. Before each test it starts a fresh BackendServer
 * from the seed data and points HttpInteractive.SERVER at its base URL. After each test it waits
 * for outstanding requests, stops the server and restores the static state that tests change. The
 * helpers start activities through Robolectric controllers, follow intents that an activity
 * queued, and poll the main looper. Polling is needed because the HTTP client's replies only run
 * their callbacks once they are posted there.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.activities.MainContentActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.widgets.WheelView;
import com.zenrolia.backend.BackendServer;

/** Base of the app's tests: a fresh backend stand-in for each test, the app's server setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;
	/**
	 * Captured when the test instance is built, so stopServer can put back the coordinates that
	 * launchAt overwrites.
	 */
	private final double lat = LocationClient.latitude, lng = LocationClient.longitude;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer(BackendServer.seed()).start(0);
		HttpInteractive.SERVER = server.baseUrl();
	}

	@After
	public void stopServer() throws Exception {
		// The test's requests come back within it, so that no late reply runs in the next test.
		waitForReplies();
		server.stop();
		LocationClient.latitude = lat;
		LocationClient.longitude = lng;
		// Cleared so later tests get Robolectric's default spinner behaviour unless they set it
		// again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Runs the main looper, letting the app's requests come back, until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline. The condition is checked after each idle, so a condition that
		// already holds returns after one pass, and a timeout fails the test with the given
		// description.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The short sleep gives the worker threads time to finish their requests between
			// idles.
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until every request that the app has sent has come back. */
	protected void waitForReplies() throws Exception {
		Field f = HttpInteractive.class.getDeclaredField("client");
		f.setAccessible(true);
		// The private client field is read through reflection, and its thread pool is cast to
		// ThreadPoolExecutor to count running tasks.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) f.get(HttpInteractive.getInstance())).getThreadPool();
		waitFor("the app's requests", () -> pool.getActiveCount() == 0);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		// setup() runs create, start, post-create, resume and makes the activity visible.
		return c.setup().get();
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Starts the activity that the given one asked to start last, with its intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		// Takes the next intent the activity queued, removing it. The test fails with the intent
		// actually found when it is missing or aims at another class.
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

	/** Starts the app from its launcher with the device at the given place, and waits for the fix to be stored. */
	protected MainContentActivity launchAt(double latitude, double longitude) throws InterruptedException {
		// The coordinates go into LocationClient's static fields before the activity starts. The
		// fix counts as stored once the "locationinfo" preferences hold a "latitude" key.
		LocationClient.latitude = latitude;
		LocationClient.longitude = longitude;
		MainContentActivity main = start(MainContentActivity.class, launcher());
		waitFor("a location fix", () -> main.getSharedPreferences("locationinfo", Context.MODE_PRIVATE).contains("latitude"));
		return main;
	}

	/** Waits for the given activity to ask for type for a result; returns that request. */
	protected ShadowActivity.IntentForResult asked(Activity from, Class<?> type) throws Exception {
		ShadowActivity.IntentForResult[] found = { null };
		waitFor(type.getSimpleName() + " for a result", () -> {
			// Intents started for a result are drained until one targets the given class; any
			// others met on the way are removed from the queue and lost.
			for (ShadowActivity.IntentForResult r; found[0] == null && (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
				if (type.getName().equals(r.intent.getComponent().getClassName()))
					found[0] = r;
			return found[0] != null;
		});
		return found[0];
	}

	/** Signs in on the LoginActivity that a "sign in again" reply opened, and hands its result back. */
	protected void signInThroughLogin(Activity from) throws Exception {
		ShadowActivity.IntentForResult login = asked(from, LoginActivity.class);
		// The login prompt must have been started with request code 100, and a successful login
		// must end with result code 3, which is then passed back.
		assertEquals(100, login.requestCode);
		LoginActivity screen = start(LoginActivity.class, login.intent);
		type(screen, R.id.username, "13800000000");
		type(screen, R.id.pwd, "123456");
		click(screen, R.id.login_btn);
		waitFor("sign-in", screen::isFinishing);
		assertEquals(3, shadowOf(screen).getResultCode());
		shadowOf(from).receiveResult(login.intent, 3, null);
	}

	/** Signs the seeded user (uid 1) in with a session that the stand-in holds; returns it. */
	protected String signIn() {
		// nanoTime keeps each session string distinct. Adding it to the sessions object under uid
		// "1" lets the backend accept it without any login request.
		String session = "s-" + System.nanoTime();
		server.db.getAsJsonObject("sessions").addProperty(session, "1");
		HttpInteractive.getInstance().storeSession(RuntimeEnvironment.getApplication(), session, "13800000000");
		return session;
	}

	/** Turns the wheels of the dialog just opened to the given positions and confirms. */
	protected static void pickWheels(int... positions) {
		Dialog d = ShadowDialog.getLatestDialog();
		int[] wheels = { R.id.wv_one, R.id.wv_two, R.id.wv_three };
		// Only as many wheels are turned as positions are given, starting from the first;
		// setSeletion is the WheelView method as it is spelled there.
		for (int i = 0; i < positions.length; i++)
			((WheelView) d.findViewById(wheels[i])).setSeletion(positions[i]);
		assertTrue(d.findViewById(R.id.btn_ok).performClick());
	}

	/**
	 * Selects as on a device, where onItemSelected comes once, after layout, with the selected view
	 * (tests that pick from spinners set robolectric.useRealSpinnerSelection first).
	 */
	protected static void select(Spinner s, int position) {
		s.setSelection(position);
		// Measuring and laying out the spinner lets it report the selection, and idling the looper
		// delivers the posted onItemSelected call.
		s.measure(0, 0);
		s.layout(0, 0, 400, 100);
		shadowOf(s.getContext().getMainLooper()).idle();
	}

	/** Picks the sort order with that id from the popup that the screen has just opened. */
	protected static void sortBy(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View item = popup.getContentView().findViewById(id);
		// The item must be visible before it is clicked, so a hidden sort option fails the test
		// instead of being clicked silently.
		assertEquals(View.VISIBLE, item.getVisibility());
		assertTrue(item.performClick());
	}

	/** Tells the list's scroll listener that the list stopped with its last row shown. */
	protected static void scrollToEnd(ListView lv) throws Exception {
		// AbsListView keeps its scroll listener in a private field, so it is read by reflection
		// and called directly.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(lv);
		// Reports the first visible row as 0 and all rows as visible, so the last row counts as
		// shown, then reports that scrolling stopped.
		l.onScroll(lv, 0, lv.getCount(), lv.getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The text of the list's footer row. */
	protected static String footer(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// The footer is taken to be the adapter's last row, built afresh with no view to recycle.
		return ((TextView) a.getView(a.getCount() - 1, null, lv).findViewById(R.id.tv_loading)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Text is set directly with no focus or key events, though text watchers on the field still
	 * see the change.
	 */
	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick returns false when the view has no click listener, so clicking an unwired
		// view fails the test with its id.
		assertTrue("not clickable: " + id, v.performClick());
	}
}
