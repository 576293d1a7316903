/*
 * Chains three GPUImage passes into one group: bilateral smoothing, a Gaussian blur of size 2.0,
 * then a linear-light blend. Each setter reaches its stage by position in mFilters, so they rely
 * on the order of the addFilter calls in the constructor.
 */
package com.brirenix.view.process.filter.exFilters;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

public class BeautifyFilter extends GPUImageFilterGroup {

    public BeautifyFilter() {
        addFilter(new GPUImageBilateralFilter2());
        addFilter(new GPUImageGaussianBlurFilter(2.0f));
        addFilter(new LinearLightBlendFilter());
    }

    public void setDistanceNormalizationFactor(float newValue) {
        ((GPUImageBilateralFilter2) mFilters.get(0)).setDistanceNormalizationFactor(newValue);
    }

    public void setBlurSize(float newValue) {
        ((GPUImageGaussianBlurFilter) mFilters.get(1)).setBlurSize(newValue);
    }

    public void setMix(float newValue) {
        ((LinearLightBlendFilter) mFilters.get(2)).setMix(newValue);
    }

    /**
     * Same effect as setDistanceNormalizationFactor; both write the bilateral stage at index 0.
     */
    public void setValue(float newValue) {
        ((GPUImageBilateralFilter2) mFilters.get(0)).setDistanceNormalizationFactor(newValue);
    }

    /**
     * Supplies the second input image to the blend stage at index 2.
     */
    public void setBitmap(Bitmap bitmap) {
        GPUImageFilter blendImageFilter = mFilters.get(2);
        ((LinearLightBlendFilter) blendImageFilter).setBitmap(bitmap);
    }
}
