/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on
 * the JDK's HttpServer, listening on 127.0.0.1. It answers the POST paths that the app calls with
 * flat JSON objects computed from an in-memory store seeded from stubs/backend/data.json.
 * Start it with: mvn -q test-compile exec:java -Dexec.mainClass=com.zenrolia.backend.BackendServer
 */
package com.zenrolia.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	public static final int PORT = 18080;
	public static final String DATA = "stubs/backend/data.json";
	static final Logger LOG = Logger.getLogger("backend");

	public interface Route {
		JsonObject handle(Req req) throws Exception;
	}

	final Map<String, Route> routes = new HashMap<String, Route>();
	/** Files served by GET (uploaded avatars), by path. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The store: the seed data, changed in place by the routes. */
	public final JsonObject db;
	final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private int port;

	public BackendServer(JsonObject seed) {
		db = seed;
		for (String k : new String[] { "sessions", "sms", "seq" })
			if (!db.has(k))
				db.add(k, new JsonObject());
		AccountRoutes.register(this);
		CatalogRoutes.register(this);
		BookingRoutes.register(this);
		GuideRoutes.register(this);
	}

	public static JsonObject seed() throws IOException {
		try (Reader r = Files.newBufferedReader(Paths.get(DATA), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	public void route(String path, Route r) {
		routes.put(path, r);
	}

	/** The route that answers the path, so that a test can put it back after replacing it. */
	public Route route(String path) {
		return routes.get(path);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	public BackendServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newSingleThreadExecutor());
		server.createContext("/", this::serve);
		server.start();
		this.port = server.getAddress().getPort();
		LOG.info("backend stand-in listening on " + baseUrl());
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Next number of a sequence kept in the store. */
	public int nextId(String kind) {
		JsonObject seq = db.getAsJsonObject("seq");
		int n = seq.has(kind) ? seq.get(kind).getAsInt() + 1 : 1000;
		seq.addProperty(kind, n);
		return n;
	}

	public static JsonObject reply(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		int status = 200;
		String type = "application/json; charset=utf-8";
		try {
			if ("GET".equals(ex.getRequestMethod()) && files.containsKey(path)) {
				out = files.get(path);
				type = "image/jpeg";
			} else {
				Route route = routes.get(path);
				if (route == null) {
					status = 404;
					out = reply(404).toString().getBytes(StandardCharsets.UTF_8);
				} else {
					Req req = new Req(this, ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
					JsonElement result;
					synchronized (this) {
						result = route.handle(req);
					}
					out = result.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			LOG.warning(path + ": " + e);
			status = 500;
			out = reply(500).toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		new BackendServer(seed()).start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
	}
}
