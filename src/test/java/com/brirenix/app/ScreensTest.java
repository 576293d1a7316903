/*
 * Opens every activity declared in the app's manifest with one shared set of extras, after logging
 * in and setting up a baby. Each failure is caught and recorded with the screen's name and the
 * first lines of its stack trace. The loop then continues, and the test fails once at the end
 * listing every screen that could not open.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.brirenix.MyApplication;
import com.brirenix.musicstory.AlbumPhotoMultiSelectActivity;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.brirenix.net.RequestUtil;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every screen of the manifest opens (and closes) for a logged-in user with the extras its callers give: its
 * layout holds the views, of the types, that its code finds.
 */
public class ScreensTest extends AppTest {

    @Test
    public void everyScreenOpens() throws Exception {
        // The returned user id is passed as the "userid" extra.
        int uid = loginUser("13400000007");
        final RequestUtil request = new RequestUtil();
        currentBaby("Bao", 100, 0);
        request.getBabyDetail(MyApplication.getBabyId());
        // This static list is reset to an empty list before any screen opens.
        AlbumPhotoMultiSelectActivity.photoIdList = new ArrayList<Long>();
        List<String> failed = new ArrayList<String>();
        for (ActivityInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            try {
                // The same extras go to every screen: a user id, a two-item string list, a select
                // model, type 2 and the baby id as a string.
                Intent intent = new Intent()
                        .putExtra("userid", uid)
                        .putStringArrayListExtra("itemStringList", new ArrayList<String>(Arrays.asList("a", "b")))
                        .putExtra("select_modle", new PhotoSelectModle())
                        .putExtra("type", 2).putExtra("babyId", "" + MyApplication.getBabyId());
                // A manifest entry that is not an Activity fails the cast here and is recorded
                // like any other failure.
                start(Class.forName(info.name).asSubclass(Activity.class), intent);
            } catch (Throwable e) {
                StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                String[] lines = w.toString().split("\n");
                StringBuilder b = new StringBuilder(info.name);
                // At most 12 trace lines are kept; a shorter trace is copied whole.
                for (int i = 0; i < Math.min(12, lines.length); i++) b.append("\n   ").append(lines[i]);
                failed.add(b.toString());
            }
        }
        // The assertion message lists all recorded failures, one block per screen.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
