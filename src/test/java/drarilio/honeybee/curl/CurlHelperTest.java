/*
 * Checks CurlHelper's fold geometry and its shadow width, which is scaled by screen density, under
 * Robolectric.
 */
package drarilio.honeybee.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurlHelperTest {

    @Test
    public void theFoldIsThePerpendicularBisectorOfCornerAndFinger() {
        // For corner (300,400) and finger (100,300), the midpoint is (200,350), so the reflection
        // is expected to map (300,400) to (100,300) and to keep (200,350) in place.
        CurlHelper.Fold fold = CurlHelper.fold(300, 400, 100, 300);
        // The corner lands on the finger, and the midpoint between them stays on the fold.
        float[] points = {300, 400, 200, 350};
        fold.reflection().mapPoints(points);
        assertEquals(100f, points[0], 1e-3);
        assertEquals(300f, points[1], 1e-3);
        assertEquals(200f, points[2], 1e-3);
        assertEquals(350f, points[3], 1e-3);
        // When corner and finger coincide there is no bisector, and fold is expected to return
        // null.
        assertNull(CurlHelper.fold(10, 10, 10, 10));
    }

    @Test
    public void theShadowFollowsTheDisplayDensity() {
        CurlHelper.update();
        float mdpi = CurlHelper.shadowWidth;
        // Robolectric starts at mdpi (density 1), and xhdpi has density 2. update() is called
        // again before the static shadowWidth is read, so the width is expected to double.
        RuntimeEnvironment.setQualifiers("xhdpi");
        CurlHelper.update();
        assertEquals(2 * mdpi, CurlHelper.shadowWidth, 1e-4);
    }
}
