package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brirenix.activity.BabyCameraActivity_preview;
import com.brirenix.activity.BabyCameraActivity_recorder;
import com.brirenix.activity.FaceuCameraActivity;
import com.brirenix.camera.CameraInterface;
import com.brirenix.camera.CameraInterface2;
import com.brirenix.camera.FramedGLSurfaceView;
import com.brirenix.common.UtilTool;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** G1: each camera screen UtilTool can choose opens the device's camera once its preview surface is ready. */
public class CameraTest extends AppTest {

    @Test
    public void cameraScreensOpenTheCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        loginUser("12800000016");
        assertTrue(Arrays.asList(BabyCameraActivity_preview.class.getName(), BabyCameraActivity_recorder.class.getName(),
                FaceuCameraActivity.class.getName()).contains(
                UtilTool.getProperCameraActivityIntent(app()).getComponent().getClassName()));

        // the GL thread would report its surface; here the test does. The preview size is set when the camera opens.
        BabyCameraActivity_preview preview = start(BabyCameraActivity_preview.class, new Intent());
        ((FramedGLSurfaceView) preview.findViewById(R.id.surfaceView1)).onSurfaceCreated(null, null);
        waitFor(() -> CameraInterface2.getInstance().getmPreviewSize() != null);

        BabyCameraActivity_recorder recorder = start(BabyCameraActivity_recorder.class, new Intent());
        ((FramedGLSurfaceView) recorder.findViewById(R.id.surfaceView1)).onSurfaceCreated(null, null);
        waitFor(() -> CameraInterface.getInstance().getmPreviewSize() != null);

        FaceuCameraActivity faceu = start(FaceuCameraActivity.class, new Intent());
        SurfaceHolder holder = ((SurfaceView) faceu.findViewById(R.id.surfaceView1)).getHolder();
        faceu.surfaceCreated(holder);
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        assertFalse(faceu.isFinishing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
