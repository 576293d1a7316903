package com.brirenix.media2.dec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.brirenix.media2.effect.IVideoEffect;
import com.brirenix.media2.log.MLogger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Off-screen decoder target: the decoder renders into getSurface(), each frame is drawn into an
 * EGL pbuffer of the given size and read back as RGBA into one of a small ring of buffer slots.
 * A slot is taken with dequeueWritableOutBufferSlot(), filled by saveFrame()/applyEffect(),
 * handed on with doneWritableOutBuffer() and given back with releaseOutBufferSlot().
 * Methods must be called on the thread that constructed the object (its EGL context is current
 * there).
 */
public class OutputRgbSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "OutputRgbSurface";
    private static final int SLOT_NUM = 3;
    private static final long FRAME_WAIT_MS = 2500;

    public static class OutputBufferItem {
        public int index;
        public ByteBuffer byteBuffer;
    }

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    private OesTextureRender mRender;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    private int mWidth, mHeight;
    private ByteBuffer[] mSlots = new ByteBuffer[SLOT_NUM];
    private boolean[] mSlotBusy = new boolean[SLOT_NUM];
    private int mCurSlot = -1;
    private int mLastSlot = -1;

    public OutputRgbSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (int i = 0; i < SLOT_NUM; i++) {
            mSlots[i] = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        }
        eglSetup();
        mRender = new OesTextureRender();
        mSurfaceTexture = new SurfaceTexture(mRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    private void eglSetup() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGBA8888 ES2 EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, mWidth, EGL14.EGL_HEIGHT, mHeight, EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs, 0);
        if (mEGLContext == null || mEGLSurface == null) {
            throw new RuntimeException("EGL context/surface creation failed");
        }
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Waits for the decoder's next frame and latches it into the texture; RuntimeException when
     * none comes in time.
     */
    public void awaitNewImage() {
        synchronized (mFrameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!mFrameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    mFrameSyncObject.wait(left);
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            mFrameAvailable = false;
        }
        mSurfaceTexture.updateTexImage();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    public void drawImage(boolean invert) {
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mRender.drawFrame(mSurfaceTexture, invert, 1f, 1f);
    }

    /** reads the drawn frame into the current slot (RGBA), also as PNG into filename if given */
    public void saveFrame(String filename) throws IOException {
        ByteBuffer buf = mSlots[mCurSlot];
        buf.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        buf.rewind();
        if (filename != null) {
            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            buf.rewind();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            } finally {
                bos.close();
            }
            bmp.recycle();
        }
    }

    /** reads the drawn frame, lets the effect change it and puts the result into the current slot */
    public void applyEffect(IVideoEffect effect, long presentationTimeUs) throws IOException {
        saveFrame(null);
        ByteBuffer buf = mSlots[mCurSlot];
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(buf);
        Bitmap out = effect.applyEffect(frame, presentationTimeUs);
        if (out != null) {
            if (out.getWidth() != mWidth || out.getHeight() != mHeight) {
                out = Bitmap.createScaledBitmap(out, mWidth, mHeight, true);
            }
            buf.rewind();
            out.copyPixelsToBuffer(buf);
            buf.rewind();
        }
    }

    /** takes a free slot as the one the next frame is written to; -1 if all are in use */
    public synchronized int dequeueWritableOutBufferSlot() {
        for (int i = 0; i < SLOT_NUM; i++) {
            if (!mSlotBusy[i]) {
                mSlotBusy[i] = true;
                mCurSlot = i;
                return i;
            }
        }
        return -1;
    }

    public synchronized void releaseOutBufferSlot(int index) {
        if (index >= 0 && index < SLOT_NUM) {
            mSlotBusy[index] = false;
        }
    }

    public synchronized OutputBufferItem getCurOutputBuffer() {
        OutputBufferItem item = new OutputBufferItem();
        item.index = mCurSlot;
        item.byteBuffer = mSlots[mCurSlot].duplicate();
        item.byteBuffer.rewind();
        return item;
    }

    /** the current slot is written; it stays taken until releaseOutBufferSlot() */
    public synchronized void doneWritableOutBuffer() {
        mLastSlot = mCurSlot;
        mCurSlot = -1;
    }

    /** releases the surface, its SurfaceTexture and the EGL pbuffer and context, after the decoder is released */
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    /** the most recently written frame (null before the first one) */
    public synchronized ByteBuffer getLastRGBBuffer() {
        if (mLastSlot < 0) {
            return null;
        }
        ByteBuffer b = mSlots[mLastSlot].duplicate();
        b.rewind();
        return b;
    }
}
