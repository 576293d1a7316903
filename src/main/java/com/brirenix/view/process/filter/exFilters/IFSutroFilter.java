package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Sutro: muted purple-brown tones with heavy dark edges.
 */
public class IFSutroFilter extends IFImageFilter {

    // Muted colours, vignette and edge burn, the soft-light and metal layers, then the curves.
    private static final String BODY = "" +
            "    texel = mix(texel, vec3(dot(texel, luminanceWeighting)), 0.4);\n" +
            "    texel *= texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
            "    texel *= texture2D(inputImageTexture5, textureCoordinate).rgb;\n" +
            "    texel = softLight(texel, texture2D(inputImageTexture4, textureCoordinate).rgb);\n" +
            "    texel = mix(texel, overlay(texel, texture2D(inputImageTexture3, textureCoordinate).rgb), 0.3);\n" +
            "    texel = curves(inputImageTexture6, texel);\n";

    public IFSutroFilter(Context context) {
        super(context, BODY,
                R.drawable.vignette_map,
                R.drawable.sutro_metal,
                R.drawable.soft_light,
                R.drawable.sutro_edge_burn,
                R.drawable.sutro_curves);
    }
}
