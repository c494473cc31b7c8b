/*
 * Holds the page-curl math that CurlView draws with. fold turns the lifted corner and the finger
 * into a fold line, Fold.reflection gives the matrix that maps the turned part across that line,
 * and shadowWidth sizes the shadow along it. shadowWidth is a static computed once when the class
 * loads; call update again if the display density changes.
 */
package drarilio.honeybee.curl;

import android.content.res.Resources;
import android.graphics.Matrix;

/**
 * Geometry of the page curl, shared by every CurlView: the fold for a finger position and the
 * width of the shadow the fold casts, which follows the screen's display metrics.
 */
public final class CurlHelper {

    private static final float SHADOW_DP = 16f;

    /** Width in pixels of the shadow beside the fold. */
    static float shadowWidth;

    static {
        update();
    }

    private CurlHelper() {
    }

    /** Recomputes the shared values from the current display metrics. */
    public static void update() {
        // 16 dp times the density: at density 2.0 the shadow is 32 pixels wide.
        shadowWidth = SHADOW_DP * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The fold that brings the lifted corner (cornerX, cornerY) onto the finger (fingerX,
     * fingerY): the perpendicular bisector of the two points. Null when they coincide.
     */
    static Fold fold(float cornerX, float cornerY, float fingerX, float fingerY) {
        // Every point of the fold is as far from the corner as from the finger, so the line passes
        // through their midpoint with the normalised corner-minus-finger vector as its normal. For
        // example, corner (100, 0) and finger (60, 0) give a fold at (80, 0) with normal (1, 0).
        float dx = cornerX - fingerX, dy = cornerY - fingerY;
        float length = (float) Math.hypot(dx, dy);
        // A zero length would divide by zero in the normal, so there is no fold and callers draw
        // the flat page.
        if (length == 0f) {
            return null;
        }
        return new Fold((cornerX + fingerX) / 2, (cornerY + fingerY) / 2, dx / length, dy / length);
    }

    /** A fold line through (x, y) with the unit normal (nx, ny) pointing to the lifted corner. */
    static final class Fold {
        final float x, y, nx, ny;

        Fold(float x, float y, float nx, float ny) {
            this.x = x;
            this.y = y;
            this.nx = nx;
            this.ny = ny;
        }

        /** The mirror image across the fold line: where the turned part lands. */
        Matrix reflection() {
            // Reflection across the line n·p = d, with d = x*nx + y*ny, is p' = p - 2(n·p - d)n,
            // and c is 2d, which forms the translation column. With the fold at (80, 0) and normal
            // (1, 0), c = 160, so the corner's x of 100 maps to -100 + 160 = 60, the finger.
            float c = 2 * (x * nx + y * ny);
            Matrix m = new Matrix();
            // setValues takes the 3x3 values row by row, so the last column is the translation and
            // the last row keeps the matrix affine.
            m.setValues(new float[]{
                    1 - 2 * nx * nx, -2 * nx * ny, c * nx,
                    -2 * nx * ny, 1 - 2 * ny * ny, c * ny,
                    0, 0, 1});
            return m;
        }
    }
}
