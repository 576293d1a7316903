/*
 * Shows a letter passed in the intent as HTML, typing it out one character every 100 ms while
 * keeping the scroll view at the bottom. After the last character, an open button appears; it
 * starts ActiveActivity with the letter's diary info and finishes this screen. While the typing
 * starts, a background thread reports the letter to the server through RequestUtil. The Back key
 * is swallowed, so the open button is the way out.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.bean.PageState;
import com.brirenix.musicstory.bean.MusicLetterResult;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

public class MusicStoryFeelingActivity extends BaseActivity {

    private TextView textTV;
    private TextView openTV;
    private TextView titleTV;
    private LinearLayout openLL;
    private ScrollView scrollview;
    private Handler handler = new Handler();
    private Spanned txtSpanned;
    private int totalCount;
    private final String htmlText = "亲爱的乐乐妈妈：<br>&#12288;&#12288;你好！<br>&#12288;&#12288;乐乐来达到口袋宝宝已经<font color=\"#ff665c\">130</font>天了。我们为乐乐保管了<font color=\"#ff665c\">2122</font>张照片，<font color=\"#ff665c\">231</font>个视频。有<font color=\"#ff665c\">3</font>个家人，每天一起看乐乐。<br>&#12288;&#12288;今天，我们为乐乐只做了<font color=\"#ff665c\">专属的音乐故事</font>，送给你，愿乐乐在我们的见证下，一天天茁壮成长。<br>&#12288;&#12288;我们爱你<font color=\"#ff665c\">♥</font>";
    private MusicLetterResult musicLetterResult;
    
    /**
     * Number of characters currently shown. It is reset to 0 before the first tick.
     */
    private int count =0;
    // reveals the letter one character every 100 ms, then shows the open button
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Ticks stop once the page state is onMiss. For example, with totalCount 3, ticks 1 to
            // 3 show 1, 2 and 3 characters, and tick 4 reveals the open button without scheduling
            // another tick.
            if(pageState != PageState.onMiss){
                count++;
                if(count <= totalCount){
                    textTV.setText(txtSpanned.subSequence(0, count));
                    handler.postDelayed(runnable, 100);
                }else{
                    openLL.setVisibility(View.VISIBLE);
                    
                }
                // The scroll is posted rather than run inline, so it runs after the current
                // message has updated the text.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeling_music_story);
        getViews();
        setViews();
        initData();
    }
    
    private void initData() {
        musicLetterResult = (MusicLetterResult) getIntent().getSerializableExtra("musicLetterResult");
        // Without a letter in the intent, no text is typed, no request is sent and the open button
        // has no listener.
        if(musicLetterResult != null){
            txtSpanned = Html.fromHtml(musicLetterResult.letter);
            totalCount = txtSpanned.length();
            count = 0;
            handler.post(runnable);
            openTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MusicStoryFeelingActivity.this,ActiveActivity.class);
                    intent.putExtra("diary", musicLetterResult.diaryInfo);
                    startActivity(intent);
                    finish();
                }
            });
            
            // The request runs off the main thread, and its result is not used.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    new RequestUtil().replayStoryLetter(MyApplication.getBabyId());
                }
            }.start();
        }
    }

    @Override
    protected void getViews() {
        textTV = (TextView)findViewById(R.id.text);
        openTV = (TextView)findViewById(R.id.open);
        titleTV = (TextView)findViewById(R.id.title_tv);
        openLL = (LinearLayout)findViewById(R.id.open_ll);
        scrollview = (ScrollView)findViewById(R.id.scrollview);
    }

    @Override
    protected void setViews() {
        // One asset font is loaded once and shared by the three text views.
        Typeface ttf = Typeface.createFromAsset(getAssets(), "font/bygfz_3500.ttf");
        textTV.setTypeface(ttf);
        openTV.setTypeface(ttf);
        titleTV.setTypeface(ttf);
    }
    
    @Override
    protected void onDestroy() {
        // Pending typing ticks are removed so the runnable does not touch views after the activity
        // is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is consumed with no action.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
