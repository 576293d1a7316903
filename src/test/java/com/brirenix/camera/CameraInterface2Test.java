/*
 * Checks that CameraInterface2 hands each preview frame to its FrameCaptureListener and to every
 * registered FrameListener, and that unregistering stops only the FrameListener. A back camera is
 * registered with the shadow, the camera is opened on a placeholder SurfaceTexture, and preview
 * frames are fired through the shadow of the camera it opened.
 */
package com.brirenix.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraInterface2Test {

    /** a preview frame reaches both the FrameCaptureListener and the registered FrameListeners */
    @Test
    public void previewFramesFanOut() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing with the shadow before doOpenCamera runs.
        ShadowCamera.addCameraInfo(0, info);

        final List<String> got = new ArrayList<String>();
        FrameCaptureListener capture = new FrameCaptureListener() {
            @Override
            public void onFrameNV21(byte[] nv21, int w, int h, int rotateDegree, boolean isFront) {
                got.add("nv21 " + nv21.length);
            }
        };
        IPreviewFrameSource.FrameListener listener = new IPreviewFrameSource.FrameListener() {
            @Override
            public void onFrameAvailable(byte[] data, Camera camera) {
                got.add("frame " + data.length);
            }
        };
        CameraInterface2 cam = CameraInterface2.getInstance();
        cam.setScreenSize(720, 1280);
        cam.setmFrameCaptureListener(capture);
        cam.registerListener(listener);
        cam.doOpenCamera(new SurfaceTexture(1), false);
        // mCamera is private, so it is read by reflection to reach the shadow that can fire
        // preview callbacks.
        ShadowCamera shadowCamera = Shadows.shadowOf((Camera) ReflectionHelpers.getField(cam, "mCamera"));

        shadowCamera.invokePreviewCallback(new byte[6]);
        cam.unregisterListener(listener);
        shadowCamera.invokePreviewCallback(new byte[3]);
        // Released before the assertion, so the camera is let go even when the check fails.
        cam.releaseCamera();

        // The 6-byte frame reaches the capture listener first, then the frame listener, with its
        // length unchanged; after unregistering, the 3-byte frame reaches only the capture
        // listener.
        assertEquals("[nv21 6, frame 6, nv21 3]", got.toString());
    }
}
