/* Part of the backend stand-in (see BackendServer): SMS codes, sign-up, log-in, passwords, phone, profile, avatar. */
package com.zenrolia.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AccountRoutes {
	/** An SMS code is good for this many seconds. */
	static final long CODE_LIFE = 600;

	static void register(BackendServer s) {
		s.route("/sms/code", AccountRoutes::smsCode);
		s.route("/user/regist", AccountRoutes::regist);
		s.route("/user/login", AccountRoutes::login);
		s.route("/user/setpwd", AccountRoutes::setPwd);
		s.route("/user/passwd", AccountRoutes::passwd);
		s.route("/user/phone", AccountRoutes::phone);
		s.route("/user/profile", AccountRoutes::profile);
		s.route("/user/avatar", AccountRoutes::avatar);
		PersonRoutes.register(s);
	}

	/** The code last sent to phone for type (1 sign-up, 2 forgotten password, 3 phone change), or null. */
	public static String lastCode(BackendServer s, String phone, int type) {
		JsonElement e = s.db.getAsJsonObject("sms").get(phone + ":" + type);
		return e == null ? null : e.getAsJsonObject().get("code").getAsString();
	}

	static JsonObject smsCode(Req req) {
		String mobile = req.p("mobile");
		if (!isMobile(mobile))
			return BackendServer.reply(1);
		if (req.p("type") == null)
			return BackendServer.reply(2);
		int type = req.i("type", 0);
		if (type < 1 || type > 3)
			return BackendServer.reply(3);
		JsonObject user = userByMobile(req.db, mobile);
		if (type == 1 && user != null)
			return BackendServer.reply(5);
		if (type == 2 && user == null)
			return BackendServer.reply(6);
		String code = String.format("%06d", req.server.random.nextInt(1000000));
		JsonObject sms = new JsonObject();
		sms.addProperty("code", code);
		sms.addProperty("time", now());
		req.db.getAsJsonObject("sms").add(mobile + ":" + type, sms);
		BackendServer.LOG.info("SMS to " + mobile + " (type " + type + "): " + code);
		JsonObject r = BackendServer.reply(0);
		if (type == 2)
			r.addProperty("uid", user.get("uid").getAsString());
		return r;
	}

	static JsonObject regist(Req req) {
		String mobile = req.p("mobile"), passwd = req.p("passwd");
		if (!isMobile(mobile))
			return BackendServer.reply(1);
		if (!isPwd(passwd) || !passwd.equals(req.p("check_passwd")))
			return BackendServer.reply(2);
		if (userByMobile(req.db, mobile) != null)
			return BackendServer.reply(5);
		int c = checkCode(req.db, mobile, 1, req.p("code"));
		if (c != 0)
			return BackendServer.reply(c == 1 ? 3 : 4);
		JsonObject user = new JsonObject();
		user.addProperty("uid", String.valueOf(req.server.nextId("user")));
		user.addProperty("mobile", mobile);
		user.addProperty("passwd", md5(passwd));
		user.addProperty("nickname", "");
		user.addProperty("avatar", "");
		user.addProperty("token", req.p("token"));
		user.addProperty("freeze_credit", "0");
		Events.list(req.server, "users").add(user);
		Events.credit(req.server, user, 10, "1");
		Events.message(req.server, user, "注册成功", "欢迎注册，您已获得10积分。");
		JsonObject r = BackendServer.reply(0);
		r.addProperty("session", newSession(req.server, user));
		return r;
	}

	static JsonObject login(Req req) {
		String mobile = req.p("mobile"), passwd = req.p("passwd");
		if (!isMobile(mobile))
			return BackendServer.reply(1);
		JsonObject user = userByMobile(req.db, mobile);
		if (user == null)
			return BackendServer.reply(3);
		if (passwd == null || passwd.isEmpty())
			return BackendServer.reply(4);
		if (!md5(passwd).equals(user.get("passwd").getAsString()))
			return BackendServer.reply(2);
		user.addProperty("token", req.p("token"));
		JsonObject r = BackendServer.reply(0);
		r.addProperty("session", newSession(req.server, user));
		return r;
	}

	static JsonObject setPwd(Req req) {
		String mobile = req.p("mobile"), passwd = req.p("passwd");
		if (!isMobile(mobile))
			return BackendServer.reply(1);
		if (!isPwd(passwd))
			return BackendServer.reply(2);
		JsonObject user = userByMobile(req.db, mobile);
		if (user == null)
			return BackendServer.reply(5);
		int c = checkCode(req.db, mobile, 2, req.p("code"));
		if (c != 0)
			return BackendServer.reply(c == 1 ? 3 : 4);
		user.addProperty("passwd", md5(passwd));
		return BackendServer.reply(0);
	}

	static JsonObject passwd(Req req) {
		JsonObject user = req.user();
		if (user == null)
			return BackendServer.reply(-100);
		String old = req.p("old_passwd"), neu = req.p("new_passwd");
		if (!isPwd(old))
			return BackendServer.reply(2);
		if (!isPwd(neu))
			return BackendServer.reply(3);
		if (!md5(old).equals(user.get("passwd").getAsString()))
			return BackendServer.reply(4);
		if (old.equals(neu))
			return BackendServer.reply(1);
		user.addProperty("passwd", md5(neu));
		return BackendServer.reply(0);
	}

	static JsonObject phone(Req req) {
		JsonObject user = req.user();
		if (user == null)
			return BackendServer.reply(-100);
		String mobile = req.p("new_mobile");
		if (!isMobile(mobile))
			return BackendServer.reply(2);
		if (userByMobile(req.db, mobile) != null)
			return BackendServer.reply(7);
		int c = checkCode(req.db, mobile, 3, req.p("new_code"));
		if (c != 0)
			return BackendServer.reply(c == 1 ? 4 : 6);
		user.addProperty("mobile", mobile);
		return BackendServer.reply(0);
	}

	static JsonObject profile(Req req) {
		JsonObject user = req.user();
		if (user == null)
			return BackendServer.reply(-100);
		String nickname = req.p("nickname");
		if (nickname != null) {
			for (JsonElement e : req.db.getAsJsonArray("users")) {
				JsonObject u = e.getAsJsonObject();
				if (u != user && nickname.equals(u.get("nickname").getAsString()))
					return BackendServer.reply(10);
			}
			user.addProperty("nickname", nickname);
		}
		if (req.p("token") != null)
			user.addProperty("token", req.p("token"));
		return BackendServer.reply(0);
	}

	static JsonObject avatar(Req req) {
		JsonObject user = req.user();
		if (user == null)
			return BackendServer.reply(-100);
		byte[] img = req.file("avatar");
		if (!isImage(img))
			return BackendServer.reply(2);
		String path = "/avatar/" + user.get("uid").getAsString() + "-" + req.server.nextId("avatar") + ".jpg";
		req.server.files.put(path, img);
		user.addProperty("avatar", req.server.baseUrl() + path);
		return BackendServer.reply(0);
	}

	/** 0 when code matches the one kept for phone and type (and uses it up), 1 when it is wrong or none was sent, 2 when it expired. */
	static int checkCode(JsonObject db, String phone, int type, String code) {
		JsonObject all = db.getAsJsonObject("sms");
		JsonElement e = all.get(phone + ":" + type);
		if (e == null || code == null || !code.equals(e.getAsJsonObject().get("code").getAsString()))
			return 1;
		if (now() - e.getAsJsonObject().get("time").getAsLong() > CODE_LIFE)
			return 2;
		all.remove(phone + ":" + type);
		return 0;
	}

	static String newSession(BackendServer s, JsonObject user) {
		byte[] b = new byte[16];
		s.random.nextBytes(b);
		String token = hex(b);
		s.db.getAsJsonObject("sessions").addProperty(token, user.get("uid").getAsString());
		return token;
	}

	static JsonObject userByMobile(JsonObject db, String mobile) {
		for (JsonElement e : db.getAsJsonArray("users"))
			if (e.getAsJsonObject().get("mobile").getAsString().equals(mobile))
				return e.getAsJsonObject();
		return null;
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("^1[3-9]\\d{9}$");
	}

	static boolean isPwd(String s) {
		return s != null && s.matches("^\\S{6,16}$");
	}

	static boolean isImage(byte[] b) {
		return b != null && b.length > 4 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xD8)
				|| (b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
