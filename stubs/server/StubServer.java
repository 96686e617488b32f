// Stand-in for the school's servers the app talks to: the API server (api.school.example, paths
// /api/<path>, form or query parameters in, JSON with int "code" out, 1 = ok, 0 = refused) and the
// content hosts (content.example, content.school.example, paths /content/<file>). One port serves
// both; stubs/hosts maps the host names to this machine. Every reply is built from the plain files
// in stubs/server/data/:
//   config.properties  DES key of packages/get_package, base URL of the content host
//   users.json         auth/login (the me.json keys + a plain password), users/forget_password, users/reset_pass
//   teachers.json      users/get_teacher, by class_nid     answers.json, scores.json   by learnerId
//   news.json, promotions.json   by center_nid            photos.json, audios.json    by class_nid
//   logo.json          auth/get_logo                       courses.properties, courses/  packages/get_package
//   content/           GET /content/<path>; <x>.zip is made on the fly from the folder content/<x>/
//   courses/           GET /content/courses/<file>
// Passwords changed by users/reset_pass live in memory until the server stops.
// The Maven build starts it for the tests; by hand, from the repository's root: java stubs/server/StubServer.java [port]   (default 7081)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubServer {
	static final Path DATA = Paths.get("stubs", "server", "data");
	static final Path CONTENT = DATA.resolve("content");
	static final Path COURSES = DATA.resolve("courses");
	static Properties config = new Properties();
	// learnerId -> md5 hex of the current password; reset_pass changes it (in memory only)
	static Map<String, String> passwords = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7081;
		try (Reader r = Files.newBufferedReader(DATA.resolve("config.properties"), StandardCharsets.UTF_8)) {
			config.load(r);
		}
		for (Object o : (List) readJson("users.json")) {
			Map u = (Map) o;
			passwords.put((String) u.get("learnerId"), md5((String) u.get("password")));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StubServer listening on port " + port + ", data " + DATA.toAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				status = api(ex, path.substring(5));
			} else if (path.startsWith("/content/")) {
				status = content(ex, path.substring(9));
			} else {
				status = send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + ex.getRequestMethod() + " "
				+ ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	// ---- API ----

	static int api(HttpExchange ex, String path) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		switch (path) {
		case "auth/login": {
			Map u = find((List) readJson("users.json"), "email", p.get("email"));
			if (u != null && passwordMatches(u, p.get("password"))) {
				r.put("code", 1);
				for (Object k : u.keySet()) {
					if (!k.equals("password")) {
						r.put((String) k, k.equals("picture") ? url((String) u.get(k)) : u.get(k));
					}
				}
			} else {
				refuse(r, "wrong e-mail or password");
			}
			break;
		}
		case "auth/get_logo": {
			Map logo = (Map) readJson("logo.json");
			Map<String, Object> images = new LinkedHashMap<String, Object>();
			for (Object k : ((Map) logo.get("Images")).keySet()) {
				images.put((String) k, url((String) ((Map) logo.get("Images")).get(k)));
			}
			r.put("code", 1);
			r.put("Images", List.of(images));
			r.put("lastestVersion", logo.get("lastestVersion"));
			break;
		}
		case "users/forget_password":
			if (find((List) readJson("users.json"), "email", p.get("email")) != null) {
				r.put("code", 1);
				r.put("message", "a mail has been sent");
			} else {
				refuse(r, "unknown e-mail");
			}
			break;
		case "users/reset_pass": {
			Map u = find((List) readJson("users.json"), "learnerId", p.get("learnerId"));
			if (u != null && p.get("new_pass") != null && passwordMatches(u, p.get("old_pass"))) {
				passwords.put((String) u.get("learnerId"), p.get("new_pass").toLowerCase());
				r.put("code", 1);
			} else {
				refuse(r, "wrong old password");
			}
			break;
		}
		case "users/get_teacher": {
			Map t = (Map) ((Map) readJson("teachers.json")).get(p.get("class_nid"));
			if (t == null) {
				refuse(r, "unknown class");
				break;
			}
			Map<String, Object> roles = new LinkedHashMap<String, Object>();
			for (Object role : t.keySet()) {
				Map<String, Object> teacher = new LinkedHashMap<String, Object>((Map) t.get(role));
				teacher.put("picture", url((String) teacher.get("picture")));
				roles.put((String) role, List.of(teacher));
			}
			r.put("code", 1);
			r.put("Teacher", List.of(roles));
			break;
		}
		case "answers/get_answer":
		case "scores/get_score": {
			boolean answers = path.startsWith("answers");
			Map<String, Object> byLearner = (Map) readJson(answers ? "answers.json" : "scores.json");
			Map mine = (Map) byLearner.get(p.get("learnerId"));
			if (mine == null) {
				refuse(r, "unknown learner");
				break;
			}
			Map<String, Object> items = new LinkedHashMap<String, Object>();
			for (Object k : mine.keySet()) {
				items.put((String) k, List.of(answers ? mine.get(k) : Map.of("grade", mine.get(k))));
			}
			r.put("code", 1);
			r.put(answers ? "Answer" : "Score", List.of(items));
			break;
		}
		case "news/get_news":
		case "news/get_promotion": {
			boolean news = path.equals("news/get_news");
			List all = (List) ((Map) readJson(news ? "news.json" : "promotions.json")).get(p.get("center_nid"));
			if (all == null) {
				refuse(r, "unknown center");
				break;
			}
			int from = pageStart(p, 10);
			List page = page(all, p, 10);
			r.put("code", 1);
			r.put("TotalRecord", all.size());
			if (news) {
				r.put("News", page);
			} else {
				// promotions come keyed by a sort key (the app orders them by key)
				Map<String, Object> keyed = new LinkedHashMap<String, Object>();
				for (int i = 0; i < page.size(); i++) {
					keyed.put(String.format("P%04d", from + i + 1), List.of(page.get(i)));
				}
				r.put("Promotion", List.of(keyed));
			}
			break;
		}
		case "medias/get_photo":
		case "medias/get_audio": {
			boolean photo = path.equals("medias/get_photo");
			List all = (List) ((Map) readJson(photo ? "photos.json" : "audios.json")).get(p.get("class_nid"));
			if (all == null) {
				refuse(r, "unknown class");
				break;
			}
			List<Object> items = new ArrayList<Object>();
			for (Object o : page(all, p, 30)) {
				Map m = (Map) o;
				items.add(photo ? Map.of("thumb", url((String) m.get("file")), "title", m.get("title"))
						: Map.of("title", m.get("title"), "path", url((String) m.get("file"))));
			}
			r.put("code", 1);
			r.put("TotalRecord", all.size());
			r.put(photo ? "Photo" : "Audio", items);
			break;
		}
		case "packages/get_package": {
			Properties dates = new Properties();
			try (Reader rd = Files.newBufferedReader(DATA.resolve("courses.properties"), StandardCharsets.UTF_8)) {
				dates.load(rd);
			}
			Map<String, Object> files = new LinkedHashMap<String, Object>();
			try (Stream<Path> s = Files.list(COURSES)) {
				for (Path f : s.sorted().collect(Collectors.toList())) {
					String name = f.getFileName().toString();
					String updated = dates.getProperty(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date(Files.getLastModifiedTime(f).toMillis())));
					files.put(name.replaceFirst("\\.[^.]*$", ""),
							List.of(Map.of("file_name", name, "updated", updated, "path", url("courses/" + name))));
				}
			}
			r.put("stateCode", 0);
			r.put("Package", List.of(files));
			if ("5".equals(p.get("encrypt"))) {
				byte[] plain = toJson(r).getBytes(StandardCharsets.UTF_8);
				String body = Base64.getEncoder().encodeToString(des(plain));
				return send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
			}
			break;
		}
		default:
			return send(ex, 404, "application/json; charset=utf-8",
					"{\"code\":0,\"message\":\"unknown path\"}".getBytes(StandardCharsets.UTF_8));
		}
		return send(ex, 200, "application/json; charset=utf-8", toJson(r).getBytes(StandardCharsets.UTF_8));
	}

	static void refuse(Map<String, Object> r, String message) {
		r.put("code", 0);
		r.put("message", message);
	}

	static boolean passwordMatches(Map user, String md5) {
		return md5 != null && md5.equalsIgnoreCase(passwords.get(user.get("learnerId")));
	}

	static Map find(List list, String key, String value) {
		for (Object o : list) {
			if (value != null && value.equalsIgnoreCase(String.valueOf(((Map) o).get(key)))) {
				return (Map) o;
			}
		}
		return null;
	}

	static int pageStart(Map<String, String> p, int defSize) {
		int no = p.get("pageNo") == null ? 1 : Integer.parseInt(p.get("pageNo"));
		int size = p.get("pageSize") == null ? defSize : Integer.parseInt(p.get("pageSize"));
		return Math.max(0, (no - 1) * size);
	}

	static List page(List all, Map<String, String> p, int defSize) {
		int size = p.get("pageSize") == null ? defSize : Integer.parseInt(p.get("pageSize"));
		int from = Math.min(all.size(), pageStart(p, defSize));
		return all.subList(from, Math.min(all.size(), from + size));
	}

	// a path relative to the content root -> its URL on the content host
	static String url(String file) {
		return file == null || file.startsWith("http") ? file : config.getProperty("content_url") + file;
	}

	static byte[] des(byte[] data) throws Exception {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		DESKeySpec dks = new DESKeySpec(config.getProperty("des_key").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generateSecret(dks));
		return cipher.doFinal(data);
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	// ---- content ----

	static int content(HttpExchange ex, String rel) throws IOException {
		Path root = rel.startsWith("courses/") ? COURSES : CONTENT;
		if (rel.startsWith("courses/")) {
			rel = rel.substring(8);
		}
		Path f = root.resolve(rel).normalize();
		if (!f.startsWith(root) || rel.isEmpty()) {
			return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		if (Files.isRegularFile(f)) {
			return send(ex, 200, type(rel), Files.readAllBytes(f));
		}
		Path folder = Paths.get(f.toString().replaceFirst("\\.zip$", ""));
		if (rel.endsWith(".zip") && Files.isDirectory(folder)) {
			return send(ex, 200, "application/zip", zip(folder));
		}
		return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	// the folder's files, paths relative to the folder, in name order
	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos); Stream<Path> s = Files.walk(folder)) {
			for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				zos.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
				zos.write(Files.readAllBytes(f));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	static String type(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".pdf")) return "application/pdf";
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		if (n.endsWith(".zip")) return "application/zip";
		if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}

	static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
		return status;
	}

	// ---- JSON (the data files and the replies) ----

	static Object readJson(String file) throws IOException {
		return new JsonReader(Files.readString(DATA.resolve(file), StandardCharsets.UTF_8)).value();
	}

	static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		writeJson(o, sb);
		return sb.toString();
	}

	static void writeJson(Object o, StringBuilder sb) {
		if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Object e : ((Map) o).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				writeJson(String.valueOf(((Map.Entry) e).getKey()), sb);
				sb.append(':');
				writeJson(((Map.Entry) e).getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (int i = 0; i < ((List) o).size(); i++) {
				if (i > 0) sb.append(',');
				writeJson(((List) o).get(i), sb);
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(o); // numbers, booleans, null
		}
	}

	static class JsonReader {
		final String s;
		int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					skip();
					String k = string();
					skip();
					i++; // ':'
					m.put(k, value());
					skip();
					if (s.charAt(i++) == '}') return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					skip();
					if (s.charAt(i++) == ']') return l;
				}
			}
			if (c == '"') return string();
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(start, i);
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			if (w.equals("null")) return null;
			return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
		}

		String string() {
			StringBuilder sb = new StringBuilder();
			i++; // opening quote
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') return sb.toString();
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
