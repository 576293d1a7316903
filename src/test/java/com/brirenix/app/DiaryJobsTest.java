/*
 * Exercises the diary screens against the test server: every test first logs in a fresh number and
 * makes a current baby via newBaby, then clicks through screens and checks both the views and what
 * the server returns through RequestUtil. The editor helpers build on one another: openEditor
 * waits for the templates, editorWithPhoto puts a gallery photo into the first one, and
 * saveBlinkingDiary saves it and returns the result screen's intent. chooseItem taps a row of
 * whichever list dialog was shown last, so it has to follow directly on the tap that opened that
 * dialog.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.BlinkingDiaryScanActivity;
import com.brirenix.activity.CreateDiaryActivity;
import com.brirenix.activity.DiaryDetailsActivity;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.diary.BlinkingDairyScanActivity;
import com.brirenix.diary.BlinkingDiaryEditActivity;
import com.brirenix.diary.BlinkingDiaryResultActivity;
import com.brirenix.diary.view.PhotoViewContainer;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Height and weight entered on the diary screen reach the server and the day screen deletes them;
 * the day screen lists the day's diaries and deletes one; a blinking diary is made from a
 * template and a phone photo, uploaded and shared; an online template is unlocked, downloaded and applied; a
 * sticker is placed, resized and removed, a tag is saved with its words; a blinking diary is downloaded, saved,
 * seen in the day's pager and deleted; the album's diaries tab lists a diary and opens its day.
 */
public class DiaryJobsTest extends AppTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own RequestUtil for
     * setup writes and server reads.
     */
    private final RequestUtil request = new RequestUtil();

    @Test
    public void growthIsRecordedThenDeletedOnTheDayScreen() throws Exception {
        newBaby("13100000921");
        // The growth record is looked up by this yyyy-MM-dd string in the default time zone, so
        // the entry has to land on today's date.
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final CreateDiaryActivity diary = start(CreateDiaryActivity.class, new Intent());
        diary.findViewById(R.id.diary_height_weight_iv).performClick();
        // The latest popup window is the one the height and weight icon just opened.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.baby_height_tv)).setText("75.5");
        ((EditText) popup.getContentView().findViewById(R.id.baby_weight_tv)).setText("9.2");
        popup.getContentView().findViewById(R.id.submit_height_weight_btn).performClick();
        // The popup closes asynchronously after submitting, so the test polls before checking the
        // diary screen shows the height.
        waitFor(() -> !popup.isShowing());
        assertEquals(View.VISIBLE, diary.findViewById(R.id.diary_height_tv).getVisibility());
        // Clearing the local table first means the record read next comes from the fetch just
        // made, not from what the popup kept on the phone.
        BabyGrowthTable.clearAll();
        request.getBabyGrowthz(MyApplication.getBabyId());
        BabyGrowth saved = BabyGrowthTable.getBabyGrowth(MyApplication.getBabyId(), today);
        // The values are floating point, so they are compared within 0.01.
        assertEquals(75.5, saved.height, 0.01);
        assertEquals(9.2, saved.weight, 0.01);

        DiaryDetailsActivity day = start(DiaryDetailsActivity.class, new Intent());
        final View growth = day.findViewById(R.id.height_ll);
        growth.performClick();
        // The first row of the dialog the tap opened is chosen, then the confirm dialog's positive
        // button completes the deletion.
        chooseItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(() -> growth.getVisibility() == View.GONE);
        // Same clear-and-refetch as above; a null record shows the server no longer holds today's
        // growth.
        BabyGrowthTable.clearAll();
        request.getBabyGrowthz(MyApplication.getBabyId());
        assertNull(BabyGrowthTable.getBabyGrowth(MyApplication.getBabyId(), today));
    }

    @Test
    public void dayScreenListsDiariesAndDeletesOne() throws Exception {
        newBaby("13100000022");
        long now = System.currentTimeMillis();
        // Two diaries one second apart on the same day; only the newer one has the location Park,
        // which is why the day screen's location shows Park.
        request.createDiary(MyApplication.getBabyId(), "", "Morning walk", now - 1000, "", "", null);
        request.createDiary(MyApplication.getBabyId(), "", "Evening bath", now, "Park", "", null);
        request.getRecentDiaries(MyApplication.getBabyId(), 0);

        DiaryDetailsActivity day = start(DiaryDetailsActivity.class, new Intent().putExtra("recordTime", now));
        final ListView list = (ListView) day.findViewById(R.id.diary_lv);
        // The list fills asynchronously, so its count is polled until both diaries are in.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Park", ((TextView) day.findViewById(R.id.location_tv)).getText().toString());
        // newest first
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening bath", ((TextView) row.findViewById(R.id.diary_detail_tv)).getText().toString());
        row.findViewById(R.id.delete_diary_rl).performClick();
        // This confirm dialog's deleting button is negative_btn.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The server is read back to make sure the deletion reached it and the older diary
        // survived.
        List<DiaryInfo> left = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList;
        assertEquals(1, left.size());
        assertEquals("Morning walk", left.get(0).content);
    }

    @Test
    public void blinkingDiaryIsMadeUploadedAndShared() throws Exception {
        newBaby("13100000023");
        Intent result = saveBlinkingDiary();
        assertEquals(BlinkingDiaryResultActivity.class.getName(), result.getComponent().getClassName());
        // the day's screen shows the picture of the diary just saved on the phone, before any sync
        DiaryDetailsActivity day = start(DiaryDetailsActivity.class, new Intent().putExtra("recordTime", result.getLongExtra("recordTime", 0)));
        ListView list = (ListView) day.findViewById(R.id.diary_lv);
        // Unlike getView, getChildCount only counts rows the list has laid out, so the thumbnail
        // checked below is really on screen.
        waitFor(() -> list.getChildCount() == 1);
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.diary_thumb_iv);
        // isShown with non-zero size and a drawable means the thumbnail is both laid out and
        // loaded.
        assertTrue(thumb.isShown() && thumb.getWidth() > 0 && thumb.getHeight() > 0 && thumb.getDrawable() != null);
        DiaryInfo made = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0);
        // The server's record carries type 1 and the same image URL the result screen received in
        // its imageUrl extra.
        assertEquals(1, made.type);
        assertEquals(result.getStringExtra("imageUrl"), made.imgUrl);

        // shared to WeChat, then back to the day's diaries
        BlinkingDiaryResultActivity done = start(BlinkingDiaryResultActivity.class, result);
        done.findViewById(R.id.weixin_iv).performClick();
        // The share completes asynchronously; its toast text is polled for.
        waitFor(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
        done.findViewById(R.id.back_ll).performClick();
        assertEquals(DiaryDetailsActivity.class.getName(), nextStarted(done).getComponent().getClassName());
    }

    @Test
    public void blinkingDiaryIsViewedSavedAndDeleted() throws Exception {
        newBaby("13100000025");
        saveBlinkingDiary();
        final DiaryInfo diary = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0);
        // on another phone only the server has the image
        new File(diary.getPath()).delete();
        final BlinkingDairyScanActivity scan = start(BlinkingDairyScanActivity.class, new Intent().putExtra("dairy_info", diary));
        waitFor(() -> new File(diary.getPath()).exists());
        scan.findViewById(R.id.menu_rl).performClick();
        chooseItem(1); // save
        waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // Saving copies the image to getSavePath, a path separate from the cached one.
        assertTrue(new File(diary.getSavePath()).exists());
        // the day screen's thumbnail opens the day's pager
        DiaryDetailsActivity day = start(DiaryDetailsActivity.class, new Intent().putExtra("recordTime", diary.recordTime));
        ListView list = (ListView) day.findViewById(R.id.diary_lv);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.diary_thumb_iv).performClick();
        // The thumbnail tap starts the pager, which is launched from that intent; 1/1 shows the
        // day holds one diary.
        BlinkingDiaryScanActivity pager = start(BlinkingDiaryScanActivity.class, nextStarted(day));
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.index_tv)).getText().toString());

        // The scan screen started earlier is still alive, so its menu is used for the deletion.
        scan.findViewById(R.id.menu_rl).performClick();
        chooseItem(0); // delete
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        // The scan screen finishes once the deletion is done; the server must then have no diaries
        // left.
        waitFor(scan::isFinishing);
        assertTrue(request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.isEmpty());
    }

    @Test
    public void stickerIsPlacedResizedAndRemoved() throws Exception {
        newBaby("13100000026");
        BlinkingDiaryEditActivity edit = openEditor();
        chooseSticker(edit, R.id.diary_label_ll, 3); // rows: text header, built-in label, decoration header, the server's pasters
        ViewGroup stickers = (ViewGroup) edit.findViewById(R.id.tietu_container);
        // Choosing a paster adds exactly one view to the sticker container.
        assertEquals(1, stickers.getChildCount());
        // its handles show on its corners
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View picture = stickers.findViewById(R.id.img_iv), delete = stickers.findViewById(R.id.delete_iv);
        View resize = stickers.findViewById(R.id.operation_iv);
        assertTrue(delete.isShown() && delete.getWidth() > 0 && resize.isShown() && resize.getWidth() > 0);
        int side = picture.getLayoutParams().width;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state: the resize
        // handle is dragged 30 px right and down over 50 ms, which should widen the picture.
        resize.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        resize.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 530, 530, 0));
        assertTrue(picture.getLayoutParams().width > side);
        delete.performClick();
        // The delete handle removes the sticker view from its container.
        assertEquals(0, stickers.getChildCount());
    }

    /** A tag shows its default words until edited; the diary saved without editing it carries them. */
    @Test
    public void tagIsSavedWithTheDiary() throws Exception {
        newBaby("13100000028");
        BlinkingDiaryEditActivity edit = editorWithPhoto();
        // Row 1 is the built-in label under the text header.
        chooseSticker(edit, R.id.diary_label_ll, 1);
        TextView words = (TextView) edit.findViewById(R.id.tip_container).findViewById(R.id.content_tv);
        assertEquals("一只神奇的宝星人", words.getText().toString());
        edit.findViewById(R.id.save_tv).performClick();
        // Taking the started result intent confirms the save went through before the server is
        // read.
        nextStarted(edit);
        String saved = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0).content;
        // The tag's words end the saved content, wrapped in # signs.
        assertTrue(saved.endsWith("#一只神奇的宝星人#"));
    }

    @Test
    public void onlineTemplateUnlocksDownloadsAndApplies() throws Exception {
        newBaby("13100000024");
        // the server answers the templates once the editor is laid out, as on a phone while they load
        BlinkingDiaryEditActivity edit;
        // Holding the lock on the server's api object while the editor starts and one 16 ms frame
        // passes delays any server answer that needs the same lock until the block exits.
        synchronized (ReflectionHelpers.getField(server, "api")) {
            edit = start(BlinkingDiaryEditActivity.class, new Intent().putExtra("type", "dynamic_menu"));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        final RecyclerView modles = (RecyclerView) edit.findViewById(R.id.diary_modle_recyclerview);
        // Two templates are expected: the first and, at position 1, the online one.
        waitFor(() -> modles.getAdapter() != null && modles.getAdapter().getItemCount() == 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the template, at the size its labels are laid out for, fits above the template menu
        View shown = edit.findViewById(R.id.diary_content_rl);
        int[] at = new int[2], menu = new int[2];
        shown.getLocationOnScreen(at);
        edit.findViewById(R.id.modle_menu_ll).getLocationOnScreen(menu);
        // The template's top on screen plus its layout height must not pass the menu's top; with
        // the template at y 200 and height 900, the menu has to start at y 1100 or lower.
        assertTrue(at[1] + shown.getLayoutParams().height <= menu[1]);
        View online = modles.findViewHolderForAdapterPosition(1).itemView;
        // locked until the rating prompt is dismissed
        tapOnScreen(online.findViewById(R.id.lockview));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The row is looked up again after idling, since the list may have rebound it once
        // unlocked.
        final View item = modles.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, item.findViewById(R.id.lockview).getVisibility());
        item.performClick();
        // Applying the template waits for its download; the selection mark shows once it is done,
        // and curve is then hidden.
        waitFor(() -> item.findViewById(R.id.select).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, item.findViewById(R.id.curve).getVisibility());
    }

    @Test
    public void albumDiaryTabListsDiariesAndOpensTheDay() throws Exception {
        newBaby("13100000027");
        request.createDiary(MyApplication.getBabyId(), "", "Crawled today", System.currentTimeMillis(), "", "", null);
        request.getRecentDiaries(MyApplication.getBabyId(), 0);
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        main.findViewById(R.id.album_rl).performClick();
        // The album opens as a fragment on the main screen, so its views are reached through the
        // fragment manager.
        View album = main.getFragmentManager().findFragmentById(R.id.album_fragment).getView();
        album.findViewById(R.id.diary_menu_rl).performClick();
        final ListView list = (ListView) album.findViewById(R.id.zListView);
        // rowShowing rebuilds the rows each poll, so it finds the diary once the list's data
        // arrives.
        waitFor(() -> rowShowing(list, "Crawled today") != null);
        rowShowing(list, "Crawled today").performClick();
        // The row's click starts the day screen, whose intent is read from the application's
        // shadow.
        Intent day = shadowOf(app()).getNextStartedActivity();
        assertEquals(DiaryDetailsActivity.class.getName(), day.getComponent().getClassName());
        assertTrue(day.getLongExtra("recordTime", 0) > 0);
    }

    /** The diary row of the album list that shows the text (scrolled to), or null. */
    private static View rowShowing(ListView list, String text) {
        // The adapter is null until the list is filled, so the loop stops at once; otherwise each
        // position's row is built fresh.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView diary = row == null ? null : (TextView) row.findViewById(R.id.diary_tv);
            if (diary != null && text.equals(diary.getText().toString())) {
                // The clickable part of the row, diary_rl, is returned rather than the text.
                return row.findViewById(R.id.diary_rl);
            }
        }
        return null;
    }

    /** The editor as the discovery menu opens it, once its templates are in. */
    private BlinkingDiaryEditActivity openEditor() throws Exception {
        BlinkingDiaryEditActivity edit = start(BlinkingDiaryEditActivity.class, new Intent().putExtra("type", "dynamic_menu"));
        final PhotoViewContainer photos = (PhotoViewContainer) edit.findViewById(R.id.photoview_container);
        // The first sorted photo view only exists once the templates are in, which is what the
        // editor's callers wait for.
        waitFor(() -> photos.getFirstSortPhotoView() != null);
        return edit;
    }

    /** A phone photo in the first template, saved; returns the result screen's intent. */
    private Intent saveBlinkingDiary() throws Exception {
        BlinkingDiaryEditActivity edit = editorWithPhoto();
        edit.findViewById(R.id.save_tv).performClick();
        return nextStarted(edit);
    }

    /** The editor with a phone photo in its first template. */
    private BlinkingDiaryEditActivity editorWithPhoto() throws Exception {
        BlinkingDiaryEditActivity edit = openEditor();
        PhotoViewContainer photos = (PhotoViewContainer) edit.findViewById(R.id.photoview_container);
        // Tapping the empty slot's hint opens the list dialog for the photo source.
        tapOnScreen(photos.getFirstSortPhotoView().findViewById(R.id.hint_tv));
        chooseItem(1); // from the phone's gallery
        // The gallery's answer is delivered by hand with a file URI; System.nanoTime makes each
        // file name unique, so each diary gets a photo file of its own.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(cameraPhoto("IMG_" + System.nanoTime() + ".jpg", 0))));
        return edit;
    }

    private void newBaby(String mobile) throws Exception {
        loginUser(mobile);
        currentBaby("Lele", 90, 0);
        // The baby's detail is fetched with the id currentBaby just set.
        request.getBabyDetail(MyApplication.getBabyId());
    }

    /** Taps a row of the list dialog just shown. */
    private static void chooseItem(int row) {
        Dialog list = ShadowDialog.getLatestDialog();
        ((ViewGroup) list.findViewById(R.id.content_ll)).getChildAt(row).findViewById(R.id.content_tv).performClick();
    }
}
