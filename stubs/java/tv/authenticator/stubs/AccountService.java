/*
 * Stand-in for the app's own account service, which can't be had here: a small working replacement
 * on the JDK's HTTP server, written from what the app sends and reads. Accounts (email, password,
 * recovery codes) come from stubs/accounts.json; sessions, codes, settings and link codes live in
 * memory. TOTP codes are computed for real (RFC 6238).
 */
package tv.authenticator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountService {
  public static final String COOKIE = "__Host-authenticator_session";
  static final List<String> THEMES = Arrays.asList(
      "Midnight", "Graphite", "Neon Blue", "Violet", "Elite", "Black", "Pink Nova", "Ember", "Daylight");
  static final long RECENT_AUTH_MS = 5 * 60_000L, LINK_CODE_MS = 10 * 60_000L;

  static final class Account {
    String email, password;
    HashSet<String> recoveryCodes = new HashSet<>();
    JSONObject settings = new JSONObject();
    List<JSONObject> items = new ArrayList<>();
    Map<String, byte[]> secrets = new HashMap<>();
    int nextId = 1;
  }

  static final class Session {
    Account account; String csrf; long verifiedAt;
  }

  private final List<Account> accounts = new ArrayList<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Object[]> linkCodes = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private HttpServer server;

  public AccountService(File accountsFile) throws Exception {
    JSONArray list = new JSONObject(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8))
        .getJSONArray("accounts");
    for (int i = 0; i < list.length(); i++) {
      JSONObject entry = list.getJSONObject(i);
      Account account = new Account();
      account.email = entry.getString("email");
      account.password = entry.getString("password");
      JSONArray codes = entry.getJSONArray("recovery_codes");
      for (int c = 0; c < codes.length(); c++) account.recoveryCodes.add(codes.getString(c));
      account.settings.put("theme", "Midnight").put("density", "super").put("animation_style", "stopwatch");
      accounts.add(account);
    }
  }

  /** Listens on 127.0.0.1 at the given port (0 picks a free one) and returns the base address. */
  public String start(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws java.io.IOException {
    int status = 200; JSONObject answer; String setCookie = null;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
      String path = exchange.getRequestURI().getPath();
      synchronized (this) {
        String token = cookie(exchange);
        Session session = token == null ? null : sessions.get(token);
        if (path.equals("/native/session/")) {
          answer = session == null ? null : sessionAnswer(session);
        } else if (path.equals("/native/login/")) {
          Session created = login(in);
          String fresh = randomToken(24);
          sessions.put(fresh, created);
          setCookie = COOKIE + "=" + fresh + "; Path=/; Secure; HttpOnly";
          answer = sessionAnswer(created);
        } else if (path.equals("/native/logout/")) {
          if (token != null) sessions.remove(token);
          answer = new JSONObject().put("ok", true);
        } else if (path.equals("/app/api/")) {
          answer = session == null ? null : api(session, token, in);
        } else {
          status = 404; answer = failure("Not found.");
        }
        if (answer == null) { status = 401; answer = failure("Sign in to continue."); }
      }
    } catch (Refusal refusal) {
      status = refusal.status; answer = refusal.answer;
    } catch (Exception error) {
      status = 400; answer = failure("Bad request.");
    }
    try {
      answer.put("server_time_ms", System.currentTimeMillis());
    } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    if (setCookie != null) exchange.getResponseHeaders().set("Set-Cookie", setCookie);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private static final class Refusal extends RuntimeException {
    final int status; final JSONObject answer;
    Refusal(int status, JSONObject answer) { this.status = status; this.answer = answer; }
  }

  private static JSONObject failure(String message) {
    try { return new JSONObject().put("ok", false).put("message", message); }
    catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  private static Refusal refuse(int status, String message) { return new Refusal(status, failure(message)); }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(COOKIE)) return pair[1];
    }
    return null;
  }

  private String randomToken(int bytes) {
    byte[] raw = new byte[bytes]; random.nextBytes(raw);
    StringBuilder out = new StringBuilder();
    for (byte b : raw) out.append(String.format("%02x", b));
    return out.toString();
  }

  private JSONObject sessionAnswer(Session session) throws Exception {
    return new JSONObject().put("ok", true).put("csrf", session.csrf)
        .put("session", new JSONObject().put("settings", new JSONObject(session.account.settings.toString())));
  }

  private Account account(String email) {
    for (Account account : accounts) if (account.email.equalsIgnoreCase(email.trim())) return account;
    return null;
  }

  private Session login(JSONObject in) throws Exception {
    String mode = in.optString("mode", "");
    Session session = new Session();
    if (mode.equals("password")) {
      Account account = account(in.optString("email", ""));
      if (account == null || !account.password.equals(in.optString("password", "")))
        throw refuse(403, "Incorrect email or password.");
      session.account = account;
      session.verifiedAt = System.currentTimeMillis();
    } else if (mode.equals("link")) {
      Object[] link = linkCodes.remove(in.optString("code", "").trim().toUpperCase(Locale.ROOT));
      if (link == null || (Long) link[1] < System.currentTimeMillis())
        throw refuse(403, "That link code is not valid. Create a new one.");
      session.account = (Account) link[0];
    } else if (mode.equals("recovery")) {
      Account account = account(in.optString("email", ""));
      if (account == null || !account.recoveryCodes.remove(in.optString("recovery_code", "").trim()))
        throw refuse(403, "That recovery code is not valid.");
      session.account = account;
    } else {
      throw refuse(400, "Unknown sign-in mode.");
    }
    session.csrf = randomToken(16);
    return session;
  }

  private JSONObject api(Session session, String token, JSONObject in) throws Exception {
    Account account = session.account;
    String action = in.optString("action", "");
    JSONObject ok = new JSONObject().put("ok", true);
    switch (action) {
      case "list":
        JSONArray items = new JSONArray();
        for (JSONObject item : account.items) items.put(withCodes(account, item));
        return ok.put("items", items).put("settings", new JSONObject(account.settings.toString()));
      case "add":
        return ok.put("item", add(account, in));
      case "update": {
        JSONObject item = item(account, in.optString("id"));
        boolean favicon = in.optBoolean("use_favicon", false);
        for (String field : new String[] {"title", "account", "url", "color"}) {
          if (!in.has(field)) continue;
          String value = in.optString(field, "").trim();
          if (field.equals("color") && !value.isEmpty() && !value.matches("#[0-9A-Fa-f]{6}"))
            throw refuse(400, "Choose a color as #RRGGBB.");
          if (field.equals("url") && !value.isEmpty() && !value.contains("://")) value = "https://" + value;
          item.put(field, value);
        }
        if (favicon) {
          String icon = findFavicon(item.optString("url", ""));
          if (icon != null) item.put("icon_mode", "favicon").put("icon_uri", icon);
          ok.put("favicon_updated", icon != null);
        }
        return ok.put("item", withCodes(account, item));
      }
      case "delete":
        account.items.remove(item(account, in.optString("id")));
        return ok;
      case "reorder_all": {
        JSONArray ids = in.getJSONArray("ids");
        List<JSONObject> ordered = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
          if (!seen.add(ids.getString(i))) throw refuse(400, "Each code must appear once.");
          ordered.add(item(account, ids.getString(i)));
        }
        if (ordered.size() != account.items.size()) throw refuse(400, "Refresh your codes before changing their order.");
        account.items = ordered;
        return ok;
      }
      case "account_settings": {
        String theme = in.optString("theme", null), density = in.optString("density", null),
            style = in.optString("animation_style", null);
        if (theme != null && THEMES.contains(theme)) account.settings.put("theme", theme);
        else if (density != null && Arrays.asList("standard", "compact", "super").contains(density))
          account.settings.put("density", density);
        else if (style != null && Arrays.asList("stopwatch", "progress").contains(style))
          account.settings.put("animation_style", style);
        else throw refuse(400, "That setting is not available.");
        return ok.put("settings", new JSONObject(account.settings.toString()));
      }
      case "create_web_link": {
        recentAuth(session);
        String code = randomToken(4).toUpperCase(Locale.ROOT);
        linkCodes.put(code, new Object[] {account, System.currentTimeMillis() + LINK_CODE_MS});
        return ok.put("link_code", code);
      }
      case "revoke_other_web_devices": {
        recentAuth(session);
        Iterator<Map.Entry<String, Session>> all = sessions.entrySet().iterator();
        while (all.hasNext()) {
          Map.Entry<String, Session> entry = all.next();
          if (entry.getValue().account == account && !entry.getKey().equals(token)) all.remove();
        }
        return ok;
      }
      case "auth_password_reauthenticate":
        if (!account.password.equals(in.optString("password", ""))) throw refuse(403, "Incorrect password.");
        session.verifiedAt = System.currentTimeMillis();
        return ok;
      default:
        throw refuse(400, "Unknown action.");
    }
  }

  private static void recentAuth(Session session) throws Exception {
    if (System.currentTimeMillis() - session.verifiedAt > RECENT_AUTH_MS) {
      throw new Refusal(403, failure("Enter your password to continue.").put("error", "recent_auth_required"));
    }
  }

  private static JSONObject item(Account account, String id) {
    for (JSONObject item : account.items) if (item.optString("id").equals(id)) return item;
    throw refuse(404, "That code no longer exists.");
  }

  private JSONObject add(Account account, JSONObject in) throws Exception {
    String secret, issuer = "", label = "", algorithm = "SHA1";
    int digits = 6, period = 30;
    if (in.has("otpauth_uri")) {
      URI uri;
      try { uri = new URI(in.getString("otpauth_uri").trim()); }
      catch (Exception bad) { throw refuse(400, "That setup link is not valid."); }
      if (!"otpauth".equalsIgnoreCase(uri.getScheme()) || !"totp".equalsIgnoreCase(uri.getHost()) || uri.getRawQuery() == null)
        throw refuse(400, "Only otpauth://totp setup links are supported.");
      Map<String, String> query = new HashMap<>();
      for (String pair : uri.getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) query.put(kv[0].toLowerCase(Locale.ROOT), URLDecoder.decode(kv[1].replace("+", "%2B"), "UTF-8"));
      }
      secret = query.getOrDefault("secret", "");
      label = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
      if (label.contains(":")) {
        issuer = label.substring(0, label.indexOf(':')).trim();
        label = label.substring(label.indexOf(':') + 1).trim();
      }
      issuer = query.getOrDefault("issuer", issuer);
      algorithm = query.getOrDefault("algorithm", "SHA1").toUpperCase(Locale.ROOT);
      try {
        digits = Integer.parseInt(query.getOrDefault("digits", "6"));
        period = Integer.parseInt(query.getOrDefault("period", "30"));
      } catch (NumberFormatException bad) { throw refuse(400, "That setup link is not valid."); }
      if (!Arrays.asList("SHA1", "SHA256", "SHA512").contains(algorithm) || (digits != 6 && digits != 8)
          || period < 15 || period > 120) throw refuse(400, "That setup link uses settings this app does not support.");
    } else {
      secret = in.optString("secret", "");
    }
    byte[] key = base32(secret);
    if (key == null || key.length < 10) throw refuse(400, "That setup key is not valid. Check it and try again.");
    String title = in.optString("title", "").trim();
    JSONObject item = new JSONObject()
        .put("id", Integer.toString(account.nextId++))
        .put("title", title.isEmpty() ? (issuer.isEmpty() ? "Authenticator" : issuer) : title)
        .put("account", label).put("url", "").put("color", "").put("icon_mode", "").put("icon_uri", "")
        .put("period", period).put("digits", digits).put("algorithm", algorithm);
    account.secrets.put(item.getString("id"), key);
    account.items.add(item);
    return withCodes(account, item);
  }

  private static JSONObject withCodes(Account account, JSONObject item) throws Exception {
    byte[] key = account.secrets.get(item.getString("id"));
    int period = item.getInt("period"), digits = item.getInt("digits");
    String algorithm = item.getString("algorithm");
    long step = System.currentTimeMillis() / 1000 / period;
    return item.put("code", totp(key, algorithm, digits, step))
        .put("next_code", totp(key, algorithm, digits, step + 1))
        .put("following_code", totp(key, algorithm, digits, step + 2))
        .put("valid_until", (step + 1) * period);
  }

  /** RFC 4648 Base32; spaces, dashes, padding and case are ignored. Null when it isn't Base32. */
  static byte[] base32(String text) {
    String clean = text.replaceAll("[\\s-]", "").replaceAll("=+$", "").toUpperCase(Locale.ROOT);
    if (clean.isEmpty() || !clean.matches("[A-Z2-7]+")) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int buffer = 0, bits = 0;
    for (char c : clean.toCharArray()) {
      buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
      bits += 5;
      if (bits >= 8) { out.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
    }
    return out.toByteArray();
  }

  /** RFC 6238: HMAC over the big-endian step, dynamic truncation, then the low digits. */
  static String totp(byte[] key, String algorithm, int digits, long step) throws Exception {
    Mac mac = Mac.getInstance("Hmac" + algorithm);
    mac.init(new SecretKeySpec(key, "Hmac" + algorithm));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    int offset = hash[hash.length - 1] & 0x0f;
    int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
        | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
    return String.format("%0" + digits + "d", binary % (digits == 8 ? 100_000_000 : 1_000_000));
  }

  /** Looks for the site's /favicon.ico with short timeouts; returns its address when it answers 200. */
  private static String findFavicon(String site) {
    HttpURLConnection connection = null;
    try {
      URL base = new URL(site);
      URL icon = new URL(base.getProtocol(), base.getHost(), base.getPort(), "/favicon.ico");
      connection = (HttpURLConnection) icon.openConnection();
      connection.setConnectTimeout(1500);
      connection.setReadTimeout(2000);
      if (connection.getResponseCode() != 200) return null;
      try (InputStream in = connection.getInputStream()) {
        if (in.readAllBytes().length == 0) return null;
      }
      return icon.toString();
    } catch (Exception unreachable) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
