/*
 * Sends photos, videos, invitations, app recommendations and caller-built link cards to social
 * platforms through the Umeng ShareAction builder. It also has a separate path that hands a local
 * video file to the Meipai app through its SDK. Most photo and every video share first resolve a
 * local image or thumbnail, then fetch a server share link on a worker thread and wait for it in
 * the shared mShareUrl field before building the card. Results arrive at one of three
 * UMShareListener fields: snsListener for media and generic shares, inviteListener for the WEIXIN
 * invite, and recommendListener for recommendations. Per-share state lives in singleton fields
 * (mShareUrl, mPhoto, diaryInfo, activeShareCb, inviteCb), so each share overwrites what the
 * previous one left there.
 */
package com.brirenix.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;
import com.brirenix.bean.ServerConfig;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RelationType;
import com.brirenix.db.DetectTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.net.RequestUtil;
import com.brirenix.popupwind.SharePopupWindow;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.meitu.meipaimv.sdk.openapi.IMeipaiAPI;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.io.File;

/**
 * Reached through getInstance. The share methods cast the given Context to Activity, so a
 * non-Activity context fails at that cast: inside a try block this gives a failure toast, and in
 * the other methods the exception reaches the caller.
 */
public class SocialShareUtil {
    
    /**
     * App key passed to MeipaiAPIFactory when shareVideoToMeipai creates its API object.
     */
    private final static String MEIPAI_APP_KEY = "YOUR_MEIPAI_APP_KEY";
    
    /**
     * Lazily created single instance; lockObj guards its creation in getInstance.
     */
    private static SocialShareUtil shareInst = null;
    private static Object lockObj = new Object();
    /**
     * Link produced by the last getShareUrl call. Each fetch resets it to null first, so null
     * afterwards means that request produced no link.
     */
    private String mShareUrl = null;
    
    private RequestUtil requestUtil;
    /**
     * Photo read by the worker thread in getShareUrl(Photo); it is assigned just before that
     * thread starts.
     */
    private Photo mPhoto = null;
    
    /**
     * Set by setDiaryInfo and consumed by the next sendMusicStoryShareAnalytics, which clears it
     * whatever the URL.
     */
    private DiaryInfo diaryInfo;
    
    /**
     * Set only by weixinInvate and run by inviteListener on success. Nothing in this class clears
     * it, so it stays until the next weixinInvate replaces it.
     */
    private PostListenerCallback inviteCb = null;
    /**
     * Set only by the shareTo* methods. Other paths that also use snsListener neither set nor
     * clear it before sharing, so a callback left pending by an earlier shareTo* call runs on
     * their success.
     */
    private PostListenerCallback activeShareCb = null;
    
    
    /**
     * The outer null test skips the lock once the instance exists. The inner test stops two
     * threads that both passed the outer test from each building an instance. init runs right
     * after construction so requestUtil is set.
     */
    public static SocialShareUtil getInstance() {
        if (null == shareInst) {
            synchronized (lockObj) {
                if (null == shareInst) {
                    shareInst = new SocialShareUtil();
                    shareInst.init();
                }
            }
        }
        return shareInst;
    }
    
    
    /**
     * Returns this so a caller can chain straight into a share. The stored diary is read by the
     * next music-story analytics call, which happens on the next platform chosen in
     * popSocialShareWindow.
     */
    public SocialShareUtil setDiaryInfo(DiaryInfo diaryInfo) {
        this.diaryInfo = diaryInfo;
        return this;
    }
    
    
    /**
     * Creates the RequestUtil used by both getShareUrl overloads. getInstance calls it once;
     * calling it again replaces the helper.
     */
    public void init() {
        requestUtil = new RequestUtil();
    }
    

    
    /**
     * 分享图片到微信朋友圈
     */
    public void sharePhotoToCircle(Photo photo, final Context context) {
        // Finds a readable local file. An uploading photo uses its upload source path. Otherwise
        // the cached file counts only if it exists and holds at least photo.fileSize bytes, so a
        // 300 KB partial download of a 1,000 KB photo is rejected. Failing that, the method falls
        // back to the file registered for sourceMd5. Any exception ends in a failure toast and a
        // Bugly report.
        try {
            String photoPath = null;
            if (photo.isUploading) {
                photoPath = photo.uploadingPhoto.path_absolute;
            } else {
                File photoFile = new File(Storages.getPhotoPath(photo));
                if (photoFile.exists() && photoFile.length() >= photo.fileSize) {
                    photoPath = Storages.getPhotoPath(photo);
                } else {
                    // Fallback lookup by content hash. If it returns null, new File throws
                    // NullPointerException, which the catch turns into the generic failure toast
                    // rather than the "not loaded" one.
                    photoPath = DetectTable.getPathByMd5(photo.sourceMd5);
                    File localPhotoFile = new File(photoPath);
                    if (!localPhotoFile.exists()) {
                        photoPath = null;
                    }
                }
            }
            // Null means no usable copy of the full image exists yet; the toast asks the user to
            // try again once the large image has loaded.
            if (photoPath == null) {
                Toast.makeText(context, "大图未加载完成，请稍后分享", Toast.LENGTH_SHORT).show();
                return;
            }
            // Blocks until the link request finishes; its result arrives only through mShareUrl.
            getShareUrl(photo);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(snsListener)
                .withText("口袋宝宝")
                .withTitle("快来看" + MyApplication.getBabyName() + "的照片")
                .withMedia(new UMImage(context, "file://" + photoPath))
                .withTargetUrl(mShareUrl)
                .share();
            }
        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * 分享图片到微信
     */
    public void sharePhotoToWeixin(Photo photo, final Context context) {
        // Uses the same file resolution as sharePhotoToCircle but sends the image alone, with no
        // title, text or target, so no server link is fetched.
        try {
            String photoPath = null;
            if (photo.isUploading) {
                photoPath = photo.uploadingPhoto.path_absolute;
            } else {
                File photoFile = new File(Storages.getPhotoPath(photo));
                if (photoFile.exists() && photoFile.length() >= photo.fileSize) {
                    photoPath = Storages.getPhotoPath(photo);
                } else {
                    photoPath = DetectTable.getPathByMd5(photo.sourceMd5);
                    File localPhotoFile = new File(photoPath);
                    if (!localPhotoFile.exists()) {
                        photoPath = null;
                    }
                }
            }
            if (photoPath == null) {
                Toast.makeText(context, "大图未加载完成，请稍后分享", Toast.LENGTH_SHORT).show();
                return;
            }
            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(snsListener)
            .withMedia(new UMImage(context, "file://" + photoPath))
            .share();
        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
    
    /**
     * 分享图片到QQ
     */
    public void sharePhotoToQQ(Bitmap photo, final Context context) {
        // Takes an already decoded Bitmap; null means the large image could not be obtained. The
        // share is the image only and needs no link request.
        try {
            if (photo == null) {
                Toast.makeText(context, "获取大图失败，分享失败", Toast.LENGTH_SHORT).show();
                return;
            }
            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ).setCallback(snsListener)
            .withMedia(new UMImage(context, photo))
            .share();
        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
    
    /**
     * 分享图片到QQzone
     */
    public void sharePhotoToQzone(Bitmap photo, Photo photoObj, final Context context) {
        // The Bitmap supplies the image and photoObj supplies only the server link. A missing link
        // aborts the share with its own toast.
        try {
            if (photo == null) {
                Toast.makeText(context, "获取大图失败，分享失败", Toast.LENGTH_SHORT).show();
                return;
            }
            getShareUrl(photoObj);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE).setCallback(snsListener)
                .withText("口袋宝宝")
                .withTitle("快来看" + MyApplication.getBabyName() + "的照片")
                .withMedia(new UMImage(context, photo))
                .withTargetUrl(mShareUrl)
                .share();
            }
        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * 分享图片到微博
     */
    public void sharePhotoToWeibo(Bitmap photo, final Context context) {
        // The image goes out with a caption naming the baby; no link is fetched or attached.
        try {
            if (photo == null) {
                Toast.makeText(context, "获取大图失败，分享失败", Toast.LENGTH_SHORT).show();
                return;
            }
            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA).setCallback(snsListener)
            .withText("快来看" + MyApplication.getBabyName() + "的照片")
            .withMedia(new UMImage(context, photo))
            .share();
        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
    

    /**
     * Runs the network request on a new thread and joins it at once, so the caller waits for the
     * whole request. The baby id comes from the photo when it is positive, otherwise from the
     * current baby; for example, babyId 0 uses MyApplication.getBabyId(). Resetting mShareUrl
     * first keeps the previous photo's link from being reused when this request fails.
     */
    private void getShareUrl(final Photo photo) {
        mShareUrl = null;
        mPhoto = photo;
        Thread getUrlThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                mShareUrl = requestUtil.getShareUrl(mPhoto.getPhotoId(),
                		mPhoto.babyId > 0 ? mPhoto.babyId : MyApplication.getBabyId());
                
            }
        });
        getUrlThread.start();
        // If the waiting thread is interrupted, the wait ends early. Callers then read mShareUrl
        // as it stands, typically still null, and report a link failure.
        try {
            getUrlThread.join();
        } catch (InterruptedException e) {}
    }

    
    /**
     * Same blocking fetch for a bare id. It uses the current baby's id because there is no photo
     * to carry one.
     */
    private void getShareUrl(final long photoId) {
        mShareUrl = null;
        Thread getUrlThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                mShareUrl = requestUtil.getShareUrl(photoId, MyApplication.getBabyId());
            }
        });
        getUrlThread.start();
        try {
            getUrlThread.join();
        } catch (InterruptedException e) {}
    }
    
    /**
     * 视频分享到朋友圈
     */
    public void shareVideoToCircle(final Photo photo, final Context context) {
        // Thumbnail choice: the photo thumbnail when its path is non-empty and the file exists,
        // otherwise the video thumbnail path, which is not checked. The server link then becomes
        // the video URL itself, and both title and text carry the baby's age at recording time.
        try {
            String thumbPath = Storages.getPhotoThumbPath(photo);
            File ThumbFile = null;
            // An empty path leaves ThumbFile null, which the next test treats the same as a
            // missing file.
            if (!StringUtil.isEmpty(thumbPath)) {
                ThumbFile = new File(thumbPath);
            }
            if (ThumbFile == null || !ThumbFile.exists()) {
                thumbPath = Storages.getVideoThumbPath(photo);
            }

            getShareUrl(photo);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                UMVideo umVideo = new UMVideo(mShareUrl);
                umVideo.setThumb(new UMImage(context, "file://" + thumbPath));

                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(snsListener)
                        .withTitle(getShareVideoText(photo.recordTime))
                        .withText(getShareVideoText(photo.recordTime))
                        .withMedia(umVideo)
                        .share();
            }

        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
    
	/**
	 * 视频分享到微信好友
	 */
	public void shareVideoToWeixin(final Photo photo,
			 
 final Context context) {
		// Same thumbnail, link and card steps as shareVideoToCircle, sent to WEIXIN.
		try {

			String thumbPath = Storages.getPhotoThumbPath(photo);
			File ThumbFile = null;
			if (!StringUtil.isEmpty(thumbPath)) {
				ThumbFile = new File(thumbPath);
			}
			if (ThumbFile == null || !ThumbFile.exists()) {
				thumbPath = Storages.getVideoThumbPath(photo);
			}

			getShareUrl(photo);
			if (mShareUrl == null) {
				Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
			} else {
			    UMVideo umVideo = new UMVideo(mShareUrl);
			    umVideo.setThumb(new UMImage(context, "file://" + thumbPath));

				new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)
				        .setCallback(snsListener)
				        .withTitle(getShareVideoText(photo.recordTime))
				        .withText(getShareVideoText(photo.recordTime))
				        .withMedia(umVideo)
				        .share();
			}
		} catch (Exception e) {
			Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
			CrashReport.postCatchedException(e);
		}
	}
	
	/**
     * 视频分享到QQ好友
     */
    public void shareVideoToQQ(final Photo photo, final Context context) {
        // Same steps as shareVideoToCircle, sent to QQ.
        try {
            String thumbPath = Storages.getPhotoThumbPath(photo);
            File ThumbFile = null;
            if (!StringUtil.isEmpty(thumbPath)) {
                ThumbFile = new File(thumbPath);
            }
            if (ThumbFile == null || !ThumbFile.exists()) {
                thumbPath = Storages.getVideoThumbPath(photo);
            }

            getShareUrl(photo);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                UMVideo umVideo = new UMVideo(mShareUrl);
                umVideo.setThumb(new UMImage(context, "file://" + thumbPath));

                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ)
                .setCallback(snsListener)
                        .withTitle(getShareVideoText(photo.recordTime))
                        .withText(getShareVideoText(photo.recordTime))
                        .withMedia(umVideo)
                        .share();
            }

        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
    
    /**
     * 视频分享到qqzone
     */
    public void shareVideoToQzone(final Photo photo, final Context context) {
        // Same steps as shareVideoToCircle, sent to QZONE.
        try {

            String thumbPath = Storages.getPhotoThumbPath(photo);
            File ThumbFile = null;
            if (!StringUtil.isEmpty(thumbPath)) {
                ThumbFile = new File(thumbPath);
            }
            if (ThumbFile == null || !ThumbFile.exists()) {
                thumbPath = Storages.getVideoThumbPath(photo);
            }

            getShareUrl(photo);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                UMVideo umVideo = new UMVideo(mShareUrl);
                umVideo.setThumb(new UMImage(context, "file://" + thumbPath));

                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE)
                .setCallback(snsListener)
                        .withTitle(getShareVideoText(photo.recordTime))
                        .withText(getShareVideoText(photo.recordTime))
                        .withMedia(umVideo)
                        .share();
            }

        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
 
    /**
     * 视频分享到微博
     */
    public void shareVideoToWeibo(final Photo photo, final Context context) {
        // Same thumbnail and link steps, but for SINA only the text is set, without a title.
        try {

            String thumbPath = Storages.getPhotoThumbPath(photo);
            File ThumbFile = null;
            if (!StringUtil.isEmpty(thumbPath)) {
                ThumbFile = new File(thumbPath);
            }
            if (ThumbFile == null || !ThumbFile.exists()) {
                thumbPath = Storages.getVideoThumbPath(photo);
            }

            getShareUrl(photo);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                UMVideo umVideo = new UMVideo(mShareUrl);
                umVideo.setThumb(new UMImage(context, "file://" + thumbPath));

                new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA)
                .setCallback(snsListener)
                        .withText(getShareVideoText(photo.recordTime))
                        .withMedia(umVideo)
                        .share();
            }
        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }
    
    
    /**
     * 分享到美拍 
     */

    public void shareVideoToMeipai(final String mTempPath, final Context context) {
        // Needs no server link: the local file at mTempPath goes straight to the Meipai app when
        // the installed app supports the SDK API. Otherwise a dialog appears; its confirm button
        // opens a download page with a VIEW intent, and its cancel button only dismisses.
        try {
            
            IMeipaiAPI meipaiApi = MeipaiAPIFactory.createMeipaiApi(context, MEIPAI_APP_KEY);
            boolean installed = meipaiApi.isMeipaiAppSupportAPI();
            if (installed) {
                MeipaiMessage meipaiMsg = new MeipaiMessage();
                MeipaiVideoObject videoObject = new MeipaiVideoObject();
                videoObject.videoPath = mTempPath;
                meipaiMsg.setMediaObject(videoObject);

                MeipaiSendMessageRequest meipaiRequest = new MeipaiSendMessageRequest();
                meipaiRequest.setMessage(meipaiMsg);
                // The transaction id is the current time in milliseconds, so sends made in
                // different milliseconds get distinct ids.
                meipaiRequest.setTransaction(String.valueOf(System.currentTimeMillis()));
                meipaiRequest.setScene(0);

                meipaiApi.sendRequest((Activity) context, meipaiRequest);
            } else {
                Dialog tipDialog = DialogUtil.getStringDialog((Activity) context, "你还没有安装美拍",
                        "要先安装，才可以分享到美拍哦", "确定", "取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Started from the context passed in, so opening the page depends
                                // on that context being able to launch activities.
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse("http://u.meitu.com/neaiqu");
                                intent.setData(content_url);
                                context.startActivity(intent);
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                tipDialog.show();
            }

        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
    }


    /**
     * 分享视频到各个平台
     */
    public void shareVideoToPlatform(final long photoId, final String videoCover, final long recordDate, SHARE_MEDIA platform, final Context context){
        // Generic video share for callers that hold only an id, a cover path and a record time.
        // The link is fetched for the current baby, and the cover path is used as given, without
        // an existence check.
        try {
            getShareUrl(photoId);
            if (mShareUrl == null) {
                Toast.makeText(context, "获取分享链接失败", Toast.LENGTH_SHORT).show();
            } else {
                UMVideo umVideo = new UMVideo(mShareUrl);
                umVideo.setThumb(new UMImage(context, "file://" + videoCover));

                new ShareAction((Activity) context).setPlatform(platform)
                        .setCallback(snsListener)
                        .withTitle(getShareVideoText(recordDate))
                        .withText(getShareVideoText(recordDate))
                        .withMedia(umVideo)
                        .share();
            }

        } catch (Exception e) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }

    }
    
    
    /**
     * 发邀请到微信好友
     */
    public void weixinInvate(Context context, String tetUrl, String shareContent, PostListenerCallback cb) {
        // cb runs on success through inviteListener. shareContent is not read; the text is built
        // from the baby's name, and the image comes from getFamilyShareThumb.
        this.inviteCb = cb;
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(inviteListener)
                .withTitle("口袋宝宝亲友邀请")
                .withText("快来看" + MyApplication.getBabyName() + "宝宝的照片视频")
                .withMedia(getFamilyShareThumb(context))
                .withTargetUrl(tetUrl)
                .share();
    }

    /**
     * 发邀请到QQ
     */
    public void qqInvate(Context context, String tetUrl, String shareContent) {
        // Same card as weixinInvate, sent to QQ, but through snsListener: it shows share toasts
        // instead of invite toasts and takes no callback. shareContent is not read.
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ).setCallback(snsListener)
                .withTitle("口袋宝宝亲友邀请")
                .withText("快来看" + MyApplication.getBabyName() + "宝宝的照片视频")
                .withMedia(getFamilyShareThumb(context))
                .withTargetUrl(tetUrl)
                .share();
    }
    
    /**
     * 推荐到微信
     */
    public void recommendToWeixin(final String content, final String url, final Context context) {
        // Fixed title and text with the launcher icon; content is not read. recommendListener only
        // shows toasts, so the caller gets no result.
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(recommendListener)
                .withTitle("向你推荐口袋宝宝，超好用")
                .withText("向你推荐口袋宝宝，超好用")
                .withMedia(new UMImage(context, R.drawable.ic_launcher ))
                .withTargetUrl(url)
                .share();

    }

    /**
     * 推荐到微信朋友圈
     */
    public void recommendToCircle(final String content, final String url, final Context context) {
        // Same card as recommendToWeixin, sent to WEIXIN_CIRCLE.
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(recommendListener)
                .withTitle("向你推荐口袋宝宝，超好用")
                .withText("向你推荐口袋宝宝，超好用")
                .withMedia(new UMImage(context, R.drawable.ic_launcher ))
                .withTargetUrl(url)
                .share();

    }
    
    /**
     * 推荐到QQ
     */
    public void recommendToQQ(final String content, final String url, final Context context) {
        // Same card as recommendToWeixin, sent to QQ.
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ)
                .setCallback(recommendListener)
                .withTitle("向你推荐口袋宝宝，超好用")
                .withText("向你推荐口袋宝宝，超好用")
                .withMedia(new UMImage(context, R.drawable.ic_launcher ))
                .withTargetUrl(url)
                .share();

    }
    
    
    /**
     * 推荐到QQ空间
     */
    public void recommendToQzone(final String content, final String url, final Context context) {
        // Same card as recommendToWeixin, sent to QZONE.
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE)
                .setCallback(recommendListener)
                .withTitle("向你推荐口袋宝宝，超好用")
                .withText("向你推荐口袋宝宝，超好用")
                .withMedia(new UMImage(context, R.drawable.ic_launcher ))
                .withTargetUrl(url)
                .share();

    }
    
    /**
     * 推荐到微博
     */
    public void recommendToWeibo(final String content, final String url, final Context context) {
        // No target URL is set; the link travels inside the text after the fixed wording.
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA)
                .setCallback(recommendListener)
                .withText("向你推荐口袋宝宝，超好用,下载链接 ：" + url)
                .withMedia(new UMImage(context, R.drawable.ic_launcher))
                .share();
    }

    
    /**
     * Shared by every photo, video and shareTo* path. On success it runs whichever callback the
     * last shareTo* call stored in activeShareCb, if any. Errors and cancels never run it. Any
     * result clears it, so it runs for that share only.
     */
    private UMShareListener snsListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(MyApplication.getInstance(), "分享成功！", Toast.LENGTH_SHORT).show();
            // Reads the callback and clears the field before running it. A callback that starts
            // another shareTo* share therefore keeps its newly stored callback instead of having
            // it wiped.
            PostListenerCallback cb = activeShareCb;
            activeShareCb = null;
            if (null != cb) {
                cb.onComplete();
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            activeShareCb = null;
            Toast.makeText(MyApplication.getInstance(), "分享失败！", Toast.LENGTH_SHORT).show();
            Log.d("zxf", "error msg:" + t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            activeShareCb = null;
            Toast.makeText(MyApplication.getInstance(), "取消分享！", Toast.LENGTH_SHORT).show();
        }
    };
    
    
    /**
     * 邀请监听器
     */
    private UMShareListener inviteListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(MyApplication.getInstance(), "邀请成功！", Toast.LENGTH_SHORT).show();
            // Runs the callback stored by the latest weixinInvate. Error and cancel only show
            // toasts, so the callback runs only after a success.
            if (null != inviteCb) {
                inviteCb.onComplete();
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(MyApplication.getInstance(), "邀请失败！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(MyApplication.getInstance(), "取消邀请！", Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * Listener for recommendations; it only shows toasts, and no callback is involved.
     */
    private UMShareListener recommendListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(MyApplication.getInstance(), "推荐成功！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(MyApplication.getInstance(), "推荐失败！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(MyApplication.getInstance(), "取消推荐！", Toast.LENGTH_SHORT).show();
        }
    };
    
    
    /**
     * Success hook only. Errors and cancels are never reported through it, so callers cannot tell
     * a failure from a share still in progress.
     */
    public interface PostListenerCallback {
        public void onComplete();
    }

    
    /**
     * Stores cb for snsListener. It is cleared when snsListener receives this share's result.
     */
    public void shareToCircle(String title, String content, String imageUrl, String targetUrl,
            int albumType, Context context, PostListenerCallback cb) {
        activeShareCb = cb;
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(snsListener)
                .withTitle(title)
                .withText(content)
                .withMedia(new UMImage(context, imageUrl))
                .withTargetUrl(targetUrl)
                .share();

    }

    /**
     * Same as shareToCircle for WEIXIN; cb replaces any callback still pending.
     */
    public void shareToWeixin(String title, String content, String imageUrl, String targetUrl,
            int albumType, Context context, PostListenerCallback cb) {
        activeShareCb = cb;
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(snsListener)
                .withTitle(title)
                .withText(content)
                .withMedia(new UMImage(context, imageUrl))
                .withTargetUrl(targetUrl)
                .share();

    }

    /**
     * Same as shareToCircle for QQ; cb replaces any callback still pending.
     */
    public void shareToQQ(String title, String content, String imageUrl, String targetUrl,
            int albumType, Context context, PostListenerCallback cb) {
        activeShareCb = cb;
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ)
                .setCallback(snsListener)
                .withTitle(title)
                .withText(content)
                .withMedia(new UMImage(context, imageUrl))
                .withTargetUrl(targetUrl)
                .share();

    }

    /**
     * Same as shareToCircle for QZONE; cb replaces any callback still pending.
     */
    public void shareToQzone(String title, String content, String imageUrl, String targetUrl,
            int albumType, Context context, PostListenerCallback cb) {
        activeShareCb = cb;
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE)
                .setCallback(snsListener)
                .withTitle(title)
                .withText(content)
                .withMedia(new UMImage(context, imageUrl))
                .withTargetUrl(targetUrl)
                .share();

    }

    /**
     * targetUrl is appended to content with no separator: content "abc" and targetUrl "xyz" give
     * the text "abcxyz". No target URL or card link is set.
     */
    public void shareToWeibo(String title, String content, String imageUrl, String targetUrl,
            int albumType, Context context, PostListenerCallback cb) {
        activeShareCb = cb;
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.SINA)
                .setCallback(snsListener)
                .withTitle(title)
                .withText(content + targetUrl)
                .withMedia(new UMImage(context, imageUrl))
                .share();

    }
    
    /**
     * Counts a share as a music story only when the URL contains the share/mdiary?ssid= marker. It
     * then sends the channel tag and, for a musical diary that has data, the music name, the photo
     * count and the system value. The count reads count_0 for a null list and count_3 for three
     * items. diaryInfo is cleared in every case, so each setDiaryInfo covers one share.
     */
    private void sendMusicStoryShareAnalytics(String url, String shareChannelTag) {
        if (!StringUtil.isEmpty(url) && url.contains("share/mdiary?ssid=")) {
            UmengEvent.sendCountData("share_story_social_channel", shareChannelTag);
            if (null != diaryInfo && diaryInfo.type == DiaryInfo.TYPE_MUSICAL) {
                MusicData diaryData = diaryInfo.getData();
                if (null != diaryData) {
                    UmengEvent.sendCountData("share_story_music", diaryData.musicName);
                    UmengEvent.sendCountData("share_story_photo_count",
                            "count_" + (null == diaryData.itemList ? 0 : diaryData.itemList.size()));
                    UmengEvent.sendCountData("share_story_system", "system_" + diaryData.system);
                }
            }
        }
        diaryInfo = null;
    }
    
    
    /**
     * Builds one click listener per platform, each doing three steps in order: start the share
     * (which stores cb), count a share event, then run the music-story analytics with its channel
     * tag. The listeners capture the arguments, so every button sends the same title, content,
     * image and link; Weibo differs only in folding the link into its text.
     */
    public void popSocialShareWindow(final String title, final String content, final String imageUrl, 
            final String targetUrl, final int albumType, final Context context, final PostListenerCallback cb) {
        
        View.OnClickListener weixinShare = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareToWeixin(title, content, imageUrl, targetUrl, albumType, context, cb);
                UmengEvent.sendCountData("share_video_with_type", "activity");
                sendMusicStoryShareAnalytics(targetUrl, "weixin");
            }
        };
        View.OnClickListener circleShare = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareToCircle(title, content, imageUrl, targetUrl, albumType, context, cb);
                UmengEvent.sendCountData("share_video_with_type", "activity");
                sendMusicStoryShareAnalytics(targetUrl, "weixincircle");
            }
        };
        View.OnClickListener qqShare = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareToQQ(title, content, imageUrl, targetUrl, albumType, context, cb);
                UmengEvent.sendCountData("share_video_with_type", "activity");
                sendMusicStoryShareAnalytics(targetUrl, "qq");
            }
        };
        
        View.OnClickListener qqzoneShare = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareToQzone(title, content, imageUrl, targetUrl, albumType, context, cb);
                UmengEvent.sendCountData("share_video_with_type", "activity");
                sendMusicStoryShareAnalytics(targetUrl, "qq_zone");
            }
        };
        
        View.OnClickListener weiboShare = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareToWeibo(title, content, imageUrl, targetUrl, albumType, context, cb);
                UmengEvent.sendCountData("share_video_with_type", "activity");
                sendMusicStoryShareAnalytics(targetUrl, "sina");
            }
        };
        
        // The popup is shown centered over the activity's decor view, and the open event is
        // counted as soon as it is shown, before any choice.
        SharePopupWindow popWind = new SharePopupWindow((Activity)context);
        popWind.setOnClickListener(weixinShare, circleShare, qqShare, qqzoneShare, weiboShare);
        popWind.showAtLocation(((Activity) context).getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
        UmengEvent.sendCountData("open_share_video_with_type", "activity");
    }
    
    
    /**
     * 亲友分享图片
     */
    public static UMImage getFamilyShareThumb(final Context context) {
        // Uses the thumbnail of the current baby's most recent dynamic and falls back to the
        // launcher icon when that lookup is empty.
        String thumb = Dynamic.getRecentDynamicThumb(MyApplication.getBabyId());
        if (StringUtil.isEmpty(thumb)) {
            return new UMImage(context, R.drawable.ic_launcher);
        } else {
            return new UMImage(context, thumb);
        }
    }
    
    /**
     * Appends r=relationType as a query parameter. With an existing query, "a?x=1" and 2 give
     * "a?x=1&r=2"; without one, "a" gives "a?&r=2". Input that StringUtil.isEmpty rejects is
     * returned unchanged.
     */
    public static String getFamilyShareUrl(String shareUrl, int relationType) {
        if (!StringUtil.isEmpty(shareUrl)) {
            if (shareUrl.contains("?")) {
                shareUrl = shareUrl + "&r=" + relationType;
            } else {
                shareUrl = shareUrl + "?&r=" + relationType;
            }
        }
        return shareUrl;
    }
    
    /**
     * Picks a template by relationType band: 1 or below, including zero and negatives; 2 to 5; and
     * above 5. Each template ends in %s, and the caller formats the link into it. The middle band
     * opens with "Mom," or with "Dad," for F_GRANDPA and M_GRANDPA. That greeting is dropped when
     * the current user's own relation to the baby is above 1. The last band greets with the baby's
     * name plus desribe, or plus RelationType.getRelation(relationType) when desribe is empty.
     */
    public static String getInviteContent(int relationType, String desribe) {
        String shareContent = null;
        if (relationType <= 1) {
            shareContent = "我把" + MyApplication.getBabyName()
                    + "的照片视频都传到“口袋宝宝”里了，帮你开通了账号，你用手机号直接登录就可以看啦，快把你手机里的也传上来：%s";
        } else if (relationType <= 5) {
            String strDad = "妈，";
            if (relationType == RelationType.F_GRANDPA || relationType == RelationType.M_GRANDPA) {
                strDad = "爸，";
            }
            if (RelationUtil.getRelativeInfo(MyApplication.getBabyId()).relationType > 1) {
                strDad = "";
            }
            shareContent = strDad + "我把" + MyApplication.getBabyName()
                    + "的照片视频都传到“口袋宝宝”手机软件里了，帮你开通了账号，你下载后用手机号登录就可以了，安装链接：%s";
        } else {
            String innerDese = StringUtil.isEmpty(desribe) ? RelationType.getRelation(relationType)
                    : desribe;

            shareContent = "Hi，" + MyApplication.getBabyName() + innerDese + "，我把"
                    + MyApplication.getBabyName()
                    + "的照片视频都传到“口袋宝宝”里了，帮你开通了账号，你用手机号登录就可以了。地址：%s";
        }
        return shareContent;
    }
    
    /**
     * Prefers the link stored in SharedPrefer under add_relation_update_link plus the current
     * baby's id, with r appended. Otherwise it uses the server config invite link, which gets no r
     * parameter.
     */
    public static String getInviteDownloadUrl(int relationType) {
        String downloadUrl = SharedPrefer.getString("add_relation_update_link" + MyApplication.getBabyId(), "");
        if (!StringUtil.isEmpty(downloadUrl)) {
            downloadUrl = getFamilyShareUrl(downloadUrl, relationType);
        } else {
            downloadUrl = ServerConfig.getInvite_update_link();
        }
        return downloadUrl;
    }

    /**
     * get download link
     */
    public static String getShortLink() {
        // Reads the per-baby short link, defaulting to the server config invite link. No relation
        // parameter is added either way.
        String downloadUrl = SharedPrefer.getString("add_relation_short_link" + MyApplication.getBabyId(),
                ServerConfig.getInvite_update_link());
        return downloadUrl;
    }
    
    /**
     * Shared title and text for video cards: the baby's name and the age that
     * StringUtil.getBabyAgeString derives from recordDate.
     */
    public String getShareVideoText(long recordDate) {
        return "快来看" + MyApplication.getBabyName() + "宝宝的视频(" + StringUtil.getBabyAgeString(recordDate) + ")";
    }
}
