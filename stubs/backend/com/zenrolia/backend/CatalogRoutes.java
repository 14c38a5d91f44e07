/* Part of the backend stand-in (see BackendServer): hospitals, departments, doctors, diseases, comments and notices. */
package com.zenrolia.backend;

import static com.zenrolia.backend.PersonRoutes.find;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class CatalogRoutes {
	static final String PHOTO = "/img/photo.jpg";

	static void register(BackendServer s) {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++)
				img.setRGB(x, y, new Color(0x4C, 0xBD, 0xE6).getRGB());
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", jpg);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.files.put(PHOTO, jpg.toByteArray());

		s.route("/hospital/auto", req -> auto(req, "hospitals", "hospital_id", "hospital_name"));
		s.route("/doctor/auto", req -> auto(req, "doctors", "doctor_id", "doctor_name"));
		s.route("/hospital/gethospitallevel", req -> list(req.db.getAsJsonArray("levels")));
		s.route("/department/getdictdepartmentlist", req -> list(req.db.getAsJsonArray("departments")));
		s.route("/hospital/search", CatalogRoutes::searchHospitals);
		s.route("/doctor/search", CatalogRoutes::searchDoctors);
		s.route("/department/search", CatalogRoutes::searchDepartments);
		s.route("/hospital/gethospitaldetail", CatalogRoutes::hospitalDetail);
		s.route("/hospital/getnotice", CatalogRoutes::notices);
		s.route("/hospital/getnoticedetails", CatalogRoutes::notice);
		s.route("/doctor/getdoctordetail", CatalogRoutes::doctorDetail);
		s.route("/doctor/getdiseasedoctor", CatalogRoutes::hospitalDoctors);
		s.route("/doctor/getdoctoroutpatients", CatalogRoutes::doctorOutpatients);
		s.route("/department/getdepartmentdetail", CatalogRoutes::departmentDetail);
		s.route("/department/outpatient", CatalogRoutes::outpatient);
		s.route("/disease/list", CatalogRoutes::diseaseList);
		s.route("/comment/commentlist", CatalogRoutes::comments);
	}

	static JsonObject auto(Req req, String kind, String idKey, String nameKey) {
		String q = req.p("search");
		JsonArray list = new JsonArray();
		for (JsonObject o : all(req.db, kind))
			if (q != null && !q.trim().isEmpty() && s(o, nameKey).contains(q.trim()) && list.size() < 10) {
				JsonObject row = new JsonObject();
				row.addProperty(idKey, s(o, idKey));
				row.addProperty(nameKey, s(o, nameKey));
				list.add(row);
			}
		return list(list);
	}

	static JsonObject searchHospitals(Req req) {
		double[] at = at(req);
		String dep = req.p("department_id");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject h : all(req.db, "hospitals"))
			if (nameHas(req, s(h, "hospital_name")) && inArea(req, h) && hasLevel(req, h)
					&& !departmentsOf(req.db, s(h, "hospital_id"), dep).isEmpty())
				found.add(h);
		int order = req.i("order_type", 0);
		if (order == 1 && at != null)
			found.sort(Comparator.comparingDouble(h -> km(h, at)));
		else if (order == 2)
			found.sort(Comparator.comparingInt(h -> levelRank(req.db, h)));
		else if (order == 3)
			found.sort(Comparator.comparingInt(h -> {
				int best = 9;
				for (JsonObject d : departmentsOf(req.db, s(h, "hospital_id"), dep))
					best = Math.min(best, Integer.parseInt(s(d, "level")));
				return best;
			}));
		JsonArray list = new JsonArray();
		for (JsonObject h : PersonRoutes.page(req, found, 15))
			list.add(hospitalRow(req, h, at));
		return counted(found.size(), list);
	}

	static JsonObject searchDoctors(Req req) {
		double[] at = at(req);
		String dep = req.p("department_id");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject d : all(req.db, "doctors")) {
			JsonObject h = find(req.db, "hospitals", "hospital_id", s(d, "hospital_id"));
			JsonObject hd = find(req.db, "hospital_departments", "department_id", s(d, "department_id"));
			String q = req.p("search_name");
			boolean words = q == null || q.trim().isEmpty() || s(d, "doctor_name").contains(q.trim())
					|| s(d, "doctor_goodat").contains(q.trim()) || s(hd, "department_name").contains(q.trim())
					|| s(h, "hospital_name").contains(q.trim());
			if (words && inArea(req, h) && hasLevel(req, h) && inDictionary(req.db, s(hd, "dict"), dep))
				found.add(d);
		}
		int order = req.i("orderby", 0);
		if (order == 1 && at != null)
			found.sort(Comparator.comparingDouble(d -> km(find(req.db, "hospitals", "hospital_id", s(d, "hospital_id")), at)));
		else if (order == 2)
			found.sort(Comparator.comparingInt(d -> levelRank(req.db, find(req.db, "hospitals", "hospital_id", s(d, "hospital_id")))));
		else if (order == 3)
			found.sort(Comparator.comparingDouble(d -> -average(commentsOf(req.db, "doctor_id", s(d, "doctor_id")), "score")));
		JsonArray list = new JsonArray();
		for (JsonObject d : PersonRoutes.page(req, found, 7))
			list.add(doctorRow(req, d));
		return counted(found.size(), list);
	}

	static JsonObject searchDepartments(Req req) {
		String q = req.p("search_name"), dep = req.p("department_id");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject d : all(req.db, "hospital_departments")) {
			JsonObject h = find(req.db, "hospitals", "hospital_id", s(d, "hospital_id"));
			if ((q == null || s(d, "department_name").contains(q.trim())) && inArea(req, h) && hasLevel(req, h)
					&& inDictionary(req.db, s(d, "dict"), dep))
				found.add(d);
		}
		JsonArray list = new JsonArray();
		for (JsonObject d : PersonRoutes.page(req, found, 15)) {
			JsonObject h = find(req.db, "hospitals", "hospital_id", s(d, "hospital_id"));
			JsonObject row = new JsonObject();
			row.addProperty("department_id", s(d, "department_id"));
			row.addProperty("department_name", s(d, "department_name"));
			row.addProperty("hospital_name", s(h, "hospital_name"));
			row.addProperty("department_level", depLevel(req.db, d));
			row.addProperty("is_insureance", s(h, "is_insurance"));
			row.addProperty("is_insurance", s(h, "is_insurance"));
			row.addProperty("province", s(h, "province_name"));
			row.addProperty("city", s(h, "city_name"));
			list.add(row);
		}
		return counted(found.size(), list);
	}

	static JsonObject hospitalDetail(Req req) {
		JsonObject h = find(req.db, "hospitals", "hospital_id", req.p("hospital_id"));
		if (h == null)
			return BackendServer.reply(1);
		JsonObject info = new JsonObject();
		for (String k : new String[] { "hospital_name", "hospital_level", "hospital_introduce" })
			info.addProperty(k, s(h, k));
		info.addProperty("avatar", photo(req));
		info.addProperty("background_img", photo(req));
		info.addProperty("patient_num", String.valueOf(patientCount(req.db, "hospital_id", s(h, "hospital_id"))));
		info.addProperty("attention_num", String.valueOf(followers(req.db, "2", "hospital_id", s(h, "hospital_id")).size()));
		info.addProperty("attention_id", attentionId(req, "2", "hospital_id", s(h, "hospital_id")));
		JsonArray deps = new JsonArray();
		for (JsonObject d : departmentsOf(req.db, s(h, "hospital_id"), null)) {
			JsonObject row = new JsonObject();
			row.addProperty("id", s(d, "department_id"));
			row.addProperty("department_name", s(d, "department_name"));
			deps.add(row);
		}
		info.add("department", deps);
		JsonObject r = BackendServer.reply(0);
		r.add("list", info);
		return r;
	}

	static JsonObject notices(Req req) {
		JsonObject user = req.user();
		JsonArray list = new JsonArray();
		for (JsonObject n : all(req.db, "notices"))
			if (s(n, "hospital_id").equals(req.p("h_id")) && s(n, "type").equals(req.p("type"))) {
				JsonObject row = new JsonObject();
				for (String k : new String[] { "id", "title", "abstract", "time" })
					row.addProperty(k, s(n, k));
				row.addProperty("is_read", user != null && n.getAsJsonArray("read").contains(user.get("uid")) ? 1 : 0);
				list.add(row);
			}
		return counted(list.size(), list);
	}

	static JsonObject notice(Req req) {
		JsonObject n = find(req.db, "notices", "id", req.p("id"));
		if (n == null)
			return BackendServer.reply(1);
		JsonObject user = req.user();
		if (user != null && !n.getAsJsonArray("read").contains(user.get("uid")))
			n.getAsJsonArray("read").add(user.get("uid"));
		JsonObject row = new JsonObject();
		for (String k : new String[] { "title", "time", "content" })
			row.addProperty(k, s(n, k));
		JsonObject r = BackendServer.reply(0);
		r.add("list", row);
		return r;
	}

	static JsonObject doctorDetail(Req req) {
		JsonObject d = find(req.db, "doctors", "doctor_id", req.p("doctor_id"));
		if (d == null)
			return BackendServer.reply(1);
		JsonObject h = find(req.db, "hospitals", "hospital_id", s(d, "hospital_id"));
		JsonObject hd = find(req.db, "hospital_departments", "department_id", s(d, "department_id"));
		JsonObject detail = new JsonObject();
		for (String k : new String[] { "doctor_id", "doctor_name", "doctor_title", "is_experts", "is_verify", "doctor_goodat", "doctor_intro" })
			detail.addProperty(k, s(d, k));
		detail.addProperty("avatar", photo(req));
		detail.addProperty("patient_num", String.valueOf(patientCount(req.db, "doctor_id", s(d, "doctor_id"))));
		detail.addProperty("attention_num", String.valueOf(followers(req.db, "1", "doctor_id", s(d, "doctor_id")).size()));
		detail.addProperty("attention_id", attentionId(req, "1", "doctor_id", s(d, "doctor_id")));
		List<JsonObject> comments = commentsOf(req.db, "doctor_id", s(d, "doctor_id"));
		JsonArray diseases = new JsonArray();
		for (JsonElement id : d.getAsJsonArray("diseases")) {
			List<JsonObject> of = filter(comments, c -> s(c, "disease_id").equals(id.getAsString()));
			JsonObject row = new JsonObject();
			row.addProperty("disease_id", id.getAsString());
			row.addProperty("disease_name", s(find(req.db, "diseases", "id", id.getAsString()), "name"));
			row.addProperty("score", fmt(average(of, "score")));
			row.addProperty("comment_count", String.valueOf(of.size()));
			JsonArray scores = new JsonArray();
			scores.add(score("服务态度", average(of, "service")));
			scores.add(score("沟通能力", average(of, "communication")));
			scores.add(score("推荐程度", average(of, "recommend")));
			row.add("score_list", scores);
			diseases.add(row);
		}
		detail.add("speciality_disease", diseases);
		JsonObject link = new JsonObject();
		link.addProperty("hospital_id", s(h, "hospital_id"));
		link.addProperty("hospital_name", s(h, "hospital_name"));
		link.addProperty("department_id", s(hd, "department_id"));
		link.addProperty("department_name", s(hd, "department_name"));
		JsonArray links = new JsonArray();
		links.add(link);
		detail.add("doctor_link", links);
		JsonObject r = BackendServer.reply(0);
		r.add("detail", detail);
		return r;
	}

	static JsonObject hospitalDoctors(Req req) {
		List<JsonObject> found = filter(all(req.db, "doctors"), d -> s(d, "hospital_id").equals(req.p("hospital_id")));
		JsonArray list = new JsonArray();
		for (JsonObject d : PersonRoutes.page(req, found, 7)) {
			JsonObject hd = find(req.db, "hospital_departments", "department_id", s(d, "department_id"));
			JsonObject next = BookingRoutes.next(req.db, s(d, "doctor_id"), true);
			JsonObject row = new JsonObject();
			for (String k : new String[] { "doctor_id", "doctor_name", "doctor_title", "doctor_goodat", "is_experts", "is_verify", "is_commend" })
				row.addProperty(k, s(d, k));
			row.addProperty("avatar", photo(req));
			row.addProperty("outpatient_date", next == null ? "" : BookingRoutes.dayText(next));
			row.addProperty("is_outpatient", next != null ? "1" : BookingRoutes.next(req.db, s(d, "doctor_id"), false) != null ? "2" : "0");
			JsonObject link = new JsonObject();
			link.addProperty("hospital_name", s(find(req.db, "hospitals", "hospital_id", s(d, "hospital_id")), "hospital_name"));
			link.addProperty("department_name", s(hd, "department_name"));
			row.add("doctor_link", link);
			list.add(row);
		}
		return counted(found.size(), list);
	}

	static JsonObject doctorOutpatients(Req req) {
		JsonObject d = find(req.db, "doctors", "doctor_id", req.p("doctor_id"));
		if (d == null)
			return BackendServer.reply(1);
		JsonObject h = find(req.db, "hospitals", "hospital_id", s(d, "hospital_id"));
		JsonObject hd = find(req.db, "hospital_departments", "department_id", s(d, "department_id"));
		JsonArray list = new JsonArray();
		for (JsonObject slot : BookingRoutes.slots(req.db, x -> s(x, "doctor_id").equals(s(d, "doctor_id")))) {
			JsonObject row = new JsonObject();
			LocalDate day = BookingRoutes.day(slot);
			row.addProperty("id", s(slot, "outpatient_date_id"));
			row.addProperty("week_day", BookingRoutes.WEEK[day.getDayOfWeek().getValue() - 1]);
			row.addProperty("time", s(slot, "ampm"));
			row.addProperty("year", String.valueOf(day.getYear()));
			row.addProperty("month", String.valueOf(day.getMonthValue()));
			row.addProperty("day", String.valueOf(day.getDayOfMonth()));
			row.addProperty("price", s(slot, "price"));
			row.addProperty("is_amount", BookingRoutes.open(slot) ? "1" : "0");
			row.addProperty("type", BookingRoutes.TYPES[Integer.parseInt(s(slot, "type"))]);
			list.add(row);
		}
		JsonObject detail = new JsonObject();
		detail.addProperty("doctor_id", s(d, "doctor_id"));
		detail.addProperty("doctor_name", s(d, "doctor_name"));
		detail.addProperty("department_id", s(hd, "department_id"));
		detail.addProperty("department_name", s(hd, "department_name"));
		detail.addProperty("hospital_id", s(h, "hospital_id"));
		detail.addProperty("hospital_name", s(h, "hospital_name"));
		JsonObject user = req.user();
		JsonObject remind = user == null ? null : BookingRoutes.reminder(req.db, user, s(d, "doctor_id"), "2");
		JsonObject r = list(list);
		r.add("detail", detail);
		r.addProperty("remind_id", user == null ? -1 : remind == null ? 0 : Integer.parseInt(s(remind, "id")));
		return r;
	}

	static JsonObject departmentDetail(Req req) {
		JsonObject d = find(req.db, "hospital_departments", "department_id", req.p("department_id"));
		if (d == null)
			return BackendServer.reply(1);
		JsonObject row = new JsonObject();
		for (String k : new String[] { "department_name", "department_chairman", "department_intr" })
			row.addProperty(k, s(d, k));
		row.addProperty("hospital_name", s(find(req.db, "hospitals", "hospital_id", s(d, "hospital_id")), "hospital_name"));
		row.addProperty("department_level", depLevel(req.db, d));
		JsonArray imgs = new JsonArray();
		imgs.add(photo(req));
		imgs.add(photo(req));
		row.add("l_img", imgs);
		row.add("d_img", imgs);
		JsonArray diseases = new JsonArray();
		for (JsonObject x : diseasesOf(req.db, d)) {
			JsonObject dis = new JsonObject();
			dis.addProperty("disease_id", s(x, "id"));
			dis.addProperty("disease_name", s(x, "name"));
			diseases.add(dis);
		}
		row.add("disease", diseases);
		JsonObject r = BackendServer.reply(0);
		r.add("list", row);
		return r;
	}

	static JsonObject outpatient(Req req) {
		JsonObject dep = find(req.db, "hospital_departments", "department_id", req.p("department_id"));
		if (dep == null)
			return BackendServer.reply(1);
		String type = req.p("outpatient_type"), disease = req.p("disease_id");
		boolean anyDisease = disease == null || disease.isEmpty() || "0".equals(disease);
		JsonArray list = new JsonArray();
		for (int i = 0; i < BookingRoutes.DAYS; i++) {
			long day = BookingRoutes.start(i);
			JsonObject row = new JsonObject();
			row.addProperty("date", String.valueOf(day));
			for (String half : new String[] { "1", "2" }) {
				JsonArray slots = new JsonArray();
				for (JsonObject slot : BookingRoutes.slots(req.db, x -> s(x, "department_id").equals(s(dep, "department_id"))
						&& s(x, "type").equals(type) && x.get("time").getAsLong() == day && s(x, "ampm").equals(half))) {
					JsonObject doc = find(req.db, "doctors", "doctor_id", s(slot, "doctor_id"));
					JsonArray treats = doc == null ? null : doc.getAsJsonArray("diseases");
					if (!anyDisease && (treats == null ? filter(diseasesOf(req.db, dep), x -> s(x, "id").equals(disease)).isEmpty()
							: !treats.contains(new JsonPrimitive(disease))))
						continue;
					JsonObject o = new JsonObject();
					o.addProperty("outpatientdate_id", s(slot, "outpatient_date_id"));
					o.addProperty("is_amount", BookingRoutes.open(slot) ? "1" : "0");
					o.addProperty("doctor_id", s(slot, "doctor_id"));
					o.addProperty("doctor_name", s(doc, "doctor_name"));
					o.addProperty("hospital_id", s(slot, "hospital_id"));
					slots.add(o);
				}
				row.add("1".equals(half) ? "am" : "pm", slots);
			}
			list.add(row);
		}
		return list(list);
	}

	static JsonObject diseaseList(Req req) {
		JsonObject dep = find(req.db, "hospital_departments", "department_id", req.p("department_id"));
		JsonArray list = new JsonArray();
		if (dep != null)
			for (JsonObject x : diseasesOf(req.db, dep)) {
				JsonObject row = new JsonObject();
				row.addProperty("id", s(x, "id"));
				row.addProperty("disease_name", s(x, "name"));
				list.add(row);
			}
		return list(list);
	}

	static JsonObject comments(Req req) {
		List<JsonObject> found = commentsOf(req.db, "1".equals(req.p("type")) ? "doctor_id" : "hospital_id", req.p("object_id"));
		found.sort(Comparator.comparingLong(c -> -c.get("time").getAsLong()));
		JsonArray list = new JsonArray();
		for (JsonObject c : PersonRoutes.page(req, found, 7)) {
			JsonObject user = find(req.db, "users", "uid", s(c, "uid"));
			JsonObject disease = find(req.db, "diseases", "id", s(c, "disease_id"));
			long time = c.get("time").getAsLong(), seen = c.get("order_time").getAsLong();
			JsonObject row = new JsonObject();
			for (String k : new String[] { "id", "uid", "hospital_id", "doctor_id", "disease_id", "score" })
				row.addProperty(k, s(c, k));
			row.addProperty("user_name", user == null ? s(c, "user_name")
					: !s(user, "nickname").isEmpty() ? s(user, "nickname") : s(user, "mobile").replaceAll("(\\d{3})\\d{4}(\\d*)", "$1****$2"));
			row.addProperty("user_avatar", user == null ? "" : s(user, "avatar"));
			row.addProperty("comment_content", s(c, "content"));
			row.addProperty("create_time", String.valueOf(time));
			row.addProperty("str_create_time", BookingRoutes.DATE.format(BookingRoutes.day(time)));
			row.addProperty("str_day", String.valueOf(Math.max(0, (time - seen) / 86400)));
			row.addProperty("disease_name", s(disease, "name"));
			row.addProperty("disease_name_zh", s(disease, "name"));
			row.addProperty("disease_name_en", s(disease, "en"));
			list.add(row);
		}
		JsonObject r = counted(found.size(), list);
		r.addProperty("average", fmt(average(found, "score")));
		return r;
	}

	// ---- rows shared with the guide ----

	static JsonObject hospitalRow(Req req, JsonObject h, double[] at) {
		JsonObject row = new JsonObject();
		for (String k : new String[] { "hospital_id", "hospital_name", "hospital_level", "is_insurance" })
			row.addProperty(k, s(h, k));
		row.addProperty("avatar", photo(req));
		String distance = at == null ? "" : km(h, at) < 1 ? Math.round(km(h, at) * 1000) + "m" : fmt(km(h, at)) + "km";
		row.addProperty("distance", distance);
		row.addProperty("distance_format", distance);
		row.addProperty("province", s(h, "province_name"));
		row.addProperty("city", s(h, "city_name"));
		return row;
	}

	static JsonObject doctorRow(Req req, JsonObject d) {
		JsonObject h = find(req.db, "hospitals", "hospital_id", s(d, "hospital_id"));
		JsonObject hd = find(req.db, "hospital_departments", "department_id", s(d, "department_id"));
		JsonObject next = BookingRoutes.next(req.db, s(d, "doctor_id"), true);
		List<JsonObject> comments = commentsOf(req.db, "doctor_id", s(d, "doctor_id"));
		JsonObject row = new JsonObject();
		for (String k : new String[] { "doctor_id", "doctor_name", "doctor_goodat", "is_experts", "is_verify", "doctor_title" })
			row.addProperty(k, s(d, k));
		row.addProperty("avatar", photo(req));
		row.addProperty("hospital_name", s(h, "hospital_name"));
		row.addProperty("department_name", s(hd, "department_name"));
		row.addProperty("outpatient_date", next == null ? "" : s(next, "time"));
		row.addProperty("visible_score", comments.isEmpty() ? "0" : "1");
		JsonObject scores = new JsonObject();
		scores.add("composite", score("综合评分", average(comments, "score")));
		JsonArray perDisease = new JsonArray();
		for (JsonElement id : d.getAsJsonArray("diseases"))
			perDisease.add(score(s(find(req.db, "diseases", "id", id.getAsString()), "name"),
					average(filter(comments, c -> s(c, "disease_id").equals(id.getAsString())), "score")));
		scores.add("score_list", perDisease);
		row.add("speciality_disease", scores);
		return row;
	}

	// ---- store helpers ----

	static List<JsonObject> all(JsonObject db, String kind) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		if (db.has(kind))
			for (JsonElement e : db.getAsJsonArray(kind))
				out.add(e.getAsJsonObject());
		return out;
	}

	/** A field as a string, "" when the record or the field is missing. */
	static String s(JsonObject o, String k) {
		return o == null ? "" : PersonRoutes.s(o, k);
	}

	static List<JsonObject> filter(List<JsonObject> l, Predicate<JsonObject> p) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : l)
			if (p.test(o))
				out.add(o);
		return out;
	}

	static JsonObject list(JsonArray list) {
		JsonObject r = BackendServer.reply(0);
		r.add("list", list);
		return r;
	}

	static JsonObject counted(int count, JsonArray list) {
		JsonObject r = list(list);
		r.addProperty("count", String.valueOf(count));
		return r;
	}

	static String photo(Req req) {
		return req.server.baseUrl() + PHOTO;
	}

	static boolean none(String v) {
		return v == null || v.isEmpty() || "-1".equals(v);
	}

	static boolean nameHas(Req req, String name) {
		String q = req.p("search_name");
		return q == null || name.contains(q.trim());
	}

	static boolean inArea(Req req, JsonObject h) {
		for (String k : new String[] { "province", "city", "district" })
			if (!none(req.p(k + "_id")) && !req.p(k + "_id").equals(s(h, k)))
				return false;
		return true;
	}

	static boolean hasLevel(Req req, JsonObject h) {
		String level = req.p("hospital_level");
		return none(level) || level.equals(String.valueOf(levelRank(req.db, h)));
	}

	/** The id of the hospital's level in "levels" (1 is the highest). */
	static int levelRank(JsonObject db, JsonObject h) {
		for (JsonElement e : db.getAsJsonArray("levels"))
			if (s(e.getAsJsonObject(), "value").equals(s(h, "hospital_level")))
				return Integer.parseInt(s(e.getAsJsonObject(), "id"));
		return 9;
	}

	static String depLevel(JsonObject db, JsonObject d) {
		return s(db.getAsJsonObject("dep_levels"), s(d, "level"));
	}

	/** Whether a dictionary department (a sub-department id) is the chosen one or lies under it. */
	static boolean inDictionary(JsonObject db, String dict, String chosen) {
		if (none(chosen) || chosen.equals(dict))
			return true;
		for (JsonObject top : all(db, "departments"))
			if (s(top, "id").equals(chosen))
				for (JsonElement sub : top.getAsJsonArray("sub_department"))
					if (s(sub.getAsJsonObject(), "id").equals(dict))
						return true;
		return false;
	}

	static List<JsonObject> departmentsOf(JsonObject db, String hospitalId, String chosen) {
		return filter(all(db, "hospital_departments"), d -> s(d, "hospital_id").equals(hospitalId) && inDictionary(db, s(d, "dict"), chosen));
	}

	static List<JsonObject> diseasesOf(JsonObject db, JsonObject dep) {
		return filter(all(db, "diseases"), x -> s(x, "dict").equals(s(dep, "dict")));
	}

	static List<JsonObject> commentsOf(JsonObject db, String key, String id) {
		return filter(all(db, "comments"), c -> s(c, key).equals(id));
	}

	static int patientCount(JsonObject db, String key, String id) {
		List<String> seen = new ArrayList<String>();
		for (JsonObject o : all(db, "orders"))
			if (s(o, key).equals(id) && !seen.contains(s(o, "patient_id")))
				seen.add(s(o, "patient_id"));
		return seen.size();
	}

	static List<JsonObject> followers(JsonObject db, String type, String key, String id) {
		return filter(all(db, "attentions"), a -> s(a, "attention_type").equals(type) && s(a, key).equals(id));
	}

	static int attentionId(Req req, String type, String key, String id) {
		JsonObject user = req.user();
		for (JsonObject a : followers(req.db, type, key, id))
			if (user != null && s(a, "uid").equals(s(user, "uid")))
				return Integer.parseInt(s(a, "id"));
		return 0;
	}

	static double average(List<JsonObject> l, String key) {
		double sum = 0;
		for (JsonObject o : l)
			sum += o.get(key).getAsDouble();
		return l.isEmpty() ? 0 : sum / l.size();
	}

	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	static JsonObject score(String name, double v) {
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		o.addProperty("score", fmt(v));
		return o;
	}

	/** lat, lng sent by the screen, or null. */
	static double[] at(Req req) {
		try {
			return new double[] { Double.parseDouble(req.p("lat")), Double.parseDouble(req.p("lng")) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double km(JsonObject h, double[] at) {
		double la1 = Math.toRadians(at[0]), la2 = Math.toRadians(h.get("lat").getAsDouble());
		double dLa = la2 - la1, dLo = Math.toRadians(h.get("lng").getAsDouble() - at[1]);
		double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
