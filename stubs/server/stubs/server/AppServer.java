// Stand-in for the app's HTTP server (APPSERVICE_BASE_URL and the two URL string resources):
// a small JDK HttpServer over its own in-memory data, written from the app's callers.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app server on http://127.0.0.1:18080/ (paths as assets/properties/production.properties
 * names them). POST bodies are form-encoded (multipart for the portrait); "values" below are the
 * strings packed by AuthCodeUtil into the field "data" (R.string.params_keys): Base64 of the
 * URL-encoded values joined with "&". Every reply is text (UTF-8).
 * <pre>
 * POST version/check      (type "android"|"firmware", version, lang "0"|"1") -> "1" when no newer
 *                         release of that type, else VersionInfo JSON
 *                         {version, update, content, url, size (MB), forced}; url is relative to apk/
 * GET  apk/NAME           the release file, with Content-Length
 * POST flight/get         (id) -> {"distance":"..","seconds":"..","height":".."} (strings, 0 when unknown)
 * POST flight/set         (distance, seconds, height) plus the plain field "id" -> "1"; adds to the totals
 * POST user/search        (keyword, myId) -> [{"id","nick","location","ico"}] users whose name, id or
 *                         nick holds the keyword, without myId; [] when none
 * POST user/chatpw        (userName, password) -> {"id": chat id, "password": chat password} (UserBean),
 *                         "0" no such user, "-1" wrong password
 * POST user/validate      (userName, "2", "1") -> "1" SMS code sent (see smsCode), "0" no such user,
 *                         "-1" asked again within a minute      [string user_validate_url_post]
 * POST user/findpw        (userName, newPassword, smsCode) -> "1" password changed, "0" no such user,
 *                         "-1" wrong code, "-2" no code sent    [string find_pw_url_post]
 * POST user/profile       (id) -> ProfileBean JSON {id, nick, sex, location, last_location, last_time, ico},
 *                         "0" no such id
 * POST user/profile/update (id, ProfileBean JSON with nick, sex, location) -> "1", "0" no such id
 * POST user/portrait      multipart: "data" = (id) (or a plain "id" field) and one file part -> the
 *                         portrait's name NAME (also the user's ico), served at GET portrait/NAME
 * POST crash              (mobileInfo, stackTrace) -> "1"; kept in crashReports()
 * GET  any other path     a file put with putFile (config, gps/data and speech.apk once a test puts
 *                         them), else 404
 * </pre>
 * Tests: start(port), seed with addUser/setRelease/putFile, look with lastValues, crashReports,
 * lastUpload, totals, smsCode, user; stop().
 */
public class AppServer {

	public static final int DEFAULT_PORT = 18080;

	/** One account: app login, chat credentials, profile, flight totals. */
	public static class User {
		public String name;
		public String password;
		public String chatId;
		public String chatPassword;
		public String nick;
		public int sex;
		public String location;
		public String last_location;
		public String last_time;
		public String ico;
		public long distance;
		public long seconds;
		public long height;
		String smsCode;
		long smsTime;
	}

	private static class Release {
		float code;
		String version;
		String update;
		String content;
		String url;
		float size;
		int forced;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Gson gson = new Gson();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, long[]> totals = new HashMap<String, long[]>();
	private final Map<String, Release> releases = new HashMap<String, Release>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String[]> lastValues = new HashMap<String, String[]>();
	private final List<String[]> crashReports = new ArrayList<String[]>();
	private byte[] lastUpload;
	private int nextChatId = 10001;
	private int nextSmsCode = 123456;

	private AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AppServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on 127.0.0.1:port, waiting up to 30 s for the port to be free. */
	public static AppServer start(int port) {
		for (int i = 0;; i++) {
			try {
				return new AppServer(port);
			} catch (IOException e) {
				if (i == 300) {
					throw new IllegalStateException("app server: port " + port, e);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Standalone: java stubs.server.AppServer [port]; one account "pilot"/"123456" (chat id 10001). */
	public static void main(String[] args) {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		s.addUser("pilot", "123456", "10001", "123456");
		System.out.println("app server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
	}

	// ------------------------------------------------------------------ seeding and looking

	/** Adds an account (nick = name); a null chatId takes the next free number. */
	public synchronized User addUser(String name, String password, String chatId, String chatPassword) {
		User user = new User();
		user.name = name;
		user.password = password;
		user.chatId = chatId != null ? chatId : String.valueOf(nextChatId++);
		user.chatPassword = chatPassword;
		user.nick = name;
		users.put(name, user);
		return user;
	}

	public synchronized User user(String nameOrChatId) {
		User user = users.get(nameOrChatId);
		return user != null ? user : byId(nameOrChatId);
	}

	/** A newer release of type "android" or "firmware"; apk is served at apk/ + its url. */
	public synchronized void setRelease(String type, float code, String version, String update, String content,
			int forced, byte[] apk) {
		Release r = new Release();
		r.code = code;
		r.version = version;
		r.update = update;
		r.content = content;
		r.forced = forced;
		r.url = type + "-" + version + ".apk";
		r.size = apk.length / (1024f * 1024f);
		releases.put(type, r);
		putFile("apk/" + r.url, apk);
	}

	/** Serves data at GET path (no leading "/"). */
	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	/** The decoded values of the last request to path (e.g. "flight/set"), the plain "id" field last; or null. */
	public synchronized String[] lastValues(String path) {
		return lastValues.get(path);
	}

	/** Each crash report as {mobileInfo, stackTrace}. */
	public synchronized List<String[]> crashReports() {
		return new ArrayList<String[]>(crashReports);
	}

	/** The bytes of the last portrait uploaded. */
	public synchronized byte[] lastUpload() {
		return lastUpload;
	}

	/** {distance, seconds, height} for an id. */
	public synchronized long[] totals(String id) {
		long[] t = totals.get(id);
		return t == null ? new long[3] : t.clone();
	}

	public synchronized void setTotals(String id, long distance, long seconds, long height) {
		totals.put(id, new long[] { distance, seconds, height });
	}

	/** The SMS code last sent to a user, or null. */
	public synchronized String smsCode(String name) {
		User user = users.get(name);
		return user == null ? null : user.smsCode;
	}

	// ------------------------------------------------------------------ requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			if ("GET".equals(ex.getRequestMethod())) {
				byte[] data;
				synchronized (this) {
					data = files.get(path);
				}
				if (data == null) {
					reply(ex, 404, "not found");
				} else {
					send(ex, 200, data, "application/octet-stream");
				}
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> fields = new HashMap<String, String>();
			byte[] file = null;
			if (type != null && type.startsWith("multipart/form-data")) {
				file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), fields);
			}
			List<String> values = decode(fields.get("data"));
			if (fields.containsKey("id")) {
				values.add(fields.get("id"));
			}
			String[] v = values.toArray(new String[0]);
			synchronized (this) {
				lastValues.put(path, v);
				reply(ex, 200, answer(path, v, file));
			}
		} catch (RuntimeException e) {
			reply(ex, 500, String.valueOf(e));
		}
	}

	private String answer(String path, String[] v, byte[] file) {
		switch (path) {
		case "version/check":
			return versionCheck(v[0], v[1]);
		case "flight/get": {
			long[] t = totals(v[0]);
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("distance", String.valueOf(t[0]));
			map.put("seconds", String.valueOf(t[1]));
			map.put("height", String.valueOf(t[2]));
			return gson.toJson(map);
		}
		case "flight/set": {
			long[] t = totals(v[3]);
			for (int i = 0; i < 3; i++) {
				t[i] += Long.parseLong(v[i].trim());
			}
			totals.put(v[3], t);
			return "1";
		}
		case "user/search": {
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			String key = v[0].toLowerCase();
			for (User u : users.values()) {
				boolean match = u.name.toLowerCase().contains(key) || u.chatId.contains(key)
						|| (u.nick != null && u.nick.toLowerCase().contains(key));
				if (match && !(v.length > 1 && u.chatId.equals(v[1]))) {
					Map<String, String> f = new LinkedHashMap<String, String>();
					f.put("id", u.chatId);
					f.put("nick", u.nick);
					f.put("location", u.location);
					f.put("ico", u.ico);
					found.add(f);
				}
			}
			return gson.toJson(found);
		}
		case "user/chatpw": {
			User u = users.get(v[0]);
			if (u == null) {
				return "0";
			}
			if (!u.password.equals(v[1])) {
				return "-1";
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", u.chatId);
			o.addProperty("password", u.chatPassword);
			return o.toString();
		}
		case "user/validate": {
			User u = users.get(v[0]);
			if (u == null) {
				return "0";
			}
			long now = System.currentTimeMillis();
			if (u.smsCode != null && now - u.smsTime < 60000) {
				return "-1";
			}
			u.smsCode = String.valueOf(nextSmsCode++);
			u.smsTime = now;
			return "1";
		}
		case "user/findpw": {
			User u = users.get(v[0]);
			if (u == null) {
				return "0";
			}
			if (u.smsCode == null) {
				return "-2";
			}
			if (!u.smsCode.equals(v[2])) {
				return "-1";
			}
			u.password = v[1];
			u.smsCode = null;
			return "1";
		}
		case "user/profile": {
			User u = byId(v[0]);
			if (u == null) {
				return "0";
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", u.chatId);
			o.addProperty("nick", u.nick);
			o.addProperty("sex", u.sex);
			o.addProperty("location", u.location);
			o.addProperty("last_location", u.last_location);
			o.addProperty("last_time", u.last_time);
			o.addProperty("ico", u.ico);
			return o.toString();
		}
		case "user/profile/update": {
			User u = byId(v[0]);
			if (u == null) {
				return "0";
			}
			JsonObject o = gson.fromJson(v[1], JsonObject.class);
			if (o.has("nick")) {
				u.nick = o.get("nick").getAsString();
			}
			if (o.has("sex")) {
				u.sex = o.get("sex").getAsInt();
			}
			if (o.has("location")) {
				u.location = o.get("location").getAsString();
			}
			return "1";
		}
		case "user/portrait": {
			User u = byId(v[0]);
			if (u == null || file == null) {
				return "0";
			}
			u.ico = u.chatId + "_" + System.currentTimeMillis() + ".jpg";
			lastUpload = file;
			files.put("portrait/" + u.ico, file);
			return u.ico;
		}
		case "crash":
			crashReports.add(v);
			return "1";
		default:
			return "0";
		}
	}

	private String versionCheck(String type, String version) {
		Release r = releases.get(type);
		float current;
		try {
			current = Float.parseFloat(version);
		} catch (NumberFormatException e) {
			current = 0;
		}
		if (r == null || r.code <= current) {
			return "1";
		}
		JsonObject o = new JsonObject();
		o.addProperty("version", r.version);
		o.addProperty("update", r.update);
		o.addProperty("content", r.content);
		o.addProperty("url", r.url);
		o.addProperty("size", r.size);
		o.addProperty("forced", r.forced);
		return o.toString();
	}

	private User byId(String chatId) {
		for (User u : users.values()) {
			if (u.chatId.equals(chatId)) {
				return u;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ wire

	/** The values AuthCodeUtil packed: Base64, then URL-encoded values joined with "&". */
	static List<String> decode(String data) {
		List<String> values = new ArrayList<String>();
		if (data == null) {
			return values;
		}
		String joined = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
		for (String part : joined.split("&", -1)) {
			values.add(urlDecode(part));
		}
		return values;
	}

	private static void parseForm(String body, Map<String, String> fields) {
		if (body.isEmpty()) {
			return;
		}
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				fields.put(urlDecode(pair), "");
			} else {
				fields.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
			}
		}
	}

	/** Puts the text parts into fields and returns the (last) file part's bytes. */
	private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2; // after the CRLF
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String head = new String(body, partStart, headEnd - partStart, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int dataEnd = next - 2; // CRLF before the delimiter
			byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
			int n = head.indexOf("name=\"");
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			if (head.contains("filename=")) {
				file = data;
			} else {
				fields.put(name, new String(data, StandardCharsets.UTF_8));
			}
			start = next;
		}
		return file;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
