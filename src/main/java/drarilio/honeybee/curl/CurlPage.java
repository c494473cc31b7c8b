/*
 * One page slot of a CurlView: the view lays out rect and calls draw with whichever bitmap belongs
 * there, and the flipped flag mirrors that bitmap left to right within rect.
 */
package drarilio.honeybee.curl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** A page position of the CurlView: its rectangle and whether it is drawn mirrored. */
public class CurlPage {

    final RectF rect = new RectF();
    boolean flipped;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled into rect.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** A flipped page is drawn mirrored left to right, as the back of a page turned over. */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    void draw(Canvas canvas, Bitmap bitmap) {
        // Renderer.page returns null for indices outside the book or before layout, so such slots
        // are left empty.
        if (bitmap == null) {
            return;
        }
        // save and restore keep the mirroring scale from affecting later drawing on the same
        // canvas.
        canvas.save();
        if (flipped) {
            canvas.scale(-1, 1, rect.centerX(), rect.centerY());
        }
        canvas.drawBitmap(bitmap, null, rect, paint);
        canvas.restore();
    }
}
