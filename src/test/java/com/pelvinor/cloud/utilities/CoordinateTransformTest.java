/*
 * Checks CoordinateTransform's datum conversions against fixed expected points and two OffsetTable
 * entries, and checks DeviceUtils' web-cache clearing and per-locale resources.
 */
package com.pelvinor.cloud.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformTest {
    /**
     * Tolerance in degrees for every coordinate comparison, roughly a tenth of a metre of
     * latitude.
     */
    private static final double EPS = 1e-6;

    @Test
    public void k7_convertsMapCoordinatesAndTxPowerOffsets() {
        // Tiananmen, the usual check point of these datums
        CoordinateTransform.GeoPoint baidu = CoordinateTransform.toBaidu(39.915, 116.404);
        assertEquals(39.92133699351022, baidu.lat, EPS);
        assertEquals(116.41036949371029, baidu.lng, EPS);
        CoordinateTransform.GeoPoint gcj = CoordinateTransform.fromBaidu(39.915, 116.404);
        assertEquals(39.90865673957631, gcj.lat, EPS);
        assertEquals(116.39762729119315, gcj.lng, EPS);
        // gpsToBaidu is checked as a composition: it must match toBaidu of the fixed point on the
        // next line, so a change in either step fails here.
        CoordinateTransform.GeoPoint fromGps = CoordinateTransform.gpsToBaidu(39.915, 116.404);
        CoordinateTransform.GeoPoint viaGcj = CoordinateTransform.toBaidu(39.91640428150164, 116.41024449916938);
        assertEquals(viaGcj.lat, fromGps.lat, EPS);
        assertEquals(viaGcj.lng, fromGps.lng, EPS);

        assertEquals(-12, OffsetTable.offsets.get(3));
        assertEquals(4, OffsetTable.offsets.get(7));
    }

    @Test
    public void k7_clearWebDataRemovesTheWebViewCacheAndLocalizedResourcesLeaveTheAppLocale() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cache = new File(app.getCacheDir(), "webviewCache");
        cache.mkdirs();
        new File(cache, "page.html").createNewFile();
        // The webviewCache directory must be gone along with the file inside it, not merely
        // emptied.
        DeviceUtils.clearWebData(app);
        assertFalse(cache.exists());

        Locale before = app.getResources().getConfiguration().locale;
        assertEquals("ja", DeviceUtils.getLocalizedResources(app, "ja").getConfiguration().locale.getLanguage());
        // getLocalizedResources must return separate Resources; the app's own configuration keeps
        // the locale it had before the call.
        assertEquals(before, app.getResources().getConfiguration().locale);
    }

    @Test
    public void gpsOutsideChinaGetsOnlyTheBaiduShift() {
        // Outside China the first step of gpsToBaidu changes nothing, so its result equals toBaidu
        // applied to the raw GPS point.
        CoordinateTransform.GeoPoint paris = CoordinateTransform.gpsToBaidu(48.8566, 2.3522);
        CoordinateTransform.GeoPoint shifted = CoordinateTransform.toBaidu(48.8566, 2.3522);
        assertEquals(shifted.lat, paris.lat, EPS);
        assertEquals(shifted.lng, paris.lng, EPS);
    }
}
