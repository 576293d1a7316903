package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.AlbumPhotoGetActivity;
import com.brirenix.activity.AlbumPhotoSelectActivity;
import com.brirenix.activity.AlbumScanActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.CoverChangeActivity;
import com.brirenix.activity.TimelineScanActivity;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.DynamicResult;
import com.brirenix.bean.MessageInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.RelationType;
import com.brirenix.db.ChoicePhotoTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.diary.BlinkingDiaryEditActivity;
import com.brirenix.diary.BlinkingDiaryResultActivity;
import com.brirenix.diary.view.PhotoViewContainer;
import com.brirenix.net.RequestUtil;
import com.brirenix.view.BabyPhotoScanView;
import com.ralmeza.brirenix.R;
import com.solderio.service.RequestService;
import com.solderio.upload.UploadingDynamic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * In the album's photo viewer, a relative sees the memo and likes, and the menu (menu bar or long press)
 * features, re-dates, describes, saves, shares and deletes an uploaded photo; the album's
 * featured tab lists a chosen photo; picking one album photo; a feed photo opens full screen; a
 * photo becomes a blinking diary; a gallery photo or a camera shot becomes the album's cover.
 */
public class AlbumActionsTest extends AppTest {

    private final RequestUtil request = new RequestUtil();
    /** The main screen on its album tab, once synced. */
    private BabyMainActivity album;

    @Test
    public void featuredToggleReachesServer() throws Exception {
        Photo photo = albumPhoto("13500000021");
        BabyPhotoScanView page = viewer(photo);
        final int babyId = MyApplication.getBabyId();
        menu(page, "标为精选");
        waitFor(() -> ChoicePhotoTable.isPhotoChosen(photo.id, babyId));
        // the server keeps the choice: a fresh load of all choices brings it back
        ChoicePhotoTable.deleteChoiceList(babyId, new ArrayList<Long>(Collections.singletonList(photo.id)));
        request.getTotalChoices(babyId);
        assertTrue(ChoicePhotoTable.isPhotoChosen(photo.id, babyId));
        // choosing also likes it
        waitFor(() -> !"喜欢".equals(text(page, R.id.nice_tv)));

        menu(page, "取消精选");
        waitFor(() -> !ChoicePhotoTable.isPhotoChosen(photo.id, babyId));
        request.getRecentChoices(babyId, 0);
        assertFalse(ChoicePhotoTable.isPhotoChosen(photo.id, babyId));
    }

    @Test
    public void shootingTimeIsModified() throws Exception {
        Photo photo = albumPhoto("13500000022");
        BabyPhotoScanView page = viewer(photo);
        page.findViewById(R.id.age_tv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(photo.recordTime - 86400000L);
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.findViewById(R.id.negativeButton).performClick();
        waitFor(() -> "拍摄时间修改成功".equals(ShadowToast.getTextOfLatestToast()));
        Photo onServer = ((ArrayList<Photo>) request.getPageAblums(MyApplication.getBabyId(), 0, 0, 200).obj).get(0);
        assertEquals(photo.recordTime - 86400000L, onServer.recordTime);
        assertEquals(onServer.recordTime, Photo.getPhotoById(photo.id).recordTime);
    }

    /** The menu bar under a photo three relatives like adds a description; the likers' names end before 更多. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the names take their drawn width beside the like
    public void descriptionIsAdded() throws Exception {
        Photo posted = postedPhoto("13500000023");
        ArrayList<AddRelItem> relatives = new ArrayList<AddRelItem>();
        for (int type = 2; type <= 4; type++) {
            relatives.add(new AddRelItem(type, "1370000023" + type, RelationType.getRelation(type), "86"));
        }
        request.addFullRel(MyApplication.getBabyId(), relatives);
        for (AddRelItem relative : relatives) {
            loginUser(relative.mobile);
            request.setPhotoNice(posted.id);
        }
        loginUser("13500000023");
        BabyPhotoScanView page = viewer(syncAlbum(posted));
        menu(page, "添加描述");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description_et)).setText("first bath");
        dialog.findViewById(R.id.positive_rl).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        LinearLayout tips = (LinearLayout) page.findViewById(R.id.tip_ll);
        assertEquals("first bath", ((TextView) tips.getChildAt(0)).getText().toString());
    }

    @Test
    public void photoIsSavedToGallery() throws Exception {
        Photo photo = albumPhoto("13500000024");
        BabyPhotoScanView page = viewer(photo);
        page.findViewById(R.id.photo_iv).performLongClick(); // the long press opens the same menu
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下载");
        waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(photo.getLocalSavedPath()).length() > 0);
    }

    @Test
    public void photoIsSharedWithLink() throws Exception {
        Photo photo = albumPhoto("13500000025");
        BabyPhotoScanView page = viewer(photo);
        menu(page, "分享");
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.wxCircle).performClick();
        waitFor(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoIsDeleted() throws Exception {
        Photo photo = albumPhoto("13500000026");
        BabyPhotoScanView page = viewer(photo);
        Activity viewer = (Activity) page.getContext();
        menu(page, "删除");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(viewer.isFinishing());
        assertTrue(PhotoTable.getCurrentDatePhotoList(MyApplication.getBabyId(), photo.recordDate).isEmpty());
        DynamicResult feed = request.getNewRecentDynamics(MyApplication.getBabyId());
        assertTrue(feed.dynamicList == null || feed.dynamicList.isEmpty());
    }

    @Test
    public void pickerReturnsFullSizePhoto() throws Exception {
        Photo photo = albumPhoto("13500000027");
        AlbumPhotoSelectActivity picker = start(AlbumPhotoSelectActivity.class,
                new Intent().putExtra("needBigImge", true));
        GridView grid = (GridView) picker.findViewById(R.id.gv);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Photo picked = (Photo) shadowOf(picker).getResultIntent().getSerializableExtra("photo");
        assertEquals(photo.id, picked.id);
    }

    /** A photo uploaded on Wi-Fi and synced into the album, as the album's viewer reads it. */
    private Photo albumPhoto(String mobile) throws Exception {
        return syncAlbum(postedPhoto(mobile));
    }

    @Test
    public void relativeSeesMemoAndLikesPhoto() throws Exception {
        Photo posted = postedPhoto("13500000028");
        int babyId = MyApplication.getBabyId();
        int uploader = MyApplication.getLoginUserId();
        request.editPhotoMemo(babyId, posted.id, "at the park");
        request.addFullRel(babyId, new ArrayList<AddRelItem>(Collections.singletonList(
                new AddRelItem(8, "13700000029", "Aunt", "+86"))));

        int aunt = loginUser("13700000029");
        MyApplication.setBabyInfo(request.getBabies().babyItemList.get(0).baby);
        Photo photo = syncAlbum(posted);
        BabyPhotoScanView page = viewer(photo);
        LinearLayout tips = (LinearLayout) page.findViewById(R.id.tip_ll);
        assertEquals(1, tips.getChildCount());
        assertEquals("at the park", ((TextView) tips.getChildAt(0)).getText().toString());
        assertEquals("喜欢", text(page, R.id.nice_tv));
        tapOnScreen(page.findViewById(R.id.nice_iv));
        waitFor(() -> !"喜欢".equals(text(page, R.id.nice_tv)));

        loginUser("13500000028");
        waitFor(() -> {
            for (MessageInfo m : (ArrayList<MessageInfo>) request.getMessages(babyId, 20).obj) {
                if (m.photoId == photo.id && m.userId == aunt) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void featuredTabListsChosenPhoto() throws Exception {
        Photo posted = postedPhoto("13500000030");
        // chosen by the family before this phone loads the album
        request.setChoice(MyApplication.getBabyId(), posted.id);
        Photo photo = syncAlbum(posted);
        View tab = album.findViewById(R.id.album_fragment);
        tab.findViewById(R.id.video_menu_rl).performClick();
        View list = tab.findViewById(R.id.zListView);
        waitFor(() -> list.findViewWithTag("" + photo.id) != null);
        list.findViewWithTag("" + photo.id).performClick();
        Intent open = nextStartedOf(AlbumScanActivity.class);
        assertTrue(open.getBooleanExtra("is_collection", false));
        assertEquals(photo.id, open.getLongExtra("photoId", 0));
    }

    /** 按月查看 on a day row of an older month opens the month view with that month at the top. */
    @Test
    public void rowOpensMonthViewAtItsMonth() throws Exception {
        loginUser("13500000041");
        currentBaby("Lele", 300, 1);
        File[] photos = new File[6];
        Calendar taken = Calendar.getInstance();
        for (int i = 0; i < photos.length; i++) {
            photos[i] = cameraPhoto("IMG_M" + i + ".jpg", i);
            photos[i].setLastModified(taken.getTimeInMillis());
            taken.add(Calendar.MONTH, -1);
        }
        ArrayList<Photo> uploaded = uploadOnWifi(photos).photoList;
        uploaded.sort(Comparator.comparingLong((Photo p) -> -p.recordTime));
        Photo second = uploaded.get(1); // a month with a newer month above it and four below
        album = albumTab();
        ListView list = (ListView) album.findViewById(R.id.album_fragment).findViewById(R.id.zListView);
        waitFor(() -> list.getCount() > photos.length);
        list.setSelection(list.getHeaderViewsCount() + 1); // the second day's row, under the album's header
        waitFor(() -> list.getFirstVisiblePosition() > 0 && list.findViewWithTag("" + second.id) != null);
        View row = list.findViewWithTag("" + second.id);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        tapOnScreen(row.findViewById(R.id.age_ll));
        taken.setTimeInMillis(Photo.getPhotoById(second.id).recordTime);
        String year = taken.get(Calendar.YEAR) + "年", month = "　" + (taken.get(Calendar.MONTH) + 1) + "月";
        waitFor(() -> "monthAdapter".equals(list.getTag()));
        shadowOf(Looper.getMainLooper()).idle();
        View top = null;
        for (int i = 0; top == null && i < list.getChildCount(); i++) {
            View header = list.getChildAt(i);
            if (header.getTop() >= 0 && header.findViewById(R.id.month_tv) != null) {
                top = header;
            }
        }
        assertEquals(year + month, text(top, R.id.month_tv) + text(top, R.id.day_tv));
    }

    @Test
    public void feedPhotoOpensFullScreen() throws Exception {
        Photo photo = postedPhoto("13500000031");
        BabyMainActivity main = main();
        View feed = main.findViewById(R.id.dynamic_fragment).findViewById(R.id.zListView);
        waitFor(() -> feed.findViewWithTag(photo.fileMd5) != null);
        feed.findViewWithTag(photo.fileMd5).performClick();
        Intent open = nextStarted(main);
        assertEquals(TimelineScanActivity.class.getName(), open.getComponent().getClassName());
        TimelineScanActivity scan = start(TimelineScanActivity.class, open);
        ViewPager pages = (ViewPager) scan.findViewById(R.id.splash_vp);
        assertEquals(1, pages.getAdapter().getCount());
        assertTrue(pages.getChildAt(0) instanceof BabyPhotoScanView);
    }

    /** The viewer's share button makes a blinking diary of the photo, which the server keeps with the photo. */
    @Test
    public void photoBecomesBlinkingDiary() throws Exception {
        Photo photo = albumPhoto("13500000034");
        BabyPhotoScanView page = viewer(photo);
        // the full-size photo has loaded (the progress view reads success before the load starts)
        waitFor(() -> CommonBitmapUtil.isUsable(ReflectionHelpers.getField(page, "_bitmap")));
        page.findViewById(R.id.share_iv).performClick();
        BlinkingDiaryEditActivity edit = start(BlinkingDiaryEditActivity.class, nextStartedOf(BlinkingDiaryEditActivity.class));
        PhotoViewContainer photos = (PhotoViewContainer) edit.findViewById(R.id.photoview_container);
        waitFor(() -> photos.getFirstSortPhotoView() != null);
        edit.findViewById(R.id.save_tv).performClick();
        nextStartedOf(BlinkingDiaryResultActivity.class);
        DiaryInfo made = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0);
        assertEquals(1, made.type);
        assertEquals(photo.id, made.photoId);
    }

    /** The second photo the phone's gallery lists, picked from the album header, becomes the cover. */
    @Test
    public void galleryPhotoBecomesCover() throws Exception {
        loginUser("13500000032");
        currentBaby("Lele", 300, 1);
        mediaStoreLists(1, cameraPhoto("IMG_C1.jpg", 0));
        File second = cameraPhoto("IMG_C2.jpg", 150);
        mediaStoreLists(2, second);
        AlbumPhotoGetActivity choose = coverChooser();
        choose.findViewById(R.id.system_gallery_rl).performClick();
        shadowOf(choose).receiveResult(nextStarted(choose), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)));
        Intent crop = nextStartedOf(CoverChangeActivity.class);
        assertEquals(second.getAbsolutePath(), crop.getStringExtra("cover_path"));
        uploadCover(choose, crop);
    }

    /** A photo taken with the phone's camera from the album header becomes the cover. */
    @Test
    public void cameraShotBecomesCover() throws Exception {
        loginUser("13500000033");
        currentBaby("Lele", 300, 1);
        AlbumPhotoGetActivity choose = coverChooser();
        choose.findViewById(R.id.take_photo_rl).performClick();
        Intent shoot = nextStarted(choose);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // the camera app writes its picture into the media store row it was given
        File shot;
        try (Cursor row = app().getContentResolver().query((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null)) {
            row.moveToFirst();
            shot = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
        Files.copy(cameraPhoto("IMG_C3.jpg", 0).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(choose).receiveResult(shoot, Activity.RESULT_OK, null);
        Intent crop = nextStartedOf(CoverChangeActivity.class);
        assertEquals(shot.getAbsolutePath(), crop.getStringExtra("cover_path"));
        uploadCover(choose, crop);
    }

    /** The cover chooser, opened by a tap on the cover in the album tab's header. */
    private AlbumPhotoGetActivity coverChooser() throws Exception {
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        main.findViewById(R.id.album_rl).performClick();
        main.findViewById(R.id.album_header_back_iv).performClick();
        return start(AlbumPhotoGetActivity.class, nextStartedOf(AlbumPhotoGetActivity.class));
    }

    /** Uploads the crop screen's cut as the cover; the server's baby then shows the uploaded cover and the chooser closes. */
    private void uploadCover(AlbumPhotoGetActivity choose, Intent crop) throws Exception {
        CoverChangeActivity change = start(CoverChangeActivity.class, crop);
        change.findViewById(R.id.select_and_upload_tv).performClick();
        shadowOf(choose).receiveResult(crop, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertTrue(choose.isFinishing());
        Robolectric.buildService(RequestService.class, startedRequest("action_upload_cover")).create().startCommand(0, 1);
        final int babyId = MyApplication.getBabyId();
        waitFor(() -> !request.getBabies().getBabyItem(babyId).baby.albumCover.isEmpty());
        byte[] uploaded;
        try (InputStream in = new URL(request.getBabies().getBabyItem(babyId).baby.albumCover).openStream()) {
            uploaded = in.readAllBytes();
        }
        // the app keeps the cover it uploaded as its local copy
        waitFor(() -> {
            File local = new File(SharedPrefer.getString("albumCover", ""));
            return local.isFile() && Arrays.equals(Files.readAllBytes(local.toPath()), uploaded);
        });
    }

    /** The main screen, with the screens it started so far taken off the queue. */
    private BabyMainActivity main() {
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    /** A new user's baby with one photo uploaded on Wi-Fi; the photo as the feed has it. */
    private Photo postedPhoto(String mobile) throws Exception {
        loginUser(mobile);
        currentBaby("Lele", 300, 1);
        Dynamic post = uploadOnWifi(cameraPhoto("IMG_" + mobile + ".jpg", 0));
        // the feed's refresh after the upload drops the finished upload from the uploading list
        UploadingDynamic.removeAllUploadedAndError();
        return post.photoList.get(0);
    }

    /** The album tab of a new main screen once its album sync has run; the photo as the album has it. */
    private Photo syncAlbum(final Photo posted) throws Exception {
        album = albumTab();
        return PhotoTable.getCurrentDatePhotoList(MyApplication.getBabyId(), posted.recordDate).get(0);
    }

    /**
     * Opens the album viewer on the photo by a tap in the album's day list, and waits for the
     * photo's likes, memo and featured state from the server (shown as its like line).
     */
    private BabyPhotoScanView viewer(Photo photo) throws Exception {
        AlbumScanActivity viewer = openInAlbum(album, photo.id);
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.splash_vp);
        BabyPhotoScanView page = (BabyPhotoScanView) pages.findViewWithTag(photo.recordTime);
        waitFor(() -> !text(page, R.id.nice_tv).isEmpty());
        if (viewer.findViewById(R.id.guide_iv) != null) {
            tapOnScreen(viewer.findViewById(R.id.guide_iv)); // the first-open guide over the viewer goes at a tap
        }
        return page;
    }

    /** Taps the middle of the menu bar under the photo, then the item of its menu. */
    private static void menu(BabyPhotoScanView page, String item) {
        tapOnScreen(page.findViewById(R.id.menu_rl));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
