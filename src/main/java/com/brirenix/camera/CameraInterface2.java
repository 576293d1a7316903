package com.brirenix.camera;

import android.hardware.Camera;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The preview-frame camera of BabyCameraActivity_preview: CameraInterface's camera handling
 * (open, preview and picture sizes, switching, HD mode, pictures, the FrameCaptureListener),
 * whose MediaRecorder part it does not use, plus every preview frame handed to the registered
 * FrameListeners (PreviewRecorder2 encodes them).
 */
public class CameraInterface2 extends CameraInterface implements IPreviewFrameSource {

    private static CameraInterface2 mCameraInterface2;

    private CopyOnWriteArrayList<FrameListener> mFrameListeners = new CopyOnWriteArrayList<FrameListener>();

    private CameraInterface2() {
        // The camera is given mPreviewCB when it is initialised, so wrapping it here makes every
        // frame reach both CameraInterface's handling and the frame listeners.
        final Camera.PreviewCallback frameCaptureCB = mPreviewCB;
        mPreviewCB = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                frameCaptureCB.onPreviewFrame(data, camera);
                if (data == null) {
                    return;
                }
                for (FrameListener l : mFrameListeners) {
                    l.onFrameAvailable(data, camera);
                }
            }
        };
    }

    public static synchronized CameraInterface2 getInstance() {
        if (mCameraInterface2 == null) {
            mCameraInterface2 = new CameraInterface2();
        }
        return mCameraInterface2;
    }

    @Override
    public void registerListener(FrameListener listener) {
        mFrameListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterListener(FrameListener listener) {
        mFrameListeners.remove(listener);
    }
}
