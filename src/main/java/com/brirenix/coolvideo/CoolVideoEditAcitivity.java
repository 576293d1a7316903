/*
 * Plays a picked video in a loop on a SurfaceView while a controller view lets the user layer an
 * effect, stickers and music over it. It then hands the edit to the upload service and opens the
 * result page. onCreate wires the views, registers on EventBus and asks the manager for sticker
 * data, which comes back through onEventMainThread. The sticker page is opened with that data, and
 * its pick returns through onActivityResult. The player is created when the surface appears and
 * released when it goes, while the controller's music follows onResume, onPause and onDestroy.
 */
package com.brirenix.coolvideo;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.solderio.service.UploadService;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.common.RescodeType;
import com.brirenix.diary.DiaryParserResult;
import com.brirenix.diary.SelectTietuActivity;
import com.brirenix.diary.TietuItem;
import com.brirenix.diary.event.DiaryModleEvent;
import com.brirenix.diary.manager.DiaryModleLoadManager;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.media.cool.interfaces.CoolOwnerInterface;
import com.brirenix.media.cool.view.CoolControllerView_videoEdit;
import com.brirenix.util.ImageUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

/**
 * CoolVideo 视频编辑页面
 * 
 */

public class CoolVideoEditAcitivity extends BaseActivity implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private CoolControllerView_videoEdit coolControllerView;
    private SurfaceHolder surfaceHolder;
    /**
     * Exists only while the surface does: it is created in surfaceCreated and released and nulled
     * in surfaceDestroyed.
     */
    private MediaPlayer mediaPlayer;
    private String srcVideoPath;
    private Handler handler;
    /**
     * Set by the first edit-type event and then kept; it is passed to the sticker page and also
     * served to the controller.
     */
    private DiaryParserResult diaryParserResult; //tietu数据
    /**
     * Destroyed and nulled on a successful result or in onDestroy, whichever comes first; the null
     * checks let both paths run.
     */
    private DiaryModleLoadManager modleLoadManager = new DiaryModleLoadManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.cool_video_edit_layout);
        getViews();
        setViews();
        // Registering before requestDiaryModle means an event posted by that request finds this
        // activity already subscribed.
        EventBus.getDefault().register(this);
        modleLoadManager.requestDiaryModle();
        // init runs after getViews because it resizes surfaceView and coolControllerView, which
        // getViews looks up.
        init();
    }

    @Override
    protected void getViews() {
        surfaceView = (SurfaceView) findViewById(R.id.vedio_sv);
        coolControllerView = (CoolControllerView_videoEdit) findViewById(R.id.coolCtrlView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The push-buffer type is what MediaPlayer needs to draw into this surface on old Android
        // versions; newer versions set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        findViewById(R.id.back_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.save_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCoolVideo();
            }
        });
    }
    
    @Override
    protected void setViews() {
        coolControllerView.setCoolOwnerInterface(new CoolOwnerInterface() {
            @Override
            public void openTietuPage() {
                Intent intent = new Intent(CoolVideoEditAcitivity.this, SelectTietuActivity.class);
                intent.putExtra("data", diaryParserResult);
                // 0X3DF is the request code onActivityResult checks to recognise the sticker pick.
                startActivityForResult(intent, 0X3DF);
            }

            @Override
            public DiaryParserResult getDiaryParserResult() {
                return diaryParserResult;
            }
        });
    }

    private void init() {
        srcVideoPath = getIntent().getStringExtra("videoPath");
        
        int videowidth = getIntent().getIntExtra("videoWidth", 0);
        int videoHeight = getIntent().getIntExtra("videoHeight", 0);
        //横向视频按屏幕宽度调整surface和cool container尺寸
        if (videoHeight > 0 && videowidth > videoHeight) {
            // Example: a 1920x1080 video on a 1080-pixel-wide screen gives a height of
            // 1080*1080/1920 = 607 after integer division. Portrait, square or unknown sizes
            // (height defaults to 0) keep the layout's own size.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            param.width = MyApplication.getScreenWidth();
            param.height = param.width * videoHeight / videowidth;
            surfaceView.setLayoutParams(param);
            coolControllerView.setControllerSize(videowidth, videoHeight);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DiaryModleEvent e) {
        // Only the first edit-type event is taken: once diaryParserResult is set, later events are
        // ignored, whatever its rescode.
        if (e.type == DiaryModleEvent.TYPE_EDIT && diaryParserResult == null) {
            diaryParserResult = e.result;
            // On success the manager is no longer needed and is destroyed; on failure it is kept
            // and only a toast is shown.
            if (diaryParserResult.rescode == RescodeType.SUCCESS) {
                if (modleLoadManager != null) {
                    modleLoadManager.destroy();
                    modleLoadManager = null;
                }
            } else {
                ToastUtil.shortToast("获取数据失败");
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // A fresh player reads srcVideoPath, draws into this holder, and starts looping as soon as
        // the asynchronous prepare completes. An IOException from setDataSource is only logged.
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(srcVideoPath);
                mediaPlayer.setDisplay(surfaceHolder);  
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
                mediaPlayer.setScreenOnWhilePlaying(true);  
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()  
                {    
                    @Override  
                    public void onPrepared(MediaPlayer mp)  
                    {  
                        mp.start();  
                        mp.setLooping(true);  
                    }  
                });  
                mediaPlayer.prepareAsync();  
            } catch (IOException e) {  
                e.printStackTrace();  
            } 
        } else {
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Because the player is released here, a later surfaceCreated builds a new one and
        // playback restarts from the beginning.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        // Only the controller's music is paused here; the video stops through surfaceDestroyed
        // when the surface goes away.
        coolControllerView.pauseMusic();
        super.onPause();
    }

    @Override
    protected void onResume() {
        coolControllerView.playMusic();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        coolControllerView.releaseMusic();
        if (modleLoadManager != null) {
            modleLoadManager.destroy();
            modleLoadManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only after both checks pass; a null sticker leaves the controller
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 0X3DF) {
            TietuItem tietuItem = (TietuItem) data.getSerializableExtra("tietu");
            if (tietuItem != null) {
                // The type "default" asks for a tip view rather than a sticker item.
                if(StringUtil.equal(tietuItem.type, "default")){
                    coolControllerView.addTipView();
                } else {
                    coolControllerView.addTietuItem(tietuItem);
                }
            }
        }
    }


    // 保存cool视频
    private void saveCoolVideo() {
        // Saving is refused when no effect is picked ("" before any pick, "empty" for 无) and the
        // sticker list is null. A non-null empty list still passes.
        if ((StringUtil.isEmpty(coolControllerView.getCoolType()) || StringUtil.equal(coolControllerView.getCoolType(), "empty"))
                && coolControllerView.getCoolInfoList() == null) {
            toastString("请至少选择一种特效或者贴纸");
            return;
        } else {
            //when 完成编辑
            PhotoInfo pi = new PhotoInfo();
            // The PhotoInfo describes the edit to the upload service. It carries the source path,
            // the video flags, the effect, the music flag and the sticker list from the
            // controller, plus the current location when one is known.
            pi.setPath_absolute(srcVideoPath);
            pi.isVideo = true;
            pi.setSelfShot(false);
            pi.isCoolVideoEdit = true;
            pi.coolType = coolControllerView.getCoolType();
            pi.coolPendant = null;
            pi.hasMusicEffect = coolControllerView.hasMusicEffect();
            pi.coolTietuInfoArrayList = coolControllerView.getCoolInfoList();
            LocationInfo location = MyApplication.getLocation();
            if (location != null) {
                pi.location = location.address;
                pi.latitude = location.latitude;
                pi.longitude = location.lontitude;
            }

            // A single item still travels as a list, since the service is asked for its
            // multi-upload mode.
            ArrayList<PhotoInfo> pathList = new ArrayList<PhotoInfo>();
            pathList.add(pi);
            Intent serviceIntent = new Intent(this, UploadService.class);
            serviceIntent.putExtra("upload_type", "upload_multi");
            serviceIntent.putExtra("upload_path_list", pathList);
            startService(serviceIntent);

            // when 跳转结果页
            Intent nextIntent = new Intent(this, CoolVideoSaveResultActivity.class);
            // This PhotoInfo's editTimeInMillis becomes the key the result page compares with the
            // editTime of upload broadcasts; finish() then removes the edit page.
            nextIntent.putExtra("recordTime", ImageUtil.getVideoRecordTime(srcVideoPath));
            nextIntent.putExtra("editTime", pi.editTimeInMillis);
            startActivity(nextIntent);
            finish();
        }
    }
}
