/*
 * Robolectric tests that drive MainActivity through its buttons and check the intents it starts,
 * the permissions it requests, the login flag it keeps in the "MyPrefs" preferences and the events
 * the Answers stub writes to Logcat. launch() builds a fully set-up activity, and click() presses
 * one view and returns the intent that press started, so each check sees only what its own click
 * produced. setLoggedIn writes the flag the screens are expected to read when they are set up, so
 * it has to run before the launch it should affect. Native graphics mode lets the selfie test
 * encode and decode real JPEG pixels.
 */
package drarilio.honeybee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import honeybeecrew.cheetah_137.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity has
     * its views inflated and its listeners attached and can be clicked at once.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns null when the click started nothing. getNextStartedActivity also takes the intent
     * off the shadow's queue, so a later click is never matched against an earlier one's intent.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * commit() writes synchronously, so an activity built right after this call already sees the
     * new values.
     */
    private static void setLoggedIn(boolean logged) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", logged).putString("user", "anna").commit();
    }

    /** Gallery opens in GalleryTest, where its connection check is waited for. */
    @Test
    public void everyScreenOpens() {
        setLoggedIn(true);
        // Login is stored first so that every screen is built logged in. A screen that finishes
        // itself while being set up fails the check, with its simple name as the message.
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, Login.class, Album.class, Tellus.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void socialLinksOpenTheStudioPages() {
        MainActivity activity = launch();
        // android.net.Uri equality compares the whole string, so these checks also pin the scheme,
        // http or https, of each link.
        assertEquals(Uri.parse("http://www.youtube.com/c/acmephotos"), click(activity, R.id.button_youtube).getData());
        assertEquals(Uri.parse("https://www.facebook.com/acmephotos"), click(activity, R.id.button_facebook).getData());
        assertEquals(Uri.parse("http://instagram.com/acme_pictures"), click(activity, R.id.button_instagram).getData());
    }

    @Test
    public void shareOffersTheStoreLink() {
        // The share intent is expected to be wrapped in a chooser. The intent actually sent
        // travels inside it as EXTRA_INTENT and carries the store link as EXTRA_TEXT.
        Intent chooser = click(launch(), R.id.button_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=drarilio.honeybee", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callAsksForThePermissionAndDialsOnlyWhenGranted() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.button_phone);
        // Without the permission, the first click is expected to request it with code 9 instead of
        // dialing, and the replies below reuse that code.
        assertEquals(9, shadow.getLastRequestedPermission().requestCode);

        // The result callback is called directly, as the system would call it after its dialog. A
        // denial is expected to show a toast and start no call.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("call permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadow.getNextStartedActivity());

        // The grant also goes to the shadow application, so that any checkSelfPermission made
        // before dialing passes; the result array alone does not change what that check returns.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+10005550100"), call.getData());
        // Once the permission is held, another click is expected to dial straight away, with no
        // new request.
        assertEquals(Intent.ACTION_CALL, click(activity, R.id.button_phone).getAction());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity activity = launch();
        // Each screen is started by an explicit component, compared here by class name.
        assertEquals(Gallery.class.getName(), click(activity, R.id.button_gallery).getComponent().getClassName());
        assertEquals(Tellus.class.getName(), click(activity, R.id.button_tellus).getComponent().getClassName());
        // Without a stored login, the album button is expected to lead to Login rather than Album.
        assertEquals(Login.class.getName(), click(activity, R.id.button_album).getComponent().getClassName());

        setLoggedIn(true);
        // A fresh activity is launched so that it is set up after the flag is stored.
        assertEquals(Album.class.getName(), click(launch(), R.id.button_album).getComponent().getClassName());
    }

    @Test
    public void signOutHidesItsButtonAndClearsTheLogin() {
        setLoggedIn(true);
        MainActivity activity = launch();
        View signOut = activity.findViewById(R.id.button_signout);
        // Visible only because login was stored before launch.
        assertEquals(View.VISIBLE, signOut.getVisibility());
        signOut.performClick();
        assertEquals(View.GONE, signOut.getVisibility());
        // Sign-out is expected to clear both the static flag on MainActivity and the stored
        // preference. Reading with a default of true makes a missing key fail the check as well as
        // a key still set to true.
        assertFalse(MainActivity.isLoggedIn);
        assertFalse(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("logged", true));
        // A later launch must also keep the button hidden, so the cleared preference is what new
        // activities read.
        assertEquals(View.GONE, launch().findViewById(R.id.button_signout).getVisibility());
    }

    @Test
    public void theFirstLaunchIsCountedOnce() {
        // Both launches share this test's application and its preferences, so whatever the first
        // launch stores is seen by the second.
        launch();
        launch();
        // The Answers stub logs each event as its name, a space, then its attributes, so events
        // are counted by name prefix: one install event over two launches, and one launch-count
        // event per launch.
        long installs = ShadowLog.getLogsForTag("Answers").stream().filter(log -> log.msg.startsWith("installs ")).count();
        long launches = ShadowLog.getLogsForTag("Answers").stream().filter(log -> log.msg.startsWith("Launch Count ")).count();
        assertEquals(1, installs);
        assertEquals(2, launches);
    }

    @Test
    public void selfieWatermarksTheCaptureIntoTheHoneybeeFolder() throws Exception {
        // Registers a camera activity for ACTION_IMAGE_CAPTURE, so that a lookup for a capture
        // handler finds one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The controller is kept so the activity can be recreated later, as may happen while the
        // camera app is in front.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowApplication app = shadowOf(activity.getApplication());

        click(activity, R.id.button_selfie);
        // Storage is requested first with code 7, and the camera only after storage is granted,
        // with code 8. Each grant goes to the shadow application before its callback, so later
        // permission checks pass.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        app.grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The capture is started for a result. Its output URI is expected to come from the app's
        // file provider and to end with the name of the file the activity keeps in photoFile.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("drarilio.honeybee.provider", output.getAuthority());
        File photo = activity.photoFile;
        assertTrue(output.getPath().endsWith(photo.getName()));

        // The camera's work is done here: a 400x300 all-blue JPEG is written to the file the
        // capture was told to fill.
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered to a recreated activity, so the photo's location has to survive
        // recreation. Request code 100 with RESULT_OK is what the activity is expected to treat as
        // a finished capture.
        controller.recreate().get().onActivityResult(100, Activity.RESULT_OK, null);

        // Exactly one .jpg is expected in the honeybee folder of external storage, and the
        // temporary capture file is expected to be deleted.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "honeybee").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertFalse(photo.exists());
        Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
        assertNotNull(result);
        // A width of 200 from a 400-pixel capture means the saved image is expected to be scaled
        // to half.
        assertEquals(200, result.getWidth());
        // A pixel 60 in from the bottom-right corner is expected to lie on a reddish logo (red
        // above 200, blue below 80), while a pixel near the top-left still shows the blue photo.
        int logo = result.getPixel(result.getWidth() - 60, result.getHeight() - 60);
        int photoPixel = result.getPixel(20, 20);
        assertTrue(Color.red(logo) > 200 && Color.blue(logo) < 80);
        assertTrue(Color.blue(photoPixel) > 200 && Color.red(photoPixel) < 60);
    }
}
