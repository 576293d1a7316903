/*
 * Shows one video item full-screen: a cover thumbnail with age, likes, description, location and
 * time, plus a MediaPlayer that plays the video on a SurfaceView. Playback goes in steps.
 * startPlay asks VideoLoadManager for the file. onLocalModle stores filePath and makes the surface
 * visible. surfaceCreated builds the player. onPrepared sizes the surface and starts it, and
 * onCompletion loops it. A PlayThread polls the player every 50 ms and posts progress to the UI
 * through the shared handler. Menu actions (like, choice, share, edit, retime, describe, download,
 * delete) run their requests on plain threads and post results back through the same handler.
 * release() tears the player down whenever the surface is destroyed or an error occurs.
 */
package com.brirenix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.bean.PhotoExt;
import com.brirenix.bean.RequestResult;
import com.brirenix.bean.RequestState;
import com.brirenix.bean.VideoPlayInfo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.cache.memorycache.PhotoLikeCache;
import com.brirenix.cache.memorycache.VideoViewCountCache;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.coolvideo.CoolVideoEditAcitivity;
import com.brirenix.db.ChoicePhotoTable;
import com.brirenix.db.DetectTable;
import com.brirenix.db.PhotoExtTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.ModifyDialog;
import com.brirenix.dialog.PhotoDescriptionEditDialog;
import com.brirenix.eventbus.events.CollectionEvent;
import com.brirenix.interfaces.IOnCloseActivity;
import com.brirenix.interfaces.IPhotoScanCallback;
import com.brirenix.log.LogUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.PhotoLikeEvent;
import com.brirenix.net.okhttp.eventbus.VideoViewCountEvent;
import com.brirenix.photoscan.VideoLoadManager;
import com.brirenix.popupwind.GuidePopupWindow;
import com.brirenix.popupwind.SharePopupWindow;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.BroadCastUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.brirenix.util.VideoUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The view registers itself as the surface callback in init and as every player listener in
 * surfaceCreated, so one object receives all of those events.
 */
@SuppressLint("SimpleDateFormat")
public class BabyVideoScanView extends LinearLayout implements SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener{

	
    /**
     * LocalMode plays filePath and hides the cover as soon as the player is built. UrlMode plays
     * photo.photoUrl, shows the loading bar while stalled, and triggers loadNetDimen once
     * prepared.
     */
    private static enum PlayMode {
		LocalMode, UrlMode
	}
    
	/**
	 * isUploading decides which id the code uses: photo.id for server items,
	 * uploadingPhoto.photoId while an upload is pending, where a value of 0 or less means the
	 * server has not assigned one yet.
	 */
	private Photo photo;
	/**
	 * Passed through to the view-count and like requests; the four-argument constructor leaves it
	 * null.
	 */
	private String extra;
	
	
	private ImageView coverIV;
	private SurfaceView surfaceView;		//播放的控件 
	private SurfaceHolder surfaceHolder;	//控制接口
	private TextView ageTV;					//宝宝年龄
	private TextView playTimeTV;			//播放时间
	private ImageView niceIV;			//点赞或者精选的图片
	private TextView niceTV;				//喜欢
	private TextView locationTimeTV;		//位置和时间
	private ImageView shareIV;			//分享
	private ImageView playPauseIV;		//播放暂停按钮
	private SeekBar videoProgressBar;			//视频播放过程进度条
	private TextView timeTV;				//时间
	private TextView videoSizeTV;			//视频文件的大小
	private ImageView coverPlayIV;			//封面的播放按钮
	private NumProgressView downProgressView;//下载进度
	private ProgressBar loadingBar;			//播放中的loading界面
	private RelativeLayout menuRL;			//菜单栏
	private LinearLayout tipLL;
	
	/**
	 * Wraps surfaceView. Its click closes the activity and its long-click opens the item menu;
	 * menuRL reuses the same long-click listener.
	 */
	private BaByVideoScanViewAttacher attacher; //touch
	private RequestUtil requestUtil;
	private MediaPlayer mediaPlayer;			//播放器
	/**
	 * Created on the constructing thread. Loader callbacks, request threads and PlayThread all
	 * post their UI changes through it.
	 */
	private Handler handler = new Handler();
	private PlayThread playThread;				//播放刷新进度的子线程
	private PlayMode playMode = PlayMode.LocalMode;
	
	protected boolean bOnCursor;
	
	/**
	 * Set true only by the user's pause, so the code can tell a user pause from a player that has
	 * not started yet. The play/pause button, seek bar and PlayThread all read it.
	 */
	private boolean bPaused = false;
	
	/**
	 * Updated on each PlayThread poll; two equal readings in a row count as a stall.
	 */
	private int lastPosition = 0;			//上次播放的进度位置(ms)
	/**
	 * Makes PlayThread hide the cover only once per playback; stopPlay clears it.
	 */
	private boolean bCoverGone = false;		//视频封面是否已经消失
	/**
	 * True from startPlay until stopPlay or onError. When a download finishes while it is false,
	 * the item has been swiped away and playback is skipped.
	 */
	private boolean isPlay = false;			//是否播放
	/**
	 * Once onError sets it, addCount stops counting views. Nothing in this class clears it.
	 */
	private boolean isError = false;		//是否出错
	/**
	 * Empty until the loader reports a local file. surfaceCreated, the edit action, the retry
	 * dialog and one share target all depend on it.
	 */
	private String filePath;				//本地存储路径
	private VideoLoadManager loadManager;
	
	/**
	 * Filled in onPrepared from the player's reported size.
	 */
	private VideoPlayInfo localInfo;			//本地视频的播放属性
	/**
	 * Filled by loadNetDimen with rotation applied. setSurfaceDimen prefers it over localInfo.
	 */
	private VideoPlayInfo netInfo;			//网络视频的播放属性
	/**
	 * Blocks a second metadata thread. It is never cleared, so after one attempt, successful or
	 * not, loadNetDimen only returns early.
	 */
	private boolean loadingNetDimen = false;//是否在下载网络属性
	/**
	 * The host callback is held weakly. getPhotoScanCallack returns null once it is gone, so every
	 * caller checks for null.
	 */
	private WeakReference<IPhotoScanCallback> photoScanCallbackWeakReference;
	private IOnCloseActivity closeCallback;//关闭activity的接口
	
	/**
	 * Drops like taps while a like toggle runs. The choice thread also sets it.
	 */
	private RequestState likeRequestState = RequestState.IDLE;
	
	private RequestState deleteUploadingRequestState = RequestState.IDLE;
	
	private RequestState deleteRequestState = RequestState.IDLE;
	/**
	 * Kept so that repeated player errors do not stack several error dialogs.
	 */
	private Dialog msgDialog;
	
	/**
	 * init must run before setLiseners because it inflates the views and creates attacher, which
	 * setLiseners wires up. For finished uploads, init also fires the view-count and like
	 * requests.
	 */
	public BabyVideoScanView(Context context, IPhotoScanCallback photoScanCallback, Photo photo, IOnCloseActivity onCloseActivity, String extra) {
		super(context);
		photoScanCallbackWeakReference = new WeakReference<IPhotoScanCallback>(photoScanCallback);
		this.photo = photo;
		this.closeCallback = onCloseActivity;
		this.extra = extra;
		requestUtil = new RequestUtil();
		init();
		setLiseners();
	}
	

	/**
	 * Same as the five-argument form with extra set to null.
	 */
	public BabyVideoScanView(Context context, IPhotoScanCallback photoScanCallback, Photo photo, IOnCloseActivity onCloseActivity) {
		this(context, photoScanCallback, photo, onCloseActivity, null);
	}
	/**
	 * Null when no callback was given or the reference has been cleared.
	 */
	private IPhotoScanCallback getPhotoScanCallack(){
		return photoScanCallbackWeakReference == null ? null: photoScanCallbackWeakReference.get();
	}
	
	/**
	 * Returns the list shared through PhotoLikeCache. The like handlers change that list in place,
	 * so the cache sees their changes without another put.
	 */
	private ArrayList<Integer> getNiceList(long photoId){
		return PhotoLikeCache.get(photoId);
	}
	private void setNiceList(long photoId, ArrayList<Integer> likeList){
		PhotoLikeCache.put(photoId, likeList);
	}
	/**
	 * Null whenever the host callback is gone, so callers must check for null.
	 */
	private BaseActivity getBaseActivity(){
		IPhotoScanCallback callback = getPhotoScanCallack();
		return callback == null ? null : callback.getBaseActivity();
	}
	
	/**
	 * For background threads: the toast is shown later on the handler's thread.
	 */
	private void asyncToast(final String msg){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtil.shortToast(msg);
			}
		});
	}
	
	/**
	 * Runs three steps in order: broadcast the delete action, ask UploadService to drop this path
	 * from its queue through the upload_type and path_delete extras, then let the host remove the
	 * page.
	 */
	private void deleteUploadingPhoto(String filePath){
		Intent intent = new Intent("com.brirenix.uploading.photo.delete.action");
		BroadCastUtil.sendBroadcast(intent);
		
		//删除队列
		Intent us = new Intent(getContext(), UploadService.class);
		us.putExtra("upload_type", "com.brirenix.upload_photo_delete");
		us.putExtra("path_delete", filePath);
		getContext().startService(us);
		
		IPhotoScanCallback callback = getPhotoScanCallack();
		if(callback != null){
			callback.onDeleteUploadingPhoto(filePath);
		}
	}
	/**
	 * Removes the database row, broadcasts the id, then tells the host. The cached copy named
	 * after sourceMd5 under Storages.videoPath is deleted only when a host callback is still
	 * present.
	 */
	private void deletePhoto(long photoId){
		PhotoTable.deletePhoto(photoId);

		Intent intent = new Intent("com.ralmeza.brirenix.photo_delete");
		intent.putExtra("delete_photo_id", photoId);
		BroadCastUtil.sendBroadcast(intent);
		IPhotoScanCallback callback = getPhotoScanCallack();
		if(callback != null){
			callback.onDeletePhoto(photoId);
			
			//删除视频的md5 缓存
			File tmpFile = 	new File(Storages.videoPath + File.separator + photo.sourceMd5 + ".mp4");
			if(tmpFile.exists()){
				tmpFile.delete();
			}
		}
	}
	
	/**
	 * The mode must be set before the surface becomes visible, because the surfaceCreated that
	 * follows reads playMode to choose the data source.
	 */
	private void startPlayer(PlayMode mode){
		playMode = mode;
		surfaceView.setVisibility(View.VISIBLE);
	}
	
	public void stopCallback(){
		loadManager.cancel();
	}

	/**
	 * Repeated calls do nothing while isPlay is true. The surface is hidden first so that it is
	 * created again, and a fresh player built, when startPlayer shows it. The download progress
	 * view stays up until the loader reports back.
	 */
	public void startPlay(){
		if(isPlay == false){
			surfaceView.setVisibility(View.GONE);
			coverIV.setVisibility(View.VISIBLE);
			videoSizeTV.setVisibility(View.GONE);
			coverPlayIV.setVisibility(View.GONE);
			downProgressView.setVisibility(View.VISIBLE);
			downProgressView.setSuccess(true);
			isPlay = true;
			loadManager.loadVideo();
		}
	}
	
	/**
	 * Hiding the SurfaceView destroys its surface, which reaches release() through
	 * surfaceDestroyed. The size label is shown again only when there is no local copy.
	 */
	public void stopPlay(){
		isPlay = false;
		bCoverGone = false;
		coverIV.setVisibility(View.VISIBLE);
		coverPlayIV.setVisibility(View.VISIBLE);
		
		if(VideoUtil.getLocalVideoPath(photo) == null){
			// fileSize is in bytes and is divided by 1024 twice; for example, 5242880 bytes shows
			// as 5.00 MB.
			videoSizeTV.setText(String.format("视频大小：%.2fMB", photo.fileSize/1024f/1024f));
			videoSizeTV.setVisibility(View.VISIBLE);
		}else{
			videoSizeTV.setVisibility(View.GONE);
		}
		downProgressView.setVisibility(View.GONE);
		surfaceView.setVisibility(View.GONE);
		loadManager.cancel();
		
	}
	/**
	 * Inflates the layout, binds the views, builds the loader and its callbacks, then loads server
	 * data only for items that have finished uploading.
	 */
	private void init(){
		View view = View.inflate(getContext(), R.layout.baby_album_san_video_new, null);
		
		
		coverIV = (ImageView) view.findViewById(R.id.photo_iv);
		ageTV = (TextView) view.findViewById(R.id.age_tv);
		surfaceView = (SurfaceView) view.findViewById(R.id.vedio_sv);
		
		playTimeTV = (TextView) view.findViewById(R.id.play_time_tv);
		niceIV = (ImageView) view.findViewById(R.id.nice_iv);
		niceTV = (TextView) view.findViewById(R.id.nice_tv);
		locationTimeTV = (TextView) view.findViewById(R.id.location_time_tv);
		shareIV = (ImageView) view.findViewById(R.id.share_iv);
		
		
		playPauseIV = (ImageView) view.findViewById(R.id.play_pause_iv);
		videoProgressBar = (SeekBar) view.findViewById(R.id.video_pb);
		timeTV = (TextView) view.findViewById(R.id.time_tv);
		downProgressView = ((NumProgressView) view.findViewById(R.id.load_pb));
		loadingBar = ((ProgressBar) view.findViewById(R.id.loading_bar));
		menuRL = (RelativeLayout) view.findViewById(R.id.menu_rl);
		
		tipLL = (LinearLayout) view.findViewById(R.id.tip_ll);
		
		videoSizeTV = (TextView) view.findViewById(R.id.video_size_tv);
		coverPlayIV = (ImageView) view.findViewById(R.id.video_play_iv);
		
		coverPlayIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPlay();
			}
		});
		if(VideoUtil.getLocalVideoPath(photo) == null){
			videoSizeTV.setText(String.format("视频大小：%.2fMB", photo.fileSize/1024f/1024f));
		}else{
			videoSizeTV.setVisibility(View.GONE);
		}
		downProgressView.setVisibility(View.GONE);
		addView(view);
		playPauseIV.setClickable(false);
		surfaceHolder = surfaceView.getHolder();
		// This registration is what makes surface visibility drive the creation and teardown of
		// the player.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		
		// Loader callbacks may arrive off the UI thread, so each one that touches a view posts to
		// the handler.
		loadManager = new VideoLoadManager(photo, new VideoLoadManager.Callback() {
			
			@Override
			public void onThumb(final Bitmap bitmap) {
				// A recycled bitmap cannot be drawn, so it is ignored.
				if(bitmap != null && !bitmap.isRecycled()){
					handler.post(new Runnable() {
						@Override
						public void run() {
							coverIV.setImageBitmap(bitmap);
						}
					});
				}
			}
			
			@Override
			public void onRefresh(final long currentProgress, final long totalProgress) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						showProgress(currentProgress, totalProgress);
					}
				});
			}
			
			@Override
			public void onNetModle() {
				
			}
			
			@Override
			public void onLocalModle(String videoPath) {
				// Stored even when playback is skipped, so the edit and share actions can still
				// use the file later.
				filePath = videoPath;
				LogUtil.log("播放视频", "下载完成");
				if(!isPlay){
					//视频已滑走
					LogUtil.log("播放视频", "isPlay is false, 不播放");
					return;
				}else{
					LogUtil.log("播放视频", "开始播放");
				}
				if(!StringUtil.isEmpty(videoPath)){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							downProgressView.setSuccess(true);
							startPlayer(PlayMode.LocalMode);
						}
					});
				}
			}
			
			@Override
			public void onError(final String msg) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						downProgressView.setError(true);
						if(!StringUtil.isEmpty(msg)){
							ToastUtil.shortToast(msg);
						}
					}
				});
			}
		});
		
		// The thumbnail, view-count and like requests all key on photo.id, which an uploading item
		// does not have. Uploading items instead mark the progress view as successful straight
		// away.
		if(photo.isUploading == false){
			setNiceTxt();
			setTip();
			setLocationAndTime();
			loadManager.loadThumb();
			VideoViewCountEvent.request(photo.id, photo.recordTime, extra);
			PhotoLikeEvent.request(MyApplication.getBabyId(), photo.id, photo.recordTime, extra);
		}
		else{
			downProgressView.setSuccess(true);
		}
		setAge();
		// Must exist before setLiseners runs, since that method sets the attacher's click
		// listeners.
		attacher = new BaByVideoScanViewAttacher(surfaceView);
		
		// The flag is cleared before the popup is shown, so the guide appears at most once per
		// install of the preference.
		if(SharedPrefer.getBoolean("need_show_share_guide", true)){
			SharedPrefer.setBoolean("need_show_share_guide", false);
			GuidePopupWindow pop = new GuidePopupWindow(getBaseActivity(), 4);
			pop.showAtLocation(getBaseActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);		
	      }

	}
	
	/**
	 * 设置宝宝年龄
	 */
	private void setAge(){
		BabyAge babyAge = DateUtil.getBabyAge(photo);
		// The age label comes from photo's record time as interpreted by DateUtil.
		ageTV.setText(babyAge.getDayString());
	}
	
	/**
	 * 设置提示语
	 */
	public void setTip(){
		// Clears the old tip first, so calling this again after editing the description replaces
		// the tip instead of adding another. At most one tip, the stored memo, is added.
		tipLL.removeAllViews();
		if(!photo.isUploading){
			String tip = null;
			PhotoExt photoExt = PhotoExtTable.getPhotoExt(MyApplication.getBabyId(), photo.id);
			if(photoExt != null){
				tip = photoExt.memo;
				addOneTip(tip);
			}
		}
	}
	/**
	 * 添加一条提示
	 * @param content
	 */
	private void addOneTip(String content){
		TextView tipTV = new TextView(getContext());
		// All sizes scale with screen width. On a 1080 px screen the text is 1080*7/160 = 47 px,
		// line spacing and top margin are 1080/80 = 13 px, and the side margins are 1080/16 = 67
		// px after integer division.
		tipTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getScreenWidth() * 7 / 160);
		tipTV.setTextColor(Color.WHITE);
		tipTV.setLineSpacing(MyApplication.getScreenWidth() / 80, 1f);
		tipTV.setText(content);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = MyApplication.getScreenWidth() / 16;
		params.rightMargin = MyApplication.getScreenWidth() / 16;
		params.topMargin = MyApplication.getScreenWidth() / 80;
		tipLL.addView(tipTV, params);
	}
	
	private void setLiseners(){
		attacher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(closeCallback != null){
					closeCallback.closeActivity();
				}
			}
		});
		// Only finished items close the activity on a cover tap.
		if(photo.isUploading == false){
			coverIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(closeCallback != null){
						closeCallback.closeActivity();
					}
				}
			});
		}
		niceIV.setOnClickListener(new OnClickListener() {
			@SuppressLint("UseValueOf")
			@Override
			public void onClick(View arg0) {
				// An uploading item without a server id cannot be liked.
				if(photo.isUploading && photo.uploadingPhoto.photoId <=0){
					ToastUtil.shortToast("该视频还未上传完成，上传完成后再来点喜欢吧"); 
					return;
				}
				if(likeRequestState == RequestState.REQUESTING){
					return;
				}
				// The flag is set on the UI thread before the thread starts, so a second tap made
				// before the thread runs is already dropped.
				likeRequestState = RequestState.REQUESTING;
				new Thread(){
					public void run() {
						likeRequestState = RequestState.REQUESTING;
						long photoId = 0;
						if(photo.isUploading){
							photoId = photo.uploadingPhoto.photoId;
						}else{
							photoId = photo.id;
						}
						// A missing list is created and put into the cache at once, so the add
						// below lands in the cached object.
						ArrayList<Integer> likeList = getNiceList(photoId);
						if(likeList == null){
							likeList = new ArrayList<Integer>();
							setNiceList(photoId, likeList);
						}
						boolean isNice = false;
						if(likeList.contains(MyApplication.getLoginUserId())){
							isNice = true;
						}
						//有赞
						if(isNice){
							// The value is boxed so that remove(Object) is used; remove(int) would
							// treat the user id as a list index.
							likeList.remove(new Integer(MyApplication.getLoginUserId()));
							// The text is refreshed from the changed list before the network call
							// is made, and the local change stays whatever the request returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									setNiceTxt();
								}
							});
							requestUtil.cancelPhotoNice(photoId);
						}
						//没赞
						else{
							likeList.add(MyApplication.getLoginUserId());
							handler.post(new Runnable() {
								@Override
								public void run() {
									setNiceTxt();
									// The social-list broadcast carries photo.id, so it is sent
									// only for finished items.
									if(!photo.isUploading){
										//发消息给动态列表
										Intent intent = new Intent("com.ralmeza.brirenix.photo_nice_social");
										intent.putExtra("nice_photo_id", photo.id);
										getContext().sendBroadcast(intent);
									}
								}
							});
							requestUtil.setPhotoNice(photoId);
						}
						likeRequestState = RequestState.IDLE;
					};
				}.start();
			}
		});
		
		shareIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Share and edit both need a server id; the dialog pairs each label with the
				// runnable at the same index.
				if(photo.getPhotoId()>0){
					DialogUtil.getListDialog(getBaseActivity(), null, new String[]{"分享","编辑"}, 
					new Runnable[]{
						//分享
						new Runnable() {
							@Override
							public void run() {
								popSocialShareWindow();
							}
						}, 
						//编辑
						new Runnable() {
							@Override
							public void run() {
								// Editing needs the downloaded file. Playback is paused before the
								// editor opens, and the video size is sent as 0 when no player
								// exists.
								if(StringUtil.isEmpty(filePath)){
									asyncToast("视频还没加载完");
								}else{
									if(mediaPlayer!=null && mediaPlayer.isPlaying()){
										mediaPlayer.pause();
									}
									Intent intent = new Intent(getContext(), CoolVideoEditAcitivity.class);
									intent.putExtra("videoPath", filePath);
									intent.putExtra("videoWidth", mediaPlayer!=null?mediaPlayer.getVideoWidth():0);
									intent.putExtra("videoHeight", mediaPlayer!=null?mediaPlayer.getVideoHeight():0);
									getContext().startActivity(intent);
								}
							}
						}
					} , true).show();
					
				}else{
					ToastUtil.shortToast("该视频还未上传完成，上传完成后再来分享吧");
				}
			}
		});

		
		attacher.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				//下载到本地
				Runnable downloadRunnable = new Runnable() {
					@Override
					public void run() {
						if(photo.isUploading){
							ToastUtil.shortToast("该视频还未上传完成，请耐心等待"); 
							return;
						}
						// An existing file at the local saved path means the video was saved
						// before, so no second copy is made.
						final String localPath = photo.getLocalSavedPath();
						final File file = new File(localPath);
						if(StringUtil.isEmpty(localPath)){
							return;
						}
						if(file.exists()){
							ToastUtil.shortToast("该视频已保存");
							return;
						}else{
							UmengEvent.sendCountData("save_to_saved_album");
							downToLocal();
						}
					}
				};
				
				//设置精选
				Runnable setChoiceRunnable = new Runnable() {
					@Override
					public void run() {
						// A choice is keyed on the server id, so it is refused until the upload is
						// done.
						if(photo.getPhotoId() <= 0){
							ToastUtil.shortToast("该视频还未上传完成，上传完成后再来分享吧");
							return;
						}else{
							new Thread(new Runnable() {
								public void run() {
									likeRequestState = RequestState.REQUESTING;
									boolean success = false;
									boolean isChoice = false;
									//未精选照片
									if(!ChoicePhotoTable.isPhotoChosen(photo.id, MyApplication.getBabyId())){
										success = requestUtil.setChoice(MyApplication.getBabyId(), photo.getPhotoId());
										isChoice = true;
									}
									else{
										success = requestUtil.cancelChoice(MyApplication.getBabyId(), photo.getPhotoId());
									}
									if(success){
										EventBus.getDefault().post(new CollectionEvent(photo.type));
										ArrayList<Long> photos = new ArrayList<Long>();
										photos.add(photo.id);
										// Marking an item as choice also adds the current user's
										// like if it is missing, and sends the like request too.
										if(isChoice){
											ChoicePhotoTable.insertChoiceList(MyApplication.getBabyId(), photos);
											ArrayList<Integer> likeList = getNiceList(photo.id);
											if(likeList == null){
												likeList = new ArrayList<Integer>();
												setNiceList(photo.id, likeList);
											}
											boolean isNice = false;
											if(likeList.contains(MyApplication.getLoginUserId())){
												isNice = true;
											}
											if(!isNice){
												likeList.add(MyApplication.getLoginUserId());
												handler.post(new Runnable() {
													@Override
													public void run() {
														setNiceTxt();
														if(!photo.isUploading){
															//发消息给动态列表
															Intent intent = new Intent("com.ralmeza.brirenix.photo_nice_social");
															intent.putExtra("nice_photo_id", photo.id);
															BroadCastUtil.sendBroadcast(intent);
														}
													}
												});
												requestUtil.setPhotoNice(photo.id);
											}
										}
										//取消精选(不取消赞)
										else{
											// Cancelling the choice keeps any like; only the icon
											// is refreshed, because setNiceTxt draws the choice
											// icon last.
											ChoicePhotoTable.deleteChoiceList(MyApplication.getBabyId(), photos);
											handler.post(new Runnable() {
												@Override
												public void run() {
													setNiceTxt();
												}
											});
										}
									}else{
										asyncToast("请求失败");
									}
									likeRequestState = RequestState.IDLE;
								};
							}).start();
						}
					}
				};
				
				final Runnable shareRunnable = new Runnable() {
					
					@Override
					public void run() {
						if(photo.getPhotoId()<=0){
							ToastUtil.shortToast("该视频还未上传完成，上传完成后再来分享吧");
							return;
						}else {
							popSocialShareWindow();
						}
					}
				};
				
				//修改时间
				final Runnable modifyRunnable =  new Runnable() {
					@Override
					public void run() {
						if(photo.isUploading){
							ToastUtil.shortToast("该视频还未上传完成，请耐心等待"); 
							return;
						}
						showModifyDialog();
					}
				};
				
				//编辑描述
				final Runnable describeRunnable =  new Runnable() {
					public void run() {
						if(photo.isUploading){
							ToastUtil.shortToast("该视频还未上传完成，请耐心等待"); 
							return;
						}
						showDescribeDialog();
					}
				};
				//删除
				final Runnable deleteRunnable = new Runnable() {
					@Override
					public void run() {
						if(photo.isUploading == true){
							showDeleteUploadingDialog();
						}else{
							showDeleteDialog();
						}
					}
				};
				final BaseActivity baseActivity = getBaseActivity();
				// The menu opens only while the activity is on screen. Labels and runnables match
				// by index, and the seventh label, cancel, has no runnable. The third label
				// depends on the choice table and applies only to finished items.
				if(baseActivity != null && baseActivity.pageState == PageState.onScreen){
					PhotoExt photoExt = PhotoExtTable.getPhotoExt(MyApplication.getBabyId(), photo.id);
					DialogUtil.getListDialog(baseActivity, null, 
							new String[]{"修改拍摄时间",photoExt!=null?"修改描述":"添加描述", "下载",(!photo.isUploading && ChoicePhotoTable.isPhotoChosen(photo.id, MyApplication.getBabyId()))?"取消精选":"标为精选", "分享", "删除", "取消" },
							new Runnable[]{modifyRunnable, describeRunnable,downloadRunnable,setChoiceRunnable,shareRunnable,deleteRunnable},
							true).show();
				}
				
				// Returning false leaves the long-press unconsumed.
				return false;
			}
		});
		
		////////////////////////////视频播放控制///////////////////////////////////
		
		playPauseIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The button is disabled while the tap is handled and enabled again at the end. If
				// the player is neither playing nor user-paused, the early return leaves it
				// disabled until onPrepared enables it.
				playPauseIV.setClickable(false);
				if(mediaPlayer!=null){
					try{
						if(mediaPlayer.isPlaying()){
							mediaPlayer.pause();
							bPaused = true;
							playPauseIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_video_play));
						}else{
							if(bPaused){
								mediaPlayer.start();
								bPaused = false;
								playPauseIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_video_pause));
							}else{
								return;
							}
						}
					}catch(Exception e){
					}
					playPauseIV.setClickable(true);
				}
			}
		});
		
		videoProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				try{
					if(fromUser){
						if(mediaPlayer.isPlaying() || bPaused){
							// Progress runs 0..100 as a percentage of duration; with a duration of
							// 60000 ms, progress 25 seeks to 15000 ms. The catch also covers a
							// null mediaPlayer.
							mediaPlayer.seekTo(mediaPlayer.getDuration()*progress/100);
						}else{
							// Nothing to seek in yet, so the thumb snaps back to 0.
							seekBar.setProgress(0);
						}
					}
				}catch (Exception e) {
				}
			}
		});
		menuRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The menu button opens the same menu as a long-press on the video.
				if (attacher!=null && attacher.getOnLongClickListener()!=null) {
					attacher.getOnLongClickListener().onLongClick(arg0);
				}
			}
		});
		
		//点击宝宝年龄快速修改拍摄时间
		ageTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Runnable modifyRunnable =  new Runnable() {
					@Override
					public void run() {
						if(photo.isUploading){
							ToastUtil.shortToast("该视频还未上传完成，请耐心等待"); 
							return;
						}
						showModifyDialog();
					}
				};
				// Posted rather than run at once; the uploading check still applies.
				handler.post(modifyRunnable);
			}
		});
	}
	
	
	/**
	 * 修改拍摄时间
	 */
	private void showModifyDialog(){
		// Does nothing without a host activity. A time equal to the current one is rejected
		// without a request.
		final BaseActivity baseActivity = getBaseActivity();
		if(baseActivity != null){
			DialogUtil.getModifyDialog(baseActivity, photo.recordTime,new ModifyDialog.ModifyCallback() {
				@Override
				public void callback(long modifyTime) {
					if (modifyTime == photo.recordTime) {
						ToastUtil.shortToast("修改的时间与当前拍摄时间一致！");
						return;
					}
					new Thread() {
						public void run() {
							final int rescode = requestUtil.modifyPhotoRecordTime(MyApplication.getBabyId(), photo.id, modifyTime);
							handler.post(new Runnable() {
								@Override
								public void run() {
									switch (rescode) {
									case RescodeType.SUCCESS:
										ToastUtil.shortToast("拍摄时间修改成功");
										// On success the time is updated in the photo object, the
										// shared cache, the labels and the database, in that
										// order, before other screens are told.
										photo.recordTime = modifyTime;
										photo.recordDate = DateUtil.getDateByTime(modifyTime);
										Photo.modifyCacheRecordTime(photo.id, modifyTime);
										setLocationAndTime();
										ageTV.setText(DateUtil.getBabyAge(photo.recordDate).getDayString());
										//发消息动态改变
										ArrayList<Photo> photoList = new ArrayList<>();
										photoList.add(photo);
										PhotoTable.updatePhoto(photoList);
										// The change is announced on the delete action, using an
										// extra that carries the modified photo list.
										Intent deletedIntent = new Intent("com.ralmeza.brirenix.photo_delete");
										deletedIntent.putExtra("com.ralmeza.brirenix.photodelete.modify_photoes", photoList);
										BroadCastUtil.sendBroadcast(deletedIntent);
										break;
									case RescodeType.ERROR_REQ:
										ToastUtil.shortToast("请求出错，请检查网络");
										break;
									case RescodeType.SYS_BUSY:
										ToastUtil.shortToast("服务器繁忙，请重试");
										break;
									case RescodeType.PHOTO_DELETE_NO_PERMISSION:
										ToastUtil.shortToast("没用权限修改拍摄时间");
										break;
									case RescodeType.PHOTO_NOT_EXIST:
										ToastUtil.shortToast("视频不存在");
										break;
									default:
										ToastUtil.shortToast("修改失败（" + rescode + ")");
										break;
									}
								}
							});

						};
					}.start();
				}
			}, true).show();
		}
	}
	
	/**
	 * 编辑、修改描述
	 */
	private void showDescribeDialog(){
		// The dialog is filled with the stored memo, or left empty when there is no description
		// row.
		final BaseActivity baseActivity = getBaseActivity();
		if(baseActivity != null){
			final PhotoExt photoExt = PhotoExtTable.getPhotoExt(MyApplication.getBabyId(), photo.id);
			DialogUtil.getDescriptionEditDialog(baseActivity, 
					0xffff0000, 
					photoExt!=null?photoExt.memo:"", 
					new PhotoDescriptionEditDialog.Callback() {
						
						@Override
						public void callback(final String description) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									int resCode = requestUtil.editPhotoMemo(MyApplication.getBabyId(), photo.id, description);
									if(resCode == RescodeType.SUCCESS){
										// The local row is written only after the server accepts
										// the change, and setTip then reads it back.
										PhotoExtTable.updatePhotoExt(new PhotoExt(MyApplication.getBabyId(), photo.id, description, MyApplication.getLoginUserId(), System.currentTimeMillis()));
										handler.post(new Runnable() {
											@Override
											public void run() {
												setTip();
												ToastUtil.shortToast("提交成功");
											}
										});
									}else{
										handler.post(new Runnable() {
											@Override
											public void run() {
												ToastUtil.shortToast("提交描述失败，错误码："+resCode);
											}
										});
									}
								}
							}).start();
						}
					}, false).show();
		}
	}
	/**
	 * 分享
	 */
	private void popSocialShareWindow(){
		// Builds six share listeners and shows them in one popup. Five send the photo to
		// SocialShareUtil and log a count event; the last sends filePath and logs nothing.
		View.OnClickListener weixinShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享微信
				SocialShareUtil.getInstance().shareVideoToWeixin(photo, getContext());
				UmengEvent.sendCountData("share_video_with_type", "scan_video");
			}
		};
		View.OnClickListener circleShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享微信朋友圈
				SocialShareUtil.getInstance().shareVideoToCircle(photo, getContext());
				UmengEvent.sendCountData("share_video_with_type", "scan_video");
			}
		};
		View.OnClickListener qqShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享qq
				SocialShareUtil.getInstance().shareVideoToQQ(photo, getContext());
				UmengEvent.sendCountData("share_video_with_type", "scan_video");
			}
		};
		View.OnClickListener qqzoneShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享qq空间
				SocialShareUtil.getInstance().shareVideoToQzone(photo, getContext());
				UmengEvent.sendCountData("share_video_with_type", "scan_video");
			}
		};
		View.OnClickListener weiboShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享微博
				SocialShareUtil.getInstance().shareVideoToWeibo(photo, getContext());
				UmengEvent.sendCountData("share_video_with_type", "scan_video");
			}
		};
		
		View.OnClickListener meipaiShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享到美拍
				SocialShareUtil.getInstance().shareVideoToMeipai(filePath, getContext());
			}
		};
		
		
		// The cast requires this view to have been built with an Activity context.
		SharePopupWindow popWind = new SharePopupWindow((Activity)getContext(), true);
		popWind.setOnClickListener(weixinShare, circleShare, qqShare, qqzoneShare, weiboShare, meipaiShare);
		popWind.showAtLocation(this, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		
		UmengEvent.sendCountData("open_share_video_with_type", "scan_video");
	}
	
	/**
	 * 下载到本地
	 */
	private void downToLocal(){
		// Saving needs a finished upload and a completed download, as reported by
		// downProgressView.
		if(photo.isUploading){
			ToastUtil.shortToast("该视频还未上传完成，请耐心等待"); 
			return;
		}
		else if(!downProgressView.isSuccess()){
			ToastUtil.shortToast("该视频还未下载完成，请耐心等待");
			return;
		}else{
			new Thread(){
				public void run() {
					try{
						// The file is looked up first at the path Storages gives for this photo,
						// then by sourceMd5 in DetectTable.
						String srcPath = Storages.getPhotoPath(photo);
						File sourceFile = null;
						if(!StringUtil.isEmpty(srcPath)){
							sourceFile = new File(srcPath);
						}
						if(sourceFile == null || !sourceFile.exists()){
							srcPath = DetectTable.getPathByMd5(photo.sourceMd5);
							if(!StringUtil.isEmpty(srcPath)){
								sourceFile = new File(srcPath);
							}
						}
						if(sourceFile != null && sourceFile.exists()){
							String disDir = Photo.LocalSavedDir;
							File disDirFile = new File(disDir);
							// The target directory is created when it is missing or is not a
							// directory.
							if(!(disDirFile.exists() && disDirFile.isDirectory())){
								disDirFile.mkdirs();
							}
							
							String disPath = photo.getLocalSavedPath();
							if(StringUtil.isEmpty(disPath)){
								asyncToast("保存失败(10002)"); 
								return;
							}
							File disFile = new File(disPath);
							if(disFile.exists()){
								asyncToast("视频已保存");
							}else{
								// Copied only when no file exists at the target. A media scan is
								// then requested so the gallery lists the file, and the scan and
								// toast run on the handler's thread.
								FileUtil.copyFile(sourceFile, disFile);
								if(disFile.exists()){
									handler.post(new Runnable() {
										@Override
										public void run() {
											//通知媒体库扫描新文件
											getContext().sendBroadcast(
													new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
															.parse("file://" + disFile.getAbsolutePath())));
											Toast.makeText(getContext(), "已保存到相册", Toast.LENGTH_SHORT)
											.show();
										}
									});
								}
							}
							
						}else{
							// Code 10001 means no source file was found; 10002 above means there
							// was no destination path.
							asyncToast("保存失败(10001)"); 
						}
					} catch (Exception e) {
						// Any exception in the copy goes to the crash reporter with no toast.
						CrashReport.postCatchedException(e);
					}
				};
			}.start();
		}
	}
	
	/**
	 * Dropped while a delete is marked as running or when the activity is not on screen. After the
	 * user confirms, the deletion runs off the UI thread behind a progress dialog.
	 */
	private void showDeleteUploadingDialog(){
		if(deleteUploadingRequestState == RequestState.REQUESTING){
			return;
		}
		final BaseActivity baseActivity = getBaseActivity();
		if(baseActivity == null || baseActivity.pageState != PageState.onScreen){
			return;
		}
		DialogUtil.getStringDialog(baseActivity
				, "删除视频", "将同时从宝宝动态和时光轴中删除该视频，是否确定删除？"
				, "删除"
				, "取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						final BaseActivity baseActivity = getBaseActivity();
						if(baseActivity == null){
							return;
						}
						baseActivity.showProgressDial("删除中...");
						UmengEvent.sendCountData("delete_video_count");
						new Thread(){
							public void run() {
								boolean success = false;
								int rescode = RescodeType.SUCCESS;
								// A positive id means the upload already reached the server, so
								// the server copy is deleted first. Otherwise only the local
								// uploading record is removed, and that counts as success.
								long photoId = UploadingDynamic.getUploadingVideoId(photo.uploadingPhoto.path_absolute);
								if(photoId > 0){
									RequestResult result = requestUtil.deletePhoto(photoId, MyApplication.getBabyId());
									rescode = result.rescode;
									if(result.rescode == RescodeType.SUCCESS){
										success = true;
										UploadingDynamic.deleteUploadingVideo(photo.uploadingPhoto.path_absolute);
									}
								}else{
									success = true;
									UploadingDynamic.deleteUploadingVideo(photo.uploadingPhoto.path_absolute);
								}
								final int _rescode = rescode;
								if(success){
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
											// Cleanup through deleteUploadingPhoto runs on the
											// handler's thread, only after success.
											deleteUploadingPhoto(photo.uploadingPhoto.path_absolute);
										}
									});
								}else{
									if(rescode == RescodeType.ERROR_REQ){
										asyncToast("删除失败，请检查网络是否正常");
									}else{
										asyncToast("删除失败("+_rescode+")");
									}
								}
								
								BaseActivity baseActivity = getBaseActivity();
								if(baseActivity != null){
									baseActivity.dismissProgressDial();
								}
							}; 
						}.start();
					}
				}, null).show();
	}
	
	/**
	 * 显示删除视频对话框
	 */
	private void showDeleteDialog(){
		// Same gating and confirmation as the uploading variant, but for server items keyed by
		// photo.id.
		if(deleteRequestState == RequestState.REQUESTING){
			return;
		}
		final BaseActivity baseActivity = getBaseActivity();
		if(baseActivity == null || baseActivity.pageState != PageState.onScreen){
			return;
		}
		DialogUtil.getStringDialog(baseActivity
				, "删除视频", "将同时从宝宝动态和时光轴中删除该视频，是否确定删除？"
				, "删除"
				, "取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						final BaseActivity baseActivity = getBaseActivity();
						if(baseActivity == null){
							return;
						}
						UmengEvent.sendCountData("delete_video_count");
						baseActivity.showProgressDial("删除中...");

						//删除请求
						new Thread(){
							public void run() {
								final RequestResult rr = requestUtil.deletePhoto(photo.id, MyApplication.getBabyId());
								final int rescode = rr.rescode;
								handler.post(new Runnable() {
									@Override
									public void run() {
										if(rescode == RescodeType.SUCCESS){
											Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
											deletePhoto(photo.id);
										}else if(rescode == RescodeType.PHOTO_NOT_EXIST){
											Toast.makeText(getContext(), "图片不存在", Toast.LENGTH_SHORT).show();
											//本地也删除
											deletePhoto(photo.id);
										}else if(rescode == RescodeType.PHOTO_DELETE_NO_PERMISSION){
											Toast.makeText(getContext(), "没有删除权限", Toast.LENGTH_SHORT).show();
										}else if(rescode == RescodeType.ERROR_REQ){
											Toast.makeText(getContext(), "删除失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(getContext(), "删除失败(" + rescode + ")", Toast.LENGTH_SHORT).show();
										}
										BaseActivity baseActivity = getBaseActivity();
										if(baseActivity != null){
											baseActivity.dismissProgressDial();
										}
									}
								});
							};
						}.start();
					}
				}, null).show();
	}
	
	/**
	 * 设置播放次数
	 */
	public void setPlayTime(){
		// Reads the cached count, falls back to getCurrentCount, and shows 0 when both are null.
		// Uploading items keep their label unchanged.
		if(photo.isUploading == false){
			Integer viewCount = VideoViewCountCache.get(photo.id);
			if(viewCount == null){
				viewCount = VideoViewCountCache.getCurrentCount(photo.id);
			}
			String playTimeTxt = "播放：" + (viewCount == null ? 0 : viewCount);
			playTimeTV.setText(playTimeTxt);
		}
	}
	
	/**
	 * 增加播放次数
	 */
	private void addCount(){
		// Counts one view locally on each start from onPrepared and on each loop from
		// onCompletion, unless playback has failed.
		if(!photo.isUploading && !isError){
			VideoViewCountCache.addViewCount(photo.id);
			setPlayTime();
		}
	}
	
	/**
	 * 显示谁喜欢了我
	 */
	public void setNiceTxt(){
		// Returns without change until a server id exists. The like icon is shown as selected when
		// the list is non-empty and unselected when it is empty, and both icon and text are left
		// alone when no list is cached. A chosen item's icon is drawn last and wins.
		long photoId = 0;
		if(photo.isUploading){
			photoId = photo.uploadingPhoto.photoId;
		}else{
			photoId = photo.id;
		}
		if(photoId<=0){
			return;
		}
		ArrayList<Integer> niceList = getNiceList(photoId);
		if(niceList != null){
			if(niceList.size()>0){
				niceIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_nice_selected_big));
			}else{
				niceIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_nice_unselect));
			}
			niceTV.setText(getNiceTxt(niceList));
		}
		if(ChoicePhotoTable.isPhotoChosen(photo.id, MyApplication.getBabyId())){
			niceIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_choice_icon_big));
		}
	}
	
	/**
	 * Joins the relation names with two spaces. With fewer than six names it appends a plain like
	 * suffix; with six or more it appends a suffix carrying the count. For example, two ids give
	 * "A  B" plus the plain suffix, and six give six names plus the count 6.
	 */
	private String getNiceTxt(ArrayList<Integer> likeList){
		StringBuilder sb = new StringBuilder("");
		if(likeList != null){
			for(int i=0;i<likeList.size();i++){
				int id = likeList.get(i);
				if(i != 0){
					sb.append("  "+RelationUtil.getName(getContext(), id));
				}else{
					sb.append(RelationUtil.getName(getContext(), id));
				}
			}
		}
		if(likeList != null && likeList.size()>=6){
			sb.append("等" + likeList.size() + "人喜欢");
		}else{
			sb.append("喜欢");
		}
		
		return sb.toString();
	}
	
	/*设置位置和时间显示*/
	private void setLocationAndTime(){
		// The uploader's relation name is included unless it is empty or the unknown-relative
		// placeholder. The location part is added when present, and the record time is always
		// appended after one space.
		String msg = "";
		final String relation = RelationUtil.getName(getContext(), photo.uploadUser);
		if(!StringUtil.isEmpty(relation) && !StringUtil.equal("（未知亲友）", relation)){
			msg += relation + " • ";
		}
		if (!StringUtil.isEmpty(photo.location)) {
			msg += "摄于"+ photo.location;
		}
		String time = DateUtil.getRecordTimeString(photo.recordTime);
		msg += " " + time;
		
		locationTimeTV.setText(msg);
	}
	
	
	private void showProgress(long currentProgress, long totalProgress){
		downProgressView.setProgress(currentProgress, totalProgress);
	}
	@Override
	//　video view 错误之后的监听器
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		LogUtil.log("播放视频", "播放失败， arg1 : " + arg1 + ", arg2 : " + arg2);
		isError = true;
		release();
		isPlay = false;
		//如果已经在显示就不要再显示了
		if(photo == null || (msgDialog != null && msgDialog.isShowing())){
			return false;
		}
		
		final BaseActivity baseActivity = getBaseActivity();
		//页面是用户能看到的时候
		if(baseActivity == null || baseActivity.pageState != PageState.onScreen){
			return false;
		}
		// Retry is offered only for downloaded copies under Storages.videoPath. Deleting the file
		// and calling startPlay makes the loader fetch it again.
		if(!photo.isUploading && !StringUtil.isEmpty(filePath) && (filePath.startsWith(Storages.videoPath))){
			msgDialog =  DialogUtil.getStringDialog(baseActivity
					, "错误", "播放失败,视频可能已损坏\n是否重新下载？"
					, "确定"
					, "取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								File file = new File(filePath);
								file.delete();
								startPlay();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, null);
			msgDialog.show();
		}else{
			msgDialog =  DialogUtil.getStringDialog(baseActivity, "错误", "播放失败,视频可能已损坏", "确定", null, null, null);
			msgDialog.show();
		}
		return false;
	}
	
	@Override
//	视频播放完成后的监听器
	public void onCompletion(MediaPlayer arg0) {
		try{
			//循环播放
			
			arg0.seekTo(0);
			arg0.start();
			addCount();
		}catch (Exception e) {
		}
	}

	/**
	 * Fits the video inside the screen while keeping its aspect ratio. For example, on a 1080x1920
	 * screen, a 1920x1080 video gives 1920*1920 > 1080*1080, so the width is fixed at 1080 and the
	 * height becomes 1080*1080/1920 = 607. A 720x1280 video gives equal products, so the height is
	 * fixed at 1920 and the width becomes 1920*720/1280 = 1080.
	 */
	public boolean setSurfaceDimen(){
		if(localInfo == null && netInfo == null){
			return false;
		}
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int containerWidth = dm.widthPixels;
		int containerHeight = dm.heightPixels;
	
		// netInfo is preferred because its width and height already account for rotation.
		int videoWidth = netInfo==null?localInfo.width:netInfo.width;
		int videoHeight = netInfo==null?localInfo.height:netInfo.height;
		// A zero side would make the division below fail, so the method reports failure instead.
		if(videoHeight == 0 || videoWidth == 0){
			return false;
		}
		int showWidth = 0;
		int showHeight = 0;
		if((videoWidth * containerHeight) > (videoHeight * containerWidth)){
			showWidth = containerWidth;
			showHeight = showWidth * videoHeight / videoWidth;
		}else{
			showHeight = containerHeight;
			showWidth = showHeight * videoWidth / videoHeight;
		}
		if(showWidth == 0 || showHeight == 0 ){
			return false;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		lp.width = showWidth;
		lp.height = showHeight;
		surfaceView.setLayoutParams(lp);

		return true;
	}
	
	@Override
//	 视频播放准备的监听器
	public void onPrepared(MediaPlayer arg0) {
		try{
			/////////由于播放器不改变视频的大小，视频的实际大小是视频宽高比容器宽高比小的一边与容器宽度或高度一致，所以需要手动计算surfaceView大小才能使总体显示看起来是正常的
			LogUtil.log("播放视频", "onprepared");
			localInfo = new VideoPlayInfo();
			localInfo.width = arg0.getVideoWidth();
			localInfo.height = arg0.getVideoHeight();
			if(setSurfaceDimen()){
				mediaPlayer.start();
				bPaused = false;
				addCount();
				playPauseIV.setClickable(true);
			}
			if(playMode == PlayMode.UrlMode){
				//下载网络属性
				loadNetDimen();
			}
		}catch (Exception e) {
			LogUtil.log("播放视频", "onprepared error : " + e.toString());
		}
		
	}

	@Override
//	 网络流媒体的缓冲变化监听器
	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
		// arg1 is the buffered percentage, which matches the bar's 0..100 range.
		videoProgressBar.setSecondaryProgress(arg1);
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
	playPauseIV.setClickable(false);		
		if(!StringUtil.isEmpty(filePath)){
			try{
				mediaPlayer = new MediaPlayer();
				if(playMode == PlayMode.LocalMode){
					mediaPlayer.setDataSource(filePath);
					// In local mode the cover is hidden at once; in URL mode PlayThread hides it
					// once the position starts moving.
					coverIV.setVisibility(View.INVISIBLE);
				}else{
					mediaPlayer.setDataSource(photo.photoUrl);
				}
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setScreenOnWhilePlaying(true);
				
				setPlayTime();
				// Any earlier poller is stopped before a new one starts, so only one thread
				// updates the progress UI at a time.
				if(playThread != null){
					try{
						playThread.interrupt();
						playThread = null;
					}catch(Exception e){
						
					}
				}
				playThread = new PlayThread();
				playThread.start();
				
			}catch(Exception e){
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		release();
	}
	
	/**
	 * Synchronized because both onError and surfaceDestroyed call it. Nulling mediaPlayer also
	 * ends the PlayThread loop, which checks for null on every pass.
	 */
	private synchronized void release(){
		try{
			if(mediaPlayer != null){
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}catch(Exception e){
			
		}
		if(playThread != null){
			try{
				playThread.interrupt();
				playThread = null;
			}catch(Exception e){
				
			}
		}
		
	}
	
	/**
	 * 获取时间显示字符串
	 * @param timemillis 毫秒数
	 * @return
	 */
	private String getTimeString(int timemillis) {
		// Formats milliseconds as mm:ss; 125000 ms gives "02:05". Minutes are not capped, so
		// 6000000 ms gives "100:00".
		int allSecond = timemillis/1000;
		int minute = allSecond / 60;	//分
		int second = allSecond % 60;	//秒
		return (minute<=9?"0"+minute:""+minute)+":"+(second<=9?("0"+second):(""+second));
	}
	
	/**
	 * 播放进度
	 */
	class PlayThread extends Thread {

		public boolean running = false;
		
		@Override
		public void interrupt() {
			running = false;
		}

		@Override
		public void run() {
			super.run();

			running = true;
			while(mediaPlayer!=null && running){
				try{
					if(!bPaused){
						// Not playing and not paused by the user means the player is still
						// preparing or buffering, so the loading bar is shown in URL mode.
						if(!mediaPlayer.isPlaying()){
							//正在上传的视频不显示loading
							if(!photo.isUploading && !bPaused){
								//显示loading
								handler.post(new Runnable() {
									@Override
									public void run() {
										if(playMode == PlayMode.UrlMode){
											loadingBar.setVisibility(View.VISIBLE);
										}
										
									}
								});
							}
						}else{
							//显示进度条
							final int total = mediaPlayer.getDuration();
							final int current = mediaPlayer.getCurrentPosition();
							// A position that has not moved since the last poll counts as loading,
							// and the cover and loading bar are left as they are.
							boolean loading = lastPosition == current;
							lastPosition = current;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(!photo.isUploading){
										if(!loading && playMode == PlayMode.UrlMode){
											if(!bCoverGone){
												coverIV.setVisibility(View.GONE);
												bCoverGone = true;
											}
											if(loadingBar.isShown()){
												loadingBar.setVisibility(View.INVISIBLE);
											}
										}
									}
									// A total of 0 turns the ratio into NaN, and the cast to int
									// makes that 0.
									videoProgressBar.setProgress((int)(((float)current) / ((float)total) * 100));
									timeTV.setText(getTimeString(current) +"/"+ getTimeString(total));
									
								}
							});
						}
					}
				}catch(Exception e){
					return;
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
	}
	
	//下载网络视频属性
	private void loadNetDimen(){
		if(netInfo != null || loadingNetDimen){
			return;
		}
		loadingNetDimen = true;
		
		new Thread(){
			@Override
			public void run() {
				super.run();
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try{
					
					retriever.setDataSource(photo.photoUrl, new HashMap<String, String>());
					String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					String strRota = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					int width = Integer.parseInt(strWidth);
					int height = Integer.parseInt(strHeight);
					// If the rotation is missing or cannot be parsed, it stays 90, so the sides
					// below are swapped.
					int rotation = 90;
					try{
						rotation = Integer.parseInt(strRota);
					}catch(Exception e){
					}
					if(width > 0 && height > 0){
						netInfo = new VideoPlayInfo();
						// A rotation of 90 or 270 swaps the sides; for example, 1920x1080 with
						// rotation 90 becomes 1080x1920. Dimensions of zero or less are ignored.
						netInfo.width = rotation%180!=0?height:width;
						netInfo.height = rotation%180!=0?width:height;
						handler.post(new Runnable() {
							@Override
							public void run() {
								setSurfaceDimen();
							}
						});
						
						
					}
				}catch (Exception e) {
				}finally{
					// The retriever is released whether the metadata was read or not.
					if(retriever != null){
						try{
							retriever.release();
						}catch (Exception e) {
						}
					}
				}
					
			}
		}.start();
	}
}
