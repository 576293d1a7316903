/*
 * A GPUImage fragment pass controlled by one float. The constructor stores the factor (8 by
 * default). onInit fetches both uniform locations, and onInitialized then pushes the stored factor
 * to the shader. onOutputSizeChanged sets the texel size so the 5x5 offsets step one pixel.
 * setDistanceNormalizationFactor keeps the new value and also writes it to the uniform.
 */
package com.brirenix.view.process.filter.exFilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Edge-preserving smoothing over a 5x5 neighbourhood (the library's bilateral filter samples one
 * diagonal line only). Each neighbour's Gaussian weight is reduced by its colour distance from
 * the centre times the distance normalization factor, so edges with a large colour step stay
 * sharp. A factor of 0 gives a plain Gaussian blur.
 */
public class GPUImageBilateralFilter2 extends GPUImageFilter {

    /**
     * The Gaussian weight is exp(−d²/4.5) with d² = x² + y²: 1 at the centre, about 0.80 one pixel
     * away, 0.41 two pixels straight out, and 0.17 at the corners. The colour term is the RGBA
     * distance (alpha included) times the factor, capped at 1. With the default 8, a distance of
     * 0.125 or more zeroes a neighbour's weight. The centre sample has distance 0 and weight 1, so
     * weightTotal is never 0 for the division.
     */
    public static final String BILATERAL_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "uniform float distanceNormalizationFactor;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    float weightTotal = 0.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            vec2 offset = vec2(float(x), float(y));\n" +
            "            vec4 sampleColor = texture2D(inputImageTexture, textureCoordinate + offset * texelSize);\n" +
            "            float gaussianWeight = exp(-dot(offset, offset) / 4.5);\n" +
            "            float colorDistance = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
            "            float weight = gaussianWeight * (1.0 - colorDistance);\n" +
            "            weightTotal += weight;\n" +
            "            sum += sampleColor * weight;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / weightTotal;\n" +
            "}";

    private float mDistanceNormalizationFactor;
    private int mDistanceNormalizationFactorLocation;
    private int mTexelSizeLocation;

    public GPUImageBilateralFilter2() {
        this(8.0f);
    }

    public GPUImageBilateralFilter2(float distanceNormalizationFactor) {
        super(NO_FILTER_VERTEX_SHADER, BILATERAL_FRAGMENT_SHADER);
        mDistanceNormalizationFactor = distanceNormalizationFactor;
    }

    @Override
    public void onInit() {
        super.onInit();
        mDistanceNormalizationFactorLocation = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
        mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setDistanceNormalizationFactor(mDistanceNormalizationFactor);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // e.g. a 1080x1920 output gives about 0.000926 by 0.000521.
        setFloatVec2(mTexelSizeLocation, new float[] {1.0f / width, 1.0f / height});
    }

    public void setDistanceNormalizationFactor(float newValue) {
        mDistanceNormalizationFactor = newValue;
        setFloat(mDistanceNormalizationFactorLocation, newValue);
    }
}
