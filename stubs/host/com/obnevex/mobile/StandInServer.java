// Stand-in for the app's three servers, which can't be had here (see README): one in-process HTTP
// server on a loopback port, in memory, doing their work. URL.setURLStreamHandlerFactory routes
// every https://*.example URL to it, the host as the first path segment; other https URLs keep the
// JDK's own handler.
//   notices.example  POST /api/mobile/<action>: devices, notices and accounts
//   origin.example   GET /api/campaigns, /api/campaigns/<id>, /api/calendar, /api/sources (?lang=),
//                    from stubs/host/origin.json
//   updates.example  GET /downloads/android/update.json and the APK it names (target/update.apk)
package com.obnevex.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request reaches the single context registered in the constructor, which splits off the
 * first path segment as the host and hands the rest to the notices, origin or updates handler,
 * turning an unknown host into 404 and any uncaught exception into 500. Device actions run under
 * the instance lock, so tests that call notice() or device() see a consistent state, and a Refusal
 * becomes its status with the code as the JSON error. A device's first bearer secret is pinned,
 * sessions last 90 days from login and each account call renews them, and inbox filters notices by
 * the device's topics only when it is read.
 */
public final class StandInServer {
  static final long DAYS_90 = 90L * 24 * 60 * 60;
  static final String APK_PATH = "/downloads/android/ObneVex-1.3.2.apk";
  static StandInServer running;

  final HttpServer server;
  final JSONObject origin;
  final File apk = new File("target/update.apk");
  /** Hosts that are down: a connection to them is refused. */
  final Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();

  static final class Device { String secret, token = "", language = "tr"; boolean enabled, topicNew, topicAdmin; final Set<Long> read = new HashSet<>(); }
  static final class Account { String username, email, password; }
  static final class Session { Account account; long expires; }
  static final class Notice { long id; String kind, path, createdAt; final JSONObject texts = new JSONObject(); }

  final Map<String, Device> devices = new HashMap<>();
  final List<Account> accounts = new ArrayList<>();
  final Map<String, Session> sessions = new HashMap<>();
  final List<Notice> notices = new ArrayList<>();

  /** Starts the stand-in once per process and routes https://*.example to it. */
  static synchronized StandInServer start() throws Exception {
    if (running != null) return running;
    running = new StandInServer();
    final URL plain = new URL("https://localhost/");
    final int port = running.server.getAddress().getPort();
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(final URL url) throws IOException {
        if (!url.getHost().endsWith(".example")) return new URL(plain, url.toExternalForm()).openConnection();
        if (running.down.contains(url.getHost())) throw new java.net.ConnectException("Connection refused: " + url.getHost());
        return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
      }
    });
    return running;
  }

  StandInServer() throws Exception {
    origin = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/origin.json").toPath()), StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", exchange -> {
      try {
        final String path = exchange.getRequestURI().getPath();
        final String host = path.substring(1, path.indexOf('/', 1)), rest = path.substring(host.length() + 1);
        if (host.equals("notices.example")) notices(exchange, rest);
        else if (host.equals("origin.example")) origin(exchange, rest, exchange.getRequestURI().getQuery());
        else if (host.equals("updates.example")) updates(exchange, rest);
        else send(exchange, 404, NoticeClient.json("error", "not_found"));
      } catch (Exception error) {
        send(exchange, 500, NoticeClient.json("error", "server_error"));
      }
    });
    server.start();
  }

  static void send(final HttpExchange exchange, final int status, final Object body) throws IOException { send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)); }
  static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  static final class Refusal extends Exception { final int status; Refusal(final int status, final String code) { super(code); this.status = status; } }

  // ----------------------------------------------------------- notices.example ----
  /** Adds a notice, as the administrators' side would; every device whose topics take its kind gets it. */
  synchronized long notice(final String kind, final String path, final String title, final String body) throws Exception {
    final Notice notice = new Notice(); notice.id = notices.size() + 1; notice.kind = kind; notice.path = path;
    notice.createdAt = java.time.Instant.now().toString();
    notice.texts.put("title_en", title).put("body_en", body);
    notices.add(notice); return notice.id;
  }

  synchronized Device device(final String id) { return devices.get(id); }

  void notices(final HttpExchange exchange, final String path) throws Exception {
    final JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    Object answer; int status = 200;
    try {
      synchronized (this) { answer = action(path.replace("/api/mobile/", ""), body, exchange.getRequestHeaders().getFirst("Authorization")); }
    } catch (Refusal refusal) { status = refusal.status; answer = NoticeClient.json("error", refusal.getMessage()); }
    send(exchange, status, answer);
  }

  JSONObject action(final String action, final JSONObject body, final String authorization) throws Exception {
    final String id = body.optString("device_id");
    if (id.isEmpty() || authorization == null || !authorization.startsWith("Bearer ")) throw new Refusal(401, "unauthorized");
    final Device device = devices.computeIfAbsent(id, key -> new Device());
    // A device's first call fixes its secret.
    if (device.secret == null) device.secret = authorization.substring(7);
    else if (!device.secret.equals(authorization.substring(7))) throw new Refusal(401, "unauthorized");
    final JSONObject ok = NoticeClient.json("ok", true);
    switch (action) {
      case "device":
        device.token = body.optString("fcm_token"); device.enabled = body.optBoolean("enabled");
        device.topicNew = body.optBoolean("topic_new"); device.topicAdmin = body.optBoolean("topic_admin");
        device.language = body.optString("language", "tr"); return ok;
      case "inbox": {
        final JSONArray items = new JSONArray();
        for (int index = notices.size() - 1; index >= 0; index--) {
          final Notice notice = notices.get(index);
          if (!(notice.kind.equals("new") ? device.topicNew : device.topicAdmin)) continue;
          final JSONObject item = new JSONObject(notice.texts.toString()).put("id", notice.id).put("kind", notice.kind).put("path", notice.path)
              .put("created_at", notice.createdAt).put("read_at", device.read.contains(notice.id) ? notice.createdAt : JSONObject.NULL);
          items.put(item);
        }
        return NoticeClient.json("items", items);
      }
      case "read": {
        final JSONArray ids = body.optJSONArray("ids");
        for (int index = 0; ids != null && index < ids.length(); index++) device.read.add(ids.optLong(index));
        return ok;
      }
      case "register": {
        final String username = body.optString("username"), email = body.optString("email"), password = body.optString("password");
        if (!username.matches("[A-Za-z0-9_.-]{3,32}")) throw new Refusal(400, "invalid_username");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "invalid_email");
        if (find(username) != null || find(email) != null) throw new Refusal(409, "identity_in_use");
        policy(password);
        final Account account = new Account(); account.username = username; account.email = email; account.password = password;
        accounts.add(account); return ok;
      }
      case "login": {
        final Account account = find(body.optString("username"));
        if (account == null || !account.password.equals(body.optString("password"))) throw new Refusal(401, "invalid_login");
        final byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
        final String token = AppUpdater.hex(raw);
        final Session session = new Session(); session.account = account; session.expires = now() + DAYS_90; sessions.put(token, session);
        return NoticeClient.json("account_token", token, "user", user(account), "expires_epoch", session.expires);
      }
      case "account": {
        final Session session = session(body);
        session.expires = now() + DAYS_90;
        return NoticeClient.json("user", user(session.account), "expires_epoch", session.expires);
      }
      case "logout": session(body); sessions.remove(body.optString("account_token")); return ok;
      case "change-password": {
        final Session session = session(body);
        if (!session.account.password.equals(body.optString("current_password"))) throw new Refusal(400, "current_password_required");
        policy(body.optString("password"));
        session.account.password = body.optString("password");
        sessions.remove(body.optString("account_token"));
        return ok;
      }
      case "forgot": return ok;
      default: throw new Refusal(404, "not_found");
    }
  }

  static long now() { return System.currentTimeMillis() / 1000L; }
  static JSONObject user(final Account account) { return NoticeClient.json("username", account.username, "email", account.email); }

  Account find(final String identity) {
    for (final Account account : accounts) if (account.username.equalsIgnoreCase(identity) || account.email.equalsIgnoreCase(identity)) return account;
    return null;
  }

  Session session(final JSONObject body) throws Refusal {
    final Session session = sessions.get(body.optString("account_token"));
    if (session == null || session.expires <= now()) throw new Refusal(401, "mobile_session_expired");
    return session;
  }

  /** 8 to 128 characters with an upper case letter, a lower case letter and a symbol. */
  static void policy(final String password) throws Refusal {
    if (password.length() < 8 || password.length() > 128 || password.chars().noneMatch(Character::isUpperCase) ||
        password.chars().noneMatch(Character::isLowerCase) || password.chars().allMatch(Character::isLetterOrDigit)) throw new Refusal(400, "password_policy");
  }

  // ------------------------------------------------------------ origin.example ----
  void origin(final HttpExchange exchange, final String path, final String query) throws Exception {
    final String lang = query != null && query.startsWith("lang=") ? query.substring(5) : "en";
    if (path.equals("/api/campaigns") || path.equals("/api/calendar") || path.equals("/api/sources")) {
      final JSONArray source = origin.getJSONArray(path.substring(5)), items = new JSONArray();
      for (int index = 0; index < source.length(); index++) items.put(localized(source.getJSONObject(index), lang));
      send(exchange, 200, items); return;
    }
    final JSONArray campaigns = origin.getJSONArray("campaigns");
    for (int index = 0; index < campaigns.length(); index++)
      if (path.equals("/api/campaigns/" + campaigns.getJSONObject(index).getLong("id"))) { send(exchange, 200, localized(campaigns.getJSONObject(index), lang)); return; }
    send(exchange, 404, NoticeClient.json("error", "not_found"));
  }

  /** Texts are kept in tr and en; any other language gets en. */
  static JSONObject localized(final JSONObject item, final String lang) throws Exception {
    final JSONObject out = new JSONObject();
    for (final java.util.Iterator<String> keys = item.keys(); keys.hasNext();) {
      final String key = keys.next(); final JSONObject texts = item.optJSONObject(key);
      out.put(key, texts == null ? item.get(key) : texts.optString(lang, texts.getString("en")));
    }
    return out;
  }

  // ----------------------------------------------------------- updates.example ----
  /** The manifest is computed from the APK that is served. */
  JSONObject manifest() throws Exception {
    final byte[] data = Files.readAllBytes(apk.toPath());
    final JSONObject notes = new JSONObject();
    notes.put("tr", new JSONArray().put("Bildirimler daha hızlı açılır.")).put("en", new JSONArray().put("Notices open faster."));
    return NoticeClient.json("schema", 1, "package_name", "com.obnevex.mobile", "version_code", 7, "version_name", "1.3.2", "min_sdk", 24,
        "sha256", AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(data)), "size_bytes", data.length,
        "apk_url", "https://updates.example" + APK_PATH, "notes_by_language", notes);
  }

  void updates(final HttpExchange exchange, final String path) throws Exception {
    if (path.equals("/downloads/android/update.json")) send(exchange, 200, manifest());
    else if (path.equals(APK_PATH)) send(exchange, 200, UpdateApkProvider.MIME, Files.readAllBytes(apk.toPath()));
    else send(exchange, 404, NoticeClient.json("error", "not_found"));
  }
}
