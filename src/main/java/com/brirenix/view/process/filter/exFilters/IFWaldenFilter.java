package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Walden: washed-out, yellow-tinted exposure with a soft vignette.
 */
public class IFWaldenFilter extends IFImageFilter {

    // The walden curves, then the vignette.
    private static final String BODY = "" +
            "    texel = curves(inputImageTexture2, texel);\n" +
            "    texel *= texture2D(inputImageTexture3, textureCoordinate).rgb;\n";

    public IFWaldenFilter(Context context) {
        super(context, BODY, R.drawable.walden_map, R.drawable.vignette_map);
    }
}
