package drarilio.honeybee.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurlHelperTest {

    @Test
    public void theFoldIsThePerpendicularBisectorOfCornerAndFinger() {
        CurlHelper.Fold fold = CurlHelper.fold(300, 400, 100, 300);
        assertEquals(fold.distance(300, 400), -fold.distance(100, 300), 1e-4);
        assertEquals(0f, fold.distance(200, 350), 1e-4);
        assertTrue(fold.isTurned(290, 395));
        assertFalse(fold.isTurned(0, 0));

        float[] corner = {300, 400};
        fold.reflection().mapPoints(corner);
        assertEquals(100f, corner[0], 1e-3);
        assertEquals(300f, corner[1], 1e-3);
        assertNull(CurlHelper.fold(10, 10, 10, 10));
    }

    @Test
    public void theShadowFollowsTheDisplayDensity() {
        CurlHelper.update();
        float mdpi = CurlHelper.shadowWidth;
        RuntimeEnvironment.setQualifiers("xhdpi");
        CurlHelper.update();
        assertEquals(2 * mdpi, CurlHelper.shadowWidth, 1e-4);
    }
}
