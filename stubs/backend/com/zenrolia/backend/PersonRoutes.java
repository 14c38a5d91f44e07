/* Part of the backend stand-in (see BackendServer): the signed-in user's own data (Me tab, personal centre). */
package com.zenrolia.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PersonRoutes {

	interface UserRoute {
		JsonObject handle(Req req, JsonObject user) throws Exception;
	}

	static void register(BackendServer s) {
		signedIn(s, "/home/userinfo", PersonRoutes::userinfo);
		signedIn(s, "/credit/credit", PersonRoutes::credit);
		signedIn(s, "/home/patient", PersonRoutes::patients);
		signedIn(s, "/home/uapatient", PersonRoutes::savePatient);
		signedIn(s, "/home/removepatient", PersonRoutes::removePatient);
		s.route("/comment/feedback", PersonRoutes::feedback);
		signedIn(s, "/home/message", PersonRoutes::messages);
		signedIn(s, "/order/list", PersonRoutes::orders);
		signedIn(s, "/order/return", PersonRoutes::returnOrder);
		signedIn(s, "/comment/addcomment", PersonRoutes::addComment);
		signedIn(s, "/home/consult", PersonRoutes::consults);
		signedIn(s, "/home/doctor", PersonRoutes::myDoctors);
		signedIn(s, "/attention/pay", PersonRoutes::follow);
		signedIn(s, "/attention/cancel", PersonRoutes::unfollow);
		signedIn(s, "/attention/doctor", PersonRoutes::followedDoctors);
		signedIn(s, "/attention/hospital", PersonRoutes::followedHospitals);
	}

	static void signedIn(BackendServer s, String path, UserRoute r) {
		s.route(path, req -> {
			JsonObject user = req.user();
			return user == null ? BackendServer.reply(-100) : r.handle(req, user);
		});
	}

	static JsonObject userinfo(Req req, JsonObject user) {
		JsonObject info = new JsonObject();
		info.addProperty("uid", s(user, "uid"));
		info.addProperty("mobile", s(user, "mobile"));
		info.addProperty("nickname", s(user, "nickname"));
		info.addProperty("avatar", s(user, "avatar"));
		info.addProperty("credit", String.valueOf(totalCredit(req.server, user)));
		JsonObject r = BackendServer.reply(0);
		r.add("userinfo", info);
		return r;
	}

	static JsonObject credit(Req req, JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonObject c : newestFirst(mine(req.server, "credits", user)))
			list.add(c);
		JsonObject r = BackendServer.reply(0);
		r.addProperty("totalCredit", String.valueOf(totalCredit(req.server, user)));
		r.addProperty("freezeCredit", user.has("freeze_credit") ? s(user, "freeze_credit") : "0");
		r.add("list", list);
		return r;
	}

	static JsonObject patients(Req req, JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonObject p : mine(req.server, "patients", user))
			list.add(p);
		JsonObject r = BackendServer.reply(0);
		r.add("list", list);
		return r;
	}

	static final String[] PATIENT_FIELDS = { "name", "gender", "mobile", "identity_num", "security_num" };

	static JsonObject savePatient(Req req, JsonObject user) {
		String mobile = req.p("mobile"), identity = req.p("identity_num");
		if (req.p("id") != null) {
			JsonObject p = own(req.server, "patients", user, req.p("id"));
			if (p == null)
				return BackendServer.reply(2);
			boolean changed = false;
			for (String k : PATIENT_FIELDS)
				if (req.p(k) != null && !req.p(k).equals(s(p, k))) {
					p.addProperty(k, req.p(k));
					changed = true;
				}
			return BackendServer.reply(changed ? 0 : 1);
		}
		if (req.p("name") == null || req.p("name").trim().isEmpty())
			return BackendServer.reply(5);
		if (!AccountRoutes.isMobile(mobile))
			return BackendServer.reply(3);
		if (identity == null || !identity.matches("[0-9]{15}|[0-9]{18}|[0-9]{17}[xX]"))
			return BackendServer.reply(4);
		for (JsonObject p : mine(req.server, "patients", user))
			if (identity.equals(s(p, "identity_num")))
				return BackendServer.reply(8);
		JsonObject p = new JsonObject();
		p.addProperty("id", String.valueOf(req.server.nextId("patient")));
		p.addProperty("member_uid", String.valueOf(req.server.nextId("member")));
		p.addProperty("uid", s(user, "uid"));
		for (String k : PATIENT_FIELDS)
			p.addProperty(k, req.p(k) == null ? "" : req.p(k));
		Events.list(req.server, "patients").add(p);
		return BackendServer.reply(0);
	}

	static JsonObject removePatient(Req req, JsonObject user) {
		if (req.p("id") == null)
			return BackendServer.reply(1);
		JsonObject p = own(req.server, "patients", user, req.p("id"));
		if (p == null)
			return BackendServer.reply(2);
		Events.list(req.server, "patients").remove(p);
		return BackendServer.reply(0);
	}

	static JsonObject feedback(Req req) {
		String content = req.p("content");
		int type = req.i("type", 0);
		JsonObject user = req.user();
		if (type == 2 && user == null)
			return BackendServer.reply(-100);
		if (content == null || content.trim().isEmpty() || (type != 1 && type != 2))
			return BackendServer.reply(1);
		JsonObject f = new JsonObject();
		f.addProperty("id", String.valueOf(req.server.nextId("feedback")));
		f.addProperty("uid", user == null ? "" : s(user, "uid"));
		f.addProperty("type", String.valueOf(type));
		f.addProperty("content", content);
		f.addProperty("time", String.valueOf(AccountRoutes.now()));
		Events.list(req.server, "feedback").add(f);
		return BackendServer.reply(0);
	}

	static JsonObject messages(Req req, JsonObject user) {
		List<JsonObject> page = page(req, newestFirst(mine(req.server, "messages", user)), 10);
		JsonArray list = new JsonArray();
		for (JsonObject m : page) {
			list.add(m.deepCopy());
			m.addProperty("is_read", "1");
		}
		JsonObject r = BackendServer.reply(0);
		r.add("list", list);
		return r;
	}

	static final int[] LISTED_STATUSES = { 2, 3, 5, 6, 10 };

	static JsonObject orders(Req req, JsonObject user) {
		List<JsonObject> all = newestFirst(mine(req.server, "orders", user));
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (int st : LISTED_STATUSES)
			counts.put(st, 0);
		List<JsonObject> shown = new ArrayList<JsonObject>();
		String status = req.p("status");
		for (JsonObject o : all) {
			int st = Integer.parseInt(s(o, "status"));
			counts.put(st, counts.containsKey(st) ? counts.get(st) + 1 : 1);
			if (status == null || status.equals(s(o, "status")))
				shown.add(o);
		}
		JsonArray list = new JsonArray();
		for (JsonObject o : page(req, shown, 10)) {
			JsonObject row = o.deepCopy();
			row.addProperty("is_comment", o.has("commented") ? s(o, "commented") : "0");
			list.add(row);
		}
		JsonArray statuslist = new JsonArray();
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			JsonObject c = new JsonObject();
			c.addProperty("status", e.getKey());
			c.addProperty("count", e.getValue());
			statuslist.add(c);
		}
		JsonObject r = BackendServer.reply(0);
		r.add("statuslist", statuslist);
		r.add("list", list);
		return r;
	}

	static JsonObject returnOrder(Req req, JsonObject user) {
		JsonObject o = own(req.server, "orders", user, req.p("order_id"));
		if (o == null)
			return BackendServer.reply(4);
		String st = s(o, "status");
		if (st.equals("5") || st.equals("6"))
			return BackendServer.reply(3);
		if (!st.equals("10"))
			return BackendServer.reply(5);
		if (Long.parseLong(s(o, "order_time")) <= AccountRoutes.now())
			return BackendServer.reply(2);
		o.addProperty("status", "6");
		JsonObject slot = find(req.db, "slots", "outpatient_date_id", s(o, "outpatient_date_id"));
		if (slot != null)
			slot.addProperty("amount", slot.get("amount").getAsInt() + 1);
		Events.message(req.server, user, "退号成功",
				"您预约的" + s(o, "hospital_name") + s(o, "department_name") + " " + s(o, "order_time_format") + "的号已退。");
		return BackendServer.reply(0);
	}

	static JsonObject addComment(Req req, JsonObject user) {
		Map<String, Integer> score = new LinkedHashMap<String, Integer>();
		try { // a JSON list of {"id":n,"val":stars}
			for (JsonElement e : JsonParser.parseString(req.p("score")).getAsJsonArray())
				score.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("val").getAsInt());
		} catch (RuntimeException e) {
			score.clear();
		}
		if (req.i("type", 0) != 1 || req.p("reg_order_id") == null || score.size() != 3 || score.values().stream().anyMatch(v -> v < 1 || v > 5))
			return BackendServer.reply(1);
		JsonObject o = own(req.server, "orders", user, req.p("reg_order_id"));
		if (o == null)
			return BackendServer.reply(2);
		if (!s(o, "status").equals("3"))
			return BackendServer.reply(3);
		if ("1".equals(s(o, "commented")))
			return BackendServer.reply(4);
		o.addProperty("commented", "1");
		o.addProperty("is_comment", "1");
		int sum = 0;
		for (int v : score.values())
			sum += v;
		JsonObject c = new JsonObject();
		c.addProperty("id", String.valueOf(req.server.nextId("comment")));
		c.addProperty("uid", s(user, "uid"));
		c.addProperty("order_id", s(o, "id"));
		c.addProperty("hospital_id", s(o, "hospital_id"));
		c.addProperty("department_id", s(o, "department_id"));
		c.addProperty("doctor_id", s(o, "doctor_id"));
		c.addProperty("disease_id", s(o, "disease_id"));
		c.addProperty("content", req.p("content") == null ? "" : req.p("content"));
		c.addProperty("score", CatalogRoutes.fmt(sum / 3.0));
		c.addProperty("service", score.get("1"));
		c.addProperty("communication", score.get("2"));
		c.addProperty("recommend", score.get("3"));
		c.addProperty("time", AccountRoutes.now());
		c.addProperty("order_time", Long.parseLong(s(o, "order_time")));
		Events.list(req.server, "comments").add(c);
		Events.credit(req.server, user, 5, "2");
		Events.message(req.server, user, "评价成功", "感谢您对" + s(o, "doctor_name") + "的评价，您已获得5积分。");
		return BackendServer.reply(0);
	}

	static JsonObject consults(Req req, JsonObject user) {
		Map<String, JsonObject> last = new LinkedHashMap<String, JsonObject>();
		Map<String, Boolean> unread = new LinkedHashMap<String, Boolean>();
		for (JsonObject c : newestFirst(mine(req.server, "consults", user))) {
			String key = s(c, "object_type") + ":" + s(c, "object_id");
			if (!last.containsKey(key))
				last.put(key, c);
			if ("2".equals(s(c, "type")) && !"1".equals(s(c, "is_read")))
				unread.put(key, true);
		}
		JsonArray list = new JsonArray();
		for (Map.Entry<String, JsonObject> e : last.entrySet()) {
			JsonObject c = e.getValue();
			JsonObject row = new JsonObject();
			row.addProperty("user_id", Integer.parseInt(s(user, "uid")));
			row.addProperty("object_id", Integer.parseInt(s(c, "object_id")));
			row.addProperty("object_type", Integer.parseInt(s(c, "object_type")));
			JsonObject h = "1".equals(s(c, "object_type")) ? hospital(req.db, s(c, "object_id")) : null;
			row.addProperty("obj_name", h == null ? "" : s(h, "hospital_name"));
			row.addProperty("content", s(c, "content"));
			row.addProperty("content_type", Integer.parseInt(s(c, "content_type").isEmpty() ? "1" : s(c, "content_type")));
			row.addProperty("create_time", Integer.parseInt(s(c, "time")));
			row.addProperty("is_read", unread.containsKey(e.getKey()) ? 0 : 1);
			list.add(row);
		}
		JsonObject r = BackendServer.reply(0);
		r.add("list", pageArray(req, list, 10));
		return r;
	}

	static JsonObject myDoctors(Req req, JsonObject user) {
		Map<String, List<JsonObject>> byDoctor = new LinkedHashMap<String, List<JsonObject>>();
		Map<String, List<String>> doctorsOfPatient = new LinkedHashMap<String, List<String>>();
		for (JsonObject o : newestFirst(mine(req.server, "orders", user))) {
			String st = s(o, "status");
			if (!st.equals("2") && !st.equals("3") && !st.equals("10"))
				continue;
			String d = s(o, "doctor_id");
			if (!byDoctor.containsKey(d))
				byDoctor.put(d, new ArrayList<JsonObject>());
			byDoctor.get(d).add(o);
			String name = s(o, "patient_name");
			if (!doctorsOfPatient.containsKey(name))
				doctorsOfPatient.put(name, new ArrayList<String>());
			if (!doctorsOfPatient.get(name).contains(d))
				doctorsOfPatient.get(name).add(d);
		}
		JsonArray patients = new JsonArray();
		for (Map.Entry<String, List<String>> e : doctorsOfPatient.entrySet()) {
			JsonObject p = new JsonObject();
			p.addProperty("patient_name", e.getKey());
			p.addProperty("patient_doctor_count", e.getValue().size());
			patients.add(p);
		}
		JsonArray list = new JsonArray();
		for (Map.Entry<String, List<JsonObject>> e : byDoctor.entrySet()) {
			JsonObject latest = e.getValue().get(0);
			JsonObject doc = doctor(req.db, e.getKey());
			List<String> names = new ArrayList<String>();
			for (JsonObject o : e.getValue())
				if (!names.contains(s(o, "patient_name")))
					names.add(s(o, "patient_name"));
			JsonObject row = new JsonObject();
			row.addProperty("doctor_id", e.getKey());
			row.addProperty("doctor_img", CatalogRoutes.photo(req));
			row.addProperty("doctor_name", s(latest, "doctor_name"));
			row.addProperty("doctor_title", doc == null ? "" : s(doc, "doctor_title"));
			row.addProperty("hospital_name", s(latest, "hospital_name"));
			row.addProperty("department_name", s(latest, "department_name"));
			row.addProperty("doctor_goodat", doc == null ? "" : s(doc, "doctor_goodat"));
			row.addProperty("is_verify", doc != null && "1".equals(s(doc, "is_verify")) ? "3" : "0");
			row.addProperty("special_disease_comments", doc != null && "1".equals(s(doc, "is_experts")));
			row.addProperty("patient_count", names.size());
			row.addProperty("patient_name", s(latest, "patient_name"));
			row.addProperty("patient_order_time", s(latest, "order_time_format"));
			row.addProperty("outpatient_type_name", s(latest, "outpatient_title"));
			list.add(row);
		}
		JsonObject r = BackendServer.reply(0);
		r.addProperty("count", String.valueOf(list.size()));
		r.add("patients", patients);
		r.add("list", list);
		return r;
	}

	static JsonObject follow(Req req, JsonObject user) {
		String type = req.p("attention_type"), doctorId = req.p("doctor_id"), hospitalId = req.p("hospital_id");
		if ("1".equals(type) ? doctor(req.db, doctorId) == null : !"2".equals(type) || hospital(req.db, hospitalId) == null)
			return BackendServer.reply(1);
		String target = "1".equals(type) ? doctorId : hospitalId;
		JsonObject a = null;
		for (JsonObject x : mine(req.server, "attentions", user))
			if (type.equals(s(x, "attention_type")) && target.equals(s(x, "1".equals(type) ? "doctor_id" : "hospital_id")))
				a = x;
		if (a == null) {
			a = new JsonObject();
			a.addProperty("id", String.valueOf(req.server.nextId("attention")));
			a.addProperty("uid", s(user, "uid"));
			a.addProperty("attention_type", type);
			a.addProperty("doctor_id", "1".equals(type) ? doctorId : "");
			a.addProperty("hospital_id", hospitalId == null ? "" : hospitalId);
			a.addProperty("time", String.valueOf(AccountRoutes.now()));
			Events.list(req.server, "attentions").add(a);
		}
		JsonObject r = BackendServer.reply(0);
		r.addProperty("id", Integer.parseInt(s(a, "id")));
		return r;
	}

	static JsonObject unfollow(Req req, JsonObject user) {
		JsonObject a = own(req.server, "attentions", user, req.p("id"));
		if (a == null)
			return BackendServer.reply(1);
		Events.list(req.server, "attentions").remove(a);
		return BackendServer.reply(0);
	}

	static JsonObject followedDoctors(Req req, JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonObject a : page(req, followed(req.server, user, "1"), 7)) {
			JsonObject doc = doctor(req.db, s(a, "doctor_id"));
			if (doc == null)
				continue;
			JsonObject h = hospital(req.db, s(doc, "hospital_id"));
			JsonObject next = BookingRoutes.next(req.db, s(doc, "doctor_id"), true);
			JsonObject row = new JsonObject();
			row.addProperty("id", Integer.parseInt(s(a, "id")));
			row.addProperty("doctor_id", s(doc, "doctor_id"));
			row.addProperty("doctor_name", s(doc, "doctor_name"));
			row.addProperty("doctor_title", s(doc, "doctor_title"));
			row.addProperty("doctor_goodat", s(doc, "doctor_goodat"));
			row.addProperty("doctor_avatar", CatalogRoutes.photo(req));
			row.addProperty("doctor_outpatient_type", next == null ? 0 : 1);
			row.addProperty("doctor_outpatient", next == null ? "0" : s(next, "amount"));
			row.addProperty("order_time", next == null ? "" : BookingRoutes.dayText(next));
			row.addProperty("special_disease_comments", "1".equals(s(doc, "is_experts")) ? 1 : 0);
			row.addProperty("is_verify", "1".equals(s(doc, "is_verify")) ? 1 : 0);
			row.addProperty("hospital_name", h == null ? "" : s(h, "hospital_name"));
			list.add(row);
		}
		JsonObject r = BackendServer.reply(0);
		r.add("list", list);
		return r;
	}

	static JsonObject followedHospitals(Req req, JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonObject a : page(req, followed(req.server, user, "2"), 7)) {
			JsonObject h = hospital(req.db, s(a, "hospital_id"));
			if (h == null)
				continue;
			JsonObject row = new JsonObject();
			row.addProperty("id", Integer.parseInt(s(a, "id")));
			row.addProperty("hospital_id", s(h, "hospital_id"));
			row.addProperty("hospital_avatar", CatalogRoutes.photo(req));
			row.addProperty("hospital_name", s(h, "hospital_name"));
			row.addProperty("hospital_level", s(h, "hospital_level"));
			row.addProperty("hospital_introduce", s(h, "hospital_introduce"));
			row.addProperty("is_verify", "1".equals(s(h, "is_verify")) ? 1 : 0);
			list.add(row);
		}
		JsonObject r = BackendServer.reply(0);
		r.add("list", list);
		return r;
	}

	static List<JsonObject> followed(BackendServer s, JsonObject user, String type) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject a : newestFirst(mine(s, "attentions", user)))
			if (type.equals(s(a, "attention_type")))
				out.add(a);
		return out;
	}

	// ---- the catalogue, read by id at request time ----

	static JsonObject hospital(JsonObject db, String id) {
		return find(db, "hospitals", "hospital_id", id);
	}

	static JsonObject doctor(JsonObject db, String id) {
		return find(db, "doctors", "doctor_id", id);
	}

	static JsonObject find(JsonObject db, String kind, String idKey, String id) {
		if (id == null || !db.has(kind))
			return null;
		for (JsonElement e : db.getAsJsonArray(kind))
			if (id.equals(s(e.getAsJsonObject(), idKey)))
				return e.getAsJsonObject();
		return null;
	}

	// ---- the store ----

	static List<JsonObject> mine(BackendServer s, String kind, JsonObject user) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : Events.list(s, kind))
			if (s(user, "uid").equals(s(e.getAsJsonObject(), "uid")))
				out.add(e.getAsJsonObject());
		return out;
	}

	/** The user's own record of kind with that id, or null. */
	static JsonObject own(BackendServer s, String kind, JsonObject user, String id) {
		for (JsonObject o : mine(s, kind, user))
			if (s(o, "id").equals(id))
				return o;
		return null;
	}

	/** Sorted by numeric id, highest (newest) first. */
	static List<JsonObject> newestFirst(List<JsonObject> l) {
		l.sort((a, b) -> Long.compare(Long.parseLong(s(b, "id")), Long.parseLong(s(a, "id"))));
		return l;
	}

	static List<JsonObject> page(Req req, List<JsonObject> l, int defSize) {
		int size = Math.max(1, req.i("pagesize", defSize)), from = (Math.max(1, req.i("page", 1)) - 1) * size;
		return from >= l.size() ? new ArrayList<JsonObject>() : l.subList(from, Math.min(l.size(), from + size));
	}

	static JsonArray pageArray(Req req, JsonArray a, int defSize) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : a)
			l.add(e.getAsJsonObject());
		JsonArray out = new JsonArray();
		for (JsonObject o : page(req, l, defSize))
			out.add(o);
		return out;
	}

	static int totalCredit(BackendServer s, JsonObject user) {
		int sum = 0;
		for (JsonObject c : mine(s, "credits", user))
			sum += Integer.parseInt(s(c, "consume"));
		return sum;
	}

	/** A field as a string, "" when missing or null. */
	static String s(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
