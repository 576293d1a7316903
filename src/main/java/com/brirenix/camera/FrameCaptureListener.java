package com.brirenix.camera;

/**
 * Receives each camera preview frame (NV21) with its size, the rotation that makes it upright
 * and whether it comes from the front (mirrored) camera.
 */
public interface FrameCaptureListener {
    void onFrameNV21(byte[] nv21, int w, int h, int rotateDegree, boolean isFront);
}
