/*
 * Shows one diary image full screen, with an age label, an author, location and time line, and
 * menu and share actions. Construction inflates the layout, wires the click handlers and calls
 * initData. initData fills the text, then either takes the bitmap from BitmapCache or starts a
 * DiaryLoadManager whose callbacks post progress and images to the handler. Deleting and saving
 * run on plain threads and touch widgets only through handler posts. The scan callback is held
 * weakly and supplies the activity for dialogs. setPhoto swaps in another diary, and destroy
 * cancels the current load.
 */
package com.brirenix.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RequestState;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.BitmapCache;
import com.brirenix.common.RescodeType;
import com.brirenix.db.DiaryTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.interfaces.IDiaryScanCallback;
import com.brirenix.interfaces.IOnCloseActivity;
import com.brirenix.net.RequestUtil;
import com.brirenix.photoscan.DiaryLoadManager;
import com.brirenix.popupwind.SharePopupWindow;
import com.brirenix.util.BroadCastUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import uk.co.senab.photoview.OnPhotoViewClickListener;
import uk.co.senab.photoview.PhotoView;

public class BlinkingDiaryScanView extends LinearLayout{
	/**
	 * Held weakly, so a lookup may find the callback gone. getDiaryScanCallback then yields null,
	 * and each caller checks for null before use.
	 */
	private WeakReference<IDiaryScanCallback> diaryScanCallbackWeakReference;
	/**
	 * Built in the constructor on the calling thread's Looper. Loader callbacks and worker threads
	 * post their UI work through it.
	 */
	private Handler handler;
	private DiaryInfo diary;
	private RequestUtil requestUtil = new RequestUtil();
	/**
	 * Blocks a second delete while a request is still running. It is set to REQUESTING when the
	 * user confirms and back to IDLE in the worker's finally block.
	 */
	private RequestState deleteState = RequestState.IDLE;
	private DiaryLoadManager loadManager;
	private IOnCloseActivity closeActivityCallback;
	
	private PhotoView photoView;
	private NumProgressView	progressV;
	private TextView ageTV;
	private RelativeLayout menuRL;
	private ImageView shareIV;
	private TextView locationTimeTV;
	
	/**
	 * Holds the last usable image shown, whether it came from the cache, the thumbnail or the full
	 * load. goShare needs it to be non-null, even though sharing sends the file at
	 * diary.getPath().
	 */
	private Bitmap diaryBitmap;
	private UMShareListener snsListener;
	
	public BlinkingDiaryScanView(Context context, IDiaryScanCallback diaryScanCallback,
			DiaryInfo diary, IOnCloseActivity closeCallback) {
		super(context);
		this.diaryScanCallbackWeakReference = new WeakReference<IDiaryScanCallback>(diaryScanCallback);
		this.handler = new Handler();
		this.diary = diary;
		this.closeActivityCallback = closeCallback;
		requestUtil = new RequestUtil();
		
		init();
	}
	
	public void setPhoto(DiaryInfo diary) {
		// The old loader is cancelled before the diary is replaced, and initData then builds a new
		// loader for the new diary.
		if(loadManager != null) loadManager.cancel();
		this.diary = diary;
		
		initData();
	}
	
	private IDiaryScanCallback getDiaryScanCallback() {
		// Returns null both when no reference was stored and when the referenced callback has been
		// collected.
		return diaryScanCallbackWeakReference == null ? null : diaryScanCallbackWeakReference.get();
	}
	
	private BaseActivity getBaseActivity() {
		IDiaryScanCallback diaryScanCallback = getDiaryScanCallback();
		return diaryScanCallback == null ? null : diaryScanCallback.getDiaryBaseActivity();
	}
	
	private void init() {
		// Inflated with no parent, then added as this LinearLayout's only child.
		View contentView = View.inflate(getContext(), R.layout.blinking_diary_scan_view, null);
		photoView = (PhotoView) contentView.findViewById(R.id.photo_iv);
		progressV = (NumProgressView) contentView.findViewById(R.id.load_pb);
		ageTV = (TextView) contentView.findViewById(R.id.age_tv);
		
		menuRL = (RelativeLayout) contentView.findViewById(R.id.menu_rl);
		shareIV = (ImageView) contentView.findViewById(R.id.share_iv);
		locationTimeTV = (TextView) contentView.findViewById(R.id.location_time_tv);
		
		addView(contentView);
		
		
		menuRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		shareIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengEvent.sendCountData("blinking_diary_scan_share_icon_click");
				goShare();
			}
		});
		
		photoView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMenu();
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
		
		photoView.setOnPhotoViewClickListener(new OnPhotoViewClickListener() {
			@Override
			public void onclick() {
				closeActivityCallback.closeActivity();
			}
		});
		
		initShare();
		initData();
	}
	
	private void initData() {
		// With a null diary only a toast is shown. The text fields keep their old contents, and
		// loadManager is left unchanged.
		if(diary == null) {
			ToastUtil.shortToast("参数错误！");
		} else {
			setAge();
			setLocationAndTime();
			
			// A loader is built on every call with a diary, even when the cache hit below means
			// loadImage is never called on it.
			loadManager = new DiaryLoadManager(diary, new DiaryLoadManager.Callback() {
				@Override
				public void onSuccess(final Bitmap bitmap) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressV.setVisibility(View.GONE);
							// The progress bar is hidden in both cases. An unusable final bitmap
							// leaves whatever the thumbnail step already put on screen.
							if(CommonBitmapUtil.isUsable(bitmap)) {
								diaryBitmap = bitmap;
								photoView.setImageBitmap(bitmap, true);
							}
						}
					});
				}
				
				@Override
				public void onProgress(final long current, final long total) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Each progress report makes the bar visible again, so the bar first
							// appears once the loader reports progress.
							progressV.setVisibility(View.VISIBLE);
							progressV.setProgress(current, total);
						}
					});
				}
				
				@Override
				public void onError(final String msg) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressV.setVisibility(View.GONE);
							ToastUtil.shortToast(StringUtil.isEmpty(msg) ? "图片下载失败" : msg);
						}
					});
				}

				@Override
				public void onThumb(final Bitmap bitmap) {
					// The usability check runs before posting. An unusable thumbnail posts nothing
					// and leaves the progress bar as it is.
					if(CommonBitmapUtil.isUsable(bitmap)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								diaryBitmap = bitmap;
								photoView.setImageBitmap(bitmap, true);
							}
						});
					}
				}
			});
			
			//先取缓存，没有再加载
			Bitmap cacheBitmap = BitmapCache.getBitmap(diary.getPath());
			// A usable cached bitmap is shown at once and no load starts. Otherwise loadImage
			// drives the callbacks above.
			if(CommonBitmapUtil.isUsable(cacheBitmap)) {
				diaryBitmap = cacheBitmap;
				photoView.setImageBitmap(cacheBitmap, true);
			} else {
				loadManager.loadImage();
			}
		}
	}
	
	public void destroy() {
		loadManager.cancel();
	}
	
	private void setAge() {
		BabyAge babyAge = DateUtil.getCurrentBabyAge(diary.recordTime);
		// For a record time before pregnancy, the label shows the record date as year, month and
		// day. Otherwise it shows the day string from BabyAge.
		if(babyAge.beforePregnancy()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(diary.recordTime);
			ageTV.setText(sdf.format(cal.getTime()));
		} else {
			ageTV.setText(babyAge.getDayString());
		}
	}
	
	private void setLocationAndTime() {
		// This local String shadows the field of the same name. The TextView is reached through
		// this.locationTimeTV below.
		String locationTimeTV = "";
		
		String relation = RelationUtil.getName(getContext(), diary.author);
		//设置制作人
		if(!StringUtil.isEmpty(relation) && !StringUtil.equal("（未知亲友）", relation)) {
			locationTimeTV += relation + "制作于  ";
		}
		//设置拍摄地点
		if(!StringUtil.isEmpty(diary.location)) {
			locationTimeTV += diary.location;
		}
		//设置时间
		String diaryTimeText = DateUtil.getRecordTimeString(diary.modifyTime);
		// The time is always added after two spaces, so with no author and no location the text is
		// just two spaces and the time. This uses modifyTime, while the age label uses recordTime.
		locationTimeTV += "  "+diaryTimeText;
		
		this.locationTimeTV.setText(locationTimeTV);
	}
	
	private void initShare() {
		// One listener serves every platform in goShare. Its toasts use the application instance,
		// not this view's context.
		snsListener = new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA arg0) {
				Toast.makeText(MyApplication.getInstance(), "分享成功！",
						Toast.LENGTH_SHORT)
						.show();
			}
			
			@Override
			public void onError(SHARE_MEDIA arg0, Throwable arg1) {
				Toast.makeText(MyApplication.getInstance(), "分享失败！",
						Toast.LENGTH_SHORT)
						.show();
			}
			
			@Override
			public void onCancel(SHARE_MEDIA arg0) {
				Toast.makeText(MyApplication.getInstance(), "取消分享！",
						Toast.LENGTH_SHORT)
						.show();
			}
		};
	}
	
	private void showMenu() {
		BaseActivity activity = getBaseActivity();
		if(activity != null) {
			// Labels and runnables pair by index: delete, save to local, then share. The fourth
			// label has no runnable. The dialog opens only while the callback still yields an
			// activity.
			DialogUtil.getListDialog(activity,
					null,
					new String[]{"删除","保存到本地","分享","取消"},
					new Runnable[]{new Runnable() {
						@Override
						public void run() {
							deletePhoto();
						}
					}, new Runnable() {
						@Override
						public void run() {
							saveToLocal();
						}
					}, new Runnable() {
						@Override
						public void run() {
							goShare();
						}
					}}
					, true).show();
		}
	}
	
	private void goShare() {
		// Does nothing until some image has been shown, or when the activity can no longer be
		// found.
		if(diaryBitmap != null) {
			final BaseActivity activity = getBaseActivity();
			if(activity != null) {
				UmengEvent.sendCountData("blinking_diary_scan_share");
				final SharePopupWindow popWind = new SharePopupWindow(activity);
				// The five listeners are passed by position for WeChat, WeChat Moments, QQ, Qzone
				// and Sina Weibo. Each sends diary.getPath() as a file URI instead of diaryBitmap,
				// and dismisses the popup once the share is started.
				popWind.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						UmengEvent.sendCountData("blinking_diary_share");
						// The cast needs this view to have been created with an Activity context.
						new ShareAction((Activity) getContext())
							.setPlatform(SHARE_MEDIA.WEIXIN)
							.setCallback(snsListener)
							.withMedia(new UMImage(getContext(), "file://"+diary.getPath()))
							.share();
						popWind.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UmengEvent.sendCountData("blinking_diary_share");
						new ShareAction((Activity) getContext())
							.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
							.setCallback(snsListener)
							.withMedia(new UMImage(getContext(), "file://"+diary.getPath()))
							.share();
						popWind.dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The QQ and Qzone listeners look up the activity again. When it is gone
						// they do nothing, and the popup stays open.
						final BaseActivity activity = getBaseActivity();
						if(activity != null) {
							UmengEvent.sendCountData("blinking_diary_share");
							new ShareAction((Activity)getContext())
								.setPlatform(SHARE_MEDIA.QQ)
								.setCallback(snsListener)
								.withTitle("来自口袋宝宝")
								.withMedia(new UMImage(getContext(), "file://"+diary.getPath()))
								.share();
							popWind.dismiss();
						}
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final BaseActivity activity = getBaseActivity();
						if(activity != null) {
							UmengEvent.sendCountData("blinking_diary_share");
							new ShareAction((Activity)getContext())
								.setPlatform(SHARE_MEDIA.QZONE)
								.setCallback(snsListener)
								.withTitle("来自口袋宝宝")
								.withText(MyApplication.getBabyName()+"宝宝的个性日记")
								.withMedia(new UMImage(getContext(), "file://"+diary.getPath()))
								.withTargetUrl("http://www.babyapp.example")
								.share();
							popWind.dismiss();
						}
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UmengEvent.sendCountData("blinking_diary_share");
						new ShareAction((Activity)getContext())
							.setPlatform(SHARE_MEDIA.SINA)
							.setCallback(snsListener)
							.withTitle("来自口袋宝宝")
							.withText("快来看"+MyApplication.getBabyName()+"宝宝的个性日记")
							.withMedia(new UMImage(getContext(), "file://"+diary.getPath()))
							.share();
							popWind.dismiss();
					}
				});
			
				popWind.showAtLocation(photoView, Gravity.CENTER, 0, 0);
			}		
		}
	}
	
	private void deletePhoto() {
		// Refuses to start another delete while an earlier request has not yet finished.
		if(deleteState==RequestState.REQUESTING) {
			ToastUtil.shortToast("正在删除");
		} else {
			final BaseActivity activity = getBaseActivity();
			if(activity != null) {
				DialogUtil.getWXStringDialog(activity, "删除日记", "是否确定删除该日记？", "确定", "取消",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before the thread starts, so a repeated confirm during the request
						// is stopped by the check above.
						deleteState = RequestState.REQUESTING;
						
						new Thread() {
							public void run() {
								super.run();
								try {
									// The network call runs on a plain thread. Its results reach
									// the UI only through asyncToast and deleteSuccess, which both
									// post to handler.
									int deleteResCode = requestUtil.deleteCusDiary(MyApplication.getBabyId(), diary.id);
									// A diary the server reports as already missing is handled
									// exactly like a successful delete.
									if(deleteResCode==RescodeType.SUCCESS || deleteResCode==RescodeType.DIARY_NOT_EXIT) {
										asyncToast("删除成功");
										deleteSuccess();
									} else if(deleteResCode==RescodeType.ERROR_REQ) {
										asyncToast("删除失败，请检查网络");
									} else if(deleteResCode==RescodeType.NO_PERMISSION_TO_MODIFY_DIARY || deleteResCode==RescodeType.BABY_NO_PERMISSION) {
										asyncToast("没有删除权限");
									} else {
										asyncToast("删除失败("+deleteResCode+")");
									}
								} catch(Exception e) {
									asyncToast("删除失败");
								} finally {
									// Runs after every outcome, exceptions included, so a failed
									// request does not leave deletes blocked.
									deleteState = RequestState.IDLE;
								}
							}
						}.start();
					}
				}, null, true).show();
			}
		}
	}
	
	private void deleteSuccess() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The in-memory diary is marked TYPE_TEXT and written back through
				// DiaryTable.insert, not removed, before anyone is told of the delete.
				diary.type = DiaryInfo.TYPE_TEXT;
				ArrayList<DiaryInfo> list = new ArrayList<DiaryInfo>();
				list.add(diary);
				DiaryTable.insert(list);
				
				// The broadcast carries the diary id in its extra. After it, the scan callback is
				// told, if it is still alive.
				Intent intent = new Intent("com.ralmeza.brirenix.diary.action_diary_delete");
				intent.putExtra("com.ralmeza.brirenix.diary.diary_delete_id", diary.id);
				BroadCastUtil.sendBroadcast(intent);
				
				IDiaryScanCallback callback = getDiaryScanCallback();
				if(callback != null) callback.onDiaryDelete(diary.id);
			}
		});
	}
	
	private void saveToLocal() {
		new Thread() {
			public void run() {
				// getPath is the downloaded source file, and getSavePath is the saved copy. If the
				// copy already exists, the image is reported as saved before.
				File diarySourceFile = new File(diary.getPath());
				File diaryDestFile = new File(diary.getSavePath());
				
				if (diaryDestFile.exists()) {
					asyncToast("图片已保存");
				} else {
					if (!diarySourceFile.exists()) {
						asyncToast("图片尚未下载完成");
					} else {
						// The save directory is created on demand before copying.
						File localSave = new File(Photo.LocalSavedDir);
						if(!localSave.exists()){
							localSave.mkdirs();
						}
						// Success is judged only by the destination file existing after the copy.
						// If it does not exist, no message is shown.
						FileUtil.copyFile(diarySourceFile, diaryDestFile);
						if(diaryDestFile.exists()) {
							//更新媒体库
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Posted to the handler because this code runs on the worker
									// thread. The scan request uses the same file URI form as the
									// share actions.
									BroadCastUtil.sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://"+diary.getSavePath())));
									ToastUtil.shortToast("已保存到相册");
								}
							});
						}
					}
				}
			}
		}.start();
	}
	
	private void asyncToast(final String msg) {
		// Lets worker threads show a toast by posting it to the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.shortToast(msg);
			}
		});
	}
}
