/*
 * Shows the outcome of a saved effect video by listening for upload-progress broadcasts and
 * feeding progress and status text into a share popup. init reads the record and edit times from
 * the launching intent and registers the receiver, which keeps only broadcasts whose editTime
 * matches this page. Tapping a platform stores the choice in sharePlatform and shows the popup.
 * shareVideo then shares to that platform, but only once a broadcast has supplied a positive
 * photoId. The receiver is unregistered in onDestroy.
 */
package com.brirenix.coolvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.brirenix.BaseActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.popupwind.CoolVideoSharePopup;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 保存Cool video后操作页
 * 
 */

public class CoolVideoSaveResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 分享平台
     * 
     */
    public enum SharePlatform {
        /**
         * Each value maps to one branch of shareVideo; meipai is the one that shares the local
         * file instead of the uploaded item.
         */
        wxCircle, weixin, qzone, weibo, qq, meipai
    }

    /**
     * Falls back to the current time when the launching intent has no recordTime; it is passed to
     * the share calls.
     */
    private long recordTime;
    /**
     * Key for matching broadcasts. It defaults to 0, while a broadcast's missing editTime reads as
     * -1, so the two defaults never match.
     */
    private long editTimeMillis;
    private CoolVideoSharePopup sharePopup;
    private BroadcastReceiver uploadReceiver;
    /**
     * Stays 0 until a matching broadcast carries a positive id; until then shareVideo does
     * nothing.
     */
    private long photoId = 0;
    private String videoCover;
    /**
     * Preset to wxCircle and overwritten by each platform tap before the popup shows.
     */
    private SharePlatform sharePlatform = SharePlatform.wxCircle;
    private String coolVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cool_video_edit_result_layout);
        getViews();
        setViews();
        init();
    }

    @Override
    protected void getViews() {
        if (sharePopup == null) {
            sharePopup = new CoolVideoSharePopup(this);
        }
    }

    @Override
    protected void setViews() {
        findViewById(R.id.backLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                return;
            }
        });

        findViewById(R.id.goDynamicLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dynamicIntent = new Intent(CoolVideoSaveResultActivity.this, BabyMainActivity.class);
                // Asks the main screen to switch to its dynamic tab; this page then finishes so it
                // is not left behind.
                dynamicIntent.putExtra("switch_to", "dynamic");
                dynamicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dynamicIntent);
                finish();
            }
        });

        findViewById(R.id.circleLayout).setOnClickListener(this);
        findViewById(R.id.weixinLayout).setOnClickListener(this);
        findViewById(R.id.qzoneLayout).setOnClickListener(this);
        findViewById(R.id.weiboLayout).setOnClickListener(this);
        findViewById(R.id.qqLayout).setOnClickListener(this);
        findViewById(R.id.meipaiLayout).setOnClickListener(this);
    }

    private void init() {
        recordTime = getIntent().getLongExtra("recordTime", System.currentTimeMillis());
        editTimeMillis = getIntent().getLongExtra("editTime", 0);
        registerUploadReceiver();
    }


    private void registerUploadReceiver() {
        // The receiver object is built once and reused by repeat calls, but registration runs on
        // every call.
        if (uploadReceiver == null) {
            uploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (StringUtil.equal(intent.getAction(), "com.ralmeza.cool_video_upload_media_change")) {
                        //when 检测page对应媒体上传动作
                        long _editTime = intent.getLongExtra("editTime", -1);
                        // Broadcasts for other uploads carry a different editTime and are dropped
                        // here.
                        if (_editTime == editTimeMillis) {
                            int percent = intent.getIntExtra("percent", 0);
                            // A percent of 0, or a missing one, leaves the progress display as it
                            // was.
                            if (percent > 0 && sharePopup != null) {
                                sharePopup.setProcess(percent);
                            }

                            String processMsg = intent.getStringExtra("processMsg");
                            if (sharePopup!=null && !StringUtil.isEmpty(processMsg)) {
                                sharePopup.setProcessMsg(processMsg);
                            }

                            // photoId is re-read from every matching broadcast and becomes 0 when
                            // absent. A positive value marks the upload as done and brings the
                            // file path and cover path with it.
                            photoId = intent.getLongExtra("photoId", 0);
                            if (photoId > 0) {
                                coolVideoPath = intent.getStringExtra("filePath");
                                videoCover = intent.getStringExtra("coverPath");
                                if (sharePopup != null) {
                                    sharePopup.setComplete();
                                }
                            }
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralmeza.cool_video_upload_media_change");
        // From API 33 a runtime receiver is registered with an export flag; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadReceiver != null) {
            // Unregistering and nulling keeps the receiver from outliving the activity.
            unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.circleLayout:
                sharePlatform = SharePlatform.wxCircle;
                // Each platform case records the choice and shows the same centred popup; the
                // sharing itself waits for shareVideo.
                sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.weixinLayout:
                sharePlatform = SharePlatform.weixin;
                sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.qzoneLayout:
                sharePlatform = SharePlatform.qzone;
                sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.weiboLayout:
                sharePlatform = SharePlatform.weibo;
                sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.qqLayout:
                sharePlatform = SharePlatform.qq;
                sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.meipaiLayout:
                sharePlatform = SharePlatform.meipai;
                sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
        }
    }

    public void shareVideo() {
        // Without a positive photoId the upload has not reported completion, so nothing is shared.
        if (photoId > 0) {
            switch (sharePlatform) {
                case wxCircle:
                    SocialShareUtil.getInstance().shareVideoToPlatform(photoId, videoCover, recordTime, SHARE_MEDIA.WEIXIN_CIRCLE,
                            CoolVideoSaveResultActivity.this);
                    break;
                case weixin:
                    SocialShareUtil.getInstance().shareVideoToPlatform(photoId, videoCover, recordTime, SHARE_MEDIA.WEIXIN,
                            CoolVideoSaveResultActivity.this);
                    break;
                case qzone:
                    SocialShareUtil.getInstance().shareVideoToPlatform(photoId, videoCover, recordTime, SHARE_MEDIA.QZONE,
                            CoolVideoSaveResultActivity.this);
                    break;
                case weibo:
                    SocialShareUtil.getInstance().shareVideoToPlatform(photoId, videoCover, recordTime, SHARE_MEDIA.SINA,
                            CoolVideoSaveResultActivity.this);
                    break;
                case qq:
                    SocialShareUtil.getInstance().shareVideoToPlatform(photoId, videoCover, recordTime, SHARE_MEDIA.QQ,
                            CoolVideoSaveResultActivity.this);
                    break;
                case meipai:
                    // Meipai gets the local file path from the final broadcast; the other
                    // platforms get the server id, the cover and the record time.
                    SocialShareUtil.getInstance().shareVideoToMeipai(coolVideoPath,CoolVideoSaveResultActivity.this);
                    break;
            }
        }
    }
}
