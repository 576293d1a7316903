/*
 * Lets the user pick a background track from the list passed in the launching intent, preview it,
 * and return the choice to the caller. handleData builds the adapter and wires three sets of
 * callbacks. Download progress and completion refresh the list and may start playback, play-state
 * changes redraw the list, and row or icon clicks go through itemClick. currentMusicInfo is the
 * selection that itemClick, the download callback and setResultData all read. A track named by the
 * intent's musicInfo extra is stored in tempInfo and applied by the first onResume, which runs
 * after onCreate has built the list.
 */
package com.brirenix.musicstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.bean.PageState;
import com.brirenix.common.RescodeType;
import com.brirenix.musicstory.adapter.MusicChooseAdapter;
import com.brirenix.musicstory.adapter.RecyclerColorDivider;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.musicstory.modle.MusicDownModle;
import com.brirenix.musicstory.modle.MusicPlayModle;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.List;

public class MusicChooseActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private LinearLayout promptLL;
    private ProgressBar promptPB;
    private TextView promptTV;
    /**
     * Holds the list result from the intent; handleData overwrites it only when the load
     * succeeded.
     */
    private MusicTplResult musicTplResult;
    
    private LinearLayout backLL;
    private TextView saveTV;
    
    private MusicDownModle musicDownModle;
    private MusicPlayModle musicPlayModle;
    
    /**
     * The selected track. itemClick clears the old track's select flag before setting the new one,
     * so at most one item is marked. It stays null until a click or the first onResume selects
     * something, and setResultData refuses to return while it is null.
     */
    private MusicInfo currentMusicInfo;
    
    private MusicChooseAdapter adapter;
    /**
     * The list entry whose name matches the musicInfo extra. The first onResume consumes it and
     * resets it to null, so later resumes restart playback instead of selecting it again.
     */
    private MusicInfo tempInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicstory_music_choose);
        getViews();
        setViews();
        // Must run after getViews, because handleData writes to the prompt views and the
        // RecyclerView.
        initData();
    }

    @Override
    protected void getViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        promptLL = (LinearLayout) findViewById(R.id.prompt_ll);
        promptPB = (ProgressBar) findViewById(R.id.prompt_pb);
        promptTV = (TextView) findViewById(R.id.prompt_tv);
        saveTV = (TextView) findViewById(R.id.save_tv);
    }

    @Override
    protected void setViews() {
        saveTV.setOnClickListener(this);
        
        LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        recyclerView.addItemDecoration(new RecyclerColorDivider(0xffe2d2d5, 
                getResources().getDimensionPixelOffset(R.dimen.size_45dp)));
        
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    /**
     * The two models are created before handleData runs, because handleData attaches its callbacks
     * to them.
     */
    private void initData() {
        musicDownModle = new MusicDownModle();
        musicPlayModle = new MusicPlayModle();
        musicTplResult = (MusicTplResult) getIntent().getSerializableExtra("musicTplResult");
        handleData(musicTplResult);
    }
    
    private void handleData(MusicTplResult musicTplResult) {
        // Success needs a non-null result, a SUCCESS rescode and a non-empty list. Otherwise the
        // error text is shown and no adapter is created.
        boolean loadSuccess = musicTplResult != null && musicTplResult.rescode == RescodeType.SUCCESS 
                && musicTplResult.musicList != null && musicTplResult.musicList.size() > 0;
        
        MusicInfo curMusicInfo = (MusicInfo) getIntent().getSerializableExtra("musicInfo");
        String musicName;
        // Without a musicInfo extra the name falls back to an empty string rather than null.
        if (curMusicInfo == null) {
            musicName = "";
        } else {
            musicName = curMusicInfo.name;
        }
        if (loadSuccess) {
            this.musicTplResult = musicTplResult;
            promptLL.setVisibility(View.GONE);
            List<MusicInfo> musicList = musicTplResult.musicList;
            int size = musicList.size();
            int selectIndex = 0;
            // Linear search by name, where the first match wins. With names [a, b, c] and extra
            // name b, selectIndex becomes 1 and tempInfo is b. With no match, selectIndex stays 0
            // and tempInfo stays null.
            for (int i = 0; i < size; i++) {
                MusicInfo musicInfo = musicList.get(i);
                if (StringUtil.equal(musicName, musicInfo.name)) {
                    selectIndex = i;
                    tempInfo = musicInfo;
                    break;
                }
            }
            
            adapter = new MusicChooseAdapter(this, musicTplResult.musicList);
            musicDownModle.setCallback(new MusicDownModle.DownCallback() {
                
                @Override
                public void downProgressChange() {
                    // The adapter update is posted with runOnUiThread so the list is always
                    // touched on the main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.refreshProgress();
                        }
                    });
                }
                
                @Override
                public void downFinish(final MusicInfo musicInfo) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The finished track plays only if it is still the selection (compared
                            // by reference) and the page is not in the onMiss state. A download
                            // that finishes after the user picked another track or left the page
                            // does not start audio.
                            if (currentMusicInfo == musicInfo && pageState != PageState.onMiss) {
                                musicPlayModle.playMusic(currentMusicInfo);
                            }
                            adapter.refreshPlayData();
                        }
                    });
                }
                
                @Override
                public void downError(MusicInfo musicInfo) {
                    AsyncToast("下载失败");
                }
            });
            musicPlayModle.setCallback(new MusicPlayModle.Callback() {
                @Override
                public void onPlayStateChange() {
                    adapter.refreshPlayData();
                }
                
                @Override
                public void onError() {
                    toastString("播放失败");
                }
            });
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new MusicChooseAdapter.OnItemClick() {
                @Override
                public void onItemClick(MusicInfo musicInfo) {
                    itemClick(musicInfo);
                }
                
                @Override
                public void onIconClick(MusicInfo musicInfo) {
                    // Tapping the icon of a track not yet downloaded only starts the download and
                    // leaves the selection unchanged. Playback stops unless the player already
                    // holds this same track. For a downloaded track the icon acts like a row
                    // click.
                    if (!musicInfo.downSuccess()) {
                        if (musicPlayModle.getMusicInfo() != musicInfo) {
                            musicPlayModle.stopMusic();
                        }
                        musicDownModle.downMusic(musicInfo);
                        toastString("正在下载 " + musicInfo.name);
                    } else {
                        onItemClick(musicInfo);
                    }
                }
            });
            // Scrolls so the preselected track is visible, or to the top when none matched.
            recyclerView.scrollToPosition(selectIndex);
        } else {
            promptPB.setVisibility(View.GONE);
            promptTV.setText("加载音乐数据失败");
        }
    }
    
    /**
     * Moves the selection to musicInfo. A downloaded track plays at once. Otherwise playback stops
     * and a download starts, and downFinish later plays the track if it is still current. Both
     * adapter refreshes follow so the select flags and play state redraw.
     */
    private void itemClick(MusicInfo musicInfo) {
        if (currentMusicInfo != null) {
            currentMusicInfo.select = false;
        }
        currentMusicInfo = musicInfo;
        currentMusicInfo.select = true;
        if (musicInfo.downSuccess()) {
            musicPlayModle.playMusic(musicInfo);
        } else {
            musicPlayModle.stopMusic();
            musicDownModle.downMusic(musicInfo);
            toastString("正在下载 " + musicInfo.name);
        }
        adapter.refreshSelect();
        adapter.refreshPlayData();
    }
    
    /**
     * Returns the selection under the key "music" with RESULT_OK and closes. With nothing selected
     * it only shows a toast.
     */
    private void setResultData() {
        if (currentMusicInfo == null) {
            toastString("还没有选择音乐");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("music", currentMusicInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_tv:
            setResultData();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops this screen's download and playback before the base class tears down.
        musicDownModle.stopDown();
        musicPlayModle.stopMusic();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        musicPlayModle.pauseMusic();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // On the first resume, itemClick applies the preselected track, which may start a
        // download. Later resumes restart whatever onPause paused.
        if (tempInfo != null) {
            itemClick(tempInfo);
            tempInfo = null;
        } else {
            musicPlayModle.restartMusic();
        }
        super.onResume();
    }
}
