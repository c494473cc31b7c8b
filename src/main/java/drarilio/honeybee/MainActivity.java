/*
 * The app's home screen: it goes fullscreen, wires side-menu buttons that open social profiles,
 * place a call or share a store link, and wires main buttons that open the Gallery, Selfie, Album
 * and Tellus flows, logging each tap as an analytics event. Login state is read from the "logged"
 * preference into the static isLoggedIn, which chooses Album or Login and controls the sign-out
 * button. The selfie flow asks for storage (request 7), then camera (request 8), then starts a
 * capture (request 100) into a temp file whose path survives recreation. onActivityResult
 * downsamples the capture, stamps a logo on it, saves it as a public JPEG and deletes the temp
 * file.
 */
package drarilio.honeybee;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import honeybeecrew.cheetah_137.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so its value is read from one place across the app's screens; it is loaded from the
     * "logged" preference in onCreate, cleared by sign-out, and checked again in onResume to
     * re-show the sign-out button.
     */
    public static boolean isLoggedIn;
    /**
     * Zero only until the first launch logs the install event and stores 1; no code here raises it
     * further.
     */
    int installCount;
    /**
     * Temp file the camera app writes into; created by createImageFile, rebuilt from photoPath
     * after recreation, and deleted once the stamped copy is saved.
     */
    File photoFile;
    /**
     * Absolute path of photoFile, written to the saved state so the capture can still be found if
     * the activity is recreated while the camera is in front.
     */
    String photoPath;

    private ImageButton signOutButton;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting and analytics are only initialized when no debugger is attached.
        if(!Debug.isDebuggerConnected()) {
            Fabric.with( this, new Crashlytics() );
            Fabric.with( this, new Answers() );
        }

        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int uiOptions;
        // From Jelly Bean on, the system UI flag hides the status bar; older versions fall back to
        // the FLAG_FULLSCREEN window flag set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            uiOptions = View.STATUS_BAR_VISIBLE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_main);
        // Zero resources turn off the entry animation for this screen.
        overridePendingTransition(0, 0);


        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The capture's path outlives a restart of this activity while the camera app is in front.
        if (savedInstanceState != null && savedInstanceState.getString("photoPath") != null) {
            photoPath = savedInstanceState.getString("photoPath");
            photoFile = new File(photoPath);
        }
        isLoggedIn = prefs.getBoolean("logged",false);
        installCount = prefs.getInt("install",0);

        ImageButton youtube = (ImageButton)findViewById(R.id.button_youtube);
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSideMenuEvent("youtube");
                Intent youTube = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/c/acmephotos"));
                startActivity(youTube);
            }
        });

        ImageButton facebook = (ImageButton)findViewById(R.id.button_facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSideMenuEvent("facebook");
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = getFacebookUrl(MainActivity.this);
                facebookIntent.setData(Uri.parse(facebookUrl));
                startActivity(facebookIntent);
            }
        });

        ImageButton instagram = (ImageButton)findViewById(R.id.button_instagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSideMenuEvent("instagram");
                // The "_u/" form of the link is meant for the Instagram app, and setPackage keeps
                // any other handler from resolving it; if the app is not installed, the plain web
                // profile link opens instead.
                Uri uri = Uri.parse("http://instagram.com/_u/acme_pictures");
                Intent likeIG = new Intent(Intent.ACTION_VIEW, uri);
                likeIG.setPackage("com.instagram.android");
                if (getPackageManager().queryIntentActivities(likeIG, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
                    startActivity(likeIG);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/acme_pictures")));
            }
        });

        ImageButton pinterest = (ImageButton)findViewById(R.id.button_pinterest);
        pinterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logs the tap; no page is opened.
                logSideMenuEvent("pinterest");
            }
        });

        ImageButton phone = (ImageButton)findViewById(R.id.button_phone);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSideMenuEvent("phone");
                // Before Android M, permissions are granted at install, so the call is placed at
                // once; from M on, a missing permission is requested with code 9 and handled in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    dialPhone();
                else {
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        dialPhone();
                    else
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE},9);
                }
            }
        });

        ImageButton share = (ImageButton)findViewById(R.id.button_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSideMenuEvent("share");
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=drarilio.honeybee");
                startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });

        Button gallery = (Button)findViewById(R.id.button_gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Menu").putCustomAttribute("Category","Gallery"));
                Intent intent = new Intent(MainActivity.this, Gallery.class);
                startActivity(intent);
            }
        });
        Button selfie = (Button)findViewById(R.id.button_selfie);
        selfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Menu").putCustomAttribute("Category","Selfie"));
                // Before M the camera opens directly; from M on, storage is needed first (code 7),
                // and requestCameraAccess then asks for the camera (code 8), so every granted path
                // ends in openCamera.
                if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)
                    openCamera();
                else {
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        requestCameraAccess();
                    else
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                }
            }
        });
        Button album = (Button)findViewById(R.id.button_album);
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Menu").putCustomAttribute("Category","Album"));
                // The album needs a login; without one the Login screen opens instead.
                if(isLoggedIn) {
                    Intent intent = new Intent(MainActivity.this, Album.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                }
            }
        });
        Button tellus = (Button)findViewById(R.id.button_tellus);
        tellus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Menu").putCustomAttribute("Category","Tellus"));
                Intent intent = new Intent(MainActivity.this, Tellus.class);
                startActivity(intent);
            }
        });

        signOutButton = (ImageButton)findViewById(R.id.button_signout);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSideMenuEvent("signout");
                // Sign-out clears the static flag, hides the button and persists false; apply
                // writes asynchronously, so the in-memory flag is what the rest of this screen
                // reads.
                isLoggedIn = false;
                signOutButton.setVisibility(View.GONE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("logged",false);
                editor.apply();
            }
        });

        // The button starts hidden for logged-out users and onResume shows it again once the flag
        // is set.
        if(!isLoggedIn)
            signOutButton.setVisibility(View.GONE);

        // Runs only on the very first launch, because the stored value is set to 1 immediately
        // after the event is logged.
        if(installCount==0) {
            Answers.getInstance().logCustom(new CustomEvent("installs").putCustomAttribute("device", Build.BRAND + "-" + Build.MODEL));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("install",1);
            editor.apply();
        }

        Answers.getInstance().logCustom(new CustomEvent("Launch Count"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array means the request was interrupted, so it is handled the same
        // way as a denial.
        if(requestCode == 9) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                dialPhone();
            }
            else { Toast.makeText(this, "call permission denied", Toast.LENGTH_SHORT).show(); }
        }
        if(requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
            else { Toast.makeText(this, "camera permission denied", Toast.LENGTH_SHORT).show(); }
        }
        if(requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraAccess();
            }
            else { Toast.makeText(this, "storage permission denied", Toast.LENGTH_SHORT).show(); }
        }
    }

    private void dialPhone() {
        // ACTION_CALL places the call without going through the dialer, so the permission is
        // checked again here before the intent is sent.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:+10005550100"));
            startActivity(intent);
        } else {
            Toast.makeText(MainActivity.this, "Permission was denied.", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCameraAccess() {//Before API level 23(Marshmallow, no runtime permission required)
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.M)
            openCamera();
        else {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                openCamera();
            else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA},8);
            }
        }
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // With no camera app to handle the intent, nothing happens and no message is shown.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // This local variable shadows the field; createImageFile sets the field and
                // photoPath as a side effect.
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ignored) {

                }
                if (photoFile != null) {
                    // The authority must match the declared FileProvider; the resulting content
                    // URI lets the camera app write into this app's private directory.
                    Uri photoURI = FileProvider.getUriForFile(this, "drarilio.honeybee.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, 100);
                }
            }
    }

    private File createImageFile() throws IOException {

        // The name prefix is "JPEG_<timestamp>_", and createTempFile adds random digits before
        // ".jpg", so two captures in the same second get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        photoFile = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);
        photoPath = photoFile.getAbsolutePath();
        return photoFile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoPath can be null here; onCreate checks for null before restoring from it.
        outState.putString("photoPath", photoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful capture started with request code 100 is processed.
        if(requestCode==100 && resultCode==RESULT_OK) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageName = timeStamp+".jpg";
            try {
                // The stamped copy goes into a "honeybee" folder at the root of shared external
                // storage, named after the current timestamp.
                File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/honeybee/"+imageName);
                FileOutputStream out;
                // mkdirs creates the folder along with any missing parents, and nothing changes if
                // it already exists.
                if (!imageFile.exists())
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/honeybee/").mkdirs();
                out = new FileOutputStream(imageFile);
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // A sample size of 2 halves each dimension, so a 4000x3000 capture decodes at
                // 2000x1500, a quarter of the memory.
                options.inSampleSize = 2;

                Bitmap source = BitmapFactory.decodeFile(photoPath,options);
                // Decoded bitmaps are immutable by default and a Canvas needs a mutable one, so
                // the source is drawn into a fresh bitmap of the same size and config.
                Bitmap original = Bitmap.createBitmap(source.getWidth(),source.getHeight(),source.getConfig());
                Canvas canvas = new Canvas(original);
                canvas.drawBitmap(source,0,0,null);
                // The threshold applies to the downsampled height; for example a 2000x1500 bitmap
                // takes the large logo with its top-left corner at (1800, 1300), while shorter
                // images get the small logo 100 px in from the right and bottom edges.
                if(source.getHeight() < 1300) {
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.appendsmall);
                    canvas.drawBitmap(logo,source.getWidth()-100,source.getHeight()-100,null);
                }
                else {
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.append);
                    canvas.drawBitmap(logo,source.getWidth()-200,source.getHeight()-200,null);
                }
                // JPEG quality 60 trades image detail for a smaller file.
                original.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
                out.close();

                // The media scan makes the new file show up in gallery apps.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(imageFile);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);

                if(photoFile.exists())
                    photoFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the link by installed Facebook app version: at or above the version-code threshold it
     * uses the facewebmodal form wrapping the web URL, below it the page URI, and if the app is
     * missing the lookup throws and the plain web URL is returned for a browser.
     */
    private static String getFacebookUrl(Context context) {
        final String FACEBOOK_URL = "https://www.facebook.com/acmephotos";
        String facebookIDUrl = "fb://page/acmephotos";
        String facebookUrlWithNewApi = "fb://facewebmodal/f?href=" +FACEBOOK_URL;
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return facebookUrlWithNewApi;
            } else {
                return facebookIDUrl;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on return from Login, so the sign-out button appears once the flag has been
        // set there.
        if(isLoggedIn)
            signOutButton.setVisibility(View.VISIBLE);
    }

    /**
     * Every side-menu tap shares the "Side Menu" event name and is told apart by its Category
     * attribute.
     */
    private static void logSideMenuEvent(String category){
        Answers.getInstance().logCustom(new CustomEvent("Side Menu").putCustomAttribute("Category",category));
    }
}
