package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenix.activity.BabyCameraActivity_preview;
import com.brirenix.activity.BabyCameraActivity_recorder;
import com.brirenix.activity.FaceuCameraActivity;
import com.brirenix.camera.CameraInterface;
import com.brirenix.camera.CameraInterface2;
import com.brirenix.camera.FramedGLSurfaceView;
import com.brirenix.common.UtilTool;
import com.brirenix.net.RequestUtil;
import com.brirenix.pathmenu.DiscoveryMenu;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** G1: each camera screen UtilTool can choose opens the device's camera once its preview surface is ready; G3: effects, pendants and music. */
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

    /** G3: the server's effect is picked (its pack unpacked once), its pendant is drawn on the face once downloaded, the pink effect plays its music. */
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
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // the main screen's discovery menu keeps the server's effects and pendants
        DiscoveryMenu.parseString(new RequestUtil().getDiscoveryMenu(babyId));

        BabyCameraActivity_recorder camera = start(BabyCameraActivity_recorder.class, new Intent());
        ((FramedGLSurfaceView) camera.findViewById(R.id.surfaceView1)).onSurfaceCreated(null, null);
        waitFor(() -> CameraInterface.getInstance().getmPreviewSize() != null);

        // the effects panel: no effect, the server's Stars, the pink one
        camera.findViewById(R.id.cool_title).performClick();
        ViewGroup rows = (ViewGroup) camera.findViewById(R.id.cool_title_menu);
        rows.getChildAt(2).findViewById(R.id.container_rl).performClick();
        final View effect = camera.findViewById(R.id.coolView);
        final View tip = camera.findViewById(R.id.tip_tv);
        waitFor(() -> drawing(effect).contains("star.png") && tip.getVisibility() == View.GONE);
        // no further download or unpacking shows its progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals("Stars", ((TextView) camera.findViewById(R.id.cool_title_tv)).getText().toString());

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
}
