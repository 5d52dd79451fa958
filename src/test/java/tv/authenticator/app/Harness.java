package tv.authenticator.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import tv.authenticator.stubs.AccountService;

/** Starts the service replacement on loopback, points the app at it, and drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  static final String EMAIL = "demo@example.com", PASSWORD = "correct horse";
  static final String PASSWORD_LOGIN = "{\"mode\":\"password\",\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}";
  /** Base32 of the bytes in KEY. */
  static final String SECRET = "JBSWY3DPEHPK3PXP";
  static final byte[] KEY = "Hello!\u00de\u00ad\u00be\u00ef".getBytes(StandardCharsets.ISO_8859_1);
  AccountService service;
  String server;
  MainActivity app;

  @Before public void startService() throws Exception { startService(0); }

  void startService(int port) throws Exception {
    service = new AccountService(new File("stubs/accounts.json"));
    server = service.start(port);
    RuntimeEnvironment.getApplication().getSharedPreferences("authenticator_native", Context.MODE_PRIVATE)
        .edit().putString("server", server).commit();
  }

  @After public void stopService() { service.stop(); }

  MainActivity launch(Intent intent) throws Exception {
    app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    await();
    return app;
  }

  /** Moves the main looper's clock on, running what falls due. */
  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** Runs the main looper until no request is in flight. */
  void await() throws Exception { waitUntil(() -> !app.requestBusy); }

  /** Runs the main looper, without moving its clock, until the condition holds. */
  static void waitUntil(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!condition.getAsBoolean()) {
      assertTrue("still waiting", System.currentTimeMillis() < end);
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Launches, signs in with the README's account and waits for the list. */
  MainActivity signedIn() throws Exception {
    launch(null);
    type(1001, EMAIL);
    type(1002, PASSWORD);
    click("submit_password");
    assertEquals(0, app.screen);
    return app;
  }

  void type(int id, String value) { ((EditText) app.findViewById(id)).setText(value); }

  void click(String tag) throws Exception {
    View view = app.getWindow().getDecorView().findViewWithTag(tag);
    assertNotNull("no view tagged " + tag, view);
    view.performClick();
    await();
  }

  /** Opens the list's overflow menu and picks the item with that id. */
  void menu(int id) throws Exception {
    View overflow = find(app.getWindow().getDecorView(), "More options");
    overflow.performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    await();
  }

  /** The card of the code with that id on the list. */
  ViewGroup card(String id) { return (ViewGroup) app.getWindow().getDecorView().findViewWithTag("edit:" + id); }

  /** The card's icon: the logo, or the website's icon once it has loaded. */
  ImageView cardIcon(String id) { return (ImageView) ((ViewGroup) card(id).getChildAt(1)).getChildAt(0); }

  /** The first view whose text or content description is the label. */
  static View find(View view, String label) {
    if (label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  /** Every text on screen, in view order. */
  List<String> texts() { List<String> out = new ArrayList<>(); collect(app.getWindow().getDecorView(), out); return out; }

  static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && !(view instanceof EditText)) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
  }

  /** The account settings that the service now holds. */
  JSONObject settings() throws Exception {
    return call("/native/session/", null, cookie()).getJSONObject("session").getJSONObject("settings");
  }

  String cookie() {
    return app.getSharedPreferences("authenticator_native", Context.MODE_PRIVATE).getString("cookie", "");
  }

  /**
   * One request to the service as another client sends it: the JSON answer, with its status as
   * _http and a new session cookie as _cookie.
   */
  JSONObject call(String path, String body, String cookie) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("_http", status);
    String set = connection.getHeaderField("Set-Cookie");
    if (set != null) answer.put("_cookie", set.substring(0, set.indexOf(';')));
    return answer;
  }

  /** The codes the service now holds for the app's account. */
  JSONArray held() throws Exception { return call("/app/api/", "{\"action\":\"list\"}", cookie()).getJSONArray("items"); }

  /** The code in the open Link New Device dialog. */
  static String linkCode() {
    String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    return message.substring("Link code: ".length(), message.indexOf('\n'));
  }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  /** Adds the test key through the Add screen and returns to the list. */
  void addCode(String key, String name) throws Exception {
    menu(1);
    type(2001, key);
    type(2002, name);
    click("submit_add");
    assertEquals(0, app.screen);
  }

  /** RFC 6238 with HMAC-SHA1 and six digits, computed here for KEY at a 30-second step. */
  static String totp(long step) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    int offset = hash[19] & 15;
    int value = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
    return String.format("%06d", value % 1_000_000);
  }

  /** The 30-second step now, waiting first if a step boundary is less than eight seconds away. */
  static long step() throws Exception {
    while (System.currentTimeMillis() % 30_000 > 22_000) Thread.sleep(100);
    return System.currentTimeMillis() / 30_000;
  }
}
