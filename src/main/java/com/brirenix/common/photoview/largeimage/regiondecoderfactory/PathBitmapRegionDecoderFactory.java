/*
 * Builds a BitmapRegionDecoder from a file path supplied at construction, passing false for
 * isShareable; IOException from opening or decoding propagates to the caller.
 */
package com.brirenix.common.photoview.largeimage.regiondecoderfactory;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public class PathBitmapRegionDecoderFactory implements IRegionDecoderFactory {
    private String path;

    public PathBitmapRegionDecoderFactory(String path) {
        this.path = path;
    }

    @Override
    public BitmapRegionDecoder made() throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
        return decoder;
    }
}
