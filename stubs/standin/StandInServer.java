/*
 * Stand-in for the servers the app talks to: the app's PHP API (<host>/app_nnxy/api/*.php) with its
 * static files, and the school's educational web system (GBK pages). NOT the real servers: a small
 * HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) for tests and the start command, holding
 * its data in memory, seeded from the class path resource /standin/seed.txt. What one call stores,
 * the next call reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

	/****** 应用比对的词 (res/values/strings.xml 的 normal_success, normal_error, normal_check, sentence_password_modify_success, normal_news) ******/
	public static final String NORMAL_SUCCESS = "成功", NORMAL_ERROR = "错误", NORMAL_CHECK = "密码错误",
			PASSWORD_MODIFIED = "密码修改成功", NORMAL_NEWS = "news", SHOW = "可视";
	private static final String API_COOKIE = "PHPSESSID", SCHOOL_COOKIE = "ASPSESSIONIDNNXY";
	private static final Charset UTF8 = Charset.forName("UTF-8"), GBK = Charset.forName("GBK"), LATIN1 = Charset.forName("ISO-8859-1");
	private static final String[] DAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
	private static final String[] PERIODS = {"第1-2节", "第3-4节", "第5-6节", "第7-8节", "第9-10节"};

	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
	private final Map<String, Integer> nextId = new HashMap<>();
	private final Map<String, String> apiSessions = new HashMap<>(), schoolSessions = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>(); // 路径 -> 内容 (图片, APK)
	private final Map<String, Integer> requests = new HashMap<>(); // "file/submit" -> 收到的 API 请求数 (故障时也计)
	private String systemText = "V4.0:1", latestVersion = "V4.0";
	private boolean down; // 服务器故障: 每个请求答 503
	private String loggedIn; // 本次请求登录的用户 (设置 cookie)
	private HttpServer http;
	private ExecutorService executor;

	/****** 公开接口 ******/

	public static StandInServer start(int port) {
		try {
			StandInServer s = new StandInServer();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "standin-http");
					t.setDaemon(true);
					return t;
				}
			});
			s.http.setExecutor(s.executor);
			s.http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					s.serve(ex);
				}
			});
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "127.0.0.1:port", the value for the nnxy.host system property */
	public String host() {
		return "127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** /public/system_nnxy.txt ("V4.0:1" lets the app run; "V4.0:0" closes it) */
	public synchronized void setSystemText(String text) {
		systemText = text;
	}

	/** While down, every request answers 503 (a server that is down) */
	public synchronized void setDown(boolean down) {
		this.down = down;
	}

	/** How many API requests "file/submit" (e.g. "message/message_read_list") have arrived, down or not */
	public synchronized int requests(String action) {
		Integer n = requests.get(action);
		return n == null ? 0 : n;
	}

	/** system_read_list's version ("V4.0" is the app's own; another one offers an update) */
	public synchronized void setLatestVersion(String version) {
		latestVersion = version;
	}

	/** A copy of a table's rows (student, course, lesson, news, phone, post, release, page, account, friend, message, comment, love, opinion, shake, log, head) */
	public synchronized List<Map<String, String>> rows(String table) {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> row : table(table)) {
			copy.add(new LinkedHashMap<>(row));
		}
		return copy;
	}

	/** Sets field to value in the rows of table whose whereField equals whereValue (e.g. an opinion's reply); answers the count */
	public synchronized int set(String table, String whereField, String whereValue, String field, String value) {
		int n = 0;
		for (Map<String, String> row : table(table)) {
			if (whereValue.equals(row.get(whereField))) {
				row.put(field, value);
				n++;
			}
		}
		return n;
	}

	/** The API call `file`.php as the user uid (null: no session) would make it, e.g. call("20150101002", "friend", "submit", "friend_add", "uid", "20150101001") */
	public synchronized String call(String uid, String file, String... fieldsAndValues) {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
			p.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return api(uid, file, p, new HashMap<String, byte[]>());
	}

	/****** 数据 ******/

	private StandInServer() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("/standin/seed.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
		String line, table = null;
		String[] columns = null;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("@")) {
				String[] parts = line.substring(1).split(" ", 2);
				table = parts[0];
				columns = parts[1].split("\\|");
				continue;
			}
			String[] values = line.split("\\|", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < values.length ? values[i] : "");
			}
			insert(table, row);
		}
		reader.close();
		files.put("/images/head.png", png(new Color(0x9E9E9E)));
		files.put("/images/news.png", png(new Color(0x3F51B5)));
		byte[] apk = new byte[256 * 1024];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		files.put("/download/nnxy.apk", apk);
		files.put("/download/nnxy_mirror.apk", apk);
	}

	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private List<Map<String, String>> table(String name) {
		List<Map<String, String>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<>();
			tables.put(name, t);
		}
		return t;
	}

	private Map<String, String> insert(String table, Map<String, String> row) {
		Integer id = nextId.containsKey(table) ? nextId.get(table) : 1;
		nextId.put(table, id + 1);
		Map<String, String> r = new LinkedHashMap<>();
		r.put("id", id + "");
		r.putAll(row);
		table(table).add(r);
		return r;
	}

	private Map<String, String> insert(String table, String... kv) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			row.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return insert(table, row);
	}

	private Map<String, String> find(String table, String field, String value) {
		for (Map<String, String> row : table(table)) {
			if (row.get(field).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private List<Map<String, String>> where(String table, String field, String value) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> row : table(table)) {
			if (row.get(field).equals(value)) {
				list.add(row);
			}
		}
		return list;
	}

	private boolean remove(String table, String id, String owner) {
		Iterator<Map<String, String>> it = table(table).iterator();
		while (it.hasNext()) {
			Map<String, String> row = it.next();
			if (row.get("id").equals(id) && row.get("uid").equals(owner)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	private String url(String path) {
		return path.startsWith("/") ? "http://" + host() + path : path;
	}

	/** 一行: <h1>v1</h1><h2>v2</h2>... */
	private static String row(String... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append("<h").append(i + 1).append('>').append(escape(values[i])).append("</h").append(i + 1).append('>');
		}
		return sb.append('\n').toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** 分页: start, number; 超出末尾时为空 */
	private static String page(List<String> rows, Map<String, String> p) {
		int start = number(p.get("start"), 0), count = number(p.get("number"), rows.size());
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(start, 0); i < rows.size() && i < start + count; i++) {
			sb.append(rows.get(i));
		}
		return sb.toString();
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String v(Map<String, String> p, String key) {
		String s = p.get(key);
		return s == null ? "" : s;
	}

	/****** HTTP ******/

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean school = path.startsWith("/school/");
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> upload = new HashMap<>();
			readForm(ex, school ? GBK : UTF8, p, upload);
			Map<String, String> cookies = cookies(ex);
			synchronized (this) {
				loggedIn = null;
				if (path.startsWith("/app_nnxy/api/") && path.endsWith(".php")) {
					String action = path.substring("/app_nnxy/api/".length(), path.length() - 4) + "/" + v(p, "submit");
					requests.put(action, requests(action) + 1);
				}
				if (down) {
					send(ex, 503, "text/plain; charset=UTF-8", new byte[0]);
				} else if (path.startsWith("/app_nnxy/api/") && path.endsWith(".php")) {
					String file = path.substring("/app_nnxy/api/".length(), path.length() - 4);
					String answer = api(apiSessions.get(cookies.get(API_COOKIE)), file, p, upload);
					if (loggedIn != null) {
						String token = UUID.randomUUID().toString().replace("-", "");
						apiSessions.put(token, loggedIn);
						ex.getResponseHeaders().add("Set-Cookie", API_COOKIE + "=" + token + "; Path=/");
					}
					send(ex, 200, "text/html; charset=UTF-8", answer.getBytes(UTF8));
				} else if (school) {
					String answer = school(path, ex.getRequestMethod(), schoolSessions.get(cookies.get(SCHOOL_COOKIE)), p);
					if (loggedIn != null) {
						String token = UUID.randomUUID().toString().replace("-", "");
						schoolSessions.put(token, loggedIn);
						ex.getResponseHeaders().add("Set-Cookie", SCHOOL_COOKIE + "=" + token + "; Path=/");
					}
					send(ex, 200, "text/html; charset=GBK", answer.getBytes(GBK));
				} else if (path.equals("/public/system_nnxy.txt")) {
					send(ex, 200, "text/plain; charset=UTF-8", systemText.getBytes(UTF8));
				} else if (find("page", "path", path) != null) {
					send(ex, 200, "text/html; charset=UTF-8", find("page", "path", path).get("html").getBytes(UTF8));
				} else if (files.containsKey(path)) {
					send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive"
							: path.endsWith(".jpg") ? "image/jpeg" : "image/png", files.get(path));
				} else {
					send(ex, 404, "text/plain; charset=UTF-8", "404 Not Found".getBytes(UTF8));
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> map = new HashMap<>();
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String pair : header.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
		return map;
	}

	/** 表单: 查询串, application/x-www-form-urlencoded 或 multipart/form-data */
	private static void readForm(HttpExchange ex, Charset fallback, Map<String, String> p, Map<String, byte[]> upload) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Charset cs = fallback;
		Matcher m = type == null ? null : Pattern.compile("charset=\"?([\\w-]+)").matcher(type);
		if (m != null && m.find() && Charset.isSupported(m.group(1))) {
			cs = Charset.forName(m.group(1));
		}
		if (ex.getRequestURI().getRawQuery() != null) {
			urlEncoded(ex.getRequestURI().getRawQuery(), cs, p);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0; ) {
			buffer.write(chunk, 0, n);
		}
		byte[] body = buffer.toByteArray();
		Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type != null && type.startsWith("multipart/form-data") && b.find()) {
			multipart(body, b.group(1), cs, p, upload);
		} else if (body.length > 0) {
			urlEncoded(new String(body, cs), cs, p);
		}
	}

	private static void urlEncoded(String s, Charset cs, Map<String, String> p) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs.name()),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs.name()));
			} catch (Exception e) {
				p.put(pair, "");
			}
		}
	}

	private static void multipart(byte[] body, String boundary, Charset cs, Map<String, String> p, Map<String, byte[]> upload) {
		byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
		int i = indexOf(body, delimiter, 0);
		while (i >= 0 && i + delimiter.length + 1 < body.length && body[i + delimiter.length] != '-') {
			int headStart = i + delimiter.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), headStart);
			int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
			if (next < 0) {
				break;
			}
			String head = new String(body, headStart, headEnd - headStart, cs);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attribute(head, "name"), fileName = attribute(head, "filename");
			if (name != null && fileName != null) {
				upload.put(name, content);
				p.put(name, fileName);
			} else if (name != null) {
				p.put(name, new String(content, cs));
			}
			i = next;
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/****** 应用的 API ******/

	private String api(String me, String file, Map<String, String> p, Map<String, byte[]> upload) {
		String action = file + "/" + v(p, "submit");
		Map<String, String> user = me == null ? null : find("account", "uid", me);
		if (user == null && !action.startsWith("system/") && !action.startsWith("post/") && !action.startsWith("user/user_login")
				&& !action.startsWith("news/") && !action.startsWith("phone/") && !file.equals("log")) {
			return NORMAL_ERROR + "：请先登录";
		}
		List<String> rows = new ArrayList<>();
		String keyword = v(p, "keyword");
		switch (action) {
			case "system/system_read_list": {
				String[] links = {latestVersion, url("/download/nnxy.apk"), url("/download/nnxy_mirror.apk"), url("/school/login.asp"),
						url("/school/info.asp"), url("/school/grade.asp"), url("/school/schedule.asp"), url("/school/modify.asp")};
				StringBuilder sb = new StringBuilder();
				for (String link : links) {
					sb.append("<h2>").append(escape(link)).append("</h2>\n");
				}
				Map<String, String> release = find("release", "version", latestVersion);
				String notes = release == null ? "" : " " + release.get("notes");
				return sb.append("<h3>").append(escape(latestVersion + notes)).append("</h3>").toString();
			}
			case "post/post_read_list":
				for (Map<String, String> r : table("post")) {
					rows.add(row(r.get("name"), r.get("value"), r.get("mark")));
				}
				return page(rows, p);
			case "user/user_login_edu": {
				String uid = v(p, "username");
				if (uid.isEmpty() || v(p, "password").isEmpty()) {
					return NORMAL_ERROR + "：学号或密码为空";
				}
				Map<String, String> a = find("account", "uid", uid);
				if (a == null) {
					a = insert("account", "uid", uid, "password", "", "name", "", "sex", "", "birthday", "", "college", "", "professional", "",
							"class", "", "province", "", "city", "", "nickname", v(p, "name"), "head", url("/images/head.png"), "email", "",
							"phone", "", "profile", "", "visibility", SHOW, "status", "正常", "dork", "0", "system", "", "model", "", "version", "", "time", "");
				}
				for (String key : new String[]{"password", "name", "sex", "birthday", "college", "professional", "class", "system", "model", "version", "time"}) {
					a.put(key, v(p, key));
				}
				loggedIn = uid;
				return "登录" + NORMAL_SUCCESS;
			}
			case "user/user_login_main": {
				Map<String, String> a = find("account", "uid", v(p, "username"));
				if (a == null || !a.get("password").equals(v(p, "password"))) {
					return "登录" + NORMAL_ERROR + "：学号或密码不正确";
				}
				for (String key : new String[]{"system", "model", "version", "time"}) {
					a.put(key, v(p, key));
				}
				loggedIn = a.get("uid");
				return row(a.get("province"), a.get("city"), a.get("college"), a.get("professional"), a.get("class"), a.get("name"), a.get("nickname"),
						a.get("head"), a.get("email"), a.get("phone"), a.get("sex"), a.get("birthday"), a.get("profile"), a.get("visibility"), a.get("status"));
			}
			case "user/user_read_info": {
				Map<String, String> a = find("account", "uid", v(p, "uid"));
				return a == null ? "" : row(a.get("nickname"), a.get("profile"), a.get("email"), a.get("phone"));
			}
			case "user/user_read_list":
			case "user/user_read_list_search":
				for (Map<String, String> a : table("account")) {
					if (a.get("visibility").equals(SHOW) && (a.get("name").contains(keyword) || a.get("nickname").contains(keyword))) {
						rows.add(row(a.get("uid"), a.get("name"), a.get("head"), a.get("sex"), a.get("class")));
					}
				}
				return page(rows, p);
			case "user/user_modify_info": {
				String title = v(p, "title");
				if (!Arrays.asList("nickname", "profile", "province", "city", "email", "phone", "visibility", "head").contains(title)) {
					return "修改" + NORMAL_ERROR + "：没有这一项";
				}
				user.put(title, v(p, "value"));
				return "修改" + NORMAL_SUCCESS;
			}
			case "image/image_upload_head": {
				byte[] data = upload.get("file");
				if (data == null || data.length == 0) {
					return "上传" + NORMAL_ERROR + "：没有图片";
				}
				Map<String, String> h = insert("head", "uid", me, "name", v(p, "file"), "size", data.length + "");
				String path = "/upload/head_" + me + "_" + h.get("id") + (v(p, "file").toLowerCase().endsWith(".jpg") ? ".jpg" : ".png");
				files.put(path, data);
				h.put("url", url(path));
				return h.get("url");
			}
			case "message/message_read_list": {
				Map<String, Map<String, String>> last = new LinkedHashMap<>();
				for (Map<String, String> m : table("message")) {
					String other = m.get("from").equals(me) ? m.get("to") : m.get("to").equals(me) || m.get("to").equals("*") ? m.get("from") : null;
					if (other != null) {
						last.remove(other);
						last.put(other, m);
					}
				}
				List<String> others = new ArrayList<>(last.keySet());
				Collections.reverse(others);
				for (String other : others) {
					Map<String, String> m = last.get(other), a = find("account", "uid", other);
					if (other.equals("-1")) {
						rows.add(row("-1", m.get("content"), m.get("time"), "-1", "系统通知", url("/images/head.png"), "", ""));
					} else if (a != null) {
						rows.add(row(m.get("id"), m.get("content"), m.get("time"), other, a.get("name"), a.get("head"), a.get("sex"), a.get("class")));
					}
				}
				return page(rows, p);
			}
			case "message/message_read_chat": {
				String other = v(p, "sid").equals("-1") ? "-1" : v(p, "uid");
				for (Map<String, String> m : table("message")) {
					if (m.get("from").equals(me) && m.get("to").equals(other)
							|| m.get("from").equals(other) && (m.get("to").equals(me) || m.get("to").equals("*"))) {
						rows.add(row(m.get("id"), m.get("from"), m.get("to").equals("*") ? me : m.get("to"), m.get("content"), m.get("time")));
					}
				}
				return page(rows, p);
			}
			case "message/message_write":
				if (find("account", "uid", v(p, "uid")) == null || v(p, "content").isEmpty()) {
					return "发送" + NORMAL_ERROR;
				}
				insert("message", "from", me, "to", v(p, "uid"), "content", v(p, "content"), "time", v(p, "time"), "class", v(p, "class"), "type", v(p, "type"));
				return "1";
			case "message/message_del_all": {
				Iterator<Map<String, String>> it = table("message").iterator();
				while (it.hasNext()) {
					Map<String, String> m = it.next();
					if (m.get("from").equals(me) && m.get("to").equals(v(p, "uid")) || m.get("from").equals(v(p, "uid")) && m.get("to").equals(me)) {
						it.remove();
					}
				}
				return "删除" + NORMAL_SUCCESS;
			}
			case "friend/friend_read_list":
				for (Map<String, String> f : where("friend", "uid", me)) {
					Map<String, String> a = find("account", "uid", f.get("fid"));
					if (a != null) {
						rows.add(row(a.get("uid"), a.get("name"), a.get("head"), a.get("sex"), a.get("class"), a.get("profile")));
					}
				}
				return page(rows, p);
			case "friend/friend_check":
				return friend(me, v(p, "uid")) == null ? "0" : "1";
			case "friend/friend_add":
				if (find("account", "uid", v(p, "uid")) == null || v(p, "uid").equals(me)) {
					return "添加" + NORMAL_ERROR + "：没有这个用户";
				}
				if (friend(me, v(p, "uid")) != null) {
					return "你们已经是好友了";
				}
				insert("friend", "uid", me, "fid", v(p, "uid"), "time", v(p, "time"));
				return "添加好友" + NORMAL_SUCCESS;
			case "friend/friend_del": {
				Map<String, String> f = friend(me, v(p, "uid"));
				if (f == null) {
					return "删除" + NORMAL_ERROR + "：不是好友";
				}
				table("friend").remove(f);
				return "删除好友" + NORMAL_SUCCESS;
			}
			case "comment/comment_read_number":
				return where("comment", "uid", me).size() + "";
			case "comment/comment_read_list":
				for (Map<String, String> c : table("comment")) {
					if (c.get("type").equals(v(p, "type")) && c.get("tid").equals(v(p, "tid"))) {
						Map<String, String> a = find("account", "uid", c.get("uid")), r = find("comment", "id", c.get("aid"));
						Map<String, String> ra = r == null ? null : find("account", "uid", r.get("uid"));
						rows.add(row(c.get("id"), c.get("content"), c.get("time"), c.get("uid"), a == null ? "" : a.get("head"), a == null ? "" : a.get("nickname"),
								ra == null ? "null" : ra.get("nickname"), r == null ? "null" : r.get("content")));
					}
				}
				return page(rows, p);
			case "comment/comment_write":
				if (v(p, "content").isEmpty() || v(p, "tid").isEmpty()) {
					return "评论" + NORMAL_ERROR + "：内容为空";
				}
				insert("comment", "uid", me, "type", v(p, "type"), "tid", v(p, "tid"), "aid", p.containsKey("aid") ? v(p, "aid") : "-1",
						"content", v(p, "content"), "time", v(p, "time"));
				return "评论" + NORMAL_SUCCESS;
			case "comment/comment_read_my": {
				List<Map<String, String>> mine = where("comment", "uid", me);
				Collections.reverse(mine);
				for (Map<String, String> c : mine) {
					Map<String, String> n = c.get("type").equals(NORMAL_NEWS) ? find("news", "id", c.get("tid")) : null;
					rows.add(row(c.get("id"), c.get("type"), c.get("content"), c.get("time"), n == null ? "" : n.get("title"), c.get("tid"),
							commentCount(c.get("type"), c.get("tid"))));
				}
				return page(rows, p);
			}
			case "comment/comment_del":
				return remove("comment", v(p, "id"), me) ? "删除" + NORMAL_SUCCESS : "删除" + NORMAL_ERROR;
			case "love/love_read_number":
				return where("love", "uid", me).size() + "";
			case "love/love_read_list": {
				List<Map<String, String>> all = new ArrayList<>(table("love"));
				Collections.reverse(all);
				for (Map<String, String> l : all) {
					Map<String, String> a = find("account", "uid", l.get("uid"));
					rows.add(row(l.get("id"), l.get("to"), l.get("content"), a.get("nickname"), a.get("sex"), a.get("college"), l.get("time")));
				}
				return page(rows, p);
			}
			case "love/love_read_my": {
				List<Map<String, String>> mine = where("love", "uid", me);
				Collections.reverse(mine);
				for (Map<String, String> l : mine) {
					rows.add(row(l.get("id"), l.get("to"), l.get("content"), l.get("time")));
				}
				return page(rows, p);
			}
			case "love/love_write":
				if (v(p, "to").isEmpty() || v(p, "content").isEmpty()) {
					return "表白" + NORMAL_ERROR + "：内容为空";
				}
				insert("love", "uid", me, "to", v(p, "to"), "content", v(p, "content"), "time", v(p, "time"));
				return "表白" + NORMAL_SUCCESS;
			case "love/love_del":
				return remove("love", v(p, "id"), me) ? "删除" + NORMAL_SUCCESS : "删除" + NORMAL_ERROR;
			case "opinion/opinion_read_number":
				return where("opinion", "uid", me).size() + "";
			case "opinion/opinion_read_list":
				for (Map<String, String> o : where("opinion", "uid", me)) {
					rows.add(row(o.get("id"), o.get("content"), o.get("reply"), o.get("time")));
				}
				return page(rows, p);
			case "opinion/opinion_write":
				if (v(p, "content").isEmpty()) {
					return "反馈" + NORMAL_ERROR + "：内容为空";
				}
				insert("opinion", "uid", me, "content", v(p, "content"), "reply", "", "time", v(p, "time"));
				return "反馈" + NORMAL_SUCCESS;
			case "opinion/opinion_del":
				return remove("opinion", v(p, "id"), me) ? "删除" + NORMAL_SUCCESS : "删除" + NORMAL_ERROR;
			case "phone/phone_read_list":
			case "phone/phone_read_search":
				for (Map<String, String> ph : table("phone")) {
					if (ph.get("name").contains(keyword) || ph.get("position").contains(keyword)) {
						rows.add(row(ph.get("id"), ph.get("name"), ph.get("position"), ph.get("address"), ph.get("phone")));
					}
				}
				return page(rows, p);
			case "news/news_read_list":
				for (Map<String, String> n : table("news")) {
					rows.add(row(n.get("id"), n.get("title"), url(n.get("image")), n.get("info"), commentCount(NORMAL_NEWS, n.get("id")), n.get("time")));
				}
				return page(rows, p);
			case "news/news_read_content": {
				Map<String, String> n = find("news", "id", v(p, "id"));
				return n == null ? "" : n.get("html");
			}
			case "dork/dork_set_confirm":
				user.put("dork", "1");
				return NORMAL_SUCCESS;
			case "dork/dork_read_list": {
				List<Map<String, String>> ranked = where("account", "dork", "1");
				final Map<String, Integer> totals = new HashMap<>();
				for (Map<String, String> a : ranked) {
					int total = 0;
					for (Map<String, String> c : where("course", "number", a.get("uid"))) {
						total += c.get("name").contains("军训") ? 80 : number(c.get("grade"), 0);
					}
					totals.put(a.get("uid"), total);
				}
				Collections.sort(ranked, new Comparator<Map<String, String>>() {
					public int compare(Map<String, String> x, Map<String, String> y) {
						return totals.get(y.get("uid")) - totals.get(x.get("uid"));
					}
				});
				for (Map<String, String> a : ranked) {
					rows.add(row(a.get("id"), totals.get(a.get("uid")) + "", where("course", "number", a.get("uid")).size() + "", a.get("uid"),
							a.get("head"), a.get("name"), a.get("sex"), a.get("class")));
				}
				return page(rows, p);
			}
			case "dork/dork_read_detailed": {
				Map<String, String> a = find("account", "uid", v(p, "uid"));
				if (a != null && a.get("dork").equals("1")) {
					for (Map<String, String> c : where("course", "number", a.get("uid"))) {
						rows.add(row(c.get("pass"), c.get("code"), c.get("name"), c.get("grade"), c.get("credit"), c.get("courses"), c.get("type")));
					}
				}
				return page(rows, p);
			}
			case "shake/shake_write":
				insert("shake", "uid", me, "time", v(p, "time"));
				return "1";
			case "shake/shake_read": {
				List<Map<String, String>> shakes = new ArrayList<>(table("shake"));
				Collections.reverse(shakes);
				for (Map<String, String> s : shakes) {
					Map<String, String> a = find("account", "uid", s.get("uid"));
					if (!s.get("uid").equals(me) && s.get("time").startsWith(v(p, "time")) && a != null) {
						return row(s.get("id"), a.get("uid"), a.get("head"), a.get("name"), a.get("sex"), a.get("college"), a.get("class"));
					}
				}
				return "";
			}
			default:
				if (file.equals("log")) {
					Map<String, String> l = new LinkedHashMap<>(p);
					l.remove("submit");
					l.put("uid", me == null ? "" : me);
					insert("log", l);
					return "1";
				}
				return NORMAL_ERROR + "：未知的请求 " + action;
		}
	}

	private Map<String, String> friend(String me, String uid) {
		for (Map<String, String> f : where("friend", "uid", me)) {
			if (f.get("fid").equals(uid)) {
				return f;
			}
		}
		return null;
	}

	private String commentCount(String type, String tid) {
		int n = 0;
		for (Map<String, String> c : table("comment")) {
			if (c.get("type").equals(type) && c.get("tid").equals(tid)) {
				n++;
			}
		}
		return n + "";
	}

	/****** 学校的教务系统 (GBK 页面) ******/

	private String field(String mark) {
		Map<String, String> f = find("post", "mark", mark);
		return f == null ? "" : f.get("name");
	}

	private String school(String path, String method, String me, Map<String, String> p) {
		Map<String, String> s = me == null ? null : find("student", "number", me);
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\"><title>教务管理系统</title></head><body>\n");
		if (path.equals("/school/login.asp") && method.equals("POST")) {
			Map<String, String> t = find("student", "number", v(p, field("1")));
			if (t == null || !t.get("password").equals(v(p, field("2")))) {
				return sb.append("<p>用户名或").append(NORMAL_CHECK).append("，请重新输入！</p></body></html>").toString();
			}
			loggedIn = t.get("number");
			return sb.append("<p>").append(escape(t.get("name"))).append("同学，欢迎登录教务管理系统。</p></body></html>").toString();
		}
		if (path.equals("/school/login.asp")) {
			sb.append("<form method=\"post\" action=\"login.asp\">\n");
			for (Map<String, String> f : table("post")) {
				if (!f.get("mark").equals("3")) {
					sb.append("<input type=\"").append(f.get("mark").equals("0") ? "hidden" : f.get("mark").equals("2") ? "password" : "text")
							.append("\" name=\"").append(escape(f.get("name"))).append("\" value=\"").append(escape(f.get("value"))).append("\">\n");
				}
			}
			return sb.append("<input type=\"submit\" value=\"登录\"></form></body></html>").toString();
		}
		if (s == null) {
			return sb.append("<p>您尚未登录，请先登录教务管理系统。</p></body></html>").toString();
		}
		if (path.equals("/school/info.asp")) {
			String[] cells = {"学号：" + s.get("number"), "姓名：" + s.get("name"), "性别：" + s.get("sex"), "学院：" + s.get("college"),
					"专业：" + s.get("professional"), "年级：20" + s.get("number").substring(2, 4), "班级：" + s.get("class"), "学制：4年"};
			sb.append("<table>\n");
			for (int i = 0; i < cells.length; i++) {
				sb.append(i % 3 == 0 ? "<tr>" : "").append("<td>").append(escape(cells[i])).append("</td>").append(i % 3 == 2 ? "</tr>\n" : "");
			}
			sb.append("</tr></table>\n<form>\n");
			String[][] inputs = {{"__VIEWSTATE", "dDwxNDk3NTI1MzA7Oz4="}, {"xh", s.get("number")}, {"xm", s.get("name")}, {"xb", s.get("sex")},
					{"mz", "汉族"}, {"csrq", s.get("birthday")}};
			for (String[] in : inputs) {
				sb.append("<input type=\"").append(in[0].startsWith("__") ? "hidden" : "text").append("\" name=\"").append(in[0])
						.append("\" value=\"").append(escape(in[1])).append("\" readonly>\n");
			}
			return sb.append("</form></body></html>").toString();
		}
		if (path.equals("/school/grade.asp")) {
			sb.append("<table id=\"grade\">\n<tr><th>是否通过</th><th>课程代码</th><th>课程名称</th><th>成绩</th><th>学分</th><th>学时</th><th>课程性质</th></tr>\n");
			for (Map<String, String> c : where("course", "number", s.get("number"))) {
				sb.append("<tr>");
				for (String key : new String[]{"pass", "code", "name", "grade", "credit", "courses", "type"}) {
					sb.append("<td>").append(escape(c.get(key))).append("</td>");
				}
				sb.append("</tr>\n");
			}
			return sb.append("</table></body></html>").toString();
		}
		if (path.equals("/school/schedule.asp")) {
			sb.append("<table id=\"schedule\">\n<tr><th>节次</th>");
			for (String day : DAYS) {
				sb.append("<th>").append(day).append("</th>");
			}
			sb.append("</tr>\n");
			for (int period = 1; period <= PERIODS.length; period++) {
				sb.append("<tr><td>").append(PERIODS[period - 1]).append("</td>");
				for (int day = 1; day <= DAYS.length; day++) {
					sb.append("<td>");
					for (Map<String, String> l : where("lesson", "class", s.get("class"))) {
						if (l.get("period").equals(period + "") && l.get("day").equals(day + "")) {
							sb.append(escape(l.get("name"))).append("<br>").append(escape(l.get("room"))).append("<br>").append(escape(l.get("teacher")));
						}
					}
					sb.append("</td>");
				}
				sb.append("</tr>\n");
			}
			return sb.append("</table></body></html>").toString();
		}
		if (path.equals("/school/modify.asp") && method.equals("POST")) {
			for (Map<String, String> f : where("post", "mark", "3")) {
				if (!f.get("value").equals(p.get(f.get("name")))) {
					return sb.append("<p>页面已过期，请重新打开修改密码页面。</p></body></html>").toString();
				}
			}
			if (!s.get("password").equals(v(p, "user_passwd"))) {
				return sb.append("<p>原密码不正确，修改失败！</p></body></html>").toString();
			}
			if (v(p, "user_passwd1").isEmpty() || !v(p, "user_passwd1").equals(v(p, "user_passwd2"))) {
				return sb.append("<p>两次输入的新密码不一致，修改失败！</p></body></html>").toString();
			}
			s.put("password", v(p, "user_passwd1"));
			return sb.append("<p>").append(PASSWORD_MODIFIED).append("，请牢记新密码。</p></body></html>").toString();
		}
		if (path.equals("/school/modify.asp")) {
			sb.append("<form method=\"post\" action=\"modify.asp\">\n");
			for (Map<String, String> f : where("post", "mark", "3")) {
				sb.append("<input type=\"hidden\" name=\"").append(escape(f.get("name"))).append("\" value=\"").append(escape(f.get("value"))).append("\">\n");
			}
			sb.append("<input type=\"hidden\" name=\"tname\" value=\"").append(s.get("number")).append("\">\n");
			sb.append("原密码：<input type=\"password\" name=\"user_passwd\"><br>新密码：<input type=\"password\" name=\"user_passwd1\"><br>");
			return sb.append("确认新密码：<input type=\"password\" name=\"user_passwd2\"><br><input type=\"submit\" name=\"sbtn\" value=\" 修 改 \"></form></body></html>").toString();
		}
		return sb.append("<p>页面不存在。</p></body></html>").toString();
	}
}
