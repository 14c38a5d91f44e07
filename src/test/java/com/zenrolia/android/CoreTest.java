/*
 * Pins down the shared helpers that the screens rely on: how JsonParser.parse turns a status code
 * and body into a result, how HttpInteractive keeps and clears the session and account, how the
 * phone, password and code checks judge sample input, and how the region lists are built from
 * getProvinceCityDistrict's data. Each test stands alone and needs no sign-in.
 */
package com.zenrolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonArray;
import com.zenrolia.android.activities.LoginActivity;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;

/** The core rules that every screen's job rests on. */
public class CoreTest extends AppTest {

	/**
	 * UTF-8 bytes, the form in which the parser takes a response body.
	 */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void jsonParserOutcomes() {
		// A real, set-up activity gives the parser a context for its toasts and for starting the
		// sign-in.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A 200 with a JSON object comes back as the same text, code included; a null body gives
		// null, a non-200 status gives that status, and text that is not JSON gives -1.
		assertEquals("{\"code\":5,\"x\":1}", JsonParser.parse(200, bytes("{\"code\":5,\"x\":1}"), a));
		assertNull(JsonParser.parse(200, null, a));
		assertEquals(500, JsonParser.parse(500, bytes("{}"), a));
		assertEquals(-1, JsonParser.parse(200, bytes("not json"), a));
		// At least the two failures above show a toast.
		assertTrue(ShadowToast.shownToastCount() >= 2);

		// Code -100 is returned as it is and also starts LoginActivity for a result from the given
		// activity.
		assertEquals(-100, JsonParser.parse(200, bytes("{\"code\":-100}"), a));
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
	}

	@Test
	public void sessionIsKeptAndCleared() {
		Context c = RuntimeEnvironment.getApplication();
		HttpInteractive http = HttpInteractive.getInstance();
		// The test expects no session before it stores one.
		assertNull(http.getSession(c));
		http.storeSession(c, "token-1", "13800000000");
		assertEquals("token-1", http.getSession(c));
		assertEquals("13800000000", http.getAccount(c));
		http.clearSession(c);
		assertNull(http.getSession(c));
	}

	@Test
	public void phonePasswordAndCodeChecks() {
		// Only these cases are pinned: ten digits or a leading 2 fail the phone check, five
		// characters or a space fail the password check, and a letter fails the code.
		assertTrue(MethodsUtils.isMobileNO("13800000000"));
		assertFalse(MethodsUtils.isMobileNO("1380000000"));
		assertFalse(MethodsUtils.isMobileNO("23800000000"));
		assertTrue(MethodsUtils.pwdVerify("abc123"));
		assertFalse(MethodsUtils.pwdVerify("abc12"));
		assertFalse(MethodsUtils.pwdVerify("abc 123"));
		assertTrue(MethodsUtils.authCodeVerify("123456"));
		assertFalse(MethodsUtils.authCodeVerify("12345a"));
	}

	@Test
	public void regionListsStartWithAll() {
		JsonArray data = MethodsUtils.getProvinceCityDistrict(RuntimeEnvironment.getApplication());
		List<Map<String, Object>> provinces = MethodsUtils.getProvince(data);
		// Each level's list opens with one leading entry before the real ones, so index 1 is the
		// first real province, city or district, and the province list has as many entries as the
		// data.
		assertEquals(data.size(), provinces.size());
		assertEquals("", provinces.get(0).get("code"));
		assertEquals("110000", provinces.get(1).get("code"));
		JsonArray cities = data.get(1).getAsJsonObject().getAsJsonArray("list");
		assertEquals("", MethodsUtils.getCity(cities).get(0).get("code"));
		assertEquals("110100", MethodsUtils.getCity(cities).get(1).get("code"));
		JsonArray districts = cities.get(1).getAsJsonObject().getAsJsonArray("list");
		assertEquals("", MethodsUtils.getDistrict(districts).get(0).get("code"));
		assertEquals("东城区", MethodsUtils.getDistrict(districts).get(1).get("name"));
	}
}
