package tv.authenticator.app;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
  @Test public void startupShowsLogoAndLoading() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(9, activity.screen);
    LinearLayout root = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ImageView logo = (ImageView) root.getChildAt(0);
    assertTrue(logo.getDrawable() instanceof BitmapDrawable);
    assertEquals(96, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    assertEquals("Loading", ((TextView) root.getChildAt(1)).getText().toString());
  }
}
