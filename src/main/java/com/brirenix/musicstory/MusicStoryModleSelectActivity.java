/*
 * Shows the available music templates in a two-column staggered grid so one can be chosen for the
 * story passed in the intent. Tapping a template opens MusicStoryBrowserActivity at once if its
 * preview path is already cached. Otherwise a preview request is started through
 * MusicStoryPreviewEvent, and the tapped template is remembered in currentMusicTemplate until the
 * matching event arrives over EventBus. Successful previews for other templates are cached, so
 * later taps skip the request.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.musicstory.adapter.MusicModleSelectAdapter;
import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.bean.MusicTemplate;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.net.okhttp.eventbus.MusicStoryPreviewEvent;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class MusicStoryModleSelectActivity extends MusicStoryBaseActivity implements View.OnClickListener,MusicModleSelectAdapter.OnMusicStoryModleSelectCallback{

    private RecyclerView recyclerView;
    private MusicModleSelectAdapter adapter;
    private LinearLayout backLL;
    private TextView saveTV;
    private MusicTplResult musicTplResult;
    private MusicStoryData storyData;
    /**
     * Maps a template id to the local preview path returned for it. The map is kept only for this
     * activity instance.
     */
    private HashMap<String, String> idUrlMap = new HashMap<String, String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_story_modle_select);
        EventBus.getDefault().register(this);
        getViews();
        setViews();
        initData();
    }
    
    private void initData() {
        musicTplResult = (MusicTplResult) getIntent().getSerializableExtra("musicTplResult");
        storyData = (MusicStoryData) getIntent().getSerializableExtra("storyData");
        adapter = new MusicModleSelectAdapter(this,musicTplResult);
        adapter.setOnMusicStoryModleSelectCallback(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void getViews() {
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        backLL = (LinearLayout)findViewById(R.id.back_ll);
        saveTV = (TextView)findViewById(R.id.save_tv);
    }

    @Override
    protected void setViews() {
        backLL.setOnClickListener(this);
        saveTV.setOnClickListener(this);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_tv:
            
            break;
            
        case R.id.back_ll:
            finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        if(adapter != null){
            adapter.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onModleSelect(MusicTemplate mt,int position) {
        if(mt != null){
            // An empty or missing path means no preview has succeeded yet for this template.
            String url = idUrlMap.get(mt.templateId);
            if(StringUtil.isEmpty(url)){
                getPreview(mt);
            }else{
                if(mt != null){
                    Intent intent = new Intent(this,MusicStoryBrowserActivity.class);
                    intent.putExtra("musicTemplate", mt);
                    intent.putExtra("storyData", storyData);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    // Clears any pending template, so a late preview event for it is only cached
                    // and does not open a second browser.
                    currentMusicTemplate =null;
                }
            }
        }
    }
    
    /**
     * The template whose preview is awaited, or null when nothing is pending.
     */
    private MusicTemplate currentMusicTemplate;

    private void getPreview(MusicTemplate musicTemplate){
        showProgressDial("加载预览模板中...");
        currentMusicTemplate = musicTemplate;
        // The shared storyData is updated with the template id before the request, and the same
        // object is later passed to the browser.
        storyData.tplId = currentMusicTemplate.templateId;
        MusicStoryPreviewEvent.request(currentMusicTemplate, storyData);
    }
    
    /**
     * An event matching the pending template closes the progress dialog and either toasts the
     * error or caches the path and opens the browser. Non-matching events are cached only when
     * they carry no error.
     */
    public void onEventMainThread(MusicStoryPreviewEvent event) {
        if(currentMusicTemplate != null && StringUtil.equal(event.tplId,currentMusicTemplate.templateId)){
            dismissProgressDial();
            if(!StringUtil.isEmpty(event.errorMsg)){
                ToastUtil.shortToast(event.errorMsg);
            }else{
                idUrlMap.put(event.tplId, event.localPath);
                if(currentMusicTemplate != null){
                    Intent intent = new Intent(this,MusicStoryBrowserActivity.class);
                    intent.putExtra("musicTemplate", currentMusicTemplate);
                    intent.putExtra("storyData", storyData);
                    intent.putExtra("url", event.localPath);
                    startActivity(intent);
                    currentMusicTemplate =null;
                }
            }
        }else if(StringUtil.isEmpty(event.errorMsg)){
            // Keeps the path so a later tap on that template opens immediately.
            idUrlMap.put(event.tplId, event.localPath);
            
        }
    }

    
}
