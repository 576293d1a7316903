package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Amaro: brighter centre, lifted shadows and a cool cast.
 */
public class IFAmaroFilter extends IFImageFilter {

    // Board texture and the centre-bright overlay map, then the amaro curves.
    private static final String BODY = "" +
            "    vec3 board = texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
            "    vec3 light = texture2D(inputImageTexture3, textureCoordinate).rgb;\n" +
            "    texel = mix(texel, overlay(texel, board), 0.3);\n" +
            "    texel = mix(texel, overlay(texel, light), 0.6);\n" +
            "    texel = curves(inputImageTexture4, texel);\n";

    public IFAmaroFilter(Context context) {
        super(context, BODY, R.drawable.blackboard, R.drawable.overlay_map, R.drawable.amaro_map);
    }
}
