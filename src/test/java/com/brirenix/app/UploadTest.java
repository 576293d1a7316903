package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.altezo.bean.PhotoInfo;
import com.brirenix.MyApplication;
import com.brirenix.activity.AlbumScanActivity;
import com.brirenix.activity.DynamicDetailActivity;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.DynamicResult;
import com.brirenix.bean.Photo;
import com.brirenix.comment.Comment;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;
import com.brirenix.db.PhotoTable;
import com.brirenix.view.BabyPhotoScanView;
import com.solderio.service.RequestService;
import com.solderio.service.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * F5 and D3: a photo chosen on the phone is uploaded on Wi-Fi and shows on the baby's timeline;
 * D7 and D5: its detail screen sends a comment; E2 and E5: the album syncs it and its viewer shows it.
 */
public class UploadTest extends AppTest {

    @Test
    public void chosenPhotoUploadsAndShowsOnTimeline() throws Exception {
        Dynamic post = uploadOnePhoto("13300000008");
        assertEquals(1, post.photoList.size());
    }

    @Test
    public void detailScreenSendsComment() throws Exception {
        Dynamic post = uploadOnePhoto("13300000009");
        DynamicDetailActivity detail = start(DynamicDetailActivity.class,
                new Intent().putExtra("timeLineId", post.id));
        final ListView comments = (ListView) detail.findViewById(R.id.content_lv);
        waitFor(() -> comments.getAdapter() != null);
        ((EditText) detail.findViewById(R.id.comment_et)).setText("so cute");
        detail.findViewById(R.id.comment_send_btn).performClick();
        final RequestUtil request = new RequestUtil();
        waitFor(() -> !request.getDynamicDetail(MyApplication.getBabyId(), post.id).dynamic.commentList.isEmpty());
        Comment sent = request.getDynamicDetail(MyApplication.getBabyId(), post.id).dynamic.commentList.get(0);
        assertEquals("so cute", sent.content);
        assertEquals(MyApplication.getLoginUserId(), sent.author);
    }

    @Test
    public void albumSyncsPhotoAndViewerShowsIt() throws Exception {
        final Photo photo = uploadOnePhoto("13300000010").photoList.get(0);
        Robolectric.buildService(RequestService.class,
                new Intent().putExtra("req_method", "action_get_all_baby_album")).create().startCommand(0, 1);
        waitFor(() -> !PhotoTable.getCurrentDatePhotoList(MyApplication.getBabyId(), photo.recordDate).isEmpty());
        AlbumScanActivity viewer = start(AlbumScanActivity.class, new Intent().putExtra("from_album", true)
                .putExtra("recordDate", photo.recordDate).putExtra("photoId", photo.id));
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.splash_vp);
        assertTrue(pages.getChildAt(0) instanceof BabyPhotoScanView);
    }

    private Dynamic uploadOnePhoto(String mobile) throws Exception {
        loginUser(mobile);
        final RequestUtil request = new RequestUtil();
        request.createBaby("Xixi", System.currentTimeMillis() - 86400000L * 200, 0, 1);
        MyApplication.setBabyInfo(request.getBabies().babyItemList.get(0).baby);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(100, 100, 300, 200);
        ImageIO.write(image, "jpg", photo);
        PhotoInfo info = new PhotoInfo();
        info.setPath_absolute(photo.getAbsolutePath());
        info.lastModifyDate = photo.lastModified();
        ArrayList<PhotoInfo> chosen = new ArrayList<PhotoInfo>();
        chosen.add(info);

        Intent upload = new Intent(app(), UploadService.class).putExtra("upload_type", "upload_multi")
                .putExtra("upload_path_list", chosen);
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        final int babyId = MyApplication.getBabyId();
        waitFor(() -> {
            DynamicResult feed = request.getNewRecentDynamics(babyId);
            return feed.rescode == 0 && feed.dynamicList != null && !feed.dynamicList.isEmpty();
        });
        return request.getNewRecentDynamics(babyId).dynamicList.get(0);
    }
}
