/*
 * Runs the whole authenticator app in one activity. Every screen is built in code by a render
 * method that replaces the content view and records a screen number, and every button carries a
 * string tag that onClick dispatches on. Server work goes through queueRequest, which starts one
 * background job at a time under requestBusy. request performs the HTTP exchange, stores the
 * session cookie and a server clock anchor, and the response_ methods apply each result. tick
 * reposts the ticker runnable on the main handler: at startup it polls the session, and on the
 * list it counts down to each code's valid_until, rolls the codes forward and resyncs after two
 * rolls.
 */
package tv.authenticator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance acts as the click listener for every tagged view it creates and as the
 * listener for popup menu items.
 */
public class MainActivity extends Activity implements
    View.OnClickListener,
    PopupMenu.OnMenuItemClickListener {
  /**
   * Private preferences holding the session cookie under "cookie", plus theme, density,
   * animation_style and hide_codes. handleIncomingIntent treats an empty cookie as signed out.
   */
  private SharedPreferences prefs;
  /**
   * Runnable that onCreate, the lifecycle methods, renderMain and tick post to handler and remove
   * from it.
   */
  private Ticker ticker;

  /**
   * Token from the last successful session check or login. request sends it as X-CSRF-Token only
   * on requests with a body, and only when it is non-empty; logout clears it.
   */
  private String csrf = "";
  /**
   * Name given to the last applyPalette call. Settings marks the matching theme button with a
   * check.
   */
  private String theme = "Midnight";
  /**
   * Card density: "standard", "super", or any other value, which addCard sizes as the middle
   * ("compact") option.
   */
  private String density = "super";
  /**
   * Either "stopwatch" (animated image plus seconds label) or any other value, which addCard and
   * tick treat as the progress-bar style.
   */
  private String animationStyle = "stopwatch";
  /**
   * When true, cards show masked codes and code views get no copy tag.
   */
  private boolean hideCodes = false;
  /**
   * Content container of the current screen, replaced by every render method.
   */
  private LinearLayout root;
  /**
   * Card container of the list or search screen; addCard appends to whichever list was created
   * last.
   */
  private LinearLayout list;

  public Handler handler;
  public JSONArray items;
  /**
   * Milliseconds until the current codes expire, recomputed by countdownMs on every list tick.
   * 30_000 is the fallback when no server time is known.
   */
  private int countdown = 30_000;
  /**
   * Login form currently shown (0 password, 1 link code, 2 recovery), so that Enter in onKeyUp
   * submits the right mode.
   */
  private int loginMode = 0;
  /**
   * Open color picker dialog, kept so that a swatch click can dismiss it.
   */
  private AlertDialog colorDialog;
  /**
   * ProgressBar views of the cards on screen; cleared on each list render so that tick only
   * updates live views.
   */
  private ArrayList<ProgressBar> progressBars;
  /**
   * Stopwatch ImageViews of the cards on screen; all of them share one decoded frame.
   */
  private ArrayList<ImageView> stopwatchViews;
  /**
   * Seconds TextViews that sit over each stopwatch image.
   */
  private ArrayList<TextView> stopwatchSeconds;
  /**
   * Index of the last stopwatch image drawn. -1 forces the next tick to load a frame, because the
   * computed index is never negative.
   */
  private int stopwatchFrame = -1;
  /**
   * Server clock in epoch milliseconds, taken from the last response that carried server_time_ms.
   * 0 means unknown, which makes countdownMs fall back to countdown.
   */
  private long serverEpochMs = 0;
  /**
   * elapsedRealtime at which serverEpochMs held, taken as the midpoint of that request's round
   * trip.
   */
  private long serverAnchorElapsedMs = 0;
  /**
   * Number of local roll-overs since the last list load; the second one sets syncDue.
   */
  private int rollovers = 0;
  /**
   * Set after two local roll-overs. The next list tick then reloads from the server instead of
   * counting down.
   */
  private boolean syncDue = false;
  /**
   * True while the startup screen waits for the server. While it is true, request uses short
   * timeouts and offline responses keep waiting instead of restarting the wait.
   */
  private boolean starting = true;
  /**
   * Elapsed-realtime deadline, 11 s after start or retry, after which tick stops waiting and shows
   * the offline screen.
   */
  private long startupDeadlineMs = 0;
  /**
   * id of the item open in the editor or delete confirmation. saveEdit and deletePending only
   * return to the list when it is null.
   */
  public String pendingId;
  /**
   * Which action to repeat after a successful password reauthentication: 2 removes other devices,
   * any other value links a device.
   */
  public int verifiedAction;
  /**
   * Set by queueRequest. While it is true, further requests, clicks and Back presses are ignored.
   */
  public boolean requestBusy = false;
  /**
   * Connection of the request in progress; request disconnects it when the exchange finishes or
   * fails.
   */
  public HttpURLConnection requestConnection = null;
  /**
   * Screen codes: 0 list, 1 login, 2 add, 3 edit, 4 settings, 5 search, 6 delete confirm, 7 about,
   * 8 offline, 9 startup, 10 reauthentication or remove devices. The other four are palette
   * colors.
   */
  public int screen = 0, panel = 0, text = 0, muted = 0, accent = 0;
  private int codeColor = 0;
  /**
   * Palette colors as ARGB ints; applyPalette overwrites all of them together.
   */
  private int input = 0, buttonColor = 0, buttonTextColor = 0, cardTitleColor = 0;
  public int track = 0;
  private int progressColor = 0;
  /**
   * Background for screens built by newRoot and for the system bars. onCreate runs applyPalette,
   * which overwrites it, before any themed screen is built.
   */
  public int bg = 0x000000;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Turns off StrictMode thread-policy checks for the main thread.
    StrictMode.setThreadPolicy(
        new StrictMode.ThreadPolicy.Builder().permitAll().build());
    prefs =
        getSharedPreferences(
            "authenticator_native", MODE_PRIVATE);
    // Applies the stored theme before any view is built, so that the first themed screen and the
    // system bars use it.
    applyPalette(
        prefs.getString("theme", "Midnight"));
    density = prefs.getString("density", "super");
    animationStyle = prefs.getString("animation_style", "stopwatch");
    hideCodes = prefs.getBoolean("hide_codes", false);
    csrf = "";
    handler = new Handler(Looper.getMainLooper());
    ticker = new Ticker(this);
    progressBars = new ArrayList<>();
    stopwatchViews = new ArrayList<>();
    stopwatchSeconds = new ArrayList<>();
    stopwatchFrame = -1;
    countdown = 30_000;
    serverEpochMs = 0;
    serverAnchorElapsedMs = 0;
    rollovers = 0;
    syncDue = false;
    starting = true;
    // Startup gets 11 seconds to reach the server before tick switches to the offline screen.
    startupDeadlineMs = SystemClock.elapsedRealtime() + 11_000;
    // Shows the loading screen (screen 9) and starts ticking after 50 ms; tick on that screen
    // sends the session check.
    renderStartup();
    handler.postDelayed(ticker, 50);
    // A setup link that launched the activity is only accepted once a cookie is stored, and opens
    // when startup has loaded the list.
    handleIncomingIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent, so that later getIntent calls see the new link instead of the
    // launch intent.
    setIntent(intent);
    handleIncomingIntent(intent);
  }

  public void handleIncomingIntent(Intent intent) {
    if (intent == null) return;
    String uri = intent.getDataString();
    if (uri == null) {
      uri = intent.getStringExtra(Intent.EXTRA_TEXT);
    }
    if (uri != null && uri.startsWith("otpauth://")) {
      if (prefs.getString("cookie", "").equals("")) {
        toast("Sign in first, then open the setup link again.");
        return;
      }
      // On the startup or offline screen the link stays in the stored intent until
      // response_loadCodes ends startup.
      if (screen == 8 || screen == 9) return;
      addUri(uri);
    }
  }
  /**
   * Builds the loading screen directly on a black layout, without newRoot's ScrollView or the
   * palette. Setting screen 9 is what makes tick poll the session and watch the startup deadline.
   */
  public void renderStartup() {
    screen = 9;
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackgroundColor(Color.BLACK);
    layout.setFitsSystemWindows(true);
    setContentView(layout);
    root = layout;

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo);
    LinearLayout.LayoutParams logoParams =
        new LinearLayout.LayoutParams(dp(160), dp(160));
    logo.setLayoutParams(logoParams);
    layout.addView(logo);

    TextView title = text("Loading", 24, Color.WHITE, true);
    addSpaced(layout, title, 24, 12);
    title.setGravity(Gravity.CENTER);
    TextView subtitle = text("Connecting to Authenticator…", 15, 0xffacb5c3, false);
    subtitle.setGravity(Gravity.CENTER);
    layout.addView(subtitle);

    // The system bars are set to black to match this screen.
    Window window = getWindow();
    window.setStatusBarColor(Color.BLACK);
    window.setNavigationBarColor(Color.BLACK);
  }
  /**
   * Offline screen (screen 8), shown when the startup deadline passes. tick ignores this screen,
   * so nothing retries until the Retry button calls retryConnection.
   */
  public void renderOffline() {
    screen = 8;
    LinearLayout layout = newRoot();
    layout.setBackgroundColor(Color.BLACK);
    layout.setPadding(dp(24), dp(24), dp(24), dp(24));
    layout.setGravity(Gravity.CENTER);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo);
    LinearLayout.LayoutParams logoParams =
        new LinearLayout.LayoutParams(dp(160), dp(160));
    logoParams.setMargins(0, 0, 0, dp(14));
    logo.setLayoutParams(logoParams);
    layout.addView(logo);

    TextView heading = text("No Internet Connection", 26, Color.WHITE, true);
    heading.setGravity(Gravity.CENTER);
    addSpaced(layout, heading, 0, 14);

    TextView body = text("Check your internet connection, then try again.", 15, 0xffacb5c3, false);
    body.setGravity(Gravity.CENTER);
    addSpaced(layout, body, 0, 18);

    Button retry =
        button("Retry connection", "offline_retry");
    addSpaced(layout, retry, 0, 14);
  }
  /**
   * Restarts the startup wait. It returns at once if a wait is already running; otherwise it
   * grants a fresh 11-second deadline, shows the loading screen and calls tick directly, so the
   * first session check goes out without waiting for the ticker.
   */
  public void retryConnection() {
    if (starting) return;
    starting = true;
    startupDeadlineMs =
        SystemClock.elapsedRealtime() + 11_000;
    renderStartup();
    tick();
  }
  /**
   * Add screen (screen 2). Field 2001 takes a setup key or otpauth URI and 2002 an optional name;
   * submitAdd reads them by these ids.
   */
  public void renderAdd() {
    screen = 2;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(16), dp(16), dp(16), dp(16));
    TextView title = text("Add Code", 28, text, true);
    addSpaced(content, title, 0, 16);
    EditText uri =
        input(
            "Setup key or otpauth:// URI", 2001, InputType.TYPE_CLASS_TEXT);
    addSpaced(content, uri, 0, 10);
    uri.requestFocus();
    EditText issuer =
        input("Name (optional)", 2002, InputType.TYPE_CLASS_TEXT);
    addSpaced(content, issuer, 0, 18);
    Button scan =
        button("Scan QR Code", "scan");
    addSpaced(content, scan, 0, 10);
    Button submit =
        button("Add Code", "submit_add");
    addSpaced(content, submit, 0, 10);
    Button back = button("Cancel", "back");
    addSpaced(content, back, 0, 10);
  }
  /**
   * Opens the Add screen and fills in the key field; used for incoming links and scan results. A
   * null value leaves the current screen unchanged.
   */
  public void addUri(String value) {
    if (value == null) return;
    renderAdd();
    EditText field = findViewById(2001);
    field.setText(value);
    field.requestFocus();
  }
  public void submitAdd() {
    try {
      String key = ((EditText) findViewById(2001)).getText().toString().trim();
      // An empty key stops here with a hint, and nothing is sent.
      if (key.length() == 0) {
        toast("Enter a setup key or scan a QR code.");
        return;
      }
      String name = ((EditText) findViewById(2002)).getText().toString().trim();
      JSONObject payload = new JSONObject();
      payload.put("action", "add");
      // A full otpauth URI is sent as otpauth_uri; anything else is sent as a bare secret.
      if (key.startsWith("otpauth://")) {
        payload.put("otpauth_uri", key);
      } else {
        payload.put("secret", key);
      }
      // An empty name is left out, so the payload carries no title field.
      if (name.length() != 0) {
        payload.put("title", name);
      }
      // Kind 3 marks this as the add request; each request type in this class passes its own kind
      // number.
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          3);
    } catch (Throwable error) {
      // JSONObject.put declares a checked exception, and sneakyThrow passes any failure on
      // unchecked.
      throw sneakyThrow(error);
    }
  }
  /**
   * Sets all twelve palette colors for a theme name. Names other than the eight listed fall
   * through to the final branch, which is the Midnight palette, but theme still records the name
   * as given. Existing views keep their old colors, so the caller must rebuild the screen to show
   * the change; only the system bars update here.
   */
  public void applyPalette(String name) {
    if (name.equals("Graphite")) {
      bg = 0xff0B0D10;
      panel = 0xff171A1F;
      text = 0xffD8DDE3;
      muted = 0xff929CA8;
      codeColor = 0xffC2D4E3;
      accent = 0xff65AFCB;
      input = 0xff252B33;
      track = 0xff2B3139;
      buttonColor = 0xff1D2127;
      buttonTextColor = 0xffC9CFD7;
      cardTitleColor = 0xffD2D7DE;
      progressColor = 0xff52A6C4;
    } else if (name.equals("Neon Blue")) {
      bg = 0xff030A12;
      panel = 0xff0A1621;
      text = 0xffCBE0ED;
      muted = 0xff7FA4B5;
      codeColor = 0xff6FC6E6;
      accent = 0xff27A5CC;
      input = 0xff10293A;
      track = 0xff153241;
      buttonColor = 0xff0D1D2B;
      buttonTextColor = 0xffBBD4E2;
      cardTitleColor = 0xffC7DBE7;
      progressColor = 0xff2199BF;
    } else if (name.equals("Violet")) {
      bg = 0xff0A0810;
      panel = 0xff171321;
      text = 0xffDED6EA;
      muted = 0xff9B8EAE;
      codeColor = 0xffC2B4E8;
      accent = 0xff8E76D0;
      input = 0xff2B213B;
      track = 0xff332847;
      buttonColor = 0xff20182D;
      buttonTextColor = 0xffCEC4DC;
      cardTitleColor = 0xffD8D0E3;
      progressColor = 0xff7E68C2;
    } else if (name.equals("Elite")) {
      bg = 0xff010603;
      panel = 0xff041008;
      text = 0xffB8F6C5;
      muted = 0xff78B88A;
      codeColor = 0xff52FF84;
      accent = 0xff39FF6A;
      input = 0xff092010;
      track = 0xff0A2D15;
      buttonColor = 0xff07170C;
      buttonTextColor = 0xffA8E9B7;
      cardTitleColor = 0xffB2EFBE;
      progressColor = 0xff19E95A;
    } else if (name.equals("Black")) {
      bg = Color.BLACK;
      panel = 0xff050608;
      text = 0xffD7DEE8;
      muted = 0xff748194;
      codeColor = 0xff77C8FF;
      accent = 0xff2F9BFF;
      input = 0xff0D1015;
      track = 0xff111824;
      buttonColor = 0xff0A0C10;
      buttonTextColor = 0xffBCC6D3;
      cardTitleColor = 0xffCAD4E0;
      progressColor = 0xff6B5CFF;
    } else if (name.equals("Pink Nova")) {
      bg = 0xff110713;
      panel = 0xff211026;
      text = 0xffF1D4EC;
      muted = 0xffBA8DAE;
      codeColor = 0xffFF93D5;
      accent = 0xffFF63C3;
      input = 0xff35173D;
      track = 0xff46224C;
      buttonColor = 0xff2B1332;
      buttonTextColor = 0xffE5C0DD;
      cardTitleColor = 0xffEACBE5;
      progressColor = 0xffC06CFF;
    } else if (name.equals("Ember")) {
      bg = 0xff100906;
      panel = 0xff21140F;
      text = 0xffE4D7CC;
      muted = 0xffAD907D;
      codeColor = 0xffE9A96E;
      accent = 0xffD77B3F;
      input = 0xff3A2419;
      track = 0xff472B1E;
      buttonColor = 0xff2A1912;
      buttonTextColor = 0xffD8C6B7;
      cardTitleColor = 0xffDFD1C5;
      progressColor = 0xffC96D32;
    } else if (name.equals("Daylight")) {
      bg = Color.WHITE;
      panel = 0xffF5F7FA;
      text = 0xff1F2933;
      muted = 0xff5A6976;
      codeColor = 0xff225F8F;
      accent = 0xff2F78B7;
      input = 0xffF0F4F8;
      track = 0xffD8E0E8;
      buttonColor = 0xffE8EDF2;
      buttonTextColor = 0xff293845;
      cardTitleColor = 0xff24313C;
      progressColor = 0xff2F78B7;
    } else {
      bg = 0xff02091F;
      panel = 0xff071631;
      text = 0xffD8E4F5;
      muted = 0xff879AB8;
      codeColor = 0xff8BCBFA;
      accent = 0xff0A67A0;
      input = 0xff0D2447;
      track = 0xff132A55;
      buttonColor = 0xff071A2B;
      buttonTextColor = 0xffC4D3E8;
      cardTitleColor = 0xffCFDCF0;
      progressColor = 0xff6F57FC;
    }

    theme = name;

    // The status and navigation bars follow the screen background immediately.
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
  }

  /**
   * Uses the item's own color only when it has exactly the #RRGGBB form. An empty or differently
   * shaped value, such as "#FFF", falls back to the theme accent.
   */
  public int itemAccent(JSONObject item) {
    String value = item.optString("color", "");
    if (value.startsWith("#") && value.length() == 7) {
      return Color.parseColor(value);
    }
    return accent;
  }
  /**
   * Same rule as itemAccent, but falls back to the theme progress color. This color tints the
   * stopwatch, the progress bar and the edit preview.
   */
  public int itemProgressColor(JSONObject item) {
    String value = item.optString("color", "");
    if (value.startsWith("#") && value.length() == 7) {
      return Color.parseColor(value);
    }
    return progressColor;
  }
  /**
   * Editor for one item (screen 3). A stale id, for example after a reload that dropped the item,
   * returns to the list instead. Fields 3001 to 3003 hold title, account and URL. 3004 is a hidden
   * field holding the chosen hex color, so saveEdit can read the color like any other field, and
   * 3005 is the preview box that the pickcolor click repaints.
   */
  public void renderEdit(String id) {
    JSONObject item = findItem(id);
    if (item == null) {
      renderMain();
      return;
    }
    pendingId = id;
    screen = 3;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(20), dp(20), dp(20), dp(20));
    TextView title =
        text("Customize Code", 28, this.text, true);
    addSpaced(content, title, 0, 16);
    EditText issuer =
        input("Title", 3001, InputType.TYPE_CLASS_TEXT);
    issuer.setText(item.optString("title", ""));
    addSpaced(content, issuer, 0, 10);
    EditText account =
        input("Account", 3002, InputType.TYPE_CLASS_TEXT);
    account.setText(item.optString("account", ""));
    addSpaced(content, account, 0, 10);
    EditText url =
        input("Website URL", 3003, InputType.TYPE_CLASS_TEXT);
    url.setText(item.optString("url", ""));
    addSpaced(content, url, 0, 10);
    EditText color =
        input("", 3004, InputType.TYPE_CLASS_TEXT);
    color.setText(item.optString("color", ""));
    // Kept invisible: the color picker writes into this field, not the user.
    color.setVisibility(View.GONE);
    content.addView(color);
    TextView colorLabel =
        text("Card Color", 17, muted, true);
    addSpaced(content, colorLabel, -8, 6);
    LinearLayout colorRow =
        new LinearLayout(this);
    colorRow.setOrientation(LinearLayout.HORIZONTAL);
    colorRow.setGravity(Gravity.CENTER_VERTICAL);
    // An empty 1 sp TextView used only as a colored box.
    TextView preview =
        text("", 1, Color.WHITE, false);
    preview.setId(3005);
    preview.setBackgroundColor(itemProgressColor(item));
    LinearLayout.LayoutParams previewParams =
        new LinearLayout.LayoutParams(dp(58), dp(46));
    previewParams.setMargins(0, 0, dp(10), 0);
    preview.setLayoutParams(previewParams);
    colorRow.addView(preview);
    Button choose =
        button("Choose Color", "show_color_picker");
    choose.setLayoutParams(
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    colorRow.addView(choose);
    addSpaced(content, colorRow, 0, 14);
    // Focus starts on the title field.
    findViewById(3001).requestFocus();
    NativeFeatures.addWebsiteIconButton(this, content);
    Button save =
        button("Save", "save_edit");
    addSpaced(content, save, 8, 10);
    Button delete =
        button("Delete Code", "delete_confirm");
    addSpaced(content, delete, 0, 10);
    Button back = button("Cancel", "back");
    addSpaced(content, back, 0, 10);
  }
  /**
   * Linear search by id over the loaded items. Returns null when nothing is loaded, when the id is
   * absent, or when no matching entry is a JSON object.
   */
  public JSONObject findItem(String id) {
    if (items == null) return null;
    int total = items.length();
    for (int index = 0; index < total; index++) {
      JSONObject item = items.optJSONObject(index);
      if (item != null && item.optString("id", "").equals(id)) {
        return item;
      }
    }
    return null;
  }
  /**
   * Sends every field trimmed, even when it is empty, so a cleared field reaches the server as an
   * empty string. Kind 4.
   */
  public void saveEdit() {
    if (pendingId == null) {
      renderMain();
      return;
    }
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", "update");
      payload.put("id", pendingId);
      payload.put(
          "title", ((EditText) findViewById(3001)).getText().toString().trim());
      payload.put(
          "account", ((EditText) findViewById(3002)).getText().toString().trim());
      payload.put(
          "url", ((EditText) findViewById(3003)).getText().toString().trim());
      payload.put(
          "color", ((EditText) findViewById(3004)).getText().toString().trim());
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          4);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Sends a kind 5 delete for pendingId; renderDeleteConfirm sets pendingId before its button can
   * call this.
   */
  public void deletePending() {
    if (pendingId == null) {
      renderMain();
      return;
    }
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", "delete");
      payload.put("id", pendingId);
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          5);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * On success the list is reloaded from the server rather than patched locally. On failure the
   * form stays open and shows the server's message or a default.
   */
  public void response_submitAdd(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      loadCodes();
    } else {
      toast(response.optString("message", "Unable to add code."));
    }
  }
  /**
   * Same pattern as the add response: reload on success, otherwise keep the editor open with the
   * message.
   */
  public void response_saveEdit(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      loadCodes();
    } else {
      toast(response.optString("message", "Unable to save changes."));
    }
  }
  /**
   * Same pattern: a successful delete reloads the list, a failure keeps the confirmation screen.
   */
  public void response_deletePending(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      loadCodes();
    } else {
      toast(response.optString("message", "Unable to delete code."));
    }
  }
  /**
   * Theme changes go to the server first; nothing changes locally until response_setTheme sees ok.
   */
  public void setTheme(String name) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", "account_settings");
      payload.put("theme", name);
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          6);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Recovers the requested theme from the sent JSON, because the response is only checked for ok.
   * On success it stores and applies the palette, then reloads the list so the screen is rebuilt
   * in the new colors.
   */
  public void response_setTheme(JSONObject response, String request) {
    try {
      JSONObject sent = new JSONObject(request);
      String name = sent.optString("theme", "");
      if (response.optBoolean("ok", false)) {
        saveString("theme", name);
        applyPalette(name);
        loadCodes();
      } else {
        toast(response.optString("message", "Unable to change theme."));
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Density is stored on the server first, as kind 7; local state waits for the response.
   */
  public void setDensity(String value) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", "account_settings");
      payload.put("density", value);
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          7);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Reads the density back from the request body. On success it updates the field and the
   * preference, then rebuilds the list with the new card sizes.
   */
  public void response_setDensity(JSONObject response, String request) {
    try {
      JSONObject sent = new JSONObject(request);
      String value = sent.optString("density", "");
      if (response.optBoolean("ok", false)) {
        density = value;
        saveString("density", value);
        renderMain();
      } else {
        toast(response.optString("message", "Unable to change card density."));
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Animation style is stored on the server first, as kind 8.
   */
  public void setAnimationStyle(String value) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", "account_settings");
      payload.put("animation_style", value);
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          8);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Reads the style back from the request body. On success it rebuilds the list, which switches
   * cards between stopwatch and progress-bar views.
   */
  public void response_setAnimationStyle(JSONObject response, String request) {
    try {
      JSONObject sent = new JSONObject(request);
      String value = sent.optString("animation_style", "");
      if (response.optBoolean("ok", false)) {
        animationStyle = value;
        saveString("animation_style", value);
        renderMain();
      } else {
        toast(response.optString("message", "Unable to change animation style."));
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * On success the list and the server settings replace local state. starting, rollovers and
   * syncDue reset because the codes are fresh from the server. An offline result keeps polling:
   * the ticker is rescheduled for 1 s, and if startup has already ended the app returns to the
   * startup screen to retry. Any other failure, such as a rejected session, ends startup and opens
   * Settings with the message.
   */
  public void response_loadCodes(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      // A response without items leaves items null, and renderMain then shows the empty state.
      items = response.optJSONArray("items");
      JSONObject settings = response.optJSONObject("settings");
      if (settings != null) {
        density = settings.optString("density", density);
        saveString("density", density);
        animationStyle = settings.optString("animation_style", animationStyle);
        saveString("animation_style", animationStyle);
        // The server theme is applied here but not written to preferences.
        applyPalette(settings.optString("theme", theme));
      }
      // Recomputed from the new valid_until values and the clock anchor that this same response
      // just set.
      countdown = countdownMs();
      Intent link = starting ? getIntent() : null;
      starting = false;
      rollovers = 0;
      syncDue = false;
      renderMain();
      // A setup link kept back during startup opens now, and only once.
      if (link != null) {
        setIntent(null);
        handleIncomingIntent(link);
      }
    } else if (response.optBoolean("offline", false)) {
      handler.removeCallbacks(ticker);
      handler.postDelayed(ticker, 1000);
      if (!startupWait()) {
        retryConnection();
      }
    } else {
      starting = false;
      toast(response.optString("message", "Unable to load codes."));
      renderSettings();
    }
  }
  /**
   * Milliseconds left for the current codes, taken from the first item's valid_until (epoch
   * seconds) against the server clock estimate; all cards share this one countdown. Without server
   * time, items or a positive valid_until, it keeps the last countdown, or 30_000 if that has
   * reached zero. Example: valid_until 100 and serverNowMs 88_500 give 11_500.
   */
  public int countdownMs() {
    if (serverEpochMs <= 0 || items == null || items.length() == 0) {
      return countdown <= 0 ? 30_000 : countdown;
    }
    JSONObject first = items.optJSONObject(0);
    if (first == null) {
      return countdown <= 0 ? 30_000 : countdown;
    }
    int validUntil = first.optInt("valid_until", 0);
    if (validUntil <= 0) {
      return countdown <= 0 ? 30_000 : countdown;
    }
    // The long arithmetic avoids int overflow when epoch seconds are scaled to milliseconds.
    long remainingMs = ((long) (validUntil) * 1000L) - serverNowMs();
    // An expired code returns 0, which makes tick roll the codes.
    if (remainingMs <= 0) return 0;
    int period = first.optInt("period", 30) * 1000;
    // Caps the result at one period: with period 30, anything above 30_000 returns 30_000.
    if (remainingMs > period) return period;
    return (int) remainingMs;
  }
  /**
   * Moves every item forward one period locally. next_code becomes code, following_code becomes
   * next_code, and following_code is cleared, so only two rolls can use codes already held, which
   * matches the resync tick triggers after the second roll. valid_until always advances by the
   * period, even when there was no next code: 100 with period 30 becomes 130.
   */
  public void rollCodes() {
    try {
      if (items == null) return;
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null) continue;
        String next = item.optString("next_code", "");
        if (next.length() != 0) {
          item.put("code", next);
          item.put("next_code", item.optString("following_code", ""));
          item.put("following_code", "");
        }
        int until = item.optInt("valid_until", 0);
        item.put("valid_until", until + item.optInt("period", 30));
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }
  /**
   * Estimates server time as the stored server epoch plus the monotonic time elapsed since the
   * anchor. Example: server 50_000 anchored at elapsed 1_200 and read at elapsed 4_200 gives
   * 53_000. elapsedRealtime is not affected by changes to the device clock.
   */
  public synchronized long serverNowMs() {
    return serverEpochMs + (SystemClock.elapsedRealtime() - serverAnchorElapsedMs);
  }
  /**
   * Rebuilds the list screen from items. The ticker is removed first and posted again only when
   * items is non-null. The view lists are cleared so that tick never updates cards from an earlier
   * render, and stopwatchFrame is reset so that the first tick draws into the new stopwatch views.
   */
  public void renderMain() {
    screen = 0;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(16), dp(16), dp(16), dp(16));
    handler.removeCallbacks(ticker);
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("Authenticator", 28, text, true);
    title.setLayoutParams(
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(title);
    header.addView(NativeFeatures.overflowButton(this));
    addSpaced(content, header, 0, 16);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    addSpaced(content, list, 0, 0);
    progressBars.clear();
    stopwatchViews.clear();
    stopwatchSeconds.clear();
    stopwatchFrame = -1;
    // No items, or an empty array, shows the empty-state text.
    if (items != null && items.length() > 0) {
      int total = items.length();
      for (int index = 0; index < total; index++) {
        JSONObject item = items.optJSONObject(index);
        if (item != null) addCard(item);
      }
      handler.postDelayed(ticker, 50);
    } else {
      TextView empty = text("No authentication codes yet.", 18, muted, false);
      addSpaced(content, empty, 0, 14);
      Button addMain = button("Add Code", "add");
      addSpaced(content, addMain, 0, 10);
    }
  }
  /**
   * Builds one card, appends it to list and registers its stopwatch or progress views for tick.
   * Sizes come from three-way choices on density (standard, super, otherwise compact), and a
   * narrower set applies when the screen is at most 380 dp wide. Example: a 1080-pixel-wide screen
   * at density 3.0 is 360 dp and takes the narrow sizes.
   */
  public void addCard(JSONObject item) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Screen width in dp, truncated.
    int screenWidthDp =
        (int) (displayMetrics.widthPixels / displayMetrics.density);
    FrameLayout card = new FrameLayout(this);
    int radius = density.equals("standard") ? 18 : density.equals("super") ? 14 : 16;
    card.setBackground(rounded(panel, radius, track));
    card.setClipToOutline(true);
    // Tapping anywhere on the card opens its editor through onClick's edit: prefix.
    card.setTag("edit:" + item.optString("id", ""));
    card.setOnClickListener(this);

    View accentBar = new View(this);
    accentBar.setBackgroundColor(itemAccent(item));
    accentBar.setLayoutParams(
        new FrameLayout.LayoutParams(
            dp(6), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    card.addView(accentBar);

    CodeCardBody body = new CodeCardBody(this);
    body.setOrientation(LinearLayout.HORIZONTAL);
    body.setGravity(Gravity.CENTER_VERTICAL);
    int bodyPadding = density.equals("standard") ? 16 : density.equals("super") ? 14 : 14;
    // On narrow screens 12 dp replaces the density padding for every density.
    bodyPadding = dp(screenWidthDp <= 380 ? (density.equals("standard") ? 12 : density.equals("super") ? 12 : 12) : bodyPadding);
    body.setPadding(
        bodyPadding,
        0,
        bodyPadding,
        animationStyle.equals("progress") ? dp(density.equals("standard") ? 28 : density.equals("super") ? 18 : 26) : 0);
    body.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.LEFT));
    card.addView(body);

    ImageView icon = new ImageView(this);
    // The bundled logo stays in place unless loadRemoteIcon finds a cached bitmap; non-https icon
    // URIs always keep the logo.
    icon.setImageResource(R.drawable.logo);
    loadRemoteIcon(
        icon, item.optString("icon_uri", ""));
    int iconSize = density.equals("standard") ? 64 : density.equals("super") ? 52 : 56;
    iconSize = dp(screenWidthDp <= 380 ? (density.equals("standard") ? 52 : density.equals("super") ? 44 : 48) : iconSize);
    icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
    body.addView(icon);

    LinearLayout middle = new LinearLayout(this);
    middle.setOrientation(LinearLayout.VERTICAL);
    int middleHeight = dp(density.equals("standard") ? 101 : density.equals("super") ? 75 : 87);
    LinearLayout.LayoutParams middleLayout =
        new LinearLayout.LayoutParams(0, middleHeight, 1);
    int middleMargin = density.equals("standard") ? 14 : density.equals("super") ? 12 : 12;
    middleMargin = dp(screenWidthDp <= 380 ? (density.equals("standard") ? 10 : density.equals("super") ? 10 : 10) : middleMargin);
    middleLayout.setMargins(middleMargin, 0, middleMargin, 0);
    middle.setLayoutParams(middleLayout);
    body.addView(middle);

    TextView issuer =
        text(item.optString("title", "Authenticator"), density.equals("standard") ? 20 : density.equals("super") ? 16 : 18, cardTitleColor, true);
    issuer.setIncludeFontPadding(false);
    issuer.setMaxLines(1);
    issuer.setEllipsize(TextUtils.TruncateAt.END);
    issuer.setLayoutParams(
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    middle.addView(issuer);

    // The weighted spacers split the free height, so the title sits at the top and the code at the
    // bottom of the fixed-height column.
    View issuerSpacer = new View(this);
    issuerSpacer.setLayoutParams(
        new LinearLayout.LayoutParams(1, 0, 1));
    middle.addView(issuerSpacer);

    TextView account =
        text(item.optString("account", ""), density.equals("standard") ? 14 : density.equals("super") ? 13 : 14, muted, false);
    account.setIncludeFontPadding(false);
    account.setMaxLines(1);
    account.setEllipsize(TextUtils.TruncateAt.END);
    int accountHeight = dp(density.equals("standard") ? 20 : density.equals("super") ? 18 : 19);
    account.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, accountHeight));
    middle.addView(account);

    View spacer = new View(this);
    spacer.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1));
    middle.addView(spacer);

    // With hideCodes set, the code is masked, and further down it gets no copy tag.
    TextView code =
        text(hideCodes ? "--- ---" : formatCode(item.optString("code", "")), density.equals("standard") ? 34 : density.equals("super") ? 28 : 32, codeColor, true);
    code.setIncludeFontPadding(false);
    code.setMaxLines(1);
    // From API 26 the text shrinks automatically between 12 sp and the density size; older
    // versions scale it once by hand below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      code.setAutoSizeTextTypeUniformWithConfiguration(
          12, density.equals("standard") ? 34 : density.equals("super") ? 28 : 32, 1, TypedValue.COMPLEX_UNIT_SP);
    } else {
      String codeText = code.getText().toString();
      int requiredWidth =
          (int) code.getPaint().measureText(codeText);
      // Available width is the screen width minus a fixed allowance for the icon, margins and
      // right column, all in dp.
      int targetWidth =
          dp(screenWidthDp - (screenWidthDp <= 380 ? (density.equals("standard") ? 220 : density.equals("super") ? 204 : 212) : (density.equals("standard") ? 258 : density.equals("super") ? 230 : 238)));
      if (targetWidth < requiredWidth && requiredWidth > 0 && targetWidth > 0) {
        // Scales by available over needed width: 300 px needed with 240 px available gives 80 % of
        // the current size.
        float targetTextSize =
            code.getTextSize() * targetWidth / requiredWidth;
        code.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
      }
    }
    int codeHeight = dp(density.equals("standard") ? 41 : density.equals("super") ? 33 : 37);
    code.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, codeHeight));
    code.setGravity(Gravity.CENTER_VERTICAL | Gravity.BOTTOM);
    if (!hideCodes) {
      // The tag stores the code at build time. renderMain rebuilds the cards after each roll, so
      // the tag matches what is shown.
      code.setTag("copy:" + item.optString("code", ""));
      code.setOnClickListener(this);
    }
    middle.addView(code);
    // The body keeps references to its code view here and to the next-code view below.
    body.currentCode = code;

    LinearLayout visual = new LinearLayout(this);
    visual.setOrientation(LinearLayout.VERTICAL);
    visual.setGravity(Gravity.RIGHT);
    int visualWidth = density.equals("standard") ? 100 : density.equals("super") ? 92 : 96;
    visualWidth = dp(screenWidthDp <= 380 ? (density.equals("standard") ? 90 : density.equals("super") ? 82 : 86) : visualWidth);
    int visualHeight = dp(density.equals("standard") ? 101 : density.equals("super") ? 75 : 87);
    visual.setLayoutParams(new LinearLayout.LayoutParams(visualWidth, visualHeight));
    body.addView(visual);

    if (animationStyle.equals("stopwatch")) {
      FrameLayout stopwatchBox = new FrameLayout(this);
      int stopwatchSize = dp(density.equals("standard") ? 64 : density.equals("super") ? 44 : 54);
      stopwatchBox.setLayoutParams(new LinearLayout.LayoutParams(stopwatchSize, stopwatchSize));
      visual.addView(stopwatchBox);

      ImageView stopwatch = new ImageView(this);
      stopwatch.setColorFilter(itemProgressColor(item));
      stopwatch.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
      stopwatchBox.addView(stopwatch);
      stopwatchViews.add(stopwatch);

      // Ceiling of the seconds left: 12_001 ms shows 13, and 12_000 shows 12.
      TextView seconds = text(Integer.toString((countdown + 999) / 1000), density.equals("standard") ? 18 : density.equals("super") ? 12 : 15, cardTitleColor, true);
      seconds.setIncludeFontPadding(false);
      seconds.setMaxLines(1);
      seconds.setGravity(Gravity.CENTER);
      seconds.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
      stopwatchBox.addView(seconds);
      stopwatchSeconds.add(seconds);
    }

    View bottomSpacer = new View(this);
    bottomSpacer.setLayoutParams(
        new LinearLayout.LayoutParams(1, 0, 1));
    visual.addView(bottomSpacer);

    TextView nextCode =
        text(hideCodes ? "Next: --- ---" : "Next: " + formatCode(item.optString("next_code", "")), density.equals("standard") ? 13 : density.equals("super") ? 12 : 12, muted, false);
    nextCode.setIncludeFontPadding(false);
    nextCode.setMaxLines(1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nextCode.setAutoSizeTextTypeUniformWithConfiguration(
          9, density.equals("standard") ? 13 : density.equals("super") ? 12 : 12, 1, TypedValue.COMPLEX_UNIT_SP);
    } else {
      String nextText = nextCode.getText().toString();
      int requiredWidth =
          (int) nextCode.getPaint().measureText(nextText);
      // Pre-API-26 fallback, the same as for the code, sized to the right column width.
      int targetWidth =
          dp(screenWidthDp <= 380 ? (density.equals("standard") ? 88 : density.equals("super") ? 80 : 84) : (density.equals("standard") ? 98 : density.equals("super") ? 90 : 94));
      if (targetWidth < requiredWidth && requiredWidth > 0 && targetWidth > 0) {
        float targetTextSize =
            nextCode.getTextSize() * targetWidth / requiredWidth;
        nextCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
      }
    }
    nextCode.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    int nextHeight = dp(20);
    nextCode.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nextHeight));
    nextCode.setPadding(0, 0, 0, dp(3));
    visual.addView(nextCode);
    body.nextCode = nextCode;

    // Let children draw past the column bounds instead of being clipped.
    visual.setClipChildren(false);
    visual.setClipToPadding(false);

    // Progress style: a 4 dp bar along the card bottom whose maximum is the item's period in ms,
    // so the progress equals the remaining time.
    if (!animationStyle.equals("stopwatch")) {
      ProgressBar bar =
          new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setPadding(0, 0, 0, 0);
      // With period 30, max is 30_000, so a countdown of 15_000 shows the bar half full.
      bar.setMax(item.optInt("period", 30) * 1000);
      bar.setProgress(countdown);
      bar.setProgressTintList(ColorStateList.valueOf(itemProgressColor(item)));
      bar.setProgressBackgroundTintList(
          ColorStateList.valueOf(track));
      FrameLayout.LayoutParams barLayout =
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dp(4), Gravity.BOTTOM);
      bar.setLayoutParams(barLayout);
      int barInset = density.equals("standard") ? 16 : density.equals("super") ? 14 : 14;
      barInset = dp(screenWidthDp <= 380 ? (density.equals("standard") ? 12 : density.equals("super") ? 12 : 12) : barInset);
      barLayout.setMargins(barInset, 0, barInset, dp(10));
      card.addView(bar);
      progressBars.add(bar);
    }

    // Card height is fixed per density, and the content sizes above are chosen to fit inside it.
    LinearLayout.LayoutParams layout =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(density.equals("standard") ? 184 : density.equals("super") ? 110 : 148));
    layout.setMargins(0, 0, 0, dp(density.equals("standard") ? 16 : density.equals("super") ? 10 : 12));
    card.setLayoutParams(layout);
    list.addView(card);
  }
  /**
   * Splits only six-character codes into groups of three with a space, so "123456" becomes "123
   * 456". Other lengths, including empty, are returned unchanged.
   */
  public String formatCode(String code) {
    return code.length() != 6
        ? code
        : code.substring(0, 3) + " " + code.substring(3, 6);
  }
  /**
   * One step of the main-thread timer, which reposts the ticker itself. On the startup screen it
   * checks the deadline, sends a session check and waits one second; queueRequest drops the check
   * if the previous one is still running. Only the list screen counts down, and every other screen
   * stops the timer by not reposting. On the list it reloads when a resync is due, rolls the codes
   * when the countdown reaches zero, or otherwise updates the bars or stopwatch views and reposts
   * after 50 ms.
   */
  public void tick() {
    if (screen == 9) {
      if (SystemClock.elapsedRealtime() >= startupDeadlineMs) {
        starting = false;
        renderOffline();
        return;
      }
      checkSession();
      // Removes any pending ticker before posting, so polling stays at one check per second.
      handler.removeCallbacks(ticker);
      handler.postDelayed(ticker, 1000);
      return;
    }
    if (screen == 8) return;
    if (screen != 0) return;
    if (syncDue) {
      // A due resync stops local counting until response_loadCodes rebuilds the list and
      // renderMain posts the ticker again.
      syncDue = false;
      loadCodes();
      return;
    }
    countdown = countdownMs();
    // Expired: shift the codes forward, recompute from the advanced valid_until, and rebuild the
    // cards so they show the new codes; renderMain restarts the timer.
    if (countdown <= 0) {
      rollCodes();
      countdown = countdownMs();
      rollovers++;
      // After the second local roll the held following codes are used up, so the next tick fetches
      // fresh ones.
      if (rollovers >= 2) {
        rollovers = 0;
        syncDue = true;
      }
      renderMain();
      return;
    }
    if (!animationStyle.equals("stopwatch")) {
      int count = progressBars.size();
      for (int index = 0; index < count; index++) {
        ProgressBar bar = progressBars.get(index);
        bar.setProgress(countdown);
      }
    } else {
      // Maps the countdown onto image indices over a 30-second span: 15_000 ms gives frame 150,
      // and 29_999 gives 299. An image is decoded only when the index changes, and one bitmap is
      // shared by all stopwatch views.
      int frame = countdown * 300 / 30_000;
      if (frame != stopwatchFrame) {
        stopwatchFrame = frame;
        try {
          InputStream input = getAssets().open("stopwatch/" + frame + ".png");
          Bitmap bitmap = BitmapFactory.decodeStream(input);
          input.close();
          int references = stopwatchViews.size();
          for (int index = 0; index < references; index++) {
            ImageView image = stopwatchViews.get(index);
            image.setImageBitmap(bitmap);
          }
        } catch (Exception ignored) {
        }
      }
      // Every stopwatch label shows the same rounded-up seconds.
      String seconds = Integer.toString((countdown + 999) / 1000);
      int labels = stopwatchSeconds.size();
      for (int index = 0; index < labels; index++) {
        TextView label = stopwatchSeconds.get(index);
        label.setText(seconds);
      }
    }
    // Repeats every 50 ms so the frames and bars move smoothly.
    handler.postDelayed(ticker, 50);
  }

  /**
   * Themed text field. Callers pass the view id that the submit methods later use to read it.
   */
  public EditText input(String hint, int id, int type) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setHintTextColor(muted);
    field.setTextColor(text);
    field.setTextSize(16);
    field.setInputType(type);
    field.setBackground(rounded(input, 10, track));
    field.setPadding(dp(12), dp(10), dp(12), dp(10));
    field.setId(id);
    return field;
  }

  /**
   * Themed button whose tag is the action string that onClick dispatches on. Actions starting with
   * delete_ get a fixed red fill and white text regardless of theme.
   */
  public Button button(String label, String action) {
    Button button = new Button(this);
    button.setText(label);
    int fill = buttonColor;
    int stroke = track;
    if (action.startsWith("delete_")) {
      fill =
          Color.parseColor("#DC2626");
      stroke =
          Color.parseColor("#991B1B");
      button.setTextColor(Color.WHITE);
    } else button.setTextColor(buttonTextColor);
    button.setAllCaps(false);
    button.setTextSize(14);

    button.setBackground(rounded(fill, 12, stroke));
    button.setPadding(dp(12), dp(6), dp(12), dp(6));
    button.setTag(action);
    button.setOnClickListener(this);
    NativeFeatures.styleButton(this, button, action);
    return button;
  }

  /**
   * size is in sp, the unit TextView.setTextSize uses by default.
   */
  public TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(color);
    view.setTextSize(size);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  /**
   * The radius is given in dp, and the stroke is always 1 dp wide.
   */
  public Drawable rounded(int color, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * Replaces the content view with a scrolling, bg-colored vertical column and returns it as the
   * new root. Every themed screen builder starts here, so the previous screen's views are dropped.
   */
  public LinearLayout newRoot() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setFitsSystemWindows(true);
    scroll.setBackgroundColor(bg);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setBackgroundColor(bg);
    scroll.addView(content);
    setContentView(scroll);
    root = content;
    return content;
  }

  /**
   * Gives the view full width, wrapped height and top and bottom margins in dp, replacing any
   * layout params it had.
   */
  public void addSpaced(LinearLayout layout, View view, int top, int bottom) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(top), 0, dp(bottom));
    view.setLayoutParams(params);
    layout.addView(view);
  }

  /**
   * Converts dp to pixels, truncating: 16 dp at density 2.625 is 42 px.
   */
  public int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density);
  }

  /**
   * Back is blocked during a request, exits from the list, login, offline or startup screen, and
   * returns to the list from every other screen.
   */
  @Override
  public void onBackPressed() {
    if (requestBusy) {
      toast("Please wait for the current request.");
      return;
    }
    if (screen == 0 || screen == 1 || screen == 8 || screen == 9) finish();
    else renderMain();
  }

  @Override
  public void onClick(View view) {
    // Clicks are ignored while a request is in flight, so a second tap cannot start another
    // request.
    if (requestBusy || view.getTag() == null) return;
    String action = (String) view.getTag();
    // Exact tags are checked first, then prefixed tags, where each substring offset equals the
    // prefix length (copy: 5, edit: 5, theme: 6, density: 8, animation: 10, pickcolor: 10).
    if (action.equals("add")) renderAdd();
    else if (action.equals("scan")) scanQr();
    else if (action.equals("menu")) showMenu(view);
    else if (action.equals("settings")) renderSettings();
    else if (action.equals("back")) renderMain();
    else if (action.equals("submit_add")) submitAdd();
    else if (action.equals("save_edit")) saveEdit();
    else if (action.equals("show_color_picker")) showColorPicker();
    else if (action.equals("delete_confirm")) renderDeleteConfirm(pendingId);
    else if (action.equals("delete_pending")) deletePending();
    else if (action.equals("toggle_hide")) toggleHideCodes();
    else if (action.equals("link_device")) linkDevice();
    else if (action.equals("manage")) openUrl("https://otp-service.example/account/");
    else if (action.equals("help")) openUrl("https://otp-service.example/help/");
    else if (action.equals("about")) renderAbout();
    else if (action.equals("website")) openUrl("https://otp-service.example");
    else if (action.equals("logout")) logout();
    else if (action.equals("mode_password")) renderLogin(0);
    else if (action.equals("mode_link")) renderLogin(1);
    else if (action.equals("mode_recovery")) renderLogin(2);
    else if (action.equals("submit_password")) submitLogin(0);
    else if (action.equals("submit_link")) submitLogin(1);
    else if (action.equals("submit_recovery")) submitLogin(2);
    else if (action.equals("offline_retry")) retryConnection();
    else if (action.equals("verify_do")) submitVerification();
    else if (action.equals("bulk_screen")) renderRemoveDevices();
    else if (action.equals("bulk_do")) removeOtherDevices();
    else if (action.startsWith("copy:")) copyCode(action.substring(5));
    else if (action.startsWith("edit:")) renderEdit(action.substring(5));
    else if (action.startsWith("theme:")) setTheme(action.substring(6));
    else if (action.startsWith("density:")) setDensity(action.substring(8));
    else if (action.startsWith("animation:")) setAnimationStyle(action.substring(10));
    else if (action.startsWith("pickcolor:")) {
      // pickcolor tags only exist on swatches in the dialog opened from the edit screen, where the
      // hidden field 3004 and the preview 3005 exist.
      String selected = action.substring(10);
      ((EditText) findViewById(3004)).setText(selected);
      findViewById(3005).setBackgroundColor(Color.parseColor(selected));
      if (colorDialog != null) {
        colorDialog.dismiss();
        colorDialog = null;
      }
    }
    else if (action.equals("search")) renderSearch();
    else if (action.equals("search_do")) doSearch();
  }

  /**
   * Local-only setting: it is stored in preferences, not sent to the server, and applied by
   * rebuilding the list.
   */
  public void toggleHideCodes() {
    hideCodes = !hideCodes;
    prefs.edit().putBoolean("hide_codes", hideCodes).apply();
    renderMain();
  }

  /**
   * Copies the raw code from the tag, without the space that formatCode adds for display.
   */
  public void copyCode(String code) {
    ClipboardManager clipboard =
        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("Authenticator code", code));
    toast("Code copied");
  }

  public void showMenu(View view) {
    NativeFeatures.showMenu(this, view);
  }

  /**
   * Search form (screen 5); doSearch reads field 4001.
   */
  public void renderSearch() {
    screen = 5;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(16), dp(16), dp(16), dp(16));
    addSpaced(content, text("Search", 28, text, true), 0, 16);
    EditText search =
        input("Search codes", 4001, InputType.TYPE_CLASS_TEXT);
    addSpaced(content, search, 0, 14);
    search.requestFocus();
    addSpaced(content, button("Search", "search_do"), 0, 10);
    addSpaced(content, button("Back", "back"), 0, 10);
  }

  public void doSearch() {
    renderFiltered(
        ((EditText) findViewById(4001))
            .getText().toString().trim());
  }

  /**
   * Shows cards whose title or account contains the query, ignoring case; an empty query matches
   * every item. It reuses addCard and list like the main screen, but on screen 5 tick does not
   * count down, so these cards keep the countdown they were drawn with.
   */
  public void renderFiltered(String query) {
    screen = 5;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(16), dp(16), dp(16), dp(16));
    content.addView(text("Search Results", 24, text, true));
    content.addView(button("Search Again", "search"));
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    content.addView(list);
    progressBars.clear();
    stopwatchViews.clear();
    stopwatchSeconds.clear();
    stopwatchFrame = -1;
    String needle = query.toLowerCase();
    if (items != null) {
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null) continue;
        if (item.optString("title", "")
                .toLowerCase()
                .contains(needle)
            || item.optString("account", "")
                .toLowerCase()
                .contains(needle)) addCard(item);
      }
    }
  }

  public void openUrl(String url) {
    Intent intent =
        new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(intent);
  }

  /**
   * Confirmation page for signing out other sessions; it shares screen 10 with the verification
   * page.
   */
  public void renderRemoveDevices() {
    screen = 10;
    LinearLayout page =
        newRoot();
    page.setPadding(
        dp(24), dp(24), dp(24), dp(24));
    addSpaced(
        page, text("Remove Other Devices", 24, text, false), 8, 16);
    addSpaced(
        page,
        text(
            "Sign out all other browsers and apps? "
                + "This device and Roku devices remain linked.",
            15,
            text,
            false),
        8,
        16);
    addSpaced(page, button("Remove Other Devices", "bulk_do"), 0, 12);
    addSpaced(page, button("Cancel", "settings"), 0, 12);
  }

  public void removeOtherDevices() {
    // Records verifiedAction 2, so a later successful password check in
    // response_submitVerification repeats this request.
    verifiedAction = 2;
    queueRequest(
        "/app/api/",
        "{\"action\":\"revoke_other_web_devices\"}",
        "POST",
        12);
  }

  /**
   * On success the app returns to Settings. On failure the page stays open with the server's
   * message.
   */
  public void response_removeOtherDevices(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      toast("Other browsers and apps removed.");
      renderSettings();
    } else {
      toast(response.optString("message", "Unable to remove devices."));
    }
  }

  /**
   * Password prompt for reauthentication. It reuses id 4001, which the search field also uses; the
   * two never share a screen.
   */
  public void renderVerification() {
    screen = 10;
    LinearLayout page =
        newRoot();
    page.setPadding(
        dp(24), dp(24), dp(24), dp(24));
    addSpaced(
        page, text("Verify Your Identity", 24, text, false), 8, 16);
    addSpaced(
        page,
        text(
            "Enter your password to continue.",
            15,
            text,
            false),
        8,
        16);
    EditText password =
        input(
            "Current password",
            4001,
            InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    addSpaced(page, password, 0, 16);
    password.requestFocus();
    addSpaced(
        page, button("Continue", "verify_do"), 0, 12);
    addSpaced(page, button("Cancel", "settings"), 0, 12);
  }

  /**
   * Sends the password untrimmed, unlike the login form, so leading and trailing spaces are kept.
   * Kind 11.
   */
  public void submitVerification() {
    try {
      String password =
          ((EditText) findViewById(4001))
              .getText().toString();
      JSONObject body = new JSONObject();
      body.put("action", "auth_password_reauthenticate");
      body.put("password", password);
      queueRequest(
          "/app/api/",
          body.toString(),
          "POST",
          11);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * After a successful password check, repeats the action recorded in verifiedAction.
   */
  public void response_submitVerification(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      if (verifiedAction == 2) removeOtherDevices();
      else linkDevice();
    } else {
      toast(response.optString("message", "Unable to verify your password."));
    }
  }

  public void renderAbout() {
    screen = 7;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(16), dp(16), dp(16), dp(16));
    addSpaced(content, text("About", 28, text, true), 0, 20);
    addSpaced(
        content, text("Authenticator 1.0.0", 20, text, true), 0, 8);
    addSpaced(
        content, text("Android Edition", 16, muted, false), 0, 8);
    addSpaced(
        content, text("Example Apps Inc.", 16, muted, false), 0, 8);
    addSpaced(
        content,
        button(
            "https://otp-service.example", "website"),
        0,
        18);
    addSpaced(content, button("Back", "back"), 0, 10);
  }

  /**
   * Shows the link code in a dialog that Back and outside taps cannot dismiss; only Close ends it.
   */
  public void response_linkDevice(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      String title = "Link New Device";
      String message = "Link code: "
              + response.optString("link_code", "")
              + "\n\nEnter this code on the other device. This window stays open until you tap Close.";
      new AlertDialog.Builder(this)
          .setTitle(title)
          .setMessage(message)
          .setCancelable(false)
          .setPositiveButton("Close", null)
          .show();
    } else {
      toast(response.optString("message", "Unable to create link code."));
    }
  }

  /**
   * Settings (screen 4). Each option's tag carries its value after the prefix, and the current
   * theme, density and animation style get a check mark. A choice takes effect only after the
   * server accepts it.
   */
  public void renderSettings() {
    screen = 4;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(16), dp(16), dp(16), dp(16));
    addSpaced(content, text("Settings", 28, text, true), 0, 18);
    addSpaced(content, text("Theme", 17, muted, true), 0, 10);
    addSpaced(
        content,
        button(
            "Midnight".equals(theme) ? "Midnight  ✓" : "Midnight", "theme:Midnight"),
        0,
        8);
    addSpaced(
        content,
        button(
            "Graphite".equals(theme) ? "Graphite  ✓" : "Graphite", "theme:Graphite"),
        0,
        8);
    addSpaced(
        content,
        button(
            "Neon Blue".equals(theme) ? "Neon Blue  ✓" : "Neon Blue", "theme:Neon Blue"),
        0,
        8);
    addSpaced(
        content,
        button("Violet".equals(theme) ? "Violet  ✓" : "Violet", "theme:Violet"),
        0,
        8);
    addSpaced(
        content, button("Elite".equals(theme) ? "Elite  ✓" : "Elite", "theme:Elite"), 0, 8);
    addSpaced(
        content, button("Black".equals(theme) ? "Black  ✓" : "Black", "theme:Black"), 0, 8);
    addSpaced(
        content,
        button(
            "Pink Nova".equals(theme) ? "Pink Nova  ✓" : "Pink Nova", "theme:Pink Nova"),
        0,
        8);
    addSpaced(
        content, button("Ember".equals(theme) ? "Ember  ✓" : "Ember", "theme:Ember"), 0, 8);
    addSpaced(
        content,
        button(
            "Daylight".equals(theme) ? "Daylight  ✓" : "Daylight", "theme:Daylight"),
        0,
        8);
    addSpaced(
        content, text("Card Density", 17, muted, true), 16, 10);
    addSpaced(
        content,
        button(
            density.equals("standard") ? "Standard  ✓" : "Standard", "density:standard"),
        0, 8);
    addSpaced(
        content,
        button(
            density.equals("compact") ? "Compact  ✓" : "Compact", "density:compact"),
        0, 8);
    addSpaced(
        content,
        button(
            density.equals("super") ? "Super Compact  ✓" : "Super Compact", "density:super"),
        0, 8);
    addSpaced(content, text("Animation Style", 17, muted, true), 16, 10);
    addSpaced(content, button(animationStyle.equals("progress") ? "Progress Bar  ✓" : "Progress Bar", "animation:progress"), 0, 8);
    addSpaced(content, button(animationStyle.equals("stopwatch") ? "Stopwatch  ✓" : "Stopwatch", "animation:stopwatch"), 0, 8);
    addSpaced(content, button(hideCodes ? "Show Codes" : "Hide Codes", "toggle_hide"), 16, 8);
    NativeFeatures.addReorderSetting(this, content);
    addSpaced(
        content, button("Link New Device", "link_device"), 0, 8);
    addSpaced(
        content,
        button("Remove Other Browsers & Apps", "bulk_screen"),
        0,
        8);
    addSpaced(
        content, button("Manage Account", "manage"), 0, 8);
    addSpaced(content, button("Help", "help"), 0, 8);
    addSpaced(content, button("About", "about"), 0, 8);
    addSpaced(content, button("Log Out", "logout"), 0, 8);
    addSpaced(content, button("Back", "back"), 0, 8);
  }

  public void scanQr() {
    NativeFeatures.scan(this);
  }

  /**
   * Request code 3001 is the scan result. The text comes from the SCAN_RESULT extra or the data
   * URI and goes into the Add form for the user to confirm; cancelled scans do nothing.
   */
  @Override
  protected void onActivityResult(
      int request, int result, Intent data) {
    if (request == 3001) {
      if (result == RESULT_OK && data != null) {
        String value =
            data.getStringExtra("SCAN_RESULT");
        if (value == null) value = data.getDataString();
        addUri(value);
        toast("Code scanned. Tap Add Code to finish.");
      }
    } else super.onActivityResult(request, result, data);
  }

  /**
   * Stores the id first, because the delete_pending button sends deletePending, which reads
   * pendingId.
   */
  public void renderDeleteConfirm(String id) {
    pendingId = id;
    screen = 6;
    LinearLayout content = newRoot();
    content.setPadding(
        dp(20), dp(20), dp(20), dp(20));
    addSpaced(
        content,
        text("Delete this authentication code?", 22, text, true),
        0,
        18);
    addSpaced(content, button("Delete Code", "delete_pending"), 0, 10);
    addSpaced(content, button("Cancel", "back"), 0, 10);
  }

  /**
   * Dialog of twenty swatches in four rows of five. Each swatch is a blank TextView tagged
   * pickcolor:#RRGGBB, so a tap reaches onClick, which writes the hex into the editor and closes
   * the dialog. The content description names the color for accessibility.
   */
  public void showColorPicker() {
    LinearLayout content =
        new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(
        dp(14), dp(14), dp(14), dp(14));
    addSpaced(
        content,
        text(
            "Choose a color for this card",
            14,
            muted,
            false),
        0,
        8);
    LinearLayout row1 =
        new LinearLayout(this);
    row1.setOrientation(LinearLayout.HORIZONTAL);
    TextView red =
        text(" ", 1, text, false);
    red.setTag("pickcolor:#EF4444");
    red.setOnClickListener(this);
    red.setBackground(
        rounded(
            Color.parseColor("#EF4444"), 10, track));
    red.setContentDescription("Red");
    // Each swatch gets its own params object, and weight 1 gives five equal widths per row.
    LinearLayout.LayoutParams redParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    redParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    red.setLayoutParams(redParams);
    row1.addView(red);
    TextView orange =
        text(" ", 1, text, false);
    orange.setTag("pickcolor:#F97316");
    orange.setOnClickListener(this);
    orange.setBackground(
        rounded(
            Color.parseColor("#F97316"), 10, track));
    orange.setContentDescription("Orange");
    LinearLayout.LayoutParams orangeParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    orangeParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    orange.setLayoutParams(orangeParams);
    row1.addView(orange);
    TextView amber =
        text(" ", 1, text, false);
    amber.setTag("pickcolor:#F59E0B");
    amber.setOnClickListener(this);
    amber.setBackground(
        rounded(
            Color.parseColor("#F59E0B"), 10, track));
    amber.setContentDescription("Amber");
    LinearLayout.LayoutParams amberParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    amberParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    amber.setLayoutParams(amberParams);
    row1.addView(amber);
    TextView yellow =
        text(" ", 1, text, false);
    yellow.setTag("pickcolor:#EAB308");
    yellow.setOnClickListener(this);
    yellow.setBackground(
        rounded(
            Color.parseColor("#EAB308"), 10, track));
    yellow.setContentDescription("Yellow");
    LinearLayout.LayoutParams yellowParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    yellowParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    yellow.setLayoutParams(yellowParams);
    row1.addView(yellow);
    TextView lime =
        text(" ", 1, text, false);
    lime.setTag("pickcolor:#84CC16");
    lime.setOnClickListener(this);
    lime.setBackground(
        rounded(
            Color.parseColor("#84CC16"), 10, track));
    lime.setContentDescription("Lime");
    LinearLayout.LayoutParams limeParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    limeParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    lime.setLayoutParams(limeParams);
    row1.addView(lime);
    addSpaced(content, row1, 0, 4);
    LinearLayout row2 =
        new LinearLayout(this);
    row2.setOrientation(LinearLayout.HORIZONTAL);
    TextView green =
        text(" ", 1, text, false);
    green.setTag("pickcolor:#22C55E");
    green.setOnClickListener(this);
    green.setBackground(
        rounded(
            Color.parseColor("#22C55E"), 10, track));
    green.setContentDescription("Green");
    LinearLayout.LayoutParams greenParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    greenParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    green.setLayoutParams(greenParams);
    row2.addView(green);
    TextView emerald =
        text(" ", 1, text, false);
    emerald.setTag("pickcolor:#10B981");
    emerald.setOnClickListener(this);
    emerald.setBackground(
        rounded(
            Color.parseColor("#10B981"), 10, track));
    emerald.setContentDescription("Emerald");
    LinearLayout.LayoutParams emeraldParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    emeraldParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    emerald.setLayoutParams(emeraldParams);
    row2.addView(emerald);
    TextView teal =
        text(" ", 1, text, false);
    teal.setTag("pickcolor:#14B8A6");
    teal.setOnClickListener(this);
    teal.setBackground(
        rounded(
            Color.parseColor("#14B8A6"), 10, track));
    teal.setContentDescription("Teal");
    LinearLayout.LayoutParams tealParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    tealParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    teal.setLayoutParams(tealParams);
    row2.addView(teal);
    TextView cyan =
        text(" ", 1, text, false);
    cyan.setTag("pickcolor:#06B6D4");
    cyan.setOnClickListener(this);
    cyan.setBackground(
        rounded(
            Color.parseColor("#06B6D4"), 10, track));
    cyan.setContentDescription("Cyan");
    LinearLayout.LayoutParams cyanParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    cyanParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    cyan.setLayoutParams(cyanParams);
    row2.addView(cyan);
    TextView sky =
        text(" ", 1, text, false);
    sky.setTag("pickcolor:#0EA5E9");
    sky.setOnClickListener(this);
    sky.setBackground(
        rounded(
            Color.parseColor("#0EA5E9"), 10, track));
    sky.setContentDescription("Sky");
    LinearLayout.LayoutParams skyParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    skyParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    sky.setLayoutParams(skyParams);
    row2.addView(sky);
    addSpaced(content, row2, 0, 4);
    LinearLayout row3 =
        new LinearLayout(this);
    row3.setOrientation(LinearLayout.HORIZONTAL);
    TextView blue =
        text(" ", 1, text, false);
    blue.setTag("pickcolor:#3B82F6");
    blue.setOnClickListener(this);
    blue.setBackground(
        rounded(
            Color.parseColor("#3B82F6"), 10, track));
    blue.setContentDescription("Blue");
    LinearLayout.LayoutParams blueParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    blueParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    blue.setLayoutParams(blueParams);
    row3.addView(blue);
    TextView indigo =
        text(" ", 1, text, false);
    indigo.setTag("pickcolor:#6366F1");
    indigo.setOnClickListener(this);
    indigo.setBackground(
        rounded(
            Color.parseColor("#6366F1"), 10, track));
    indigo.setContentDescription("Indigo");
    LinearLayout.LayoutParams indigoParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    indigoParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    indigo.setLayoutParams(indigoParams);
    row3.addView(indigo);
    TextView violet =
        text(" ", 1, text, false);
    violet.setTag("pickcolor:#8B5CF6");
    violet.setOnClickListener(this);
    violet.setBackground(
        rounded(
            Color.parseColor("#8B5CF6"), 10, track));
    violet.setContentDescription("Violet");
    LinearLayout.LayoutParams violetParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    violetParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    violet.setLayoutParams(violetParams);
    row3.addView(violet);
    TextView purple =
        text(" ", 1, text, false);
    purple.setTag("pickcolor:#A855F7");
    purple.setOnClickListener(this);
    purple.setBackground(
        rounded(
            Color.parseColor("#A855F7"), 10, track));
    purple.setContentDescription("Purple");
    LinearLayout.LayoutParams purpleParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    purpleParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    purple.setLayoutParams(purpleParams);
    row3.addView(purple);
    TextView pink =
        text(" ", 1, text, false);
    pink.setTag("pickcolor:#EC4899");
    pink.setOnClickListener(this);
    pink.setBackground(
        rounded(
            Color.parseColor("#EC4899"), 10, track));
    pink.setContentDescription("Pink");
    LinearLayout.LayoutParams pinkParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    pinkParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    pink.setLayoutParams(pinkParams);
    row3.addView(pink);
    addSpaced(content, row3, 0, 4);
    LinearLayout row4 =
        new LinearLayout(this);
    row4.setOrientation(LinearLayout.HORIZONTAL);
    TextView rose =
        text(" ", 1, text, false);
    rose.setTag("pickcolor:#F43F5E");
    rose.setOnClickListener(this);
    rose.setBackground(
        rounded(
            Color.parseColor("#F43F5E"), 10, track));
    rose.setContentDescription("Rose");
    LinearLayout.LayoutParams roseParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    roseParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    rose.setLayoutParams(roseParams);
    row4.addView(rose);
    TextView brown =
        text(" ", 1, text, false);
    brown.setTag("pickcolor:#A16207");
    brown.setOnClickListener(this);
    brown.setBackground(
        rounded(
            Color.parseColor("#A16207"), 10, track));
    brown.setContentDescription("Brown");
    LinearLayout.LayoutParams brownParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    brownParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    brown.setLayoutParams(brownParams);
    row4.addView(brown);
    TextView slate =
        text(" ", 1, text, false);
    slate.setTag("pickcolor:#64748B");
    slate.setOnClickListener(this);
    slate.setBackground(
        rounded(
            Color.parseColor("#64748B"), 10, track));
    slate.setContentDescription("Slate");
    LinearLayout.LayoutParams slateParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    slateParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    slate.setLayoutParams(slateParams);
    row4.addView(slate);
    TextView black =
        text(" ", 1, text, false);
    black.setTag("pickcolor:#111827");
    black.setOnClickListener(this);
    black.setBackground(
        rounded(
            Color.parseColor("#111827"), 10, track));
    black.setContentDescription("Black");
    LinearLayout.LayoutParams blackParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    blackParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    black.setLayoutParams(blackParams);
    row4.addView(black);
    TextView white =
        text(" ", 1, text, false);
    white.setTag("pickcolor:#F8FAFC");
    white.setOnClickListener(this);
    white.setBackground(
        rounded(
            Color.parseColor("#F8FAFC"), 10, track));
    white.setContentDescription("White");
    LinearLayout.LayoutParams whiteParams =
        new LinearLayout.LayoutParams(
            0, dp(48), 1);
    whiteParams.setMargins(
        dp(3), dp(3), dp(3), dp(3));
    white.setLayoutParams(whiteParams);
    row4.addView(white);
    addSpaced(content, row4, 0, 4);
    // Kept in colorDialog for dismissal on a swatch tap; the Cancel button only closes it, leaving
    // the color unchanged.
    colorDialog =
        new AlertDialog.Builder(this)
            .setTitle("Card Color")
            .setView(content)
            .setCancelable(true)
            .setPositiveButton("Cancel", null)
            .show();
  }

  /**
   * Login screen (screen 1) in one of three modes; the mode buttons rebuild it. In every mode
   * field 1002 holds the secret (password, link code or recovery code), and 1001 holds the email
   * when present, which is the layout submitLogin expects.
   */
  public void renderLogin(int mode) {
    screen = 1;
    loginMode = mode;
    LinearLayout content =
        newRoot();
    content.setPadding(
        dp(20), dp(20), dp(20), dp(20));
    content.setGravity(Gravity.CENTER);
    ImageView logo =
        new ImageView(this);
    logo.setImageResource(R.drawable.logo);
    LinearLayout.LayoutParams logoParams =
        new LinearLayout.LayoutParams(
            dp(86), dp(86));
    logoParams.setMargins(0, 0, 0, dp(16));
    logo.setLayoutParams(logoParams);
    content.addView(logo);
    TextView title = text("Authenticator", 30, text, true);
    title.setGravity(Gravity.CENTER);
    addSpaced(content, title, 0, 18);
    LinearLayout modes = new LinearLayout(this);
    modes.setOrientation(LinearLayout.HORIZONTAL);
    Button passwordMode = button("Password", "mode_password");
    LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    passwordParams.setMargins(dp(4), 0, dp(4), 0);
    passwordMode.setLayoutParams(passwordParams);
    modes.addView(passwordMode);
    Button linkMode = button("Link Code", "mode_link");
    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    linkParams.setMargins(dp(4), 0, dp(4), 0);
    linkMode.setLayoutParams(linkParams);
    modes.addView(linkMode);
    Button recoveryMode = button("Recovery", "mode_recovery");
    LinearLayout.LayoutParams recoveryParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    recoveryParams.setMargins(dp(4), 0, dp(4), 0);
    recoveryMode.setLayoutParams(recoveryParams);
    modes.addView(recoveryMode);
    LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    modeParams.setMargins(0, 0, 0, dp(18));
    modes.setLayoutParams(modeParams);
    content.addView(modes);
    // The defaults fit mode 0; modes 1 and 2 override them below.
    String buttonText = "Sign In";
    String buttonTag = "submit_password";
    if (mode == 0) {
      EditText email = input(
              "Email address", 1001, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 0, 0, dp(10));
      email.setLayoutParams(params);
      content.addView(
          email);
      EditText password =
          input(
              "Password", 1002, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      LinearLayout.LayoutParams passwordLayout =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      passwordLayout.setMargins(0, 0, 0, dp(10));
      password.setLayoutParams(passwordLayout);
      content.addView(password);
    } else if (mode == 1) {
      EditText code =
          input("Link code", 1002, InputType.TYPE_CLASS_TEXT);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 0, 0, dp(10));
      code.setLayoutParams(params);
      content.addView(
          code);
      buttonText = "Link Device";
      buttonTag = "submit_link";
    } else {
      EditText recoveryEmail =
          input(
              "Email address", 1001, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      LinearLayout.LayoutParams emailParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      emailParams.setMargins(0, 0, 0, dp(10));
      recoveryEmail.setLayoutParams(emailParams);
      content.addView(
          recoveryEmail);
      EditText recovery =
          input(
              "Recovery code", 1002, InputType.TYPE_CLASS_TEXT);
      LinearLayout.LayoutParams recoveryLayout =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      recoveryLayout.setMargins(0, 0, 0, dp(10));
      recovery.setLayoutParams(recoveryLayout);
      content.addView(recovery);
      buttonText = "Recover Account";
      buttonTag = "submit_recovery";
    }
    Button button =
        button(buttonText, buttonTag);
    LinearLayout.LayoutParams loginParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    loginParams.setMargins(0, dp(4), 0, 0);
    button.setLayoutParams(loginParams);
    content.addView(button);
  }

  /**
   * Builds the login body from the fixed field ids. The 1002 value goes out as password,
   * recovery_code or code depending on mode, and the email is read only in modes 0 and 2 because
   * the link form has no field 1001. Sent as kind 1.
   */
  public void submitLogin(int mode) {
    try {
      JSONObject body = new JSONObject();
      body.put(
          "mode", mode == 0 ? "password" : mode == 1 ? "link" : "recovery");
      String password = ((EditText) findViewById(1002)).getText().toString().trim();
      if (mode != 1) {
        body.put(
            "email", ((EditText) findViewById(1001)).getText().toString().trim());
        if (mode == 0) body.put("password", password);
        else body.put("recovery_code", password);
      } else body.put("code", password);
      queueRequest(
          "/native/login/",
          body.toString(),
          "POST",
          1);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * On success it keeps the CSRF token, adopts the server settings (Midnight when no theme is
   * sent) and loads the list; request has already stored the cookie if the response set one. An
   * offline failure returns to the startup screen, and any other failure shows the message and
   * keeps the form.
   */
  public void response_submitLogin(JSONObject response, String request) {
    if (response.optBoolean("ok", false)) {
      csrf = response.optString("csrf", "");
      JSONObject session = response.optJSONObject("session");
      String name = "Midnight";
      if (session != null) {
        JSONObject settings = session.optJSONObject("settings");
        if (settings != null) {
          density = settings.optString("density", density);
          saveString("density", density);
          animationStyle = settings.optString("animation_style", animationStyle);
          saveString("animation_style", animationStyle);
          name = settings.optString("theme", name);
        }
      }
      applyPalette(name);
      loadCodes();
    } else if (response.optBoolean("offline", false)) {
      returnToStartup();
    } else toast(response.optString("message", "Sign in failed."));
  }

  /**
   * Returns to the startup screen, which retries the session check until its deadline.
   */
  public void returnToStartup() {
    retryConnection();
  }

  public void checkSession() {
    // A GET with no body, so request sends no CSRF header; kind 0.
    queueRequest("/native/session/", null, "GET", 0);
  }

  /**
   * Decides where startup leads. An offline result while still starting does nothing, leaving the
   * ticker to poll again; offline after startup restarts the wait. Any other rejection ends
   * startup on the login screen. On success it keeps the CSRF token, adopts the server settings,
   * applies the server theme (Midnight when none is sent, not the stored preference) and loads the
   * list.
   */
  public void response_checkSession(JSONObject response, String request) {
    if (!response.optBoolean("ok", false)) {
      if (response.optBoolean("offline", false)) {
        if (!startupWait()) retryConnection();
      }
      else {
        starting = false;
        renderLogin(0);
      }
      return;
    }
    csrf = response.optString("csrf", "");
    String startupTheme = "Midnight";
    JSONObject session = response.optJSONObject("session");
    if (session != null) {
      JSONObject settings = session.optJSONObject("settings");
      if (settings != null) {
        density = settings.optString("density", density);
        saveString("density", density);
        animationStyle = settings.optString("animation_style", animationStyle);
        saveString("animation_style", animationStyle);
        startupTheme = settings.optString("theme", startupTheme);
      }
    }
    applyPalette(startupTheme);
    loadCodes();
  }

  /**
   * Kind 2 list request; its successful response rebuilds the main screen.
   */
  public void loadCodes() {
    try {
      JSONObject body = new JSONObject();
      body.put("action", "list");
      queueRequest(
          "/app/api/",
          body.toString(),
          "POST",
          2);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  public void logout() {
    // Kind 10 logout with an empty JSON body, so the CSRF token is attached.
    queueRequest("/native/logout/", "{}", "POST", 10);
  }

  /**
   * Clears the local session whatever the server answered, including offline, so the user always
   * ends on the login form.
   */
  public void response_logout(JSONObject response, String request) {
    prefs.edit().remove("cookie").apply();
    csrf = "";
    renderLogin(0);
  }

  /**
   * apply writes in the background, but the in-memory preferences update at once, so an immediate
   * read sees the new value.
   */
  public void saveString(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  public boolean startupWait() {
    return starting;
  }

  /**
   * Starts at most one request at a time. A call made while requestBusy is set is dropped, not
   * deferred, and the caller gets no notice. The job runs on a new thread and carries the path,
   * body, HTTP method and a kind number that identifies the request.
   */
  public void queueRequest(final String path, final String body, final String method, final int kind) {
    if (requestBusy) return;
    requestBusy = true;
    RequestJob job = new RequestJob();
    job.activity = this;
    job.path = path;
    job.body = body;
    job.verb = method;
    job.kind = kind;
    new Thread(job).start();
  }

  /**
   * Performs one blocking HTTP exchange and returns a JSON object. Network errors, unparseable
   * bodies, missing bodies and bodies cut off at the size limit all become ok:false with
   * offline:true. Status 500 and above is also marked offline, while 4xx bodies come back as sent,
   * plus _http. The method also stores the session cookie and, when the body carries
   * server_time_ms, the server clock anchor.
   */
  public JSONObject request(
      String path, String request, String method) {
    try {
      try {
        long startedAtMs = SystemClock.elapsedRealtime();
        URL url =
            new URL(
                prefs.getString("server", "https://otp-service.example") + path);
        requestConnection =
            (HttpURLConnection) url.openConnection();
        // During startup the timeouts are very short, so each one-second poll finishes quickly;
        // later requests allow 4 s to connect and 6 s to read.
        if (starting) {
          requestConnection.setConnectTimeout(400);
          requestConnection.setReadTimeout(500);
        } else {
          requestConnection.setConnectTimeout(4000);
          requestConnection.setReadTimeout(6000);
        }
        requestConnection.setRequestMethod(method);
        requestConnection.setRequestProperty(
            "Accept", "application/json");
        requestConnection.setRequestProperty(
            "User-Agent",
            "AuthenticatorAndroidNative/1.0.0");
        // The stored cookie, if any, is attached to every request.
        String cookie = prefs.getString("cookie", "");
        if (!cookie.equals(""))
          requestConnection.setRequestProperty("Cookie", cookie);
        if (request != null) {
          requestConnection.setDoOutput(true);
          requestConnection.setRequestProperty(
              "Content-Type",
              "application/json; charset=UTF-8");
          // The CSRF token is only sent with a body, so GET session checks go without it.
          if (csrf != null && !csrf.equals(""))
            requestConnection.setRequestProperty(
                "X-CSRF-Token", csrf);
          byte[] bytes = request.getBytes("UTF-8");
          OutputStream output =
              requestConnection.getOutputStream();
          output.write(bytes);
          output.close();
        }
        int code = requestConnection.getResponseCode();
        String setCookie =
            requestConnection.getHeaderField("Set-Cookie");
        // Only the session cookie with this exact name is kept, stripped of its attributes after
        // the first semicolon; other Set-Cookie values are ignored.
        if (setCookie != null
            && setCookie.startsWith(
                "__Host-authenticator_session=")) {
          int split = setCookie.indexOf(";");
          saveString(
              "cookie",
              split > 0 ? setCookie.substring(0, split) : setCookie);
        }
        // Error statuses deliver their body on the error stream, so server messages for 4xx and
        // 5xx are still parsed.
        InputStream input =
            code >= 400
                ? requestConnection.getErrorStream()
                : requestConnection.getInputStream();
        if (input != null) {
          BufferedReader reader =
              new BufferedReader(
                  new InputStreamReader(
                      input, "UTF-8"));
          StringBuilder builder = new StringBuilder();
          String line;
          while ((line = reader.readLine()) != null) {
            // Line breaks are dropped; JSON needs none between tokens.
            builder.append(line);
            // Give up on bodies larger than 8 MiB.
            if (builder.length() > 8 * 1024 * 1024) break;
          }
          reader.close();
          // A null line means the whole body was read. After the size break the line is non-null,
          // and the partial text is discarded.
          if (line == null) {
            JSONObject response =
                new JSONObject(builder.toString());
            response.put("_http", code);
            // Server errors are treated like lost connectivity, so startup keeps retrying.
            if (code >= 500) response.put("offline", true);
            long finishedAtMs = SystemClock.elapsedRealtime();
            long serverTime = response.optLong("server_time_ms", 0);
            // Both fields change under the activity's lock, so serverNowMs never pairs a new epoch
            // with an old anchor.
            if (serverTime > 0) synchronized (this) {
              serverEpochMs = serverTime;
              // The anchor is the midpoint of the round trip: started 1_000 and finished 1_400
              // gives 1_200, which assumes the server stamped its time halfway through.
              serverAnchorElapsedMs = startedAtMs + ((finishedAtMs - startedAtMs) >> 1);
            }
            requestConnection.disconnect();
            return response;
          }
          requestConnection.disconnect();
        }
        // Reached when there is no body stream or the body was too large.
        JSONObject response = new JSONObject();
        response.put("ok", false);
        response.put("message", "Empty response from Authenticator.");
        response.put("offline", true);
        return response;
      } catch (Exception error) {
        // Any failure while connecting, writing, reading or parsing lands here and is reported as
        // offline.
        if (requestConnection != null) requestConnection.disconnect();
        JSONObject response = new JSONObject();
        response.put("ok", false);
        response.put("offline", true);
        response.put(
            "message",
            "No Internet Connection. Check Wi-Fi or mobile data, then try again.");
        return response;
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  public void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onKeyUp(int code, KeyEvent event) {
    // Enter on the login screen submits the current mode.
    if (code == KeyEvent.KEYCODE_ENTER
        && screen == 1) {
      submitLogin(loginMode);
      return true;
    }
    return super.onKeyUp(code, event);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Popup item ids 1 to 9 map to the same actions as the matching buttons; any other id returns
    // false, so the click is not consumed.
    int id = item.getItemId();
    if (id == 1) renderAdd();
    else if (id == 2) scanQr();
    else if (id == 3) renderSearch();
    else if (id == 4) loadCodes();
    else if (id == 5) renderSettings();
    else if (id == 6) openUrl("https://otp-service.example/account/");
    else if (id == 7) openUrl("https://otp-service.example/help/");
    else if (id == 8) renderAbout();
    else if (id == 9) logout();
    else return false;
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restarts the timer immediately; tick decides from the screen whether to keep running.
    handler.removeCallbacks(ticker);
    handler.postDelayed(ticker, 0);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the timer while the activity is hidden. The countdown is derived from the server
    // clock, so it does not drift during the pause.
    handler.removeCallbacks(ticker);
  }

  @Override
  public void onDestroy() {
    // Stops the timer and interrupts icon downloads; the executor exists only after the first
    // https icon has been requested.
    handler.removeCallbacks(ticker);
    if (iconExecutor != null) iconExecutor.shutdownNow();
    super.onDestroy();
  }

  public void linkDevice() {
    try {
      // Records verifiedAction 1, so a later successful reauthentication repeats this request;
      // kind 9.
      verifiedAction = 1;
      JSONObject payload = new JSONObject();
      payload.put("action", "create_web_link");
      queueRequest(
          "/app/api/",
          payload.toString(),
          "POST",
          9);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Created together on the first https icon request. Decoded bitmaps are keyed by URL, up to 96
   * entries because LruCache counts one per entry by default. iconRetryAt holds the earliest
   * elapsed time to try a URL again, up to 256 entries.
   */
  public LruCache<String, Bitmap> iconCache;
  public LruCache<String, Long> iconRetryAt;
  /**
   * The image views waiting on each URL that is being downloaded.
   */
  public HashMap<String, ArrayList<ImageView>> iconSubscribers;
  /**
   * Three worker threads shared by all icon downloads.
   */
  public ExecutorService iconExecutor;

  /**
   * Shows a cached bitmap at once. Otherwise it starts at most one download per URL, adding later
   * views for the same URL to its waiting list. A URL whose retry time is still in the future is
   * skipped, so the placeholder stays.
   */
  public void loadRemoteIcon(
      ImageView target, String uri) {
    if (uri == null || !uri.startsWith("https://")) {
      return;
    }
    if (iconCache == null) {
      iconCache = new LruCache<>(96);
      iconRetryAt = new LruCache<>(256);
      iconSubscribers = new HashMap<>();
      iconExecutor = Executors.newFixedThreadPool(3);
    }
    Bitmap cached =
        iconCache.get(uri);
    if (cached != null) {
      target.setImageBitmap(cached);
      return;
    }
    Long retryAt =
        iconRetryAt.get(uri);
    if (retryAt != null
        && retryAt > SystemClock.elapsedRealtime()) {
      return;
    }
    ArrayList<ImageView> listeners =
        iconSubscribers.get(uri);
    // A download is already running for this URL, so this view waits on it.
    if (listeners != null) {
      listeners.add(target);
      return;
    }
    // The first requester creates the waiting list and submits the only job for this URL.
    ArrayList<ImageView> firstListener =
        new ArrayList<>();
    firstListener.add(target);
    iconSubscribers.put(uri, firstListener);
    IconJob job = new IconJob();
    job.activity = this;
    job.url = uri;
    iconExecutor.execute(job);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure removes the cast, so any Throwable is rethrown as it is. The RuntimeException return
    // type lets callers write throw sneakyThrow(error), so the compiler sees that the branch ends
    // there.
    throw (T) thrown;
  }
}
