/*
 * Loads thumbnails into image views away from the UI thread. A task on localPool first reads a
 * bitmap from disk or SmallBitmapCache; if none is usable, a task on downPool downloads the file
 * to its local path and decodes it again. Finished bitmaps reach the view through the caller's
 * Handler. Every stage compares the view's tag with the tag passed in, so a view rebound to
 * another item drops stale work; callers must set a String tag on the view before calling, because
 * the tag is cast to String. Album loaders also look up the Photo record to pick a video or photo
 * thumbnail path and to show a video badge or file size.
 */
package com.brirenix.cache.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.memorycache.SmallBitmapCache;
import com.brirenix.threadpool.ThreadPool3;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VideoUtil;
import com.brirenix.view.AlbumImageView;

public class PhotoThumbLoader {
	/**
	 * Runs the disk and cache reads; network fetches are queued on downPool instead, so slow
	 * downloads do not wait in the same queue as local hits.
	 */
	private ThreadPool3 localPool = new ThreadPool3(3);
	private ThreadPool3 downPool = new ThreadPool3(3);
	
	/**
	 * Synchronous memory lookup under the photo-id key, which is the key loadAlbumPhoto, loadPhoto
	 * and loadNetPhoto pass to getLocalBitmap; it lets a caller show a hit at once without queuing
	 * a task.
	 */
	public Bitmap getPhotoCache(long photoId){
		return SmallBitmapCache.getBitmap(SmallBitmapCache.getPhotoKey(photoId));
	}
	/**
	 * Keyed by the path itself, matching loadLocalImage and loadLocalVideo, which pass localPath
	 * as both the file path and the cache key.
	 */
	public Bitmap getLocalCache(String localPath){
		return SmallBitmapCache.getBitmap(localPath);
	}
	
	/**
	 * Checks the tag before decoding, so views already rebound cost no disk work; falls back to
	 * loadNetImage only when netUrl is non-empty, otherwise the view keeps what it showed.
	 */
	public void loadLocalImage(final String localPath,final String netUrl,final ImageView imageView,final String tag,final Handler handler){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					final Bitmap bitmap = SmallBitmapCache.getLocalBitmap(localPath, localPath);
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable(){
							@Override public void run() {
								// Checked again on the UI thread because the view may be rebound
								// while the posted runnable waits in the Handler's queue.
								if(StringUtil.equal((String)imageView.getTag(), tag)){
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}else if(!StringUtil.isEmpty(netUrl)){
						loadNetImage(netUrl, localPath, imageView, tag, handler);
					}
				}
			}
		});
	}
	
	/**
	 * Tries the memory cache under localPath first and only then extracts a frame with
	 * getLocalVideo; there is no network fallback, so an unusable frame leaves the view unchanged.
	 */
	public void loadLocalVideo(final String localPath,final String netUrl,final ImageView imageView,final String tag,final Handler handler){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					Bitmap bitmap = SmallBitmapCache.getBitmap(localPath);
					if(!CommonBitmapUtil.isUsable(bitmap)){
						bitmap = SmallBitmapCache.getLocalVideo(localPath, localPath);
					}
					if(CommonBitmapUtil.isUsable(bitmap)){
						final Bitmap finalBitmap = bitmap;
						handler.post(new Runnable(){
							@Override public void run() {
								if(StringUtil.equal((String)imageView.getTag(), tag)){
									imageView.setImageBitmap(finalBitmap);
								}
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Downloads into localPath and then decodes through the same cache call as loadLocalImage, so
	 * a later loadLocalImage for this path finds the file on disk.
	 */
	private void loadNetImage(final String netUrl,final String localPath,final ImageView imageView,final String tag,final Handler handler){
		downPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					FileUtil.downFileToCache(netUrl, localPath);
					// The download can take long enough for the view to be rebound, so the tag is
					// read again before decoding.
					if(StringUtil.equal((String)imageView.getTag(), tag)){
						final Bitmap bitmap = SmallBitmapCache.getLocalBitmap(localPath, localPath);
						if(CommonBitmapUtil.isUsable(bitmap)){
							handler.post(new Runnable(){
								@Override public void run() {
									if(StringUtil.equal((String)imageView.getTag(), tag)){
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						}
					}
				}
			}
		});
	}
	
	
	/**
	 * With needBitmap false only the video badge and size label are updated; with it true the
	 * thumbnail is decoded as well and fetched from the network when missing.
	 */
	public void loadAlbumPhoto(final long photoId,final AlbumImageView imageView,final String tag,final Handler handler
			, final TextView textView,final boolean needBitmap){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					final Photo photo = Photo.getPhotoById(photoId);
					// A missing record or one with id <= 0 ends the task without touching the
					// view.
					if(photo==null || photo.id<=0){
						return;
					}
					
					final boolean videoType = (photo.type==Photo.TYPE_VEDIO?true:false);
					// showSize is true only for a video whose local video path is empty, so for
					// photos it is always false; because it implies videoType, the "videoType ||
					// showSize" tests below act on videoType alone.
					final boolean showSize = videoType?(StringUtil.isEmpty(VideoUtil.getLocalVideoPath(photo))):false;
					
					if(!needBitmap){
						if(videoType || showSize){
							handler.post(new Runnable(){
								@Override public void run() {
									if(StringUtil.equal((String)imageView.getTag(), tag)){
										if(videoType){
											// Since videoType already requires a video record,
											// this always passes true.
											imageView.setVideo(photo.type==Photo.TYPE_VEDIO?true:false);
										}
										if(showSize){
											textView.setVisibility(View.VISIBLE);
											// Bytes to megabytes with two decimals: fileSize
											// 5242880 gives 5242880/1024/1024 = 5.00, shown as
											// "5.00MB"; String.format uses the default locale, so
											// the decimal mark can differ.
											textView.setText(String.format("%.2fMB", (float)photo.fileSize/1024F/1024F));
										}
									}
								}
							});
						}
					}else{
						// Videos read their video-thumb path and other records their photo-thumb
						// path, while the memory key is the photo id in both cases.
						final String localPath = (photo.type==Photo.TYPE_VEDIO?photo.getVideoThumbLocalPath():photo.getPhotoThumbLocalPath());
						final Bitmap bitmap = SmallBitmapCache.getLocalBitmap(localPath, SmallBitmapCache.getPhotoKey(photoId));
						if(CommonBitmapUtil.isUsable(bitmap)){
							handler.post(new Runnable(){
								@Override public void run() {
									if(StringUtil.equal((String)imageView.getTag(), tag)){
										imageView.setImageBitmap(bitmap);
										if(videoType){
											imageView.setVideo(photo.type==Photo.TYPE_VEDIO?true:false);
										}
										if(showSize){
											textView.setVisibility(View.VISIBLE);
											textView.setText(String.format("%.2fMB", (float)photo.fileSize/1024F/1024F));
										}
									}
								}
							});
						}else{
							// The badge and size are posted before the network fetch, so they
							// appear while the thumbnail is still downloading.
							if(videoType || showSize){
								handler.post(new Runnable(){
									@Override public void run() {
										if(StringUtil.equal((String)imageView.getTag(), tag)){
											if(videoType){
												imageView.setVideo(photo.type==Photo.TYPE_VEDIO?true:false);
											}
											if(showSize){
												textView.setVisibility(View.VISIBLE);
												textView.setText(String.format("%.2fMB", (float)photo.fileSize/1024F/1024F));
											}
										}
									}
								});
							}
							// photo.photoThumb is used as the download URL for both videos and
							// photos.
							loadNetPhoto(photoId,photo.photoThumb,localPath,imageView,tag,handler);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as loadAlbumPhoto with needBitmap true but for any ImageView; the badge is set
	 * only when needPhotoType is true and the view is an AlbumImageView, and that instanceof test
	 * is what guards the casts below.
	 */
	public void loadPhoto(final long photoId,final ImageView imageView,final String tag,final boolean needPhotoType,final Handler handler){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					final Photo photo = Photo.getPhotoById(photoId);
					if(photo==null || photo.id<=0){
						return;
					}
					
					final boolean videoType = (photo.type==Photo.TYPE_VEDIO && needPhotoType && imageView instanceof AlbumImageView);
					final String localPath = (photo.type==Photo.TYPE_VEDIO?photo.getVideoThumbLocalPath():photo.getPhotoThumbLocalPath());
					final Bitmap bitmap = SmallBitmapCache.getLocalBitmap(localPath, SmallBitmapCache.getPhotoKey(photoId));
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable(){
							@Override public void run() {
								if(StringUtil.equal((String)imageView.getTag(), tag)){
									imageView.setImageBitmap(bitmap);
									if(videoType){
										((AlbumImageView)imageView).setVideo(photo.type==Photo.TYPE_VEDIO?true:false);
									}
								}
							}
						});
					}else{
						// The badge is posted before the download starts, as in loadAlbumPhoto.
						if(videoType){
							handler.post(new Runnable(){
								@Override public void run() {
									if(StringUtil.equal((String)imageView.getTag(), tag)){
										((AlbumImageView)imageView).setVideo(photo.type==Photo.TYPE_VEDIO?true:false);
									}
								}
							});
						}
						loadNetPhoto(photoId,photo.photoThumb,localPath,imageView,tag,handler);
					}
				}
			}
		});
	}
	
	/**
	 * Same as loadNetImage except the decoded bitmap is cached under the photo-id key, so
	 * getPhotoCache finds it afterwards.
	 */
	private void loadNetPhoto(final long photoId,final String netUrl,final String localPath,final ImageView imageView,final String tag,final Handler handler){
		downPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					FileUtil.downFileToCache(netUrl, localPath);
					if(StringUtil.equal((String)imageView.getTag(), tag)){
						final Bitmap bitmap = SmallBitmapCache.getLocalBitmap(localPath, SmallBitmapCache.getPhotoKey(photoId));
						if(CommonBitmapUtil.isUsable(bitmap)){
							handler.post(new Runnable(){
								@Override public void run() {
									if(StringUtil.equal((String)imageView.getTag(), tag)){
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						}
					}
				}
			}
		});
	}
	
	/**
	 * Only reads the record to set the badge; a non-video record passes false, which clears a
	 * badge left on a recycled view.
	 */
	public void loadPhotoType(final long photoId,final AlbumImageView imageView,final String tag,final Handler handler){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), tag)){
					final Photo photo = Photo.getPhotoById(photoId);
					if(photo==null || photo.id<=0){
						return;
					}

					handler.post(new Runnable(){
						@Override public void run() {
							if(StringUtil.equal((String)imageView.getTag(), tag)){
								imageView.setVideo(photo.type==Photo.TYPE_VEDIO?true:false);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Decodes through BitmapGetter with no memory-cache key and sizes the view so its longer side
	 * is 9/16 of the screen width at the bitmap's aspect ratio.
	 */
	public void loadDiaryBitmap(final ImageView imageView, final String _tag, final DiaryInfo diaryInfo,final Handler handler){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), _tag)){
					final Bitmap bitmap = BitmapGetter.getLocalBitmap(diaryInfo.getThumbPath());
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable(){
							@Override public void run() {
								if(StringUtil.equal((String)imageView.getTag(), _tag)){
									int width, height;
									// Only strictly taller bitmaps count as long; a square one
									// takes the width-first branch.
									boolean longImg = bitmap.getHeight() > bitmap.getWidth() ? true : false;
									ViewGroup.LayoutParams params = imageView.getLayoutParams();
									if (longImg) {
										// Multiplying before dividing keeps integer precision: a
										// 1080-wide screen gives 9720/16 = 607, and a 400x800
										// bitmap then gets width 607*400/800 = 303.
										height = MyApplication.getScreenWidth() * 9 / 16;
										params.height = height;
										width = height * bitmap.getWidth()
												/ bitmap.getHeight();
										params.width = width;
									} else {
										// For an 800x400 bitmap on the same screen: width 607,
										// height 607*400/800 = 303.
										width = MyApplication.getScreenWidth() * 9 / 16;
										params.width = width;
										height = width * bitmap.getHeight()
												/ bitmap.getWidth();
										params.height = height;
									}
									imageView.setLayoutParams(params);
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}else {
						// Any unusable local bitmap triggers a download from diaryInfo.thumbUrl
						// into the thumb path, then the same decode and sizing.
						downPool.execute(new Runnable(){
							@Override
							public void run(){
								if(StringUtil.equal((String)imageView.getTag(), _tag)){
									FileUtil.downFileToCache(diaryInfo.thumbUrl, diaryInfo.getThumbPath());
									if(StringUtil.equal((String)imageView.getTag(), _tag)){
										
										final Bitmap bitmap = BitmapGetter.getLocalBitmap(diaryInfo.getThumbPath());
										// Nothing is posted when the downloaded file still yields
										// no bitmap.
										if (bitmap == null || bitmap.isRecycled()) {
											return;
										}
										handler.post(new Runnable(){
											@Override public void run() {
												if(StringUtil.equal((String)imageView.getTag(), _tag)){
													int width, height;
													boolean longImg = bitmap.getHeight() > bitmap.getWidth() ? true : false;
													ViewGroup.LayoutParams params = imageView.getLayoutParams();
													if (longImg) {
														height = MyApplication.getScreenWidth() * 9 / 16;
														params.height = height;
														width = height * bitmap.getWidth()
																/ bitmap.getHeight();
														params.width = width;
													} else {
														width = MyApplication.getScreenWidth() * 9 / 16;
														params.width = width;
														height = width * bitmap.getHeight()
																/ bitmap.getWidth();
														params.height = height;
													}
													imageView.setLayoutParams(params);
													imageView.setImageBitmap(bitmap);
												}
											}
										});
									}
								}
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Identical flow to loadDiaryBitmap but the longer side is 7/16 of the screen width, so the
	 * detail view gets a smaller thumbnail.
	 */
	public void loadDiaryDetailBitmap(final ImageView imageView, final String _tag, final DiaryInfo diaryInfo,final Handler handler){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				if(StringUtil.equal((String)imageView.getTag(), _tag)){
					final Bitmap bitmap = BitmapGetter.getLocalBitmap(diaryInfo.getThumbPath());
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable(){
							@Override public void run() {
								if(StringUtil.equal((String)imageView.getTag(), _tag)){
									int width, height;
									boolean longImg = bitmap.getHeight() > bitmap.getWidth() ? true : false;
									ViewGroup.LayoutParams params = imageView.getLayoutParams();
									if (longImg) {
										// On a 1080-wide screen: 7560/16 = 472, and a 400x800
										// bitmap gets width 472*400/800 = 236.
										height = MyApplication.getScreenWidth() * 7 / 16;
										params.height = height;
										width = height * bitmap.getWidth()
												/ bitmap.getHeight();
										params.width = width;
									} else {
										width = MyApplication.getScreenWidth() * 7 / 16;
										params.width = width;
										height = width * bitmap.getHeight()
												/ bitmap.getWidth();
										params.height = height;
									}
									imageView.setLayoutParams(params);
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}else {
						downPool.execute(new Runnable(){
							@Override
							public void run(){
								if(StringUtil.equal((String)imageView.getTag(), _tag)){
									FileUtil.downFileToCache(diaryInfo.thumbUrl, diaryInfo.getThumbPath());
									if(StringUtil.equal((String)imageView.getTag(), _tag)){
										
										final Bitmap bitmap = BitmapGetter.getLocalBitmap(diaryInfo.getThumbPath());
										if (bitmap == null || bitmap.isRecycled()) {
											return;
										}
										handler.post(new Runnable(){
											@Override public void run() {
												if(StringUtil.equal((String)imageView.getTag(), _tag)){
													int width, height;
													boolean longImg = bitmap.getHeight() > bitmap.getWidth() ? true : false;
													ViewGroup.LayoutParams params = imageView.getLayoutParams();
													if (longImg) {
														height = MyApplication.getScreenWidth() * 7 / 16;
														params.height = height;
														width = height * bitmap.getWidth()
																/ bitmap.getHeight();
														params.width = width;
													} else {
														width = MyApplication.getScreenWidth() * 7 / 16;
														params.width = width;
														height = width * bitmap.getHeight()
																/ bitmap.getWidth();
														params.height = height;
													}
													imageView.setLayoutParams(params);
													imageView.setImageBitmap(bitmap);
												}
											}
										});
									}
								}
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Overload that decodes with BitmapGetter at imgSize instead of SmallBitmapCache, so results
	 * are not stored under localPath; unlike the other overload it starts a download whenever the
	 * local bitmap is unusable, without testing netUrl.
	 */
	public void loadLocalImage(final String localPath,final String netUrl,
							final ImageView imageView,final String tag,
							final Handler handler,final int imgSize){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				String _tag = (String)imageView.getTag();
				if(StringUtil.equal(tag, _tag)){
					final Bitmap bitmap = BitmapGetter.getLocalBitmap(localPath, imgSize);
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable(){
							@Override public void run() {
								String _tag = (String)imageView.getTag();
								if(StringUtil.equal(tag, _tag)){
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}else{
						downPool.execute(new Runnable(){		//本地无图时从网络下载
							@Override
							public void run() {
								String _tag = (String)imageView.getTag();
								if(StringUtil.equal(tag, _tag)){
									FileUtil.downFileToCache(netUrl, localPath);
									// Re-read after the download, since the view may have been
									// rebound while it ran.
									_tag = (String)imageView.getTag();
									if(StringUtil.equal(tag, _tag)){
										// Decoded at the same imgSize as the first attempt, so the
										// local and downloaded paths produce the same size.
										final Bitmap localBitmap = BitmapGetter.getLocalBitmap(localPath, imgSize);
										if(CommonBitmapUtil.isUsable(localBitmap)){
											handler.post(new Runnable(){
												@Override public void run() {
													String _tag = (String)imageView.getTag();
													if(StringUtil.equal(tag, _tag)){
														imageView.setImageBitmap(localBitmap);
													}
												}
											});
										}
									}
								}
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Extracts a cover frame from the local video at imgSize; there is no download fallback, so an
	 * unusable frame leaves the view unchanged.
	 */
	public void loadLocalVideoCover(final String localPath,final ImageView imageView,
									final String tag,
									final Handler handler,final int imgSize){
		localPool.execute(new Runnable(){
			@Override
			public void run(){
				String _tag = (String)imageView.getTag();
				if(StringUtil.equal(tag, _tag)){
					final Bitmap bitmap = BitmapGetter.getLocalVideoBitmap(localPath, imgSize);
					if(CommonBitmapUtil.isUsable(bitmap)){
						handler.post(new Runnable(){
							@Override public void run() {
								String _tag = (String)imageView.getTag();
								if(StringUtil.equal(tag, _tag)){
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}
				}
			}
		});
	}
}
