package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyCameraActivity_preview;
import com.brirenix.activity.BabyCameraActivity_recorder;
import com.brirenix.activity.FaceuCameraActivity;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;
import com.brirenix.camera.CameraInterface;
import com.brirenix.camera.CameraInterface2;
import com.brirenix.camera.FramedGLSurfaceView;
import com.brirenix.common.UtilTool;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;
import com.solderio.service.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

/** G1: each camera screen UtilTool can choose opens the device's camera once its preview surface is ready; the photos taken are uploaded. */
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

    /** G1: two photos taken with the shutter are uploaded as one post when the camera screen is left. */
    @Test
    @Config(shadows = {CameraWithPictures.class, MarshallingContext.class})
    public void photosTakenAreUploadedOnLeaving() throws Exception {
        List<Photo> photos = postOfShots("12800000017", jpeg(Color.RED), jpeg(Color.BLUE)).photoList;
        assertEquals(2, photos.size());
        assertNotEquals(photos.get(0).id, photos.get(1).id);
        assertNotEquals(photos.get(0).sourceMd5, photos.get(1).sourceMd5);
    }

    /** F5's check by MD5: the same picture taken twice is the post's one photo. */
    @Test
    @Config(shadows = {CameraWithPictures.class, MarshallingContext.class})
    public void samePictureTwiceIsOnePhoto() throws Exception {
        byte[] picture = jpeg(Color.GREEN);
        assertEquals(1, postOfShots("12800000018", picture, picture).photoList.size());
    }

    /**
     * Takes the pictures with the shutter in HD mode, leaves the camera screen and runs the upload it
     * started; the post that upload made. HD saves the camera's JPEG as it is: the normal mode
     * redraws it, which Robolectric's graphics leave black, so every such photo would be the same.
     */
    private Dynamic postOfShots(String mobile, byte[]... pictures) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        loginUser(mobile);
        currentBaby("Dudu", 100, 1);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ActivityController<BabyCameraActivity_preview> screen = Robolectric.buildActivity(BabyCameraActivity_preview.class).setup();
        BabyCameraActivity_preview camera = screen.get();
        ((FramedGLSurfaceView) camera.findViewById(R.id.surfaceView1)).onSurfaceCreated(null, null);
        waitFor(() -> CameraInterface2.getInstance().getmPreviewSize() != null);
        View shutter = camera.findViewById(R.id.imageButton1);
        camera.findViewById(R.id.switch_iv).performClick();
        waitFor(shutter::isEnabled);
        for (byte[] picture : pictures) {
            CameraWithPictures.pictures.add(picture);
            shutter.performClick();
        }
        camera.findViewById(R.id.cancel_iv).performClick();
        assertTrue(camera.isFinishing());
        screen.pause().stop().destroy();
        Robolectric.buildService(UploadService.class, nextService(UploadService.class)).create().startCommand(0, 1);

        RequestUtil request = new RequestUtil();
        waitFor(() -> !request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.isEmpty());
        return request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.get(0);
    }

    /** A 1280x960 JPEG of one colour, as the camera's sensor gives it. */
    private static byte[] jpeg(Color colour) throws Exception {
        BufferedImage image = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 1280, 960);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The camera's sensor, which Robolectric's camera lacks: a picture taken is the next JPEG given. */
    @Implements(Camera.class)
    public static class CameraWithPictures extends ShadowCamera {
        static final Deque<byte[]> pictures = new ArrayDeque<byte[]>();

        @RealObject
        private Camera realCamera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(pictures.poll(), realCamera);
        }
    }

    /** The system's part: a started service gets its intent marshalled, so the caller may go on to change what it put in. */
    @Implements(className = "android.app.ContextImpl")
    public static class MarshallingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return super.startService(sent);
        }
    }
}
