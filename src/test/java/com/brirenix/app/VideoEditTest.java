package com.brirenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altezo.bean.PhotoInfo;

import com.brirenix.MyApplication;
import com.brirenix.coolvideo.CoolVideoEditAcitivity;
import com.brirenix.coolvideo.CoolVideoSaveResultActivity;
import com.brirenix.media2.mux.BabyMpeg4Muxer;
import com.brirenix.net.RequestUtil;
import com.brirenix.pathmenu.DiscoveryMenu;
import com.brirenix.shadows.ShadowMediaCodecX264;
import com.ralmeza.brirenix.R;
import com.solderio.service.UploadService;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Decorating a video the album's viewer shows, and saving it only once decorated. */
public class VideoEditTest extends AppTest {

    /**
     * The viewer's edit button opens the editor with the video's path and size: the sticker and label layers lie
     * over the landscape video, its controls are in the window and the sticker button opens the sticker page; a tag
     * saved at once after a drag goes up as the resting tag, without its delete cross or its room.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tag's saved picture has real pixels
    public void editorOpensOnLandscapeVideo() throws Exception {
        loginUser("12900000031");
        // the main screen's discovery menu keeps the server's effects
        DiscoveryMenu.parseString(new RequestUtil().getDiscoveryMenu(currentBaby("Bobo", 100, 1)));
        File video = new File(MyApplication.getFilePath(), "landscape.mp4");
        ShadowMediaCodecX264 x264 = new ShadowMediaCodecX264();
        ReflectionHelpers.callInstanceMethod(x264, "nativeConfigure", ClassParameter.from(int.class, 64),
                ClassParameter.from(int.class, 48), ClassParameter.from(int.class, 100000), ClassParameter.from(int.class, 30),
                ClassParameter.from(int.class, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
        BabyMpeg4Muxer muxer = new BabyMpeg4Muxer(video.getPath(), MyApplication.getFilePath(), null);
        for (int i = 0; i < 3; i++) {
            ByteBuffer frame = ByteBuffer.allocateDirect(64 * 48 * 3 / 2), au = ByteBuffer.allocate(8192);
            ReflectionHelpers.callInstanceMethod(x264, "nativeFeedFrame",
                    ClassParameter.from(ByteBuffer.class, frame), ClassParameter.from(int.class, frame.capacity()));
            ReflectionHelpers.callInstanceMethod(x264, "nativeFetchEncodedAU",
                    ClassParameter.from(ByteBuffer.class, au), ClassParameter.from(int.class, au.capacity()));
            au.flip();
            muxer.feedVideoAU(au);
        }
        muxer.finishMuxing(30f, 0);
        assertTrue(video.length() > 0);

        CoolVideoEditAcitivity editor = start(CoolVideoEditAcitivity.class, new Intent(app(), CoolVideoEditAcitivity.class)
                .putExtra("videoPath", video.getPath()).putExtra("videoWidth", 64).putExtra("videoHeight", 48));
        View surface = editor.findViewById(R.id.vedio_sv);
        assertEquals(MyApplication.getScreenWidth() * 48 / 64, surface.getHeight());
        int[] at = new int[2], over = new int[2];
        surface.getLocationInWindow(at);
        for (int layer : new int[]{R.id.tietu_container, R.id.tipview_container}) {
            View v = editor.findViewById(layer);
            v.getLocationInWindow(over);
            assertArrayEquals(at, over);
            assertEquals(surface.getHeight(), v.getHeight());
        }
        for (int control : new int[]{R.id.back_ll, R.id.save_ll, R.id.tiezhi_ll, R.id.cool_title}) {
            assertTrue(editor.findViewById(control).getGlobalVisibleRect(new Rect()));
        }

        // saved with no effect and no sticker: refused, nothing queued
        shadowOf(app()).clearStartedServices();
        editor.findViewById(R.id.save_ll).performClick();
        assertEquals("请至少选择一种特效或者贴纸", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
        // with the menu's last effect and a tag from the sticker page, saved at once after the tag was dragged: the
        // edited video is queued for upload with the tag's picture, which leaves out the delete cross the drag showed
        editor.findViewById(R.id.cool_title).performClick();
        ViewGroup rows = (ViewGroup) editor.findViewById(R.id.cool_title_menu);
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.container_rl).performClick();
        chooseSticker(editor, R.id.tiezhi_ll, 1);
        View tag = ((ViewGroup) editor.findViewById(R.id.tipview_container)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        int resting = tag.getWidth();
        View words = tag.findViewById(R.id.content_tv);
        words.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        words.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 20, 20, 0));
        words.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tag.findViewById(R.id.delete_iv).isShown());
        editor.findViewById(R.id.save_ll).performClick();
        ArrayList<?> queued = (ArrayList<?>) nextService(UploadService.class).getSerializableExtra("upload_path_list");
        PhotoInfo edited = (PhotoInfo) queued.get(0);
        assertTrue(edited.isCoolVideoEdit);
        BufferedImage picture = ImageIO.read(new File(edited.coolTietuInfoArrayList.get(0).imgPath));
        assertEquals("as wide as the resting tag", resting, picture.getWidth());
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                assertNotEquals("the cross's red disc", 0xe53935, picture.getRGB(x, y) & 0xffffff);
            }
        }
        nextStartedOf(CoolVideoSaveResultActivity.class);
    }
}
