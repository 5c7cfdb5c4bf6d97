/*
 * Stand-in for the app's remote services, for tests and local runs. One HTTP server on
 * 127.0.0.1:80 plays three hosts:
 * - the app's backend (normally at a fixed address, here -DserverAddress=http://127.0.0.1/):
 *   JSON POST endpoints login, insertSignalRecord, insertThroughputRecord, wifiScanRecord,
 *   insertComplaint, insertFeedback, getUserMapTiles, getScores, purchaseAndUseItem;
 * - the speed-test file host throughput-files.example: GET /5mchunk and /22mrand;
 * - the upload bucket upload-bucket.example: the raw multipart POST / of the speed test.
 * stubs/hosts maps both example names to 127.0.0.1 (-Djdk.net.hosts.file). State is kept in memory.
 *
 * Rules:
 * - login: a new username is registered with its password; a known one must match it.
 * - Every other endpoint needs a known authtoken, else {"error": "Invalid Authentication"}.
 * - insertSignalRecord: 60 points when the record's 0.001-degree tile (floor of latitude*1000,
 *   floor of longitude*1000) is new for the user, else 10. A record is identified by
 *   (user, timestamp): a resent one is not stored or counted again and gets its first answer.
 * - insertThroughputRecord: 100 credits for a completed speed test (one that measured a download,
 *   avedown > 0), else 0. Credits come from nothing else.
 * - getUserMapTiles: one tile per 0.001-degree cell holding the user's signal records, coloured
 *   by their average rssi: red below -100 dBm, yellow from -100 to below -85 (-100..-86),
 *   green -85 and above. A tile's corner is floor(x*1000)/1000.
 * - purchaseAndUseItem: boost.hours.N costs 1:100, 3:300, 12:500, 24:1000, 72:3000, 168:6000
 *   credits and moves boost_ends N hours past the later of now and the current end.
 * - Downloads are sent at about 1,000,000 B/s (5mchunk takes 5 s). The upload is read at about
 *   450,000 B/s through a 4 KB receive buffer (about half a second here), but on loopback the
 *   client's own send buffer (about 2 MB, sized from the 64 KB loopback MSS) takes its ~200 KB
 *   at once, so the client's write loop is not slowed by this.
 *
 * Robolectric may load this class in several class loaders; the server runs in the first that
 * binds the port, and what tests read back (received bodies, upload size) lives in a map kept
 * in the system properties, holding only JDK types, so every loader sees it.
 */
package com.calrinix.omni.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	private static final int DOWNLOAD_RATE = 1000000;	// bytes per second
	private static final int UPLOAD_RATE = 450000;	// bytes per second
	private static final long HOUR = 3600000L;
	private static final String[][] SKUS = {
		{"boost.hours.1", "1", "100"}, {"boost.hours.3", "3", "300"}, {"boost.hours.12", "12", "500"},
		{"boost.hours.24", "24", "1000"}, {"boost.hours.72", "72", "3000"}, {"boost.hours.168", "168", "6000"}};

	private static boolean started;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, User> users = new LinkedHashMap<>();
	private static final Map<String, User> tokens = new HashMap<>();
	private static int nextRecordId = 1;

	private static class User {
		String name, password, screenName;
		long score, boostEnds;
		int credits;
		Map<Long, JSONObject> answers = new HashMap<>();	// timestamp -> first answer
		List<JSONObject> signals = new ArrayList<>();
		List<JSONObject> others = new ArrayList<>();	// throughput, wifi, complaints, feedback
		Set<String> tiles = new HashSet<>();
		Map<String, Integer> inventory = new LinkedHashMap<>();
	}

	public static synchronized void start() {
		if (started)
			return;
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.setReceiveBufferSize(4096);
			server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 80), 50);
			Thread t = new Thread(() -> accept(server), "AppServer");
			t.setDaemon(true);
			t.start();
		} catch (BindException e) {
			// port in use: the server already runs (another class loader)
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		started = true;
	}

	/** JSON bodies received at an endpoint (e.g. "insertSignalRecord"), in order. */
	public static List<JSONObject> received(String endpoint) {
		List<JSONObject> result = new ArrayList<>();
		for (String body : bodies(endpoint)) {
			try {
				result.add(new JSONObject(body));
			} catch (JSONException e) {
				// not JSON: left out
			}
		}
		return result;
	}

	/** Bytes of the last upload body (after its header lines). */
	public static int uploadedBytes() {
		return ((AtomicInteger) shared().computeIfAbsent("upload", k -> new AtomicInteger())).get();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> shared() {
		return (Map<String, Object>) System.getProperties()
				.computeIfAbsent(AppServer.class.getName() + ".state", k -> new ConcurrentHashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	private static List<String> bodies(String endpoint) {
		List<String> list = (List<String>) shared().computeIfAbsent("received:" + endpoint,
				k -> Collections.synchronizedList(new ArrayList<String>()));
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	@SuppressWarnings("unchecked")
	private static void record(String endpoint, String body) {
		((List<String>) shared().computeIfAbsent("received:" + endpoint,
				k -> Collections.synchronizedList(new ArrayList<String>()))).add(body);
	}

	private static void accept(ServerSocket server) {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "AppServer connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// keep accepting
			}
		}
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null)
				return;
			String[] parts = requestLine.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			String host = "";
			int length = 0;
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String name = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if (name.equals("host"))
					host = value.replaceFirst(":\\d+$", "").toLowerCase();
				else if (name.equals("content-length"))
					length = Integer.parseInt(value);
			}
			if (host.equals("upload-bucket.example")) {
				upload(in, out);
			} else if (path.equals("/5mchunk")) {
				download(out, 5000000);
			} else if (path.equals("/22mrand")) {
				download(out, 22000000);
			} else {
				byte[] body = in.readNBytes(length);
				String endpoint = path.replaceFirst("^/", "").replaceFirst("\\?.*", "");
				String text = new String(body, StandardCharsets.UTF_8);
				if (!text.isEmpty())
					record(endpoint, text);
				JSONObject answer = api(endpoint, text);
				if (answer == null)
					respond(out, "404 Not Found", "{\"error\": \"Not found\"}");
				else
					respond(out, "200 OK", answer.toString());
			}
		} catch (IOException | RuntimeException e) {
			// client went away or sent garbage: drop the connection
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			line.write(c);
		}
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void respond(OutputStream out, String status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** Sleeps until sending or receiving `bytes` since `start` is no faster than `rate`. */
	private static void pace(long start, long bytes, int rate) {
		long ahead = start + bytes * 1000000000L / rate - System.nanoTime();
		if (ahead > 0) {
			try {
				Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void download(OutputStream out, int size) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + size
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		byte[] chunk = new byte[16384];
		for (int i = 0; i < chunk.length; i++)
			chunk[i] = (byte) (i * 31 + 7);
		long start = System.nanoTime();
		for (int sent = 0; sent < size; ) {
			int n = Math.min(chunk.length, size - sent);
			out.write(chunk, 0, n);
			sent += n;
			pace(start, sent, DOWNLOAD_RATE);
		}
		out.flush();
	}

	/** Reads the body to the end of the connection (its Content-Length is not to be trusted). */
	private static void upload(InputStream in, OutputStream out) {
		int total = 0;
		try {
			byte[] buffer = new byte[4096];
			long start = System.nanoTime();
			for (int n; (n = in.read(buffer)) > 0; ) {
				total += n;
				pace(start, total, UPLOAD_RATE);
			}
		} catch (IOException e) {
			// counted what came
		}
		((AtomicInteger) shared().computeIfAbsent("upload", k -> new AtomicInteger())).set(total);
		try {
			out.write("HTTP/1.1 201 Created\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (IOException e) {
			// the client never reads the answer
		}
	}

	/** Answers an API call, or null for an unknown endpoint. */
	private static synchronized JSONObject api(String endpoint, String body) {
		try {
			JSONObject req = new JSONObject(body.isEmpty() ? "{}" : body);
			switch (endpoint) {
			case "login":
				return login(req.optString("username", ""), req.optString("password", ""));
			case "insertSignalRecord": case "insertThroughputRecord": case "wifiScanRecord":
			case "insertComplaint": case "insertFeedback": case "getUserMapTiles": case "getScores":
			case "purchaseAndUseItem":
				break;
			default:
				return null;
			}
			User user = tokens.get(req.optString("authtoken", ""));
			if (user == null)
				return error("Invalid Authentication");
			switch (endpoint) {
			case "insertSignalRecord":
				return signalRecord(user, req);
			case "insertThroughputRecord":
				int credits = req.optDouble("avedown", 0) > 0 ? 100 : 0;
				user.credits += credits;
				user.others.add(req);
				return new JSONObject().put("credits", credits);
			case "wifiScanRecord":
				user.others.add(req);
				return new JSONObject().put("status", "Wifi scan stored");
			case "insertComplaint":
				user.others.add(req);
				return new JSONObject().put("status", "Complaint received");
			case "insertFeedback":
				user.others.add(req);
				return new JSONObject().put("status", "Feedback received");
			case "getUserMapTiles":
				return mapTiles(user);
			case "getScores":
				return scores(user);
			default:
				return purchase(user, req.optString("itemsku", ""));
			}
		} catch (JSONException e) {
			return error("Bad request");
		}
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONObject login(String name, String password) throws JSONException {
		if (name.isEmpty() || password.isEmpty())
			return error("Username and password required");
		User user = users.get(name);
		if (user == null) {
			user = new User();
			user.name = name;
			user.password = password;
			user.screenName = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
			users.put(name, user);
		} else if (!user.password.equals(password)) {
			return error("Wrong password");
		}
		String token = new java.math.BigInteger(128, random).toString(16);
		tokens.put(token, user);
		return new JSONObject().put("authtoken", token).put("screenName", user.screenName);
	}

	private static long cell(double degrees) {
		return (long) Math.floor(degrees * 1000 + 1e-9);	// the nudge keeps 51.501 in cell 51501
	}

	private static JSONObject signalRecord(User user, JSONObject rec) throws JSONException {
		Long timestamp = rec.has("timestamp") ? rec.optLong("timestamp") : null;
		if (timestamp != null && user.answers.containsKey(timestamp))
			return user.answers.get(timestamp);
		String tile = cell(rec.optDouble("latitude", 0)) + "," + cell(rec.optDouble("longitude", 0));
		int points = user.tiles.add(tile) ? 60 : 10;
		user.score += points;
		user.signals.add(rec);
		JSONObject answer = new JSONObject().put("points", points).put("user_points", user.score)
				.put("sharetesturl", "?id=" + nextRecordId++);
		if (timestamp != null)
			user.answers.put(timestamp, answer);
		return answer;
	}

	private static JSONObject mapTiles(User user) throws JSONException {
		Map<String, double[]> cells = new LinkedHashMap<>();	// "lat,lon" cell -> {lat, lon, rssi sum, count}
		for (JSONObject rec : user.signals) {
			long lat = cell(rec.optDouble("latitude", 0)), lon = cell(rec.optDouble("longitude", 0));
			double[] c = cells.computeIfAbsent(lat + "," + lon, k -> new double[] {lat / 1000.0, lon / 1000.0, 0, 0});
			c[2] += rec.optDouble("rssi", 0);
			c[3]++;
		}
		JSONArray red = new JSONArray(), yellow = new JSONArray(), green = new JSONArray();
		for (double[] c : cells.values()) {
			double rssi = c[2] / c[3];
			JSONArray rows = rssi < -100 ? red : rssi < -85 ? yellow : green;
			rows.put(new JSONObject().put("latitude", c[0]).put("longitude", c[1]));
		}
		JSONObject tiles = new JSONObject().put("redrows", red).put("yellowrows", yellow).put("greenrows", green);
		return new JSONObject().put("maptiles", tiles);
	}

	private static JSONObject scores(User user) throws JSONException {
		List<User> ranked = new ArrayList<>(users.values());
		ranked.sort((a, b) -> Long.compare(b.score, a.score));
		JSONArray scores = new JSONArray();
		for (User u : ranked)
			scores.put(new JSONObject().put("displayname", u.screenName).put("score", u.score)
					.put("testsdone", u.signals.size()));
		return new JSONObject().put("scores", scores).put("user_credits", user.credits)
				.put("user_score", user.score).put("boost_ends", user.boostEnds);
	}

	private static JSONObject purchase(User user, String sku) throws JSONException {
		for (String[] item : SKUS) {
			if (!item[0].equals(sku))
				continue;
			int cost = Integer.parseInt(item[2]);
			if (user.credits < cost)
				return error("Insufficiant Credits");
			user.credits -= cost;
			user.boostEnds = Math.max(System.currentTimeMillis(), user.boostEnds) + Long.parseLong(item[1]) * HOUR;
			user.inventory.merge(sku, 1, Integer::sum);
			JSONArray inventory = new JSONArray();
			for (Map.Entry<String, Integer> e : user.inventory.entrySet())
				inventory.put(new JSONObject().put("sku", e.getKey()).put("quantity", e.getValue()));
			return new JSONObject().put("status", "Boost activated").put("user_credits", user.credits)
					.put("boost_ends", user.boostEnds).put("user_inventory", inventory);
		}
		return error("Unknown item: " + sku);
	}
}
