/*
 * Draws the fully set-up MainActivity's decor view into an ARGB bitmap the size of the laid-out
 * window and saves it as a PNG, using native graphics so that real pixels are drawn.
 */
package drarilio.honeybee;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here: its launcher, MainActivity, under Robolectric, and writes what the screen
 * shows to target/MainActivity.png. Run: mvn -q test -Dtest=StartApp (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Width and height come from the layout done during setup(). A zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there. Quality 100 is ignored, since PNG is lossless.
        try (FileOutputStream out = new FileOutputStream("target/MainActivity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started; its screen: target/MainActivity.png");
    }
}
