/* Part of the backend stand-in (see BackendServer): credit entries and messages written on a user's own events. */
package com.zenrolia.backend;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Events {

	/** Records a credit change of the user; type as IntegralRecordActivity labels it (1 sign-up, 2 evaluation, 3 booking, 4 missed, 7 stopped clinic ...). */
	public static void credit(BackendServer s, JsonObject user, int amount, String type) {
		JsonObject c = new JsonObject();
		c.addProperty("id", String.valueOf(s.nextId("credit")));
		c.addProperty("uid", user.get("uid").getAsString());
		c.addProperty("consume", String.valueOf(amount));
		c.addProperty("type", type);
		c.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
		c.addProperty("format_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		list(s, "credits").add(c);
	}

	public static void message(BackendServer s, JsonObject user, String title, String content) {
		JsonObject m = new JsonObject();
		m.addProperty("id", String.valueOf(s.nextId("message")));
		m.addProperty("uid", user.get("uid").getAsString());
		m.addProperty("title", title);
		m.addProperty("content", content);
		m.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
		m.addProperty("is_read", "0");
		list(s, "messages").add(m);
	}

	/** The store's array under key, created when missing. */
	static JsonArray list(BackendServer s, String key) {
		if (!s.db.has(key))
			s.db.add(key, new JsonArray());
		return s.db.getAsJsonArray(key);
	}
}
