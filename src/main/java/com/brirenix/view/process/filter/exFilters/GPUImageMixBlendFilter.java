package com.brirenix.view.process.filter.exFilters;

import android.opengl.GLES20;

/**
 * A two-input filter whose shader reads the blend strength from the uniform mixturePercent.
 */
public class GPUImageMixBlendFilter extends GPUImageTwoInputFilter {

    private int mMixLocation;
    private float mMix;

    public GPUImageMixBlendFilter(String fragmentShader) {
        this(fragmentShader, 0.5f);
    }

    public GPUImageMixBlendFilter(String fragmentShader, float mix) {
        super(fragmentShader);
        mMix = mix;
    }

    @Override
    public void onInit() {
        super.onInit();
        mMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMix(mMix);
    }

    /**
     * @param mix 0.0 leaves the first image, 1.0 applies the blend fully
     */
    public void setMix(float mix) {
        mMix = mix;
        setFloat(mMixLocation, mMix);
    }
}
