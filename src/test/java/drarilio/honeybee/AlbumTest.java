/*
 * Robolectric tests of the Album screen's CurlView. setUp marks a user as logged in through the
 * shared preferences, copies three album images into that user's private folder, records each
 * image's top-left pixel as its page colour, and starts the activity. The tests then drive touches
 * through drag and check the current index and the colour at points of the drawn view.
 */
package drarilio.honeybee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import albumserver.AlbumServer;
import drarilio.honeybee.curl.CurlView;
import honeybeecrew.cheetah_137.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas and Bitmap really render, which the pixel checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    private final int[] pageColors = new int[3];
    private ActivityController<Album> controller;
    private CurlView curl;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before the activity reads them.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("user", "anna").putBoolean("logged", true).commit();
        File folder = app.getDir("anna", Context.MODE_PRIVATE);
        for (String name : new String[]{"1.png", "2.png", "3.png"}) {
            Files.copy(AlbumServer.HOME.resolve("data/albums/anna").resolve(name), new File(folder, name).toPath());
        }
        // The empty thumbs folder is skipped by the files-only listing below.
        new File(folder, "thumbs").mkdir();
        // Each page's colour is its pixel at (0, 0); the checks compare it with the view's centre,
        // so each image is taken to be one colour throughout.
        File[] pages = folder.listFiles(File::isFile);
        for (int i = 0; i < pages.length; i++) {
            pageColors[i] = BitmapFactory.decodeFile(pages[i].getPath()).getPixel(0, 0);
        }
        // setup takes the activity through create, start, resume and visible, so the CurlView is
        // laid out and has a size when this returns.
        controller = Robolectric.buildActivity(Album.class).setup();
        curl = controller.get().findViewById(R.id.curl);
    }

    private Bitmap screen() {
        // Draws the whole view into an offscreen bitmap of its size, afresh on every call, so the
        // result shows the latest state.
        Bitmap bitmap = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
        curl.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int pixel(float x, float y) {
        // Fractions map to pixels by truncation: 0.5 on a 480-pixel width is column 240.
        return screen().getPixel((int) (x * curl.getWidth()), (int) (y * curl.getHeight()));
    }

    /** Touches down and moves the finger, as fractions of the view's size; lets go when release. */
    private void drag(float fromX, float toX, boolean release) {
        long start = SystemClock.uptimeMillis();
        float w = curl.getWidth(), h = curl.getHeight();
        // Every event sits at 99% of the height, so ACTION_DOWN lands in the lower half and the
        // curl lifts the bottom right corner.
        curl.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX * w, 0.99f * h, 0));
        // One move straight to the end point; without ACTION_UP the curl stays in progress so it
        // can be drawn and checked.
        curl.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, toX * w, 0.99f * h, 0));
        if (release) {
            curl.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX * w, 0.99f * h, 0));
        }
    }

    @Test
    public void itOpensOnTheFirstImage() {
        assertEquals(0, curl.getCurrentIndex());
        assertEquals(pageColors[0], pixel(0.5f, 0.5f));
    }

    @Test
    public void dragsTurnThePagesBothWays() {
        // Right half to left half: page 0 curls and, let go left of the middle, index 1 becomes
        // current.
        drag(0.9f, 0.1f, true);
        assertEquals(1, curl.getCurrentIndex());
        assertEquals(pageColors[1], pixel(0.5f, 0.5f));
        // Left half to right half: page 0 is curled back and let go right of the middle, so index
        // 0 returns.
        drag(0.1f, 0.9f, true);
        assertEquals(0, curl.getCurrentIndex());
        assertEquals(pageColors[0], pixel(0.5f, 0.5f));
    }

    @Test
    public void noTurnBeforeTheFirstOrPastTheLastPage() {
        // At index 0 a left-half touch would curl page -1, so CurlView refuses it.
        drag(0.1f, 0.9f, true);
        assertEquals(0, curl.getCurrentIndex());
        drag(0.9f, 0.1f, true);
        // Three forward drags from index 0 reach 2; the third is refused because no page follows
        // the last.
        drag(0.9f, 0.1f, true);
        drag(0.9f, 0.1f, true);
        assertEquals(2, curl.getCurrentIndex());
        assertEquals(pageColors[2], pixel(0.5f, 0.5f));
    }

    @Test
    public void theIndexSurvivesAConfigurationChange() {
        drag(0.9f, 0.1f, true);
        // recreate destroys and rebuilds the activity, and the new CurlView must come back at
        // index 1.
        controller.recreate();
        CurlView recreated = controller.get().findViewById(R.id.curl);
        assertEquals(1, recreated.getCurrentIndex());
    }

    @Test
    public void theCurlFollowsTheFingerAndFallsBackRightOfTheMiddle() {
        // Down at 95% of the width and held at 30%. The corner is at the right edge, so the fold
        // lies near 65%, and the points at 15%, 45% and 90% fall on the flat part, the flap
        // (65%..100% mirrored onto 30%..65%) and the uncovered next page.
        drag(0.95f, 0.3f, false);
        // Left of the finger the page still lies flat, the turned part shows its blank back (no
        // back page here) and beyond the fold the next page shows.
        assertEquals(pageColors[0], pixel(0.15f, 0.5f));
        assertEquals(Color.WHITE, pixel(0.45f, 0.5f));
        assertEquals(pageColors[1], pixel(0.9f, 0.5f));
        // The flag takes effect at the next draw, which pixel performs.
        curl.backPageEnabled = true;
        assertEquals(pageColors[0], pixel(0.45f, 0.5f));

        // A new gesture let go at 60%, right of the middle, so the curl falls back and page 0
        // shows whole again.
        drag(0.95f, 0.6f, true);
        assertEquals(0, curl.getCurrentIndex());
        assertEquals(pageColors[0], pixel(0.9f, 0.5f));
    }

    @Test
    public void withTheCurlDisabledTouchesTurnNothing() {
        // With curlEnabled off, ACTION_DOWN is declined and no curl starts.
        curl.curlEnabled = false;
        drag(0.9f, 0.1f, true);
        assertEquals(0, curl.getCurrentIndex());
    }
}
