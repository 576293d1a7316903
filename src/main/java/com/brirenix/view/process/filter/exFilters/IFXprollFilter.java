package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * X-Pro II: cross-processed, strong contrast, warm highlights, cool shadows and a vignette.
 */
public class IFXprollFilter extends IFImageFilter {

    // The cross-process curves, then the vignette.
    private static final String BODY = "" +
            "    texel = curves(inputImageTexture2, texel);\n" +
            "    texel *= texture2D(inputImageTexture3, textureCoordinate).rgb;\n";

    public IFXprollFilter(Context context) {
        super(context, BODY, R.drawable.xpro_map, R.drawable.vignette_map);
    }
}
