package com.brirenix.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.brirenix.media2.dec.OesTextureRender;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL camera preview: makes the OES texture and the SurfaceTexture the camera previews into
 * (getmSurface(), null until the GL thread has made it) and draws each frame keeping the preview's
 * aspect ratio. The SurfaceTexture is made after the activity's surfaceCreated() has already run,
 * so once it exists the view calls the owning activity's surfaceCreated() again (where the camera
 * screens open the camera).
 */
public class FramedGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    private volatile SurfaceTexture mSurface;
    private OesTextureRender mRender;
    private int mViewWidth, mViewHeight;

    public FramedGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public SurfaceTexture getmSurface() {
        return mSurface;
    }

    /** the activity told when the SurfaceTexture is ready */
    protected Activity getOwnerActivity() {
        return getContext() instanceof Activity ? (Activity) getContext() : null;
    }

    /** size of the frames the camera previews into the texture */
    protected Camera.Size getPreviewSize() {
        return CameraInterface.getInstance().getmPreviewSize();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mRender = new OesTextureRender();
        SurfaceTexture old = mSurface;
        SurfaceTexture st = new SurfaceTexture(mRender.getTextureId());
        st.setOnFrameAvailableListener(this);
        mSurface = st;
        if (old != null) {
            old.release();
        }
        post(new Runnable() {
            @Override
            public void run() {
                Activity owner = getOwnerActivity();
                if (owner instanceof SurfaceHolder.Callback && !owner.isFinishing()) {
                    ((SurfaceHolder.Callback) owner).surfaceCreated(getHolder());
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        SurfaceTexture st = mSurface;
        if (st == null) {
            return;
        }
        st.updateTexImage();
        // The preview is shown turned by 90 degrees (portrait), so its width is the preview
        // height. The quad is shrunk on one axis so the picture fits the view undistorted.
        float scaleX = 1f, scaleY = 1f;
        Camera.Size size = getPreviewSize();
        if (size != null && mViewWidth > 0 && mViewHeight > 0) {
            float frameAspect = (float) size.height / size.width;
            float viewAspect = (float) mViewWidth / mViewHeight;
            if (frameAspect > viewAspect) {
                scaleY = viewAspect / frameAspect;
            } else {
                scaleX = frameAspect / viewAspect;
            }
        }
        mRender.drawFrame(st, false, scaleX, scaleY);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }
}
