/*
 * Part of the backend stand-in (see BackendServer): the symptom guide, a small rule base in the
 * data file (body parts, symptoms, illnesses with yes/no questions), and consultations.
 */
package com.zenrolia.backend;

import static com.zenrolia.backend.CatalogRoutes.all;
import static com.zenrolia.backend.CatalogRoutes.s;
import static com.zenrolia.backend.PersonRoutes.find;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class GuideRoutes {

	static void register(BackendServer s) {
		s.route("/guide/getagegroup", req -> CatalogRoutes.list(guide(req, "agegroups")));
		s.route("/guide/getbodypart", GuideRoutes::bodyparts);
		s.route("/guide/getsymptom", GuideRoutes::symptoms);
		s.route("/guide/getidentify", GuideRoutes::identify);
		s.route("/guide/getdisease", GuideRoutes::answer);
		s.route("/guide/diseaserec", GuideRoutes::recommend);
		PersonRoutes.signedIn(s, "/guide/consultlist", GuideRoutes::conversation);
		PersonRoutes.signedIn(s, "/guide/consultadd", GuideRoutes::consult);
	}

	static JsonArray guide(Req req, String key) {
		return req.db.getAsJsonObject("guide").getAsJsonArray(key);
	}

	static boolean forGender(Req req, JsonObject o) {
		return s(o, "gender").isEmpty() || s(o, "gender").equals(req.p("gender"));
	}

	/** The body regions of the body picture, each with the parts of the given gender. */
	static JsonObject bodyparts(Req req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : guide(req, "bodyparts")) {
			JsonObject region = e.getAsJsonObject().deepCopy();
			JsonArray child = new JsonArray();
			for (JsonElement c : region.getAsJsonArray("child"))
				if (forGender(req, c.getAsJsonObject()))
					child.add(c);
			region.add("child", child);
			list.add(region);
		}
		return CatalogRoutes.list(list);
	}

	/** The symptoms of one part, or with type=bodypart of every part of one region, grouped by part. */
	static JsonObject symptoms(Req req) {
		List<JsonObject> parts = new ArrayList<JsonObject>();
		for (JsonElement e : guide(req, "bodyparts"))
			for (JsonElement c : e.getAsJsonObject().getAsJsonArray("child"))
				if (forGender(req, c.getAsJsonObject()) && ("bodypart".equals(req.p("type")) ? s(e.getAsJsonObject(), "id")
						: s(c.getAsJsonObject(), "id")).equals(req.p("bodypart_id")))
					parts.add(c.getAsJsonObject());
		JsonArray list = new JsonArray();
		for (JsonObject part : parts)
			for (JsonElement e : guide(req, "symptoms")) {
				JsonObject sym = e.getAsJsonObject();
				if (s(sym, "part").equals(s(part, "id")) && forGender(req, sym)) {
					JsonObject row = new JsonObject();
					row.addProperty("symptom_id", s(sym, "id"));
					row.addProperty("symptom_name", s(sym, "name"));
					row.addProperty("bodypart_id", s(part, "id"));
					row.addProperty("bodypart_name", s(part, "name"));
					list.add(row);
				}
			}
		return CatalogRoutes.list(list);
	}

	/**
	 * Ranks the illnesses that fit the gender and age group by how many of the given symptoms
	 * they have, keeps the ranking with the given symptoms as a guide run and asks the first question
	 * of the best one.
	 */
	static JsonObject identify(Req req) {
		JsonArray given = new JsonArray();
		try {
			for (JsonElement part : JsonParser.parseString(req.p("symptom_bodypart_map")).getAsJsonArray())
				for (JsonElement sym : part.getAsJsonObject().getAsJsonArray("symptom"))
					given.add(sym.getAsString());
		} catch (RuntimeException e) {
			return BackendServer.reply(1);
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject d : all(req.db, "diseases"))
			if (forGender(req, d) && (!d.has("ages") || req.i("age", 0) <= 0 || d.getAsJsonArray("ages").contains(new JsonPrimitive(String.valueOf(req.i("age", 0)))))
					&& matches(d, given) > 0)
				found.add(d);
		if (found.isEmpty())
			return BackendServer.reply(1);
		found.sort(Comparator.comparingInt((JsonObject d) -> -matches(d, given))
				.thenComparingDouble(d -> -matches(d, given) / (double) d.getAsJsonArray("symptoms").size()));
		JsonObject run = new JsonObject();
		run.add("symptoms", given);
		run.add("candidates", new JsonArray());
		for (JsonObject d : found)
			run.getAsJsonArray("candidates").add(s(d, "id"));
		run.add("answers", new JsonObject());
		String guideId = String.valueOf(req.server.nextId("guide"));
		if (!req.db.has("guide_runs"))
			req.db.add("guide_runs", new JsonObject());
		req.db.getAsJsonObject("guide_runs").add(guideId, run);
		return next(req.db, guideId, run, 0);
	}

	static int matches(JsonObject disease, JsonArray given) {
		int n = 0;
		for (JsonElement sym : disease.getAsJsonArray("symptoms"))
			if (given.contains(sym))
				n++;
		return n;
	}

	/**
	 * The best candidate that no answer has ruled out (a question of one id is the same question in
	 * every illness, asked once): its first question not yet answered, or, when all are answered yes,
	 * the illness found (5); 4 when no candidate is left.
	 */
	static JsonObject next(JsonObject db, String guideId, JsonObject run, int code) {
		JsonObject answers = run.getAsJsonObject("answers");
		for (JsonElement id : run.getAsJsonArray("candidates")) {
			JsonObject disease = find(db, "diseases", "id", id.getAsString());
			JsonObject open = null;
			boolean ruledOut = false;
			for (JsonElement e : disease.getAsJsonArray("questions")) {
				String a = s(answers, s(e.getAsJsonObject(), "id"));
				ruledOut |= a.equals("0");
				if (open == null && a.isEmpty())
					open = e.getAsJsonObject();
			}
			if (ruledOut)
				continue;
			if (open != null)
				return question(guideId, disease, open, code);
			JsonObject found = new JsonObject();
			found.addProperty("disease_id", s(disease, "id"));
			found.addProperty("disease_name", s(disease, "name"));
			found.addProperty("department_name", dictionaryName(db, s(disease, "dict")));
			JsonObject r = BackendServer.reply(5);
			r.add("disease", found);
			return r;
		}
		return BackendServer.reply(4);
	}

	static JsonObject question(String guideId, JsonObject disease, JsonObject q, int code) {
		JsonObject list = new JsonObject();
		list.addProperty("guide_id", guideId);
		list.addProperty("disease_id", s(disease, "id"));
		list.addProperty("identify_content", s(q, "q"));
		list.addProperty("identify_id", s(q, "id"));
		JsonObject r = BackendServer.reply(code);
		r.add("list", list);
		return r;
	}

	/** Keeps the answer to a question of a candidate of the run (1 yes, 0 no) and goes on. */
	static JsonObject answer(Req req) {
		JsonObject runs = req.db.getAsJsonObject("guide_runs");
		String guideId = String.valueOf(req.i("guide_id", 0));
		JsonObject run = runs == null || !runs.has(guideId) ? null : runs.getAsJsonObject(guideId);
		JsonObject disease = find(req.db, "diseases", "id", String.valueOf(req.i("disease_id", 0)));
		if (run == null || disease == null || !run.getAsJsonArray("candidates").contains(new JsonPrimitive(s(disease, "id"))))
			return BackendServer.reply(2);
		boolean asked = false;
		for (JsonElement q : disease.getAsJsonArray("questions"))
			asked |= s(q.getAsJsonObject(), "id").equals(req.p("identify_id"));
		if (!asked)
			return BackendServer.reply(1);
		run.getAsJsonObject("answers").addProperty(req.p("identify_id"), req.i("answer", 0) == 1 ? "1" : "0");
		return next(req.db, guideId, run, 3);
	}

	static String dictionaryName(JsonObject db, String dict) {
		for (JsonObject top : all(db, "departments"))
			for (JsonElement sub : top.getAsJsonArray("sub_department"))
				if (s(sub.getAsJsonObject(), "id").equals(dict))
					return s(sub.getAsJsonObject(), "department_name");
		return "";
	}

	/** The hospitals with the illness's department, nearest first, and their doctors of it. */
	static JsonObject recommend(Req req) {
		JsonObject disease = find(req.db, "diseases", "id", String.valueOf(req.i("disease_id", 0)));
		if (disease == null)
			return BackendServer.reply(1);
		double[] at = CatalogRoutes.at(req);
		List<JsonObject> hospitals = new ArrayList<JsonObject>();
		for (JsonObject h : all(req.db, "hospitals"))
			if (!CatalogRoutes.departmentsOf(req.db, s(h, "hospital_id"), s(disease, "dict")).isEmpty())
				hospitals.add(h);
		if (at != null)
			hospitals.sort(Comparator.comparingDouble(h -> CatalogRoutes.km(h, at)));
		JsonArray hospitalRows = new JsonArray(), doctorRows = new JsonArray();
		for (JsonObject h : hospitals) {
			hospitalRows.add(CatalogRoutes.hospitalRow(req, h, at));
			for (JsonObject dep : CatalogRoutes.departmentsOf(req.db, s(h, "hospital_id"), s(disease, "dict")))
				for (JsonObject d : all(req.db, "doctors"))
					if (s(d, "department_id").equals(s(dep, "department_id")))
						doctorRows.add(CatalogRoutes.doctorRow(req, d));
		}
		JsonObject r = BackendServer.reply(0);
		r.add("hospital", hospitalRows);
		r.add("doctor", doctorRows);
		return r;
	}

	static List<JsonObject> conversationOf(Req req, JsonObject user) {
		return CatalogRoutes.filter(PersonRoutes.mine(req.server, "consults", user),
				c -> s(c, "object_id").equals(req.p("object_id")) && s(c, "object_type").equals(req.p("object_type")));
	}

	static JsonObject conversation(Req req, JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonObject c : conversationOf(req, user)) {
			JsonObject row = new JsonObject();
			row.addProperty("type", s(c, "type"));
			row.addProperty("content", s(c, "content"));
			row.addProperty("time", s(c, "time"));
			row.addProperty("avatar", "1".equals(s(c, "type")) ? s(user, "avatar") : CatalogRoutes.photo(req));
			list.add(row);
			c.addProperty("is_read", "1");
		}
		return CatalogRoutes.list(list);
	}

	/** Keeps the user's message; the hospital acknowledges the first one of a conversation. */
	static JsonObject consult(Req req, JsonObject user) {
		String content = req.p("content");
		JsonObject h = "1".equals(req.p("object_type")) ? find(req.db, "hospitals", "hospital_id", req.p("object_id")) : null;
		if (content == null || content.trim().isEmpty() || h == null)
			return BackendServer.reply(1);
		boolean answered = !CatalogRoutes.filter(conversationOf(req, user), c -> "2".equals(s(c, "type"))).isEmpty();
		Events.list(req.server, "consults").add(consultRecord(req, user, "1", content, "1"));
		if (!answered)
			Events.list(req.server, "consults").add(consultRecord(req, user, "2",
					"您好，" + s(h, "hospital_name") + "已收到您的咨询，医生会尽快回复您。", "0"));
		return BackendServer.reply(0);
	}

	static JsonObject consultRecord(Req req, JsonObject user, String type, String content, String read) {
		JsonObject c = new JsonObject();
		c.addProperty("id", String.valueOf(req.server.nextId("consult")));
		c.addProperty("uid", s(user, "uid"));
		c.addProperty("object_id", req.p("object_id"));
		c.addProperty("object_type", req.p("object_type"));
		c.addProperty("type", type);
		c.addProperty("content", content);
		c.addProperty("content_type", req.p("content_type") == null ? "1" : req.p("content_type"));
		c.addProperty("time", String.valueOf(Instant.now().getEpochSecond()));
		c.addProperty("is_read", read);
		return c;
	}
}
