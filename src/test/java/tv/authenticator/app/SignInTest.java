package tv.authenticator.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class SignInTest extends Harness {
  @Test public void passwordSignInReachesTheList() throws Exception {
    signedIn();
    assertTrue(texts().contains("No authentication codes yet."));
  }

  @Test public void wrongPasswordKeepsTheFormWithTheServiceMessage() throws Exception {
    launch(null);
    assertEquals(1, app.screen);
    type(1001, EMAIL);
    type(1002, "wrong");
    click("submit_password");
    assertEquals(1, app.screen);
    assertEquals("Incorrect email or password.", toast());
  }
}
