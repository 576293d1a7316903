/*
 * Shows one baby photo full screen: it loads the image through a PhotoLoadManager with a progress
 * view, and shows the baby's age, likers, uploader/location/time line and memo and diary tips.
 * Likes, the long-press options menu (shooting time, description, download, featured mark, share,
 * delete) and diary sharing make network and database calls on plain background threads. They hand
 * every view update back through the shared handler. The photo's isUploading flag decides whether
 * an action uses the id assigned during upload or the server photo id. The host activity is
 * reached through a weak callback reference, so actions that need it check for null first.
 */
package com.brirenix.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.bean.PhotoExt;
import com.brirenix.bean.RequestResult;
import com.brirenix.bean.RequestState;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.memorycache.PhotoLikeCache;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.db.ChoicePhotoTable;
import com.brirenix.db.DetectTable;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.PhotoExtTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.ModifyDialog;
import com.brirenix.dialog.PhotoDescriptionEditDialog;
import com.brirenix.diary.BlinkingDiaryEditActivity;
import com.brirenix.diary.event.BlinkingDiaryImageData;
import com.brirenix.eventbus.events.CollectionEvent;
import com.brirenix.interfaces.IOnCloseActivity;
import com.brirenix.interfaces.IPhotoScanCallback;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.PhotoLikeEvent;
import com.brirenix.photoscan.PhotoLoadManager;
import com.brirenix.popupwind.SharePopupWindow;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.BroadCastUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.senab.photoview.OnPhotoViewClickListener;
import uk.co.senab.photoview.PhotoView;

public class BabyPhotoScanView extends LinearLayout{

	private TextView ageTV;
	private TextView niceTV;
	private TextView locationTV;
	private ImageView niceIV;
	private PhotoView photoView;
	private NumProgressView progressView;
	private ImageView shareIV;
	private LinearLayout tipLL;
	private RelativeLayout niceRL;
	private RelativeLayout menuRL;
	
	/**
	 * Created while the view is constructed, so it is bound to that thread's Looper; worker
	 * threads and load callbacks post all view changes through it.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Guards against overlapping work; only the like click checks likeRequestState before
	 * starting, and both the like thread and the featured-mark thread set it to REQUESTING and
	 * back to IDLE.
	 */
	private RequestState likeRequestState = RequestState.IDLE;
	private RequestState deleteUploadingRequestState = RequestState.IDLE;
	private RequestState deleteRequestState = RequestState.IDLE;
	
	private Photo photo;
	private IOnCloseActivity closeCallback;
	
	private RequestUtil requestUtil;
	
	private String extra;

	/**
	 * Held weakly so this view does not keep the callback alive; getPhotoScanCallack returns null
	 * once it is cleared.
	 */
	private WeakReference<IPhotoScanCallback> photoScanCallbackWeakReference;
	
	private PhotoLoadManager loadManager;
	/**
	 * Holds only the full-size image, never the thumbnail; sharing to the diary editor refuses to
	 * proceed while this is not usable.
	 */
	private Bitmap _bitmap;
	
	/**
	 * Fields are assigned before init because initData reads photo and extra at once; setLiseners
	 * runs last because it needs the views that init looks up.
	 */
	public BabyPhotoScanView(Context context,IPhotoScanCallback photoScanCallback,Photo photo,IOnCloseActivity closeCallback,String extra) {
		super(context);
		photoScanCallbackWeakReference = new WeakReference<IPhotoScanCallback>(photoScanCallback);
		this.photo = photo;
		this.closeCallback = closeCallback;
		this.extra = extra;
		requestUtil = new RequestUtil();
		
		init(context);
		setLiseners();
	}
	
	public BabyPhotoScanView(Context context,IPhotoScanCallback photoScanCallback,Photo photo,IOnCloseActivity closeCallback) {
		// Same as the main constructor with no extra, which is then passed as null to the
		// like-list request.
		this(context, photoScanCallback, photo, closeCallback, null);
	}
	
	private IPhotoScanCallback getPhotoScanCallack(){
		return photoScanCallbackWeakReference==null?null:photoScanCallbackWeakReference.get();
	}
	
	/**
	 * Inflates the layout into this LinearLayout, then starts data loading; the progress view
	 * begins visible and already marked successful.
	 */
	private void init(Context context){
		View view = View.inflate(context, R.layout.baby_album_scan_photo, null);
		ageTV = (TextView)view.findViewById(R.id.age_tv);
		niceTV = (TextView)view.findViewById(R.id.nice_tv);
		locationTV = (TextView)view.findViewById(R.id.location_time_tv);
		niceIV = (ImageView)view.findViewById(R.id.nice_iv);
		photoView = (PhotoView) view.findViewById(R.id.photo_iv);
		progressView = (NumProgressView) view.findViewById(R.id.load_pb);
		shareIV = (ImageView)view.findViewById(R.id.share_iv);
		tipLL = (LinearLayout)view.findViewById(R.id.tip_ll);
		niceRL = (RelativeLayout)view.findViewById(R.id.nice_rl);
		menuRL = (RelativeLayout)view.findViewById(R.id.menu_rl);
		
		progressView.setVisibility(View.VISIBLE);
		progressView.setSuccess(true);
		
		addView(view);
		
		view.setClickable(true);
		// A long press anywhere on the root goes straight to the delete dialog for an uploaded
		// photo; returning false leaves the event unconsumed.
		view.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v)
			{
				showDeleteDialog();
				return false;
			}
		});
		
		initData();
	}
	
	/**
	 * Likes are drawn first from whatever is cached; uploaded photos then get their location/time
	 * line and a like-list request, while uploading photos skip both.
	 */
	private void initData(){
		setNiceTxt();
		setTip();
		if(!photo.isUploading){
			setLocationAndTime();
			PhotoLikeEvent.request(MyApplication.getBabyId(), photo.id, photo.recordTime, extra);
		}else{
			progressView.setSuccess(true);
		}
		setAge();
		setPhotoView();
	}
	
	private void setAge(){
		BabyAge age = DateUtil.getBabyAge(photo);
		ageTV.setText(age.getDayString());
	}
	
	/**
	 * Rebuilds the tip list from scratch so it can be called again after the memo changes: the
	 * memo comes first if a PhotoExt row exists, then every diary entry with non-empty content in
	 * table order; uploading photos show no tips.
	 */
	public void setTip(){
		tipLL.removeAllViews();
		if(!photo.isUploading){
			PhotoExt ext = PhotoExtTable.getPhotoExt(MyApplication.getBabyId(), photo.getPhotoId());
			if(ext!=null){
				addOneTip(ext.memo);
			}
			ArrayList<DiaryInfo> diaries = DiaryTable.getDiariesByPhotoId(MyApplication.getBabyId(),photo.getPhotoId());
			if(diaries!=null){
				for(int j=0;j<diaries.size();j++){
					String content = diaries.get(j).content;
					if(!StringUtil.isEmpty(content)){
						addOneTip(content);
					}
				}
			}
		}
	}
	
	private void addOneTip(String content){
		TextView memoTV = new TextView(getContext());
		// Sizes scale with screen width using integer math, e.g. width 1080 gives text 1080*7/160
		// = 47 px, line spacing 13 px, side margins 67 px and top margin 13 px.
		memoTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.getScreenWidth()*7/160);
		memoTV.setTextColor(Color.WHITE);
		memoTV.setLineSpacing(MyApplication.getScreenWidth()/80, 1);
		memoTV.setText(content);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = MyApplication.getScreenWidth()/16;
		params.rightMargin = MyApplication.getScreenWidth()/16;
		params.topMargin = MyApplication.getScreenWidth()/80;
		tipLL.addView(memoTV, params);
	}
	
	private void setPhotoView(){
		
		// A single tap on the photo closes the hosting activity through closeCallback.
		photoView.setOnPhotoViewClickListener(new OnPhotoViewClickListener()
		{	
			@Override
			public void onclick()
			{
				if(closeCallback!=null){
					closeCallback.closeActivity();
				}
			}
		});
		
		// Load callbacks may arrive off the main thread, so each one posts its view work through
		// the handler.
		loadManager = new PhotoLoadManager(photo, new PhotoLoadManager.Callback()
		{
			
			@Override
			public void onRefresh(final long currentProgress, final long totalProgress)
			{
				handler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						showProgress(currentProgress, totalProgress);
					}
				});
			}
			
			@Override
			public void onFinish(final Bitmap bitmap, final boolean isThumb)
			{
				// Unusable bitmaps are ignored; the full image is stored in _bitmap on the
				// callback thread before posting, so share actions see it as soon as possible.
				if(CommonBitmapUtil.isUsable(bitmap)){
					if(!isThumb){
						_bitmap = bitmap;
					}
					handler.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							// A thumbnail is only displayed; the full image also marks the
							// progress view successful and enables zooming.
							if(isThumb){
								photoView.setImageBitmap(bitmap,true);
							}else{
								progressView.setSuccess(true);
								photoView.setImageBitmap(bitmap,true);
								photoView.canZoom();
							}
						}
					});
				}
			}
			
			@Override
			public void onError(final String msg)
			{
				handler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						progressView.setError(true);
						ToastUtil.shortToast(msg);
					}
				});
			}
		});
		
		loadManager.loadImage();
		
	}
	
	/**
	 * Replaces the image with a gray drawable, drops the full-bitmap reference and cancels
	 * loading; loadManager is always set by the constructor path, so this is callable after
	 * construction.
	 */
	public void recycleBitmap(){
		photoView.setImageDrawable(new ColorDrawable(Color.GRAY));
		if(CommonBitmapUtil.isUsable(_bitmap)){
			_bitmap = null;
		}
		loadManager.cancel();
	}
	
	
	/**
	 * The like cache maps a photo id to a list of liker user ids; callers mutate the returned list
	 * in place, so setNiceTxt sees their changes without another put.
	 */
	private ArrayList<Integer> getNiceList(long photoId){
		return PhotoLikeCache.get(photoId);
	}
	
	private void setNiceList(long photoId,ArrayList<Integer> list){
		PhotoLikeCache.put(photoId, list);
	}
	
	private BaseActivity getBaseActivity(){
		IPhotoScanCallback cb = getPhotoScanCallack();
		return cb==null?null:cb.getBaseActivity();
	}
	
	
	/**
	 * 删除正在上传的照片
	 * @param path
	 */
	private void deleteUploadingPhoto(String path){
		// Notifies listeners, asks UploadService to drop the upload for this path, then tells the
		// callback; called on the main thread after the uploading entry has already been removed.
		Intent deleteUploadingIntent = new Intent("com.brirenix.uploading.photo.delete.action");
		BroadCastUtil.sendBroadcast(deleteUploadingIntent);
		
		Intent intent = new Intent(getContext(),UploadService.class);
		intent.putExtra("upload_type", "com.brirenix.upload_photo_delete");
		intent.putExtra("path_delete", path);
		getContext().startService(intent);
		
		IPhotoScanCallback cb = getPhotoScanCallack();
		if(cb!=null){
			cb.onDeleteUploadingPhoto(path);
		}
	}
	
	/**
	 * 删除已上传完成的照片
	 * @param photoId
	 */
	private void deletePhoto(long photoId){
		//1.删除数据库
		PhotoTable.deletePhoto(photoId);
		//2.广播
		Intent deletedIntent = new Intent("com.ralmeza.brirenix.photo_delete");
		// Listeners receive the deleted id under "delete_photo_id" after the local row is gone.
		deletedIntent.putExtra("delete_photo_id", photoId);
		BroadCastUtil.sendBroadcast(deletedIntent);
		//3.通知回调，更新列表
		IPhotoScanCallback cb = getPhotoScanCallack();
		if(cb!=null){
			cb.onDeletePhoto(photoId);
		}
	}
	
	/**
	 * Wires the like area, share icon, options long press, menu button and age label.
	 */
	private void setLiseners(){
		
		//点赞
		niceRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// A photo still uploading has no usable id until upload assigns one (photoId > 0),
				// so it cannot be liked yet.
				if(photo.isUploading&&photo.uploadingPhoto.photoId<=0){
					ToastUtil.shortToast("该照片还未上传完成，上传完成后再来点喜欢吧");
					return;
				}
				// Checked and set on the main thread before the worker starts, so repeated taps
				// while a toggle runs are dropped.
				if(likeRequestState!=RequestState.REQUESTING){
					likeRequestState = RequestState.REQUESTING;
					new Thread(){
						public void run() {
							long photoId;
							if(photo.isUploading){
								photoId = photo.uploadingPhoto.photoId;
							}else{
								photoId = photo.getPhotoId();
							}
							
							likeRequestState = RequestState.REQUESTING;
							
							boolean isNice = false;
							// Toggles the login user in the cached like list: present means
							// unlike, absent means like. The list and text change before the
							// server call is made.
							ArrayList<Integer> niceList = getNiceList(photoId);
							if(niceList==null){
								niceList = new ArrayList<Integer>();
								setNiceList(photoId, niceList);
							}
							if(niceList.contains(MyApplication.getLoginUserId())){
								isNice = true;
							}
							if(isNice){
								// Boxing forces remove(Object); with a plain int, user id 3 would
								// instead remove the element at index 3.
								niceList.remove(new Integer(MyApplication.getLoginUserId()));
								handler.post(new Runnable(){

									@Override
									public void run()
									{
										setNiceTxt();
									}
									
								});
								requestUtil.cancelPhotoNice(photoId);
							}else{
								niceList.add(MyApplication.getLoginUserId());
								handler.post(new Runnable(){

									@Override
									public void run()
									{
										setNiceTxt();
										// The social broadcast is sent only for uploaded photos,
										// keyed by server photo id.
										if(!photo.isUploading){
											Intent intent = new Intent("com.ralmeza.brirenix.photo_nice_social");
											intent.putExtra("nice_photo_id", photo.getPhotoId());
											BroadCastUtil.sendBroadcast(intent);
										}
									}
									
								});
								requestUtil.setPhotoNice(photoId);
							}
							likeRequestState = RequestState.IDLE;
						};
					}.start();
				}
				
			}
		});
		
		//分享
		shareIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Sharing needs a server id; goBlinkingDiary then also requires the full image to
				// be loaded.
				if(photo.getPhotoId()<=0){
					ToastUtil.shortToast("该照片还未上传完成，上传完成后再来分享吧");
					return;
				}
				goBlinkingDiary();
			}
		});
		
		/*选项*/
		photoView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v){
				
				// Each menu action is a Runnable; the dialog pairs them with the labels below by
				// position.
				Runnable download = new Runnable(){

					@Override
					public void run()
					{
						UmengEvent.sendCountData("save_to_saved_album");
						downToLocal();
					}
					
				};
				
				Runnable setChoice = new Runnable(){

					@Override
					public void run()
					{
						// Marking featured needs the upload to have an assigned id.
						if(photo.isUploading&&photo.uploadingPhoto.photoId<=0){
							ToastUtil.shortToast("该图片还未上传完成，请耐心等待");
							return;
						}
						new Thread(new Runnable()
						{
							
							@Override
							public void run()
							{
					
								likeRequestState = RequestState.REQUESTING;
								
								boolean request;
								boolean isChoice = false;
						
								// The local ChoicePhotoTable decides the direction: not yet chosen
								// means set, otherwise cancel.
								if(!ChoicePhotoTable.isPhotoChosen(photo.getPhotoId(), MyApplication.getBabyId())){
									isChoice = true;
									request = requestUtil.setChoice(MyApplication.getBabyId(), photo.getPhotoId());
								}else{
									request = requestUtil.cancelChoice(MyApplication.getBabyId(), photo.getPhotoId());
								}
								
								// Only after server success does it post a CollectionEvent with
								// the photo type and update the local table; a failed request
								// leaves the table unchanged and only shows a toast.
								if(request){
									 EventBus.getDefault().post(new CollectionEvent(photo.type));
									 
									 ArrayList<Long> photoIds = new ArrayList<Long>();
									 photoIds.add(photo.getPhotoId());
									 if(isChoice){
										 ChoicePhotoTable.insertChoiceList(MyApplication.getBabyId(), photoIds);
										
										//如果没点过喜欢，就默认点喜欢
										boolean isNice = false;
										ArrayList<Integer> niceList = getNiceList(photo.getPhotoId());
										if(niceList==null){
											niceList = new ArrayList<Integer>();
											setNiceList(photo.getPhotoId(), niceList);
										}
										if(niceList.contains(MyApplication.getLoginUserId())){
											isNice = true;
										}
										if(!isNice){
											niceList.add(MyApplication.getLoginUserId());
											handler.post(new Runnable(){

												@Override
												public void run()
												{
													setNiceTxt();
													if(!photo.isUploading){
														Intent intent = new Intent("com.ralmeza.brirenix.photo_nice_social");
														intent.putExtra("nice_photo_id", photo.getPhotoId());
														BroadCastUtil.sendBroadcast(intent);
													}
												}
												
											});
											requestUtil.setPhotoNice(photo.getPhotoId());
										}else{
											handler.post(new Runnable(){

												@Override
												public void run()
												{
													setNiceTxt();
												}
												
											});
										}
									 }else{
										 ChoicePhotoTable.deleteChoiceList(MyApplication.getBabyId(), photoIds);
										 handler.post(new Runnable(){

											 @Override
											public void run()
											{
												setNiceTxt();
											}
									 		
										 });
									 }
								}else{
									asyncToast("请求失败");
								}
								likeRequestState = RequestState.IDLE;
							}
						}).start();
					}
				};
				
				Runnable share = new Runnable(){

					@Override
					public void run()
					{
						popSocialShareWindow();
					}
					
				};
				
				Runnable modifyTime = new Runnable(){

					@Override
					public void run()
					{
						if(photo.isUploading){
							ToastUtil.shortToast("该图片还未上传完成，请耐心等待");
							return;
						}
						showModifyDialog();
					}
					
				};
				
				Runnable addDescribe = new Runnable(){

					@Override
					public void run()
					{
						if(photo.isUploading){
							ToastUtil.shortToast("该图片还未上传完成，请耐心等待");
							return;
						}
						showDescribeDialog();
					}
					
				};
				
				Runnable delete = new Runnable(){

					@Override
					public void run()
					{
						
						if(photo.isUploading){
							showDeleteUploadingDialog();
						}else{
							showDeleteDialog();
						}
					}
					
				};
				
				
				// The menu is shown only while the activity is on screen; the description label
				// depends on whether a memo row exists, and uploading photos always get the
				// mark-featured label.
				BaseActivity activity = getBaseActivity();
				if(activity!=null&&activity.pageState==PageState.onScreen){
					PhotoExt ext = PhotoExtTable.getPhotoExt(MyApplication.getBabyId(), photo.getPhotoId());
					// Seven labels but six runnables: the trailing cancel label has no action
					// paired with it.
					DialogUtil.getListDialog(
							activity,
							null, 
							new String[]{
									"修改拍摄时间",
									ext!=null?"修改描述":"添加描述",
									"下载",
									(photo.isUploading||!ChoicePhotoTable.isPhotoChosen(photo.getPhotoId(), MyApplication.getBabyId()))?"标为精选":"取消精选",
									"分享",
									"删除",
									"取消"
							}, 
							new Runnable[]{modifyTime,addDescribe,download,setChoice,share,delete},
							true).show();
				}
				
				return false;
			}
		});
		
		//点击菜单时，触发选项
		menuRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// The menu button reuses the photo's long-press listener, so both open the same
				// options dialog.
				if(photoView.getOnLongClickListener()!=null){
					photoView.getOnLongClickListener().onLongClick(v);
				}
			}
		});
		
		ageTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Runnable modifyTime = new Runnable(){

					@Override
					public void run()
					{
						if(photo.isUploading){
							ToastUtil.shortToast("该图片还未上传完成，请耐心等待");
							return;
						}
						showModifyDialog();
					}
					
				};
				// Posted rather than run inline, so the dialog opens on the handler's thread after
				// the click returns.
				handler.post(modifyTime);
			}
		});
	}
	
	/**
	 * Picking the current time is rejected locally. Otherwise the server call runs on a worker
	 * thread, and the result code is handled on the main thread.
	 */
	private void showModifyDialog(){
		
		BaseActivity baseActivity = getBaseActivity();
		if(baseActivity!=null){
			DialogUtil.getModifyDialog(baseActivity, photo.recordTime, new ModifyDialog.ModifyCallback()
			{	
				@Override
				public void callback(final long modifyTime)
				{
					if(modifyTime==photo.recordTime){
						ToastUtil.shortToast("修改的时间与当前拍摄时间一致！");
						return;
					}
					new Thread(){
						public void run(){
							final int rescode = requestUtil.modifyPhotoRecordTime(MyApplication.getBabyId(), photo.getPhotoId(), modifyTime);
							
							handler.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									switch(rescode){
									// On success the photo object, the shared record-time cache,
									// the age and time views and the photo table are all updated,
									// then listeners get the changed photo list.
									case RescodeType.SUCCESS:
										ToastUtil.shortToast("拍摄时间修改成功");
										
										photo.recordTime = modifyTime;
										photo.recordDate = DateUtil.getDateByTime(modifyTime);
										
										Photo.modifyCacheRecordTime(photo.getPhotoId(), modifyTime);
										//1.修改视图
										setLocationAndTime();
										setAge();
										//2.修改数据库
										ArrayList<Photo> photoes = new ArrayList<Photo>();
										photoes.add(photo);
										PhotoTable.updatePhoto(photoes);
										//3.发广播
										Intent deletedIntent = new Intent("com.ralmeza.brirenix.photo_delete");
										deletedIntent.putExtra("com.ralmeza.brirenix.photodelete.modify_photoes", photoes);
										BroadCastUtil.sendBroadcast(deletedIntent);
										break;
									case RescodeType.PHOTO_NOT_EXIST:
										ToastUtil.shortToast("图片不存在");
										break;
									case RescodeType.PHOTO_DELETE_NO_PERMISSION:
										ToastUtil.shortToast("没用权限修改拍摄时间");
										break;
									case RescodeType.ERROR_REQ:
										ToastUtil.shortToast("请求出错，请检查网络");
										break;
									case RescodeType.SYS_BUSY:
										ToastUtil.shortToast("服务器繁忙，请重试");
										break;
									// Unmapped result codes are shown with their number so
									// failures stay distinguishable.
									default:
										ToastUtil.shortToast("修改失败（" + rescode + ")");
										break;
									}
								}
							});
						}
					}.start();
				}
			}, true).show();
		}
	}
	
	/**
	 * Prefills the dialog with the existing memo, or an empty string when no PhotoExt row exists.
	 */
	private void showDescribeDialog(){
		BaseActivity baseActivity = getBaseActivity();
		if(baseActivity!=null){
			PhotoExt ext = PhotoExtTable.getPhotoExt(MyApplication.getBabyId(), photo.getPhotoId());
			
			DialogUtil.getDescriptionEditDialog(
					baseActivity,
					Color.RED,
					ext==null?"":ext.memo,
					new PhotoDescriptionEditDialog.Callback() {
						
						@Override
						public void callback(final String description) {
							
							new Thread(new Runnable()
							{
								
								@Override
								public void run()
								{
									final int rescode = requestUtil.editPhotoMemo(MyApplication.getBabyId(), photo.getPhotoId(), description);
									// The memo row is written on the worker thread before posting,
									// so setTip on the main thread reads the new text back from
									// the table.
									if(rescode==RescodeType.SUCCESS){
										
										//更新备注
										PhotoExtTable.updatePhotoExt(new PhotoExt(MyApplication.getBabyId(),photo.getPhotoId(),description,MyApplication.getLoginUserId(),System.currentTimeMillis()));
										
										handler.post(new Runnable()
										{
											
											@Override
											public void run()
											{
												setTip();
												ToastUtil.shortToast("提交成功");
											}
										});
									}else{
										handler.post(new Runnable()
										{
											
											@Override
											public void run()
											{
												ToastUtil.shortToast("提交描述失败，错误码："+rescode);
											}
										});
									}
								}
							}).start();
						}
					},
					false
					).show();
		}
	}
	
	/**
	 * Builds one listener per share target and shows the popup centered on this view; nothing is
	 * shown if the activity is gone.
	 */
	private void popSocialShareWindow(){
		
		OnClickListener weixinListener = new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// The first two targets share from the Photo object; the other three pass _bitmap,
				// which is set only after the full image has loaded.
				SocialShareUtil.getInstance().sharePhotoToWeixin(photo,getContext());
				UmengEvent.sendCountData("share_photo_count","bigPhoto");
			}
		};
		
		OnClickListener circleListener = new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				SocialShareUtil.getInstance().sharePhotoToCircle(photo,getContext());
				UmengEvent.sendCountData("share_photo_count","bigPhoto");
			}
		};
		
		OnClickListener qqListener = new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				
				SocialShareUtil.getInstance().sharePhotoToQQ(_bitmap,getContext());
				UmengEvent.sendCountData("share_photo_count","bigPhoto");
			}
		};
		
		OnClickListener qzoneListener = new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				
				SocialShareUtil.getInstance().sharePhotoToQzone(_bitmap,photo,getContext());
				UmengEvent.sendCountData("share_photo_count","bigPhoto");
			}
		};
		
		OnClickListener weiboListener = new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				
				SocialShareUtil.getInstance().sharePhotoToWeibo(_bitmap,getContext());
				UmengEvent.sendCountData("share_photo_count","bigPhoto");
			}
		};
		
		BaseActivity activity = getBaseActivity();
		if(activity!=null){
			SharePopupWindow mPopupWindow = new SharePopupWindow(activity);
			mPopupWindow.setOnClickListener(weixinListener, circleListener, qqListener, qzoneListener, weiboListener);
			mPopupWindow.showAtLocation(BabyPhotoScanView.this, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Opens the diary editor with this photo and closes the viewer; it needs the full image loaded
	 * first.
	 */
	private void goBlinkingDiary(){
		if(CommonBitmapUtil.isUsable(_bitmap)){
			BlinkingDiaryImageData data = new BlinkingDiaryImageData();
			// Uploading photos are passed by local file path with the id from UploadingDynamic;
			// uploaded photos pass the Photo itself and its server id.
			if(photo.isUploading){
				data.type = BlinkingDiaryImageData.TYPE_SYSTEM;
				data.localPath = photo.uploadingPhoto.path_absolute;
			}else{
				data.type = BlinkingDiaryImageData.TYPE_PHOTO;
				data.photo = photo;
			}
			Intent intent = new Intent(getContext(),BlinkingDiaryEditActivity.class);
			intent.putExtra("createTime",photo.getRecordTime());
			intent.putExtra("data", data);
			intent.putExtra("photoId", photo.isUploading?UploadingDynamic.getUploadingPhotoId(photo.uploadingPhoto.path_absolute):photo.getPhotoId());
			intent.putExtra("type", "photo_share");
			getContext().startActivity(intent);
			if(closeCallback!=null){
				closeCallback.closeActivity();
			}
		}else{
			ToastUtil.shortToast("图片未加载完成，请稍后再试");
		}
	}
	
	/**
	 * Lets worker threads show a toast by posting it to the handler's thread.
	 */
	private void asyncToast(final String msg){
		handler.post(new Runnable(){

			@Override
			public void run()
			{
				ToastUtil.shortToast(msg);
			}
			
		});
	}
	
	/**
	 * Saves the photo to the local album on a worker thread; uploading photos and photos whose
	 * progress view is not marked successful are refused first.
	 */
	private void downToLocal(){
		if(photo.isUploading){
			ToastUtil.shortToast("该图片还未上传完成，请耐心等待");
			return;
		}
		if(!progressView.isSuccess()){
			ToastUtil.shortToast("该图片还未下载完成，请耐心等待");
			return;
		}
		new Thread(){
			public void run() {
				try{
					//选择源文件
					String sourcePath = Storages.getPhotoPath(photo);
					File sourceFile = null;
					if(!StringUtil.isEmpty(sourcePath)){
						sourceFile = new File(sourcePath);
					}
					if(sourceFile==null||!sourceFile.exists()){
						sourcePath = DetectTable.getPathByMd5(photo.sourceMd5);
						if(!StringUtil.isEmpty(sourcePath)){
							sourceFile = new File(sourcePath);
						}
					}
					if(sourceFile==null||!sourceFile.exists()){
						asyncToast("保存失败(10001)");
						return;
					}
					//准备目标保存目录
					String localSavedDir = Photo.LocalSavedDir;
					File localFile = new File(localSavedDir);
					if(!localFile.exists()||!localFile.isDirectory()){
						// The save directory is created when missing; mkdirs' result is not
						// checked, and any failure surfaces later in the copy.
						localFile.mkdirs();
					}
					String disPath = photo.getLocalSavedPath();
					
					if(StringUtil.isEmpty(disPath)){
						asyncToast("保存失败(10002)");
					}else{
						final File disFile = new File(disPath);
						// An existing target file counts as already saved, so the copy is skipped.
						if(disFile.exists()){
							asyncToast("图片已保存");
							return;
						}
				
						FileUtil.copyFile(sourceFile, disFile);
						if(disFile.exists()){
							handler.post(new Runnable(){
		
								@Override
								public void run()
								{
									// The media-scanner broadcast makes the system gallery index
									// the copied file.
									Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									intent.setData(Uri.parse("file://"+disFile.getAbsolutePath()));
									BroadCastUtil.sendBroadcast(intent);
									ToastUtil.shortToast("已保存到相册");
								}
								
							});
						}
					}
				}catch(Exception e){
					// Any failure while finding or copying is reported to Bugly instead of being
					// shown to the user.
					CrashReport.postCatchedException(e);
				}
			};
		}.start();
	}
	
	/**
	 * Deletes a photo that is still in the upload flow, after confirmation and only while the
	 * activity is on screen.
	 */
	private void showDeleteUploadingDialog(){
		if(deleteUploadingRequestState==RequestState.REQUESTING){
			return;
		}
		BaseActivity baseActivity = getBaseActivity();
		if(baseActivity==null||baseActivity.pageState!=PageState.onScreen){
			return;
		}
	
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseActivity baseActivity = getBaseActivity();
				if(baseActivity!=null){
					baseActivity.showProgressDial("删除中...");
					UmengEvent.sendCountData("delete_photo_count");
					new Thread(){
						public void run() {
							//1.如果图片已经上传，就删除服务器图片
							long photoId = UploadingDynamic.getUploadingPhotoId(photo.uploadingPhoto.path_absolute);
							int rescode = RescodeType.SUCCESS;
							boolean success = false;
							if(photoId>0){
								RequestResult result = requestUtil.deletePhoto(photoId, MyApplication.getBabyId());
								rescode = result.rescode;
								if(result.rescode==RescodeType.SUCCESS){
									UploadingDynamic.deleteUploadingPhoto(photo.uploadingPhoto.path_absolute);
									success = true;
								}
							}else{
								UploadingDynamic.deleteUploadingPhoto(photo.uploadingPhoto.path_absolute);
								success = true;
							}
							if(success){
								handler.post(new Runnable(){

									@Override
									public void run()
									{
										ToastUtil.shortToast("删除成功");
										deleteUploadingPhoto(photo.uploadingPhoto.path_absolute);
									}
									
								});
							}else{
								// ERROR_REQ gets a network hint; other codes are shown by number.
								if(rescode == RescodeType.ERROR_REQ){
									asyncToast("删除失败，请检查网络是否正常");
								}else{
									asyncToast("删除失败("+rescode+")");
								}
							}
							// Posted after the result post, so the progress dialog closes after
							// the success or failure toast has been queued.
							handler.post(new Runnable(){

								@Override
								public void run()
								{
									BaseActivity baseActivity = getBaseActivity();
									if(baseActivity!=null){
										baseActivity.dismissProgressDial();
									}
								}
							});
						};
					}.start();
				}
			}
		};
		DialogInterface.OnClickListener cancelCickListener = null;
		
		DialogUtil.getStringDialog(
				baseActivity, 
				"删除照片", 
				"将同时从宝宝动态和时光轴中删除该照片，是否确定删除？", 
				"删除", 
				"取消", 
				okClickListener, 
				cancelCickListener).show();
	}
	
	/**
	 * Deletes an uploaded photo on the server after confirmation, guarded like the uploading
	 * variant.
	 */
	private void showDeleteDialog(){
		if(deleteRequestState==RequestState.REQUESTING){
			return;
		}
		BaseActivity baseActivity = getBaseActivity();
		if(baseActivity==null||baseActivity.pageState!=PageState.onScreen){
			return;
		}
	
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseActivity baseActivity = getBaseActivity();
				if(baseActivity!=null){
					baseActivity.showProgressDial("删除中...");
					new Thread(){
						public void run() {
							UmengEvent.sendCountData("delete_photo_count");
							RequestResult result = requestUtil.deletePhoto(photo.getPhotoId(), MyApplication.getBabyId());
							final int rescode = result.rescode;
							handler.post(new Runnable(){

								@Override
								public void run()
								{
									
									// Both success and PHOTO_NOT_EXIST remove the photo locally,
									// because either way the server no longer has it; other codes
									// only show a toast.
									if(rescode==RescodeType.SUCCESS){
										ToastUtil.shortToast("删除成功");
										deletePhoto(photo.getPhotoId());
									}else if(rescode==RescodeType.PHOTO_NOT_EXIST){
										ToastUtil.shortToast("图片不存在");
										deletePhoto(photo.getPhotoId());
									}else if(rescode == RescodeType.PHOTO_DELETE_NO_PERMISSION){
										ToastUtil.shortToast("没有删除权限");
									}else if(rescode==RescodeType.ERROR_REQ){
										ToastUtil.shortToast("删除失败，请检查网络是否正常");
									}else{
										ToastUtil.shortToast("删除失败(" + rescode + ")");
									}
				
									BaseActivity baseActivity = getBaseActivity();
									if(baseActivity!=null){
										baseActivity.dismissProgressDial();
									}
								}
							});
						};
					}.start();
				}
			}
		};
		DialogInterface.OnClickListener cancelCickListener = null;
		
		DialogUtil.getStringDialog(
				baseActivity, 
				"删除照片", 
				"将同时从宝宝动态和时光轴中删除该照片，是否确定删除？", 
				"删除", 
				"取消", 
				okClickListener, 
				cancelCickListener).show();
	}
	
	
	/**
	 * Draws the like icon and liker names. It does nothing until the photo has an id, and leaves
	 * the like icon and text untouched when no list is cached yet. A featured photo's icon
	 * overrides the like icon.
	 */
	public void setNiceTxt(){
		long photoId;
		if(photo.isUploading){
			photoId = photo.uploadingPhoto.photoId;
		}else{
			photoId = photo.getPhotoId();
		}
		if(photoId<=0) return;
		
		ArrayList<Integer> niceList = getNiceList(photoId);
		if(niceList!=null){
			if(niceList.size()>0){
				niceIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_nice_selected_big));
			}else{
				niceIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_nice_unselect));
			}
			niceTV.setText(getNiceTxt(niceList));
		}
		if(ChoicePhotoTable.isPhotoChosen(photo.getPhotoId(), MyApplication.getBabyId())){
			niceIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.baby_choice_icon_big));
		}
	}

	/**
	 * Joins liker names with two spaces, then appends a suffix: 6 or more likers add the count,
	 * e.g. six ids give "…等6人喜欢"; fewer, including none, append just "喜欢".
	 */
	private String getNiceTxt(ArrayList<Integer> list){
		StringBuilder sb = new StringBuilder("");
		if(list!=null){
			for(int j=0;j<list.size();j++){
				int value = list.get(j);
				if(j!=0){
					sb.append("  "+RelationUtil.getName(getContext(),value));
				}else{
					sb.append(RelationUtil.getName(getContext(),value));
				}
			}
		}
		if(list!=null&&list.size()>=6){
			sb.append("等"+list.size()+"人喜欢");
		}else{
			sb.append("喜欢");
		}
		return sb.toString();
	}
	
	/**
	 * The uploader's relation name is prefixed with a bullet unless it is empty or the
	 * unknown-relative placeholder. The time is always appended after a space, so the text starts
	 * with a space when neither name nor location is present.
	 */
	private void setLocationAndTime(){
		StringBuilder sb = new StringBuilder("");
		String relation = RelationUtil.getName(getContext(),photo.uploadUser);
		if(!StringUtil.isEmpty(relation)&&!StringUtil.equal("（未知亲友）", relation)){
			sb.append(relation+" • ");
		}
		if(!StringUtil.isEmpty(photo.location)){
			sb.append("摄于"+photo.location);
		}
		String timeString = DateUtil.getRecordTimeString(photo.recordTime);
		sb.append(" "+timeString);
		locationTV.setText(sb.toString());
	}
	
	/**
	 * Reached only through handler posts from the load callback, so the progress view is updated
	 * on the handler's thread.
	 */
	private void showProgress(long currentProgress, long totalProgress){
		progressView.setProgress(currentProgress, totalProgress);
	}
}
