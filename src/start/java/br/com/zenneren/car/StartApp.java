/*
 * Runs the app once under Robolectric in a 1280x720 landscape configuration. It waits past the
 * splash and the update step, prints the visible texts and saves a PNG of the whole window.
 */
package br.com.zenneren.car;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: launches MainActivity under Robolectric as Android would, on a
 * 1280x720 landscape car screen against the stand-in backend, prints the texts of the screen it
 * reaches and writes its picture to target/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
  @Test public void start() throws Exception {
    AppRun run = AppRun.launch();
    // The extra 700 ms of looper time lets the work started after the update result reach the
    // screen before it is read.
    run.advance(700);
    System.out.println("== Vitrine Car: " + run.texts());
    View screen = run.activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The start.output system property, when set, chooses where the picture is written.
    String path = System.getProperty("start.output", "target/start.png");
    try (FileOutputStream out = new FileOutputStream(path)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("== Picture: " + path);
  }
}
