/*
 * Binds a mixed timeline of Dynamic records to list rows. Each row becomes a diary thumbnail, a
 * music-story cover, a single video cover, a grid of up to nine photos, or an in-progress upload.
 * The constructor and both reload paths copy the current lists and call sort(), which merges
 * UploadingDynamic entries into the copy as placeholder rows ordered by time. getView() binds one
 * row and wires like and comment handlers; these update the shared Dynamic objects on the UI
 * thread and send network requests on worker threads. The notify and refresh methods redraw only
 * the visible rows or the holders already created, and they marshal background results through one
 * main-thread Handler.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solderio.upload.UploadingDynamic;
import com.solderio.upload.UploadingPhoto;
import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.activity.TimelineScanActivity;
import com.brirenix.bean.Baby;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;
import com.brirenix.bean.UploadToken;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.bitmap.ShowData;
import com.brirenix.cache.BitmapCache;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.comment.Comment;
import com.brirenix.comment.CommentCallback;
import com.brirenix.comment.CommentResult;
import com.brirenix.comment.CommentUtil;
import com.brirenix.common.GlobalSettings;
import com.brirenix.common.RescodeType;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.fragment.DynamicDataModle;
import com.brirenix.log.LogUtil;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.net.NetworkUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VoicePlayUtil;
import com.brirenix.view.CommentItemRL;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseAdapter whose rows come from the private merged list, not straight from the list the caller
 * passed in.
 */
public class DynamicAdapter extends BaseAdapter{
	/**
	 * Layout IDs for the nine grid cells. Index i in each of the three arrays refers to the same
	 * cell, so the arrays must keep the same order and length.
	 */
	private int[] photoRLIds;
	private int[] photoIVIds;
	private int[] photoHintIds;

	private Context context;
	/**
	 * Working copy that getView reads from. It holds real Dynamic rows plus the upload
	 * placeholders that sort() inserted, and it is replaced on every reload.
	 */
	private ArrayList<Dynamic> dynamicList;
	/**
	 * Kept reference to the list given to the constructor. notifyUploadDataChange() rebuilds the
	 * working copy from it.
	 */
	private ArrayList<Dynamic> _dynamicList;
	/**
	 * Snapshot of UploadingDynamic.uploadingDynamicList taken at each reload. sort() turns each
	 * entry into a placeholder row.
	 */
	private ArrayList<UploadingDynamic> uploadingDynamicList;
	private DataChangeListener dataChangeListener;
	/**
	 * Created on the constructing thread. Worker threads and voice callbacks post to it so that
	 * view and list changes run there.
	 */
	private Handler handler;
	private PhotoThumbLoader thumbLoader;
	private Bitmap photoLoadingIcon;
	private Bitmap videoLoadingIcon;
	private XListView listView;
	private CommentCallback commentCallback;
	private int photoSize;
	private int videoSize;
	private VoicePlayUtil voicePlayUtil = new VoicePlayUtil();
	
	private Bitmap niceDone;
	private Bitmap niceGone;
	
	private RequestUtil requestUtil;
	/**
	 * Every holder created by getView, including ones later recycled. refreshVoiceBarsStatus()
	 * walks this list, so voice bars update even in rows that are off screen.
	 */
	private ArrayList<ViewHolder> viewHolders = new ArrayList<ViewHolder>();
	/**
	 * Connection type cached when the adapter is built or resetNetState() runs. setUploadHint()
	 * compares it against 2 to pick a hint.
	 */
	private int netState;
	
	/**
	 * Callers must pass a non-null list because it is cloned immediately. sort() runs only after
	 * both the working copy and the upload snapshot exist, since it reads both.
	 */
	public DynamicAdapter(Context context, ArrayList<Dynamic> dynamicList,
			XListView listView, CommentCallback commentCallback){
		photoRLIds = new int[]{R.id.photo_rl_1,R.id.photo_rl_2,R.id.photo_rl_3,
				R.id.photo_rl_4,R.id.photo_rl_5,R.id.photo_rl_6,R.id.photo_rl_7,
				R.id.photo_rl_8,R.id.photo_rl_9};
		photoIVIds = new int[]{R.id.photo_iv_1,R.id.photo_iv_2,R.id.photo_iv_3,
				R.id.photo_iv_4,R.id.photo_iv_5,R.id.photo_iv_6,R.id.photo_iv_7,
				R.id.photo_iv_8,R.id.photo_iv_9};
		photoHintIds = new int[]{R.id.photo_hint_tv_1,R.id.photo_hint_tv_2,R.id.photo_hint_tv_3,
				R.id.photo_hint_tv_4,R.id.photo_hint_tv_5,R.id.photo_hint_tv_6,
				R.id.photo_hint_tv_7,R.id.photo_hint_tv_8,R.id.photo_hint_tv_9};
		
		this.context = context;
		this._dynamicList = dynamicList;
		// Shallow clone: sort() can insert placeholders without touching the caller's list, while
		// the Dynamic objects themselves stay shared.
		this.dynamicList = (ArrayList<Dynamic>) dynamicList.clone();
		this.handler = new Handler();
		this.thumbLoader = new PhotoThumbLoader();
		this.listView = listView;
		this.commentCallback = commentCallback;
		this.uploadingDynamicList = (ArrayList<UploadingDynamic>) UploadingDynamic.uploadingDynamicList.clone();
		requestUtil = new RequestUtil();
		netState = NetworkUtil.getConnectType();
		sort();
		initData();
	}
	
	/**
	 * Call this when connectivity changes, then refreshUploadProgress(), so the upload hints are
	 * recomputed against the new value.
	 */
	public void resetNetState() {
		netState = NetworkUtil.getConnectType();
	}
	
	/**
	 * Preloads the like icons and the loading placeholders once at the sizes ShowData reports.
	 * With a null context these bitmaps stay null.
	 */
	private void initData() {
		if( context != null ){
			niceDone = BitmapGetter.getResourceBitmap(context, R.drawable.baby_nice_selected);
			niceGone = BitmapGetter.getResourceBitmap(context, R.drawable.baby_nice_unselect);
			videoSize = ShowData.getVideoCoverSize();
			photoSize = ShowData.getThumbPhotoSize();
			videoLoadingIcon = BitmapGetter.getResourceBitmap(context,
					R.drawable.baby_default_big_icon, videoSize);
			photoLoadingIcon = BitmapGetter.getResourceBitmap(context,
					R.drawable.baby_default_icon, photoSize);
		}
	}
	
	@Override
	public int getCount() {
		return dynamicList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return dynamicList.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rebinds a possibly recycled row from scratch. First it clears every tag and click listener,
	 * then it picks one of four layouts by type, and last it sets up the like and comment area.
	 * Each branch sets visibility for its own sub-views because a recycled view may carry another
	 * layout's state.
	 */
	@SuppressWarnings("null")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHolder viewHolder;
		// First inflation only: looks up every sub-view once and fixes the sizes that depend on
		// screen width, then stores the holder as the view tag.
		if( view == null ){
			view = View.inflate(context, R.layout.baby_dynamic_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.viewCountTV = (TextView) view.findViewById(R.id.viewcount_tv);
			viewHolder.niceRL = (RelativeLayout) view.findViewById(R.id.nice_rl);
			viewHolder.niceTV = (TextView) view.findViewById(R.id.nice_tv);
			viewHolder.niceTV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					viewHolder.niceTV.setSelected(true);
				}
			});
			viewHolder.diaryIV = (ImageView) view.findViewById(R.id.diary_iv);
			viewHolder.descriptionTV = (TextView) view.findViewById(R.id.dynamic_time_tv);
			viewHolder.videoRL = (RelativeLayout) view.findViewById(R.id.video_rl);
			// The video frame is made square at full screen width, for example 1080x1080 on a
			// 1080-pixel-wide screen.
			LayoutParams layoutParams = viewHolder.videoRL.getLayoutParams();
			layoutParams.width = MyApplication.getScreenWidth();
			layoutParams.height = MyApplication.getScreenWidth();
			viewHolder.videoRL.setLayoutParams(layoutParams);
			
			viewHolder.videoHintTV = (TextView) view.findViewById(R.id.video_hint_tv);
			viewHolder.videoIV = (ImageView) view.findViewById(R.id.video_iv);
			viewHolder.photoGL = (GridLayout) view.findViewById(R.id.photo_gl);
			viewHolder.niceIV = (ImageView) view.findViewById(R.id.nice_iv);
			viewHolder.niceIVRL = (RelativeLayout) view.findViewById(R.id.nice_iv_rl);
			viewHolder.photoRLs = new RelativeLayout[9];
			viewHolder.imageViews = new ImageView[9];
			viewHolder.photoHints = new TextView[9];
			for( int i = 0; i < 9; i++ ){
				viewHolder.photoRLs[i] = (RelativeLayout) view.findViewById(photoRLIds[i]);
				viewHolder.imageViews[i] = (ImageView) view.findViewById(photoIVIds[i]);
				viewHolder.photoHints[i] = (TextView) view.findViewById(photoHintIds[i]);
				LayoutParams params = viewHolder.photoRLs[i].getLayoutParams();
				// Three cells per row with 2 pixels trimmed from each, for example 1080/3-2 = 358
				// pixels square.
				params.width = MyApplication.getScreenWidth()/3 - 2 ;
				params.height = MyApplication.getScreenWidth()/3 - 2 ;
				viewHolder.photoRLs[i].setLayoutParams(params);
			}
			ImageView vpImageView = (ImageView) view.findViewById(R.id.video_play_iv);
			vpImageView.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.baby_video_play));
			viewHolder.commentLL = (LinearLayout) view.findViewById(R.id.comment_ll);
			viewHolder.doCommentLL = (LinearLayout) view.findViewById(R.id.do_comment_ll);
			viewHolder.diaryLL = (LinearLayout) view.findViewById(R.id.diary_ll);
			viewHolder.diaryIcon = (ImageView) view.findViewById(R.id.diary_icon);
			// Default diary frame before the bitmap is known: height is 9/16 of screen width and
			// width is 9/16 of that, for example 1080 gives 607 high and 341 wide.
			LinearLayout.LayoutParams diaryParams =  (LinearLayout.LayoutParams) viewHolder.diaryIV.getLayoutParams();
			diaryParams.height = MyApplication.getScreenWidth() * 9 / 16;
			diaryParams.width = diaryParams.height * 9 / 16;
			viewHolder.diaryIV.setLayoutParams(diaryParams);
			viewHolder.musicRL = (RelativeLayout) view.findViewById(R.id.music_rl);
			viewHolder.musicImgIV = (ImageView) view.findViewById(R.id.music_img_iv);
			view.setTag(viewHolder);
			// Registered only here, when the view is inflated, so each holder appears once in
			// viewHolders.
			viewHolders.add(viewHolder);
			
		} else {
			viewHolder = ((ViewHolder) view.getTag());
		}
		// Tags are reset to the empty string before binding. Each branch then sets the tag to the
		// key it also passes to thumbLoader, so the tag always names the image this row currently
		// expects.
		for( int i = 0; i < viewHolder.imageViews.length; i++ ){
			viewHolder.imageViews[i].setTag("");
			viewHolder.imageViews[i].setOnClickListener(null);
		}
		viewHolder.videoIV.setTag("");
		viewHolder.diaryIV.setTag("");
		viewHolder.musicImgIV.setTag("");
		viewHolder.videoIV.setOnClickListener(null);
		
		// These three references are cleared first. Only the branch that applies sets one again,
		// and the refresh methods use whichever is non-null to decide what to update.
		viewHolder.dynamic = null;
		viewHolder.videoUploadingDynamic = null;
		viewHolder.photoUploadingDynamic = null;
		final Dynamic dynamic = dynamicList.get(position);
		// Diary row: only the first DiaryInfo is shown, so diaryList must not be empty.
		if( dynamic.type == Dynamic.TYPE_DIARY ){
			viewHolder.dynamic = dynamic;
			setVisibility(viewHolder.photoGL, View.GONE);
			setVisibility(viewHolder.videoRL, View.GONE);
			setVisibility(viewHolder.diaryLL, View.VISIBLE);
			setVisibility(viewHolder.diaryIcon, View.VISIBLE);
			setVisibility(viewHolder.niceRL, View.VISIBLE);
			setVisibility(viewHolder.viewCountTV, View.GONE);
			setVisibility(viewHolder.musicRL, View.GONE);
			
			viewHolder.descriptionTV.setText(RelationUtil.getName(context, dynamic.createUser) 
					+ StringUtil.getTimeRelatives(dynamic.createTime) + "写了一篇" 
					+ MyApplication.getBabyName() + "的个性日记");
			DiaryInfo diary = dynamic.diaryList.get(0);
			String tag = diary.getKey();
			viewHolder.diaryIV.setTag(tag);
			// A cached thumbnail is shown at once. Otherwise the loading icon goes in and
			// thumbLoader loads the diary image asynchronously with the diary key as tag.
			Bitmap bitmap = thumbLoader.getLocalCache(diary.getThumbPath());
			if( CommonBitmapUtil.isUsable(bitmap) ) {
				boolean longImg = (bitmap.getHeight()>bitmap.getWidth());
				LinearLayout.LayoutParams diaryParams =  (LinearLayout.LayoutParams) viewHolder.diaryIV.getLayoutParams();
				// The longer side is fixed at 9/16 of screen width and the other side keeps the
				// aspect ratio. With a 1080 screen, a 400x800 bitmap gives 607 high and 303 wide,
				// and an 800x400 bitmap gives 607 wide and 303 high.
				if( longImg ) {
					diaryParams.height = MyApplication.getScreenWidth() * 9 / 16;
					diaryParams.width = diaryParams.height * bitmap.getWidth() / bitmap.getHeight();
				} else {
					diaryParams.width = MyApplication.getScreenWidth() * 9 / 16;
					diaryParams.height = diaryParams.width * bitmap.getHeight() / bitmap.getWidth();
				}
				viewHolder.diaryIV.setLayoutParams(diaryParams);
				viewHolder.diaryIV.setImageBitmap(bitmap);
			} else {
				viewHolder.diaryIV.setImageBitmap(photoLoadingIcon);
				thumbLoader.loadDiaryBitmap(viewHolder.diaryIV, tag, diary, handler);
			}
			viewHolder.diaryIV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent( context, TimelineScanActivity.class);
					intent.putExtra("diary_id", dynamic.diaryList.get(0).id);
					context.startActivity(intent);
				}
			});
		} else if( dynamic.type == Dynamic.TYPE_MUSIC_DIARY ) {
			// Music-story row: also reads the first DiaryInfo. The row opens ActiveActivity with
			// that DiaryInfo passed as an extra.
			viewHolder.dynamic = dynamic;
			setVisibility(viewHolder.photoGL, View.GONE);
			setVisibility(viewHolder.videoRL, View.GONE);
			setVisibility(viewHolder.diaryLL, View.GONE);
			setVisibility(viewHolder.diaryIcon, View.VISIBLE);
			setVisibility(viewHolder.niceRL, View.VISIBLE);
			setVisibility(viewHolder.viewCountTV, View.GONE);
			setVisibility(viewHolder.musicRL, View.VISIBLE);
			final DiaryInfo diary = dynamic.diaryList.get(0);
			viewHolder.descriptionTV.setText(RelationUtil.getName(context, dynamic.createUser) 
					+ StringUtil.getTimeRelatives(dynamic.createTime) + "创作了一个宝宝音乐故事《" 
					+ diary.title + "》");
			// The diary id is the tag here, not a file key, because the cover is loaded per diary.
			String tag = "" + diary.id;
			viewHolder.musicImgIV.setTag(tag);
			MusicData musicData = diary.getData();
			// The cover is loaded only when music data with a non-empty cover exists. Otherwise
			// the loading icon is shown.
			if( musicData != null && !StringUtil.isEmpty(musicData.cover) ) {
				Bitmap bitmap = thumbLoader.getLocalCache(musicData.getLocalSavePath());
				if( CommonBitmapUtil.isUsable(bitmap) ) {
					viewHolder.musicImgIV.setImageBitmap(bitmap);
				} else {
					viewHolder.musicImgIV.setImageBitmap(photoLoadingIcon);
					thumbLoader.loadLocalImage(musicData.getLocalSavePath(), 
							musicData.cover, viewHolder.musicImgIV, tag, handler);
				}
			} else {
				viewHolder.musicImgIV.setImageBitmap(photoLoadingIcon);
			}
			
			viewHolder.musicRL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent( context, ActiveActivity.class);
					intent.putExtra("diary", diary);
					context.startActivity(intent);
				}
			});
			
		} else {
			// Placeholder rows built by sort() carry only createTime and uploadingDynamic, so they
			// never reach the photoList code below.
			if( dynamic.isUploading ){
				setVisibility(viewHolder.viewCountTV, View.GONE);
				setVisibility(viewHolder.musicRL, View.GONE);
				final UploadingDynamic uploadingDynamic = dynamic.uploadingDynamic;
				// Upload type 1 is shown as a video using only the first uploading file. Any other
				// type is shown as a photo grid.
				if( uploadingDynamic.type == 1 ){
					setVisibility(viewHolder.photoGL, View.GONE);
					setVisibility(viewHolder.diaryLL, View.GONE);
					setVisibility(viewHolder.diaryIcon, View.GONE);
					setVisibility(viewHolder.videoRL, View.VISIBLE);
					viewHolder.descriptionTV.setText(RelationUtil.getName(context, MyApplication.getLoginUserId())
							+ "正在上传1个视频");
					// With no files in the upload the video frame is hidden. The method then
					// returns early, before the like and comment setup at the end.
					if( uploadingDynamic.uploadingPhotoList != null && uploadingDynamic.uploadingPhotoList.size() > 0){
						setVisibility(viewHolder.videoRL, View.VISIBLE);
						setVisibility(viewHolder.videoHintTV, View.VISIBLE);
						viewHolder.videoUploadingDynamic = uploadingDynamic;
						UploadingPhoto uploadingPhoto = uploadingDynamic.uploadingPhotoList.get(0);
						String tag = uploadingPhoto.md5;
						viewHolder.videoIV.setTag(tag);
						viewHolder.videoIV.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								if( commentCallback != null && commentCallback.isShow() ){
									commentCallback.hideComments();
								} else {
									Intent intent = new Intent( context, TimelineScanActivity.class);
									intent.putExtra("uploading_path", uploadingDynamic.uploadingPhotoList.get(0).path_absolute);
									context.startActivity(intent);
								}
							}
						});
						
						// The cover is looked up by the same path-plus-size key that BitmapGetter
						// builds, so a hit here matches what loadLocalVideoCover caches for
						// videoSize.
						Bitmap bitmap = BitmapCache.getBitmap(BitmapGetter.getKey(uploadingPhoto.path_absolute, videoSize));
						if( CommonBitmapUtil.isUsable(bitmap) ){
							viewHolder.videoIV.setImageBitmap(bitmap);
						} else {
							viewHolder.videoIV.setImageBitmap(videoLoadingIcon);
							thumbLoader.loadLocalVideoCover(uploadingPhoto.path_absolute, viewHolder.videoIV, tag, handler,videoSize);
						}
						// The hint reflects the upload message and network state at bind time.
						// refreshUploadProgress() later rewrites it without rebinding the row.
						setUploadHint(viewHolder.videoHintTV, uploadingPhoto, uploadingDynamic.isSelfShot);
					} else {
						setVisibility(viewHolder.videoRL, View.GONE);
						return view;
					}
				} else {
					setVisibility(viewHolder.diaryLL, View.GONE);
					setVisibility(viewHolder.diaryIcon, View.GONE);
					// Stored so refreshUploadingPhoto() can update this row's per-cell hints as
					// progress arrives.
					viewHolder.photoUploadingDynamic = uploadingDynamic;
					ArrayList<UploadingPhoto> uploadingPhotoList = uploadingDynamic.uploadingPhotoList;
					int size = uploadingPhotoList == null ? 0 : uploadingPhotoList.size();
					viewHolder.descriptionTV.setText(RelationUtil.getName(context, MyApplication.getLoginUserId())
							+ "正在上传" + size + "张图片");
					setVisibility(viewHolder.videoRL, View.GONE);
					setVisibility(viewHolder.photoGL, View.VISIBLE);
					// Cells at index 0 to size-1 show files and the rest are hidden. The header
					// text still reports the full count, so an upload of 12 files says 12 but
					// shows 9 cells.
					for( int i = 0; i < 9; i++ ){
						if( i < size ) {
							UploadingPhoto uploadingPhoto = uploadingPhotoList.get(i);
							final int index = i;
							setVisibility(viewHolder.photoRLs[i],View.VISIBLE);
							String tag = uploadingPhoto.md5;
							viewHolder.imageViews[i].setTag(tag);
							setVisibility(viewHolder.photoHints[i],View.VISIBLE);
							Bitmap bitmap = thumbLoader.getLocalCache(uploadingPhoto.path_absolute);
							if( CommonBitmapUtil.isUsable(bitmap) ){
								viewHolder.imageViews[i].setImageBitmap(bitmap);
							} else {
								viewHolder.imageViews[i].setImageBitmap(photoLoadingIcon);
								thumbLoader.loadLocalImage(uploadingPhoto.path_absolute,null, viewHolder.imageViews[i], 
										tag, handler);
							}
							setUploadHint(viewHolder.photoHints[i], uploadingPhoto, uploadingDynamic.isSelfShot);
							viewHolder.imageViews[i].setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									if( commentCallback != null && commentCallback.isShow() ){
										commentCallback.hideComments();
									} else {
										// The upload list can shrink after binding, so the index
										// is checked again against its size before it is used.
										if( uploadingDynamic != null && uploadingDynamic.uploadingPhotoList != null
												&& index < uploadingDynamic.uploadingPhotoList.size() ) {
											Intent intent = new Intent( context, TimelineScanActivity.class);
											intent.putExtra("uploading_path", 
													uploadingDynamic.uploadingPhotoList.get(index).path_absolute);
											context.startActivity(intent);
										}
									}
								}
							});
						} else {
							setVisibility(viewHolder.photoRLs[i],View.GONE);
						}
					}
				}
			} else {
				// Finished post: holds real photos, so like and comment handling apply. Upload
				// hints left visible by an earlier placeholder row are hidden first.
				viewHolder.dynamic = dynamic;
				setVisibility(viewHolder.diaryLL, View.GONE);
				setVisibility(viewHolder.diaryIcon, View.GONE);
				setVisibility(viewHolder.niceRL, View.VISIBLE);
				setVisibility(viewHolder.musicRL, View.GONE);
				for( int i = 0; i < viewHolder.photoHints.length; i++ ){
					setVisibility(viewHolder.photoHints[i], View.GONE);
				}
				setVisibility(viewHolder.videoHintTV, View.GONE);
				int size = dynamic.photoList.size();
				// Only a post whose single item is a video gets the full-width video layout. Any
				// other mix, including several videos, falls to the photo grid.
				if( size == 1 && dynamic.photoList.get(0).type == Photo.TYPE_VEDIO ) {
					final Photo photo = dynamic.photoList.get(0);
					viewHolder.descriptionTV.setText(RelationUtil.getName(context, dynamic.createUser) 
							+ StringUtil.getTimeRelatives(dynamic.createTime) + "分享了" + dynamic.photoList.size() + "个视频");
					setVisibility(viewHolder.viewCountTV, View.VISIBLE);
					// Play counts come from the shared viewCountMap keyed by photo id. A missing
					// entry shows as 0, and notifyViewCount() refreshes this text later.
					Integer viewcount = DynamicDataModle.viewCountMap.get(dynamic.photoList.get(0).id);
					viewHolder.viewCountTV.setText((viewcount == null ? 0 : viewcount) + "次播放");
					setVisibility(viewHolder.photoGL, View.GONE);
					setVisibility(viewHolder.videoRL, View.VISIBLE);
					String tag = photo.fileMd5;
					viewHolder.videoIV.setTag(tag);
					viewHolder.videoIV.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if( commentCallback != null && commentCallback.isShow() ){
								commentCallback.hideComments();
							} else {
								if( dynamic.photoList != null && dynamic.photoList.size() > 0 ) {
									Intent intent = new Intent( context, TimelineScanActivity.class);
									intent.putExtra("photo_id", dynamic.photoList.get(0).id);
									context.startActivity(intent);
								}
							}
						}
					});
					// Checks the memory cache with the videoSize key first. Otherwise it loads
					// from the local path, and videoCover is passed along as the remote fallback
					// argument.
					String localPath = photo.getVideoCoverLocalPath();
					Bitmap bitmap = BitmapCache.getBitmap(BitmapGetter.getKey(localPath, videoSize));
					if( CommonBitmapUtil.isUsable(bitmap) ){
						viewHolder.videoIV.setImageBitmap(bitmap);
					} else {
						viewHolder.videoIV.setImageBitmap(videoLoadingIcon);
						thumbLoader.loadLocalImage(localPath,
								photo.videoCover, viewHolder.videoIV, tag, handler,videoSize);
					}
				} else {
					viewHolder.descriptionTV.setText(RelationUtil.getName(context, dynamic.createUser) 
							+ StringUtil.getTimeRelatives(dynamic.createTime) + "分享了" + dynamic.photoList.size() + "张照片");
					setVisibility(viewHolder.viewCountTV, View.GONE);
					setVisibility(viewHolder.videoRL, View.GONE);
					final List<Photo> photoList = dynamic.photoList;
					setVisibility(viewHolder.photoGL, View.VISIBLE);
					// Shows at most the first nine photos. Unused cells are hidden and have their
					// tag and listener cleared again, so a recycled cell cannot open the previous
					// row's photo.
					for( int i = 0; i < 9; i++ ){
						final int index = i;
						if( i < size ) {
							Photo photo = photoList.get(i);
							setVisibility(viewHolder.photoRLs[i],View.VISIBLE);
							String tag = photo.fileMd5;
							viewHolder.imageViews[i].setTag(tag);
							String localPath = photo.getPhotoThumbLocalPath();
							Bitmap bitmap = thumbLoader.getLocalCache(localPath);
							if( CommonBitmapUtil.isUsable(bitmap) ){
								viewHolder.imageViews[i].setImageBitmap(bitmap);
							} else {
								viewHolder.imageViews[i].setImageBitmap(photoLoadingIcon);
								thumbLoader.loadLocalImage(localPath,
										photo.photoThumb, viewHolder.imageViews[i], tag, handler);
							}
							viewHolder.imageViews[i].setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									if( commentCallback != null && commentCallback.isShow() ){
										commentCallback.hideComments();
									} else {
										// The listener reads dynamic.photoList at click time,
										// using the index captured for this cell.
										if( dynamic.photoList != null && dynamic.photoList.size() > 0 ) {
											Intent intent = new Intent( context, TimelineScanActivity.class);
											intent.putExtra("photo_id", dynamic.photoList.get(index).id);
											context.startActivity(intent);
										}
									}
								}
							});
						} else {
							setVisibility(viewHolder.photoRLs[i],View.GONE);
							viewHolder.imageViews[i].setOnClickListener(null);
							viewHolder.imageViews[i].setTag("");
						}
					}
				}
			}
		}
		// Like and comment handling apply only to non-upload rows. Placeholder rows instead get
		// listeners that just show a toast.
		if( !dynamic.isUploading ){
			List<Integer> likeUsers = dynamic.likeUsers;
			// The icon shows the liked state whenever anyone has liked, not just the logged-in
			// user. A null or empty likeUsers shows the unliked icon.
			boolean isNice = false;
			if( likeUsers != null ){
				if( likeUsers.size() > 0 ){
					isNice = true;
				} else {
					isNice = false;
				}
			}
			if( isNice ){
				viewHolder.niceIV.setImageBitmap(niceDone);
			} else {
				viewHolder.niceIV.setImageBitmap(niceGone);
			}
			// Toggles the logged-in user's like in the shared Dynamic right away and redraws the
			// text and icon. The request then runs on a new thread and its result is not read, so
			// the local state is not rolled back on failure.
			viewHolder.niceIVRL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if( dynamic.likeUsers == null ){
						dynamic.likeUsers = new ArrayList<Integer>();
						dynamic.likeUsers.add(MyApplication.getLoginUserId());
						String niceString = getNiceTxt(dynamic.likeUsers);
						setNiceText(niceString, viewHolder.niceTV);
						viewHolder.niceIV.setImageBitmap(niceDone);
						
						new Thread(){
							public void run() {
								requestUtil.setTimelineNice(dynamic.id);
							};
						}.start();
					} else {
						if( !dynamic.likeUsers.contains(MyApplication.getLoginUserId()) ){ //添加赞
							dynamic.likeUsers.add(MyApplication.getLoginUserId());
							String niceString = getNiceTxt(dynamic.likeUsers);
							setNiceText(niceString,viewHolder.niceTV);
							viewHolder.niceIV.setImageBitmap(niceDone);
							
							new Thread(){
								public void run() {
									requestUtil.setTimelineNice(dynamic.id);
								};
							}.start();
						} else {
							// Boxed so that List.remove(Object) removes the user id by value. The
							// int overload would treat the id as an index.
							dynamic.likeUsers.remove(new Integer(MyApplication.getLoginUserId()));
							String niceString = getNiceTxt(dynamic.likeUsers);
							setNiceText(niceString, viewHolder.niceTV);
							if( dynamic.likeUsers.size() > 0){
								viewHolder.niceIV.setImageBitmap(niceDone);
							} else {
								viewHolder.niceIV.setImageBitmap(niceGone);
							}
							new Thread(){
								public void run() {
									requestUtil.cancelTimelineNice(dynamic.id);
								};
							}.start();
						}
					}
				}
			});
			// Runs on every bind, so the like text always matches likeUsers even for recycled
			// views.
			String niceString = getNiceTxt(likeUsers);
			setNiceText(niceString,viewHolder.niceTV);
			viewHolder.setComment();
		} else {
			// Clears comment items left over from the row this view showed before.
			CommentUtil.recycleCommentView(viewHolder.commentLL);
			viewHolder.niceIV.setImageBitmap(niceGone);
			setNiceText("喜欢", viewHolder.niceTV);
			viewHolder.niceIVRL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toastString("请等上传完成后，再刷新动态才可以喜欢哦。");
				}
			});
			viewHolder.doCommentLL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toastString("请等上传完成后，再刷新动态才可以评论哦。");
				}
			});
		}
		return view;
	}


	/**
	 * Hides the text view for an empty string. getNiceTxt always appends a suffix, so text coming
	 * from it is never empty.
	 */
	private void setNiceText(String niceString, TextView niceTV) {
		if( StringUtil.isEmpty(niceString) ){
			setVisibility(niceTV, View.GONE);
		} else {
			setVisibility(niceTV, View.VISIBLE);
			niceTV.setText(niceString);
		}
		
	}

	/**
	 * Joins the names of likeUsers with two spaces and then appends a suffix. With 6 or more users
	 * the suffix includes the count, for example 7 ids give the seven names plus a count of 7. A
	 * null or empty list yields the suffix alone.
	 */
	private String getNiceTxt(List<Integer> likeUsers) {
		StringBuilder sb = new StringBuilder("");
		if( likeUsers != null ) {
			for( int i = 0; i < likeUsers.size(); i++ ){
				int id = likeUsers.get(i);
				String name = RelationUtil.getName(context,id);
				// An id with no known name triggers Baby.refreshBaby for the current baby and
				// shows a placeholder name for now. This runs once for each such id.
				if( StringUtil.isEmpty(name) ) {
					Baby.refreshBaby(context, MyApplication.getBabyId());
					name = "无名人士";
				} 
				if( i != 0 ) {
					sb.append("  "+name);
				} else {
					sb.append(name);
				}
			}
		}
		if( likeUsers != null && likeUsers.size() >= 6 ) {
			sb.append("等"+likeUsers.size()+"人喜欢");
		} else {
			sb.append("喜欢");
		}
		return sb.toString();
	}

	/**
	 * Per-row view cache, stored as the row view's tag. As an inner class it reads the adapter's
	 * context, handler, requestUtil and voicePlayUtil, so comment actions work against the
	 * adapter's shared state.
	 */
	class ViewHolder {
		public TextView viewCountTV;
		public Dynamic dynamic;
		public LinearLayout commentLL;
		public LinearLayout doCommentLL;
		public LinearLayout diaryLL;
		public ImageView diaryIcon;
		public ImageView diaryIV;
		public TextView descriptionTV;
		public RelativeLayout videoRL;
		public TextView videoHintTV;
		public ImageView videoIV;
		public GridLayout photoGL;
		public RelativeLayout[] photoRLs;
		public ImageView[] imageViews;
		public TextView[] photoHints;
		public ImageView niceIV;
		public RelativeLayout niceIVRL;
		public RelativeLayout niceRL;
		public TextView niceTV;
		/**
		 * Set only while the row shows a video upload. refreshUploadingVideo() returns without
		 * doing anything when this is null.
		 */
		public UploadingDynamic videoUploadingDynamic;
		public UploadingDynamic photoUploadingDynamic;
		public RelativeLayout musicRL;
		public ImageView musicImgIV;
		
		/**
		 * Rebuilds the comment list from dynamic.commentList. notifyComment() calls it after any
		 * comment state change, so every state change is drawn by rebuilding the list rather than
		 * by editing items in place.
		 */
		public void setComment() {
			CommentUtil.recycleCommentView(commentLL);
			if( dynamic != null ){
				final ArrayList<Comment> commentList = dynamic.commentList;
				// Tapping the comment bar scrolls this row above the keyboard, then asks the
				// callback for a new top-level comment with no reply target.
				doCommentLL.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if( commentCallback != null ) {
							adjustPosition(arg0);
							commentCallback.callback(dynamic.id,null,null);
						}
					}
				});
				if( commentList != null && commentList.size() != 0 ) {
					for( int i = 0; i < commentList.size(); i++ ) {
						final Comment comment = commentList.get(i);
						CommentItemRL commentItemView = (CommentItemRL) CommentUtil.getCommentItemView(context);
						
						// type 1: voice comment
						if( comment.type == 1 ) {
							commentItemView.voiceBar.setVisibility(View.VISIBLE);
							commentItemView.voiceBar.setDurationTV(comment.duration + "\"");
							// The voice URL is the item's tag. refreshVoiceBarsStatus() relies on
							// this to find voice items and match them against the file now
							// playing, while non-voice items get an empty tag.
							commentItemView.setTag(comment.voiceUrl);
							commentItemView.setVoiceBarLength(comment.duration);
							// Matching the current file but not playing is drawn as downloading,
							// which covers the time before playback starts.
							if( StringUtil.equal(comment.voiceUrl, voicePlayUtil.getCurrentPlayingFile()) ) {
								if( voicePlayUtil.isPlaying() ) {
									commentItemView.voiceBar.setPlayingStatus(); 
								} else {
									commentItemView.voiceBar.setDownloadingStatus();
								}
							} else {
								commentItemView.voiceBar.setNormalStatus();
							}
							// Each playback callback triggers a full voice-bar refresh across all
							// holders, so starting a new clip also resets the bar of the previous
							// one.
							commentItemView.voiceBar.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View view) {
									voicePlayUtil.playVoice(comment.voiceUrl, new VoicePlayUtil.PlayCallback() {
										
										@Override
										public void onPlayVoice() {
											refreshVoiceBarsStatus();
										}
										
										@Override
										public void onPlayCompleted() {
											refreshVoiceBarsStatus();
										}
										
										@Override
										public void onDownloadFinished() {
											refreshVoiceBarsStatus();
										}
									});
								}
							});
						} else {
							commentItemView.voiceBar.setVisibility(View.GONE);
							commentItemView.setTag("");
						}
						
						// A comment whose reply user is unset (0 or less) or equal to its author
						// is drawn as a plain comment. Otherwise it is drawn as a reply. Voice
						// comments pass empty text content, and the size argument is 1.4 times the
						// text size, for example 30 gives 42.
						if( comment.author == comment.replyUser || comment.replyUser <= 0 ){
							commentItemView.replyUserTV.setText(CommentUtil.getCommentStringBuilder(
									RelationUtil.getName(context, comment.author), "", comment.type == 1 ? "" : comment.content,
									comment.state, (int)(commentItemView.replyUserTV.getTextSize() * 1.4f)));
						} else {
							commentItemView.replyUserTV.setText(CommentUtil.getCommentStringBuilder(RelationUtil.getName(context, comment.author),
									RelationUtil.getName(context, comment.replyUser), comment.type == 1 ? "" : comment.content, comment.state,
									(int)(commentItemView.replyUserTV.getTextSize() * 1.4f)));
						}
						// The status line is derived from comment.state, using the state codes
						// listed below.
						commentItemView.sendStatusTV.setText(CommentUtil.getCommentStateString(comment.state));
						commentItemView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								if( commentCallback != null ) {
									adjustPosition(arg0);
									// Tapping someone else's comment starts a reply carrying that
									// comment's id and author. Tapping one's own comment starts a
									// plain comment on the post.
									if( comment.author != MyApplication.getLoginUserId() ) { //回复别人的评论
										commentCallback.callback(dynamic.id, comment.id, comment.author);
									} else {
										commentCallback.callback(dynamic.id, null, null);
									}
								}
							}
						});
						// comment states: 0 sent, 1 sending, 2 failed, 3 deleting
						commentItemView.setOnLongClickListener(new OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View arg0) {
								// Sent comments offer delete and failed ones offer delete or
								// resend. Sending and deleting comments get no dialog.
								if( comment.state == 0 ) {
									if( comment.state != 3 ) {
										DialogUtil.getListDialog(context, null, new String[]{"删除"},
												new Runnable[]{new Runnable() {
													
													@Override
													public void run() {
														// The state is set to 3 before the request so a
														// second long press finds no menu. Every failure
														// code puts it back to 0.
														comment.state = 3;
														new Thread(){
															public void run() {
																int rescode = requestUtil.deleteComment(dynamic.id, comment.id, MyApplication.getBabyId());
																// A comment that no longer exists on the server
																// counts as deleted. Either way the removal is
																// posted to the handler because commentList is also
																// read while binding on the UI thread.
																if( rescode == RescodeType.SUCCESS || rescode == RescodeType.COMMENT_NOT_EXIST ) {
																	handler.post(new Runnable() {
																		
																		@Override
																		public void run() {
																			dynamic.commentList.remove(comment);
																			notifyComment();
																		}
																	});
																} else {
																	// toastString posts to the handler, which is why it
																	// can be called from this worker thread.
																	if( rescode == RescodeType.BABY_NO_PERMISSION ) {
																		comment.state = 0;
																		toastString("没有宝宝权限");
																	} else if ( rescode == RescodeType.NO_PERMISSION_TO_MODIFY_COMMENT ) {
																		comment.state = 0;
																		toastString("没有评论权限");
																	} else if ( rescode == RescodeType.TIMELINE_NOT_EXIT ) {
																		comment.state = 0;
																		toastString("动态已被删除");
																	} else {
																		comment.state = 0;
																	}
																}
															}
														}.start();
													}
												}},true).show();
									}
								} else if( comment.state == 2 ) {//待删除/重发
									DialogUtil.getListDialog(context, null, new String[]{"删除","重发"},
											new Runnable[]{new Runnable() {
										
										@Override
										public void run() {
											// A failed comment exists only locally, so deleting it
											// just removes it from the list and sends no request.
											dynamic.commentList.remove(comment);
											notifyComment();
										}
									},new Runnable() {
										
										@Override
										public void run() {
											new Thread(){
												public void run() {
													// Marking the comment as sending and redrawing
													// before any network call shows the change right
													// away.
													comment.state = 1;
													handler.post(new Runnable() {
														
														@Override
														public void run() {
															notifyComment();
														}
													});
													// Type 0 resends the text. Type 1 reuses mediaId
													// when the voice file was already uploaded;
													// otherwise it first uploads the file and then adds
													// the comment.
													if( comment.type == 0 ) {
														CommentResult commentResult = requestUtil.addComment(MyApplication.getBabyId(),
																dynamic.id, comment.replyId, comment.replyAuthor,
																comment.content, 0, null);
														if( commentResult.rescode == RescodeType.SUCCESS ) {
															comment.state = 0;
															comment.id = commentResult.commentId;
														} else {
															comment.state = 2;
														}
														handler.post(new Runnable() {
															
															@Override
															public void run() {
																notifyComment();
															}
														});
													} else {
														if( comment.mediaId > 0 ) {
															CommentResult commentResult = requestUtil.addComment(MyApplication.getBabyId(),
																	dynamic.id, comment.replyId, comment.replyAuthor,
																	"", 1, comment.mediaId);
															Log.d("zxf", "add comment rescode："+commentResult.rescode);
															if( commentResult.rescode == RescodeType.SUCCESS ) {
																comment.state = 0;
																comment.id = commentResult.commentId;
															} else {
																comment.state = 2;
															}
															handler.post(new Runnable() {
																
																@Override
																public void run() {
																	notifyComment();
																}
															});
														} else {
															// Without a token there is no upload: the comment
															// goes back to failed and is redrawn.
															UploadToken uploadToken = requestUtil.getMediaUploadToken();
															if( uploadToken.rescode != RescodeType.SUCCESS ) {
																comment.state = 2;
																handler.post(new Runnable() {
																	
																	@Override
																	public void run() {
																		notifyComment();
																	}
																});
																LogUtil.log("语音评论", "获取token失败");
																return;
															}
															UploadManager uploadManager = new UploadManager();
															HashMap<String, String> params = new HashMap<String, String>();
															params.put("x:babyId", "" + MyApplication.getBabyId());
															params.put("x:type", "1");
															params.put("x:c_ext", ".amr");
															params.put("x:length", ""+comment.duration);
															// The voice file at comment.voiceUrl is uploaded
															// with a null key and the x: parameters. The result
															// arrives in complete(), which then adds the comment
															// on the server.
															uploadManager.put(comment.voiceUrl, null,
																	uploadToken.uploadToken
																	, new UpCompletionHandler() {
																		
																		@Override
																		public void complete(String key, ResponseInfo info,
																				JSONObject res) {
																			// Success needs a non-null JSON response. Any
																			// missing field throws JSONException, and every path
																			// that does not return leads to the failure handling
																			// below.
																			if( res != null ) {
																				try {
																					int rescode = res.getInt("rescode");
																					long fileId = res.getInt("fileId");
																					String fileUrl = res.getString("fileUrl");
																					Log.d("zxf", "upload rescode："+rescode);
																					// Adds the comment only if the upload result has
																					// rescode 0, a positive fileId and a non-empty
																					// fileUrl. Otherwise it falls through, marks the
																					// comment failed and redraws.
																					if( rescode == RescodeType.SUCCESS 
																							&& fileId > 0 && !StringUtil.isEmpty(fileUrl) ) {
																						CommentResult commentResult = requestUtil.addComment(MyApplication.getBabyId(),
																								dynamic.id, comment.replyId, comment.replyAuthor,
																								"", 1, fileId);
																						Log.d("zxf", "add comment rescode："+commentResult.rescode);
																						if( commentResult.rescode == RescodeType.SUCCESS ) {
																							comment.state = 0;
																							comment.id = commentResult.commentId;
																						} else {
																							comment.state = 2;
																						}
																						handler.post(new Runnable() {
																							
																							@Override
																							public void run() {
																								notifyComment();
																							}
																						});
																						return;
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}
																			}
																			comment.state = 2;
																			handler.post(new Runnable() {
																				
																				@Override
																				public void run() {
																					notifyComment();
																				}
																			});
																			LogUtil.log("语音评论上传",
																					"info:" + (info == null ? "null" : info.toString()));
																		}
																	}, new UploadOptions(params, null, false, new UpProgressHandler() {
		
																		@Override
																		public void progress(String key, double percent) {
																		}
																	}, null));
														}
													}
												};
											}.start();
										}
									}},true).show();
								}
								// The long click is consumed only when a dialog was shown.
								return comment.state == 0 || comment.state == 2;
							}
						});
						commentLL.addView(commentItemView);
					}
				}
			}
		}

		/**
		 * Rewrites the play count from viewCountMap when the row's first photo is a video. Rows
		 * without photos are left alone.
		 */
		public void refreshViewCount() {
			if( dynamic != null && dynamic.photoList != null && dynamic.photoList.size() > 0 ) {
				if( dynamic.photoList.get(0).type == Photo.TYPE_VEDIO ) {
					Integer viewcount = DynamicDataModle.viewCountMap.get(dynamic.photoList.get(0).id);
					viewCountTV.setText((viewcount == null ? 0 : viewcount) + "次播放");
				}
			}
		}

		/**
		 * Reformats the video upload hint from the first uploading file's current message.
		 */
		public void refreshUploadingVideo() {
			if( videoUploadingDynamic != null && videoUploadingDynamic.uploadingPhotoList != null
					&& videoUploadingDynamic.uploadingPhotoList.size() > 0 ) {
				DynamicAdapter.this.setUploadHint(videoHintTV, videoUploadingDynamic.uploadingPhotoList.get(0), videoUploadingDynamic.isSelfShot);
			}
		}

		/**
		 * Writes each uploading file's message into the hint cell with the same index.
		 */
		public void refreshUploadingPhoto() {
			if( photoUploadingDynamic != null && photoUploadingDynamic.uploadingPhotoList != null ) {
				for( int i = 0; i <  photoUploadingDynamic.uploadingPhotoList.size(); i++ ) {
					DynamicAdapter.this.setUploadHint(photoHints[i], photoUploadingDynamic.uploadingPhotoList.get(i), photoUploadingDynamic.isSelfShot);
				}
			}
		
		}

		/**
		 * Redraws the like text and icon from dynamic.likeUsers. Placeholder rows have no dynamic
		 * and are skipped.
		 */
		public void refreshNiceTxt() {
			if( dynamic != null ) {
				String niceString = getNiceTxt(dynamic.likeUsers);
				setNiceText(niceString, niceTV);
				if( dynamic.likeUsers != null && dynamic.likeUsers.size() > 0 ) {
					niceIV.setImageBitmap(niceDone);
				} else {
					niceIV.setImageBitmap(niceGone);
				}
			}
		}
	}

	/**
	 * Posted to the handler because it is called from VoicePlayUtil callbacks and from onPause().
	 * It then walks every holder ever created, not just the visible ones.
	 */
	public void refreshVoiceBarsStatus() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for( ViewHolder holder : viewHolders ) {
					for( int i = holder.commentLL.getChildCount() - 1; i >= 0; i-- ){
						CommentItemRL commentItemRL = (CommentItemRL) holder.commentLL.getChildAt(i);
						// Only voice items carry a non-empty tag, so the text comments are skipped
						// here.
						String voiceUrl = (String) commentItemRL.getTag();
						if( !StringUtil.isEmpty(voiceUrl) ){
							if( StringUtil.equal(voiceUrl, voicePlayUtil.getCurrentPlayingFile()) ) {
								if( voicePlayUtil.isPlaying() ) {
									commentItemRL.voiceBar.setPlayingStatus(); 
								} else {
									commentItemRL.voiceBar.setDownloadingStatus();
								}
							} else {
								commentItemRL.voiceBar.setNormalStatus();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Forwards the pause to VoicePlayUtil and redraws the bars so none stays in the playing or
	 * downloading state.
	 */
	public void onPause() {
		voicePlayUtil.onPause();
		refreshVoiceBarsStatus();
	}
	
	/**
	 * Same as notifyDataSetChange(): a deferred reload from DynamicDataModle.
	 */
	public void notifyData() {
		notifyDataSetChange();
	}

	/**
	 * Updates the like text of the rows on screen without rebinding them.
	 */
	public void notifyNiceTxt() {
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		for( int i = firstPosition; i <= lastPosition; i++ ) {
			// Child views are indexed from the first visible position, so position i maps to child
			// i - firstPosition. Headers or other children without a ViewHolder tag are skipped by
			// the null checks.
			View view = listView.getChildAt(i - firstPosition);
			if( view != null ){
				ViewHolder holder = (ViewHolder) view.getTag();
				if( holder != null ){
					holder.refreshNiceTxt();
				}
			}
		}
	}

	/**
	 * Rebuilds the comments of each visible row. Worker threads reach this only through
	 * handler.post.
	 */
	public void notifyComment() {
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		for( int i = firstPosition; i <= lastPosition; i++ ) {
			View view = listView.getChildAt(i - firstPosition);
			if( view != null ){
				ViewHolder holder = (ViewHolder) view.getTag();
				if( holder != null ){
					holder.setComment();
				}
			}
		}
	}

	/**
	 * Deferred reload: copies the shared DynamicDataModle list and the upload snapshot, then
	 * merges them and notifies both the ListView and the data listener. Because it is posted, the
	 * change is visible only after this call returns.
	 */
	public void notifyDataSetChange(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dynamicList = (ArrayList<Dynamic>) DynamicDataModle.dynamicList.clone();
				uploadingDynamicList = (ArrayList<UploadingDynamic>) UploadingDynamic.uploadingDynamicList.clone();
				sort();
				notifyDataSetChanged();
				if( dataChangeListener != null ){
					dataChangeListener.onDataChange(getCount() > 0);
				}
			}
		});
	}
	
	/**
	 * Synchronous reload from the list given to the constructor, not from DynamicDataModle. It
	 * must run on the UI thread, since it calls notifyDataSetChanged directly.
	 */
	public void notifyUploadDataChange() {
		if( _dynamicList != null ){
			dynamicList = (ArrayList<Dynamic>) _dynamicList.clone();
		}
		uploadingDynamicList = (ArrayList<UploadingDynamic>) UploadingDynamic.uploadingDynamicList.clone();
		sort();
		notifyDataSetChanged();
		if( dataChangeListener != null ){
			dataChangeListener.onDataChange(getCount() > 0);
		}
	}

	/**
	 * Updates the play-count text of visible rows after viewCountMap changes.
	 */
	public void notifyViewCount() {
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		for( int i = firstPosition; i <= lastPosition; i++ ) {
			View view = listView.getChildAt(i - firstPosition);
			if( view != null ){
				ViewHolder holder = (ViewHolder) view.getTag();
				if( holder != null ){
					holder.refreshViewCount();
				}
			}
		}
	}
	
	/**
	 * Updates the hints of visible upload rows. Each holder ignores whichever of the photo or
	 * video variant it does not show.
	 */
	public void refreshUploadProgress() {
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		for( int i = firstPosition; i <= lastPosition; i++ ) {
			View view = listView.getChildAt(i - firstPosition);
			if( view != null ){
				ViewHolder holder = (ViewHolder) view.getTag();
				if( holder != null ){
					holder.refreshUploadingPhoto();
					holder.refreshUploadingVideo();
				}
			}
		}
	}
	
	/**
	 * Changes visibility only when it differs from the current value, which avoids needless layout
	 * passes on every rebind.
	 */
	private void setVisibility(View view, int visibility) {
		if( view.getVisibility() != visibility ){
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Replaces the file's own message only while it still equals the waiting text. If netState is
	 * not 2 and the wifi-only setting for this source is on (self-shot or local), it shows the
	 * WiFi hint. If netState is below 2, it shows the network hint. Any other message is shown as
	 * it is.
	 */
	private void setUploadHint(TextView uploadHintTV, UploadingPhoto uploadingPhoto, boolean isSelfShot) {
		if( netState != 2 
				&& (isSelfShot ? GlobalSettings.selfShotUploadWifiOnly : GlobalSettings.localUploadWifiOnly )
				&& StringUtil.equal(uploadingPhoto.msg,"等待上传") ) {//无wifi,上传设置为wifi
			uploadHintTV.setText("等待WiFi上传");
		} else if( netState < 2 && StringUtil.equal(uploadingPhoto.msg,"等待上传") ) {//无网络
			uploadHintTV.setText("等待网络");
		} else {
			uploadHintTV.setText(uploadingPhoto.msg);
		}
	}

	/**
	 * onDataChange is passed true when the merged list has at least one row, placeholders
	 * included.
	 */
	public static interface DataChangeListener{
		public abstract void onDataChange(boolean b);
	}
	
	/**
	 * Only the first listener is accepted and later calls are ignored. The listener gets an
	 * initial onDataChange after 100 ms with the row count at that time.
	 */
	public void setDataChangeListener(DataChangeListener dataChangeListener) {
		if( this.dataChangeListener == null ){
			this.dataChangeListener = dataChangeListener;
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					DynamicAdapter.this.dataChangeListener.onDataChange(getCount() > 0);
				}
			}, 100);
		}
	}
	
	/**
	 * Merges uploads into the working list, which must already be ordered newest first. Each
	 * upload becomes a placeholder inserted before the first row created earlier than its
	 * uploadTime, or appended if no row is earlier. For example, createTimes 500, 300, 100 with
	 * upload 400 become 500, 400, 300, 100.
	 */
	private void sort() {
		if( uploadingDynamicList.size() > 0 ){
			for( int i = 0; i < uploadingDynamicList.size(); i++ ){
				UploadingDynamic uploadingdynamic = uploadingDynamicList.get(i);
				boolean added = false;
				// This search includes placeholders inserted earlier in this loop, so the order of
				// uploadingDynamicList affects where equal or close times land.
				for( int j = 0; j < dynamicList.size(); j++ ){
					Dynamic dynamic = dynamicList.get(j);
					if( dynamic.createTime < uploadingdynamic.uploadTime ){
						Dynamic _dynamic = new Dynamic();
						_dynamic.createTime = uploadingdynamic.uploadTime;
						_dynamic.isUploading = true;
						_dynamic.uploadingDynamic = uploadingdynamic;
						dynamicList.add(j, _dynamic);
						added = true;
						break;
					}
				}
				if( !added ){
					Dynamic _dynamic = new Dynamic();
					_dynamic.createTime = uploadingdynamic.uploadTime;
					_dynamic.isUploading = true;
					_dynamic.uploadingDynamic = uploadingdynamic;
					dynamicList.add(_dynamic);
				}
			}
		}
	}
	
	/**
	 * Posts the toast to the handler so worker threads can call it.
	 */
	private void toastString(final String str ) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Scrolls the list so the tapped view's bottom sits just above the comment input, which itself
	 * sits on the keyboard. The keyboard height is read from "soft_height" and defaults to half
	 * the screen.
	 */
	private void adjustPosition(View arg0) {
		int[] locations = new int[2];
		arg0.getLocationOnScreen(locations);
		int screenHeight = MyApplication.getScreenHeight();
		int softheight = screenHeight / 2;
		softheight = SharedPrefer.getInt("soft_height", softheight);
		// Free space below the view. For example, a 1920 screen, 960 keyboard, view at y 1200 with
		// height 100 and a 120 input give 1920-960-1300-120 = -460.
		int distance = screenHeight - softheight
				- (locations[1] + arg0.getBottom() - arg0.getTop())
				- context.getResources().getDimensionPixelOffset(R.dimen.comment_input_ll_height);
		// Negating the distance scrolls by +460 in that example. This moves the view's bottom from
		// 1300 to 840, which is exactly 1920-960-120.
		listView.smoothScrollBy(-distance, 200);
	}
}
