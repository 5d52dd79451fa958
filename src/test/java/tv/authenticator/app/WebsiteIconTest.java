/*
 * Serves logo.png as /favicon.ico from an HTTPS server on loopback and counts each request. The
 * test then uses the card editor to fetch that icon, checks that the refreshed list shows the
 * cached bitmap, and checks that an unreachable site reports that no icon was found. The site is
 * stopped in finally even when an assertion fails.
 */
package tv.authenticator.app;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/**
 * The site is an HTTPS server on loopback whose test certificate (site.p12) this JVM trusts.
 * Conscrypt is off so that the JDK's own TLS serves both ends.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebsiteIconTest extends Harness {
  @Test public void websiteIconIsLookedUpDownloadedOnceAndShownOnTheCard() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // The store holds both the key and certificate, so one store feeds both key and trust
    // managers.
    try (InputStream in = getClass().getResourceAsStream("/site.p12")) { store.load(in, "changeit".toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(store);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    // The app's HTTPS requests use this context, so they trust the test certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    // Port 0 takes any free loopback port; the URL typed below reads it back.
    HttpsServer site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    site.setHttpsConfigurator(new HttpsConfigurator(tls));
    byte[] icon = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
    AtomicInteger fetches = new AtomicInteger();
    site.createContext("/favicon.ico", exchange -> {
      fetches.incrementAndGet();
      exchange.sendResponseHeaders(200, icon.length);
      exchange.getResponseBody().write(icon);
      exchange.close();
    });
    site.start();
    try {
      signedIn();
      addCode(SECRET, "Example");
      click("edit:1");
      View button = find(app.getWindow().getDecorView(), "Use Website Icon");
      // The button stays disabled until the website field has text.
      assertFalse(button.isEnabled());
      type(3003, "https://127.0.0.1:" + site.getAddress().getPort() + "/login");
      assertTrue(button.isEnabled());
      button.performClick();
      await();
      assertEquals("Website icon updated", toast());
      click("back");
      // Waits until no card is still waiting on an icon load.
      waitUntil(() -> app.iconSubscribers.isEmpty());
      menu(4);
      String uri = held().getJSONObject(0).getString("icon_uri");
      // Checks identity, not equality: the card shows the very bitmap held in iconCache under the
      // stored icon_uri.
      assertSame(app.iconCache.get(uri), ((BitmapDrawable) cardIcon("1").getDrawable()).getBitmap());
      // Two requests reach the site in all; the refresh adds none, as the card takes its bitmap
      // from iconCache.
      assertEquals(2, fetches.get());
      click("edit:1");
      // Nothing listens on loopback port 1, so the refresh fails to reach any site.
      type(3003, "https://127.0.0.1:1");
      find(app.getWindow().getDecorView(), "Refresh Website Icon").performClick();
      await();
      assertEquals("Website icon not found", toast());
    } finally {
      site.stop(0);
    }
  }
}
