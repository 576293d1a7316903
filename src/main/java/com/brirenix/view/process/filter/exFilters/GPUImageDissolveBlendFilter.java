/*
 * GLSL two-input blend that lightens or darkens each colour channel of the base image according to
 * the overlay's channel value, scaled by overlay alpha, a fixed strength of 2.1 and
 * mixturePercent. The rest of the work, such as setting up the inputs and mix, comes from the
 * GPUImageMixBlendFilter superclass.
 */
package com.brirenix.view.process.filter.exFilters;

public class GPUImageDissolveBlendFilter extends GPUImageMixBlendFilter {

    /**
     * Per channel: an overlay value of 0.5 leaves the base unchanged, since (2c-1) is 0. Below 0.5
     * it darkens by a factor of (b-b²), and at 0.5 or above it lightens by (sqrt(b)-b). For
     * example, base 0.25, overlay 1.0, alpha 1 and mix 1 give 2.1*0.25+0.25 = 0.775. The output
     * alpha is always 1.0.
     */
    public static final String DISSOLVE_BLEND_FRAGMENT_SHADER = "" +
        "varying highp vec2 textureCoordinate;\n" +
        " varying highp vec2 textureCoordinate2;\n" +
        "\n" +
        " uniform sampler2D inputImageTexture;\n" +
        " uniform sampler2D inputImageTexture2;\n" +
        " uniform lowp float mixturePercent;\n" +
        " const highp float strength = 2.1;\n" +
        " \n" +
        " void main()\n" +
        " {\n" +
    "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
    "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
    "    \n" +
    "    highp float ra;\n" +
    "    if (overlay.r < 0.5) {\n" +
    "        ra = overlay.a * strength * mixturePercent * (2.0 * overlay.r - 1.0) * (base.r - base.r * base.r) + base.r;\n" +
    "    } else {\n" +
    "        ra = overlay.a * strength * mixturePercent * (2.0 * overlay.r - 1.0) * (sqrt(base.r) - base.r) + base.r;\n" +
    "    }\n" +
    "    highp float ga;\n" +
    "    if (overlay.g < 0.5) {\n" +
    "        ga = overlay.a * strength * mixturePercent * (2.0 * overlay.g - 1.0) * (base.g - base.g * base.g) + base.g;\n" +
    "    } else {\n" +
    "        ga = overlay.a * strength * mixturePercent * (2.0 * overlay.g - 1.0) * (sqrt(base.g) - base.g) + base.g;\n" +
    "    }\n" +
    "    highp float ba;\n" +
    "    if (overlay.b < 0.5) {\n" +
    "        ba = overlay.a * strength * mixturePercent * (2.0 * overlay.b - 1.0) * (base.b - base.b * base.b) + base.b;\n" +
    "    } else {\n" +
    "        ba = overlay.a * strength * mixturePercent * (2.0 * overlay.b - 1.0) * (sqrt(base.b) - base.b) + base.b;\n" +
    "    }\n" +
    "     gl_FragColor = vec4(ra, ga, ba, 1.0);\n" +
        " }";

    /**
     * Leaves the starting mix to the superclass.
     */
    public GPUImageDissolveBlendFilter() {
        super(DISSOLVE_BLEND_FRAGMENT_SHADER);
    }

    /**
     * Passes the starting mix to the superclass; FilterAdjuster later rescales it through setMix.
     */
    public GPUImageDissolveBlendFilter(float mix) {
        super(DISSOLVE_BLEND_FRAGMENT_SHADER, mix);
    }
}
