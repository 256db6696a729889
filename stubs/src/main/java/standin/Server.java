// Stand-in for the program's own servers, which cannot be had: the directory
// (http://www.directory.example/servers.txt) and the story server at the base URL it names, as
// spoken to by ixmenia.HTTPLink. The program reaches it through the JVM's HTTP proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive in absolute form and are
// answered by path, whatever the host. Content comes from Catalog (stubs/data/server.txt); what each
// user (header USER-ID) tells it is kept in memory.
//
// Command line: java -cp stubs/target/stubs.jar standin.Server <port> [<dataDir> [<uploadDir>]]
// In-process:   Server s = Server.start(0, new File("../stubs/data")); s.port(); s.requests(); s.stop();
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {

	/** What the server remembers about one user. */
	static class User {
		String id, device, types, profile, email, phone, lastPlace;
		char registration = 'N';
		Integer comment;             // comment channel; null: the default
		Set<Integer> subscribed;      // null: the default (free channels and those opened by a key)
		Set<Integer> access = new HashSet<>(); // paid channels opened by a tour key
		Set<String> sent = new HashSet<>();    // requests already offered to this user
	}

	private final HttpServer http;
	private final Catalog catalog;
	private final File uploads;
	private final String basePath;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, User> users = new HashMap<>();
	private int nextUser = 1001, nextUpload = 1;

	private Server(int port, File dataDir, File uploadDir) throws IOException {
		catalog = Catalog.load(dataDir);
		if (uploadDir == null) {
			String p = System.getProperty("standin.uploads");
			uploadDir = p != null ? new File(p) : Files.createTempDirectory("standin-uploads").toFile();
		}
		uploadDir.mkdirs();
		uploads = uploadDir;
		basePath = URI.create(catalog.baseUrl).getPath();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static Server start(int port, File dataDir) throws IOException {
		return new Server(port, dataDir, null);
	}

	public static Server start(int port, File dataDir, File uploadDir) throws IOException {
		return new Server(port, dataDir, uploadDir);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** One entry per request received: "<path after the base URL> <reply code>". */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** Folder where uploaded voice comments are saved. */
	public File uploads() {
		return uploads;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: standin.Server <port> [<dataDir> [<uploadDir>]]");
			System.exit(2);
		}
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		Server s = new Server(Integer.parseInt(args[0]), data, args.length > 2 ? new File(args[2]) : null);
		System.out.println("standin server ready on 127.0.0.1:" + s.port() + " (data " + data + ", uploads " + s.uploads + ")");
	}

	private static class Reply {
		int status = 200, code;
		byte[] body;

		Reply(int code, String text) {
			this.code = code;
			body = text.getBytes(StandardCharsets.UTF_8);
		}
	}

	// Runs on the server's single dispatcher thread, so the user table needs no locking.
	private void handle(HttpExchange ex) throws IOException {
		// getRequestURI() is the request target as sent: for an absolute-form target
		// ("GET http://host/path") its path is still just "/path".
		String path = ex.getRequestURI().getPath();
		String cmd;
		if (path.endsWith("/servers.txt")) cmd = "servers.txt";
		else if (path.startsWith(basePath)) cmd = path.substring(basePath.length());
		else cmd = path.substring(1);
		String user = ex.getRequestHeaders().getFirst("USER-ID");
		if (user == null || user.trim().isEmpty()) user = "0";
		user = user.trim();
		Reply r;
		try {
			byte[] body = readAll(ex.getRequestBody());
			r = answer(cmd, user, body, ex.getRequestHeaders().getFirst("Content-Type"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = new Reply(500, "500\n");
			r.status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(r.status, r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
		requests.add(cmd + " " + r.code);
		System.out.println("standin: user " + user + " " + ex.getRequestMethod() + " " + cmd + " -> " + r.code);
	}

	private Reply answer(String cmd, String userId, byte[] body, String contentType) throws IOException {
		String[] a = cmd.split("/", -1);
		if (cmd.equals("servers.txt")) return new Reply(0, catalog.baseUrl + "|IXMENIA stand-in|\n");
		if (a[0].equals("INIT")) return init(userId, a);
		User u = user(userId);
		switch (a[0]) {
		case "PING": return ping(u, a);
		case "GET": return get(a);
		case "PINGALL": return pingAll(u, a);
		case "SET": return set(u, a);
		case "REGISTER": return register(u, a);
		case "REC": return rec(u, a, body, contentType);
		case "CHANNELS": return channels(u);
		case "SUBSCRIBE": return subscribe(u, a);
		case "ACCESS": return access(u, a);
		case "DONE":
			u.lastPlace = arg(a, 2) + " " + arg(a, 3);
			return new Reply(0, "0\n");
		default:
			Reply r = new Reply(404, "404\n");
			r.status = 404;
			return r;
		}
	}

	private static String arg(String[] a, int i) {
		return i < a.length ? a[i] : "";
	}

	private User user(String id) {
		User u = users.get(id);
		if (u == null) {
			u = new User();
			u.id = id;
			users.put(id, u);
		}
		return u;
	}

	// INIT/<device>//0/<types>: "0 <userId> <N|W|Y> ". A new id for "0"; an id this server does
	// not know (e.g. after a restart) is taken over, since the program refuses a different one.
	private Reply init(String userId, String[] a) {
		User u = users.get(userId);
		if (u == null) {
			if (userId.equals("0") || !userId.matches("[0-9]{1,9}")) {
				userId = String.valueOf(nextUser++);
			} else {
				nextUser = Math.max(nextUser, Integer.parseInt(userId) + 1);
			}
			u = user(userId);
		}
		u.device = arg(a, 1);
		StringBuilder types = new StringBuilder();
		for (int i = 4; i < a.length; i++) types.append(i > 4 ? "/" : "").append(a[i]);
		u.types = types.toString();
		return new Reply(0, "0 " + u.id + " " + u.registration + " ");
	}

	private static String header(Catalog.Story s) {
		return s.request + " " + s.slices.size() + " " + s.name;
	}

	// PING/<channel>/<lat>/<lon>: the next story of that channel at that place not yet offered to
	// this user. Codes alone, without a newline: 110 all offered already, 100 none here.
	private Reply ping(User u, String[] a) {
		int channel = Integer.parseInt(arg(a, 1));
		double lat = Double.parseDouble(arg(a, 2)), lon = Double.parseDouble(arg(a, 3));
		boolean any = false;
		for (Catalog.Story s : catalog.stories) {
			if (s.channel != channel || Catalog.distance(lat, lon, s.lat, s.lon) > catalog.radius) continue;
			any = true;
			if (u.sent.add(s.request)) return new Reply(0, "0 " + header(s));
		}
		return any ? new Reply(110, "110") : new Reply(100, "100");
	}

	// GET/<request>/<n>: slice n (from 1) as "0 <request> <n> <mime> <size> <bytes>"; 120 alone
	// when there is no such story or slice.
	private Reply get(String[] a) {
		Catalog.Story s = catalog.byRequest.get(arg(a, 1));
		int n = Integer.parseInt(arg(a, 2));
		if (s == null || n < 1 || n > s.slices.size()) return new Reply(120, "120");
		Catalog.Slice sl = s.slices.get(n - 1);
		byte[] head = ("0 " + s.request + " " + n + " " + sl.mime + " " + sl.data.length + " ").getBytes(StandardCharsets.US_ASCII);
		Reply r = new Reply(0, "");
		r.body = new byte[head.length + sl.data.length];
		System.arraycopy(head, 0, r.body, 0, head.length);
		System.arraycopy(sl.data, 0, r.body, head.length, sl.data.length);
		return r;
	}

	private Set<Integer> subscribed(User u) {
		if (u.subscribed != null) return u.subscribed;
		Set<Integer> s = new LinkedHashSet<>();
		for (Catalog.Channel c : catalog.channels.values())
			if (c.subscribable || u.access.contains(c.id) || c.id == commentChannel(u)) s.add(c.id);
		return s;
	}

	private int commentChannel(User u) {
		if (u.comment != null) return u.comment;
		if (catalog.channels.containsKey(catalog.commentChannel)) return catalog.commentChannel;
		for (Catalog.Channel c : catalog.channels.values())
			if (c.subscribable && c.commentable) return c.id;
		return 0;
	}

	// PINGALL/GPS/<lat>/<lon>: every story within the radius, in the user's channels, not yet
	// offered, nearest first: "0 <count>\n" then "<channel> <request> <slices> <name>\n" each.
	private Reply pingAll(User u, String[] a) {
		final double[] p = { Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)) };
		Set<Integer> channels = subscribed(u);
		List<Catalog.Story> found = new ArrayList<>();
		for (Catalog.Story s : catalog.stories)
			if (channels.contains(s.channel) && !u.sent.contains(s.request)
					&& Catalog.distance(p[0], p[1], s.lat, s.lon) <= catalog.radius) found.add(s);
		if (found.isEmpty()) return new Reply(100, "100\n");
		found.sort((x, y) -> Double.compare(Catalog.distance(p[0], p[1], x.lat, x.lon), Catalog.distance(p[0], p[1], y.lat, y.lon)));
		if (found.size() > 100) found = found.subList(0, 100);
		StringBuilder b = new StringBuilder("0 " + found.size() + "\n");
		for (Catalog.Story s : found) {
			u.sent.add(s.request);
			b.append(s.channel).append(' ').append(header(s)).append('\n');
		}
		return new Reply(0, b.toString());
	}

	// SET/<language>/<language2>/<language3>/<sex>/<birth year>: the profile is kept.
	private Reply set(User u, String[] a) {
		u.profile = "language " + arg(a, 1) + "/" + arg(a, 2) + "/" + arg(a, 3) + " sex " + arg(a, 4) + " year " + arg(a, 5);
		return new Reply(0, "0\n");
	}

	// REGISTER/<email>/<phone>: 550 when another user has the address.
	private Reply register(User u, String[] a) {
		String email = arg(a, 1), phone = arg(a, 2);
		for (User o : users.values())
			if (o != u && o.email != null && o.email.equalsIgnoreCase(email)) return new Reply(550, "550\n");
		u.email = email;
		u.phone = phone;
		u.registration = 'Y';
		return new Reply(0, "0\n");
	}

	// REC/0/0/<lat>/<lon> with the recording as body: saved in the upload folder.
	private Reply rec(User u, String[] a, byte[] body, String contentType) throws IOException {
		File f = new File(uploads, "voice-" + u.id + "-" + nextUpload++ + (contentType.equals("audio/amr") ? ".amr" : ".bin"));
		Files.write(f.toPath(), body);
		System.out.println("standin: saved " + body.length + " bytes (" + contentType + ") from user " + u.id + " at "
				+ arg(a, 3) + " " + arg(a, 4) + " to " + f.getAbsolutePath());
		return new Reply(0, "0\n");
	}

	// CHANNELS/: "0 <count> <comment channel>\n", then per channel
	// "<id> <subscribable> <commentable> <extra> <subscribed>\n<name>\n<info>", joined by newlines
	// with none after the last.
	private Reply channels(User u) {
		Set<Integer> subs = subscribed(u);
		StringBuilder b = new StringBuilder("0 " + catalog.channels.size() + " " + commentChannel(u) + "\n");
		boolean first = true;
		for (Catalog.Channel c : catalog.channels.values()) {
			if (!first) b.append('\n');
			first = false;
			b.append(c.id).append(c.subscribable ? " 1" : " 0").append(c.commentable ? " 1" : " 0").append(c.extra ? " 1" : " 0");
			b.append(subs.contains(c.id) ? " 1" : " 0");
			b.append('\n').append(c.name).append('\n').append(c.info);
		}
		return new Reply(0, b.toString());
	}

	// SUBSCRIBE/<comment channel>/<id>/<id>...: the user's comment channel and subscriptions; the
	// comment channel counts as subscribed.
	private Reply subscribe(User u, String[] a) {
		u.comment = Integer.parseInt(arg(a, 1));
		u.subscribed = new LinkedHashSet<>();
		for (int i = 1; i < a.length; i++)
			if (!a[i].isEmpty()) u.subscribed.add(Integer.parseInt(a[i]));
		return new Reply(0, "0\n");
	}

	// ACCESS/<tour key>: "0 <access text>" for a known key, whose paid channel opens and is
	// subscribed; "1" for an unknown key.
	private Reply access(User u, String[] a) {
		Catalog.Key k = catalog.keys.get(arg(a, 1));
		if (k == null) return new Reply(1, "1");
		if (catalog.channels.containsKey(k.channel)) {
			u.access.add(k.channel);
			if (u.subscribed != null) u.subscribed.add(k.channel);
		}
		return new Reply(0, "0 " + k.text);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}
}
