package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the reader's content server, which can't be had here. It serves, on 127.0.0.1,
 * only what the app asks of the real one, and computes every answer from the sample books in
 * stubs/books (one file a book) and the app keys in stubs/apps.properties. It knows no user: every
 * fee chapter is answered "unpaid", and a request that carries a session token is asked to sign in
 * again (status 1024). Run it alone with: java stubs/java/standin/StandInServer.java [port]
 * (with Gson on the class path), or let a test or the start call shared().
 */
public class StandInServer {

	public static final String INTERFACE = "/interface/";

	/** A sample book: "name=", "feeChapterIndex=" (0: all free), "bookSource=", "chapter=name|text", "audio=name|url". */
	public static class Book {
		public final String id;
		public String name;
		public int feeChapterIndex;
		public int bookSource;
		public final List<String[]> chapters = new ArrayList<>();
		public final List<String[]> audios = new ArrayList<>();

		Book(String id) {
			this.id = id;
		}

		public boolean isFree(int index) {
			return feeChapterIndex <= 0 || index < feeChapterIndex;
		}

		/** Chapter text of a 1-based index. */
		public String text(int index) {
			return chapters.get(index - 1)[1];
		}
	}

	private static StandInServer shared;

	private final HttpServer server;
	private final Map<String, Book> books = new TreeMap<>();
	private final Properties appKeys = new Properties();
	private final String secret = UUID.randomUUID().toString();

	/** The headers of the last request, as the server saw them. */
	public volatile com.sun.net.httpserver.Headers lastHeaders;

	public StandInServer(File dir, int port) throws IOException {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".book"));
		for (File file : files) {
			Book book = new Book(file.getName().replace(".book", ""));
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] kv = line.split("=", 2);
				switch (kv[0]) {
					case "name": book.name = kv[1]; break;
					case "feeChapterIndex": book.feeChapterIndex = Integer.parseInt(kv[1]); break;
					case "bookSource": book.bookSource = Integer.parseInt(kv[1]); break;
					case "chapter": book.chapters.add(kv[1].split("\\|", 2)); break;
					case "audio": book.audios.add(kv[1].split("\\|", 2)); break;
					default: break;
				}
			}
			books.put(book.id, book);
		}
		try (InputStream in = Files.newInputStream(new File(dir.getParentFile(), "apps.properties").toPath())) {
			appKeys.load(in);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** One server for the whole run, on a free port, reading stubs/books. */
	public static synchronized StandInServer shared() throws IOException {
		if (shared == null) {
			shared = new StandInServer(new File("stubs/books"), 0);
		}
		return shared;
	}

	/** The interface address the app is pointed at (VersionInfo.setSeverAddress). */
	public String interfaceAddress() {
		return "http://localhost:" + server.getAddress().getPort() + INTERFACE;
	}

	public Book book(String id) {
		return books.get(id);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(new File("stubs/books"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in server at " + s.interfaceAddress());
	}

	private void handle(HttpExchange ex) throws IOException {
		lastHeaders = ex.getRequestHeaders();
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals("/")) {
				send(ex, 200, "text/plain", "stand-in content server; books: " + books.keySet(), null);
			} else if (path.equals("/chapterText")) {
				chapterText(ex);
			} else if (path.startsWith(INTERFACE)) {
				String name = path.substring(INTERFACE.length());
				if ("POST".equals(ex.getRequestMethod())) {
					q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				}
				Object answer = ex.getRequestHeaders().containsKey("Token") ? refuse("1024", "登录已过期，请重新登录") : answer(ex, name, q);
				if (answer == null) {
					send(ex, 404, "text/plain", "no such interface", null);
				} else {
					send(ex, 200, "application/json", new Gson().toJson(answer), null);
				}
			} else {
				send(ex, 404, "text/plain", "not found", null);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e), null);
		}
	}

	private Object answer(HttpExchange ex, String name, Map<String, String> q) {
		if (name.equals("serverTime")) {
			return ok("time", System.currentTimeMillis());
		}
		Book book = books.get(q.get("contentid"));
		if (book == null) {
			return refuse("2001", "书籍不存在");
		}
		switch (name) {
			case "catalog": {
				Map<String, Object> answer = ok("contentId", book.id);
				answer.put("lists", chapterList(book, 1, "chapterIndex"));
				return answer;
			}
			case "miguCatalog": {
				Map<String, Object> answer = ok("bookId", book.id);
				answer.put("chapterList", chapterList(book, intParam(q, "chapterindex", 1), "chapterSort"));
				return answer;
			}
			case "audioChapters": {
				List<Map<String, Object>> list = new ArrayList<>();
				for (int i = 0; i < book.audios.size(); i++) {
					list.add(map("index", i + 1, "name", book.audios.get(i)[0], "url", book.audios.get(i)[1]));
				}
				Map<String, Object> answer = ok("bookId", book.id);
				answer.put("audioList", list);
				return answer;
			}
			case "catalogCounts": {
				Map<String, Object> answer = ok("audioCount", book.audios.size());
				answer.put("chapterCount", book.chapters.size());
				return answer;
			}
			case "chapterContent":
				return chapterContent(book, q);
			case "downloadChapterInfo":
				return chapterInfo(ex, book, q);
			default:
				return null;
		}
	}

	/** A signed POST: the sign is checked the way the app makes it, then the chapter if it is free. */
	private Object chapterContent(Book book, Map<String, String> q) {
		Map<String, String> signed = new TreeMap<>();
		for (String key : new String[] {"appid", "nonce", "signtype", "timestamp"}) {
			signed.put(key, q.getOrDefault(key, ""));
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
		}
		String key = appKeys.getProperty(q.getOrDefault("appid", ""));
		if (key == null || !md5(sb + "appkey=" + key).equalsIgnoreCase(q.getOrDefault("sign", ""))) {
			return refuse("4001", "签名错误");
		}
		int index = intParam(q, "chapterindex", 0);
		if (index < 1 || index > book.chapters.size()) {
			return refuse("2002", "章节不存在");
		}
		if (!book.isFree(index)) {
			return refuse("3001", "章节未购买");
		}
		Map<String, Object> answer = ok("contentId", book.id);
		answer.put("chapterIndex", index);
		answer.put("chapterName", book.chapters.get(index - 1)[0]);
		answer.put("content", book.text(index));
		return answer;
	}

	/** One page of the free chapters from startchapterindex to endchapterindex (or the last). */
	private Object chapterInfo(HttpExchange ex, Book book, Map<String, String> q) {
		int end = intParam(q, "endchapterindex", 0);
		end = end == 0 ? book.chapters.size() : Math.min(end, book.chapters.size());
		List<Integer> free = new ArrayList<>();
		for (int i = Math.max(1, intParam(q, "startchapterindex", 1)); i <= end; i++) {
			if (book.isFree(i)) {
				free.add(i);
			}
		}
		if (free.isEmpty()) {
			return refuse("3002", "没有可下载的章节");
		}
		int pageSize = intParam(q, "pagesize", 50);
		int from = (intParam(q, "pageindex", 1) - 1) * pageSize;
		List<Map<String, Object>> list = new ArrayList<>();
		String timeStamp = String.valueOf(System.currentTimeMillis());
		for (int i = from; i < Math.min(free.size(), from + pageSize); i++) {
			int index = free.get(i);
			String url = book.id + "/" + index;
			list.add(map("chapterIndex", index, "chapterName", book.chapters.get(index - 1)[0], "sign", md5(url + timeStamp + secret),
					"chapterUrl", url, "timeStamp", timeStamp));
		}
		Map<String, Object> answer = ok("totalSize", free.size());
		answer.put("downloadUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/chapterText");
		answer.put("lists", list);
		return answer;
	}

	/** The text of the chapter named by the chapterurl header, with its md5 header. */
	private void chapterText(HttpExchange ex) throws IOException {
		String url = String.valueOf(ex.getRequestHeaders().getFirst("chapterurl"));
		if (!md5(url + ex.getRequestHeaders().getFirst("timestamp") + secret).equalsIgnoreCase(String.valueOf(ex.getRequestHeaders().getFirst("sign")))) {
			send(ex, 403, "text/plain", "bad sign", null);
			return;
		}
		String[] parts = url.split("/");
		String text = books.get(parts[0]).text(Integer.parseInt(parts[1]));
		send(ex, 200, "text/plain", text, md5(text));
	}

	private static Map<String, Object> ok(String key, Object value) {
		return map("status", "1000", key, value);
	}

	private static Map<String, Object> refuse(String status, String message) {
		return map("status", status, "message", message);
	}

	private static List<Map<String, Object>> chapterList(Book book, int from, String indexKey) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = Math.max(1, from); i <= book.chapters.size(); i++) {
			list.add(map(indexKey, i, "chapterName", book.chapters.get(i - 1)[0]));
		}
		return list;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static int intParam(Map<String, String> q, String key, int def) {
		String v = q.get(key);
		return v == null || v.isEmpty() ? def : Integer.parseInt(v);
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new TreeMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return m;
	}

	/** Upper-case hex MD5 of the UTF-8 bytes. */
	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body, String md5) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		if (md5 != null) {
			ex.getResponseHeaders().set("md5", md5);
		}
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
