package com.brirenix.media2.detect;

import android.graphics.Bitmap;

/**
 * Holds RGB bitmaps before and after encoding, reported by {@link YUV420SPUVOrderDetectCallback}
 */
public class RGBEncDecInfo {
    /**
     * A plain holder with public fields; any of them may be null.
     */
    public Bitmap srcRGBBitmap;
    public Bitmap dstRGBBitmap;
    public Bitmap srcRGBBitmap2;
    public Bitmap dstRGBBitmap2;
}
