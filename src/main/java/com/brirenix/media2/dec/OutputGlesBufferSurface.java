package com.brirenix.media2.dec;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * Decoder target of the GLES transcode path: the decoder renders into getSurface(), and
 * drawImage() draws the frame into the EGL surface current on the calling thread (the video
 * encoder's GlesInputSurface, made current before this object is built).
 */
public class OutputGlesBufferSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final long FRAME_WAIT_MS = 2500;

    private int mWidth, mHeight;
    private OesTextureRender mRender;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    public OutputGlesBufferSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
        mRender = new OesTextureRender();
        mSurfaceTexture = new SurfaceTexture(mRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    public Surface getSurface() {
        return mSurface;
    }

    /** waits for the decoder's next frame and latches it; false when none comes in time */
    public boolean awaitNewImage() {
        synchronized (mFrameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!mFrameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    mFrameSyncObject.wait(left);
                } catch (InterruptedException ie) {
                    return false;
                }
            }
            mFrameAvailable = false;
        }
        mSurfaceTexture.updateTexImage();
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    public void drawImage() {
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mRender.drawFrame(mSurfaceTexture, false, 1f, 1f);
    }

    /** releases the surface and its SurfaceTexture after the decoder is released; the GL texture is freed only with the same EGL context current */
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[] { mRender.getTextureId() }, 0);
        }
    }
}
