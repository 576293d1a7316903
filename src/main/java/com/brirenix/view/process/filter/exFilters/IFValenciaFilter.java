package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * Valencia: warm, slightly faded, antique look.
 */
public class IFValenciaFilter extends IFImageFilter {

    // The valencia curves, then a warm gradient tint by luminance.
    private static final String BODY = "" +
            "    texel = curves(inputImageTexture2, texel);\n" +
            "    texel = mix(texel, gradient(inputImageTexture3, texel), 0.25);\n";

    public IFValenciaFilter(Context context) {
        super(context, BODY, R.drawable.valencia_map, R.drawable.valencia_gradient_map);
    }
}
