// A stand-in for the forum server the app talks to (the real one cannot be had). It speaks what the
// app's code sends and parses: XML answers, POST forms, a multipart image upload, epoch seconds.
// JDK only (com.sun.net.httpserver); state lives in memory, seeded from seed.txt beside this file.
package com.fenrivo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ForumServer {

	/** The pass key the app sends (URLs.getPassKey). */
	static final String PASS_KEY = "fenrivo2013";
	static final int BAOLIAO_FID = 35775;
	static final int PAGE_SIZE = 15;

	static class Forum { int fid, parent, order; String title; }
	static class User { int uid, mi, flowers; String username, email, nickname, pwd, group; }
	static class Topic { int tid, fid, uid, recommend, digest, client, hits, replies, firstPid; long time, lastpost; String title; }
	static class Post { int pid, tid, uid, client; long time; String content; }
	static class Pm { int id, from, to; long time; String content; boolean unread, delFrom, delTo; }
	static class Remind { int id, uid, from, tid; long time; String what; boolean unread; }

	private final Map<Integer, Forum> forums = new LinkedHashMap<>();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private final Map<Integer, Post> posts = new LinkedHashMap<>();
	private final List<Pm> pms = new ArrayList<>();
	private final List<Remind> reminds = new ArrayList<>();
	private final Map<Integer, LinkedHashSet<Integer>> favs = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<String> feedbacks = new ArrayList<>();
	private final List<String> weiboShares = new ArrayList<>();
	private int nextUid, nextTid, nextPid, nextPm = 1, nextRemind = 1, appVersion = 1;
	private String appMessage = "";
	private byte[] apk;
	private final long started = now();
	private HttpServer http;

	/** Starts a server seeded from seed.txt; port 0 takes a free port. */
	public static ForumServer start(int port) throws IOException {
		ForumServer s = new ForumServer();
		s.load(seedFile());
		s.http = HttpServer.create(new InetSocketAddress(port), 0);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(Executors.newCachedThreadPool());
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The address to give URLs.setBaseUrl. */
	public String baseUrl() {
		return "http://localhost:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Feedback entries received, as "uid|username|nickname|content". */
	public synchronized List<String> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	/** Weibo shares received (their form fields). */
	public synchronized List<String> weiboShares() {
		return new ArrayList<>(weiboShares);
	}

	/** Adds a thread now, as a seed line would ("{base}" in the content becomes the server address); returns its id. */
	public synchronized int addThread(int fid, int uid, int recommend, String title, String content) {
		Topic t = newTopic(nextTid, fid, uid, now(), 1, title, content.replace("{base}", baseUrl()));
		t.recommend = recommend;
		return t.tid;
	}

	/** Adds a reply now to thread tid. */
	public synchronized void addReply(int tid, int uid, String content) {
		addReply(topics.get(tid), uid, now(), 1, content);
	}

	/** Stores an image under uploads/name, as a finished upload would. */
	public synchronized void addUpload(String name) throws IOException {
		uploads.put(name, avatarPng());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080);
		ForumServer s = start(port);
		System.out.println("Stand-in forum server at " + s.baseUrl() + " (run the app with -Dfenrivo.server=" + s.baseUrl() + ")");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- seed

	/** -Dfenrivo.seed=FILE, else seed.txt under the project root (the working directory of runs and tests). */
	private static File seedFile() {
		return new File(System.getProperty("fenrivo.seed", "stubs/server/com/fenrivo/stubs/seed.txt"));
	}

	private void load(File file) throws IOException {
		long t0 = now();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] a = line.replace("\\n", "\n").split("\\|", -1);
			switch (a[0]) {
			case "forum":
				Forum f = new Forum();
				f.fid = num(a[1]); f.parent = num(a[2]); f.order = num(a[3]); f.title = a[4];
				forums.put(f.fid, f);
				break;
			case "user":
				User u = new User();
				u.uid = num(a[1]); u.username = a[2]; u.email = a[3]; u.nickname = a[4]; u.pwd = md5(a[5]);
				u.group = a[6]; u.mi = num(a[7]); u.flowers = num(a[8]);
				users.put(u.uid, u);
				nextUid = Math.max(nextUid, u.uid + 1);
				break;
			case "thread":
				Topic t = newTopic(num(a[1]), num(a[2]), num(a[3]), t0 - num(a[4]), num(a[7]), a[9], a[10]);
				t.recommend = num(a[5]); t.digest = num(a[6]); t.hits = num(a[8]);
				break;
			case "reply":
				reply(topics.get(num(a[1])), users.get(num(a[2])), t0 - num(a[3]), num(a[4]), a[5]);
				break;
			case "pm":
				addPm(num(a[1]), num(a[2]), t0 - num(a[3]), a[5]).unread = num(a[4]) == 1;
				break;
			case "fav":
				favs.computeIfAbsent(num(a[1]), k -> new LinkedHashSet<>()).add(num(a[2]));
				break;
			case "app":
				appVersion = num(a[1]); appMessage = a[2];
				break;
			}
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write(("stand-in package, versionCode " + appVersion).getBytes(StandardCharsets.UTF_8));
		}
		apk = bo.toByteArray();
	}

	private Topic newTopic(int tid, int fid, int uid, long time, int client, String title, String content) {
		Topic t = new Topic();
		t.tid = tid; t.fid = fid; t.uid = uid; t.time = t.lastpost = time; t.client = client; t.title = title;
		topics.put(tid, t);
		nextTid = Math.max(nextTid, tid + 1);
		t.firstPid = newPost(tid, uid, time, client, content).pid;
		return t;
	}

	private Post newPost(int tid, int uid, long time, int client, String content) {
		Post p = new Post();
		p.pid = ++nextPid; p.tid = tid; p.uid = uid; p.time = time; p.client = client; p.content = content;
		posts.put(p.pid, p);
		return p;
	}

	private Post addReply(Topic t, int uid, long time, int client, String content) {
		Post p = newPost(t.tid, uid, time, client, content);
		t.replies++;
		t.lastpost = Math.max(t.lastpost, time);
		return p;
	}

	private Pm addPm(int from, int to, long time, String content) {
		Pm m = new Pm();
		m.id = nextPm++; m.from = from; m.to = to; m.time = time; m.content = content; m.unread = true;
		pms.add(m);
		return m;
	}

	// ---------------------------------------------------------------- http

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> q = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), q);
			if (ctype.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), q);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
			synchronized (this) {
				if (path.startsWith("/api/")) {
					String xml = api(path.substring(5), q, base, ctype, body);
					if (xml == null) { send(ex, 404, "text/plain", new byte[0]); return; }
					send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
					send(ex, 200, "image/jpeg", uploads.get(path.substring(9)));
				} else if (path.startsWith("/avatar/") || path.startsWith("/images/")) {
					send(ex, 200, "image/png", avatarPng());
				} else if (path.equals("/download/fenrivo.apk")) {
					send(ex, 200, "application/vnd.android.package-archive", apk);
				} else if (path.equals("/weibo/share")) {
					weiboShares.add(new TreeMap<>(q).toString());
					send(ex, 200, "text/xml; charset=utf-8", result(100, "OK").getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/thread.php")) {
					String html = threadHtml(num(q.get("tid")));
					if (html == null) send(ex, 404, "text/plain", new byte[0]);
					else send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(data); }
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- api

	private String api(String op, Map<String, String> q, String base, String ctype, byte[] body) {
		int page = Math.max(1, num(q.get("page")));
		User me = byName(q.get("username"));
		switch (op) {
		case "forums": {
			StringBuilder sb = new StringBuilder("<forums>");
			for (Forum f : forums.values())
				sb.append("<forum>").append(el("fid", f.fid)).append(el("title", f.title)).append(el("order", f.order))
						.append(el("parentID", f.parent)).append(el("fUlr", base + "forum.php?fid=" + f.fid)).append("</forum>");
			return sb.append("</forums>").toString();
		}
		case "threads": {
			int size = num(q.get("size")) > 0 ? num(q.get("size")) : PAGE_SIZE, filter = num(q.get("filter"));
			Set<Integer> fids = withChildren(List.of(num(q.get("fid"))));
			Comparator<Topic> order = filter == 3 ? Comparator.comparingInt((Topic t) -> t.replies).thenComparingInt(t -> t.hits).reversed() : byLastPost();
			return threadList(select(t -> fids.contains(t.fid) && (filter != 2 || t.digest == 1), order), page, size, true, "", base);
		}
		case "hot": {
			List<Integer> ids = new ArrayList<>();
			Matcher m = Pattern.compile("\\d+").matcher(String.valueOf(q.get("fids")));
			while (m.find()) ids.add(Integer.parseInt(m.group()));
			Set<Integer> fids = ids.isEmpty() ? forums.keySet() : withChildren(ids);
			long newest = topics.values().stream().filter(t -> t.fid == BAOLIAO_FID).mapToLong(t -> t.time).max().orElse(0);
			return threadList(select(t -> fids.contains(t.fid), Comparator.comparingInt((Topic t) -> t.replies * 10 + t.hits).reversed()),
					page, PAGE_SIZE, false, el("newbaoliaotime", newest), base);
		}
		case "baoliao":
			return threadList(select(t -> t.fid == BAOLIAO_FID, Comparator.comparingLong((Topic t) -> t.time).reversed()), page, PAGE_SIZE, true, "", base);
		case "userthreads": {
			int uid = num(q.get("uid"));
			return threadList(select(t -> t.uid == uid, Comparator.comparingLong((Topic t) -> t.time).reversed()), page, PAGE_SIZE, true, "", base);
		}
		case "favorites": {
			List<Topic> list = new ArrayList<>();
			for (int tid : favs.getOrDefault(num(q.get("uid")), new LinkedHashSet<>())) if (topics.containsKey(tid)) list.add(0, topics.get(tid));
			return threadList(list, page, PAGE_SIZE, true, "", base);
		}
		case "search": {
			String kw = pct(q.getOrDefault("keyword", "")).trim().toLowerCase();
			return threadList(kw.isEmpty() ? new ArrayList<>() : select(t -> t.title.toLowerCase().contains(kw)
					|| posts.get(t.firstPid).content.toLowerCase().contains(kw), byLastPost()), page, PAGE_SIZE, true, "", base);
		}
		case "fav": {
			int uid = num(q.get("uid")), tid = num(q.get("tid"));
			if (!users.containsKey(uid)) return result(102, "请先登录");
			if (!topics.containsKey(tid)) return result(102, "帖子不存在");
			Set<Integer> set = favs.computeIfAbsent(uid, k -> new LinkedHashSet<>());
			if (num(q.get("mode")) == 1) { set.add(tid); return result(100, "收藏成功"); }
			set.remove(tid);
			return result(100, "已取消收藏");
		}
		case "upload": {
			byte[] data = filedata(ctype, body);
			if (data == null) return result(0, "没有收到图片");
			String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
			uploads.put(name, data);
			return result(100, base + "uploads/" + name);
		}
		case "post":
			return post(q, me, base);
		case "thread":
			return thread(q, page, base);
		case "register":
			return register(q, base);
		case "login": {
			if (!PASS_KEY.equals(q.get("passkey"))) return result(102, "校验失败");
			String name = q.getOrDefault("username", "");
			User u = users.values().stream().filter(x -> name.equals(x.username) || name.equalsIgnoreCase(x.email)).findFirst().orElse(null);
			if (u == null || !u.pwd.equals(q.get("password"))) return result(102, "用户名或密码错误");
			return "<root>" + result(100, "登录成功") + userInfo(u, base) + "</root>";
		}
		case "userinfo":
			return userProfile(users.get(num(q.get("uid"))), "1".equals(q.get("self")), base);
		case "pm":
			if (me == null) return result(102, "用户不存在");
			return num(q.get("filter")) == 1 ? remindList(me, page, base) : conversations(me, page, base);
		case "pmdialog": {
			if (me == null) return result(102, "用户不存在");
			int other = num(q.get("touid"));
			List<Pm> list = pms.stream().filter(m -> visible(m, me.uid) && (m.from == other || m.to == other) && (m.from == me.uid || m.to == me.uid))
					.sorted(Comparator.comparingInt((Pm m) -> m.id).reversed()).collect(Collectors.toList());
			if (list.isEmpty()) return result(101, "暂无对话");
			StringBuilder sb = new StringBuilder("<root>").append(el("pages", pages(list.size(), PAGE_SIZE))).append("<pms>");
			for (Pm m : slice(list, page, PAGE_SIZE))
				sb.append("<pm>").append(el("id", m.id)).append(el("msgfrom", nick(m.from))).append(el("msgfromid", m.from)).append(el("title", ""))
						.append(el("isread", m.unread ? 1 : 0)).append(el("time", m.time)).append(el("content", m.content)).append("</pm>");
			return sb.append("</pms></root>").toString();
		}
		case "pmsend": {
			if (!PASS_KEY.equals(q.get("passkey"))) return result(102, "校验失败");
			if (me == null) return result(102, "用户不存在");
			User to = users.get(num(q.get("msguid")));
			String text = pct(q.getOrDefault("message", "")).trim();
			if (to == null) return result(102, "收信人不存在");
			if (text.isEmpty()) return result(102, "内容不能为空");
			addPm(me.uid, to.uid, now(), text);
			return result(100, "发送成功");
		}
		case "pmdel": {
			if (me == null) return result(102, "用户不存在");
			int other = num(q.get("touid"));
			boolean all = "1".equals(q.get("all"));
			for (Pm m : pms) {
				if (m.from == me.uid && (all || m.to == other)) m.delFrom = true;
				if (m.to == me.uid && (all || m.from == other)) m.delTo = true;
			}
			return result(100, "删除成功");
		}
		case "pmread": {
			if (me == null) return result(102, "用户不存在");
			Set<Integer> ids = new LinkedHashSet<>();
			for (String s : q.getOrDefault("ids", "").split("\\|")) ids.add(num(s));
			for (Pm m : pms) if (m.to == me.uid && ids.contains(m.id)) m.unread = false;
			return result(100, "");
		}
		case "reminddel": {
			if (me == null) return result(102, "用户不存在");
			int id = num(q.get("id"));
			reminds.removeIf(r -> r.uid == me.uid && ("1".equals(q.get("all")) || r.id == id));
			return result(100, "删除成功");
		}
		case "remindread": {
			if (me == null) return result(102, "用户不存在");
			int id = num(q.get("id"));
			for (Remind r : reminds) if (r.uid == me.uid && r.id == id) r.unread = false;
			return result(100, "");
		}
		case "zzdtime": {
			Topic z = topics.values().stream().filter(t -> t.recommend == 3).max(Comparator.comparingLong(t -> t.time)).orElse(null);
			if (z == null) return result(101, "");
			return "<result><state>100</state><message></message>" + el("zhidao_tid", z.tid) + el("zhidao_time", z.time) + "</result>";
		}
		case "newpm": {
			if (me == null) return result(102, "用户不存在");
			long n = pms.stream().filter(m -> m.to == me.uid && m.unread && !m.delTo).count()
					+ reminds.stream().filter(r -> r.uid == me.uid && r.unread).count();
			return "<result><state>100</state>" + el("message", n) + newLists(me) + "</result>";
		}
		case "feedback": {
			String content = q.getOrDefault("content", "").trim();
			if (content.isEmpty()) return result(102, "请填写反馈内容");
			feedbacks.add(q.getOrDefault("uid", "") + "|" + q.getOrDefault("username", "") + "|" + q.getOrDefault("nickname", "") + "|" + content);
			return result(100, "感谢您的反馈");
		}
		case "update":
			return "<app>" + el("forumTimeStamp", started) + el("version", appVersion) + el("download", base + "download/fenrivo.apk")
					+ el("updateMessage", appMessage) + "</app>";
		}
		return null;
	}

	private String post(Map<String, String> q, User me, String base) {
		if (!PASS_KEY.equals(q.get("passkey"))) return result(102, "校验失败");
		if (me == null) return result(102, "用户不存在，请重新登录");
		String title = pct(q.getOrDefault("title", "")).trim(), content = pct(q.getOrDefault("content", ""));
		String action = q.getOrDefault("action", "");
		Topic t = topics.get(num(q.get("tid")));
		Post p;
		if (action.equals("reply")) {
			if (t == null) return result(102, "帖子不存在");
			if (content.trim().isEmpty()) return result(102, "内容不能为空");
			p = reply(t, me, now(), 2, content);
		} else if (action.equals("edit")) {
			p = posts.get(num(q.get("pid")));
			if (t == null || p == null || p.tid != t.tid) return result(102, "帖子不存在");
			if (p.uid != me.uid) return result(102, "只能编辑自己的帖子");
			p.content = content;
			if (p.pid == t.firstPid && !title.isEmpty()) t.title = title;
		} else {
			Forum f = forums.get(num(q.get("fid")));
			if (f == null) return result(102, "版块不存在");
			if (title.isEmpty() || content.trim().isEmpty()) return result(102, "标题和内容不能为空");
			t = newTopic(nextTid, f.fid, me.uid, now(), 2, title, content);
			p = posts.get(t.firstPid);
		}
		return "<root>" + result(100, "发表成功") + "<thread>" + el("threadId", t.tid) + el("pid", p.pid) + el("forumid", t.fid) + "</thread></root>";
	}

	/** A reply; reminds the thread's author, and the quoted post's author for a quote. */
	private Post reply(Topic t, User me, long time, int client, String content) {
		Post p = addReply(t, me.uid, time, client, content);
		Matcher m = Pattern.compile("\\[quote\\].*?findpost&pid=(\\d+)", Pattern.DOTALL).matcher(content);
		Post quoted = m.find() ? posts.get(num(m.group(1))) : null;
		if (t.uid != me.uid) remind(t.uid, me, "回复了您的帖子", t, time);
		if (quoted != null && quoted.uid != me.uid && quoted.uid != t.uid) remind(quoted.uid, me, "引用了您的回复", t, time);
		return p;
	}

	private void remind(int uid, User from, String what, Topic t, long time) {
		Remind r = new Remind();
		r.id = nextRemind++; r.uid = uid; r.from = from.uid; r.time = time; r.unread = true; r.tid = t.tid; r.what = what;
		reminds.add(r);
	}

	private String thread(Map<String, String> q, int page, String base) {
		Topic t = topics.get(num(q.get("tid")));
		if (t == null) return result(0, "帖子不存在或已被删除");
		int viewer = num(q.get("uid"));
		String only = q.get("authorid");
		List<Post> replies = posts.values().stream().filter(p -> p.tid == t.tid && p.pid != t.firstPid
				&& (only == null || String.valueOf(p.uid).equals(only))).collect(Collectors.toList());
		if (page == 1) t.hits++;
		Post first = posts.get(t.firstPid);
		List<String> images = new ArrayList<>();
		Matcher m = Pattern.compile("\\[img\\](.+?)\\[/img\\]").matcher(first.content);
		while (m.find()) images.add(m.group(1));
		User a = users.get(t.uid);
		StringBuilder sb = new StringBuilder("<root>").append(result(100, "")).append("<thread>")
				.append(el("pages", pages(replies.size(), PAGE_SIZE))).append(el("threadId", t.tid)).append(el("pid", t.firstPid))
				.append(el("forumid", t.fid)).append(el("title", enc(t.title))).append(el("author", nick(t.uid))).append(el("authorid", t.uid))
				.append(el("username", a == null ? "" : a.username)).append(el("client", t.client)).append(el("replies", t.replies))
				.append(el("hits", t.hits)).append(el("time", t.time)).append(el("content", rendered(first.content)))
				.append(el("images", String.join(",", images)))
				.append(el("fav", favs.getOrDefault(viewer, new LinkedHashSet<>()).contains(t.tid) ? 1 : 0))
				.append(el("link", base + "thread.php?tid=" + t.tid)).append("</thread><replylist>");
		for (Post p : slice(replies, page, PAGE_SIZE))
			sb.append("<reply>").append(el("pid", p.pid)).append(el("author", nick(p.uid))).append(el("authorid", p.uid))
					.append(el("time", p.time)).append(el("client", p.client)).append(el("content", rendered(p.content))).append("</reply>");
		return sb.append("</replylist></root>").toString();
	}

	/** A post's content as a forum serves it: size and colour tags rendered away, a written "\n" as a line break. */
	private static String rendered(String content) {
		return content.replaceAll("\\[/?(size|color)(=[^\\]]*)?\\]", "").replace("\\n", "<br />");
	}

	private String register(Map<String, String> q, String base) {
		boolean keyOk = PASS_KEY.equals(q.get("passkey"));
		String nickname = q.getOrDefault("nickname", "").trim(), email = q.getOrDefault("email", "").trim();
		boolean nickTaken = users.values().stream().anyMatch(u -> u.nickname.equals(nickname));
		boolean mailTaken = users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email));
		if ("verify".equals(q.get("action"))) {
			if (!keyOk || (nickname.isEmpty() && email.isEmpty())) return result(0, "");
			if (!nickname.isEmpty() && nickTaken) return result(102, "该昵称已被使用");
			if (!email.isEmpty() && mailTaken) return result(103, "该邮箱已被注册");
			return result(100, "可以使用");
		}
		if (!keyOk) return result(102, "校验失败");
		String pwd = q.getOrDefault("password", "");
		if (nickname.isEmpty() || email.isEmpty() || pwd.isEmpty()) return result(102, "请填写完整的注册信息");
		if (nickTaken) return result(102, "该昵称已被使用");
		if (mailTaken) return result(103, "该邮箱已被注册");
		User u = new User();
		u.uid = nextUid++; u.email = email; u.nickname = nickname; u.pwd = pwd; u.group = "新手上路";
		u.username = q.getOrDefault("username", "").isEmpty() ? email : q.get("username");
		users.put(u.uid, u);
		return "<root>" + result(100, "注册成功") + userInfo(u, base) + "</root>";
	}

	private String userInfo(User u, String base) {
		return "<userInfo>" + el("username", u.username) + el("uid", u.uid) + el("nickname", u.nickname) + el("email", u.email)
				+ el("mi", u.mi) + el("flowers", u.flowers) + el("myThreadCount", countThreads(u.uid)) + el("avatar", avatar(u.uid, base)) + "</userInfo>";
	}

	private String userProfile(User u, boolean self, String base) {
		if (u == null) return result(102, "用户不存在");
		StringBuilder sb = new StringBuilder("<result><state>100</state><message></message>")
				.append(el("uid", u.uid)).append(el("username", u.username)).append(el("nickname", u.nickname))
				.append(el("grouptitle", u.group)).append(el("mi", u.mi)).append(el("flowers", u.flowers))
				.append(el("posts", posts.values().stream().filter(p -> p.uid == u.uid).count()))
				.append(el("mythreads_count", countThreads(u.uid)))
				.append(el("favorites_count", favs.getOrDefault(u.uid, new LinkedHashSet<>()).size()))
				.append(el("avatar", avatar(u.uid, base)));
		if (self) {
			sb.append(el("newpms", pms.stream().filter(m -> m.to == u.uid && m.unread && !m.delTo).count()))
					.append(el("newremind", reminds.stream().filter(r -> r.uid == u.uid && r.unread).count())).append(newLists(u));
		}
		return sb.append("</result>").toString();
	}

	/** newpmlist (one item per partner with unread messages) and newremindid. */
	private String newLists(User u) {
		Map<Integer, Long> last = new LinkedHashMap<>();
		for (Pm m : pms) if (m.to == u.uid && m.unread && !m.delTo) last.merge(m.from, m.time, Math::max);
		StringBuilder sb = new StringBuilder("<newpmlist>");
		last.forEach((from, time) -> sb.append("<item>").append(el("msgfromid", from)).append(el("lasttimestamp", time)).append("</item>"));
		sb.append("</newpmlist>");
		return sb.append(el("newremindid", reminds.stream().filter(r -> r.uid == u.uid && r.unread)
				.map(r -> String.valueOf(r.id)).collect(Collectors.joining(",")))).toString();
	}

	private String conversations(User me, int page, String base) {
		Map<Integer, List<Pm>> byPartner = new LinkedHashMap<>();
		for (Pm m : pms) if (visible(m, me.uid) && (m.from == me.uid || m.to == me.uid))
			byPartner.computeIfAbsent(m.from == me.uid ? m.to : m.from, k -> new ArrayList<>()).add(m);
		List<Map.Entry<Integer, List<Pm>>> list = new ArrayList<>(byPartner.entrySet());
		list.sort(Comparator.comparingInt((Map.Entry<Integer, List<Pm>> e) -> e.getValue().get(e.getValue().size() - 1).id).reversed());
		if (list.isEmpty()) return result(101, "暂无站短");
		StringBuilder sb = new StringBuilder("<root>").append(el("pages", pages(list.size(), PAGE_SIZE))).append("<pms>");
		for (Map.Entry<Integer, List<Pm>> e : slice(list, page, PAGE_SIZE)) {
			Pm latest = e.getValue().get(e.getValue().size() - 1);
			long unread = e.getValue().stream().filter(m -> m.to == me.uid && m.unread).count();
			sb.append("<pm>").append(el("id", latest.id)).append(el("msgfrom", nick(e.getKey()))).append(el("msgfromid", e.getKey()))
					.append(el("title", latest.content)).append(el("isread", unread > 0 ? 1 : 0)).append(el("time", latest.time))
					.append(el("content", latest.content)).append(el("newcount", unread)).append(el("msgcount", e.getValue().size()))
					.append(el("avatar", avatar(e.getKey(), base))).append("</pm>");
		}
		return sb.append("</pms></root>").toString();
	}

	private String remindList(User me, int page, String base) {
		List<Remind> list = reminds.stream().filter(r -> r.uid == me.uid).sorted(Comparator.comparingInt((Remind r) -> r.id).reversed())
				.collect(Collectors.toList());
		if (list.isEmpty()) return result(101, "暂无提醒");
		StringBuilder sb = new StringBuilder("<root>").append(el("pages", pages(list.size(), PAGE_SIZE))).append("<pms>");
		for (Remind r : slice(list, page, PAGE_SIZE)) {
			String title = topics.containsKey(r.tid) ? topics.get(r.tid).title : "";
			String text = nick(r.from) + " " + r.what + " [url=" + base + "thread.php?tid=" + r.tid + "]" + title + "[/url]";
			sb.append("<pm>").append(el("id", r.id)).append(el("msgfrom", nick(r.from))).append(el("msgfromid", r.from)).append(el("title", text))
					.append(el("isread", r.unread ? 1 : 0)).append(el("time", r.time)).append(el("content", enc(text))).append("</pm>");
		}
		return sb.append("</pms></root>").toString();
	}

	private String threadList(List<Topic> all, int page, int size, boolean paged, String extra, String base) {
		List<Topic> part = slice(all, page, size);
		StringBuilder sb = new StringBuilder("<root>").append(extra);
		if (paged) sb.append(el("pages", pages(all.size(), size))).append(el("count", all.size()));
		if (part.isEmpty()) return sb.append(result(101, "暂无帖子")).append("</root>").toString();
		sb.append("<threads>");
		int order = (page - 1) * size;
		for (Topic t : part)
			sb.append("<thread>").append(el("id", t.tid)).append(el("title", enc(t.title))).append(el("recommend", t.recommend))
					.append(el("author", nick(t.uid))).append(el("authorid", t.uid)).append(el("client", t.client))
					.append(el("replies", t.replies)).append(el("hits", t.hits)).append(el("time", t.time))
					.append(el("url", base + "thread.php?tid=" + t.tid)).append(el("order", ++order)).append(el("img", "")).append("</thread>");
		return sb.append("</threads></root>").toString();
	}

	private String threadHtml(int tid) {
		Topic t = topics.get(tid);
		if (t == null) return null;
		StringBuilder sb = new StringBuilder("<h1>").append(esc(t.title)).append("</h1>");
		for (Post p : posts.values()) if (p.tid == tid)
			sb.append("<p><a href=\"space.php?uid=").append(p.uid).append("\">").append(esc(nick(p.uid))).append("</a>: ").append(esc(p.content)).append("</p>");
		return sb.toString();
	}

	// ---------------------------------------------------------------- helpers

	private List<Topic> select(Predicate<Topic> p, Comparator<Topic> order) {
		return topics.values().stream().filter(p).sorted(order).collect(Collectors.toList());
	}

	private static Comparator<Topic> byLastPost() {
		return Comparator.comparingLong((Topic t) -> t.lastpost).reversed();
	}

	private Set<Integer> withChildren(List<Integer> fids) {
		Set<Integer> s = new LinkedHashSet<>(fids);
		for (Forum f : forums.values()) if (fids.contains(f.parent)) s.add(f.fid);
		return s;
	}

	private User byName(String name) {
		if (name == null || name.isEmpty()) return null;
		return users.values().stream().filter(u -> name.equals(u.username)).findFirst().orElse(null);
	}

	private static boolean visible(Pm m, int uid) {
		return !(m.from == uid && m.delFrom) && !(m.to == uid && m.delTo);
	}

	private long countThreads(int uid) {
		return topics.values().stream().filter(t -> t.uid == uid).count();
	}

	private String nick(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.nickname;
	}

	private static String avatar(int uid, String base) {
		return base + "avatar/" + uid + ".png";
	}

	private static byte[] avatarPng() throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x3399cc);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	/** The bytes of the multipart part named Filedata. */
	private static byte[] filedata(String ctype, byte[] body) {
		int b = ctype.indexOf("boundary=");
		if (b < 0) return null;
		byte[] delim = ("\r\n--" + ctype.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("name=\"Filedata\"");
		if (at < 0) return null;
		int start = text.indexOf("\r\n\r\n", at);
		if (start < 0) return null;
		start += 4;
		int end = text.indexOf(new String(delim, StandardCharsets.ISO_8859_1), start);
		if (end < 0) end = body.length;
		return java.util.Arrays.copyOfRange(body, start, end);
	}

	private static <T> List<T> slice(List<T> all, int page, int size) {
		int from = (page - 1) * size;
		return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static int pages(int count, int size) {
		return Math.max(1, (count + size - 1) / size);
	}

	private static String result(int state, String message) {
		return "<result>" + el("state", state) + el("message", message) + "</result>";
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** URL-encodes text the app URL-decodes (list and thread titles, remind content). */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Decodes %XX once more, leaving '+' and stray '%' alone (the app pre-encodes quote tags and the search keyword). */
	static String pct(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			int c = s.codePointAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				o.writeBytes(new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8));
			}
		}
		return o.toString(StandardCharsets.UTF_8);
	}

	private static int num(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
