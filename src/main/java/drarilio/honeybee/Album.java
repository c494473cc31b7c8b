/*
 * Shows the images kept in a per-user private directory as the pages of a page-curl view. onCreate
 * reads the user name from shared preferences and collects the absolute paths of the regular files
 * in that directory into imagePaths. It then gives CurlView a PageProvider, which turns each path
 * into a page bitmap when the view asks for it, and a SizeChangedListener, which redoes the layout
 * after a resize. The current page index survives configuration changes by going out through
 * onRetainNonConfigurationInstance and coming back through getLastNonConfigurationInstance.
 */
package drarilio.honeybee;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import honeybeecrew.cheetah_137.R;

import java.io.File;
import java.util.Arrays;

import drarilio.honeybee.curl.CurlHelper;
import drarilio.honeybee.curl.CurlView;

public class Album extends Activity {

    private CurlView curlView;
    private String userName;
    private String[] imagePaths;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_FULLSCREEN exists only from JELLY_BEAN on, so older versions get the
        // plain visible flag.
        int uiOptions; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN; } else {uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;}
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setContentView(R.layout.album);
        overridePendingTransition(0, 0);

        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        userName = prefs.getString("user", null);
        // With no stored user name the logged flag is reset to false and the activity is finished.
        if (userName == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("logged", false);
            edit.apply();
            finish();
        }

        int index = 0;
        // After a rotation the Integer returned by onRetainNonConfigurationInstance restores the
        // page; a fresh start opens page 0.
        if (getLastNonConfigurationInstance() != null) { index = (Integer) getLastNonConfigurationInstance(); }

        // Images of the album are stored in a private directory named after the user
        ContextWrapper cw = new ContextWrapper(this);
        File[] files = cw.getDir(userName, MODE_PRIVATE).listFiles();
        // The array is sized for every entry but only non-directories are stored, and copyOf trims
        // it to the count, e.g. 5 entries with 1 subdirectory leave 4 paths.
        imagePaths = new String[files.length];
        int imageIndex = 0;
        for (File file : files) {
            if (!file.isDirectory()) {
                imagePaths[imageIndex] = file.getAbsolutePath();
                imageIndex++;
            }
        }
        imagePaths = Arrays.copyOf(imagePaths, imageIndex);

        curlView = (CurlView) findViewById(R.id.curl);
        curlView.setBitmapProvider(new PageProvider());
        curlView.setSizeChangedObserver(new SizeChangedListener());
        curlView.setCurrentIndex(index);
        curlView.setBackgroundColor(0xFF202830);

        curlView.curlEnabled = true;

        curlView.backPageEnabled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        curlView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        curlView.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() { return curlView.getCurrentIndex(); }

    /**
     * Bitmap provider.
     */
    private class PageProvider implements CurlView.BitmapProvider {

        @Override
        public int getPageCount() {
            return imagePaths.length;
        }

        @Override
        public Bitmap renderPage(int width, int height, int index) {
            // The page is filled white first so any area the image does not cover stays white.
            Answers.getInstance().logCustom(new CustomEvent("Album Swipe")
                    .putCustomAttribute("index", index));
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFFFFFF);
            Canvas c = new Canvas(b);

            Drawable d = Drawable.createFromPath(imagePaths[index]);

            int margin = 0;
            int border = 0;

            Rect r = new Rect(margin, margin, width - margin, height - margin);

            // Scale the image to fit the page while keeping its aspect ratio
            int imageWidth = r.width() - (border * 2);
            // Worked example on a 1080x1920 page: an 800x600 image gives width 1080 and height
            // 1080*600/800=810, which fits, so it is centred with top offset (1920-810)/2=555; a
            // 600x1200 image would need height 2160, so height is clamped to 1920 and width
            // becomes 1920*600/1200=960, centred with left offset 60.
            int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            if (imageHeight > r.height() - (border * 2)) {
                imageHeight = r.height() - (border * 2);
                imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
            }

            r.left += ((r.width() - imageWidth) / 2) - border;
            r.right = r.left + imageWidth + border + border;
            r.top += ((r.height() - imageHeight) / 2) - border;
            r.bottom = r.top + imageHeight + border + border;

            // Margin and border are both 0 here, so the grey rectangle has exactly the image
            // bounds and is covered by the image.
            Paint p = new Paint();
            p.setColor(0xFFC0C0C0);
            c.drawRect(r, p);
            r.left += border;
            r.right -= border;
            r.top += border;
            r.bottom -= border;

            d.setBounds(r);
            d.draw(c);

            return b;
        }

    }

    /**
     * CurlView size changed observer.
     */
    private class SizeChangedListener implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged() {
            // Sets view mode 1, marks the left page as flipped, then re-lays out and refreshes the
            // renderer so the pages are redrawn for the new size.
            curlView.viewMode = 1;
            CurlHelper.update();
            curlView.leftPage.setFlipped(true);
            curlView.renderer.updateLayout();
            curlView.renderer.refresh();
        }

    }
}
