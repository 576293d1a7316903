package com.brirenix.view.process.filter.exFilters;

/**
 * The library's two-input filter with a slider value, a percentage that caps how strongly the
 * second image is applied (FilterUtil.FilterAdjuster turns it into the maximum mix).
 */
public class GPUImageTwoInputFilter extends jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter {

    private int mSliderValue = 100;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(fragmentShader);
    }

    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setSliderValue(int sliderValue) {
        mSliderValue = sliderValue;
    }

    public int getSliderValue() {
        return mSliderValue;
    }
}
