package com.brirenix.camera;

import android.hardware.Camera;

/**
 * Source of raw camera preview frames (the recorders read the frame size from
 * camera.getParameters()).
 */
public interface IPreviewFrameSource {

    interface FrameListener {
        void onFrameAvailable(byte[] data, Camera camera);
    }

    void registerListener(FrameListener listener);

    void unregisterListener(FrameListener listener);
}
