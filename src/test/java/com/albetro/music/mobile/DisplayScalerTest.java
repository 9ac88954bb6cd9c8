/*
 * Checks DisplayScaler's stored scale factor and its density computation. The first test stores
 * valid values, expects an out-of-range one to throw and leave the stored value alone, and checks
 * that getScale follows later changes. The second checks the density chosen for a screen 2880 px
 * on its short side, and that computeDensityDpi returns the system density for one set of
 * arguments.
 */
package com.albetro.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayScalerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void validScaleIsStoredAndOutOfRangeRefused() {
        assertTrue(DisplayScaler.setScale(context, 1.2));
        assertEquals(1.2f, DisplayScaler.loadScale(context), 1e-6);
        // 2.0 throws instead of returning false, and the earlier 1.2 stays stored.
        assertThrows(IllegalArgumentException.class, () -> DisplayScaler.setScale(context, 2.0));
        assertEquals(1.2f, DisplayScaler.loadScale(context), 1e-6);
        // The factor in use follows each stored change, not only the first one read.
        assertEquals(1.2f, DisplayScaler.getScale(context), 1e-6);
        assertTrue(DisplayScaler.setScale(context, 1.0));
        assertEquals(1f, DisplayScaler.getScale(context), 1e-6);
    }

    @Test
    public void densityAimsAtSevenHundredTwentyDpWithinBounds() {
        Configuration configuration = new Configuration();
        int system = Resources.getSystem().getDisplayMetrics().densityDpi;
        configuration.densityDpi = system;
        // 2880 px on the short side asks for 2880 * 160 / 720 = 640 dpi, capped at 1.8 times the
        // system density.
        configuration.smallestScreenWidthDp = 2880 * 160 / system;
        configuration.screenWidthDp = configuration.smallestScreenWidthDp;
        configuration.screenHeightDp = configuration.smallestScreenWidthDp * 2;
        Configuration scaled = DisplayScaler.scaleConfiguration(context, configuration);
        // At least the system density, otherwise the lower of 1.8 times it and 640; at 320 that is
        // min(576, 640) = 576.
        int expected = Math.max(system, Math.min(Math.round(system * 1.8f), 640));
        assertEquals(expected, scaled.densityDpi);
        // Width recomputed from 2880 px at the new density: 2880 * 160 / 576 = 800 dp.
        assertEquals(Math.round(2880 * 160f / expected), scaled.smallestScreenWidthDp);
        // With these arguments the system density comes back unchanged.
        assertEquals(system, DisplayScaler.computeDensityDpi(system, 100f, 1f));
    }
}
