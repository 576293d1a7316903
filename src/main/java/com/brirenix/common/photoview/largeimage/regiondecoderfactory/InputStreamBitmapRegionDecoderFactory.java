/*
 * Builds a BitmapRegionDecoder from a stream supplied at construction; the stream is not closed
 * here, so whoever passed it in keeps ownership of it.
 */
package com.brirenix.common.photoview.largeimage.regiondecoderfactory;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamBitmapRegionDecoderFactory implements IRegionDecoderFactory {

    private InputStream inputStream;

    public InputStreamBitmapRegionDecoderFactory(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public BitmapRegionDecoder made() throws IOException {
        // The false argument is isShareable, so the decoder does not rely on keeping a reference
        // to the caller's input data.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
        return decoder;
    }
}
