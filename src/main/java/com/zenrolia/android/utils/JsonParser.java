/*
 * Sits between an HTTP reply and the caller. It checks the status, decodes the body as UTF-8 and
 * parses it with Gson. Transport failures, bad bodies and the session-expired code become toasts
 * or a login screen, so callers only need to branch on the returned type. getJsonObject parses a
 * returned String again when the caller needs its fields.
 */
package com.zenrolia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrolia.android.activities.LoginActivity;

import java.io.UnsupportedEncodingException;

/**
 * parse returns the reply body as a String when it is a JSON object (whatever its code), an
 * Integer for what it handles itself (a failed request or unreadable body, shown as a toast, and
 * code -100, a missing or expired session, which starts LoginActivity for result 100), and null
 * for an empty reply.
 */
public class JsonParser {
	private static final int SESSION_INVALID = -100;
	private static final int LOGIN_REQUEST_CODE = 100;

	public static Object parse(int statusCode, byte[] body, Activity activity) {
		// Any status but 200, including other 2xx codes, counts as failure and comes back as its
		// own Integer, so 500 returns 500.
		if (statusCode != 200) {
			Toast.makeText(activity, "网络请求失败（" + statusCode + "）", Toast.LENGTH_SHORT).show();
			return Integer.valueOf(statusCode);
		}
		if (body == null || body.length == 0) {
			return null;
		}
		String text;
		JsonObject json;
		try {
			text = new String(body, "UTF-8");
			JsonElement element = com.google.gson.JsonParser.parseString(text);
			if (!element.isJsonObject()) {
				throw new IllegalStateException();
			}
			json = element.getAsJsonObject();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch does not run in practice.
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			Toast.makeText(activity, "服务器返回数据有误", Toast.LENGTH_SHORT).show();
			return Integer.valueOf(-1);
		}
		JsonElement code = json.get("code");
		// The code is compared as text, so both the number -100 and the string "-100" match.
		if (code != null && code.isJsonPrimitive() && String.valueOf(SESSION_INVALID).equals(code.getAsString())) {
			activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
			return Integer.valueOf(SESSION_INVALID);
		}
		return text;
	}

	public static JsonObject getJsonObject(String json) {
		// Throws if the text is not a JSON object, so pass it only a String that parse returned.
		return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
	}
}
