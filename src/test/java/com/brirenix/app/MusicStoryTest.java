/*
 * Drives the music-story screens the way a user would, passing each intent through a parcel copy
 * as the system does. One test picks album photos, writes a title and captions, chooses music and
 * publishes. Another uploads phone pictures with the story, and a third opens the service's story
 * letter from main. Results of child screens go back to the create screen through receiveResult.
 * Each test ends by reading the stored story from the server through a shared RequestUtil.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.db.PhotoTable;
import com.brirenix.musicstory.AlbumPhotoMultiSelectActivity;
import com.brirenix.musicstory.MusicChooseActivity;
import com.brirenix.musicstory.MusicStoryBrowserActivity;
import com.brirenix.musicstory.MusicStoryCreateActivity;
import com.brirenix.musicstory.MusicStoryFeelingActivity;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.musicstory.MusicStoryModleSelectActivity;
import com.brirenix.musicstory.MusicStorySuccessBrowserActivity;
import com.brirenix.musicstory.SystemImageChooseMultiSelectActivity;
import com.brirenix.net.RequestUtil;
import com.brirenix.active.ActiveActivity;
import com.ralmeza.brirenix.R;
import com.solderio.service.RequestService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/**
 * A music story is composed from album photos with a title, a caption and music, previewed in
 * a chosen template and published; the story letter the service writes opens on the main screen and leads to
 * its story.
 */
public class MusicStoryTest extends AppTest {

    /**
     * Queries the test server directly, bypassing the screens, to check what publishing stored.
     */
    private final RequestUtil request = new RequestUtil();

    @Test
    public void storyIsComposedPreviewedAndPublished() throws Exception {
        // the test device plays any sound as 30 s of silence
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Four album photos are needed so that one can be removed and three remain.
        albumWithPhotos("13200000031", 4);
        // Creating the story screen starts the photo picker at once, and the next started intent
        // is that picker.
        MusicStoryCreateActivity create = start(MusicStoryCreateActivity.class, new Intent());

        // the album's photos
        Intent pick = shadowOf(create).getNextStartedActivity();
        // Starting the picker from a parcel copy of the intent means it sees only what survives
        // marshalling.
        AlbumPhotoMultiSelectActivity album = start(AlbumPhotoMultiSelectActivity.class, delivered(pick));
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.photo_recyclerview);
        // The adapter appears only once the album has loaded, so the grid is polled until it has
        // one.
        waitFor(() -> grid.getAdapter() != null);
        // Idling the main looper lets the grid lay out; before that, the view holders asked for
        // below are null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            // Selecting every position picks all four photos.
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.select_iv).performClick();
        }
        // the last one picked is taken back from the strip of picked photos
        RecyclerView picked = (RecyclerView) album.findViewById(R.id.bottom_seleted_recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 3 is the last of the four in the strip of picked photos; removing it leaves 4 −
        // 1 = 3, the count checked next.
        tapOnScreen(picked.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.delete_iv));
        assertEquals("3", ((TextView) album.findViewById(R.id.bottom_select_num_tv)).getText().toString());
        album.findViewById(R.id.bottom_complete_tv).performClick();
        // The picker's result is handed to the create screen as a parcel copy, as the system would
        // return it.
        shadowOf(create).receiveResult(pick, shadowOf(album).getResultCode(), delivered(shadowOf(album).getResultIntent()));

        // a title and the captions, scrolling down the pictures
        RecyclerView rows = (RecyclerView) create.findViewById(R.id.musicstory_item_recyclerview);
        // Row 0 holds the title; rows 1 to 3 hold the three picked photos.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        ((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_et)).setText("First spring");
        // Each photo row is scrolled into view and the looper idled so that its view holder is
        // bound before its caption is typed.
        for (int i = 1; i <= 3; i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.content_et)).setText("Picture " + i);
        }

        // the music
        final TextView musicName = (TextView) create.findViewById(R.id.music_name);
        // The default music name must load before the chooser opens.
        waitFor(() -> musicName.getText().length() > 0);
        create.findViewById(R.id.music_choose_rl).performClick();
        Intent chooseMusic = shadowOf(create).getNextStartedActivity();
        MusicChooseActivity music = start(MusicChooseActivity.class, delivered(chooseMusic));
        RecyclerView songs = (RecyclerView) music.findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        // The first song in the list is chosen, and saving returns its name to the create screen.
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        music.findViewById(R.id.save_tv).performClick();
        shadowOf(create).receiveResult(chooseMusic, shadowOf(music).getResultCode(), delivered(shadowOf(music).getResultIntent()));
        assertEquals("摇篮曲", musicName.getText().toString());

        // a template is chosen, the story previewed and published
        publish(create, "Picture 3");
        // The newest diary on the server is the published story; the test expects type 3 and the
        // typed title.
        DiaryInfo story = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0);
        assertEquals(3, story.type);
        assertEquals("First spring", story.title);
    }

    @Test
    public void phonePicturesAreUploadedWithTheStory() throws Exception {
        // This baby has no album photos, which sends the create screen to the phone's gallery.
        newBaby("13200000033");
        for (int i = 0; i < 3; i++) {
            // Three camera photos are listed in the media store with ids 1, 2 and 3.
            mediaStoreLists(i + 1, cameraPhoto("IMG_P" + i + ".jpg", 30 * i));
        }
        MusicStoryCreateActivity create = start(MusicStoryCreateActivity.class, new Intent());

        // the album is empty, so the phone's gallery opens
        Intent pick = shadowOf(create).getNextStartedActivity();
        SystemImageChooseMultiSelectActivity gallery = start(SystemImageChooseMultiSelectActivity.class, delivered(pick));
        final RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.photo_recyclerview);
        // The grid must list all three and have bound the third holder before every item can be
        // clicked.
        waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(2) != null);
        for (int i = 0; i < 3; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.select_iv).performClick();
        }
        gallery.findViewById(R.id.bottom_complete_tv).performClick();
        shadowOf(create).receiveResult(pick, shadowOf(gallery).getResultCode(), delivered(shadowOf(gallery).getResultIntent()));

        // the pictures go up with the story
        RecyclerView rows = (RecyclerView) create.findViewById(R.id.musicstory_item_recyclerview);
        // No captions are typed here, so the story relies on the suggested caption.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        ((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_et)).setText("Home");
        // each picture shown gets the suggested caption
        for (int i = 1; i <= 3; i++) {
            // Binding each picture row as it scrolls into view fills in its suggested caption.
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final TextView musicName = (TextView) create.findViewById(R.id.music_name);
        waitFor(() -> musicName.getText().length() > 0);
        // The preview is expected to contain the suggested caption text.
        publish(create, "快乐成长");
        MusicData story = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0).getData();
        assertEquals(3, story.itemList.size());
        // The third item's image URL must point at the test server, showing the phone picture was
        // uploaded rather than kept as a local path.
        assertTrue(story.itemList.get(2).imageUrl.startsWith(server.baseUrl()));
    }

    @Test
    public void storyLetterOpensOnMainAndLeadsToItsStory() throws Exception {
        newBaby("13200000032");
        // The letter text contains an HTML bold tag, which the feeling screen is expected to
        // render.
        server.writeStoryLetter(MyApplication.getBabyId(), "Dear mum, <b>100</b> days together");
        final BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        final Intent[] letter = new Intent[1];
        // Main may start other screens first, so started intents are drained until one targets the
        // feeling screen. The one-element array lets the lambda store it.
        waitFor(() -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && MusicStoryFeelingActivity.class.getName().equals(i.getComponent().getClassName())) {
                letter[0] = i;
            }
            return letter[0] != null;
        });
        final MusicStoryFeelingActivity feeling = start(MusicStoryFeelingActivity.class, letter[0]);
        // The open control becomes visible once the letter has been shown.
        waitFor(() -> feeling.findViewById(R.id.open_ll).getVisibility() == View.VISIBLE);
        // The tags are gone from the shown text: "<b>100</b>" displays as "100".
        assertEquals("Dear mum, 100 days together", ((TextView) feeling.findViewById(R.id.text)).getText().toString());
        feeling.findViewById(R.id.open).performClick();
        Intent story = nextStarted(feeling);
        assertEquals(ActiveActivity.class.getName(), story.getComponent().getClassName());
        // The diary extra carries the story, of type 3 as in the publish test.
        assertEquals(3, ((DiaryInfo) story.getSerializableExtra("diary")).type);
        // read once: the next main screen shows no letter
        waitFor(() -> request.getStoryLetter(MyApplication.getBabyId()).letter.isEmpty());
    }

    /**
     * Saves the story (once its pictures are on the phone), chooses the second template, checks that its preview
     * shows the text and publishes it from there; the success screen opens and the story screens close.
     */
    private void publish(MusicStoryCreateActivity create, String text) throws Exception {
        // The one-element array lets the polling lambda hand back the started intent.
        final Intent[] next = new Intent[1];
        // Save is clicked again on each poll until it starts the template screen, which happens
        // only once the pictures are on the phone.
        waitFor(() -> {
            create.findViewById(R.id.save_tv).performClick();
            return (next[0] = shadowOf(create).getNextStartedActivity()) != null;
        });
        MusicStoryModleSelectActivity templates = start(MusicStoryModleSelectActivity.class, delivered(next[0]));
        RecyclerView tpls = (RecyclerView) templates.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the second template.
        tpls.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_rl).performClick();
        Intent preview = nextStarted(templates);
        // The preview URL is a file URI. The page is read from that path as UTF-8 and must contain
        // the given text.
        String page = new String(Files.readAllBytes(new File(Uri.parse(preview.getStringExtra("url")).getPath()).toPath()), "UTF-8");
        assertTrue(page.contains(text));
        MusicStoryBrowserActivity browser = start(MusicStoryBrowserActivity.class, delivered(preview));
        browser.findViewById(R.id.save_tv).performClick();
        Intent success = nextStarted(browser);
        assertEquals(MusicStorySuccessBrowserActivity.class.getName(), success.getComponent().getClassName());
        // Publishing closes the create screen, so the test waits for it to finish.
        waitFor(create::isFinishing);
        start(MusicStorySuccessBrowserActivity.class, delivered(success));
    }

    /** The intent as the system hands it to the other screen: its extras are copies, not the sender's objects. */
    private static Intent delivered(Intent intent) {
        // The intent is written to a parcel and read back, so the extras in the copy are new
        // objects.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start at position 0; otherwise it would begin where writing ended.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The parcel is returned to the pool once the copy exists.
        parcel.recycle();
        return copy;
    }

    private void newBaby(String mobile) throws Exception {
        loginUser(mobile);
        currentBaby("Niuniu", 120, 1);
        // The baby detail is fetched after the baby is made current.
        request.getBabyDetail(MyApplication.getBabyId());
    }

    /** A baby whose album holds the given number of photos uploaded from this phone. */
    private void albumWithPhotos(String mobile, int count) throws Exception {
        newBaby(mobile);
        File[] photos = new File[count];
        for (int i = 0; i < count; i++) {
            // Names IMG_M0, IMG_M1 and so on keep these files apart from the IMG_P gallery photos.
            photos[i] = cameraPhoto("IMG_M" + i + ".jpg", 30 * i);
        }
        uploadOnWifi(photos);
        // Running the request service with this method fetches the baby's whole album into the
        // local photo table.
        Robolectric.buildService(RequestService.class,
                new Intent().putExtra("req_method", "action_get_all_baby_album")).create().startCommand(0, 1);
        // The count check ties the wait to the number of photos uploaded; with 4, it waits until
        // the table holds 4.
        waitFor(() -> PhotoTable.getCount(0) == count);
    }
}
