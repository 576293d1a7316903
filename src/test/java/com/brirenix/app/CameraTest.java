package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyCameraActivity_preview;
import com.brirenix.activity.BabyCameraActivity_recorder;
import com.brirenix.activity.FaceuCameraActivity;
import com.brirenix.bean.Photo;
import com.brirenix.camera.CameraInterface;
import com.brirenix.camera.CameraInterface2;
import com.brirenix.camera.FramedGLSurfaceView;
import com.brirenix.common.UtilTool;
import com.brirenix.net.RequestUtil;
import com.brirenix.pathmenu.DiscoveryMenu;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

/** Each camera screen UtilTool can choose opens the device's camera once its preview surface is ready, and the photos taken are uploaded; effects, pendants and music. */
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

    /** The server's effect is picked (its pack unpacked once), its pendant is drawn on the face once downloaded, the pink effect plays its music. */
    @Test
    public void cameraEffectsPendantsAndMusic() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the test device plays any sound as 30 s of silence
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        loginUser("12800000018");
        int babyId = currentBaby("Mia", 100, 1);
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // the main screen's discovery menu keeps the server's effects and pendants
        DiscoveryMenu.parseString(new RequestUtil().getDiscoveryMenu(babyId));

        BabyCameraActivity_recorder camera = start(BabyCameraActivity_recorder.class, new Intent());
        ((FramedGLSurfaceView) camera.findViewById(R.id.surfaceView1)).onSurfaceCreated(null, null);
        waitFor(() -> CameraInterface.getInstance().getmPreviewSize() != null);

        // the effects panel: no effect, the server's 星光, the pink one
        camera.findViewById(R.id.cool_title).performClick();
        ViewGroup rows = (ViewGroup) camera.findViewById(R.id.cool_title_menu);
        rows.getChildAt(2).findViewById(R.id.container_rl).performClick();
        final View effect = camera.findViewById(R.id.coolView);
        final View tip = camera.findViewById(R.id.tip_tv);
        waitFor(() -> drawing(effect).contains("star.png") && tip.getVisibility() == View.GONE);
        // no further download or unpacking shows its progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals("星光", ((TextView) camera.findViewById(R.id.cool_title_tv)).getText().toString());

        // the pendant chooser: the server's Hat, drawn on the face once downloaded
        camera.findViewById(R.id.pendant_view).performClick();
        RecyclerView pendants = (RecyclerView) camera.findViewById(R.id.cool_pendant_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        pendants.findViewHolderForAdapterPosition(0).itemView.performClick();
        Camera device = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        waitFor(() -> {
            shadowOf(device).invokePreviewCallback(faceFrame());
            return drawing(effect).contains("cam_hat.png");
        });

        // the pink effect plays its music
        camera.findViewById(R.id.cool_title).performClick();
        rows.getChildAt(4).findViewById(R.id.container_rl).performClick();
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
    }

    /** What the view draws (bitmaps by their files). */
    private static String drawing(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /** A preview frame (NV21) with a bright face in the middle of a dark picture. */
    private static byte[] faceFrame() {
        Camera.Size size = CameraInterface.getInstance().getmPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = size.height / 3; y < size.height * 2 / 3; y++) {
            Arrays.fill(frame, y * size.width + size.width / 3, y * size.width + size.width * 2 / 3, (byte) 220);
        }
        return frame;
    }

    /**
     * Two photos taken with the shutter are uploaded as one post when the camera screen is left.
     * They are taken in HD mode, which saves the camera's JPEG as it is: the normal mode redraws it,
     * which Robolectric's graphics leave black, so every such photo would be the same.
     */
    @Test
    @Config(shadows = {CameraWithPictures.class, MarshallingContext.class})
    public void photosTakenAreUploadedOnLeaving() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        loginUser("12800000017");
        currentBaby("Dudu", 100, 1);
        onNetwork(ConnectivityManager.TYPE_WIFI);
        ActivityController<BabyCameraActivity_preview> screen = Robolectric.buildActivity(BabyCameraActivity_preview.class).setup();
        BabyCameraActivity_preview camera = screen.get();
        ((FramedGLSurfaceView) camera.findViewById(R.id.surfaceView1)).onSurfaceCreated(null, null);
        waitFor(() -> CameraInterface2.getInstance().getmPreviewSize() != null);
        View shutter = camera.findViewById(R.id.imageButton1);
        camera.findViewById(R.id.switch_iv).performClick();
        waitFor(shutter::isEnabled);
        for (byte[] picture : new byte[][] {jpeg(Color.RED), jpeg(Color.BLUE)}) {
            CameraWithPictures.pictures.add(picture);
            shutter.performClick();
        }
        camera.findViewById(R.id.cancel_iv).performClick();
        assertTrue(camera.isFinishing());
        screen.pause().stop().destroy();
        Robolectric.buildService(UploadService.class, nextService(UploadService.class)).create().startCommand(0, 1);

        RequestUtil request = new RequestUtil();
        waitFor(() -> !request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.isEmpty());
        List<Photo> photos = request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.get(0).photoList;
        assertEquals(2, photos.size());
        assertNotEquals(photos.get(0).id, photos.get(1).id);
        assertNotEquals(photos.get(0).sourceMd5, photos.get(1).sourceMd5);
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
