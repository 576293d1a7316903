/*
 * Runs as a single GPUImage fragment pass. The constructor fixes the level, and onInit looks up
 * the three uniform locations that the later callbacks write to. onInitialized turns the level
 * into smoothness and brightness. onOutputSizeChanged supplies the size of one texel, so the
 * shader's offsets are measured in pixels.
 */
package com.brirenix.view.process.filter.exFilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Skin smoothing and brightening in one pass. Neighbours on a ring around each pixel are averaged
 * with weights that fall with their colour distance from the centre, so smooth skin is blurred
 * while edges stay; the smoothed colour is mixed in on skin-toned pixels only, then lifted toward
 * white. Level 1 is the lightest and 5 the strongest.
 */
public class FaceBeautifyFilter extends GPUImageFilter {

    /**
     * Samples 24 neighbours on three rings at radii of 2, 4 and 6 pixels, in eight directions 45
     * degrees (0.785398 rad) apart. A neighbour's weight is 1 minus four times its RGB distance,
     * floored at 0, then divided by the ring number, so a colour step of 0.25 or more adds
     * nothing; e.g. distance 0.1 on ring 2 gives 0.3. The centre keeps weight 1. The skin mask is
     * 1 only when r ≥ g ≥ b and r − b reaches 0.15, easing in from 0.05. Brightening adds (1 −
     * c)·c·brightness, most at mid-tones, leaving 0 and 1 unchanged.
     */
    public static final String BEAUTIFY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "uniform float smoothness;\n" +
            "uniform float brightness;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec3 centralColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    vec3 sum = centralColor;\n" +
            "    float weightTotal = 1.0;\n" +
            "    for (int r = 1; r <= 3; r++) {\n" +
            "        for (int a = 0; a < 8; a++) {\n" +
            "            float angle = float(a) * 0.785398;\n" +
            "            vec2 offset = vec2(cos(angle), sin(angle)) * float(r) * 2.0 * texelSize;\n" +
            "            vec3 sampleColor = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n" +
            "            float weight = max(1.0 - distance(centralColor, sampleColor) * 4.0, 0.0) / float(r);\n" +
            "            weightTotal += weight;\n" +
            "            sum += sampleColor * weight;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothColor = sum / weightTotal;\n" +
            "    // Skin tones: red above green above blue, with a moderate red-blue spread.\n" +
            "    float skin = step(centralColor.g, centralColor.r) * step(centralColor.b, centralColor.g)\n" +
            "            * smoothstep(0.05, 0.15, centralColor.r - centralColor.b);\n" +
            "    vec3 color = mix(centralColor, smoothColor, smoothness * skin);\n" +
            "    color = color + (1.0 - color) * color * brightness;\n" +
            "    gl_FragColor = vec4(color, 1.0);\n" +
            "}";

    private final int mLevel;
    private int mTexelSizeLocation;
    private int mSmoothnessLocation;
    private int mBrightnessLocation;

    /**
     * @param level 1 to 5
     */
    public FaceBeautifyFilter(int level) {
        super(NO_FILTER_VERTEX_SHADER, BEAUTIFY_FRAGMENT_SHADER);
        mLevel = level;
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        mSmoothnessLocation = GLES20.glGetUniformLocation(getProgram(), "smoothness");
        mBrightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Level 1 gives smoothness 0.35 and brightness 0.06; level 5 gives 0.95 and 0.30.
        setFloat(mSmoothnessLocation, 0.2f + 0.15f * mLevel);
        setFloat(mBrightnessLocation, 0.06f * mLevel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One pixel in texture coordinates; e.g. a 720x1280 output gives about 0.00139 by 0.00078.
        setFloatVec2(mTexelSizeLocation, new float[] {1.0f / width, 1.0f / height});
    }
}
