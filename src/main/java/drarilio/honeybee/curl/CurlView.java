/*
 * Draws and turns the pages of a book-like view. On ACTION_DOWN the touch handling picks the page
 * to curl and pins the lifted corner, it follows the finger through the moves, and on release it
 * sets the new current index. onDraw turns the corner and finger into a CurlHelper.Fold and draws,
 * in layers, the next page, the part still flat, a shadow and the mirrored back. The inner
 * Renderer owns the page rectangles and a cache of bitmaps from the BitmapProvider, rendered at
 * the right page's size on first use. A size change, a new provider or onResume empties that cache
 * so pages render again, and onPause recycles the cached bitmaps.
 */
package drarilio.honeybee.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pages of a BitmapProvider as a book: page getCurrentIndex() fills the view (viewMode
 * 1), or the right half with the previous page on the left (viewMode 2). A drag from the right half
 * curls the current page over towards the previous; one from the left half brings the previous page
 * back. Letting go left of the middle turns the page, else it falls back.
 */
public class CurlView extends View {

    public interface BitmapProvider {
        int getPageCount();

        Bitmap renderPage(int width, int height, int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged();
    }

    /**
     * When false, onTouchEvent declines every event, so no curl starts and the index stays put.
     */
    public boolean curlEnabled = true;
    /** When set, the part turned over shows the page's image mirrored, else a blank page. */
    public boolean backPageEnabled = true;
    /**
     * Only the value 2 splits the view into halves; any other value lays out one full-width page.
     */
    public int viewMode = 1;
    /** Left of the spine; in viewMode 1 not shown, but its flag orients the back of the curl. */
    public final CurlPage leftPage = new CurlPage();
    final CurlPage rightPage = new CurlPage();
    public final Renderer renderer = new Renderer();

    private BitmapProvider bitmapProvider;
    private SizeChangedObserver sizeChangedObserver;
    /**
     * Kept within 0..pageCount()-1 by setCurrentIndex, and 0 when there are no pages.
     */
    private int currentIndex;
    /** The page being curled, or -1. */
    private int curlIndex = -1;
    /**
     * The corner is fixed at ACTION_DOWN; the finger coordinates follow every later event of the
     * gesture.
     */
    private float cornerX, cornerY, fingerX, fingerY;
    private final Paint backPaint = new Paint();
    private final Paint shadowPaint = new Paint();

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(Color.WHITE);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        // Drops the bitmaps rendered by the old provider so pages come from the new one.
        renderer.refresh();
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        this.sizeChangedObserver = sizeChangedObserver;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // min first, then max: with 3 pages, 5 becomes 2 and -1 becomes 0; with no pages min gives
        // -1 and max turns it into 0.
        currentIndex = Math.max(0, Math.min(index, pageCount() - 1));
        invalidate();
    }

    /** Lets go of the rendered page bitmaps. */
    public void onPause() {
        renderer.release();
    }

    /** Renders the pages again. */
    public void onResume() {
        renderer.refresh();
    }

    private int pageCount() {
        return bitmapProvider == null ? 0 : bitmapProvider.getPageCount();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangles must be set before the observer runs and before pages render, because
        // Renderer.page sizes its bitmaps from rightPage.rect. The refresh then drops the bitmaps
        // made at the old size.
        renderer.updateLayout();
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged();
        }
        renderer.refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!curlEnabled) {
            // Returning false declines the gesture, so its later events are not delivered here.
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on the right half curls the current page forward, and one on the left
                // curls the page before it. For example, at index 1 a left-half touch curls page
                // 0; letting go right of the middle then sets index 0, and letting go left of it
                // keeps index 1.
                boolean forward = x >= getWidth() / 2f;
                curlIndex = forward ? currentIndex : currentIndex - 1;
                // Both the curled page and the page beneath it must exist. At index 0 a left touch
                // gives -1, and on the last page a right touch has no page beneath, so the gesture
                // is refused.
                if (curlIndex < 0 || curlIndex + 1 >= pageCount()) {
                    curlIndex = -1;
                    return false;
                }
                // The corner is always on the right edge of the right page: the top corner when
                // the finger went down in the upper half, else the bottom one.
                cornerX = rightPage.rect.right;
                cornerY = y < rightPage.rect.centerY() ? rightPage.rect.top : rightPage.rect.bottom;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (curlIndex >= 0) {
                    // Letting go left of the middle turns to curlIndex + 1, otherwise the view
                    // returns to curlIndex; setCurrentIndex clamps the value and redraws.
                    setCurrentIndex(x < getWidth() / 2f ? curlIndex + 1 : curlIndex);
                    curlIndex = -1;
                }
                // Returns before the finger is recorded below, so a finished gesture leaves the
                // finger coordinates as they were; curlIndex of -1 makes onDraw ignore them.
                return true;
        }
        // ACTION_DOWN also reaches this point, so the first frame of a curl already folds towards
        // the touch point.
        fingerX = x;
        fingerY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // During a curl the spread is drawn around the curled page, so in viewMode 2 the left slot
        // shows curlIndex - 1.
        int shown = curlIndex >= 0 ? curlIndex : currentIndex;
        if (viewMode == 2) {
            leftPage.draw(canvas, renderer.page(shown - 1));
        }
        // fold is null when nothing is curled or when the finger sits exactly on the corner.
        CurlHelper.Fold fold = curlIndex < 0 ? null : CurlHelper.fold(cornerX, cornerY, fingerX, fingerY);
        if (fold == null) {
            rightPage.draw(canvas, renderer.page(shown));
            return;
        }
        // The next page lies beneath, the part not turned over stays on top of it.
        rightPage.draw(canvas, renderer.page(curlIndex + 1));
        // Order matters: the next page goes first, then the curled page clipped to the side away
        // from the corner, then the shadow and the back. Drawing the curled page unclipped would
        // hide the page beneath.
        canvas.save();
        clipSide(canvas, fold, -1);
        rightPage.draw(canvas, renderer.page(curlIndex));
        canvas.restore();

        // The shadow of the turned part falls on the page beneath, along the fold.
        canvas.save();
        clipSide(canvas, fold, 1);
        canvas.clipRect(rightPage.rect);
        float w = CurlHelper.shadowWidth;
        // The gradient runs from the fold along the normal for shadowWidth pixels, fading to fully
        // transparent. CLAMP keeps that end colour beyond it, so only a band along the fold
        // darkens.
        shadowPaint.setShader(new LinearGradient(fold.x, fold.y, fold.x + fold.nx * w, fold.y + fold.ny * w,
                0x66000000, 0, Shader.TileMode.CLAMP));
        canvas.drawPaint(shadowPaint);
        canvas.restore();

        // The turned part, mirrored across the fold, shows the back of the page.
        canvas.save();
        // Because the reflection is applied before the clips, they act in reflected space. The
        // drawn area is the corner's side of the page mirrored across the fold, which is where the
        // turned flap lands.
        canvas.concat(fold.reflection());
        clipSide(canvas, fold, 1);
        canvas.clipRect(rightPage.rect);
        // The white fill under the bitmap gives the blank back when backPageEnabled is off.
        canvas.drawRect(rightPage.rect, backPaint);
        if (backPageEnabled) {
            // The reflection already mirrors what follows; leftPage.flipped decides whether one
            // more left-to-right flip is applied on top of it.
            if (!leftPage.flipped) {
                canvas.scale(-1, 1, rightPage.rect.centerX(), rightPage.rect.centerY());
            }
            canvas.drawBitmap(renderer.page(curlIndex), null, rightPage.rect, null);
        }
        canvas.restore();
    }

    /** Clips to the side of the fold towards the lifted corner (side 1) or away from it (-1). */
    private void clipSide(Canvas canvas, CurlHelper.Fold fold, int side) {
        // far is several times the view's size, so the half-plane rectangle built from it covers
        // the whole view on its side wherever the fold lies.
        float far = 4f * (getWidth() + getHeight());
        // (tx, ty) runs along the fold line and (nx, ny) away from it, so the four points make a
        // huge rectangle with one edge on the fold. side -1 flips the normal to select the other
        // half.
        float nx = fold.nx * side, ny = fold.ny * side, tx = -ny * far, ty = nx * far;
        Path path = new Path();
        path.moveTo(fold.x + tx, fold.y + ty);
        path.lineTo(fold.x - tx, fold.y - ty);
        path.lineTo(fold.x - tx + nx * far, fold.y - ty + ny * far);
        path.lineTo(fold.x + tx + nx * far, fold.y + ty + ny * far);
        path.close();
        canvas.clipPath(path);
    }

    /** Lays out the page rectangles and renders the pages the view shows, on demand. */
    public class Renderer {

        /**
         * Keyed by page index; holds only the pages drawn since the last release.
         */
        private final SparseArray<Bitmap> pages = new SparseArray<>();

        /** Places the pages from the view's size and viewMode. */
        public void updateLayout() {
            int w = getWidth(), h = getHeight();
            if (viewMode == 2) {
                leftPage.rect.set(0, 0, w / 2f, h);
                rightPage.rect.set(w / 2f, 0, w, h);
            } else {
                // In viewMode 1 leftPage gets zero width, so its draws land nowhere while its
                // flipped flag still matters.
                leftPage.rect.set(0, 0, 0, h);
                rightPage.rect.set(0, 0, w, h);
            }
        }

        /** Has the provider render the pages again, and redraws. */
        public void refresh() {
            release();
            invalidate();
        }

        void release() {
            for (int i = 0; i < pages.size(); i++) {
                // Recycled bitmaps cannot be drawn again, so the array is cleared at once to keep
                // page() from handing them out.
                pages.valueAt(i).recycle();
            }
            pages.clear();
        }

        Bitmap page(int index) {
            // Sized from rightPage.rect, so before the first layout the width and height are 0 and
            // null comes back without asking the provider.
            int w = (int) rightPage.rect.width(), h = (int) rightPage.rect.height();
            if (index < 0 || index >= pageCount() || w <= 0 || h <= 0) {
                return null;
            }
            Bitmap bitmap = pages.get(index);
            if (bitmap == null) {
                // Rendered once per index and cached until release. The provider is consulted only
                // after pageCount() admits the index, and pageCount() is 0 when there is no
                // provider.
                bitmap = bitmapProvider.renderPage(w, h, index);
                pages.put(index, bitmap);
            }
            return bitmap;
        }
    }
}
