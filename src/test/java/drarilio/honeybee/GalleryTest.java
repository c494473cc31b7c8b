/*
 * Robolectric tests of the Gallery screen against a local AlbumServer. They cover the thumbnail
 * grid, the fullscreen viewer and its swipes, and the messages shown when the server fails,
 * answers badly or is absent. Each test starts the activity, waits with AppTestSupport for the
 * background loading, then checks views and public fields of the activity. tearDown stops the
 * server if the test started one.
 */
package drarilio.honeybee;

import static drarilio.honeybee.AppTestSupport.await;
import static drarilio.honeybee.AppTestSupport.awaitMessage;
import static drarilio.honeybee.AppTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import albumserver.AlbumServer;
import com.sun.net.httpserver.HttpServer;
import honeybeecrew.cheetah_137.R;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private AlbumServer server;

    @After
    public void tearDown() {
        // server stays null in the tests that start no AlbumServer.
        if (server != null) {
            server.stop();
        }
    }

    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        // Down, a move halfway, then up, 20 ms apart at a fixed height of 200 px, so the view sees
        // one quick horizontal stroke.
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, actions[i], xs[i], 200, 0));
        }
    }

    @Test
    public void theGridShowsEachImageWhichOpensFullScreenAndSwipes() throws Exception {
        server = AlbumServer.start(AlbumServer.HOME.resolve("data"));
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.card_recycler_view);
        // Waits for both the adapter and its three laid-out cells, since the album loads in the
        // background.
        await(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Each cell's width is the screen width divided by 3, as ThumbnailAdapter sizes it.
        assertEquals(gallery.getResources().getDisplayMetrics().widthPixels / 3, grid.getChildAt(0).getWidth());

        // Tapping the first cell opens the fullscreen dialog; its image loads asynchronously,
        // hence the wait.
        grid.getChildAt(0).performClick();
        View full = ShadowDialog.getLatestDialog().findViewById(R.id.layout_fullscreen);
        await(() -> gallery.fullscreenImage.getDrawable() != null);

        // A right-to-left swipe moves to the next image. The third swipe, made at the last image,
        // leaves the index at 2, and a left-to-right swipe goes back to 1.
        swipe(full, 300, 20);
        assertEquals(1, gallery.currentIndex);
        swipe(full, 300, 20);
        swipe(full, 300, 20);
        assertEquals(2, gallery.currentIndex);
        swipe(full, 20, 300);
        assertEquals(1, gallery.currentIndex);
    }

    /** The message's OK closes the message and the screen. */
    private static void closeWithOk(Gallery gallery) {
        // isFinishing is checked at once; the wait then makes sure the snackbar is gone as well.
        gallery.findViewById(R.id.snackbar_action).performClick();
        assertTrue(gallery.isFinishing());
        await(() -> messages(gallery).isEmpty());
    }

    @Test
    public void aFailedAnswerShowsAMessageWhoseOkClosesTheScreen() throws Exception {
        // Serving an empty temporary directory makes the gallery's request fail.
        server = AlbumServer.start(Files.createTempDirectory("no-gallery"));
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        awaitMessage(gallery, "Something went wrong ! ! !");
        closeWithOk(gallery);
    }

    @Test
    public void aMalformedAnswerClosesTheLoadingDialog() throws Exception {
        // A bare HttpServer on the loopback address answers every path with status 502 and no body
        // (length -1).
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        broken.start();
        try {
            Robolectric.buildActivity(Gallery.class).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The loading dialog is the latest one right after setup, and the test requires only
            // that it closes.
            await(() -> !loading.isShowing());
        } finally {
            // stop(0) shuts down at once; running it in finally frees the port even when the wait
            // fails.
            broken.stop(0);
        }
    }

    @Test
    public void withTheServerDownItAsksForAConnection() {
        // No server is started, so the request cannot connect.
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        awaitMessage(gallery, "Check your internet connection");
        closeWithOk(gallery);
    }
}
