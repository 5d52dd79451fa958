/*
 * Checks startup, sign-in by password, link code and recovery code, and the offline screen with
 * its retry. It also checks sign-out, a session ended on the service, the one-request lock and
 * what Back does on each screen. Screen numbers are read from app.screen after each step, and
 * sessions are checked on the service through call().
 */
package tv.authenticator.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;

import tv.authenticator.stubs.AccountService;

public class SessionTest extends Harness {
  @Test public void startupShowsTheAppsLogoAndLoading() {
    // Only create() runs, so the activity stays on the loading screen 9 with no session check yet.
    app = Robolectric.buildActivity(MainActivity.class).create().get();
    assertEquals(9, app.screen);
    ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    Drawable logo = ((ImageView) root.getChildAt(0)).getDrawable();
    assertEquals(96, ((BitmapDrawable) logo).getBitmap().getWidth());
    assertEquals("Loading", ((TextView) root.getChildAt(1)).getText().toString());
  }

  @Test public void liveSessionGoesStraightToTheListInTheAccountsTheme() throws Exception {
    signedIn();
    menu(5);
    click("theme:Ember");
    int ember = app.bg;
    // The local theme is removed so that the next start can only get Ember from the account's
    // settings on the service.
    app.getSharedPreferences("authenticator_native", Context.MODE_PRIVATE).edit().remove("theme").commit();
    launch(null);
    assertEquals(0, app.screen);
    assertEquals(ember, app.bg);
  }

  @Test public void offlineStartShowsNoInternetThenRetryReachesLogin() throws Exception {
    // Keeps the stopped service's port so the restart below listens where the app already points.
    int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    service.stop();
    launch(null);
    // Each of the 11 looper seconds is checked on entry: loading holds through ten seconds and has
    // given up by the eleventh, when screen 8 shows.
    for (int second = 0; second < 11; second++) {
      assertEquals(9, app.screen);
      idle(1000);
      await();
    }
    assertEquals(8, app.screen);
    assertTrue(texts().contains("No Internet Connection"));
    startService(port);
    click("offline_retry");
    assertEquals(1, app.screen);
  }

  @Test public void passwordSignInReachesTheList() throws Exception {
    signedIn();
    // The stored cookie has the form NAME=value, using the service's cookie name.
    assertTrue(cookie().startsWith(AccountService.COOKIE + "="));
    assertTrue(texts().contains("No authentication codes yet."));
  }

  @Test public void wrongPasswordByEnterKeepsTheFormWithTheServiceMessage() throws Exception {
    launch(null);
    assertEquals(1, app.screen);
    type(1001, EMAIL);
    type(1002, "wrong");
    // Enter submits the form just as the submit button does.
    app.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    await();
    assertEquals(1, app.screen);
    assertEquals("Incorrect email or password.", toast());
  }

  @Test public void linkCodeFromASignedInDeviceSignsThisOneIn() throws Exception {
    signedIn();
    menu(5);
    click("link_device");
    String code = linkCode();
    click("logout");
    click("mode_link");
    type(1002, code);
    click("submit_link");
    assertEquals(0, app.screen);
    menu(9);
    click("mode_link");
    type(1002, code);
    click("submit_link");
    assertEquals(1, app.screen);
    // The link code worked once; the second use after logging out is refused.
    assertEquals("That link code is not valid. Create a new one.", toast());
  }

  @Test public void recoveryCodeSignsInOnce() throws Exception {
    launch(null);
    for (int attempt = 0; attempt < 2; attempt++) {
      click("mode_recovery");
      type(1001, EMAIL);
      type(1002, "RECOVER-2222");
      click("submit_recovery");
      // Only the first attempt signs in, so menu(9) logs out to try the same recovery code again.
      if (attempt == 0) { assertEquals(0, app.screen); menu(9); }
    }
    assertEquals(1, app.screen);
    assertEquals("That recovery code is not valid.", toast());
  }

  @Test public void logOutEndsTheSessionOnTheService() throws Exception {
    signedIn();
    String old = cookie();
    menu(9);
    assertEquals(1, app.screen);
    assertEquals("", cookie());
    // The old cookie gets 401, so logout ended the session on the service as well as on the
    // device.
    assertEquals(401, call("/native/session/", null, old).getInt("_http"));
  }

  @Test public void endedSessionSendsTheNextCallToLogin() throws Exception {
    signedIn();
    call("/native/logout/", "{}", cookie());
    // The session was ended by another client, so the refresh's 401 sends the app to login.
    menu(4);
    assertEquals(1, app.screen);
  }

  @Test public void oneRequestAtATimeRefusesClicksBackAndMenu() throws Exception {
    signedIn();
    // Starts a load without await, so the request is still in flight for the checks below.
    app.loadCodes();
    assertTrue(app.requestBusy);
    app.onBackPressed();
    assertEquals("Please wait for the current request.", toast());
    app.findViewById(android.R.id.content).getRootView().findViewWithTag("add").performClick();
    // The menu pick is refused while busy; menu() then awaits the load, and the app is still on
    // the list.
    menu(5);
    assertEquals(0, app.screen);
    assertFalse(app.isFinishing());
  }

  @Test public void backReturnsToTheListAndExitsFromListLoginAndStartup() throws Exception {
    signedIn();
    menu(5);
    app.onBackPressed();
    assertEquals(0, app.screen);
    app.onBackPressed();
    assertTrue(app.isFinishing());
    // A new launch goes straight to the list on the stored cookie; logging out then leaves login
    // as the screen where Back exits.
    launch(null);
    menu(9);
    app.onBackPressed();
    assertTrue(app.isFinishing());
    app = Robolectric.buildActivity(MainActivity.class).create().get();
    app.onBackPressed();
    assertTrue(app.isFinishing());
  }
}
