/*
 * Shows a web preview of a music story built from the template and story data in the launch
 * intent, and uploads the story when save is pressed. The upload model reports through onProgress,
 * onCreateError and onSuccess. On success the story is stored locally as a musical diary entry,
 * the success page opens, and a broadcast closes the other music-story screens. WebView load
 * callbacks update the title and progress view and start the page's first audio element once
 * loading finishes.
 */
package com.brirenix.musicstory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.active.WebProgressView;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.PageState;
import com.brirenix.db.DiaryTable;
import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.bean.MusicStoryUploadResult;
import com.brirenix.musicstory.bean.MusicTemplate;
import com.brirenix.musicstory.modle.MusicPreviewUploadModle;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.webview.RalmezaBrowserActivity;
import com.brirenix.view.webview.RalmezaWebView;
import com.ralmeza.brirenix.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MusicStoryBrowserActivity extends RalmezaBrowserActivity implements View.OnClickListener, MusicPreviewUploadModle.OnMusicStoryCreateCallback, RalmezaWebView.OnWebViewLoadCallback {

    private RalmezaWebView mWebView;
    private WebProgressView webProgress;
    private TextView mWebTitleTV;
    
    private RelativeLayout containerRL;
    
    private TextView hintTV;
    
    private LinearLayout backLL;
    private TextView saveTV;
    
    
    MusicPreviewUploadModle musicPreviewUploadModle = new MusicPreviewUploadModle();
    private MusicStoryData storyData;
    private MusicTemplate musicTemplate;
    
    private String url;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setConfigCallback runs before super.onCreate and uses the application context's window
        // manager, not this activity's.
        WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        setConfigCallback(windowManager);  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_story_browser);
        getViews();
        setViews();
        initData();
        overridePendingTransition(R.anim.anim_in_right_to_left, R.anim.anim_null);
    }
    
    
    private void initData() {
        try {
            // Any exception here, such as a missing extra, is only printed. The loading hint then
            // stays visible and the page is not loaded.
            musicTemplate = (MusicTemplate) getIntent().getSerializableExtra("musicTemplate");
            storyData = (MusicStoryData) getIntent().getSerializableExtra("storyData");
            // Copies the template id into the story data so the upload carries it.
            storyData.tplId = musicTemplate.templateId;
            String _url = getIntent().getStringExtra("url");
            
            hideHint();
            
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(_url);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }

    @Override
    protected void getViews() {
        mWebView = (RalmezaWebView) findViewById(R.id.active_wv);
        webProgress = (WebProgressView) findViewById(R.id.active_wpv);

        mWebTitleTV = (TextView) findViewById(R.id.web_title_tv);
        saveTV = (TextView) findViewById(R.id.save_tv);
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        
        hintTV = (TextView) findViewById(R.id.hint);
        
        containerRL = (RelativeLayout) findViewById(R.id.container_rl);
    }

    @Override
    protected void setViews() {
        backLL.setOnClickListener(this);
        saveTV.setOnClickListener(this);
        
        showHintString("数据加载中...");
        containerRL.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        setWebView(mWebView, this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        musicPreviewUploadModle.cancel();
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_ll:
            finish();
            break;
        case R.id.save_tv:
            // onSuccess sets uploaded, so after a successful save further presses only show a
            // toast.
            if (storyData.uploaded) {
                toastString("该音乐故事已生成");
                break;
            }
            // The callback is attached again before each upload starts.
            musicPreviewUploadModle.setCallback(this);
            musicPreviewUploadModle.uploadMusicStory(storyData, musicTemplate.filters);
            
            UmengEvent.sendCountData("click_music_story_save");
            break;
        default:
            break;
        }
    }


    @Override
    public void onSuccess(MusicStoryUploadResult result) {
        // Set first so a later save press is refused. The diary's record time, record date and
        // modify time all come from the same current time.
        storyData.uploaded = true;
        
        AsyncToast("上传成功");
        dismissProgressDial();
        
        final DiaryInfo diaryInfo = new DiaryInfo();
        diaryInfo.babyId = MyApplication.getBabyId();
        diaryInfo.id = result.diaryId ;
        diaryInfo.author = MyApplication.getLoginUserId();
        diaryInfo.title = storyData.title;
        diaryInfo.recordTime = System.currentTimeMillis();
        diaryInfo.recordDate = DateUtil.getDateByTime(diaryInfo.recordTime);
        diaryInfo.modifyTime = diaryInfo.recordTime;
        diaryInfo.location = storyData.address;
        diaryInfo.coordinate = storyData.coordinate;
        diaryInfo.storyLink = result.storyLink;
        diaryInfo.type = DiaryInfo.TYPE_MUSICAL;
        diaryInfo.story = storyData.getFakeStoryData();
        
        ArrayList<DiaryInfo> diaryInfoList = new ArrayList<>();
        diaryInfoList.add(diaryInfo);
        
        DiaryTable.insert(diaryInfoList);
        UmengEvent.sendCountData("save_music_story_success");
        // Starting the next page, broadcasting and finishing are posted to the main thread
        // together.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Intent intent = new Intent(MusicStoryBrowserActivity.this, MusicStorySuccessBrowserActivity.class);
                intent.putExtra("diary", diaryInfo);
                startActivity(intent);
                
                // Sent after the success page starts, so each open MusicStoryBaseActivity
                // finishes. This activity finishes itself directly.
                sendBroadcast(new Intent("com.ralmeza.brirenix.music_story.music_story_success"));
                finish();
                
            }
        });
        
        
    }


    @Override
    public void onProgress(String msg) {
        showProgressDial(msg);
    }

    @Override
    public void onCreateError(String error) {
        AsyncToast(error);
        dismissProgressDial();
    }
    
    private void showHintString(String hint) {
        hintTV.setText(hint);
        hintTV.setVisibility(View.VISIBLE);
    }
    
    private void hideHint() {
        hintTV.setVisibility(View.GONE);
    }
    
    /**
     * Walks private WebView fields by reflection to reach the static sConfigCallback and sets its
     * mWindowManager to the given window manager.
     */
    public void setConfigCallback(WindowManager windowManager) {  
        try {  
            Field field = WebView.class.getDeclaredField("mWebViewCore");
            field = field.getType().getDeclaredField("mBrowserFrame").getType().getDeclaredField("sConfigCallback");
            field.setAccessible(true);
            // sConfigCallback is static, so it is read with get(null), and its window manager is
            // replaced only when it is non-null. Any missing field or access failure is silently
            // ignored.
            Object configCallback = field.get(null);  
            if (configCallback != null) {  
                field = field.getType().getDeclaredField("mWindowManager");  
                field.setAccessible(true);  
                field.set(configCallback, windowManager);  
            }  
        } catch (Exception e) {  
            
        }    
    }


    @Override
    public void onPageFinished() {
        String titleStr = mWebView.getTitle();
        setWebTitle(titleStr);
        
        // Resets the progress view with (0, 0), the same call onProgressChanged makes at 100.
        webProgress.setProgress(0, 0);
        
        // Autoplay starts only if the page is not in the onMiss state.
        if (pageState != PageState.onMiss) {
            mWebView.loadUrl("javascript:(function() {var videos = document.getElementsByTagName('audio'); if(videos.length>0){videos[0].play();}})()");
        }
    }


    @Override
    public void onProgressChanged(int newProgress) {
        // At 40 percent the view gets setProgress(100, 40). At 100 it is reset to (0, 0).
        if (newProgress == 100) {
            webProgress.setProgress(0, 0);
        } else {
            webProgress.setProgress(100, newProgress);
        }
    }
    
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) { 
        
    }
    
    @Override
    public void onReceiveTitle(String title) {
        setWebTitle(title);
    }
    
    /**
     * A non-empty title is used unless it contains ".com", which treats URL-like titles as no
     * title. Otherwise the fixed fallback is written only when isDefaultTitle accepts the current
     * text, so a real title shown earlier is kept.
     */
    private void setWebTitle(String title) {
        String curTitle = mWebTitleTV.getText().toString();
        if (!StringUtil.isEmpty(title) && !title.contains(".com")) {
            mWebTitleTV.setText(title);
        } else if (isDefaultTitle(curTitle)){
            mWebTitleTV.setText("音乐故事");
        }
    }
}
