/*
 * Draws MainActivity as it looks after start-up on a 360 by 640 dp xhdpi screen, using native
 * graphics, and writes the picture to target/screen.png. The shorts feed database is served at its
 * fixed URL first, so the feed loads through the local server. The test waits for the app's first
 * request and then runs the main looper for five more seconds, so that loading and animations can
 * finish before the window is drawn.
 */
package tagalog.moviex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host and saves a picture of its screen to target/screen.png:
 * mvn test -Dtest=StartApp. The feed's videos are served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Served.reset();
        Served.serve("https://db-host.example/shortvid-v2.db", FeedTest.shorts());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Served records each request it handles, so a non-empty list only shows that loading has
        // begun, not that it has finished.
        Served.await(() -> Served.requests.size() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        View screen = activity.getWindow().getDecorView();
        // At xhdpi (2x), the configured 360 by 640 dp screen gives a 720 by 1280 px bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws if "target" does not exist under the working directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
