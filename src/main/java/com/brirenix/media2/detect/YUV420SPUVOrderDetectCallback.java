package com.brirenix.media2.detect;

import com.brirenix.media2.CodecConstants;

/**
 * Callback interface for detecting the YUV420SP UV order.
 */

public interface YUV420SPUVOrderDetectCallback {
    /**
     * Called when detection succeeded.
     *
     * @param scheme          the detected YUV420SP color scheme
     * @param srcDstRGBBitmap RGB bitmaps before and after encoding
     */
    void onSuccess(CodecConstants.YUV420SPColorScheme scheme, RGBEncDecInfo srcDstRGBBitmap);

    /**
     * Failure counterpart of onSuccess, giving a scheme and an error code.
     */
    void onError(CodecConstants.YUV420SPColorScheme scheme, int errCode);
}
