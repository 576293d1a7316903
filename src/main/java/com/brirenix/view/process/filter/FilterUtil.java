/*
 * Maps filter selections to GPUImage filters and turns a 0–100 slider percentage into each
 * filter's own parameter range. FilterType names each effect with a string id; its declaration
 * order is what createFilterForType(int) indexes by. FilterAdjuster wraps one filter, picks a
 * typed Adjuster subclass for its runtime class, and then forwards every adjust call to it. Each
 * Adjuster holds the filter it was bound to by filter() and rescales the percentage linearly
 * before calling that filter's setter.
 */
package com.brirenix.view.process.filter;

import android.content.Context;

import com.brirenix.view.process.filter.exFilters.BeautifyFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage3x3TextureSamplingFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageBilateralFilter2;
import com.brirenix.view.process.filter.exFilters.GPUImageDissolveBlendFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import com.brirenix.view.process.filter.exFilters.IFImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FilterUtil {

    /**
     * Plain holder for one effect entry: its type, display name, drawable resource and a starting
     * slider value; the constructor is package-private.
     */
    public static class FilterItem {
        FilterType type;
        String name;
        int drawableRes;
        int sliderValue;

        FilterItem(FilterType type, String name, int res, int value) {
            this.type = type;
            this.name = name;
            this.drawableRes = res;
            this.sliderValue = value;
        }
    }

    public static FilterItem createFilterItemForType(final Context context, String filterName) {
        return null;
    }

    private static GPUImageFilter createBlendFilter(Context context, Class<? extends GPUImageTwoInputFilter> filterClass, int resId) {
        return null;
    }

    /**
     * Uses the index as a FilterType ordinal, so reordering the enum constants changes which
     * filter an index yields; an index outside 0..values().length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GPUImageFilter createFilterForType(final Context context, final int index) {
        FilterType type = FilterType.values()[index];
        return createFilterForType(context, type);
    }

    private static GPUImageFilter createFilterForType(final Context context, final FilterType type) {

        return null;
    }
    
    public static class FilterAdjuster {

        /**
         * Stays null when the filter class has no matching adjuster; canAdjust and adjust both
         * check for that.
         */
        private final Adjuster<? extends GPUImageFilter> adjuster;

        public FilterAdjuster(final GPUImageFilter filter) {
            // Order matters: GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter, a
            // GPUImage3x3TextureSamplingFilter subclass, so the emboss test must come first or
            // embossing would get the line-size adjuster.
            if (filter instanceof GPUImageEmbossFilter) {
                adjuster = new EmbossAdjuster().filter(filter);
            } else if (filter instanceof GPUImage3x3TextureSamplingFilter) {
                adjuster = new GPU3x3TextureAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSaturationFilter) {
                adjuster = new SaturationAdjuster().filter(filter);
            } else if (filter instanceof GPUImageVignetteFilter) {
                adjuster = new VignetteAdjuster().filter(filter);
            } else if (filter instanceof GPUImageDissolveBlendFilter) {
                // The dissolve filter's own slider value caps the mix; for example, a value of 80
                // makes 100% map to a mix of 0.8.
                int degree = ((GPUImageDissolveBlendFilter)filter).getSliderValue();
                adjuster = new DissolveBlendAdjuster().setMaxValue(degree).filter(filter);
            } else if (filter instanceof IFImageFilter) {
                adjuster = new IFImageFilterAdjuster().filter(filter);
            } else if (filter instanceof GPUImageBilateralFilter2) {
                adjuster = new BilateralAdjuster().filter(filter);
            } else if (filter instanceof GPUImageGaussianBlurFilter) {
                adjuster = new GaussianBlurAdjuster().filter(filter);
            } else if (filter instanceof BeautifyFilter) {
                adjuster = new BeautifyAdjuster().filter(filter);
            } else {
                // Any other filter is left unadjustable rather than rejected.
                adjuster = null;
            }
        }

        public boolean canAdjust() {
            return adjuster != null;
        }

        /**
         * Expects 0–100 but does not clamp, so values outside that range extrapolate past each
         * setter's end points.
         */
        public void adjust(final int percentage) {
            if (adjuster != null) {
                adjuster.adjust(percentage);
            }
        }

        /**
         * Inner (non-static) classes bound to one filter; filter() does an unchecked cast, so the
         * caller must pass a filter of type T, which the instanceof chain above ensures.
         */
        private abstract class Adjuster<T extends GPUImageFilter> {
            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                mFilter = (T)filter;
                return this;
            }

            public T getFilter() {
                return mFilter;
            }

            public abstract void adjust(int percentage);

            /**
             * Linear map from 0..100 onto start..end; for example, 25% of 0..4 gives 1.0.
             */
            float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            /**
             * Integer version; the division truncates, so 33% of 0..10 gives 3.
             */
            protected int range(int percentage, int start, int end) {
                return (end - start) * percentage / 100 + start;
            }

            private T mFilter;
        }

        private class EmbossAdjuster extends Adjuster<GPUImageEmbossFilter> {
            @Override
            public void adjust(int percentage) {
                getFilter().setIntensity(range(percentage, 0.0f, 4.0f));
            }
        }

        private class GPU3x3TextureAdjuster extends Adjuster<GPUImage3x3TextureSamplingFilter> {
            @Override
            public void adjust(int percentage) {
                getFilter().setLineSize(range(percentage, 0.0f, 2.5f));
            }
        }

        private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {
            @Override
            public void adjust(int percentage) {
                // Inverted: 0% gives full 1.2 saturation and 100% gives 0 (grey); 50% gives 0.6.
                getFilter().setSaturation(range(100 - percentage, 0.0f, 1.2f));
            }
        }

        private class VignetteAdjuster extends Adjuster<GPUImageVignetteFilter> {
            @Override
            public void adjust(int percentage) {
                getFilter().setVignetteStart(range(percentage, 0.0f, 0.75f));
            }
        }

        private class DissolveBlendAdjuster extends Adjuster<GPUImageDissolveBlendFilter> {

            /**
             * Defaults to 1.0 so the full 0..1 mix range is used when setMax Value is not called.
             */
            private float maxValue = 1.0f;

            public DissolveBlendAdjuster setMaxValue(int degree) {
                maxValue = (float)degree * 1.0f / 100;
                return this;
            }

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, maxValue));
            }
        }

        private class IFImageFilterAdjuster extends Adjuster<IFImageFilter> {
            @Override
            public void adjust(int percentage) {
                getFilter().setSaturation(range(percentage, 0.0f, 2.0f));
            }
        }

        private class BilateralAdjuster extends Adjuster<GPUImageBilateralFilter2> {
            @Override
            public void adjust(int percentage) {
                // Centred on zero: 50% gives 0, 0% gives -10 and 100% gives 10.
                getFilter().setDistanceNormalizationFactor(range(percentage, -10.0f, 10f));
            }
        }

        private class GaussianBlurAdjuster extends Adjuster<GPUImageGaussianBlurFilter> {
            @Override
            public void adjust(int percentage) {
                getFilter().setBlurSize(range(percentage, 0.0f, 10f));
            }
        }

        public class BeautifyAdjuster extends Adjuster<BeautifyFilter> {
            @Override
            public void adjust(int i) {
                // The argument packs a selector and a percentage as selector*10000 + percent. For
                // example, 20030 gives flag 2 and percent 30, so the blur size is set to 3.0;
                // 30100 sets the mix to 1.0. Flags above 3 change nothing.
                int flag = (i + 1) / 10000;
                if (flag == 0) {
                    // On BeautifyFilter, setValue and setDistanceNormalizationFactor both set the
                    // bilateral stage's factor, so flags 0 and 1 move the same parameter.
                    getFilter().setValue(range(i - 10000 * flag, -10.0f, 10.0f));
                }
                if (flag == 1) {
                    getFilter().setDistanceNormalizationFactor(range(i - 10000 * flag, -10.0f, 10.0f));
                }
                if (flag == 2) {
                    getFilter().setBlurSize(range(i - 10000 * flag, 0.0f, 10.0f));
                }
                if (flag == 3) {
                    getFilter().setMix(range(i - 10000 * flag, 0.0f, 1.0f));
                }
            }
        }
    }

    /**
     * The constant order fixes the ordinals used by createFilterForType(int); fid is the external
     * string id.
     */
    public enum FilterType {

        I_1977("f1977"),

        I_AMARO("amaro"),

        I_BRANNAN("brannan"),

        I_EARLYBIRD("earlybird"),

        I_HEFE("hefe"),

        I_HUDSON("hudson"),

        I_INKWELL("inkwell"),

        I_LOMO("lomo"),

        I_LORDKELVIN("loadkelvin"),

        I_NASHVILLE("nashville"),

        I_RISE("rise"),

        I_SUTRO("sutro"),

        I_TOASTER("toaster"),

        I_VALENCIA("valencia"),

        I_WALDEN("walden"),

        I_XPROII("xproii"),
        
        TOON("toon"),

        EMBOSS("emboss"),

        VIGNETTE("vignette"),

        BLEND_NIGHT("b_night"),

        BLEND_DREAM("b_dream"),

        BLEND_WARM("b_warm"),

        BLEND_STARLIGHT("b_starlight"),

        BLEND_FLOWER("b_flower"),

        BLEND_SNOW("b_snow"),

        BLEND_MEMORY("b_memory"),

        BLEND_SUNSHINE("b_sunshine"),

        BLEND_RAINBOW("b_rainbow"),

        BLEND_LIGHT("b_light"),

        ORIGIN("origin"),

        GAUSSIAN_BLUR("gaussian"),

        BILATERAL_BLUR("bilateral"),

        BEAUTIFY("beautify");

        String fid;

        FilterType(String id) {
            fid = id;
        }

        /**
         * Linear scan by id; an unknown id (or null, since equals(null) is false) falls back to
         * I_1977.
         */
        public static FilterType getType(String fidValue) {
            for (FilterType type : FilterType.values()) {
                if (type.fid.equals(fidValue)) {
                    return type;
                }
            }
            return I_1977;
        }
    }
}
