/*
 * Backend stand-in: stands in for the channel's server, which can't be had, and for the Twitter
 * OAuth endpoints twitter4j calls. JDK only. It serves every host of stubs/hosts on 127.0.0.1, HTTP
 * on 80 and HTTPS on 443 (key store: system property stubs.keystore, else server.jks beside the
 * javax.net.ssl.trustStore, else target/server.jks; made by stubs/server/keys.sh). Data files are in
 * stubs/server/data (system property stubs.data), state is in memory.
 *
 * Replies are shaped as the app's callers parse them (Charon, DbHelper, WidgetGuideProvider,
 * LoginFragment2, ImageFetcher). Calls signed with X-Torritro-device-signature are checked as
 * Charon.buildAuthHeader makes it: 8 hex digits of the device id, then the MD5 of
 * hid \n /mobile/<target> [\n POST \n name=value \n ...] \n hid. A wrong or missing signature gets
 * {"status":20}, a signed device with no user {"status":21}, bad values {"status":22}, nothing on air
 * {"status":30}.
 *
 * Settings (system properties, read on each request): stubs.prelaunch (URL of a page the app shows
 * after boot, sent with register and signin), stubs.offair (comma-separated yyyy-MM-dd days with no
 * shows), stubs.twitter.user (screen name that authorizes on the Twitter page), stubs.checkin.banners
 * ("preId,postId", either may be empty: the check-in banners instead of the rotation by event),
 * stubs.comments.since (minutes: only the comments that recent), stubs.spotlight (how many spotlight
 * rows the video index lists).
 *
 * Run alone: java -cp <classes> stubs.server.Backend; in process: Backend.start().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.server.Guide.Program;
import stubs.server.Guide.Show;

public class Backend implements HttpHandler
{
	private static final String SIGNATURE = "X-Torritro-device-signature";
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	/*
	 * ImageFetcher casts URLConnection.getContent() to an InputStream; on the JDK the content of an
	 * "image/png" reply is an image producer instead (java.desktop's content handlers), so images go
	 * out under PNG's older type name, which reaches the app as a plain stream.
	 */
	private static final String IMAGE_TYPE = "image/x-png";
	private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
	private static final DateTimeFormatter DM = DateTimeFormatter.ofPattern("dd/MM HH:mm");

	private static Backend running;

	private final Path dir;
	private final Guide guide;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private HttpsServer https;

	/* data */
	private final Map<Integer, String[]> banners = new LinkedHashMap<Integer, String[]>();
	private final List<String[]> badges, sync, videos, spotlight, collections, accounts;
	private final List<String> streams = new ArrayList<String>();

	/* state */
	private final Map<Integer, Device> devices = new HashMap<Integer, Device>();
	private final List<User> users = new ArrayList<User>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<String, Integer> tickets = new HashMap<String, Integer>();
	private final Map<String, OAuth> requestTokens = new HashMap<String, OAuth>();
	private final Map<String, OAuth> accessTokens = new HashMap<String, OAuth>();
	private int nextDevice = 4096, nextUser = 101, nextCheckin = 9001, nextComment, nextTweet;

	private static final class Device
	{
		int id;
		String hid, token;
		User user;
	}

	private static final class User
	{
		int id;
		String name, email;
		String[] twitter;		// account row of the OAuth stand-in, null if not connected
		String fbid;
		final Set<Integer> likes = new LinkedHashSet<Integer>();
		final Map<Integer, Integer> reminders = new LinkedHashMap<Integer, Integer>();	// eid -> ob_id
		final List<int[]> checkins = new ArrayList<int[]>();								// id, ob_id, eid
		final List<String[]> badges = new ArrayList<String[]>();
		final Set<Integer> videoLikes = new HashSet<Integer>();
		final Set<String> promos = new HashSet<String>();									// checkinId:bannerId
		final Set<Integer> retweets = new HashSet<Integer>(), favourites = new HashSet<Integer>();
	}

	private static final class Comment
	{
		int id, parentId;
		long tid = -1;
		LocalDateTime time;
		String name, image, screenName, text;
	}

	private static final class OAuth
	{
		String token, secret, callback, verifier;
		String[] account;
	}

	private static final class Req
	{
		String method, host, path, target;
		Map<String, String> headers = new HashMap<String, String>();
		List<String[]> body = new ArrayList<String[]>();
		Map<String, String> values = new HashMap<String, String>();

		String get(String name)
		{
			return values.get(name);
		}

		int getInt(String name, int fallback)
		{
			try
			{
				return Integer.parseInt(values.get(name).trim());
			}
			catch(Exception ex)
			{
				return fallback;
			}
		}
	}

	private static final class Reply
	{
		int code;
		String type, location;
		byte[] body;

		Reply(int code, String type, byte[] body)
		{
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * Starts the stand-in, or returns the one this JVM already runs. When another process holds the
	 * ports, waits for them (system property stubs.wait, seconds, 300 by default).
	 */
	public static synchronized Backend start() throws Exception
	{
		if(running != null)
			return running;
		String pid = String.valueOf(ProcessHandle.current().pid());
		Backend b = new Backend(Paths.get(System.getProperty("stubs.data", "stubs/server/data")));
		for(int tries = Integer.getInteger("stubs.wait", 300) * 2; ; tries--)
		{
			try
			{
				b.listen();
				break;
			}
			catch(BindException ex)
			{
				// Started in this JVM by another class loader (a Robolectric sandbox): that one serves.
				if(pid.equals(System.getProperty("stubs.server.pid")))
					break;
				if(tries <= 0)
					throw ex;
				Thread.sleep(500);
			}
		}
		System.setProperty("stubs.server.pid", pid);
		running = b;
		return b;
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("Backend stand-in: http://127.0.0.1:80 and https://127.0.0.1:443");
		new CountDownLatch(1).await();
	}

	private Backend(Path dir) throws Exception
	{
		this.dir = dir;
		guide = new Guide(dir);
		for(String[] r : Guide.tsv(dir.resolve("banners.tsv")))
			banners.put(Integer.parseInt(r[0]), r);
		badges = Guide.tsv(dir.resolve("badges.tsv"));
		sync = Guide.tsv(dir.resolve("sync.tsv"));
		videos = Guide.tsv(dir.resolve("videos.tsv"));
		spotlight = Guide.tsv(dir.resolve("spotlight.tsv"));
		collections = Guide.tsv(dir.resolve("collections.tsv"));
		accounts = Guide.tsv(dir.resolve("twitter.tsv"));
		for(String line : Files.readAllLines(dir.resolve("streams.txt")))
			if(!line.isBlank() && !line.startsWith("#"))
				streams.add(line.trim());
		LocalDateTime now = Guide.now();
		for(String[] r : Guide.tsv(dir.resolve("comments.tsv")))
		{
			Comment c = new Comment();
			c.id = Integer.parseInt(r[0]);
			c.parentId = Integer.parseInt(r[1]);
			c.time = now.minusMinutes(Integer.parseInt(r[2]));
			c.name = r[3];
			c.screenName = r[4].equals("-") ? null : r[4];
			c.tid = r[5].equals("-") ? -1 : Long.parseLong(r[5]);
			c.text = r[6];
			c.image = "https://www.media-site.example/img/avatar/" + (c.screenName != null ? c.screenName : "c" + c.id) + "_96x96.png";
			comments.add(c);
			nextComment = Math.max(nextComment, c.id + 1);
			nextTweet = (int) Math.max(nextTweet, c.tid + 1);
		}
	}

	private void listen() throws Exception
	{
		String keystore = System.getProperty("stubs.keystore");
		String trust = System.getProperty("javax.net.ssl.trustStore");
		if(keystore == null && trust != null && new File(new File(trust).getParentFile(), "server.jks").isFile())
			keystore = new File(new File(trust).getParentFile(), "server.jks").getPath();
		if(keystore == null)
			keystore = "target/server.jks";
		File keys = new File(keystore);
		if(!keys.isFile() && new File("stubs/server/keys.sh").isFile())
			new ProcessBuilder("bash", "stubs/server/keys.sh", keys.getAbsoluteFile().getParent()).inheritIO().start().waitFor();
		KeyStore ks = KeyStore.getInstance("JKS");
		try(InputStream in = new FileInputStream(keys))
		{
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		// The JVM's first TLS provider: under Robolectric that is Conscrypt, beside which the JDK's own
		// TLS engine fails to start (its EC parameters come from Conscrypt then).
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		try
		{
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		}
		catch(IOException ex)
		{
			http.stop(0);
			throw ex;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for(HttpServer s : new HttpServer[] { http, https })
		{
			s.createContext("/", this);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubs-server");
				t.setDaemon(true);
				return t;
			}));
		}
		// Started from a daemon thread, so the servers' own threads are daemons and never keep a
		// test JVM alive.
		Thread t = new Thread(() -> {
			http.start();
			https.start();
		});
		t.setDaemon(true);
		t.start();
		t.join();
	}

	/*
	 * HTTP plumbing
	 */
	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		Reply reply;
		try
		{
			Req r = read(ex);
			String p = r.path.toLowerCase();
			if(p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif"))
				reply = image(r.path);
			else
				synchronized(this)
				{
					reply = route(r);
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if(reply.location != null)
			ex.getResponseHeaders().set("Location", reply.location);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try(OutputStream out = ex.getResponseBody())
		{
			out.write(reply.body);
		}
	}

	private static Req read(HttpExchange ex) throws IOException
	{
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		r.target = ex.getRequestURI().getRawPath() + (query != null ? "?" + query : "");
		for(String name : ex.getRequestHeaders().keySet())
			r.headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
		String host = r.headers.getOrDefault("host", "");
		r.host = host.replaceFirst(":\\d+$", "").toLowerCase();
		if(query != null)
			for(String[] kv : form(query, StandardCharsets.UTF_8))
				r.values.put(kv[0], kv[1]);
		byte[] body = ex.getRequestBody().readAllBytes();
		if(body.length > 0)
		{
			String type = r.headers.getOrDefault("content-type", "");
			Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(type);
			// without a charset: the app's forms are ISO-8859-1, the sign-in page's browser form UTF-8
			Charset cs = m.find() ? Charset.forName(m.group(1))
					: r.path.endsWith("/gateway/gateway.php") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			r.body = form(new String(body, StandardCharsets.ISO_8859_1), cs);
			for(String[] kv : r.body)
				r.values.put(kv[0], kv[1]);
		}
		return r;
	}

	private static List<String[]> form(String s, Charset cs)
	{
		List<String[]> pairs = new ArrayList<String[]>();
		for(String part : s.split("&"))
		{
			if(part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			pairs.add(new String[] { URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), cs),
									 eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), cs) });
		}
		return pairs;
	}

	private static Reply json(Object o)
	{
		Reply r = new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
		if(o instanceof Map && ((Map<?, ?>) o).get("status") instanceof Integer)
		{
			int status = (Integer) ((Map<?, ?>) o).get("status");
			r.code = status == 20 ? 403 : status == 21 ? 401 : status == 0 ? 200 : 400;
		}
		return r;
	}

	private static Reply html(int code, String title, String body)
	{
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
					+ esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
		return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int code, String s)
	{
		return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply redirect(String location)
	{
		Reply r = html(302, "Redirect", "<p><a href=\"" + esc(location) + "\">Continue</a></p>");
		r.location = location;
		return r;
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, Object> ok(Object... kv)
	{
		Map<String, Object> m = Json.obj("status", 0);
		m.putAll(Json.obj(kv));
		return m;
	}

	private static Map<String, Object> fail(int status, String error)
	{
		return Json.obj("status", status, "error", error);
	}

	private String hex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
	}

	/*
	 * Routing
	 */
	private Reply route(Req r) throws Exception
	{
		if(r.host.equals("api.twitter.com"))
			return twitterOAuth(r);
		// Real twitter.com pages list tweets; these only echo the search query or the account name
		// in a heading and one line of text.
		if(r.host.equals("twitter.com"))
			return r.path.startsWith("/search") ? html(200, "Twitter: " + r.get("q"), "<p>Latest tweets for " + esc(String.valueOf(r.get("q"))) + "</p>")
												: html(200, "Twitter: @" + r.path.substring(1), "<p>Tweets of @" + esc(r.path.substring(1)) + "</p>");
		if(r.path.startsWith("/mobile/"))
		{
			String target = r.path.substring(8);
			if(target.equals("gateway/gateway.php"))
				return gateway(r);
			if(target.equals("live/streams"))
			{
				List<Object> list = Json.list();
				for(String s : streams)
					list.add(Json.obj("url", s));
				return json(list);
			}
			Path pages = dir.resolve("pages").normalize();
			Path page = pages.resolve(target).normalize();
			if(page.startsWith(pages) && Files.isRegularFile(page))
				return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(page));
			return api(target, r);
		}
		if(r.path.equals("/"))
			return html(200, r.host, "<p>The channel's site.</p>");
		Matcher m = Pattern.compile("/programmi/(\\d+)").matcher(r.path);
		if(m.matches() && guide.programs.containsKey(Integer.parseInt(m.group(1))))
		{
			Program p = guide.programs.get(Integer.parseInt(m.group(1)));
			return html(200, p.title, "<h2>" + esc(p.subtitle) + "</h2><p>" + esc(p.description) + "</p>");
		}
		m = Pattern.compile("/collezioni/(\\d+)").matcher(r.path);
		if(m.matches() && collection(Integer.parseInt(m.group(1))) != null)
		{
			String[] c = collection(Integer.parseInt(m.group(1)));
			return html(200, c[3], "<h2>" + esc(c[4]) + "</h2><p>" + esc(c[12]) + "</p>");
		}
		m = Pattern.compile("/video/([\\w-]+)").matcher(r.path);
		if(m.matches())
			return html(200, "Video " + m.group(1), "<p>Watch on the app or on YouTube: " + esc(m.group(1)) + "</p>");
		return html(404, "Not found", "<p>" + esc(r.path) + "</p>");
	}

	private Reply api(String target, Req r) throws Exception
	{
		Device dev = null;
		String sig = r.headers.get(SIGNATURE.toLowerCase());
		if(sig != null && !sig.isEmpty())
		{
			dev = verify(sig, r);
			if(dev == null)
				return json(fail(20, "wrong device signature"));
		}
		User user = dev != null ? dev.user : null;
		switch(target)
		{
			// unsigned, or signed only when a user is logged in
			case "register": return json(register(r));
			case "videos/index": return json(videoIndex());
			case "tvguide/get": return guideDay(r, user);
			case "live": return json(live(user));
			case "comments/get/live": return json(commentsGet(r));
			case "videos/collection": return json(videoCollection(r, user));
		}
		if(dev == null)
			return json(fail(20, "device signature missing"));
		switch(target)
		{
			case "signin":
				dev.token = r.get("token");
				return json(withPrelaunch(userFields(ok("auth", true), user)));
			case "connect/twitter": return json(connectTwitter(r, dev));
			case "connect/facebook": return json(connectFacebook(r, dev));
			case "stream/sync": return json(streamSync());
			case "stream/load": return json(streamLoad(r));
			case "videos": return json(videoGroups());
			case "suggestions": return json(suggestion(r));
		}
		if(user == null)
			return json(fail(21, "no user is signed in on this device"));
		switch(target)
		{
			case "profile":
				return json(ok("likes", user.likes.size(), "checkins", user.checkins.size(), "alarms", user.reminders.size(), "badges", user.badges.size()));
			case "like/get": case "checkin/get": case "reminder/get": case "badges/get":
				return json(list(target, r, user));
			case "like/program/add": case "like/program/delete":
				return json(likeProgram(target.endsWith("add"), r.getInt("programId", -1), user));
			case "reminder/new": return json(remind(r, user));
			case "reminder/delete":
				return json(user.reminders.remove(r.getInt("eventId", -1)) != null ? ok("alarms", user.reminders.size()) : fail(22, "no such reminder"));
			case "comments/add/live": return json(commentAdd(r, user));
			case "comments/retweet": case "comments/favourite":
				return json(commentAction(target.endsWith("retweet"), r, user));
			case "checkin/prepare": return json(checkinPrepare(r, user));
			case "checkin/do": return json(checkinDo(r, user));
			case "checkin/do/claimpromo": return json(claimPromo(r, user));
			case "like/video/add": case "like/video/delete":
				return json(likeVideo(target.endsWith("add"), r.getInt("collectionId", -1), user));
			case "disconnect/twitter":
				user.twitter = null;
				return json(userFields(ok(), user));
			case "disconnect/facebook":
				user.fbid = null;
				return json(userFields(ok(), user));
			case "disconnect":
				dev.user = null;
				return json(ok());
		}
		Reply unknown = json(fail(404, "unknown target " + target));
		unknown.code = 404;
		return unknown;
	}

	/*
	 * Devices and users
	 */
	private Device verify(String sig, Req r) throws Exception
	{
		if(!sig.matches("[0-9A-Fa-f]{40}"))
			return null;
		Device d = devices.get((int) Long.parseLong(sig.substring(0, 8), 16));
		if(d == null)
			return null;
		StringBuilder pool = new StringBuilder(d.hid).append('\n').append(r.target);
		if(!r.body.isEmpty())
		{
			pool.append("\nPOST\n");
			for(String[] kv : r.body)
				pool.append(kv[0]).append('=').append(kv[1]).append('\n');
		}
		pool.append('\n').append(d.hid);
		// Charon hashes the string's bytes in the platform charset.
		for(Charset cs : new Charset[] { StandardCharsets.UTF_8, Charset.defaultCharset() })
		{
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pool.toString().getBytes(cs))));
			if(md5.equalsIgnoreCase(sig.substring(8)))
				return d;
		}
		return null;
	}

	private Map<String, Object> register(Req r)
	{
		if(r.get("token") == null || r.get("token").isEmpty())
			return fail(22, "token missing");
		Device d = new Device();
		d.id = nextDevice++;
		d.hid = hex(16);
		d.token = r.get("token");
		devices.put(d.id, d);
		return withPrelaunch(ok("did", String.valueOf(d.id), "hid", d.hid));
	}

	private static Map<String, Object> withPrelaunch(Map<String, Object> m)
	{
		String prelaunch = System.getProperty("stubs.prelaunch", "");
		if(!prelaunch.isEmpty())
			m.put("prelaunch", prelaunch);
		return m;
	}

	private static Map<String, Object> userFields(Map<String, Object> m, User u)
	{
		if(u != null)
		{
			m.put("userId", String.valueOf(u.id));
			m.put("email", u.email);
			m.put("avatar", avatar(u));
			m.put("name", u.name);
			m.put("screen_name", u.twitter != null ? u.twitter[1] : "");
			m.put("twitter", u.twitter != null);
			m.put("facebook", u.fbid != null);
		}
		return m;
	}

	private static String avatar(User u)
	{
		return "https://www.tvchannel.example/img/avatar/u" + u.id + "_128x128.png";
	}

	private User userBy(String field, String value)
	{
		for(User u : users)
			if(value != null && (field.equals("email") ? value.equalsIgnoreCase(u.email)
								: field.equals("fbid") ? value.equals(u.fbid)
								: u.twitter != null && value.equals(u.twitter[0])))
				return u;
		return null;
	}

	private User newUser(String name, String email)
	{
		User u = new User();
		u.id = nextUser++;
		u.name = name;
		u.email = email;
		users.add(u);
		return u;
	}

	/** The gateway: a form for name and e-mail that binds the signing device to that user. */
	private Reply gateway(Req r) throws Exception
	{
		if(r.method.equals("POST"))
		{
			Integer did = tickets.get(r.get("ticket"));
			if(did == null)
				return html(403, "Sign in", "<p>This sign-in page has expired. Open it again from the app.</p>");
			String name = r.get("name") == null ? "" : r.get("name").trim();
			String email = r.get("email") == null ? "" : r.get("email").trim();
			if(name.isEmpty() || !EMAIL.matcher(email).matches())
				return gatewayForm(r.get("ticket"), name, email, "Please give your name and a valid e-mail address.");
			User u = userBy("email", email);
			devices.get(did).user = u != null ? u : newUser(name, email);
			tickets.remove(r.get("ticket"));
			return redirect("torritro://authentication");
		}
		String sig = r.headers.get(SIGNATURE.toLowerCase());
		Device d = sig == null ? null : verify(sig, r);
		if(d == null)
			return html(403, "Sign in", "<p>This device is not recognised. Open the sign-in page from the app.</p>");
		String ticket = hex(12);
		tickets.put(ticket, d.id);
		return gatewayForm(ticket, "", "", "");
	}

	private Reply gatewayForm(String ticket, String name, String email, String error)
	{
		return html(200, "Sign in",
			(error.isEmpty() ? "" : "<p class=\"error\">" + esc(error) + "</p>")
			+ "<form method=\"post\" action=\"/mobile/gateway/gateway.php\">"
			+ "<input type=\"hidden\" name=\"ticket\" value=\"" + esc(ticket) + "\">"
			+ "<p><label>Name <input name=\"name\" value=\"" + esc(name) + "\"></label></p>"
			+ "<p><label>E-mail <input name=\"email\" type=\"email\" value=\"" + esc(email) + "\"></label></p>"
			+ "<p><button type=\"submit\">Sign in</button></p></form>");
	}

	/** Who a social link goes to: the user linked already, else the signed-in one, else the one with that e-mail. */
	private User linkedUser(String key, String id, Device dev, String email)
	{
		User u = userBy(key, id);
		if(u == null)
			u = dev.user;
		if(u == null && email != null)
			u = userBy("email", email);
		return u;
	}

	private Map<String, Object> connectTwitter(Req r, Device dev)
	{
		OAuth at = accessTokens.get(r.get("token"));
		if(at == null || !at.secret.equals(r.get("sense")) || !at.account[0].equals(r.get("twid")))
			return fail(22, "Twitter credentials not valid");
		String email = r.get("email");
		User u = linkedUser("twid", at.account[0], dev, email);
		if(u == null && !EMAIL.matcher(String.valueOf(email)).matches())
			return fail(22, "e-mail not valid");
		if(u == null)
			u = newUser(at.account[2], email);
		u.twitter = at.account;
		dev.user = u;
		return userFields(ok(), u);
	}

	private Map<String, Object> connectFacebook(Req r, Device dev)
	{
		String fbid = r.get("fbid"), email = r.get("email");
		if(r.get("token") == null || r.get("token").isEmpty() || fbid == null || fbid.isEmpty())
			return fail(22, "Facebook credentials missing");
		User u = linkedUser("fbid", fbid, dev, email);
		if(u == null && !EMAIL.matcher(String.valueOf(email)).matches())
			return fail(22, "e-mail not valid");
		if(u == null)
		{
			// The name comes from the address: anna.rossi@... is Anna Rossi.
			StringBuilder name = new StringBuilder();
			for(String part : email.substring(0, email.indexOf('@')).split("[._-]+"))
				if(!part.isEmpty())
					name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			u = newUser(name.toString(), email);
		}
		u.fbid = fbid;
		dev.user = u;
		return userFields(ok(), u);
	}

	/*
	 * Guide and live
	 */
	private Reply guideDay(Req r, User user)
	{
		LocalDate date;
		try
		{
			String[] f = r.get("date").trim().split("-");
			int a = Integer.parseInt(f[0]), m = Integer.parseInt(f[1]), b = Integer.parseInt(f[2]);
			// Charon sends year-month-day, the widget day-month-year.
			date = f[0].length() == 4 ? LocalDate.of(a, m, b) : LocalDate.of(b, m, a);
		}
		catch(Exception ex)
		{
			return json(fail(22, "date not valid"));
		}
		List<Object> list = Json.list();
		for(Show s : guide.day(date))
			list.add(show(s, user));
		return json(list);
	}

	private static Map<String, Object> show(Show s, User user)
	{
		Program p = s.program;
		return Json.obj("id", s.id(), "ob_id", p.obId, "eid", s.eid(),
						"start", s.start.format(Guide.STAMP), "end", s.end.format(Guide.STAMP),
						"title", p.title, "subtitle", p.subtitle, "short_description", p.description,
						"infolink", p.page ? "/programmi/" + p.obId : "",
						"image", Json.obj("src", "/img/show/" + p.obId + "_480x270.png", "width", 480, "height", 270),
						"liked", user != null && user.likes.contains(p.obId),
						"remind", user != null && user.reminders.containsKey(s.eid()));
	}

	private Map<String, Object> live(User user)
	{
		Show s = guide.at(Guide.now());
		if(s == null)
			return fail(30, "nothing on air");
		Show next = guide.next(s);
		Program p = s.program;
		Map<String, Object> m = ok("title", p.title, "subtitle", p.subtitle,
						"image", Json.obj("src", "/img/show/" + p.obId + "_480x270.png", "width", 480, "height", 270),
						"image_super", Json.obj("src", "/img/show/" + p.obId + "_super_1280x400.png", "width", 1280, "height", 400),
						"ob_id", p.obId, "id", s.id(), "eid", s.eid(), "start", s.start.format(Guide.STAMP),
						"infolink", p.page ? "/programmi/" + p.obId : "",
						"liked", user != null && user.likes.contains(p.obId),
						"time", s.start.format(HM) + " - " + s.end.format(HM),
						"short_description", p.description, "hashtag", p.hashtag);
		if(next != null)
		{
			m.put("next_times", next.start.format(HM) + " - " + next.end.format(HM));
			m.put("next_title", next.program.title);
		}
		return m;
	}

	private Map<String, Object> likeProgram(boolean add, int obId, User user)
	{
		if(!guide.programs.containsKey(obId))
			return fail(22, "no such programme");
		if(!add && !user.likes.contains(obId))
			return fail(22, "programme not liked");
		if(add)
			user.likes.add(obId);
		else
			user.likes.remove(obId);
		return ok("likes", user.likes.size());
	}

	private Map<String, Object> remind(Req r, User user)
	{
		Show s = guide.event(r.getInt("eventId", -1));
		if(s == null || s.program.obId != r.getInt("programId", -1))
			return fail(22, "no such event");
		if(!s.end.isAfter(Guide.now()))
			return fail(22, "the show has already aired");
		user.reminders.put(s.eid(), s.program.obId);
		return ok("alarms", user.reminders.size());
	}

	/** like/get, checkin/get, reminder/get, badges/get, from firstRow for rows rows. */
	private Map<String, Object> list(String target, Req r, User user)
	{
		List<Object> all = Json.list();
		if(target.equals("like/get"))
		{
			List<Integer> likes = new ArrayList<Integer>(user.likes);
			Collections.reverse(likes);
			for(int ob : likes)
				all.add(Json.obj("id", ob, "ob_id", ob, "eid", 0, "title", guide.programs.get(ob).title, "picture", "/img/show/" + ob + "_200x200.png"));
		}
		else if(target.equals("checkin/get"))
		{
			for(int i = user.checkins.size() - 1; i >= 0; i--)
			{
				int[] c = user.checkins.get(i);
				Show s = guide.event(c[2]);
				all.add(Json.obj("id", c[0], "ob_id", c[1], "eid", c[2], "title", s.program.title + " " + s.start.format(DM), "picture", "/img/show/" + c[1] + "_200x200.png"));
			}
		}
		else if(target.equals("reminder/get"))
		{
			List<Integer> eids = new ArrayList<Integer>(user.reminders.keySet());
			Collections.sort(eids);
			for(int eid : eids)
			{
				Show s = guide.event(eid);
				all.add(Json.obj("id", eid, "ob_id", s.program.obId, "eid", eid, "title", s.program.title + " " + s.start.format(DM), "picture", "/img/show/" + s.program.obId + "_200x200.png"));
			}
		}
		else
			for(String[] b : user.badges)
				all.add(Json.obj("id", Integer.parseInt(b[0]), "title", b[2], "picture", "/img/badge/" + b[0] + "_200x200.png"));
		int first = Math.max(0, r.getInt("firstRow", 0)), rows = r.getInt("rows", 100);
		return ok("results", all.subList(Math.min(first, all.size()), Math.min(all.size(), first + Math.max(rows, 0))), "length", all.size());
	}

	/*
	 * Comments
	 */
	private Map<String, Object> commentsGet(Req r)
	{
		int first = r.getInt("firstCommentId", 0), rows = r.getInt("rows", 0);
		if(rows <= 0)
			rows = 30;
		List<Comment> top = new ArrayList<Comment>();
		// stubs.comments.since: only the comments of the last so many minutes (the show's own)
		long since = Long.getLong("stubs.comments.since", -1);
		for(Comment c : comments)
			if(c.parentId == 0 && (first <= 0 || c.id < first) && (since < 0 || c.time.isAfter(Guide.now().minusMinutes(since))))
				top.add(c);
		top.sort((a, b) -> b.id - a.id);
		List<Object> list = Json.list();
		for(Comment c : top.subList(0, Math.min(rows, top.size())))
		{
			Map<String, Object> m = comment(c);
			List<Object> replies = Json.list();
			for(Comment reply : comments)
				if(reply.parentId == c.id)
					replies.add(comment(reply));
			m.put("replies", replies);
			list.add(m);
		}
		return ok("comments", list, "more", top.size() > rows);
	}

	private static Map<String, Object> comment(Comment c)
	{
		return Json.obj("id", c.id, "parentId", c.parentId, "name", c.name, "image", c.image,
						"screen_name", c.screenName != null ? c.screenName : "false",
						"twitter_profile", c.screenName != null ? "https://twitter.com/" + c.screenName : "",
						"comment", c.text,
						"date", Json.obj("day", c.time.getDayOfMonth(), "month", c.time.getMonthValue(), "year", c.time.getYear()),
						"datedifference", Math.max(0, Duration.between(c.time, Guide.now()).getSeconds()),
						"tid", c.tid >= 0 ? (Object) c.tid : "false");
	}

	private Comment commentById(int id)
	{
		for(Comment c : comments)
			if(c.id == id)
				return c;
		return null;
	}

	private Map<String, Object> commentAdd(Req r, User user)
	{
		String text = r.get("comment") == null ? "" : r.get("comment").trim();
		if(text.isEmpty())
			return fail(22, "empty comment");
		int parentId = 0;
		String parent = r.get("parentCommentId");
		if(parent != null && !parent.equals("null") && !parent.isEmpty())
		{
			Comment p = commentById(r.getInt("parentCommentId", -1));
			if(p == null)
				return fail(22, "no such comment to reply to");
			parentId = p.parentId != 0 ? p.parentId : p.id;
		}
		Comment c = new Comment();
		c.id = nextComment++;
		c.parentId = parentId;
		c.time = Guide.now();
		c.name = user.name;
		c.image = avatar(user);
		c.text = text;
		c.screenName = user.twitter != null ? user.twitter[1] : null;
		// socialState: 2 = posted to Twitter too, 1 = to Facebook, 3 = both
		if((r.getInt("socialState", 0) & 2) != 0 && user.twitter != null)
			c.tid = nextTweet++;
		comments.add(c);
		return ok("id", c.id, "parentId", parentId);
	}

	private Map<String, Object> commentAction(boolean retweet, Req r, User user)
	{
		Comment c = commentById(r.getInt("parentCommentId", -1));
		if(c == null || c.tid < 0)
			return fail(22, "no such tweet");
		if(user.twitter == null)
			return fail(21, "Twitter is not connected");
		(retweet ? user.retweets : user.favourites).add(c.id);
		return ok("id", c.id);
	}

	/*
	 * Check-in
	 */
	private Map<String, Object> checkinPrepare(Req r, User user)
	{
		Show s = guide.event(r.getInt("eventId", -1));
		if(s == null || s.program.obId != r.getInt("programId", -1))
			return fail(22, "no such event");
		int[] checkin = checkinFor(user, s.eid());
		String[][] b = banners(s);
		Map<String, Object> m = ok("checkedIn", checkin != null);
		if(checkin != null)
			m.put("checkinId", checkin[0]);
		String[] shown = checkin != null ? b[1] : b[0];
		m.put("promoUsed", shown != null && user.promos.contains((checkin != null ? checkin[0] : -1) + ":" + shown[0]));
		if(b[0] != null)
			m.put("bannerPre", banner(b[0]));
		if(b[1] != null)
			m.put("bannerPost", banner(b[1]));
		return m;
	}

	private static int[] checkinFor(User user, int eid)
	{
		for(int[] c : user.checkins)
			if(c[2] == eid)
				return c;
		return null;
	}

	/** Pre and post banners of an event: rotating through the banners, or as stubs.checkin.banners says. */
	private String[][] banners(Show s)
	{
		String setting = System.getProperty("stubs.checkin.banners");
		if(setting != null)
		{
			String[] ids = (setting + ", ").split(",");
			return new String[][] { banners.get(ids[0].trim().isEmpty() ? -1 : Integer.parseInt(ids[0].trim())),
									banners.get(ids[1].trim().isEmpty() ? -1 : Integer.parseInt(ids[1].trim())) };
		}
		List<String[]> all = new ArrayList<String[]>(banners.values());
		int i = s.eid() % all.size();
		return new String[][] { all.get(i), all.get((i + 1) % all.size()) };
	}

	private static Map<String, Object> banner(String[] b)
	{
		String img = "https://www.media-site.example/img/banner/" + b[0];
		switch(b[1])
		{
			case "book":
				Map<String, Object> book = Json.obj("id", Integer.parseInt(b[0]), "title", b[2], "authors", b[3], "cover", img + "_cover_200x300.png");
				if(!b[4].equals("-"))
					book.put("link", b[4]);
				return book;
			case "promo": return Json.obj("id", Integer.parseInt(b[0]), "media", img + "_640x200.png", "promo", b[5], "promo_media", img + "_used_640x200.png");
			case "link": return Json.obj("id", Integer.parseInt(b[0]), "media", img + "_640x200.png", "link", b[4]);
			default: return Json.obj("id", Integer.parseInt(b[0]), "media", img + "_640x200.png");
		}
	}

	private Map<String, Object> checkinDo(Req r, User user)
	{
		Show s = guide.event(r.getInt("eventId", -1));
		if(s == null || s.program.obId != r.getInt("programId", -1))
			return fail(22, "no such event");
		LocalDateTime now = Guide.now();
		if(s.start.isAfter(now) || !s.end.isAfter(now))
			return fail(22, "the show is not on air");
		if(checkinFor(user, s.eid()) != null)
			return fail(22, "already checked in");
		int id = nextCheckin++;
		user.checkins.add(new int[] { id, s.program.obId, s.eid() });
		Map<String, Object> m = ok("checkinId", id);
		for(String[] b : badges)
			if(Integer.parseInt(b[1]) == user.checkins.size() && !user.badges.contains(b))
			{
				user.badges.add(b);
				m.put("badge", Json.obj("title", b[2], "image", "https://www.media-site.example/img/badge/" + b[0] + "_200x200.png"));
			}
		return m;
	}

	private Map<String, Object> claimPromo(Req r, User user)
	{
		String[] b = banners.get(r.getInt("bannerId", -1));
		int checkinId = r.getInt("checkinId", -1);
		if(b == null || !b[1].equals("promo") || !b[5].equals(r.get("promo")))
			return fail(22, "no such promotion");
		if(r.get("email") == null || !EMAIL.matcher(r.get("email")).matches())
			return fail(22, "e-mail not valid");
		boolean own = checkinId == -1;
		for(int[] c : user.checkins)
			own |= c[0] == checkinId;
		if(!own)
			return fail(22, "no such check-in");
		if(!user.promos.add(checkinId + ":" + b[0]))
			return fail(22, "promotion already claimed");
		return ok("email", r.get("email"));
	}

	/*
	 * Second screen
	 */
	private Map<String, Object> streamSync()
	{
		Show s = guide.at(Guide.now());
		List<Object> cids = Json.list();
		for(String[] c : sync)
			if(s != null && (c[1].equals("*") || c[1].equals(String.valueOf(s.program.obId))))
				cids.add(Integer.parseInt(c[0]));
		return ok("cids", cids);
	}

	private Map<String, Object> streamLoad(Req r)
	{
		for(String[] c : sync)
			if(c[0].equals(r.get("contentId")))
			{
				if(c[2].equals("text"))
					return ok("title", c[3], "claim", c[4], "url", c[5]);
				String size = "tablet".equals(r.get("deviceType")) ? "600x400" : "720x240";
				return ok("image", "https://www.tvchannel.example/img/sync/" + c[0] + "_" + size + ".png", "url", c[5]);
			}
		return fail(22, "no such content");
	}

	private Map<String, Object> suggestion(Req r)
	{
		List<String[]> books = new ArrayList<String[]>();
		for(String[] b : banners.values())
			if(b[1].equals("book"))
				books.add(b);
		int pid = r.getInt("programId", -1);
		if(books.isEmpty() || !guide.programs.containsKey(pid))
			return fail(22, "no suggestion");
		String[] b = books.get(pid % books.size());
		return ok("title", b[2], "authors", b[3], "cover", "https://www.media-site.example/img/banner/" + b[0] + "_cover_200x300.png");
	}

	/*
	 * Videos
	 */
	private List<Object> videoGroups()
	{
		Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
		for(String[] v : videos)
		{
			Map<String, Object> image = Json.obj("src", "https://www.media-site.example/img/video/" + v[1] + "_" + (v[5].isEmpty() ? "480x270" : v[5] + "x" + v[6]) + ".png",
												 "width", v[5].isEmpty() ? null : Integer.valueOf(v[5]), "height", v[6].isEmpty() ? null : Integer.valueOf(v[6]));
			groups.computeIfAbsent(v[0], k -> Json.list()).add(Json.obj("id", v[1], "title", v[2], "content", v[3], "href", "http://www.youtube.com/watch?v=" + v[1], "image", image, "duration", v[4]));
		}
		List<Object> list = Json.list();
		for(Map.Entry<String, List<Object>> g : groups.entrySet())
			list.add(Json.obj("title", g.getKey(), "videos", g.getValue()));
		return list;
	}

	private String[] collection(int id)
	{
		for(String[] c : collections)
			if(c[0].equals(String.valueOf(id)))
				return c;
		return null;
	}

	private static Map<String, Object> chromo(String[] c, int at)
	{
		return Json.obj("title", Json.obj("fg", c[at], "bg", c[at + 1]), "subtitle", Json.obj("fg", c[at + 2], "bg", c[at + 3]));
	}

	/** The ad (intrastate) shown before a video, from a row's optional blurb and link columns; null without. */
	private static Map<String, Object> intrastate(String[] row, int at, String name)
	{
		if(row.length <= at + 1 || row[at].isEmpty())
			return null;
		String img = "https://www.media-site.example/img/intra/" + name;
		return Json.obj("title", row[at], "link", row[at + 1], "cover", img + "_640x360.png", "coverTab", img + "_1280x720.png");
	}

	private Map<String, Object> videoIndex()
	{
		List<Object> top = Json.list(), areas = Json.list();
		// stubs.spotlight: how many of the spotlight's rows are listed (all by default)
		for(String[] s : spotlight.subList(0, Math.min(spotlight.size(), Integer.getInteger("stubs.spotlight", spotlight.size()))))
			top.add(Json.obj("title", s[0], "call", s[1], "videoId", s[2], "cover", "/img/spotlight/" + s[2] + "_1280x720.png",
							 "chromo", chromo(s, 5), "duration", Integer.parseInt(s[3]), "description", s[4], "intrastate", intrastate(s, 9, "s" + s[2])));
		for(String[] c : collections)
		{
			// The newest video is today's, the next ones every c[7] days before: those of the last
			// week are the unseen ones.
			int unseen = Math.min(Integer.parseInt(c[6]), 6 / Integer.parseInt(c[7]) + 1);
			areas.add(Json.obj("id", Integer.parseInt(c[0]), "title", c[1], "subtitle", c[2], "tile", "/img/area/" + c[0] + "_400x400.png",
							   "showtitle", c[5].equals("y"), "unseen", unseen));
		}
		return ok("top", top, "collections", areas);
	}

	private Map<String, Object> videoCollection(Req r, User user)
	{
		String[] c = collection(r.getInt("collectionId", -1));
		if(c == null)
			return fail(22, "no such collection");
		int count = Integer.parseInt(c[6]), every = Integer.parseInt(c[7]);
		int first = Math.max(0, r.getInt("firstRow", 0)), rows = r.getInt("rows", 30);
		List<Object> list = Json.list();
		LocalDate today = Guide.now().toLocalDate();
		for(int j = first; j < Math.min(count, first + Math.max(rows, 0)); j++)
		{
			int number = count - j;
			String id = String.format("C%02dE%03d", Integer.parseInt(c[0]), number);
			list.add(Json.obj("duration", j == 0 && c.length > 15 ? Integer.parseInt(c[15]) : 240 + number * 97 % 1500, "title", c[3] + " #" + number,
							  "subtitle", today.minusDays((long) j * every).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
							  "image", Json.obj("src", "https://www.videoportal.example/img/video/" + id + "_320x180.png", "width", 320, "height", 180),
							  "id", id, "url", "http://www.videoportal.example/video/" + id));
		}
		return ok("cover", "/img/area/" + c[0] + "_cover_1280x500.png", "title", c[1], "headertitle", c[3], "headersubtitle", c[4],
				  "description", c[12], "chromo", chromo(c, 8), "url", "/collezioni/" + c[0],
				  "liked", user != null && user.videoLikes.contains(Integer.parseInt(c[0])), "length", count, "videos", list,
				  "intrastate", intrastate(c, 13, "c" + c[0]));
	}

	private Map<String, Object> likeVideo(boolean add, int id, User user)
	{
		if(collection(id) == null)
			return fail(22, "no such collection");
		if(!add && !user.videoLikes.contains(id))
			return fail(22, "collection not liked");
		if(add)
			user.videoLikes.add(id);
		else
			user.videoLikes.remove(id);
		return ok();
	}

	/*
	 * Twitter OAuth 1.0a (request token, authorize page, access token); signatures are not checked,
	 * tokens and verifiers are.
	 */
	private Reply twitterOAuth(Req r)
	{
		Map<String, String> oa = new HashMap<String, String>(r.values);
		String auth = r.headers.getOrDefault("authorization", "");
		if(auth.startsWith("OAuth "))
		{
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while(m.find())
				oa.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		switch(r.path)
		{
			case "/oauth/request_token":
			{
				// Any non-empty consumer key is accepted here, whereas Twitter rejects a consumer
				// key that no registered app holds; no key at all gets 401.
				if(oa.getOrDefault("oauth_consumer_key", "").isEmpty())
					return text(401, "Consumer key missing");
				OAuth rt = new OAuth();
				rt.token = hex(16);
				rt.secret = hex(16);
				rt.callback = oa.getOrDefault("oauth_callback", "oob");
				requestTokens.put(rt.token, rt);
				return text(200, "oauth_token=" + rt.token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
			}
			case "/oauth/authorize":
			case "/oauth/authenticate":
			{
				OAuth rt = requestTokens.get(r.get("oauth_token"));
				if(rt == null)
					return html(401, "Twitter", "<p>This authorization request is not valid any more.</p>");
				// Twitter asks the user to sign in and approve the app on this page. Here the
				// request token is granted at once, with no page shown. It goes to the first row
				// of twitter.tsv, or to the row whose screen name matches stubs.twitter.user,
				// ignoring case.
				rt.account = accounts.get(0);
				for(String[] a : accounts)
					if(a[1].equalsIgnoreCase(System.getProperty("stubs.twitter.user", "")))
						rt.account = a;
				rt.verifier = hex(8);
				if(rt.callback.equals("oob"))
					return html(200, "Twitter", "<p>PIN: <code>" + rt.verifier + "</code></p>");
				return redirect(rt.callback + (rt.callback.contains("?") ? "&" : "?") + "oauth_token=" + rt.token
								+ "&oauth_verifier=" + rt.verifier);
			}
			case "/oauth/access_token":
			{
				OAuth rt = requestTokens.get(oa.get("oauth_token"));
				if(rt == null || rt.verifier == null || !rt.verifier.equals(oa.get("oauth_verifier")))
					return text(401, "Invalid request token or verifier");
				requestTokens.remove(rt.token);
				OAuth at = new OAuth();
				at.account = rt.account;
				at.token = at.account[0] + "-" + hex(16);
				at.secret = hex(20);
				accessTokens.put(at.token, at);
				return text(200, "oauth_token=" + at.token + "&oauth_token_secret=" + at.secret + "&user_id=" + at.account[0]
								 + "&screen_name=" + URLEncoder.encode(at.account[1], StandardCharsets.UTF_8));
			}
		}
		// Only the three OAuth steps are answered on api.twitter.com. Any other Twitter API path
		// gets a plain-text 404 here, where Twitter would serve it.
		return text(404, "Not found");
	}

	/*
	 * Images: a solid-colour PNG for any image path, sized by a _<w>x<h> suffix (200x200 otherwise),
	 * its colour from the path; a used promo (_used_) is grey.
	 */
	private static Reply image(String path) throws IOException
	{
		Matcher m = Pattern.compile("_(\\d{1,4})x(\\d{1,4})\\.\\w+$").matcher(path);
		int w = 200, h = 200;
		if(m.find())
		{
			w = Math.max(1, Math.min(1600, Integer.parseInt(m.group(1))));
			h = Math.max(1, Math.min(1600, Integer.parseInt(m.group(2))));
		}
		int[] palette = { 0xC2185B, 0x1565C0, 0x2E7D32, 0xEF6C00, 0x6A1B9A, 0x00838F, 0xAD1457, 0x4E342E };
		int rgb = path.contains("_used_") ? 0x9E9E9E : palette[Math.floorMod(path.replaceFirst("_\\d+x\\d+\\.\\w+$", "").hashCode(), palette.length)];
		return new Reply(200, IMAGE_TYPE, png(w, h, rgb));
	}

	static byte[] png(int w, int h, int rgb) throws IOException
	{
		byte[] row = new byte[1 + w * 3];
		for(int x = 0; x < w; x++)
		{
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try(DeflaterOutputStream z = new DeflaterOutputStream(pixels))
		{
			for(int y = 0; y < h; y++)
				z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] { 8, 2, 0, 0, 0 });		// 8 bits, RGB, deflate, no filter, no interlace
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
