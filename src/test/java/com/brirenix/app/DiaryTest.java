/*
 * Drives the diary-creation screen under Robolectric against the test server that AppTest sets up.
 * Each test logs a user in, makes a baby current, fills the diary text and taps save. It then
 * reads the baby's recent diaries back through RequestUtil to check what the server stored. The
 * voice test also feeds the screen's recorder two seconds of microphone input, waits on the
 * on-screen clock, and checks the day-details list that the save opens.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.CreateDiaryActivity;
import com.brirenix.activity.DiaryDetailsActivity;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.DiaryResult;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** A text or voice diary is saved to the server and the album's diaries are refreshed. */
public class DiaryTest extends AppTest {

    @Test
    public void textDiaryIsSaved() throws Exception {
        loginUser("13100000011");
        final RequestUtil request = new RequestUtil();
        // The birthday is sixty days before now, at 86400000 ms per day times 60.
        request.createBaby("Tiantian", System.currentTimeMillis() - 86400000L * 60, 0, 2);
        // Makes the first listed baby current, so the read-back through MyApplication.getBabyId()
        // below queries this baby.
        MyApplication.setBabyInfo(request.getBabies().babyItemList.get(0).baby);

        final CreateDiaryActivity diary = start(CreateDiaryActivity.class, new Intent());
        ((EditText) diary.findViewById(R.id.diary_et)).setText("First smile today");
        diary.findViewById(R.id.save_ll).performClick();
        // Waiting for the screen to finish keeps the server query from running before the save has
        // been handled.
        waitFor(diary::isFinishing);
        DiaryResult saved = request.getRecentDiaries(MyApplication.getBabyId(), 0);
        assertEquals(1, saved.diaryList.size());
        assertEquals("First smile today", saved.diaryList.get(0).content);
    }

    /** A recording made on the diary screen is uploaded and saved with the text as a voice diary. */
    @Test
    public void voiceDiaryIsSaved() throws Exception {
        loginUser("13100000012");
        RequestUtil request = new RequestUtil();
        request.getBabyDetail(currentBaby("Xiaoyu", 60, 1));
        final CreateDiaryActivity diary = start(CreateDiaryActivity.class, new Intent());
        diary.findViewById(R.id.add_voice_rl).performClick();
        // The recorder is read from the screen's field by reflection so the helper can feed it two
        // seconds of sound.
        microphoneRecords(ReflectionHelpers.getField(diary, "recorder"), 2);
        TextView clock = (TextView) diary.findViewById(R.id.record_tv);
        // The clock has to reach two seconds before recording stops, which gives the saved voice
        // the duration of 2 checked below.
        waitFor(() -> clock.getText().toString().equals("录制中 00:00:02"));
        tapOnScreen(diary.findViewById(R.id.finish_record_iv));
        ((EditText) diary.findViewById(R.id.diary_et)).setText("Singing");
        diary.findViewById(R.id.save_ll).performClick();
        // Saving a voice diary queues the day-details screen, which is started by hand from that
        // intent.
        DiaryDetailsActivity day = start(DiaryDetailsActivity.class, nextStartedOf(DiaryDetailsActivity.class));

        DiaryInfo saved = request.getRecentDiaries(MyApplication.getBabyId(), 0).diaryList.get(0);
        assertEquals(2, saved.type);
        assertEquals("Singing", saved.content);
        // voiceData holds a JSON array of voices, and the first voice carries the two recorded
        // seconds.
        assertEquals(2, DiaryInfo.parseVoices(new JSONArray(saved.voiceData)).get(0).duration);
        ListView rows = (ListView) day.findViewById(R.id.diary_lv);
        // The list fills asynchronously, so the row is built only once the adapter reports one
        // item.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.voice_bar).getVisibility());
        // The duration label is the seconds followed by a double quote, so 2 is shown as 2".
        assertEquals("2\"", ((TextView) row.findViewById(R.id.voice_duration_tv)).getText().toString());
    }
}
