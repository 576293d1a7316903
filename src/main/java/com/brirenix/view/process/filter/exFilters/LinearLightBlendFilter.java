/*
 * Adds twice the second image's colour minus one to the first image and clamps the sum to 0..1.
 * The mix amount is mixturePercent times the second image's alpha, so transparent parts of the
 * second image leave the first unchanged, and the first image's alpha is kept.
 */
package com.brirenix.view.process.filter.exFilters;

/**
 * Linear light: base + 2 * blend - 1, so a blend above 0.5 lightens and below 0.5 darkens. The
 * result is mixed with the base by mixturePercent.
 */
public class LinearLightBlendFilter extends GPUImageMixBlendFilter {

    /**
     * Worked example: base 0.4 with blend 0.8 gives 1.0, with blend 0.3 gives 0.0; at
     * mixturePercent 0.5 and alpha 1, 0.4 and 1.0 give 0.7.
     */
    public static final String LINEAR_LIGHT_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float mixturePercent;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 blend = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    lowp vec3 light = clamp(base.rgb + 2.0 * blend.rgb - 1.0, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(mix(base.rgb, light, mixturePercent * blend.a), base.a);\n" +
            "}";

    /**
     * Takes the parent's default mix of 0.5.
     */
    public LinearLightBlendFilter() {
        super(LINEAR_LIGHT_BLEND_FRAGMENT_SHADER);
    }
}
