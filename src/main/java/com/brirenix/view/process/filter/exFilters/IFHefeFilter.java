package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Hefe: high contrast and saturation with burnt edges and a metallic sheen.
 */
public class IFHefeFilter extends IFImageFilter {

    // Edge burn, the hefe curves, a gradient tint, the soft-light layer and the metal layer.
    private static final String BODY = "" +
            "    texel *= texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
            "    texel = curves(inputImageTexture3, texel);\n" +
            "    texel = mix(texel, gradient(inputImageTexture4, texel), 0.3);\n" +
            "    texel = softLight(texel, texture2D(inputImageTexture5, textureCoordinate).rgb);\n" +
            "    texel = mix(texel, overlay(texel, texture2D(inputImageTexture6, textureCoordinate).rgb), 0.3);\n";

    public IFHefeFilter(Context context) {
        super(context, BODY,
                R.drawable.edge_burn,
                R.drawable.hefe_map,
                R.drawable.hefe_gradient_map,
                R.drawable.hefe_soft_light,
                R.drawable.hefe_metal);
    }
}
