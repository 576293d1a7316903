package com.brirenix.view.process.filter.exFilters;

import android.content.Context;

import com.ralmeza.brirenix.R;

/**
 * 1977: faded, rose-tinted shadows and soft highlights.
 */
public class IF1977Filter extends IFImageFilter {

    // Lift the blacks toward rose and dim the whites, then the 1977 curves.
    private static final String BODY = "" +
            "    texel = mix(vec3(0.12, 0.06, 0.08), vec3(1.0, 0.95, 0.93), texel);\n" +
            "    texel = curves(inputImageTexture2, texel);\n";

    public IF1977Filter(Context context) {
        super(context, BODY, R.drawable.nmap);
    }
}
