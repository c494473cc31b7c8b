/*
 * Signs a user in to an album server, then stores that user's album images in an app-private
 * directory named after the username before opening the Album screen. The login button checks the
 * fields and starts LoginTask, whose background step posts the credentials with OkHttp and whose
 * UI step parses the JSON reply into the index-matched lists imageUrls and imageNames. If the
 * number of files already on disk equals the reported image count, openAlbum runs at once.
 * Otherwise a confirmation dialog shows the download size, and on consent ImageDownloadTask
 * fetches each image while advancing a ring progress view. openAlbum saves the username and a
 * logged flag to shared preferences, opens Album and finishes this activity; the social, share and
 * call buttons are independent of that flow.
 */
package drarilio.honeybee;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import honeybeecrew.cheetah_137.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * Shown by LoginTask.onPreExecute while the request runs; the dismiss listener installed there
     * re-enables the login button, so every path that ends a login attempt dismisses it.
     */
    private Dialog signInDialog;
    Dialog confirmDialog;
    /**
     * Assigned only when the user confirms a download; the dismiss listeners of loadingDialog and
     * circleDialog cancel it.
     */
    AsyncTask downloadTask;
    private ProgressDialog loadingDialog;
    private Context appContext;
    Button loginButton;
    /**
     * Names of plain files already in the user's directory, refilled by loadExistingFiles on each
     * successful login and compared only by count, never by name.
     */
    private ArrayList<String> existingFiles = new ArrayList<>();
    private EditText usernameField, passwordField;
    private AsyncTask loginTask;
    /**
     * imageNames and imageUrls are parallel lists: index i in both describes the same image, so
     * they are cleared and filled together and read by the same index in downloadImages.
     */
    private final ArrayList<String> imageNames = new ArrayList<>();
    private final ArrayList<String> imageUrls = new ArrayList<>();
    private SharedPreferences prefs;
    Dialog circleDialog;
    /**
     * progressStep is 100 divided by the image count and is added once per finished image, so 8
     * images give 12.5 per image and the ring reaches 100 after the eighth.
     */
    float progressPercent = 0f,progressStep=0f;
    /**
     * Bound in LoginTask.onPostExecute when circleDialog gets its layout, which happens before
     * ImageDownloadTask can publish any progress.
     */
    private ColorfulRingProgressView progressRing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws when
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decor = getWindow().getDecorView();
        // On Jelly Bean and above the status bar is also hidden through the system UI flag; older
        // versions rely on the fullscreen window flag alone.
        decor.setSystemUiVisibility(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
        setContentView(R.layout.activity_login);

        // The decor view is both the view measured and the view padded, so the whole window
        // content shifts up when the visible frame shrinks.
        LayoutPaddingHelper paddingHelper = new LayoutPaddingHelper(this, decor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            paddingHelper.decorView.getViewTreeObserver().addOnGlobalLayoutListener(paddingHelper.layoutListener);
        }

        // openAlbum writes the "user" and "logged" entries into this same preferences file.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // Both dialogs are created once and reused across login attempts; LoginTask sets their
        // layouts and listeners again on each attempt.
        signInDialog = new Dialog(this);
        circleDialog = new Dialog(this);
        ImageButton youtubeBtn = (ImageButton) findViewById(R.id.login_youtube);
        youtubeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every side button logs a "Side Menu" event whose Category attribute names the
                // button before doing its own action.
                Answers.getInstance().logCustom(new CustomEvent("Side Menu")
                        .putCustomAttribute("Category", "youtube"));
                Intent viewIntent =new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/c/acmephoto"));
                startActivity(viewIntent);
            }
        });
        ImageButton facebookBtn = (ImageButton) findViewById(R.id.login_facebook);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Side Menu")
                        .putCustomAttribute("Category", "facebook"));
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                // getFacebookUrl returns an app deep link when the app is installed and a plain
                // web address otherwise, so this intent always has a handler to resolve to.
                String facebookUrl = getFacebookUrl(Login.this);
                facebookIntent.setData(Uri.parse(facebookUrl));
                startActivity(facebookIntent);

            }
        });

        ImageButton instaBtn = (ImageButton) findViewById(R.id.login_instagram);
        instaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Side Menu")
                        .putCustomAttribute("Category", "instagram"));
                Uri uri = Uri.parse("http://instagram.com/_u/acmephoto_official");
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                // Pinning the package makes the intent resolve only to the Instagram app; when
                // isIntentAvailable finds no such activity, the fallback web address opens in any
                // browser.
                likeIng.setPackage("com.instagram.android");
                if (isIntentAvailable(Login.this, likeIng)) {
                    startActivity(likeIng);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/acmephoto_official")));
                }
            }
        });
        ImageButton pinBtn = (ImageButton) findViewById(R.id.login_pinterest);
        pinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only logs the event and starts no activity.
                Answers.getInstance().logCustom(new CustomEvent("Side Menu")
                        .putCustomAttribute("Category", "pinterest"));
            }
        });
        ImageButton phnBtn = (ImageButton) findViewById(R.id.login_phone);
        phnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Side Menu")
                        .putCustomAttribute("Category", "phone"));
                // Below Marshmallow CALL_PHONE is granted at install time, so dialPhone runs
                // directly; above it a runtime request with code 9 is made and the answer arrives
                // in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    dialPhone();
                } else {

                    if (ActivityCompat.checkSelfPermission(Login.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        dialPhone();
                    } else {
                        ActivityCompat
                                .requestPermissions(Login.this, new String[]{Manifest.permission.CALL_PHONE}, 9);
                    }
                }
            }
        });
        ImageButton shareBtn = (ImageButton) findViewById(R.id.login_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Side Menu")
                        .putCustomAttribute("Category", "share"));
                // The chooser lets the user pick any app that accepts plain text, rather than a
                // single default handler.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=drarilio.honeybee");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });
        appContext = getApplicationContext();
        loginButton = (Button) findViewById(R.id.buton_login);
        usernameField = (EditText) findViewById(R.id.text_username);
        passwordField = (EditText) findViewById(R.id.text_password);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first so the snackbar shown below is not covered by it.
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                // Both values are trimmed, so whitespace-only input counts as empty; the username
                // is checked first so only one message shows per tap. Later steps reread the
                // fields rather than these values.
                final String username = usernameField.getText().toString().trim();
                final String password = passwordField.getText().toString().trim();
                if (username.equals("")) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.buton_login), "Please enter your username",
                            Snackbar.LENGTH_SHORT);

                    View snackbarView = snackbar.getView();
                    // snackbar_text is the support library's own text view inside the snackbar;
                    // the same styling is repeated for every snackbar in this class.
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.back));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    // Centring uses gravity before Marshmallow and text alignment from Marshmallow
                    // on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    snackbar.show();
                } else if (password.equals("")) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.buton_login), "Please enter your password",
                            Snackbar.LENGTH_SHORT);
                    View snackbarView = snackbar.getView();
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.back));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    snackbar.show();
                } else {
                    // The task is kept in a field so requestLogin and onPostExecute can cancel it.
                    loginTask = new LoginTask().execute();
                }

            }
        });


        // A horizontal progress dialog configured for downloads; dismissing it cancels
        // downloadTask unless it is already cancelled, and onBackPressed dismisses it when
        // showing.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.setTitle("Downloading Images");
        loadingDialog.setMessage("Please wait we are downloading your album");
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!downloadTask.isCancelled()) {
                    downloadTask.cancel(true);
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 9 matches the request made by the phone button; an empty grantResults array, as
        // when the request is interrupted, counts as denied.
        boolean isPermitted = requestCode == 9
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (isPermitted) {
            dialPhone();
        } else {
            Toast.makeText(this, "Permission was denied.", Toast.LENGTH_SHORT).show();
        }
    }

    private void dialPhone() {
        // The permission is checked again because dialPhone is reached from three paths;
        // ACTION_CALL places the call without the dialer and needs CALL_PHONE.
        if (ActivityCompat.checkSelfPermission(Login.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:+15555550100"));
            startActivity(callIntent);
        } else {
            Toast.makeText(this, "Permission was denied", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isIntentAvailable(Context ctx, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // startActivity needs for implicit intents; with the app absent the list is empty and the
        // result is false.
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private static String getFacebookUrl(Context ctx) {
        final String FACEBOOK_URL = "https://www.facebook.com/acmephoto";
        final String FACEBOOK_PAGE_ID = "acmephoto";
        PackageManager packageManager = ctx.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, which
            // selects the web address; otherwise the installed version code chooses between the
            // two deep link forms.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * Reachability is tested by opening a TCP connection to port 80 of a public host with a
     * five-second timeout; any IOException, including a DNS failure or timeout, gives false. It
     * blocks, so it is called only from doInBackground.
     */
    private static boolean isNetworkAvailable() {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress("google.com", 80), 5000);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Open dialogs are dismissed before finishing so their windows are not left attached to
        // the destroyed activity.
        if (signInDialog.isShowing()) {
            signInDialog.dismiss();
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        finish();
    }

    private static void logEvent(String categoryName) {
        // All sign-in events share the event name "Login"; the Category attribute tells "Login
        // Success", "Wrong Data" and "Image Success" apart.
        Answers.getInstance().logCustom(new CustomEvent("Login")
                .putCustomAttribute("Category", categoryName));
    }

    // Pads the target view at the bottom by the part of the screen hidden below the visible frame (e.g. the soft keyboard).
    public final class LayoutPaddingHelper
    {
        /**
         * decorView supplies the visible frame and the screen height; paddingTarget receives the
         * bottom padding.
         */
        final View decorView, paddingTarget;

        public LayoutPaddingHelper(final Activity activity,final View target)
        {
            this.decorView = activity.getWindow().getDecorView();
            this.paddingTarget = target;

            // The listener is registered only on KitKat and above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener =new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public final void onGlobalLayout()
            {
                // Example: with a screen height of 1920 and the keyboard open so the visible frame
                // ends at 1100, the difference is 820 and the target gets 820 of bottom padding;
                // when the keyboard closes the frame ends at 1920, the difference is 0 and the
                // padding is cleared.
                final Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                final int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels, heightDifference = screenHeight - r.bottom;

                if(heightDifference != 0)
                {
                    // setPadding runs only when the value changes, so an unchanged value requests
                    // no further layout pass; any left, top or right padding on the target is
                    // replaced by zero.
                    if(paddingTarget.getPaddingBottom() != heightDifference)
                        paddingTarget.setPadding(0, 0, 0, heightDifference);
                }
                else
                {
                    if(paddingTarget.getPaddingBottom() != 0)
                        paddingTarget.setPadding(0, 0, 0, 0);
                }
            }
        };
    }
    /**
     * Preferences are written before Album starts so it can read them; apply saves them in the
     * background. finish removes this screen so Back from the album does not return to login.
     */
    public final void openAlbum() {
        logEvent("Image Success");
        MainActivity.isLoggedIn = true;
        final Editor editor = prefs.edit();
        editor.putString("user", usernameField.getText().toString().trim());
        editor.putBoolean("logged", true);
        editor.apply();
        Intent intent = new Intent(Login.this, Album.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs only after the user confirms the download; a null result means every image was handled,
     * and a string result carries the exception message.
     */
    final class ImageDownloadTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return downloadImages();
        }

        private String downloadImages() {
            try {
                // Walks both lists by the same index, so the name at i is used for the bytes
                // fetched from the URL at i.
                for (int i = 0; i < imageUrls.size(); i++) {
                    URL url = new URL(imageUrls.get(i));
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(),
                            2048);
                    ContextWrapper cw = new ContextWrapper(
                            appContext);
                    // getDir creates the app-private directory named after the trimmed username if
                    // needed; loadExistingFiles lists this same directory, which makes the count
                    // comparison in LoginTask meaningful.
                    File directory = cw.getDir(
                            usernameField.getText().toString().trim(), Context.MODE_PRIVATE);
                    // Image names come from the server, so a name such as "../x.jpg" whose
                    // canonical path lands in the parent directory is skipped; skipped images
                    // publish no progress.
                    File mypath = new File(directory, imageNames.get(i));
                    if (!isInsideDirectory(directory, mypath)) {
                        input.close();
                        continue;
                    }
                    OutputStream output = new FileOutputStream(
                            mypath.toString());
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; an
                    // existing file with the same name is overwritten.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    // Called once per written file; onProgressUpdate then runs on the UI thread
                    // and advances the ring by one step.
                    publishProgress();
                    output.flush();
                    output.close();
                    input.close();
                }

            } catch (Exception e) {
                String error = "Exception: " + e;
                Log.e("Error: ", error);
                return error;
            }
            return null;
        }

        private boolean isInsideDirectory(File directory, File file) throws IOException {
            // The separator is appended so a sibling with the same prefix does not match: for base
            // "/d/bob/", the path "/d/bob2/a.jpg" is rejected while "/d/bob/a.jpg" passes.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            System.out.println("progress-"+progressPercent);
            // The value is printed before it is increased, so with a step of 25 the first update
            // prints 0 and sets the ring to 25.
            progressPercent+=progressStep;
            progressRing.setPercent(progressPercent);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Dismissing circleDialog fires its listener, which re-enables the login button and
            // calls cancel on this task; a task that has already finished is not affected by
            // cancel.
            circleDialog.dismiss();
            if (result == null)
                openAlbum();
            else
                Toast.makeText(Login.this, "Unable to download your album try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one login attempt: onPreExecute shows the spinner dialog, doInBackground posts the
     * form, and onPostExecute parses the reply and picks the next screen or dialog.
     */
    public final class LoginTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
            // Disabled so a second tap cannot start a concurrent request; dismissing signInDialog
            // or reaching onPostExecute enables it again.
            loginButton.setEnabled(false);
            signInDialog.setContentView(R.layout.signing_in);
            signInDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            ProgressBar progBar = (ProgressBar) signInDialog
                    .findViewById(R.id.email_progress);
            signInDialog.setCanceledOnTouchOutside(false);
            signInDialog.setCancelable(true);
            progBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.back),
                    PorterDuff.Mode.SRC_IN);
            signInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loginButton.setEnabled(true);
                }
            });
            signInDialog.show();

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the response body, an "Exception: ..." string from a failed request,
            // or null when the reachability check failed.
            String loginResult = (String) result;
            loginButton.setEnabled(true);
            try {
                JSONObject data = new JSONObject(loginResult);
                // Only the statuses "success" and "failed" are handled; success needs result.data
                // as an array of objects with src and image_name and result.total_size as an
                // integer.
                if (data.get("status").equals("success")) {
                    // Loaded before the lists are refilled so the count comparison below reflects
                    // what is on disk now.
                    loadExistingFiles();
                    JSONObject resultObj = data.getJSONObject("result");
                    JSONArray images = resultObj.getJSONArray("data");
                    int size = Integer.parseInt(resultObj.get("total_size").toString());
                    imageUrls.clear();
                    imageNames.clear();
                    // After the clears, add at index i appends, so both lists stay aligned with
                    // the JSON array order.
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject image = images.getJSONObject(i);
                        imageUrls.add(i, image.getString("src"));
                        imageNames.add(i, image.getString("image_name"));
                    }
                    logEvent("Login Success");
                    // Only counts are compared: 12 files on disk and 12 images reported open the
                    // album with no download, while 10 on disk show the confirmation with the
                    // size.
                    if (existingFiles.size() == imageNames.size()) {
                        signInDialog.dismiss();
                        loginTask.cancel(true);
                        openAlbum();
                    } else {
                        signInDialog.dismiss();
                        // A fresh confirmation dialog is built for each login, so listeners from
                        // earlier attempts are not reused.
                        confirmDialog = new Dialog(Login.this);
                        confirmDialog.setContentView(R.layout.download_confirm);
                        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                Color.TRANSPARENT));
                        ProgressBar downloadProgress = (ProgressBar) signInDialog
                                .findViewById(R.id.email_progress);
                        confirmDialog.setCanceledOnTouchOutside(false);
                        confirmDialog.setCancelable(true);
                        downloadProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.back),
                                PorterDuff.Mode.SRC_IN);
                        Button cancelDownBtn = (Button) confirmDialog.findViewById(R.id.download_cancel);
                        TextView downloadSize = (TextView) confirmDialog.findViewById(R.id._dowload_image_size);
                        // total_size is shown as given, with MB appended and no unit conversion.
                        downloadSize.setText(size+" MB");
                        cancelDownBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        });
                        Button downBtn = (Button) confirmDialog.findViewById(R.id.download_confirm);
                        downBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                circleDialog.show();
                                // The "myFile" argument is ignored, since doInBackground reads
                                // only the shared lists.
                                downloadTask = new ImageDownloadTask().execute("myFile");
                            }
                        });
                        // Computed from the freshly filled list before any download starts; 8
                        // images give a step of 12.5.
                        progressStep = 100.0f/imageUrls.size();
                        System.out.println("p1-"+progressStep);
                        // circleDialog is prepared here but shown only when the user confirms; the
                        // ring starts at 2 percent so an arc is visible before the first image
                        // completes.
                        circleDialog.setContentView(R.layout.circle);
                        circleDialog.setCanceledOnTouchOutside(false);
                        progressRing = (ColorfulRingProgressView) circleDialog.findViewById(R.id.circle);
                        progressRing.setPercent(2f);
                        circleDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                Color.TRANSPARENT));
                        circleDialog.setCancelable(true);
                        // This listener fires on a back press during the download and on the
                        // dismiss in onPostExecute; cancel(true) interrupts the background thread,
                        // and a cancelled task does not reach onPostExecute.
                        circleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loginButton.setEnabled(true);
                                downloadTask.cancel(true);
                            }
                        });
                        confirmDialog.show();
                    }

                } else if (data.get("status").equals("failed")) {
                    // A rejected login keeps the entered fields so the user can correct them.
                    logEvent("Wrong Data");
                    signInDialog.dismiss();
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.buton_login), "wrong username or password ! ! !",
                            Snackbar.LENGTH_SHORT);
                    View snackbarView = snackbar.getView();
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.back));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    snackbar.show();
                }
            } catch (JSONException je) {
                // A reply that is not JSON, such as the "Exception: ..." string from requestLogin,
                // only closes the dialog without a message.
                signInDialog.dismiss();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, so the blocking reachability check and HTTP call below
            // do not stall the UI.
            return requestLogin();
        }

        private String requestLogin() {
            String jsonData = null;
            try {
                if (!isNetworkAvailable()) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.buton_login), "Check your internet connection",
                            Snackbar.LENGTH_SHORT);
                    View snackbarView = snackbar.getView();
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.back));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    snackbar.show();
                    signInDialog.dismiss();
                    // Cancelling its own task from inside doInBackground makes AsyncTask call
                    // onCancelled instead of onPostExecute once this returns.
                    loginTask.cancel(true);
                    return null;
                }
                OkHttpClient client = new OkHttpClient();
                // FormBody sends the trimmed fields as a URL-encoded form under the keys the
                // server expects.
                FormBody formBody = new FormBody.Builder()
                        .add("user_name", usernameField.getText().toString().trim())
                        .add("password", passwordField.getText().toString().trim())
                        .build();
                final String loginUrl = "https://test.albumserver.example/api/album/login";
                Request.Builder builder = new Request.Builder()
                        .url(loginUrl).method("POST", formBody);
                Request request = builder.build();
                // execute blocks until the reply arrives, and string reads the whole body and
                // closes it; a non-success HTTP status still returns its body text here.
                jsonData = client.newCall(request)
                        .execute().body().string();
            } catch (final Exception e) {
                // The exception is reported to Crashlytics and turned into a non-JSON string,
                // which sends onPostExecute into its JSONException branch.
                Crashlytics.logException(e);
                signInDialog.dismiss();
                jsonData = "Exception: " + e;
            }
            return jsonData;
        }
    }

    /**
     * Lists the same getDir directory the downloader writes to, skipping subdirectories; the list
     * is cleared first so repeated logins do not accumulate names.
     */
    public final void loadExistingFiles() {
        String user_name = usernameField.getText().toString().trim();
        ContextWrapper cw = new ContextWrapper(Login.this);
        File dir = cw.getDir(user_name, MODE_PRIVATE);
        File[] fileList = dir.listFiles();
        existingFiles.clear();
        for (File aFileList : fileList) {
            if (!aFileList.isDirectory()) {
                existingFiles.add(aFileList.getName());
            }
        }
    }
}
