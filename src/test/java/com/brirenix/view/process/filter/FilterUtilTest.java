/*
 * Checks how FilterUtil.FilterAdjuster turns a 0..100 percentage into the mix of a dissolve blend,
 * recording each setMix through a subclass.
 */
package com.brirenix.view.process.filter;

import android.app.Application;

import com.brirenix.view.process.filter.exFilters.GPUImageDissolveBlendFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterUtilTest {

    private static class RecordingDissolveFilter extends GPUImageDissolveBlendFilter {
        /**
         * Holds -1 until setMix is called, so a missed call fails the asserts.
         */
        float mix = -1f;

        @Override
        public void setMix(float mix) {
            super.setMix(mix);
            this.mix = mix;
        }
    }

    /** The dissolve filter's slider value caps the mix: 100 by default, 80 gives 0.4 at 50%. */
    @Test
    public void dissolveMixIsCappedBySliderValue() {
        RecordingDissolveFilter filter = new RecordingDissolveFilter();
        new FilterUtil.FilterAdjuster(filter).adjust(50);
        assertEquals(0.5f, filter.mix, 1e-6f);

        filter.setSliderValue(80);
        new FilterUtil.FilterAdjuster(filter).adjust(50);
        assertEquals(0.4f, filter.mix, 1e-6f);
        // All three results fit percent * slider / 10000: 100 at slider 80 gives 0.8, the highest
        // mix this slider allows.
        new FilterUtil.FilterAdjuster(filter).adjust(100);
        assertEquals(0.8f, filter.mix, 1e-6f);
    }
}
