/*
 * Clicks each of the three main tabs in turn and prints the visible text of the whole window, so
 * the screens can be read without a device. After each click it alternates idling the main looper
 * with 20 ms sleeps fifty times, about a second. That gives replies from worker threads time to be
 * posted and handled. Last, it prints the intent the tab started, if any.
 */
package com.zenrolia.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrolia.android.activities.MainContentActivity;

/**
 * Starts the app from its launcher under Robolectric against a backend stand-in that is already
 * running (see README), and prints what each main tab shows. Not part of the test suite: run it
 * with mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity main = Robolectric.buildActivity(MainContentActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		for (int tab : new int[] { R.id.find_doc, R.id.settings, R.id.mine_detail }) {
			main.findViewById(tab).performClick();
			// A single idle would only run what is already queued; repeating it with sleeps lets
			// replies that arrive later run as well.
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("== " + ((TextView) main.findViewById(R.id.title_desc)).getText());
			print(main.getWindow().getDecorView(), "");
			// getNextStartedActivity removes the intent it returns, so each tab reports only what
			// it started itself, or null.
			System.out.println("next screen: " + shadowOf(main).getNextStartedActivity());
		}
	}

	private static void print(View v, String indent) {
		// A hidden view's whole subtree is skipped, because the children are never reached.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and edit fields are TextViews too, so their non-empty text prints along with
		// labels, indented two spaces per level of depth.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
