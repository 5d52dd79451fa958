/*
 * Checks QR setup: scan() builds a QR image with zxing, lays it out as a padded camera plane and
 * passes it through the app's own QrDecoder and QrPayload. The tests check that Add starts
 * QrScannerActivity for a result and that the returned text fills the Add form and adds the code.
 * Separately, they drive QrScannerActivity through a denied permission, the settings link and a
 * missing camera.
 */
package tv.authenticator.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ScanTest extends Harness {
  /** Decodes a QR image made by zxing's encoder the way analyze does, from a padded camera plane. */
  static String scan(String text) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    // A stride wider than the 240-pixel image leaves 16 padding bytes at the end of each row,
    // which luminance must skip.
    int stride = 256;
    ByteBuffer plane = ByteBuffer.allocate(stride * 240);
    // Dark modules become 0 and light ones 255; rows are placed at y * stride, not y * 240.
    for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) plane.put(y * stride + x, matrix.get(x, y) ? 0 : (byte) 255);
    byte[] gray = QrDecoder.luminance(plane, 240, 240, stride, 1, 0, 0);
    // validate throws IllegalArgumentException for payloads that are not setup URIs, as the second
    // scan below shows.
    return QrPayload.validate(new QrDecoder().decode(gray, 240, 240));
  }

  @Test public void scannedSetupQrFillsTheAddFormAndAddsTheCode() throws Exception {
    signedIn();
    click("add");
    click("scan");
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(QrScannerActivity.class.getName(), started.intent.getComponent().getClassName());
    // The scanner is started for a result, and the same request code must come back with the
    // scanned text.
    assertEquals(3001, started.requestCode);
    String uri = "otpauth://totp/Example:me?secret=" + SECRET + "&issuer=Example";
    String value = scan(uri);
    assertEquals(uri, value);
    try {
      // A well-formed QR holding an ordinary web link must still be refused by validate.
      scan("https://example.com/");
      fail("a QR of another kind was accepted");
    } catch (IllegalArgumentException refused) {
      assertEquals("Scan an authenticator setup QR code.", refused.getMessage());
    }
    // Hands the activity the result the scanner would return, with the text under SCAN_RESULT.
    shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
    assertEquals(uri, ((EditText) app.findViewById(2001)).getText().toString());
    // The code is not added yet; the user must still submit the form.
    assertEquals("Code scanned. Tap Add Code to finish.", toast());
    click("submit_add");
    assertEquals("Example", held().getJSONObject(0).getString("title"));
  }

  @Test public void scannerAsksForTheCameraThenOffersSettingsOrReportsNoCamera() throws Exception {
    QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
    assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
    // The layout's children are taken by position: 1 holds the preview, 2 the status and 3 the
    // retry button.
    ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
    TextView status = (TextView) root.getChildAt(2);
    TextView retry = (TextView) root.getChildAt(3);
    shadowOf(scanner.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    // A denial while a rationale can still be shown leaves the user a button that asks again.
    scanner.onRequestPermissionsResult(0x2d0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Allow camera access to scan, or cancel to enter a setup key.", status.getText().toString());
    assertEquals("Allow camera", retry.getText().toString());
    shadowOf(scanner.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
    // With no rationale and empty grant results, asking again cannot help, so the button turns to
    // the app settings.
    scanner.onRequestPermissionsResult(0x2d0, new String[] {Manifest.permission.CAMERA}, new int[0]);
    assertEquals("Camera settings", retry.getText().toString());
    retry.performClick();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scanner).getNextStartedActivity().getAction());
    shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    TextureView preview = (TextureView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
    SurfaceTexture texture = new SurfaceTexture(false);
    preview.setSurfaceTexture(texture);
    // With permission granted and a surface ready, the scanner tries to open a camera, which this
    // environment lacks.
    scanner.onSurfaceTextureAvailable(texture, 240, 240);
    // The camera failure lands after this call returns, so the test runs the looper until the
    // retry button shows the retry text.
    waitUntil(() -> retry.getVisibility() == View.VISIBLE && "Retry camera".contentEquals(retry.getText()));
    assertEquals("No camera is available. Cancel to enter a setup key.", status.getText().toString());
  }
}
