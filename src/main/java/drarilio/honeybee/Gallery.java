/*
 * Fetches a JSON list of gallery images from a remote API, shows their thumbnails in a
 * three-column grid and opens a full-screen, swipeable viewer when one is tapped. onCreate builds
 * the adapter over three parallel lists and starts ImageListLoader. The loader shows a loading
 * dialog, checks connectivity and downloads the list off the UI thread, then fills the lists on
 * the UI thread and attaches the adapter. A tap sets currentIndex, which SwipeListener then moves
 * within the list bounds, each time loading the thumbnail first and the full image over it.
 */
package drarilio.honeybee;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.internal.SnackbarContentLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import honeybeecrew.cheetah_137.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery extends AppCompatActivity {

    /**
     * Position of the image in the full-screen dialog; set on tap and changed by SwipeListener.
     */
    int currentIndex = 0;
    /**
     * Image view of the most recently opened dialog; swipes load into this view.
     */
    ImageView fullscreenImage;
    private Dialog loadingDialog;
    private RecyclerView recyclerView;
    private ThumbnailAdapter adapter;
    /**
     * The three lists are parallel: index i in each refers to the same image, in the order the
     * server returned them.
     */
    final ArrayList<String> imageNames = new ArrayList<>();
    final ArrayList<String> imageSrcs = new ArrayList<>();
    final ArrayList<String> thumbSrcs = new ArrayList<>();
    private AsyncTask loadTask;

    private int screenWidth;
    private int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int uiOptions; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN; } else {uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;}
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_gallery);
        overridePendingTransition(0, 0);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        loadingDialog =  new Dialog(this);
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        // Grid of three thumbnails per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created here but set on the RecyclerView only in onPostExecute after the
        // lists are filled, so the grid stays empty until the load succeeds.
        adapter = new ThumbnailAdapter(
                getApplicationContext(),
                imageSrcs, thumbSrcs,
                screenWidth, screenHeight,
                new ThumbnailAdapter.ThumbnailClickObserver() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void onImageSelected(final int position) {
                        currentIndex = position;
                        // Flings on the full-screen layout go through this detector to
                        // SwipeListener.
                        final GestureDetector gestureDetector = new GestureDetector(new SwipeListener());
                        final Dialog fullscreenDialog = new Dialog(Gallery.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        fullscreenDialog.setContentView(R.layout.image_fullscreen);
                        fullscreenImage = (ImageView) fullscreenDialog.findViewById(R.id.image_full);
                        // Show the thumbnail first, then load the full image over it
                        Picasso.with(Gallery.this).load(thumbSrcs.get(position)).into(fullscreenImage, new Callback.EmptyCallback() {
                            @Override
                            public void onSuccess() {
                                // Runs only once the thumbnail has loaded, and uses the shown
                                // thumbnail as placeholder so the view is not blank while the full
                                // image downloads.
                                Picasso.with(Gallery.this).load(imageSrcs.get(position)).placeholder(fullscreenImage.getDrawable()).into(fullscreenImage, null);
                            }
                        });
                        RelativeLayout fullscreenLayout = (RelativeLayout) fullscreenDialog.findViewById(R.id.layout_fullscreen);
                        fullscreenLayout.setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                gestureDetector.onTouchEvent(event);
                                // Returning true consumes every event, including the initial down,
                                // so the later move and up events keep arriving and the detector
                                // can recognise a fling.
                                return true;
                            }
                        });

                        fullscreenDialog.show();
                        Answers.getInstance().logCustom(new CustomEvent("Image Select")
                                .putCustomAttribute("image path", imageNames.get(position)));
                    }
                });

        // The task is kept so fetchImageList can cancel it when offline.
        loadTask = new ImageListLoader().execute();

    }

    // Checks connectivity by opening a socket to a well-known host
    private static boolean isOnline() {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress("google.com", 80);

            // Waits at most 5000 ms; any IOException, including a timeout, counts as offline.
            sock.connect(sockaddr, 5000);
            sock.close();

            return true;
        } catch (IOException e) { return false; }
    }

    final class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            Answers.getInstance().logCustom(new CustomEvent("Gallery Swipe"));
            // A fling counts as a left swipe when the finger moves more than 100 px left at over
            // 180 px/s, e.g. x from 500 to 350 at -900 px/s gives 150 and moves to the next image.
            if(event1.getX() - event2.getX() > 100 && Math.abs(velocityX) > 180) {
                // At the last image a left swipe does nothing; the check at 0 below does the same
                // for the first.
                if(currentIndex < thumbSrcs.size() -1) {
                    currentIndex = currentIndex + 1;
                    Picasso.with(Gallery.this).load(thumbSrcs.get(currentIndex)).into(fullscreenImage, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            Picasso.with(Gallery.this).load(imageSrcs.get(currentIndex)).placeholder(fullscreenImage.getDrawable()).into(fullscreenImage, null);
                        }
                    });
                }
                // Every branch returns false.
                return false;
            }
            else if(event2.getX() - event1.getX() > 100 && Math.abs(velocityX) > 180) {
                if(currentIndex > 0) {
                    currentIndex = currentIndex - 1;
                    Picasso.with(Gallery.this).load(thumbSrcs.get(currentIndex)).into(fullscreenImage, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            Picasso.with(Gallery.this).load(imageSrcs.get(currentIndex)).placeholder(fullscreenImage.getDrawable()).into(fullscreenImage, null);
                        }
                    });
                }
                return false;
            }
            else
                return false;
        }
    }

    public final class ImageListLoader extends AsyncTask<Void, Void, String> {

        @Override
        protected final void onPreExecute() {
            // The dialog has a transparent background and a tinted spinner; back can cancel it, an
            // outside touch cannot.
            loadingDialog.setContentView(R.layout.loading_images);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ProgressBar progressBar = (ProgressBar) loadingDialog.findViewById(R.id.email_progress);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(true);
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.back), PorterDuff.Mode.SRC_IN);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            loadingDialog.show();
        }

        @Override
        protected final String doInBackground(Void... params) {
            // Runs on a background thread; the result goes to onPostExecute unless the task was
            // cancelled.
            return fetchImageList();
        }

        @Override
        protected final void onPostExecute(String response) {
            try {
                // An "Exception: ..." string from fetchImageList is not valid JSON, so it lands in
                // the catch, which logs it and closes the loading dialog.
                JSONObject responseJson = new JSONObject(response);
                // Only "success" and "failed" are handled; any other status value changes nothing
                // on screen.
                if (responseJson.get("status").equals("success")) {
                    JSONArray jArray = responseJson.getJSONArray("result");
                    for (int i = 0; i < jArray.length() ; i++) {
                        JSONObject oneObject = jArray.getJSONObject(i);
                        // Pulling items from the array
                        imageSrcs.add(i, oneObject.getString("src"));
                        thumbSrcs.add(i, oneObject.getString("thumb"));
                        imageNames.add(i, oneObject.getString("image_name"));
                    }

                    loadingDialog.dismiss();
                    recyclerView.setAdapter(adapter);

                } else if (responseJson.get("status").equals("failed")) {

                    // The snackbar stays until its OK button is pressed, which dismisses it and
                    // finishes the activity.
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.card_recycler_view), "Something went wrong ! ! !", Snackbar.LENGTH_INDEFINITE);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.back));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    int color = getResources().getColor(R.color.back);
                    // The action button is reached as the action view of the first child of the
                    // snackbar layout.
                    TextView actionButton = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
                    actionButton.setTextColor(color);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    else textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            finish();
                        }
                    };
                    TextView tv = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
                    // "OK" is never empty, so the else branch always runs and the button is shown
                    // with the finishing listener.
                    if(TextUtils.isEmpty("OK")){
                        tv.setVisibility(View.GONE);
                        tv.setOnClickListener(null);
                    }else {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("OK");
                        tv.setOnClickListener(listener);
                    }
                    snackbar.show();

                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                loadingDialog.dismiss();
            }
        }

        private String fetchImageList() {
            try {
                // Offline: shows the same kind of OK-to-finish snackbar, closes the loading dialog
                // and cancels this task, so onCancelled runs instead of onPostExecute and the null
                // result goes unused.
                if (!isOnline()) {

                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.card_recycler_view), "Check your internet connection", Snackbar.LENGTH_INDEFINITE);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.back));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    int color = getResources().getColor(R.color.back);
                    TextView actionButton = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
                    actionButton.setTextColor(color);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    else textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            finish();
                        }
                    };
                    TextView tv = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
                    if(TextUtils.isEmpty("OK")){
                        tv.setVisibility(View.GONE);
                        tv.setOnClickListener(null);
                    }else {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("OK");
                        tv.setOnClickListener(listener);
                    }
                    snackbar.show();
                    loadingDialog.dismiss();
                    loadTask.cancel(true);
                    return null;
                }
                // A blocking GET on this background thread; the whole body is returned as text for
                // onPostExecute to parse.
                return new OkHttpClient().newCall(
                        new Request.Builder().url("http://api.example/api/album/get_image_from_gallery").method("GET", null)
                        .build()).execute().body().string();
            } catch (Exception e) {
                Crashlytics.logException(e);
                // Any failure is logged and returned as text that is not JSON, so onPostExecute
                // ends in its JSONException branch.
                return "Exception: " + e;
            }
        }
    }
}
