// Stand-in for the app's backend server (the real one can't be had): HTTP and JSON plumbing on loopback.
// POST /api/<path> with form fields -> {"code":0,"msg":"ok","data":{...}}; /static/… images; /web/… pages.
// State and rules live in Store; the public methods below the entry points let tests do what the artisan side
// or an admin would.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Store mStore;
	private final File mStaticDir;

	private BackendServer(int port, File seedFile) throws Exception {
		Map<String, Object> seed;
		try (Reader in = Files.newBufferedReader(seedFile.toPath(), StandardCharsets.UTF_8)) {
			seed = castMap(toJava(JsonParser.parseReader(in)));
		}
		mStore = new Store(seed, new File(seedFile.getParentFile(), "private_key.txt"));
		mStaticDir = new File(seedFile.getParentFile(), "static");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Starts the server on 127.0.0.1 (port 0 = a free port) with the seed of -Dbackend.seed or stubs/backend/seed.json. */
	public static BackendServer start(int port) throws IOException {
		try {
			return new BackendServer(port, new File(System.getProperty("backend.seed", "stubs/backend/seed.json")).getAbsoluteFile());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("backend: can't start: " + e, e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/api/";
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("backend listening on " + server.baseUrl());
	}

	// ---------------------------------------------------------------- for tests: the artisan side and the admin

	/** Moves a paid order along 10→20→30→40→50→60 (forward only). */
	public void advanceOrder(String orderId, int state) {
		call(() -> {
			mStore.advanceOrder(orderId, state);
			return null;
		});
	}

	/** Adds an extra charge (type "1") or a reduction (type "2") to an order in states 10..60; returns its id ("A…"). */
	public String addAdditional(String orderId, String type, String title, String amount) {
		return call(() -> mStore.addAdditional(orderId, type, title, amount));
	}

	/** Approves a paid order's cancel request: 80 → 81 with a refund record (less the 50 travel fee after set-off). */
	public void approveCancel(String orderId) {
		call(() -> {
			mStore.approveCancel(orderId);
			return null;
		});
	}

	/** Pays out an order's pending refund/reduction; a cancelled order becomes pay_stat "2". */
	public void completeRefund(String orderId) {
		call(() -> {
			mStore.completeRefund(orderId);
			return null;
		});
	}

	/** The last SMS code sent to a mobile, or null. */
	public String lastSmsCode(String mobile) {
		return call(() -> mStore.lastSmsCode(mobile));
	}

	/** The newest order id of the user with this mobile, or null. */
	public String lastOrderId(String mobile) {
		return call(() -> mStore.lastOrderId(mobile));
	}

	/** An order as order/info would answer it. */
	public Map<String, Object> orderInfo(String orderId) {
		return castMap(call(() -> absolute(mStore.orderInfo(orderId), "http://127.0.0.1:" + getPort())));
	}

	/** The version app/update offers; forced makes older versions get stat 2. */
	public void setLatestVersion(String version, boolean forced) {
		call(() -> {
			mStore.setLatestVersion(version, forced);
			return null;
		});
	}

	/** Moves the server's clock ahead (SMS expiry, ten-minute unpaid cancel, daily check-in, schedules). */
	public void advanceClock(long minutes) {
		call(() -> {
			mStore.advanceClock(minutes);
			return null;
		});
	}

	private <T> T call(Supplier<T> action) {
		synchronized (mStore) {
			mStore.sweep();
			return action.get();
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/"))
				api(ex, path.substring(5));
			else if (path.startsWith("/static/"))
				staticFile(ex, path.substring(8));
			else if (path.startsWith("/web/"))
				webPage(ex, path.substring(5));
			else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String name) throws IOException {
		Map<String, String> form = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), form);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
		Function<Store.Req, Object> route = mStore.routes.get(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
		Map<String, Object> reply = new LinkedHashMap<>();
		int status = 200;
		if (route == null) {
			status = 404;
			reply.put("code", 404);
			reply.put("msg", "接口不存在");
			reply.put("data", new LinkedHashMap<>());
		} else {
			try {
				Object data = call(() -> route.apply(new Store.Req(form)));
				reply.put("code", 0);
				reply.put("msg", "ok");
				reply.put("data", data == null ? new LinkedHashMap<>() : absolute(data, origin(ex)));
			} catch (Store.Fail f) {
				reply.put("code", f.code);
				reply.put("msg", f.getMessage());
				reply.put("data", new LinkedHashMap<>());
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply.put("code", 1);
				reply.put("msg", "服务器错误");
				reply.put("data", new LinkedHashMap<>());
			}
		}
		send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private void staticFile(HttpExchange ex, String name) throws IOException {
		byte[] body = null;
		String type = name.endsWith(".png") ? "image/png" : "image/jpeg";
		if (name.startsWith("u/")) {
			body = call(() -> mStore.uploads.get(name.substring(2)));
		} else if (name.startsWith("apk/")) {
			body = "placeholder package of the backend stand-in".getBytes(StandardCharsets.UTF_8);
			type = "application/vnd.android.package-archive";
		} else if (name.matches("[A-Za-z0-9._-]+") && new File(mStaticDir, name).isFile()) {
			body = Files.readAllBytes(new File(mStaticDir, name).toPath());
		}
		if (body == null)
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, type, body);
	}

	private void webPage(HttpExchange ex, String name) throws IOException {
		Map<String, String> query = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), query);
		String[] page = call(() -> mStore.page(name, query));
		if (page == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + page[0]
				+ "</title></head><body><h2>" + page[0] + "</h2>" + page[1] + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private String origin(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
	}

	// ---------------------------------------------------------------- JSON

	/** A copy of a reply with server paths (/static/…, /web/…, /api/…) made absolute. */
	private static Object absolute(Object v, String origin) {
		if (v instanceof String && ((String) v).matches("/(static|web|api)/.*"))
			return origin + v;
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				m.put((String) e.getKey(), absolute(e.getValue(), origin));
			return m;
		}
		if (v instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object o : (List<?>) v)
				l.add(absolute(o, origin));
			return l;
		}
		return v;
	}

	/** Seed JSON as plain maps, lists, strings and Integers (or Doubles for fractions). */
	private static Object toJava(JsonElement e) {
		if (e.isJsonObject()) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet())
				m.put(k.getKey(), toJava(k.getValue()));
			return m;
		}
		if (e.isJsonArray()) {
			List<Object> l = new ArrayList<>();
			for (JsonElement k : e.getAsJsonArray())
				l.add(toJava(k));
			return l;
		}
		if (e.isJsonNull())
			return null;
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isNumber()) {
			double d = p.getAsDouble();
			return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
		}
		return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}
}
