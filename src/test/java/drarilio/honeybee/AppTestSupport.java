/*
 * Helpers for the Robolectric tests that wait for the app's background work and read snackbar
 * texts. await advances the main looper in 50 ms steps of virtual time until a condition holds or
 * 20 s of real time pass. messages walks the view tree for snackbar texts, and Messages hooks the
 * content view to record every snackbar added, so a message that has already gone can still be
 * awaited.
 */
package drarilio.honeybee;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import honeybeecrew.cheetah_137.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the app's background tasks and reads the messages its snackbars show. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper, with the clock moving, until the condition holds (20 s at most). */
    static void await(BooleanSupplier condition) {
        // The limit is wall-clock time while the loop below advances Robolectric's clock, so tasks
        // delayed in virtual time still get to run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // idleFor runs the tasks that come due as the clock moves 50 ms; otherwise work posted
            // to the main thread would not run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The texts of the snackbars the activity shows now. */
    static List<String> messages(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Matching on the id finds the message view of every snackbar in the window, several if
        // they overlap.
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first over all descendants.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Records the snackbars that an activity shows from the moment it is made. */
    static final class Messages {
        private final List<String> shown = new ArrayList<>();
        private int showing;

        /**
         * Only snackbars added after this call are recorded, so it must run right after the
         * activity is made. It replaces any hierarchy listener the content view had.
         */
        Messages(Activity activity) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            // Only direct children of the content view are reported; a child
                            // counts as a snackbar when its subtree holds a snackbar_text.
                            if (child.findViewById(R.id.snackbar_text) != null) {
                                collect(child, shown);
                                // The text is recorded when the snackbar is added, so it stays in
                                // shown after removal, while showing counts the snackbars still in
                                // view.
                                showing++;
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                            if (child.findViewById(R.id.snackbar_text) != null) {
                                showing--;
                            }
                        }
                    });
        }

        /**
         * Waits until the message has been shown and has gone again. The support library holds
         * a queued snackbar only weakly, so a message made while another shows may be lost.
         */
        void await(String message) {
            // Requires both that the message appeared and that no snackbar remains, so a test's
            // next message is not made while this one shows.
            AppTestSupport.await(() -> shown.contains(message) && showing == 0);
        }
    }

    /** Waits until the activity shows the message. */
    static void awaitMessage(Activity activity, String message) {
        // Holds only while the message is on screen, unlike Messages.await, which also accepts a
        // message that has gone.
        await(() -> messages(activity).contains(message));
    }
}
