/*
 * Stand-in for Umeng social's image media (com.umeng.socialize.media.UMImage). Nothing is
 * shared (see ShareAction), so the image source is not kept or loaded.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resId) {
    }

    public UMImage(Context context, Bitmap bitmap) {
    }
}
