/* Part of the backend stand-in (see BackendServer): outpatient slots, bookings and reminders. */
package com.zenrolia.backend;

import static com.zenrolia.backend.CatalogRoutes.diseasesOf;
import static com.zenrolia.backend.CatalogRoutes.s;
import static com.zenrolia.backend.PersonRoutes.find;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class BookingRoutes {
	static final int DAYS = 14;
	static final String[] WEEK = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	static final String[] TYPES = { "门诊类型", "特需门诊", "专家门诊", "普通门诊", "普通专病门诊", "专病门诊" };
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	static void register(BackendServer s) {
		makeSlots(s);
		PersonRoutes.signedIn(s, "/order/department", BookingRoutes::departments);
		PersonRoutes.signedIn(s, "/order/schedule", BookingRoutes::schedule);
		PersonRoutes.signedIn(s, "/order/register", BookingRoutes::book);
		PersonRoutes.signedIn(s, "/order/remind", BookingRoutes::remind);
	}

	/**
	 * The slots of the coming days from the weekly templates: each doctor's "week" (expert clinic)
	 * and "regular_week" for every hospital department (ordinary clinic), as entries
	 * [weekday 1-7, half-day 1 am / 2 pm, places, 1 when stopped].
	 */
	static void makeSlots(BackendServer s) {
		JsonArray slots = new JsonArray();
		for (int i = 0; i < DAYS; i++) {
			int weekday = LocalDate.now().plusDays(i).getDayOfWeek().getValue();
			for (JsonObject d : CatalogRoutes.all(s.db, "doctors"))
				for (JsonElement w : d.getAsJsonArray("week"))
					if (w.getAsJsonArray().get(0).getAsInt() == weekday)
						slots.add(slot(s, i, w.getAsJsonArray(), find(s.db, "hospital_departments", "department_id", s(d, "department_id")), d, "2", s(d, "price")));
			for (JsonObject dep : CatalogRoutes.all(s.db, "hospital_departments"))
				for (JsonElement w : s.db.getAsJsonArray("regular_week"))
					if (w.getAsJsonArray().get(0).getAsInt() == weekday)
						slots.add(slot(s, i, w.getAsJsonArray(), dep, null, "3", s(s.db, "regular_price")));
		}
		s.db.add("slots", slots);
	}

	static JsonObject slot(BackendServer s, int day, JsonArray w, JsonObject dep, JsonObject doctor, String type, String price) {
		JsonObject o = new JsonObject();
		o.addProperty("outpatient_date_id", String.valueOf(s.nextId("slot")));
		o.addProperty("hospital_id", s(dep, "hospital_id"));
		o.addProperty("department_id", s(dep, "department_id"));
		o.addProperty("doctor_id", s(doctor, "doctor_id"));
		o.addProperty("type", type);
		o.addProperty("time", start(day));
		o.addProperty("ampm", w.get(1).getAsString());
		o.addProperty("amount", w.get(2).getAsInt());
		o.addProperty("is_stop", w.size() > 3 && w.get(3).getAsInt() == 1 ? "0" : "1");
		o.addProperty("price", price);
		return o;
	}

	static JsonObject departments(Req req, JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonObject d : CatalogRoutes.departmentsOf(req.db, req.p("hospital_id"), null)) {
			JsonObject row = new JsonObject();
			row.addProperty("department_id", s(d, "department_id"));
			row.addProperty("name", s(d, "department_name"));
			row.addProperty("name_id", s(d, "dict"));
			list.add(row);
		}
		return CatalogRoutes.list(list);
	}

	static JsonObject schedule(Req req, JsonObject user) {
		JsonObject dep = find(req.db, "hospital_departments", "department_id", req.p("department_id"));
		if (dep == null)
			return BackendServer.reply(1);
		String type = req.p("outpatient_type"), doctor = "2".equals(type) ? req.p("doctor_id") : "";
		JsonArray diseases = new JsonArray();
		for (JsonObject x : diseasesOf(req.db, dep)) {
			JsonObject row = new JsonObject();
			row.addProperty("id", s(x, "id"));
			row.addProperty("disease_name_zh", s(x, "name"));
			diseases.add(row);
		}
		// One row per day, from the first to the last coming day that has a slot of this kind.
		List<JsonObject> all = slots(req.db, x -> s(x, "department_id").equals(s(dep, "department_id")) && s(x, "type").equals(type)
				&& s(x, "doctor_id").equals(doctor));
		JsonArray schedule = new JsonArray();
		for (LocalDate d = all.isEmpty() ? null : day(all.get(0)); d != null && !d.isAfter(day(all.get(all.size() - 1))); d = d.plusDays(1)) {
			long day = d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			JsonObject row = new JsonObject();
			row.addProperty("time", day);
			for (String half : new String[] { "1", "2" }) {
				List<JsonObject> found = CatalogRoutes.filter(all, x -> x.get("time").getAsLong() == day && s(x, "ampm").equals(half));
				JsonObject st = new JsonObject();
				st.addProperty("amount", found.isEmpty() ? 0 : found.get(0).get("amount").getAsInt());
				st.addProperty("is_stop", found.isEmpty() ? 0 : Integer.parseInt(s(found.get(0), "is_stop")));
				st.addProperty("outpatient_date_id", found.isEmpty() ? 0 : Integer.parseInt(s(found.get(0), "outpatient_date_id")));
				row.add("1".equals(half) ? "am" : "pm", st);
			}
			schedule.add(row);
		}
		JsonObject r = BackendServer.reply(0);
		r.add("disease", diseases);
		r.add("schedule", schedule);
		return r;
	}

	static JsonObject book(Req req, JsonObject user) {
		String id = req.p("outpatient_date_id"), time = req.p("order_time");
		if (CatalogRoutes.none(id) || "0".equals(id))
			return BackendServer.reply(14);
		if (time == null || !time.matches("\\d{4}/\\d{1,2}/\\d{1,2}/[12]"))
			return BackendServer.reply(15);
		JsonObject slot = find(req.db, "slots", "outpatient_date_id", id);
		if (slot == null)
			return BackendServer.reply(8);
		if (!"1".equals(s(slot, "is_stop")))
			return BackendServer.reply(9);
		String[] t = time.split("/");
		LocalDate date;
		try {
			date = LocalDate.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
		} catch (RuntimeException e) {
			return BackendServer.reply(15);
		}
		if (!date.equals(day(slot)) || !t[3].equals(s(slot, "ampm")) || date.isBefore(LocalDate.now()))
			return BackendServer.reply(10);
		if (slot.get("amount").getAsInt() <= 0)
			return BackendServer.reply(11);
		JsonObject patient = null;
		for (JsonObject p : PersonRoutes.mine(req.server, "patients", user))
			if (s(p, "member_uid").equals(req.p("patient_id")))
				patient = p;
		if (patient == null)
			return BackendServer.reply(12);
		for (JsonObject o : CatalogRoutes.all(req.db, "orders"))
			if (id.equals(s(o, "outpatient_date_id")) && s(o, "member_id").equals(s(patient, "member_uid")) && "10".equals(s(o, "status")))
				return BackendServer.reply(13);
		JsonObject h = find(req.db, "hospitals", "hospital_id", s(slot, "hospital_id"));
		JsonObject dep = find(req.db, "hospital_departments", "department_id", s(slot, "department_id"));
		JsonObject doctor = find(req.db, "doctors", "doctor_id", s(slot, "doctor_id"));
		String ampm = "1".equals(s(slot, "ampm")) ? "上午" : "下午";
		String orderId = String.valueOf(req.server.nextId("order"));
		JsonObject o = new JsonObject();
		o.addProperty("id", orderId);
		o.addProperty("uid", s(user, "uid"));
		o.addProperty("hospital_id", s(h, "hospital_id"));
		o.addProperty("department_id", s(dep, "department_id"));
		o.addProperty("doctor_id", s(doctor, "doctor_id"));
		o.addProperty("member_id", s(patient, "member_uid"));
		o.addProperty("patient_id", s(patient, "member_uid"));
		o.addProperty("serial_num", date.format(DateTimeFormatter.BASIC_ISO_DATE) + orderId);
		o.addProperty("order_time", String.valueOf(slot.get("time").getAsLong() + ("1".equals(s(slot, "ampm")) ? 8 * 3600 : 13 * 3600 + 1800)));
		o.addProperty("order_time_format", date.format(DATE));
		o.addProperty("order_apply_time", String.valueOf(Instant.now().getEpochSecond()));
		o.addProperty("ampm", ampm);
		o.addProperty("order_ampm", s(slot, "ampm"));
		o.addProperty("status", "10");
		o.addProperty("disease_id", req.p("disease_id") == null ? "0" : req.p("disease_id"));
		o.addProperty("first_visit", req.p("first_visit") == null ? "0" : req.p("first_visit"));
		o.addProperty("outpatient_type", s(slot, "type"));
		o.addProperty("outpatient_title", TYPES[Integer.parseInt(s(slot, "type"))]);
		o.addProperty("doctor_name", s(doctor, "doctor_name"));
		o.addProperty("department_name", s(dep, "department_name"));
		o.addProperty("hospital_name", s(h, "hospital_name"));
		o.addProperty("is_comment", "0");
		o.addProperty("commented", "0");
		o.addProperty("reg_price", s(slot, "price"));
		o.addProperty("patient_name", s(patient, "name"));
		o.addProperty("outpatient_id", id);
		o.addProperty("outpatient_date_id", id);
		Events.list(req.server, "orders").add(o);
		slot.addProperty("amount", slot.get("amount").getAsInt() - 1);
		Events.credit(req.server, user, 2, "3");
		Events.message(req.server, user, "预约成功", "您已预约" + s(h, "hospital_name") + s(dep, "department_name") + s(doctor, "doctor_name")
				+ " " + date.format(DATE) + ampm + "的" + TYPES[Integer.parseInt(s(slot, "type"))] + "，就诊人：" + s(patient, "name") + "。");
		return BackendServer.reply(0);
	}

	static JsonObject remind(Req req, JsonObject user) {
		JsonObject r = reminder(req.db, user, req.p("obj_id"), req.p("obj_type"));
		if (r != null) {
			Events.list(req.server, "reminders").remove(r);
			return BackendServer.reply(0);
		}
		r = new JsonObject();
		r.addProperty("id", String.valueOf(req.server.nextId("remind")));
		r.addProperty("uid", s(user, "uid"));
		r.addProperty("obj_id", req.p("obj_id"));
		r.addProperty("obj_type", req.p("obj_type"));
		Events.list(req.server, "reminders").add(r);
		JsonObject reply = BackendServer.reply(0);
		reply.addProperty("id", Integer.parseInt(s(r, "id")));
		return reply;
	}

	static JsonObject reminder(JsonObject db, JsonObject user, String objId, String objType) {
		for (JsonObject r : CatalogRoutes.all(db, "reminders"))
			if (s(r, "uid").equals(s(user, "uid")) && s(r, "obj_id").equals(objId) && s(r, "obj_type").equals(objType))
				return r;
		return null;
	}

	// ---- slots ----

	/** The slots from today on that match, by day then half-day. */
	static List<JsonObject> slots(JsonObject db, Predicate<JsonObject> p) {
		List<JsonObject> out = CatalogRoutes.filter(CatalogRoutes.all(db, "slots"), x -> x.get("time").getAsLong() >= start(0) && p.test(x));
		out.sort(Comparator.comparingLong((JsonObject x) -> x.get("time").getAsLong()).thenComparing(x -> s(x, "ampm")));
		return out;
	}

	static boolean open(JsonObject slot) {
		return "1".equals(s(slot, "is_stop")) && slot.get("amount").getAsInt() > 0;
	}

	/** The doctor's first coming slot (one with places when bookable), or null. */
	static JsonObject next(JsonObject db, String doctorId, boolean bookable) {
		List<JsonObject> l = slots(db, x -> s(x, "doctor_id").equals(doctorId) && (!bookable || open(x)));
		return l.isEmpty() ? null : l.get(0);
	}

	static String dayText(JsonObject slot) {
		return day(slot).format(DateTimeFormatter.ofPattern("MM-dd")) + ("1".equals(s(slot, "ampm")) ? " 上午" : " 下午");
	}

	/** Epoch seconds of the start of the day, days from today. */
	static long start(int days) {
		return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	static LocalDate day(JsonObject slot) {
		return day(slot.get("time").getAsLong());
	}

	static LocalDate day(long seconds) {
		return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
