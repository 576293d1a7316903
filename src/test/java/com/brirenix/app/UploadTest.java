package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.DynamicDetailActivity;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;
import com.brirenix.comment.Comment;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;
import com.brirenix.view.BabyPhotoScanView;
import com.solderio.service.UploadService;
import com.solderio.upload.DynamicUploadThread;
import com.solderio.upload.UploadingDynamic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * A photo chosen on the phone is uploaded on Wi-Fi and shows on the baby's timeline,
 * with the coordinate of its EXIF; a photo queued on mobile data is uploaded when Wi-Fi
 * comes back; stopped uploads stay stopped;
 * its detail screen sends a comment with the keyboard open; the album syncs it, its
 * header counts it and its viewer shows it.
 */
public class UploadTest extends AppTest {

    @Test
    public void chosenPhotoUploadsAndShowsOnTimeline() throws Exception {
        Dynamic post = uploadOnePhoto("13300000008");
        assertEquals(1, post.photoList.size());
    }

    /** A photo queued on mobile data before the app's process ended is uploaded once the phone joins Wi-Fi. */
    @Test
    public void queuedPhotoUploadsWhenWifiComesBack() throws Exception {
        loginUser("13300000011");
        int babyId = currentBaby("Xixi", 200, 0);
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        choose(cameraPhoto("IMG_1.jpg", 0));
        waitFor(UploadingDynamic::hasUnUploadedDynamic);
        // the process ends; the upload queue stays in its file
        endProcess();
        onNetwork(ConnectivityManager.TYPE_WIFI);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildService(UploadService.class, nextService(UploadService.class)).create().startCommand(0, 1);
        RequestUtil request = new RequestUtil();
        waitFor(() -> request.getNewRecentDynamics(babyId).dynamicList.size() == 1);
    }

    @Test
    public void photoUploadsWithTheCoordinateOfItsExif() throws Exception {
        loginUser("13300000151");
        currentBaby("Xixi", 200, 0);
        File photo = cameraPhoto("IMG_GPS.jpg", 0);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,13/1,49/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,12/1");
        exif.saveAttributes();
        assertEquals((121 + 28 / 60.0 + 12 / 3600.0) + "," + (31 + 13 / 60.0 + 49 / 3600.0) + ",0",
                uploadOnWifi(photo).photoList.get(0).coordinate);
    }

    @Test
    public void stoppedUploadsPostNothingWhenWifiComesBack() throws Exception {
        loginUser("13300000152");
        int babyId = currentBaby("Xixi", 200, 0);
        // two photos wait on mobile data (uploads are Wi-Fi only); the app stops uploads, then Wi-Fi comes back
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        choose(cameraPhoto("IMG_1.jpg", 0), cameraPhoto("IMG_2.jpg", 40));
        waitFor(() -> ReflectionHelpers.getStaticField(UploadService.class, "dynamicUploadThread") != null);
        DynamicUploadThread waiting = ReflectionHelpers.getStaticField(UploadService.class, "dynamicUploadThread");
        Robolectric.buildService(UploadService.class,
                new Intent().putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload")).create().startCommand(0, 1);
        onNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> !waiting.isAlive());
        assertTrue(new RequestUtil().getNewRecentDynamics(babyId).dynamicList.isEmpty());
    }

    @Test
    public void detailScreenSendsComment() throws Exception {
        Dynamic post = uploadOnePhoto("13300000009");
        DynamicDetailActivity detail = start(DynamicDetailActivity.class,
                new Intent().putExtra("timeLineId", post.id));
        final ListView comments = (ListView) detail.findViewById(R.id.content_lv);
        waitFor(() -> comments.getAdapter() != null);
        detail.findViewById(R.id.comment_et).performClick();
        keyboardOpens(detail.findViewById(R.id.container_rl));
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
        BabyMainActivity main = albumTab();
        // the album's header counts the synced photo
        View album = main.findViewById(R.id.album_fragment);
        waitFor(() -> "1".equals(((TextView) album.findViewById(R.id.album_photo_size_tv)).getText().toString()));
        assertEquals("0", ((TextView) album.findViewById(R.id.album_video_size_tv)).getText().toString());
        ViewPager pages = (ViewPager) openInAlbum(main, photo.id).findViewById(R.id.splash_vp);
        assertTrue(pages.getChildAt(0) instanceof BabyPhotoScanView);
    }

    private Dynamic uploadOnePhoto(String mobile) throws Exception {
        loginUser(mobile);
        currentBaby("Xixi", 200, 0);
        return uploadOnWifi(cameraPhoto("IMG_1.jpg", 0));
    }
}
