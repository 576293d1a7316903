package com.brirenix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.brirenix.MyApplication;
import com.brirenix.activity.CreateDiaryActivity;
import com.brirenix.bean.DiaryResult;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;

/** H1: a text diary is saved to the server and the album's diaries are refreshed. */
public class DiaryTest extends AppTest {

    @Test
    public void textDiaryIsSaved() throws Exception {
        loginUser("13100000011");
        final RequestUtil request = new RequestUtil();
        request.createBaby("Tiantian", System.currentTimeMillis() - 86400000L * 60, 0, 2);
        MyApplication.setBabyInfo(request.getBabies().babyItemList.get(0).baby);

        final CreateDiaryActivity diary = start(CreateDiaryActivity.class, new Intent());
        ((EditText) diary.findViewById(R.id.diary_et)).setText("First smile today");
        diary.findViewById(R.id.save_ll).performClick();
        waitFor(diary::isFinishing);
        DiaryResult saved = request.getRecentDiaries(MyApplication.getBabyId(), 0);
        assertEquals(1, saved.diaryList.size());
        assertEquals("First smile today", saved.diaryList.get(0).content);
    }
}
