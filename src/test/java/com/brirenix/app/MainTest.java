/*
 * Checks that the main screen opens on the timeline of the baby the server holds and switches to
 * the album. The test logs a user in, creates a baby on the server and makes the first baby listed
 * there the app's current baby. Only then does it start the main screen and check the title. It
 * taps the album tab and expects the album fragment to be shown and the timeline fragment hidden.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.bean.BabyResult;
import com.brirenix.fragment.AlbumFragment_new;
import com.brirenix.fragment.DynamicFragment;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;

/** The main screen opens with the timeline and album of the baby the server holds. */
public class MainTest extends AppTest {

    @Test
    public void mainShowsTimelineAndAlbumOfTheBaby() throws Exception {
        loginUser("13600000005");
        RequestUtil request = new RequestUtil();
        // The birth date is 40 days before now: 86,400,000 ms a day × 40 = 3,456,000,000 ms. The
        // long literal keeps this from overflowing an int, whose limit is about 2.1 billion.
        request.createBaby("Mimi", System.currentTimeMillis() - 86400000L * 40, 1, 1);
        BabyResult babies = request.getBabies();
        // The current baby must be set before the activity starts, because the asserted title
        // carries its name.
        MyApplication.setBabyInfo(babies.babyItemList.get(0).baby);

        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        assertEquals("Mimi宝宝动态", ((TextView) main.findViewById(R.id.title_tv)).getText().toString());
        DynamicFragment timeline = (DynamicFragment) main.getFragmentManager().findFragmentById(R.id.dynamic_fragment);
        AlbumFragment_new album = (AlbumFragment_new) main.getFragmentManager().findFragmentById(R.id.album_fragment);
        assertTrue(timeline.isVisible());
        main.findViewById(R.id.album_rl).performClick();
        // Fragment transactions from the click run later on the main thread; flushing them here
        // lets the visibility checks see the switch.
        main.getFragmentManager().executePendingTransactions();
        assertTrue(album.isVisible());
        assertTrue(timeline.isHidden());
    }
}
