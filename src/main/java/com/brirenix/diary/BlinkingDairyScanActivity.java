/*
 * Full-screen viewer for one diary image, passed in as the serializable "dairy_info" extra.
 * initData fills the age and the author, location and time captions. It then shows the bitmap from
 * BitmapCache or, on a cache miss, starts DiaryLoadManager, whose callbacks post the thumbnail,
 * progress, final image or error to the UI thread. diaryBitmap holds the last usable image and
 * gates sharing. A long press or the menu area opens delete, save and share actions; delete and
 * save work on background threads.
 */
package com.brirenix.diary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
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
import com.brirenix.net.RequestUtil;
import com.brirenix.photoscan.DiaryLoadManager;
import com.brirenix.popupwind.SharePopupWindow;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.NumProgressView;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.OnPhotoViewClickListener;
import uk.co.senab.photoview.PhotoView;

/**
 * 闪光日记的大图
 * 
 */

public class BlinkingDairyScanActivity extends BaseActivity implements
		View.OnClickListener {

	private PhotoView photoView;
	private NumProgressView progressV;
	private TextView ageTV;
	private RelativeLayout menuRL;
	private ImageView shareIV;

	/**
	 * Last usable bitmap set from the cache, the thumbnail or the full download; goShare does
	 * nothing while it is null.
	 */
	private Bitmap diaryBitmap;
	private DiaryInfo diary;

	/**
	 * Created only when the diary extra is present, so onDestroy must null-check it.
	 */
	private DiaryLoadManager loadManager;
	/**
	 * Built by initShare and passed as the callback of every ShareAction in goShare.
	 */
	private UMShareListener snsListener;

	private TextView locationTimeTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_blinking_diary_scan);
		getViews();
		setViews();
		initData();
		initShare();
	}

	@Override
	protected void getViews() {
		photoView = (PhotoView) findViewById(R.id.photo_iv);
		progressV = (NumProgressView) findViewById(R.id.load_pb);
		ageTV = (TextView) findViewById(R.id.age_tv);
		menuRL = (RelativeLayout) findViewById(R.id.menu_rl);
		shareIV = (ImageView) findViewById(R.id.share_iv);
		locationTimeTV = (TextView) findViewById(R.id.location_time_tv);
	}

	@Override
	protected void setViews() {
		menuRL.setOnClickListener(this);
		shareIV.setOnClickListener(this);
		// Returning false leaves the long press unconsumed by this listener.
		photoView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				showMenu();
				return false;
			}
		});
		// A single tap on the image closes the viewer.
		photoView.setOnPhotoViewClickListener(new OnPhotoViewClickListener() {

			@Override
			public void onclick() {
				finish();
			}
		});
	}

	private RequestUtil requestUtil = new RequestUtil();
	/**
	 * Guards deletePhoto: set to REQUESTING when the user confirms and reset to IDLE in the
	 * worker's finally block.
	 */
	private RequestState deleteState = RequestState.IDLE;

	/**
	 * 初始化数据
	 */
	private void initData() {
		diary = (DiaryInfo) getIntent().getSerializableExtra(
				"dairy_info");
		// With no diary, only a toast is shown; the captions stay empty and loadManager stays
		// null.
		if (diary == null) {
			toastString("参数错误！");
		} else {
			setAge();
			setLocationAndTime();
			loadManager = new DiaryLoadManager(diary,
					new DiaryLoadManager.Callback() {

						@Override
						public void onSuccess(final Bitmap bitmap) {
							// Each callback switches to the UI thread with runOnUiThread before
							// touching views, so the loader may call it from any thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressV.setVisibility(View.GONE);
									// An unusable final bitmap hides the progress bar but leaves
									// any thumbnail already shown in place.
									if (CommonBitmapUtil.isUsable(bitmap)) {
										diaryBitmap = bitmap;
										photoView.setImageBitmap(bitmap, true);
									}
								}
							});
						}

						@Override
						public void onProgress(final long current,
								final long total) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressV.setVisibility(View.VISIBLE);
									progressV.setProgress(current, total);
								}
							});
						}

						@Override
						public void onError(final String msg) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressV.setVisibility(View.GONE);
									// A null or empty message falls back to a generic
									// download-failed text.
									toastString(StringUtil.isEmpty(msg) ? "图片下载失败"
											: msg);
								}
							});
						}

						@Override
						public void onThumb(final Bitmap bitmap) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The thumbnail is shown and stored exactly like the final
									// image, and a later onSuccess replaces it.
									if (CommonBitmapUtil.isUsable(bitmap)) {
										diaryBitmap = bitmap;
										photoView.setImageBitmap(bitmap, true);
									}
								}
							});
						}
					});
			// The cache is keyed by diary.getPath(); a usable hit skips the loader entirely, so no
			// progress is ever shown.
			Bitmap bitmap = BitmapCache.getBitmap(diary.getPath());
			if (CommonBitmapUtil.isUsable(bitmap)) {
				diaryBitmap = bitmap;
				photoView.setImageBitmap(bitmap, true);
			} else {
				loadManager.loadImage();
			}
		}
	}

	private void setAge() {
		// The age label is derived from recordTime, while the caption below uses modifyTime.
		BabyAge babyAge = DateUtil.getCurrentBabyAge(diary.recordTime);
		ageTV.setText(babyAge.getDayString());
	}

	private void setLocationAndTime() {
		String msg = "";
		String relation = RelationUtil.getName(this, diary.author);
		// The relation prefix is added only for a known name, not for the unknown-relative
		// placeholder.
		if (!StringUtil.isEmpty(relation) && !StringUtil.equal("（未知亲友）", relation)) {
			msg += relation + "制作于 ";
		}
		if (!StringUtil.isEmpty(diary.location)) {
			msg += diary.location;
		}
		String time = DateUtil.getRecordTimeString(diary.modifyTime);
		// The time is always appended after a space, so a diary with no relation and no location
		// gets a caption that starts with a space.
		msg += " " + time;
		locationTimeTV.setText(msg);
	}

	@Override
	protected void onResume() {
		// Sets the fade-scale animation used when the viewer appears; onPause sets the matching
		// exit animation.
		overridePendingTransition(R.anim.alpha_scale_in, R.anim.anim_null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.anim_null, R.anim.alpha_scale_out);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (loadManager != null) {
			// Stops the image load started in initData when the screen is destroyed.
			loadManager.cancel();
		}
		super.onDestroy();
	}

	private void initShare() {
		snsListener = new UMShareListener() {

			@Override
			public void onResult(SHARE_MEDIA platform) {
				Toast.makeText(MyApplication.getInstance(), "分享成功！",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				Toast.makeText(MyApplication.getInstance(), "分享失败！",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(MyApplication.getInstance(), "取消分享！",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_rl:
			showMenu();
			break;
		case R.id.share_iv:
			// The share icon logs its own event; goShare then logs a second one if sharing is
			// allowed.
			UmengEvent.sendCountData("blinking_diary_scan_share_icon_click");
			goShare();
			break;
		default:
			break;
		}

	}

	private void showMenu() {
		// Actions are paired with labels by index; the fourth label has no runnable.
		DialogUtil.getListDialog(
				this,
				null,
				new String[] { "删除", "保存到本地", "分享", "取消" },
				new Runnable[] { new Runnable() {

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
				}, }, true).show();
	}

	private void goShare() {
		// The shown bitmap and the downloaded file decide whether sharing is allowed. Every
		// platform shares the file at diary.getPath(), not the bitmap.
		if (diaryBitmap != null && new File(diary.getPath()).exists()) {
			UmengEvent.sendCountData("blinking_diary_scan_share");
			// The popup gets five listeners, one per share target, and each dismisses the popup
			// after starting its share.
			final SharePopupWindow popWind = new SharePopupWindow(this);
			popWind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UmengEvent.sendCountData("blinking_diary_share");
					new ShareAction(BlinkingDairyScanActivity.this)
							.setPlatform(SHARE_MEDIA.WEIXIN)
							.setCallback(snsListener)
							.withMedia(
									new UMImage(BlinkingDairyScanActivity.this,
											"file://" + diary.getPath()))
							.share();
					popWind.dismiss();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UmengEvent.sendCountData("blinking_diary_share");
					new ShareAction(BlinkingDairyScanActivity.this)
							.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
							.setCallback(snsListener)
							.withMedia(
									new UMImage(BlinkingDairyScanActivity.this,
											"file://" + diary.getPath()))
							.share();
					popWind.dismiss();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UmengEvent.sendCountData("blinking_diary_share");
					// Unlike the first two targets, this one also sets a title.
					new ShareAction(BlinkingDairyScanActivity.this)
							.setPlatform(SHARE_MEDIA.QQ)
							.setCallback(snsListener).withTitle("来自口袋宝宝")
							.withMedia(
									new UMImage(BlinkingDairyScanActivity.this,
											"file://" + diary.getPath()))
							.share();
					popWind.dismiss();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UmengEvent.sendCountData("blinking_diary_share");
					// This target adds a title, a text built from the baby's name and a target
					// URL, on top of the image.
					new ShareAction(BlinkingDairyScanActivity.this)
							.setPlatform(SHARE_MEDIA.QZONE)
							.setCallback(snsListener)
							.withTitle("来自口袋宝宝")
							.withText(
									MyApplication.getBabyName() + "宝宝的个性日记")
							.withMedia(
									new UMImage(BlinkingDairyScanActivity.this,
											"file://" + diary.getPath()))
							.withTargetUrl("http://www.share-target.example")
							.share();
					popWind.dismiss();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UmengEvent.sendCountData("blinking_diary_share");
					new ShareAction(BlinkingDairyScanActivity.this)
							.setPlatform(SHARE_MEDIA.SINA)
							.setCallback(snsListener)
							.withText(
									MyApplication.getBabyName() + "宝宝的个性日记")
							.withMedia(
									new UMImage(BlinkingDairyScanActivity.this,
											"file://" + diary.getPath()))
							.share();
					popWind.dismiss();
				}
			});
			popWind.showAtLocation(photoView, Gravity.CENTER, 0, 0);
		}
	}

	private void deletePhoto() {
		// A second delete while a request is running only shows a toast.
		if (deleteState == RequestState.REQUESTING) {
			toastString("正在删除");
			return;
		}
		DialogUtil.getWXStringDialog(this, "删除日记", "是否确定删除该日记？", "确定", "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The flag is set before the thread starts, so a repeated confirmation is
						// turned away by the check above.
						deleteState = RequestState.REQUESTING;
						new Thread() {
							@Override
							public void run() {
								super.run();
								try {
									int rescode = requestUtil.deleteCusDiary(
											MyApplication.getBabyId(),
											diary.id);
									// A diary that no longer exists on the server counts as
									// deleted, so the local cleanup still runs.
									if (rescode == RescodeType.SUCCESS || rescode == RescodeType.DIARY_NOT_EXIT) {
										AsyncToast("删除成功");
										deleteSuccess();
									} else if (rescode == RescodeType.ERROR_REQ) {
										AsyncToast("删除失败，请检查网络");
									} else if (rescode == RescodeType.BABY_NO_PERMISSION
											|| rescode == RescodeType.NO_PERMISSION_TO_MODIFY_DIARY) {
										AsyncToast("没有删除权限");
									} else {
										AsyncToast("删除失败(" + rescode + ")");
									}
								} catch (Exception e) {
									AsyncToast("删除失败");
								} finally {
									// Runs for every outcome, including exceptions, so the delete
									// action never stays locked.
									deleteState = RequestState.IDLE;
								}
							};
						}.start();
					}
				}, null, true).show();
	}

	/**
	 * 删除成功
	 */
	private void deleteSuccess() {
		// 刷新日记列表
		diary.type = DiaryInfo.TYPE_TEXT;
		// The diary is rewritten as text type through DiaryTable.insert rather than removed. The
		// broadcast then carries its id so other screens can refresh before this one closes.
		ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
		diaryList.add(diary);
		DiaryTable.insert(diaryList);
		Intent intent = new Intent("com.ralmeza.brirenix.diary.action_diary_delete");
		intent.putExtra("com.ralmeza.brirenix.diary.diary_delete_id", diary.id);
		sendBroadcast(intent);
		finish();
	}

	private void saveToLocal() {
		if (diary == null) {
			toastString("参数错误！");
			return;
		}
		new Thread() {
			public void run() {
				File sourceFile = new File(diary.getPath());
				File disFile = new File(diary.getSavePath());
				// An existing destination file ends the save early, so saving a second time only
				// reports that it is already saved.
				if (disFile.exists()) {
					AsyncToast("图片已保存");
				} else {
					// The source is the downloaded file at diary.getPath(); it is missing until
					// the download has finished.
					if (!sourceFile.exists()) {
						AsyncToast("图片尚未下载完成");
					} else {
						File parentFile = new File(Photo.LocalSavedDir);
						if (!parentFile.exists()) {
							parentFile.mkdirs();
						}
						// Success is judged by whether the destination exists after the copy, not
						// by a return value.
						FileUtil.copyFile(sourceFile, disFile);
						if (disFile.exists()) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.parse("file://"
													+ diary.getSavePath())));
									Toast.makeText(
											BlinkingDairyScanActivity.this,
											"已保存到相册", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							AsyncToast("保存失败");
						}
					}
				}
			};
		}.start();
	}

}
