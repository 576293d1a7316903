package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altezo.bean.PhotoInfo;
import com.brirenix.MyApplication;
import com.brirenix.activity.BabyAddPhotoActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.ClearCacheActivity;
import com.brirenix.activity.GlobalSetActivity;
import com.brirenix.activity.LoginTransitionActivity;
import com.brirenix.activity.OtherPhotoActivity;
import com.brirenix.activity.RecommendToFriendActivity_new;
import com.brirenix.bean.DynamicResult;
import com.brirenix.bean.ServerConfig;
import com.brirenix.db.DetectTable;
import com.brirenix.log.LogUtil;
import com.brirenix.mess.DetectData;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;
import com.solderio.service.DetectService;
import com.solderio.service.RequestService;
import com.solderio.service.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Settings, adding photos from the phone and the detect table. */
public class SettingsTest extends AppTest {

    private final RequestUtil request = new RequestUtil();

    /** The add-photo screen has the detector find the baby photo of the camera folder and shares it. */
    @Test
    public void detectedCameraPhotoIsShared() throws Exception {
        File photo = phoneHasPhoto("Camera", 1, true);
        loginWithBaby("13300000201");
        BabyAddPhotoActivity add = detectOnAddScreen();
        waitFor(() -> ((TextView) add.findViewById(R.id.share_btn)).getText().toString().endsWith("(1)"));
        add.findViewById(R.id.share_btn).performClick();
        assertEquals(photo.getAbsolutePath(), uploadList(nextService(UploadService.class)).get(0).path_absolute);
        assertTrue(DetectData.babyPhotoList.isEmpty());
    }

    /**
     * Main sets the detect alarm; when it fires, the detector finds the new camera photo
     * and the feed's strip offers it; its upload button shares it.
     */
    @Test
    public void alarmScanFillsNewPhotoStrip() throws Exception {
        File photo = phoneHasPhoto("Camera", 3, true);
        loginWithBaby("13300000206");
        request.createDiary(MyApplication.getBabyId(), "", "Sleeping", System.currentTimeMillis(), "", "", null);
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        // the feed shows the post (and with it the discovery menu)
        waitFor(() -> main.findViewById(R.id.discovery_menu).getVisibility() == View.VISIBLE);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        startDetector(nextService(DetectService.class));
        // the strip over the feed lists the photo (between its two edge spacers)
        waitFor(() -> main.findViewById(R.id.new_media_recyclerview) != null
                && ((RecyclerView) main.findViewById(R.id.new_media_recyclerview)).getAdapter().getItemCount() == 3);
        main.findViewById(R.id.new_photo_upload_btn).performClick();
        assertEquals(photo.getAbsolutePath(), uploadList(nextService(UploadService.class)).get(0).path_absolute);
    }

    /** A detected photo since deleted from the phone leaves the detect table by the check the post-login preload starts. */
    @Test
    public void deletedPhotoLeavesDetectTable() throws Exception {
        File photo = phoneHasPhoto("Camera", 4, true);
        loginWithBaby("13300000207");
        detectOnAddScreen();
        assertTrue(photo.delete());
        start(LoginTransitionActivity.class, new Intent());
        Robolectric.buildService(RequestService.class, startedRequest("com.ralmeza.brirenix.check_baby_media_exist"))
                .create().startCommand(0, 1);
        waitFor(() -> DetectTable.getAllBabyPath().isEmpty());
    }

    /** A baby photo detected before the app's process ended is offered again in the feed's strip when main opens. */
    @Test
    public void earlierDetectedPhotoIsOfferedAgain() throws Exception {
        phoneHasPhoto("Camera", 5, true);
        loginWithBaby("13300000208");
        request.createDiary(MyApplication.getBabyId(), "", "Sleeping", System.currentTimeMillis(), "", "", null);
        // an earlier run: main showed the feed (and cached it), then the add-photo screen's detector found the photo
        ActivityController<BabyMainActivity> earlier = Robolectric.buildActivity(BabyMainActivity.class, new Intent()).setup();
        waitFor(() -> earlier.get().findViewById(R.id.discovery_menu).getVisibility() == View.VISIBLE);
        earlier.pause().stop().destroy();
        detectOnAddScreen();
        // a new process: the detect table keeps what the detector found, nothing is in memory
        DetectData.babyPhotoList.clear();
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        // the strip over the feed lists the photo (between its two edge spacers)
        waitFor(() -> main.findViewById(R.id.new_media_recyclerview) != null
                && ((RecyclerView) main.findViewById(R.id.new_media_recyclerview)).getAdapter().getItemCount() == 3);
    }

    /** A photo of another folder is chosen and shared; with Wi-Fi-only off it uploads on mobile data. */
    @Test
    public void otherFolderPhotoUploadsOnMobileData() throws Exception {
        File photo = phoneHasPhoto("Holiday", 2, false);
        loginWithBaby("13300000202");
        GlobalSetActivity settings = start(GlobalSetActivity.class, new Intent());
        settings.findViewById(R.id.local_upload_wifi_only_iv).performClick();

        BabyAddPhotoActivity add = start(BabyAddPhotoActivity.class, new Intent());
        final View other = add.findViewById(R.id.other_album_tv);
        waitFor(() -> other.getVisibility() == View.VISIBLE);
        other.performClick();
        OtherPhotoActivity folders = start(OtherPhotoActivity.class, nextStarted(add));
        ListView menu = (ListView) folders.findViewById(R.id.menu_lv);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        StickyListHeadersListView photos = (StickyListHeadersListView) folders.findViewById(R.id.content_slv);
        StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) photos.getAdapter();
        adapter.getHeaderView(0, null, photos.getWrappedList());
        adapter.getView(0, null, photos.getWrappedList()).findViewById(R.id.item_1).performClick();
        folders.findViewById(R.id.share_btn).performClick();
        Intent upload = nextService(UploadService.class);
        assertEquals(photo.getAbsolutePath(), uploadList(upload).get(0).path_absolute);

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        final int babyId = MyApplication.getBabyId();
        waitFor(() -> {
            DynamicResult feed = request.getNewRecentDynamics(babyId);
            return feed.rescode == 0 && feed.dynamicList != null && !feed.dynamicList.isEmpty();
        });
    }

    /** "发送错误报告" uploads the baby's log through the server's token to the upload host. */
    @Test
    public void sendLogUploadsIt() throws Exception {
        loginWithBaby("13300000203");
        LogUtil.log("test", "something went wrong");
        final File log = new File(LogUtil.getLogPath(MyApplication.getBabyId()));
        waitFor(log::exists);
        GlobalSetActivity settings = start(GlobalSetActivity.class, new Intent());
        settings.findViewById(R.id.send_log_rl).performClick();
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(log.exists());
    }

    /** Clearing all of the cache deletes the app's files. */
    @Test
    public void clearCacheDeletesFiles() throws Exception {
        loginWithBaby("13300000204");
        File cached = new File(app().getExternalCacheDir(), "thumb_1.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        GlobalSetActivity settings = start(GlobalSetActivity.class, new Intent());
        settings.findViewById(R.id.clear_cache_rl).performClick();
        ClearCacheActivity clear = start(ClearCacheActivity.class, nextStarted(settings));
        final TextView size = (TextView) clear.findViewById(R.id.cache_tv);
        waitFor(() -> size.getText().length() > 0);
        clear.findViewById(R.id.clear_all_btn).performClick();
        waitFor(() -> !cached.exists());
        waitFor(() -> size.getText().toString().startsWith("0"));
    }

    /** The recommend screen shows a QR code of the configured download page and shares by SMS. */
    @Test
    public void recommendShowsQrCodeAndSms() throws Exception {
        loginWithBaby("13300000205");
        ServerConfig.refreshConfig();
        waitFor(() -> ServerConfig.getShare_floor_page().endsWith("share_floor.html"));
        GlobalSetActivity settings = start(GlobalSetActivity.class, new Intent());
        settings.findViewById(R.id.recommend_rl).performClick();
        RecommendToFriendActivity_new recommend = start(RecommendToFriendActivity_new.class, nextStarted(settings));
        assertTrue(((ImageView) recommend.findViewById(R.id.qrcode_iv)).getDrawable() instanceof BitmapDrawable);
        recommend.findViewById(R.id.sms_ll).performClick();
        Intent sms = nextStarted(recommend);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith(ServerConfig.getShare_floor_page()));
    }

    private void loginWithBaby(String mobile) throws Exception {
        // a new process: no detected photos are waiting
        DetectData.babyPhotoList.clear();
        loginUser(mobile);
        currentBaby("Xiaobao", 120, 0);
        request.getBabyDetail(MyApplication.getBabyId());
    }

    /** The add-photo screen, once the detector it started has found the camera folder's baby photo and noted it in its table. */
    private BabyAddPhotoActivity detectOnAddScreen() throws Exception {
        BabyAddPhotoActivity add = start(BabyAddPhotoActivity.class, new Intent());
        startDetector(nextService(DetectService.class));
        waitFor(() -> DetectData.babyPhotoList.size() == 1 && DetectTable.getAllBabyPath().size() == 1);
        return add;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<PhotoInfo> uploadList(Intent upload) {
        assertEquals("upload_multi", upload.getStringExtra("upload_type"));
        return (ArrayList<PhotoInfo>) upload.getSerializableExtra("upload_path_list");
    }

    /**
     * The phone holds one JPEG in the given folder, listed by its media store; a baby photo is lit
     * from above (what the detector stand-in looks for).
     */
    private static File phoneHasPhoto(String folder, int id, boolean baby) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/IMG_" + id + ".jpg");
        photo.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, baby ? 120 : 240);
        ImageIO.write(image, "jpg", photo);
        mediaStoreLists(id, photo);
        return photo;
    }
}
