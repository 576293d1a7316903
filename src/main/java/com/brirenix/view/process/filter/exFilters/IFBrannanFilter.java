package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Brannan: metallic, high contrast, with low-saturated warm highlights.
 */
public class IFBrannanFilter extends IFImageFilter {

    // Process curves, the blowout layer, contrast curves, a luminance tint and a light screen.
    private static final String BODY = "" +
            "    texel = curves(inputImageTexture2, texel);\n" +
            "    texel = mix(texel, overlay(texel, texture2D(inputImageTexture3, textureCoordinate).rgb), 0.5);\n" +
            "    texel = curves(inputImageTexture4, texel);\n" +
            "    texel = mix(texel, gradient(inputImageTexture5, texel), 0.3);\n" +
            "    texel = screen(texel, curves(inputImageTexture6, texel) * 0.25);\n";

    public IFBrannanFilter(Context context) {
        super(context, BODY,
                R.drawable.brannan_process,
                R.drawable.brannan_blowout,
                R.drawable.brannan_contrast,
                R.drawable.brannan_luma,
                R.drawable.brannan_screen);
    }
}
