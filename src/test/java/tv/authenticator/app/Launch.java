package tv.authenticator.app;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, `mvn -B test -Dtest=Launch` (add -Dport=N for a fixed port): starts the
 * service replacement on loopback, launches MainActivity against it, waits until the app leaves
 * the loading screen, prints the screen it reached and writes it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch extends Harness {
  @Override public void startService() throws Exception { startService(Integer.getInteger("port", 0)); }

  @Test public void start() throws Exception {
    System.out.println("Service replacement listening at " + server);
    launch(null);
    for (int second = 0; app.screen == 9 && second < 12; second++) {
      idle(1000);
      await();
    }
    View decor = app.getWindow().getDecorView();
    System.out.println("Screen " + app.screen + ":");
    print(decor);
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/screen.png");
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof EditText) System.out.println("  field: " + ((EditText) view).getHint());
    else if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
    else if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
