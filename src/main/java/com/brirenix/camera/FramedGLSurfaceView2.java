package com.brirenix.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

/**
 * FramedGLSurfaceView for BabyCameraActivity_preview: previews CameraInterface2 and tells the
 * activity given by setmActivity() when the SurfaceTexture is ready.
 */
public class FramedGLSurfaceView2 extends FramedGLSurfaceView {

    private Activity mActivity;

    public FramedGLSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Activity getOwnerActivity() {
        return mActivity;
    }

    @Override
    protected Camera.Size getPreviewSize() {
        return CameraInterface2.getInstance().getmPreviewSize();
    }
}
