// Stand-in for the app's backend server (Controller.SERVER_ADDR) and for UpYun's form upload API (used by
// util.youpaiyun.Uploader): one JDK HTTP server with gson, all state in memory, seeded only with the coterie catalogue.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Plays both the app's backend and UpYun's form upload service in one process. read() parses each
 * request into a Req, and the request is then handled under one lock on the server and routed by
 * method and path. A thrown Fail becomes the JSON envelope of message and result, carrying the
 * Fail's status code. Paths under the bucket name go to formUpload and image instead, so the
 * upload policies and signatures that credentials() hands out are checked by this same server and
 * not by UpYun.
 */
public class BackendServer implements HttpHandler {
	private static final String BUCKET = "inmama";
	private static final String COOKIE = "sid";
	private static final int PAGE_SIZE = 10;
	private static final int MAX_FAILS = 5;
	private static final long LOCK_MS = 10 * 60 * 1000L;
	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	private static final String[][] CATALOGUE = {
			{ "9", "时尚辣妈", "美妆护肤", "潮流穿搭" },
			{ "10", "备孕交流", "孕期日记", "产后恢复" },
			{ "11", "宝宝辅食", "早教启蒙", "宝宝健康" },
			{ "12", "家居生活", "美食厨房", "亲子旅行" } };

	static class User {
		int id, type, fails;
		long failedAt;
		String phone, password, nickName, signature = "";
		Set<Coterie> coteries = new LinkedHashSet<Coterie>();
	}

	static class Coterie {
		int id, category;
		String name;
	}

	static class Talk {
		int id;
		Coterie coterie;
		User author;
		String title;
		Date time;
		List<Post> posts = new ArrayList<Post>();
	}

	/** The opening post of a talk or one of its replies; img is the upload path, shown once the file is there. */
	static class Post {
		int id;
		User author;
		String title, content, img;
		Date time;
	}

	/** A trends feed entry: 1 posted, 2 replied to target's talk, 3 followed target, 4 joined a coterie. */
	static class Event {
		int type;
		User actor, target;
		Talk talk;
		Coterie coterie;
		Date time = new Date();
	}

	static class Req {
		String method, path, host;
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		User user;

		String get(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}
	}

	static class Out {
		int code;
		String type = "application/json; charset=utf-8", cookie;
		byte[] body;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final Random random = new Random();
	/**
	 * Unlike UpYun, whose form signatures rest on the bucket's form API secret that lasts across
	 * sessions, this secret is made new for each server instance. A policy signed before a restart
	 * therefore fails in formUpload with 403 "signature not match".
	 */
	private final String secret = UUID.randomUUID().toString();
	private final byte[] placeholder;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> byPhone = new HashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Set<String> verified = new HashSet<String>();
	private final List<Coterie> coteries = new ArrayList<Coterie>();
	private final List<Talk> talks = new ArrayList<Talk>();
	private final List<User[]> follows = new ArrayList<User[]>();
	private final List<Event> events = new ArrayList<Event>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Set<String> down = new HashSet<String>();
	private int postCount;

	private BackendServer(int port) throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream("coterie.png");
		placeholder = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/stubserver/coterie.png"));
		for (String[] row : CATALOGUE) {
			for (int i = 1; i < row.length; i++) {
				Coterie c = new Coterie();
				c.id = coteries.size() + 1;
				c.category = Integer.parseInt(row[0]);
				c.name = row[i];
				coteries.add(c);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Drops every request on these paths unanswered, so the app meets a network error; none answers all again. */
	public synchronized void down(String... paths) {
		down.clear();
		down.addAll(Arrays.asList(paths));
	}

	/** The last verification code issued for this phone number (the server logs it instead of sending an SMS). */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("BackendServer listening on http://localhost:" + s.port());
	}

	private static void log(String line) {
		System.out.println("[BackendServer] " + line);
	}

	// ---- transport

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Out out;
		try {
			Req r = read(ex);
			synchronized (this) {
				if (down.contains(r.path)) {
					throw new IOException("down: " + r.path);
				}
				out = dispatch(r);
			}
		} catch (Fail f) {
			out = envelope(f.code, f.getMessage(), null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			out = envelope(500, "服务器错误", null);
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		if (out.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + out.cookie + "; Path=/");
		}
		ex.sendResponseHeaders(out.code, out.body.length);
		ex.getResponseBody().write(out.body);
		ex.close();
	}

	private Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		r.host = ex.getRequestHeaders().getFirst("Host");
		if (r.host == null) {
			r.host = "localhost:" + port();
		}
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (!m.find()) {
				throw new Fail(400, "multipart 缺少 boundary");
			}
			multipart(body, m.group(1), r);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8), r.p);
		}
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		String sid = null;
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					sid = kv[1];
				}
			}
		}
		synchronized (this) {
			r.user = tokens.get(r.get("token"));
			if (r.user == null && sid != null) {
				r.user = tokens.get(sid);
			}
		}
		return r;
	}

	private static void form(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** Every part goes to files as bytes; parts without a filename also go to the parameters as text. */
	private static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || body[start] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, gap, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				throw new Fail(400, "multipart 格式错误");
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name");
			if (name != null) {
				r.files.put(name, data);
				if (attribute(head, "filename") == null) {
					r.p.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private Out envelope(int code, String message, Object result) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("message", message);
		m.put("result", result);
		return json(code, m);
	}

	private Out json(int code, Object body) {
		Out o = new Out();
		o.code = code;
		o.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		return o;
	}

	private Out ok(String message, Object result) {
		return envelope(200, message, result);
	}

	// ---- routing

	private Out dispatch(Req r) {
		if (r.path.equals("/" + BUCKET) || r.path.startsWith("/" + BUCKET + "/")) {
			return r.method.equals("POST") ? formUpload(r) : image(r);
		}
		switch (r.method + " " + r.path) {
		case "GET /verification": return verification(r);
		case "GET /registerTicket": return registerTicket(r);
		case "POST /users": return register(r);
		case "POST /login": return login(r);
		case "GET /userinfo": return userInfo(r);
		case "PUT /userinfo": return editUserInfo(r);
		case "PUT /userpassword": return changePassword(r);
		case "GET /coteries": return listCoteries(r);
		case "POST /coterieNotice": return notice(r, true);
		case "DELETE /coterieNotice": return notice(r, false);
		case "POST /coterieTalks": return postTalk(r);
		case "GET /coterieTalks": return coterieTalks(r);
		case "GET /talk": return talk(r);
		case "POST /talk": return reply(r);
		case "GET /SuperList": return superList(r);
		case "GET /favFriend": return favList(r);
		case "POST /favFriend": return follow(r);
		case "GET /dynamicInfo": return dynamicInfo(r);
		case "GET /upyunImg": return upyunImg(r);
		case "POST /upyunImg": return uploadAvatar(r);
		default: throw new Fail(404, "没有这个接口: " + r.method + " " + r.path);
		}
	}

	// ---- request helpers

	private static int num(Req r, String key, int fallback) {
		String v = r.get(key).trim();
		if (v.isEmpty()) {
			return fallback;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Fail(400, "参数错误: " + key);
		}
	}

	private static User me(Req r) {
		if (r.user == null) {
			throw new Fail(401, "未登录");
		}
		return r.user;
	}

	/** The user named by talkerId, or the caller when it is missing or 0. */
	private User talker(Req r) {
		int id = num(r, "talkerId", 0);
		if (id == 0) {
			return me(r);
		}
		if (id < 1 || id > users.size()) {
			throw new Fail(400, "用户不存在");
		}
		return users.get(id - 1);
	}

	private Coterie coterie(int id) {
		if (id < 1 || id > coteries.size()) {
			throw new Fail(400, "圈子不存在");
		}
		return coteries.get(id - 1);
	}

	private static <T> List<T> page(Req r, List<T> all) {
		int page = num(r, "page", 1);
		if (page < 1) {
			throw new Fail(400, "参数错误: page");
		}
		int from = Math.min((page - 1) * PAGE_SIZE, all.size());
		return new ArrayList<T>(all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
	}

	private static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/**
	 * Unlike UpYun, which serves stored files from its own domain for the bucket, these URLs point
	 * back at this server under the bucket name. They take the host from the request's Host
	 * header, or from localhost and the bound port when that header is missing.
	 */
	private static String url(Req r, String path) {
		return "http://" + r.host + "/" + BUCKET + "/" + path;
	}

	/** The URL of an uploaded image, or "" while nothing is stored there. */
	private String img(Req r, String path) {
		return path != null && files.containsKey(path) ? url(r, path) : "";
	}

	private static String avatarPath(User u) {
		return "avatar/" + u.id + ".jpg";
	}

	private boolean follows(User from, User to) {
		for (User[] f : follows) {
			if (f[0] == from && f[1] == to) {
				return true;
			}
		}
		return false;
	}

	/** Users followed by u (index 0) or following u (index 1), newest first. */
	private List<User> relation(User u, int side) {
		List<User> list = new ArrayList<User>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (follows.get(i)[side] == u) {
				list.add(follows.get(i)[1 - side]);
			}
		}
		return list;
	}

	private List<Talk> newest(Predicate<Talk> filter) {
		List<Talk> list = new ArrayList<Talk>();
		for (int i = talks.size() - 1; i >= 0; i--) {
			if (filter.test(talks.get(i))) {
				list.add(talks.get(i));
			}
		}
		return list;
	}

	private int postsBy(User u) {
		int n = 0;
		for (Talk t : talks) {
			for (Post p : t.posts) {
				n += p.author == u ? 1 : 0;
			}
		}
		return n;
	}

	private void event(int type, User actor, User target, Talk talk, Coterie coterie) {
		Event e = new Event();
		e.type = type;
		e.actor = actor;
		e.target = target;
		e.talk = talk;
		e.coterie = coterie;
		events.add(e);
	}

	private Post post(User author, String title, String content, boolean image) {
		Post p = new Post();
		p.id = ++postCount;
		p.author = author;
		p.title = title;
		p.content = content;
		p.time = new Date();
		p.img = image ? "post/" + p.id + ".jpg" : null;
		return p;
	}

	// ---- beans (keys are the app's bean field names)

	private Map<String, Object> userBean(Req r, User u, User viewer) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userId", u.phone);
		m.put("nickName", u.nickName);
		m.put("signature", u.signature);
		m.put("type", u.type);
		m.put("level", 1 + postsBy(u) / 10);
		m.put("imageUrl", img(r, avatarPath(u)));
		m.put("noticed", viewer != null && follows(viewer, u));
		m.put("me", u == viewer ? 1 : 0);
		m.put("threads", newest(t -> t.author == u).size());
		m.put("friends", relation(u, 0).size());
		m.put("fans", relation(u, 1).size());
		return m;
	}

	private Map<String, Object> coterieBean(Req r, Coterie c, User viewer) {
		List<Talk> list = newest(t -> t.coterie == c);
		String today = date(new Date()).substring(0, 10);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("coterieId", c.id);
		m.put("memberCount", users.stream().filter(u -> u.coteries.contains(c)).count());
		m.put("todayTalkCount", list.stream().filter(t -> date(t.time).startsWith(today)).count());
		m.put("talkCount", list.size());
		m.put("replyCount", list.stream().mapToInt(t -> t.posts.size() - 1).sum());
		m.put("coterieName", c.name);
		m.put("imageUrl", url(r, "coterie/" + c.id + ".jpg"));
		m.put("category", c.category);
		m.put("latestTalkTitle", list.isEmpty() ? "" : list.get(0).title);
		m.put("noticed", viewer != null && viewer.coteries.contains(c));
		return m;
	}

	private Map<String, Object> talkBean(Req r, Talk t) {
		Post first = t.posts.get(0);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("coterieId", t.coterie.id);
		m.put("coterieName", t.coterie.name);
		m.put("talkImgUrl", img(r, first.img));
		m.put("talkContent", first.content);
		m.put("talkId", t.id);
		m.put("talkTitle", t.title);
		m.put("talkerName", t.author.nickName);
		m.put("talkerTitle", (1 + postsBy(t.author) / 10) + "级");
		m.put("talkerImageUrl", img(r, avatarPath(t.author)));
		m.put("createTime", date(t.time));
		m.put("replyCount", String.valueOf(t.posts.size() - 1));
		m.put("favTimes", "0");
		return m;
	}

	private Map<String, Object> postBean(Req r, Post p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("talkTitle", p.title);
		m.put("replyId", p.id);
		m.put("replyContent", p.content);
		m.put("replyImageUrl", img(r, p.img));
		m.put("replyTime", date(p.time));
		m.put("talkerId", p.author.id);
		m.put("talkerNickname", p.author.nickName);
		m.put("talkerImageUrl", img(r, avatarPath(p.author)));
		return m;
	}

	private Map<String, Object> fanBean(Req r, User u, User viewer) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("talkerId", u.id);
		m.put("nickName", u.nickName);
		m.put("imageUrl", img(r, avatarPath(u)));
		m.put("noticed", viewer != null && follows(viewer, u));
		m.put("me", u == viewer ? 1 : 0);
		return m;
	}

	private Map<String, Object> eventBean(Req r, Event e, User viewer) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type_id", e.type);
		m.put("me", e.type == 3 && e.target == viewer ? 1 : 0);
		m.put("friend", follows(viewer, e.actor) ? 1 : 0);
		m.put("userId1", e.actor.id);
		m.put("userName1", e.actor.nickName);
		m.put("userName2", e.target != null ? e.target.nickName : "");
		m.put("coterieName", e.coterie != null ? e.coterie.name : e.talk != null ? e.talk.coterie.name : "");
		m.put("dateline", date(e.time));
		m.put("icon", img(r, avatarPath(e.actor)));
		m.put("talkId", e.talk != null ? e.talk.id : 0);
		return m;
	}

	private Map<String, Object> credentials(String path) {
		JsonObject policy = new JsonObject();
		policy.addProperty("bucket", BUCKET);
		policy.addProperty("save-key", "/" + path);
		policy.addProperty("expiration", System.currentTimeMillis() / 1000 + 1800);
		String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("policy", encoded);
		m.put("signature", sign(encoded));
		m.put("bucket", BUCKET);
		return m;
	}

	private String sign(String policy) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((policy + "&" + secret).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- accounts

	private Out verification(Req r) {
		String phone = r.get("phone_number").trim();
		if (!PHONE.matcher(phone).matches()) {
			throw new Fail(400, "手机号码不正确");
		}
		if (byPhone.containsKey(phone)) {
			throw new Fail(409, "手机号码已注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		verified.remove(phone);
		log("SMS to " + phone + ": verification code " + code);
		return ok("验证码已发送", null);
	}

	private Out registerTicket(Req r) {
		String phone = r.get("phone_number").trim();
		String code = smsCodes.get(phone);
		if (code == null || !code.equals(r.get("verification").trim())) {
			throw new Fail(400, "验证码不正确");
		}
		verified.add(phone);
		return ok("验证通过", null);
	}

	private Out register(Req r) {
		String phone = r.get("userId").trim();
		String nickName = r.get("nickName").trim();
		int type = num(r, "type", -1);
		if (!verified.contains(phone) || byPhone.containsKey(phone) || nickName.isEmpty()
				|| r.get("password").isEmpty() || type < 0 || type > 3) {
			throw new Fail(400, "注册失败");
		}
		User u = new User();
		u.id = users.size() + 1;
		u.phone = phone;
		u.password = r.get("password");
		u.nickName = nickName;
		u.type = type;
		users.add(u);
		byPhone.put(phone, u);
		verified.remove(phone);
		log("registered user " + u.id + " (" + phone + ")");
		return ok("注册成功", null);
	}

	private Out login(Req r) {
		User u = byPhone.get(r.get("userId").trim());
		if (u == null) {
			throw new Fail(400, "帐号或密码错误");
		}
		long now = System.currentTimeMillis();
		if (now - u.failedAt > LOCK_MS) {
			u.fails = 0;
		}
		if (u.fails >= MAX_FAILS) {
			throw new Fail(406, "登录失败次数过多，请稍后再试");
		}
		if (!u.password.equals(r.get("password"))) {
			u.fails++;
			u.failedAt = now;
			throw new Fail(400, "帐号或密码错误");
		}
		u.fails = 0;
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		Map<String, Object> bean = userBean(r, u, u);
		if (r.get("getToken").equals("1")) {
			bean.put("token", token);
		}
		Out o = ok("登录成功", bean);
		o.cookie = token;
		return o;
	}

	private Out userInfo(Req r) {
		if (!r.get("more").equals("1")) {
			return ok("", userBean(r, me(r), r.user));
		}
		return ok("", userBean(r, talker(r), r.user));
	}

	private Out editUserInfo(Req r) {
		User u = me(r);
		String nickName = r.get("nickName").trim();
		int type = num(r, "type", u.type);
		if (nickName.isEmpty() || type < -1 || type > 4) {
			throw new Fail(400, "数据不合法");
		}
		u.nickName = nickName;
		u.signature = r.get("signature").trim();
		u.type = type;
		return ok("修改成功", null);
	}

	private Out changePassword(Req r) {
		User u = me(r);
		if (!u.password.equals(r.get("oldpwd")) || r.get("newpwd").isEmpty()) {
			throw new Fail(400, "密码修改失败");
		}
		u.password = r.get("newpwd");
		return ok("密码修改成功", null);
	}

	// ---- coteries

	private Out listCoteries(Req r) {
		int category = num(r, "category", -1);
		boolean joined = r.get("noticed").equals("true");
		User viewer = joined ? me(r) : r.user;
		List<Object> list = new ArrayList<Object>();
		for (Coterie c : coteries) {
			if ((category <= 0 || c.category == category) && (!joined || viewer.coteries.contains(c))) {
				list.add(coterieBean(r, c, viewer));
			}
		}
		return ok("", list);
	}

	private Out notice(Req r, boolean join) {
		User u = me(r);
		Coterie c = coterie(num(r, "coterieId", 0));
		if (!join) {
			u.coteries.remove(c);
			return ok("已退出" + c.name, new LinkedHashMap<String, Object>());
		}
		if (u.coteries.add(c)) {
			event(4, u, null, null, c);
		}
		return ok("已加入" + c.name, new LinkedHashMap<String, Object>());
	}

	// ---- talks

	private Map<String, Object> postResult(Req r, Talk t, Post p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("talkId", String.valueOf(t.id));
		if (p.img != null) {
			m.putAll(credentials(p.img));
		}
		m.put("url", p.img != null ? url(r, p.img) : "");
		return m;
	}

	private Out postTalk(Req r) {
		User u = me(r);
		Coterie c = coterie(num(r, "coterieId", 0));
		String title = r.get("talkTitle").trim();
		String content = r.get("firstReplyContent").trim();
		if (title.isEmpty() || content.isEmpty()) {
			throw new Fail(400, "标题和内容不能为空");
		}
		Talk t = new Talk();
		t.id = talks.size() + 1;
		t.coterie = c;
		t.author = u;
		t.title = title;
		Post first = post(u, title, content, r.get("imgBack").equals("1"));
		t.time = first.time;
		t.posts.add(first);
		talks.add(t);
		event(1, u, null, t, null);
		return ok("发帖成功", postResult(r, t, first));
	}

	private Talk findTalk(Req r, int missingCode) {
		int id = num(r, "talkId", 0);
		if (id < 1 || id > talks.size()) {
			throw new Fail(missingCode, "帖子不存在");
		}
		return talks.get(id - 1);
	}

	private Out reply(Req r) {
		User u = me(r);
		Talk t = findTalk(r, 404);
		String content = r.get("replyContent").trim();
		if (content.isEmpty()) {
			throw new Fail(400, "回复内容不能为空");
		}
		String title = r.get("talkTitle").trim();
		Post p = post(u, title.isEmpty() ? "回复：" + t.title : title, content, r.get("imgBack").equals("1"));
		t.posts.add(p);
		if (t.author != u) {
			event(2, u, t.author, t, null);
		}
		return ok("回复成功", postResult(r, t, p));
	}

	private Out talk(Req r) {
		Talk t = findTalk(r, 400);
		return ok("", page(r, t.posts).stream().map(p -> postBean(r, p)).collect(Collectors.toList()));
	}

	private Map<String, Object> items(Req r, List<Talk> list) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("items", page(r, list).stream().map(t -> talkBean(r, t)).collect(Collectors.toList()));
		return m;
	}

	/** Talks of a category (-1 all), the most replied first. */
	private List<Talk> essence(int category) {
		List<Talk> list = newest(t -> category == -1 || t.coterie.category == category);
		list.sort(Comparator.comparingInt((Talk t) -> t.posts.size()).reversed());
		return list;
	}

	private Out coterieTalks(Req r) {
		if (r.get("coterieId").isEmpty() && !r.get("categoryId").isEmpty()) {
			return ok("", items(r, essence(num(r, "categoryId", -1))));
		}
		Coterie c = coterie(num(r, "coterieId", 0));
		return ok("", page(r, newest(t -> t.coterie == c)).stream().map(t -> talkBean(r, t)).collect(Collectors.toList()));
	}

	private Out superList(Req r) {
		switch (num(r, "action", 0)) {
		case 1:
			return ok("", items(r, essence(num(r, "categoryId", -1))));
		case 2:
			User u = talker(r);
			return ok("", items(r, newest(t -> t.author == u)));
		case 3:
			return ok("", items(r, newest(t -> true)));
		case 4:
			me(r);
			return ok("", items(r, new ArrayList<Talk>()));
		default:
			throw new Fail(400, "参数错误: action");
		}
	}

	// ---- people

	private Out favList(Req r) {
		int action = num(r, "action", 0);
		if (action != 1 && action != 2) {
			throw new Fail(400, "参数错误: action");
		}
		User u = talker(r);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("items", page(r, relation(u, action - 1)).stream().map(f -> fanBean(r, f, r.user)).collect(Collectors.toList()));
		return ok("", m);
	}

	private Out follow(Req r) {
		User u = me(r);
		String action = r.get("action");
		int id = num(r, "talkerId", 0);
		if (!action.equals("add") && !action.equals("del") || id < 1 || id > users.size() || id == u.id) {
			throw new Fail(400, "操作失败");
		}
		User other = users.get(id - 1);
		if (action.equals("del")) {
			follows.removeIf(f -> f[0] == u && f[1] == other);
			return ok("已取消关注" + other.nickName, new LinkedHashMap<String, Object>());
		}
		if (!follows(u, other)) {
			follows.add(new User[] { u, other });
			event(3, u, other, null, null);
		}
		return ok("已关注" + other.nickName, new LinkedHashMap<String, Object>());
	}

	/** self=1: what the caller did and what was done to the caller; self=0: what the people the caller follows did. */
	private Out dynamicInfo(Req r) {
		User u = me(r);
		int self = num(r, "self", 0);
		if (self != 0 && self != 1) {
			throw new Fail(400, "参数错误: self");
		}
		List<Event> list = new ArrayList<Event>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event e = events.get(i);
			boolean mine = e.actor == u && e.type != 2 || e.target == u;
			boolean friends = follows(u, e.actor) && (e.type != 2 || e.target == u);
			if (self == 1 ? mine : friends) {
				list.add(e);
			}
		}
		return ok("", page(r, list).stream().map(e -> eventBean(r, e, u)).collect(Collectors.toList()));
	}

	// ---- images

	private Out upyunImg(Req r) {
		return ok("", credentials(avatarPath(me(r))));
	}

	private Out uploadAvatar(Req r) {
		User u = me(r);
		byte[] data = r.files.get("talkerImage");
		if (data == null || data.length == 0) {
			throw new Fail(400, "没有图片");
		}
		files.put(avatarPath(u), data);
		return ok("头像已更新", null);
	}

	/** UpYun's form API: policy and signature issued by credentials(), the file stored at the policy's save-key. */
	private Out formUpload(Req r) {
		String bucket = r.path.substring(1);
		String policy = r.get("policy");
		if (!sign(policy).equals(r.get("signature"))) {
			return upyun(403, "signature not match", null);
		}
		JsonObject p = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
		if (!p.get("bucket").getAsString().equals(bucket)) {
			return upyun(403, "bucket not match", null);
		}
		if (p.get("expiration").getAsLong() < System.currentTimeMillis() / 1000) {
			return upyun(403, "policy expired", null);
		}
		byte[] data = r.files.get("file");
		if (data == null || data.length == 0) {
			return upyun(400, "file missing", null);
		}
		// Unlike UpYun, whose save-key may hold placeholders such as {year} or {random} that it
		// expands, the save-key is used literally here, minus its leading slash. For example,
		// "/avatar/3.jpg" is stored under the key "avatar/3.jpg", and a later upload to the same
		// key replaces it.
		String path = p.get("save-key").getAsString().substring(1);
		files.put(path, data);
		log("stored " + data.length + " bytes at /" + bucket + "/" + path);
		return upyun(200, "ok", url(r, path));
	}

	private Out upyun(int code, String message, String url) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("message", message);
		if (url != null) {
			m.put("url", url);
			m.put("time", System.currentTimeMillis() / 1000);
		}
		return json(code, m);
	}

	/**
	 * Unlike UpYun, which answers 404 for any path nothing was uploaded to, a path of the form
	 * coterie/<n>.jpg or coterie/<n>_0.jpg with n from 1 to the number of coteries (16 from the
	 * catalogue) gets the bundled PNG placeholder here. The content type comes from the stored
	 * bytes: a PNG signature gives image/png, 0xFF 0xD8 gives image/jpeg, and anything else gives
	 * application/octet-stream, whatever the path's extension says.
	 */
	private Out image(Req r) {
		String path = r.path.substring(BUCKET.length() + 2);
		byte[] data = files.get(path);
		Matcher m = Pattern.compile("coterie/(\\d+)(_0)?\\.jpg").matcher(path);
		if (data == null && m.matches() && Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(1)) <= coteries.size()) {
			data = placeholder;
		}
		Out o = new Out();
		o.code = data != null ? 200 : 404;
		o.type = data == null ? "text/plain; charset=utf-8" : data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
				: data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream";
		o.body = data != null ? data : ("no image at " + r.path).getBytes(StandardCharsets.UTF_8);
		return o;
	}
}
