/*
 * Robolectric tests of the Login screen against a local AlbumServer. They cover the side menu's
 * links and call permission, refused sign-ins, and the album download offered on a first login.
 * signIn fills both fields and taps login, then each test waits with AppTestSupport for the
 * message, dialog or started activity that follows. Some tests also check the files copied into
 * the user's private folder and the saved login state. Messages is attached in setUp right after
 * the activity is made, so no snackbar is missed.
 */
package drarilio.honeybee;

import static drarilio.honeybee.AppTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import albumserver.AlbumServer;
import drarilio.honeybee.AppTestSupport.Messages;
import honeybeecrew.cheetah_137.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The server's copy of the album, the reference the downloaded files are compared with.
     */
    private static final Path ALBUM = AlbumServer.HOME.resolve("data/albums/anna");

    private AlbumServer server;
    private Messages messages;
    private Login login;

    @Before
    public void setUp() throws Exception {
        server = AlbumServer.start(AlbumServer.HOME.resolve("data"));
        login = Robolectric.buildActivity(Login.class).setup().get();
        messages = new Messages(login);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void signIn(String user, String password) {
        ((EditText) login.findViewById(R.id.text_username)).setText(user);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.buton_login).performClick();
    }

    private File userFolder() {
        return login.getDir("anna", Context.MODE_PRIVATE);
    }

    private void awaitAlbum() {
        // peekNextStartedActivity only looks, so the wait leaves the intent in place for the
        // assertion to take.
        ShadowActivity shadow = shadowOf(login);
        await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(Album.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuOpensTheStudioPagesSharesAndCalls() {
        // getNextStartedActivity takes the started intents in order, so each check sees the intent
        // of the tap just before it.
        ShadowActivity shadow = shadowOf(login);
        login.findViewById(R.id.login_youtube).performClick();
        assertEquals(Uri.parse("http://www.youtube.com/c/acmephoto"), shadow.getNextStartedActivity().getData());
        login.findViewById(R.id.login_facebook).performClick();
        assertEquals(Uri.parse("https://www.facebook.com/acmephoto"), shadow.getNextStartedActivity().getData());
        login.findViewById(R.id.login_instagram).performClick();
        assertEquals(Uri.parse("http://instagram.com/acmephoto_official"), shadow.getNextStartedActivity().getData());
        login.findViewById(R.id.login_share).performClick();
        // The share tap starts a chooser, and the send intent travels in its EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=drarilio.honeybee", send.getStringExtra(Intent.EXTRA_TEXT));

        login.findViewById(R.id.login_phone).performClick();
        // The call tap requests a permission with request code 9; the intent it also starts is
        // taken off the queue below so the call intent comes next.
        assertEquals(9, shadow.getLastRequestedPermission().requestCode);
        shadow.getNextStartedActivity();
        // Permission results are delivered by hand, first a denial, which shows a toast.
        login.onRequestPermissionsResult(9, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission was denied.", ShadowToast.getTextOfLatestToast());
        // The permission is granted in the shadow application before the granted result arrives,
        // so any check of it passes too.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        login.onRequestPermissionsResult(9, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.parse("tel:+15555550100"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void emptyUsernameOrPasswordIsRefused() {
        // Each refusal is awaited until it has shown and gone, so the second message is not made
        // while the first still shows.
        signIn("", "honey");
        messages.await("Please enter your username");
        signIn("anna", "");
        messages.await("Please enter your password");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        signIn("anna", "wasp");
        messages.await("wrong username or password ! ! !");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theFirstLoginDownloadsTheAlbumThenOpensIt() throws Exception {
        // Cleared first so the final assertion proves that this login set it.
        MainActivity.isLoggedIn = false;
        signIn("anna", "honey");
        await(() -> login.confirmDialog != null && login.confirmDialog.isShowing());
        // The confirm dialog shows the download's size before anything is fetched.
        assertEquals("1 MB", ((TextView) login.confirmDialog.findViewById(R.id._dowload_image_size)).getText().toString());

        // Confirming starts the download; the Album activity starts after it, with progress at 100
        // percent.
        login.confirmDialog.findViewById(R.id.download_confirm).performClick();
        awaitAlbum();
        assertEquals(100f, login.progressPercent, 0.01f);
        for (String name : new String[]{"1.png", "2.png", "3.png"}) {
            // Each downloaded image must match the server's copy byte for byte.
            assertArrayEquals(Files.readAllBytes(ALBUM.resolve(name)), Files.readAllBytes(new File(userFolder(), name).toPath()));
        }
        SharedPreferences prefs = login.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals("anna", prefs.getString("user", null));
        assertTrue(prefs.getBoolean("logged", false));
        assertTrue(MainActivity.isLoggedIn);
    }

    @Test
    public void aFailedDownloadKeepsTheAlbumClosed() throws Exception {
        // A new server over a temporary copy of the data, so a file can be deleted without
        // touching the shared data folder.
        server.stop();
        Path data = Files.createTempDirectory("albumserver");
        Files.createDirectories(data.resolve("albums/anna"));
        Files.copy(AlbumServer.HOME.resolve("data/users.properties"), data.resolve("users.properties"));
        for (String name : new String[]{"1.png", "2.png", "3.png"}) {
            Files.copy(ALBUM.resolve(name), data.resolve("albums/anna").resolve(name));
        }
        server = AlbumServer.start(data);
        signIn("anna", "honey");
        await(() -> login.confirmDialog != null && login.confirmDialog.isShowing());
        // Deleted only after the confirm dialog shows, so the sign-in succeeds and only the
        // download of the album fails.
        Files.delete(data.resolve("albums/anna/2.png"));
        login.confirmDialog.findViewById(R.id.download_confirm).performClick();
        // Once the progress dialog closes, the failure toast is expected to have been shown.
        await(() -> !login.circleDialog.isShowing());
        assertEquals("Unable to download your album try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aLoginWithTheAlbumOnTheDeviceOpensItAtOnce() throws Exception {
        // With every image already in the user folder, login opens the album without a confirm
        // dialog, which stays null.
        for (String name : new String[]{"1.png", "2.png", "3.png"}) {
            Files.copy(ALBUM.resolve(name), new File(userFolder(), name).toPath());
        }
        signIn("anna", "honey");
        awaitAlbum();
        assertNull(login.confirmDialog);
    }

    @Test
    public void cancelDownloadsNothing() {
        signIn("anna", "honey");
        await(() -> login.confirmDialog != null && login.confirmDialog.isShowing());
        login.confirmDialog.findViewById(R.id.download_cancel).performClick();
        await(() -> !login.confirmDialog.isShowing());
        // getDir creates the folder, so an empty array is expected rather than null.
        assertEquals(0, userFolder().listFiles().length);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withTheServerDownTheLoginCanBeTriedAgain() {
        // Set to null so tearDown does not stop it a second time.
        server.stop();
        server = null;
        signIn("anna", "honey");
        messages.await("Check your internet connection");
        // Waiting for the login button to be enabled again shows that the login can be retried.
        await(() -> login.loginButton.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
