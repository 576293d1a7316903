package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Nashville: warm pink highlights and lavender shadows.
 */
public class IFNashvilleFilter extends IFImageFilter {

    // The nashville curves, then shadows lifted toward lavender.
    private static final String BODY = "" +
            "    texel = curves(inputImageTexture2, texel);\n" +
            "    texel = screen(texel, vec3(0.1, 0.05, 0.12));\n";

    public IFNashvilleFilter(Context context) {
        super(context, BODY, R.drawable.nashville_map);
    }
}
