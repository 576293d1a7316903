package com.brirenix.view.process.filter.exFilters;

import jp.co.cyberagent.android.gpuimage.GPUImage3x3ConvolutionFilter;

/**
 * Transforms the image into an embossed image.
 */
public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {

    private float mIntensity;

    /**
     * Creates an emboss filter with the default intensity of 0.7
     */
    public GPUImageEmbossFilter() {
        this(0.7f);
    }

    /**
     * @param intensity the emboss intensity
     */
    public GPUImageEmbossFilter(final float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The constructor only records the intensity. The kernel is built here, after
        // super.onInit().
        setIntensity(mIntensity);
    }

    /**
     * Sets the intensity of the emboss filter
     *
     * @param intensity the emboss intensity
     */
    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        // The center is 1 and the other weights cancel, so the kernel always sums to 1 and flat
        // areas keep their brightness. An intensity of 0 gives the identity kernel.
        setConvolutionKernel(new float[]{
                        -2.0f*intensity, -intensity, 0.0f,
                        -intensity, 1.0f, intensity,
                        0.0f, intensity, 2.0f*intensity
                }
        );
    }

    /**
     * @return the intensity of the emboss filter
     */
    public float getIntensity() {
        return mIntensity;
    }
}
