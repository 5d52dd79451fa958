/*
 * Checks account settings: verifying the password before linking a device or removing other
 * sessions when the session came from a link or recovery code. It also covers theme, density and
 * animation choices stored on the service, the account links that open a browser, and the About
 * screen. Another client's sessions are made and checked straight through call().
 */
package tv.authenticator.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends Harness {
  @Test public void linkCodeSessionVerifiesItsPasswordBeforeLinkingADevice() throws Exception {
    // A second session made outside the app; its cookie creates the link code this device signs in
    // with.
    String other = call("/native/login/", PASSWORD_LOGIN, null).getString("_cookie");
    String code = call("/app/api/", "{\"action\":\"create_web_link\"}", other).getString("link_code");
    launch(null);
    click("mode_link");
    type(1002, code);
    click("submit_link");
    menu(5);
    click("link_device");
    // A session signed in by link code must prove the password before it can link another device.
    assertTrue(texts().contains("Verify Your Identity"));
    type(4001, "wrong");
    click("verify_do");
    assertEquals("Incorrect password.", toast());
    // A wrong password keeps the app on the verify screen 10.
    assertEquals(10, app.screen);
    type(4001, PASSWORD);
    click("verify_do");
    // The code now in the dialog signs in another client, so it was made only after verification.
    JSONObject linked = call("/native/login/", "{\"mode\":\"link\",\"code\":\"" + linkCode() + "\"}", null);
    assertEquals(200, linked.getInt("_http"));
  }

  @Test public void removeOtherSessionsAfterVerifyingARecoverySession() throws Exception {
    String other = call("/native/login/", PASSWORD_LOGIN, null).getString("_cookie");
    launch(null);
    click("mode_recovery");
    type(1001, EMAIL);
    type(1002, "RECOVER-1111");
    click("submit_recovery");
    menu(5);
    click("bulk_screen");
    click("bulk_do");
    assertTrue(texts().contains("Verify Your Identity"));
    type(4001, PASSWORD);
    click("verify_do");
    assertEquals("Other browsers and apps removed.", toast());
    assertEquals(4, app.screen);
    // The other session is gone while the app's own still answers 200.
    assertEquals(401, call("/native/session/", null, other).getInt("_http"));
    assertEquals(200, call("/native/session/", null, cookie()).getInt("_http"));
  }

  @Test public void themeIsStoredRedrawnAndKeptForTheNextStart() throws Exception {
    signedIn();
    menu(5);
    click("theme:Daylight");
    assertEquals(0, app.screen);
    View screen = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    // Daylight redraws the screen's root background as opaque white.
    assertEquals(0xffFFFFFF, ((ColorDrawable) screen.getBackground()).getColor());
    assertEquals("Daylight", settings().getString("theme"));
    menu(5);
    // The settings list marks the current theme with two spaces and a check.
    assertTrue(texts().contains("Daylight  ✓"));
    launch(null);
    assertEquals(0xffFFFFFF, app.bg);
  }

  @Test public void densityAndAnimationStyleAreStoredAndRedrawTheCards() throws Exception {
    signedIn();
    addCode(SECRET, "Example");
    menu(5);
    click("density:standard");
    // Standard density sets each card to 184 dp.
    assertEquals(app.dp(184), card("1").getLayoutParams().height);
    menu(5);
    click("animation:progress");
    ViewGroup card = card("1");
    assertTrue(card.getChildAt(card.getChildCount() - 1) instanceof ProgressBar);
    // With the progress style the card ends in a ProgressBar and no seconds count remains on
    // screen.
    assertFalse(texts().stream().anyMatch(text -> text.matches("\\d{1,2}")));
    assertEquals("standard", settings().getString("density"));
    assertEquals("progress", settings().getString("animation_style"));
  }

  @Test public void accountLinksOpenTheBrowser() throws Exception {
    signedIn();
    menu(5);
    for (String[] link : new String[][] {{"manage", "https://otp-service.example/account/"},
        {"help", "https://otp-service.example/help/"}, {"about", null}, {"website", "https://otp-service.example"}}) {
      click(link[0]);
      if (link[1] == null) continue;
      // Each started intent is taken in turn, so every row sees only its own click's intent.
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(link[1], started.getDataString());
    }
  }

  @Test public void aboutShowsNameVersionEditionAndMaker() throws Exception {
    signedIn();
    menu(8);
    assertEquals(7, app.screen);
    assertTrue(texts().containsAll(List.of("Authenticator 1.0.0", "Android Edition", "Example Apps Inc.")));
  }
}
