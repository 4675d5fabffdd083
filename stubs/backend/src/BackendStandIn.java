/*
 * Stand-in for the program's web services, used for development and tests.
 * It answers every backend address the program calls, from the data files in stubs/backend/data
 * and from what the program sends (kept in memory). See stubs/backend/run.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPS server standing in for the program's web services: accounts, settings, support,
 * messages, releases, lyrics and the tag catalogue.
 */
public class BackendStandIn {

	/** Format of message times and of the {@code lastDate} parameter. */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final List<String> PROVIDERS = List.of("deezer", "spotify", "itunes");
	private static final String CATALOG_HOST = "catalog.lookup.example";

	/** A request as the handlers see it. */
	record Request(HttpExchange exchange, String host, Matcher path, Map<String, String> query, String body) {
		String group(int i) {
			return URLDecoder.decode(path.group(i), StandardCharsets.UTF_8);
		}

		String param(String name) {
			return query.getOrDefault(name, "");
		}

		int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(param(name));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		/** The body as a JSON object; a {@link Reply} error if it is none. */
		JSONObject json() throws Reply {
			try {
				return new JSONObject(body);
			} catch (Exception e) {
				throw Reply.error(400, 400, "body is not a JSON object");
			}
		}
	}

	/** An answer; thrown to end a handler early with an error. */
	static final class Reply extends Exception {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			super(null, null, false, false);
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, Object value) {
			return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply ok(Object value) {
			return json(200, value);
		}

		static Reply success() {
			return ok(new JSONObject().put("status", "success"));
		}

		/** {@code {"error":{"internal_status":code,"message":…}}} with the given HTTP status. */
		static Reply error(int status, int code, String message) {
			return json(status, errorBody(code, message));
		}

		static JSONObject errorBody(int code, String message) {
			return new JSONObject().put("error", new JSONObject().put("internal_status", code).put("message", message));
		}
	}

	interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private record Route(String method, String host, Pattern path, Handler handler) {
	}

	private record Lyric(int id, String table, String artist, String song, String text) {
	}

	private final Path dataDir;
	private final List<Route> routes = new ArrayList<>();
	private final Random random = new Random();
	private final Accounts accounts;
	private final JSONArray catalogue;
	private final JSONArray tips;
	private final JSONArray messages;
	private final JSONObject releases;
	private final Map<String, byte[]> covers = new HashMap<>();
	private final List<Lyric> lyrics = new CopyOnWriteArrayList<>();
	private final AtomicInteger postedLyricIds = new AtomicInteger();
	private final List<JSONObject> contacts = new CopyOnWriteArrayList<>();
	private final List<JSONObject> errorReports = new CopyOnWriteArrayList<>();
	private final List<JSONObject> usageData = new CopyOnWriteArrayList<>();

	BackendStandIn(Path dataDir) throws IOException {
		this.dataDir = dataDir;
		accounts = new Accounts(new JSONArray(read("accounts.json")));
		catalogue = new JSONArray(read("catalogue.json"));
		tips = new JSONArray(read("tips.json"));
		messages = new JSONArray(read("messages.json"));
		releases = new JSONObject(read("releases.json"));
		JSONArray lyricData = new JSONArray(read("lyrics.json"));
		for (int i = 0; i < lyricData.length(); i++) {
			JSONObject l = lyricData.getJSONObject(i);
			lyrics.add(new Lyric(i + 1, "a", l.getString("artist"), l.getString("song"), l.getString("lyric")));
		}
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject album = catalogue.getJSONObject(i);
			if (album.has("color")) {
				covers.put(album.getString("key"), makeCover(Color.decode(album.getString("color"))));
			}
		}
		defineRoutes();
	}

	private String read(String name) throws IOException {
		return Files.readString(dataDir.resolve(name));
	}

	private void route(String method, String host, String path, Handler handler) {
		routes.add(new Route(method, host, Pattern.compile(path), handler));
	}

	private void defineRoutes() {
		String backend = "rest.backend.example";
		String tagservice = "rest.tagservice.example";
		String tagapp = "rest.tagapp.example";
		route("POST", backend, "/api/v1/user/signup/(\\w+)", r -> accounts.signup(r.json(), r.group(1)));
		route("PUT", "rest.register-service.example", "/api/v1/user/activation/([^/]*)", r -> accounts.activate(r.group(1)));
		route("POST", backend, "/api/v1/user/login", r -> accounts.login(r.json()));
		route("POST", tagservice, "/api/v1/user/password-reset/(\\w+)", r -> accounts.requestReset(r.json(), r.group(1)));
		route("POST", tagservice, "/api/v1/user/change-password/([^/]*)", r -> accounts.changePassword(r.group(1), r.json()));
		route("GET", tagapp, "/api/v1/user/settings", r -> accounts.settings(auth(r), null));
		route("POST", tagapp, "/api/v1/user/settings", r -> accounts.settings(auth(r), r.json()));
		route("POST", tagapp, "/api/v1/support/contact", this::contact);
		route("GET", tagapp, "/api/v1/tipoftheday/random", r -> tip());
		route("POST", tagapp, "/api/v1/user/analyzer", this::usage);
		route("POST", "rest.example", "/api/v1/error", this::errorReport);
		route("GET", "service.example", "/api/v1/user/messages", this::messages);
		route("GET", "rest.musictool.example", "/api/v1/release/current",
				r -> Reply.ok(new JSONObject().put("version", releases.getString("current"))));
		route("GET", "rest.musictool.example", "/api/v1/release/notes/([^/]+)", this::releaseNotes);
		route("GET", "service.example", "/api/v1/lyrics", this::searchLyrics);
		route("GET", "service.example", "/api/v1/lyrics/(\\d+)", this::fetchLyric);
		route("POST", "service.example", "/api/v1/lyrics", this::postLyric);
		route("GET", CATALOG_HOST, "/api/v1/search/(\\w+)/([^/]*)", this::searchAlbums);
		route("GET", CATALOG_HOST, "/api/v1/album/(\\w+)/([^/]+)", this::albumTracks);
		route("GET", CATALOG_HOST, "/covers/([\\w-]+)\\.png", r -> {
			byte[] png = covers.get(r.group(1));
			if (png == null) {
				throw Reply.error(404, 404, "no such cover");
			}
			return new Reply(200, "image/png", png);
		});
	}

	private String auth(Request r) {
		return r.exchange().getRequestHeaders().getFirst("Authorization");
	}

	// ---- support, tips, messages, releases ----

	private Reply contact(Request r) throws Reply {
		JSONObject form = r.json();
		if (form.optString("email").isBlank() || form.optString("subject").isBlank()) {
			throw Reply.error(400, 400, "email and subject are required (the message may be empty, as in the program's form)");
		}
		contacts.add(form);
		log("contact #" + contacts.size() + " from " + form.optString("name") + " <" + form.optString("email") + ">: \""
				+ form.optString("subject") + "\", " + form.optString("text").length() + " chars, source "
				+ form.optString("source"));
		return Reply.success();
	}

	private Reply errorReport(Request r) throws Reply {
		JSONObject report = r.json();
		errorReports.add(report);
		String text = report.optString("error_text");
		log("error report #" + errorReports.size() + " version " + report.opt("version") + ", user "
				+ report.opt("user_id") + ", " + text.lines().count() + " lines: " + oneLine(text, 100));
		return Reply.success();
	}

	private Reply usage(Request r) throws Reply {
		JSONObject data = r.json();
		usageData.add(data);
		log("usage data #" + usageData.size() + ": mac " + data.opt("mac") + ", version " + data.opt("version")
				+ ", language " + data.opt("language") + ", os " + data.opt("os"));
		return Reply.success();
	}

	private Reply tip() {
		JSONObject tip = tips.getJSONObject(random.nextInt(tips.length()));
		return Reply.ok(new JSONObject().put("test_en", tip.getString("en")).put("test_de", tip.getString("de")));
	}

	/** Messages newer than {@code lastDate} in {@code lang} (en unless de), oldest first; empty body if none. */
	private Reply messages(Request r) throws Reply {
		LocalDateTime after = LocalDateTime.MIN;
		if (!r.param("lastDate").isBlank()) {
			try {
				after = LocalDateTime.parse(r.param("lastDate").trim(), TIME);
			} catch (Exception e) {
				throw Reply.error(400, 400, "lastDate must be yyyy-MM-dd HH:mm:ss");
			}
		}
		String lang = r.param("lang").equals("de") ? "de" : "en";
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i);
			if (m.getString("lang").equals(lang) && LocalDateTime.parse(m.getString("time"), TIME).isAfter(after)) {
				found.add(new JSONObject().put("time", m.getString("time")).put("message", m.getString("message")));
			}
		}
		if (found.isEmpty()) {
			return new Reply(200, "application/json; charset=utf-8", new byte[0]);
		}
		found.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
		return Reply.ok(new JSONArray(found));
	}

	private Reply releaseNotes(Request r) {
		JSONArray notes = new JSONArray();
		for (Object note : releases.getJSONArray("notes")) {
			if (((JSONObject) note).getString("version").equals(r.group(1))) {
				notes.put(note);
			}
		}
		return Reply.ok(notes);
	}

	// ---- lyrics ----

	private Reply searchLyrics(Request r) {
		String artist = r.param("artist").trim().toLowerCase(Locale.ROOT);
		String song = r.param("song").trim().toLowerCase(Locale.ROOT);
		JSONArray found = new JSONArray();
		if (artist.isEmpty() && song.isEmpty()) {
			return Reply.ok(found);
		}
		for (Lyric l : lyrics) {
			if (l.artist().toLowerCase(Locale.ROOT).contains(artist) && l.song().toLowerCase(Locale.ROOT).contains(song)) {
				found.put(new JSONObject().put("artist", l.artist()).put("song", l.song()).put("id", l.id())
						.put("tablename", l.table()).put("lyricShort", oneLine(l.text(), 60)));
			}
		}
		return Reply.ok(found);
	}

	/** The lyric with that id (in table {@code src}) if {@code hash} is SHA-512 of "artist song". */
	private Reply fetchLyric(Request r) throws Exception {
		int id = Integer.parseInt(r.group(1));
		for (Lyric l : lyrics) {
			if (l.id() == id && (r.param("src").isEmpty() || l.table().equals(r.param("src")))) {
				byte[] hash = MessageDigest.getInstance("SHA-512")
						.digest((l.artist() + " " + l.song()).getBytes(StandardCharsets.UTF_8));
				if (!HexFormat.of().formatHex(hash).equalsIgnoreCase(r.param("hash"))) {
					throw Reply.error(403, 403, "hash does not match");
				}
				return Reply.ok(new JSONObject().put("lyric", l.text()));
			}
		}
		throw Reply.error(404, 404, "no such lyric");
	}

	private Reply postLyric(Request r) throws Reply {
		JSONObject body = r.json();
		String artist = body.optString("artist").trim();
		String song = body.optString("song").trim();
		String text = body.optString("lyric");
		if (artist.isEmpty() || song.isEmpty() || text.isBlank()) {
			throw Reply.error(400, 400, "artist, song and lyric are required");
		}
		int id = postedLyricIds.incrementAndGet();
		lyrics.add(new Lyric(id, "b", artist, song, text));
		log("lyric b/" + id + " stored: " + artist + " - " + song + " (" + text.length() + " chars, user "
				+ body.optString("user") + ")");
		return Reply.ok(new JSONObject().put("status", "success").put("id", id));
	}

	// ---- tag catalogue ----

	/** Albums holding a track whose artist, title and album name contain every word of the query, paged. */
	private Reply searchAlbums(Request r) throws Reply {
		String provider = provider(r);
		List<String> words = Arrays.stream(r.group(2).toLowerCase(Locale.ROOT).split("[\\s+]+"))
				.filter(w -> !w.isEmpty()).toList();
		List<JSONObject> matches = new ArrayList<>();
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject album = catalogue.getJSONObject(i);
			for (Object t : album.getJSONArray("tracks")) {
				JSONObject track = (JSONObject) t;
				String text = (artistOf(album, track) + " " + String.join(" ", feat(track)) + " " + track.getString("song") + " "
						+ album.getString("album"))
						.toLowerCase(Locale.ROOT);
				if (!words.isEmpty() && words.stream().allMatch(text::contains)) {
					matches.add(album);
					break;
				}
			}
		}
		int limit = Math.max(1, Math.min(50, r.intParam("limit", 25)));
		int index = Math.max(0, r.intParam("index", 0));
		JSONArray page = new JSONArray();
		for (JSONObject album : matches.subList(Math.min(index, matches.size()), Math.min(index + limit, matches.size()))) {
			page.put(new JSONObject().put("artist", album.getString("artist")).put("album", album.getString("album"))
					.put("tracks", album.getJSONArray("tracks").length()).put("cover", coverUrl(album))
					.put("id", album.getJSONObject("ids").get(provider)));
		}
		Object next = JSONObject.NULL;
		if (index + limit < matches.size()) {
			Map<String, String> query = new LinkedHashMap<>();
			String raw = r.exchange().getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
			}
			query.put("limit", String.valueOf(limit));
			query.put("index", String.valueOf(index + limit));
			StringBuilder url = new StringBuilder("https://" + r.host() + r.exchange().getRequestURI().getRawPath());
			query.forEach((k, v) -> url.append(url.indexOf("?") < 0 ? "?" : "&").append(k).append('=').append(v));
			next = url.toString();
		}
		return Reply.ok(new JSONObject().put("albums", page).put("total", matches.size()).put("next", next));
	}

	/** The tracks of the album with that provider id. */
	private Reply albumTracks(Request r) throws Reply {
		String provider = provider(r);
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject album = catalogue.getJSONObject(i);
			if (!String.valueOf(album.getJSONObject("ids").get(provider)).equals(r.group(2))) {
				continue;
			}
			JSONArray tracks = new JSONArray();
			JSONArray data = album.getJSONArray("tracks");
			Map<Integer, Integer> perDisc = new HashMap<>();
			for (int n = 0; n < data.length(); n++) {
				JSONObject t = data.getJSONObject(n);
				int disc = t.optInt("disc", 1);
				Object additional = JSONObject.NULL;
				if (!feat(t).isEmpty()) {
					JSONArray list = new JSONArray();
					feat(t).forEach(name -> list.put(artist(provider, name)));
					additional = list;
				}
				tracks.put(new JSONObject().put("song", t.getString("song"))
						.put("artist", artist(provider, artistOf(album, t))).put("additionalArtist", additional)
						.put("album", album.getString("album")).put("year", album.getString("year"))
						.put("trackNumber", perDisc.merge(disc, 1, Integer::sum)).put("discNumber", disc)
						.put("genre", album.opt("genre") == null ? JSONObject.NULL : album.get("genre"))
						.put("albumArtist", album.getString("artist"))
						.put("composer", t.optString("composer", album.getString("composer")))
						.put("publisher", album.getString("publisher")).put("bpm", t.optInt("bpm", -1))
						.put("albumCover", coverUrl(album)));
			}
			return Reply.ok(tracks);
		}
		throw Reply.error(404, 404, "no such album");
	}

	private String provider(Request r) throws Reply {
		if (!PROVIDERS.contains(r.group(1))) {
			throw Reply.error(404, 404, "unknown provider " + r.group(1));
		}
		return r.group(1);
	}

	private static String artistOf(JSONObject album, JSONObject track) {
		return track.optString("artist", album.getString("artist"));
	}

	private static List<String> feat(JSONObject track) {
		List<String> names = new ArrayList<>();
		JSONArray list = track.optJSONArray("feat");
		for (int i = 0; list != null && i < list.length(); i++) {
			names.add(list.getString(i));
		}
		return names;
	}

	/** {@code {id, name}} with an id in the provider's style, the same for the same name. */
	private static JSONObject artist(String provider, String name) {
		long h = Math.abs((long) (provider + name).hashCode());
		String id = String.valueOf(h % 9_000_000 + 1_000_000);
		if (provider.equals("spotify")) {
			String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
			StringBuilder b = new StringBuilder();
			for (long x = h * 2_654_435_761L; b.length() < 22; x = x * 31 + 7) {
				b.append(digits.charAt((int) Math.floorMod(x, 62L)));
			}
			id = b.toString();
		}
		return new JSONObject().put("id", id).put("name", name);
	}

	private static String coverUrl(JSONObject album) {
		return album.has("color") ? "https://" + CATALOG_HOST + "/covers/" + album.getString("key") + ".png" : "";
	}

	/** A small 64x64 PNG: a diagonal gradient from the album's colour. */
	private static byte[] makeCover(Color color) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, color.brighter(), 64, 64, color.darker().darker()));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.WHITE);
		g.fillOval(22, 22, 20, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- server ----

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
				.toLowerCase(Locale.ROOT);
		String path = exchange.getRequestURI().getRawPath();
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			reply = Reply.error(404, 404, "no such address: " + host + path);
			for (Route route : routes) {
				Matcher m = route.path().matcher(path);
				if (route.host().equals(host) && m.matches()) {
					if (!route.method().equals(exchange.getRequestMethod())) {
						reply = Reply.error(405, 405, "method not allowed");
						continue;
					}
					reply = route.handler().handle(new Request(exchange, host, m, query(exchange), body));
					break;
				}
			}
		} catch (Reply r) {
			reply = r;
		} catch (Exception e) {
			reply = Reply.error(500, 500, String.valueOf(e));
			e.printStackTrace();
		}
		log(exchange.getRequestMethod() + " " + host + path + " -> " + reply.status);
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		exchange.getResponseBody().write(reply.body);
		exchange.close();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	static String oneLine(String text, int max) {
		String line = text.replaceAll("\\s+", " ").trim();
		return line.length() <= max ? line : line.substring(0, max) + "…";
	}

	/** Prints one line on the console. */
	static void log(String line) {
		System.out.println("[" + LocalTime.now().withNano(0) + "] " + line);
	}

	/**
	 * Starts the stand-in.
	 *
	 * @param args data folder, PKCS12 keystore, keystore password; port in BACKEND_PORT (default 443)
	 */
	public static void main(String[] args) throws Exception {
		BackendStandIn standIn = new BackendStandIn(Path.of(args[0]));
		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		int port = Integer.parseInt(System.getenv().getOrDefault("BACKEND_PORT", "443"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		log("backend stand-in ready on https://127.0.0.1:" + port);
	}
}
