/*
 * Checks that each stored filter name resolves through ImageFilter to one exact GPUImage filter
 * class, and that FilterUtil.FilterAdjuster reports whether it can drive that filter. It then
 * checks the slider values that two blend overlays carry. Filters are built against the
 * Robolectric application context and adjusted without rendering; "origin" is the one name that
 * yields no filter.
 */
package com.brirenix.diary.bean;

import android.app.Application;
import android.content.Context;

import com.brirenix.view.process.filter.FilterUtil;
import com.brirenix.view.process.filter.exFilters.FaceBeautifyFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageDissolveBlendFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageEmbossFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageTwoInputFilter;
import com.brirenix.view.process.filter.exFilters.IF1977Filter;
import com.brirenix.view.process.filter.exFilters.IFAmaroFilter;
import com.brirenix.view.process.filter.exFilters.IFBrannanFilter;
import com.brirenix.view.process.filter.exFilters.IFEarlybirdFilter;
import com.brirenix.view.process.filter.exFilters.IFHefeFilter;
import com.brirenix.view.process.filter.exFilters.IFNashvilleFilter;
import com.brirenix.view.process.filter.exFilters.IFSutroFilter;
import com.brirenix.view.process.filter.exFilters.IFValenciaFilter;
import com.brirenix.view.process.filter.exFilters.IFWaldenFilter;
import com.brirenix.view.process.filter.exFilters.IFXprollFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageFilterTest {

    /**
     * Each stored name builds its filter and FilterUtil finds an adjuster for it (none for the
     * beauty levels); building and adjusting need no GL.
     */
    @Test
    public void namesBuildTheirFilterAndAdjuster() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row holds the name, the expected filter class and the expected canAdjust() result.
        // The five b_ overlays all build the same dissolve blend class, so the class check cannot
        // tell them apart; the slider test below separates two of them.
        Object[][] cases = {
                {"amaro", IFAmaroFilter.class, true},
                {"brannan", IFBrannanFilter.class, true},
                {"earlybird", IFEarlybirdFilter.class, true},
                {"hefe", IFHefeFilter.class, true},
                {"f1977", IF1977Filter.class, true},
                {"inkwell", GPUImageSaturationFilter.class, true},
                {"nashville", IFNashvilleFilter.class, true},
                {"sutro", IFSutroFilter.class, true},
                {"valencia", IFValenciaFilter.class, true},
                {"walden", IFWaldenFilter.class, true},
                {"xproii", IFXprollFilter.class, true},
                {"toon", GPUImageToonFilter.class, true},
                {"emboss", GPUImageEmbossFilter.class, true},
                {"vignette", GPUImageVignetteFilter.class, true},
                {"b_snow", GPUImageDissolveBlendFilter.class, true},
                {"b_warm", GPUImageDissolveBlendFilter.class, true},
                {"b_night", GPUImageDissolveBlendFilter.class, true},
                {"b_flower", GPUImageDissolveBlendFilter.class, true},
                {"b_rainbow", GPUImageDissolveBlendFilter.class, true},
                {"meiyan_1", FaceBeautifyFilter.class, false},
                {"meiyan_5", FaceBeautifyFilter.class, false},
        };
        for (Object[] c : cases) {
            String name = (String) c[0];
            GPUImageFilter filter = ImageFilter.getFilter(name).getFilter(context);
            // assertSame on Class objects demands the exact class, so a subclass of the expected
            // filter fails. The name is the failure message and says which row broke.
            assertSame(name, c[1], filter.getClass());
            FilterUtil.FilterAdjuster adjuster = new FilterUtil.FilterAdjuster(filter);
            assertEquals(name, c[2], adjuster.canAdjust());
            // Runs for every row, the beauty filters included, so adjust(50) must not throw even
            // where canAdjust() is false.
            adjuster.adjust(50);
        }
        // "origin" gives null from getFilter(context), which is why it has no row above:
        // getClass() on null would throw.
        assertNull(ImageFilter.getFilter("origin").getFilter(context));
    }

    /** Only the rainbow overlay lowers the slider value, which caps the dissolve mix. */
    @Test
    public void blendOverlaysKeepOrSetTheirSliderValue() {
        Context context = RuntimeEnvironment.getApplication();
        // The cast is to GPUImageTwoInputFilter, the type that offers getSliderValue. By the
        // proportional mix that FilterUtilTest checks (slider 80 at 100% gives 0.8), rainbow's 75
        // tops out at a mix of 0.75 while snow's 100 reaches 1.0.
        assertEquals(75, ((GPUImageTwoInputFilter) ImageFilter.getFilter("b_rainbow").getFilter(context)).getSliderValue());
        assertEquals(100, ((GPUImageTwoInputFilter) ImageFilter.getFilter("b_snow").getFilter(context)).getSliderValue());
    }
}
