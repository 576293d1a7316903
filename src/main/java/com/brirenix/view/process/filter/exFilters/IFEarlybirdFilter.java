package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Earlybird: faded, warm yellow tone with a darkened border.
 */
public class IFEarlybirdFilter extends IFImageFilter {

    // Curves, the warm overlay, the vignette, the blowout layer and the final map.
    private static final String BODY = "" +
            "    texel = curves(inputImageTexture2, texel);\n" +
            "    texel = mix(texel, overlay(texel, texture2D(inputImageTexture3, textureCoordinate).rgb), 0.5);\n" +
            "    texel *= texture2D(inputImageTexture4, textureCoordinate).rgb;\n" +
            "    texel = mix(texel, overlay(texel, texture2D(inputImageTexture5, textureCoordinate).rgb), 0.3);\n" +
            "    texel = curves(inputImageTexture6, texel);\n";

    public IFEarlybirdFilter(Context context) {
        super(context, BODY,
                R.drawable.earlybird_curves,
                R.drawable.earlybird_overlay_map,
                R.drawable.vignette_map,
                R.drawable.earlybird_blowout,
                R.drawable.earlybird_map);
    }
}
