/*
 * Declares the single operation by which region-decoder factories produce a BitmapRegionDecoder.
 */
package com.brirenix.common.photoview.largeimage.regiondecoderfactory;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public interface IRegionDecoderFactory {

    BitmapRegionDecoder made() throws IOException;
}
