/*
 * Checks the code list of MainActivity against the loopback service: the countdown and rollover,
 * copying, adding by key, URI or setup link, editing, deleting, searching, refreshing, reordering
 * and hiding codes. Each test signs in through Harness and adds codes through the Add screen. It
 * then compares what is on screen with codes computed locally by totp() and with what held()
 * reports the service now stores.
 */
package tv.authenticator.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CodesTest extends Harness {
  /**
   * Splits a code after its third digit, so "123456" becomes "123 456", the form the list shows;
   * the code must have at least three characters.
   */
  static String shown(String code) { return code.substring(0, 3) + " " + code.substring(3); }

  int seconds() {
    // Takes the first on-screen text of one or two digits as the stopwatch. This holds only while
    // no other visible text is a bare one- or two-digit number.
    for (String text : texts()) if (text.matches("\\d{1,2}")) return Integer.parseInt(text);
    throw new AssertionError("no stopwatch seconds on screen");
  }

  @Test public void listCountsDownFromTheServerClockRollsAndReloadsAfterTwoRolls() throws Exception {
    signedIn();
    // Taken before the code is added, so at least eight seconds of the step remain and the listed
    // code is still totp(step).
    long step = step();
    addCode(SECRET, "Example");
    List<String> texts = texts();
    assertTrue(texts.contains("Example"));
    assertTrue(texts.contains(shown(totp(step))));
    assertTrue(texts.contains("Next: " + shown(totp(step + 1))));
    assertNotNull(cardIcon("1").getDrawable());
    idle(100);
    int left = seconds();
    // Example: at 17 seconds past a half minute, 17 % 30 = 17, so 13 seconds are left; the delta
    // of 1 allows a second to tick between the app's draw and this check.
    assertEquals(30 - System.currentTimeMillis() / 1000 % 30, left, 1);
    // Reaches the stopwatch by child positions inside the card, so any change to the card's layout
    // breaks this path.
    ImageView stopwatch = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) card("1").getChildAt(1)).getChildAt(2)).getChildAt(0)).getChildAt(0);
    assertTrue(stopwatch.getDrawable() instanceof BitmapDrawable);
    idle(5_000);
    // Only the looper clock moves here, and the countdown follows it by exactly five seconds.
    assertEquals(left - 5, seconds());
    // Finishes the step: with left = 20, the two idles sum to 5 + 15 = 20 seconds, so the list
    // rolls to step + 1 with step + 2 as next.
    idle((left - 5) * 1000L);
    assertTrue(texts().contains(shown(totp(step + 1))));
    assertTrue(texts().contains("Next: " + shown(totp(step + 2))));
    // A second full step passes the second roll, after which await lets the reload request finish.
    idle(30_500);
    await();
    // After the reload the expected codes come from the wall clock, not from step, because the
    // looper clock has run ahead of real time.
    assertTrue(texts().contains(shown(totp(System.currentTimeMillis() / 30_000))));
    assertTrue(texts().contains("Next: " + shown(totp(System.currentTimeMillis() / 30_000 + 1))));
  }

  @Test public void tappingACodeCopiesItsDigits() throws Exception {
    signedIn();
    long step = step();
    addCode(SECRET, "Example");
    // The copy target is tagged with the digits it copies.
    click("copy:" + totp(step));
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(totp(step), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("Code copied", toast());
  }

  @Test public void addSendsTheKeyOrUriAndListsItsCurrentCode() throws Exception {
    signedIn();
    click("add");
    click("submit_add");
    assertEquals("Enter a setup key or scan a QR code.", toast());
    // An empty form sends nothing, so the service still holds no codes.
    assertEquals(0, held().length());
    type(2001, "not a key!");
    click("submit_add");
    // An invalid key keeps the Add screen open with the text for correction.
    assertEquals(2, app.screen);
    assertEquals("That setup key is not valid. Check it and try again.", toast());
    long step = step();
    // A full otpauth URI supplies both title and account from its label.
    type(2001, "otpauth://totp/Example:me@example.com?secret=" + SECRET + "&issuer=Example");
    click("submit_add");
    assertEquals(0, app.screen);
    assertTrue(texts().containsAll(List.of("Example", "me@example.com", shown(totp(step)))));
    assertEquals("Example", held().getJSONObject(0).getString("title"));
  }

  @Test public void setupLinkFillsTheAddFormOnlyWhenSignedIn() throws Exception {
    String uri = "otpauth://totp/Example:me?secret=" + SECRET;
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    assertEquals("Sign in first, then open the setup link again.", toast());
    assertEquals(1, app.screen);
    type(1001, EMAIL);
    type(1002, PASSWORD);
    click("submit_password");
    // Launching builds a new activity; the sign-in carries over through the stored session cookie.
    launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, uri));
    assertEquals(2, app.screen);
    click("submit_add");
    assertEquals(0, app.screen);
    assertEquals("me", held().getJSONObject(0).getString("account"));
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    click("back");
    // Back leaves the prefilled form unsent, so the list still shows only the code added before.
    assertTrue(texts().contains("me"));
  }

  @Test public void editorSavesTitleAccountUrlAndChosenColor() throws Exception {
    signedIn();
    addCode(SECRET, "Example");
    click("edit:1");
    type(3001, "Bank");
    type(3002, "me@bank.example");
    type(3003, "bank.example");
    click("show_color_picker");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Swatches are found by tag inside the dialog's own window, not the activity's.
    dialog.getWindow().getDecorView().findViewWithTag("pickcolor:#22C55E").performClick();
    assertFalse(dialog.isShowing());
    click("save_edit");
    assertEquals(0, app.screen);
    assertTrue(texts().containsAll(List.of("Bank", "me@bank.example")));
    JSONObject item = held().getJSONObject(0);
    assertEquals("#22C55E", item.getString("color"));
    assertEquals("https://bank.example", item.getString("url"));
  }

  @Test public void deleteAfterConfirmingRemovesTheCode() throws Exception {
    signedIn();
    addCode(SECRET, "Example");
    click("edit:1");
    click("delete_confirm");
    // The first click only opens a confirmation on screen 6; the second click deletes.
    assertEquals(6, app.screen);
    click("delete_pending");
    assertEquals(0, app.screen);
    assertNull(card("1"));
    assertEquals(0, held().length());
  }

  @Test public void searchMatchesTitleOrAccountInAnyCase() throws Exception {
    signedIn();
    // An empty name lets the title and account come from the URI's label; both codes share one key
    // and differ only in names.
    addCode("otpauth://totp/Alpha:ann@home.example?secret=" + SECRET, "");
    addCode("otpauth://totp/Beta:bob@work.example?secret=" + SECRET, "");
    menu(3);
    // Each row holds the query, the title that must show and the title that must not; "WORK"
    // matches only through Beta's account.
    for (String[] search : new String[][] {{"aLP", "Alpha", "Beta"}, {"WORK", "Beta", "Alpha"}}) {
      type(4001, search[0]);
      click("search_do");
      assertTrue(texts().contains(search[1]));
      assertFalse(texts().contains(search[2]));
      click("search");
    }
  }

  @Test public void refreshShowsWhatTheServiceNowHolds() throws Exception {
    signedIn();
    // Added straight on the service with the app's cookie, as another client would; the list stays
    // stale until the refresh below.
    call("/app/api/", "{\"action\":\"add\",\"secret\":\"" + SECRET + "\",\"title\":\"Elsewhere\"}", cookie());
    assertFalse(texts().contains("Elsewhere"));
    menu(4);
    assertTrue(texts().contains("Elsewhere"));
  }

  @Test public void reorderMovesCodesAndSavesTheOrder() throws Exception {
    signedIn();
    addCode(SECRET, "Alpha");
    menu(10);
    // With a single code the reorder screen only explains that two are needed.
    assertTrue(texts().contains("Add at least two codes to change their order."));
    click("cancel_order");
    addCode(SECRET, "Beta");
    menu(5);
    click("reorder_codes");
    find(app.getWindow().getDecorView(), "Move Alpha down").performClick();
    click("save_order");
    assertEquals(0, app.screen);
    assertTrue(texts().indexOf("Beta") < texts().indexOf("Alpha"));
    // Beta was added second and so has id 2; after the move it comes first in the service's stored
    // order.
    assertEquals("2", held().getJSONObject(0).getString("id"));
  }

  @Test public void hiddenCodesAreMaskedAndNotCopyable() throws Exception {
    signedIn();
    long step = step();
    addCode(SECRET, "Example");
    menu(5);
    click("toggle_hide");
    assertEquals(0, app.screen);
    // Masked codes keep the three-and-three layout, with dashes in place of digits.
    assertTrue(texts().containsAll(List.of("--- ---", "Next: --- ---")));
    assertFalse(texts().contains(shown(totp(step))));
    // With no copy tag on the screen, tapping a masked code copies nothing.
    assertNull(app.getWindow().getDecorView().findViewWithTag("copy:" + totp(step)));
    assertTrue(app.getSharedPreferences("authenticator_native", Context.MODE_PRIVATE).getBoolean("hide_codes", false));
  }
}
