/*
 * Lets an Activity get diary content from the album picker, the system gallery, the camera or the
 * sticker picker. Each is started with startActivityForResult under its own request code, so the
 * host Activity must forward onActivityResult here. The matching handler wraps the result in a
 * BlinkingDiaryImageData or TietuItem and hands it to the callback set by setDataCallback. A
 * camera capture needs the same instance from getImage to the result, since the target path lives
 * in photoPath.
 */
package com.brirenix.diary.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.activity.AlbumPhotoSelectActivity;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.diary.DiaryParserResult;
import com.brirenix.diary.SelectTietuActivity;
import com.brirenix.diary.TietuItem;
import com.brirenix.diary.event.BlinkingDiaryImageData;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.altezo.bean.PhotoInfo;

import java.io.File;

/**
 * 封装对外日记数据获取
 */
public class DiaryDataGetManager {

	/**
	 * Target file of the pending camera capture, set just before the camera starts and read back
	 * by handleTakePicture.
	 */
	private String photoPath;

	/** 本地照片选择请求 */
	private static final int SeletctPictureRequestCode = 111;

	/** 成长相集选择请求 */
	private static final int SelectAlbumRequestCode = 222;

	/** 拍照请求请求 */
	private static final int TakePictureRequestCode = 333;
	
	/** 贴图选择 */
	private static final int TieTuRequestCode = 444;

	/** 上下文对象 */
	private Activity context;

	/** 回调接口 */
	private OnBlinkingDiaryDataCallback dataCallback;

	public DiaryDataGetManager(Activity context) {
		this.context = context;
	}

	/**
	 * 设置回调接口
	 * 
	 * @param dataCallback
	 *            回调接口
	 */
	public void setDataCallback(OnBlinkingDiaryDataCallback dataCallback) {
		this.dataCallback = dataCallback;
	}

	/**
	 * 选择数据
	 */
	public void getImage() {
		String[] str;
		Runnable[] run;
		// Labels and Runnables are paired by index: album picker, system gallery, camera.
		str = new String[] { "成长相集中选择", "手机相册选择", "拍一张" };
		run = new Runnable[] { new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context,
						AlbumPhotoSelectActivity.class);
				intent.putExtra("needBigImge", true);
				context.startActivityForResult(intent,
						SelectAlbumRequestCode);
			}
		}, new Runnable() {
			@Override
			public void run() {
				Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				getAlbum.setType("image/*");
				context.startActivityForResult(getAlbum,
						SeletctPictureRequestCode);
			}
		}, new Runnable() {
			@Override
			public void run() {
				String status = Environment.getExternalStorageState();
				// The camera writes straight to a file under MyApplication.getPhotoPath, so
				// external storage must be mounted first.
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					Intent takeIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// A new millisecond-stamped path is made per capture and kept here, because
					// handleTakePicture reads it from this field, not from the result Intent.
					photoPath = getTempPath();
					takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(photoPath)));
					context.startActivityForResult(takeIntent,
							TakePictureRequestCode);
				} else {
					Toast.makeText(context, "内存卡不存在", Toast.LENGTH_LONG)
							.show();
				}
			}
		} };
		DialogUtil.getListDialog(context, null, str, run, true).show();
	}

	/**
	 * 获取贴图
	 * @param modleResult
	 */
	public void getTietu(DiaryParserResult modleResult) {
		Intent intent = new Intent(context, SelectTietuActivity.class);
		// The template result goes to the sticker picker as the "data" extra; the choice comes
		// back in the "tietu" extra.
		intent.putExtra("data", modleResult);
		context.startActivityForResult(intent, TieTuRequestCode);
	}

	/**
	 * 用于Activity的OnActivityResult中调用
	 * 
	 * @param requestCode
	 *            request code
	 * @param resultCode
	 *            result code
	 * @param data
	 *            intent data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and unknown request codes are ignored, so the callback hears nothing
		// in those cases.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SeletctPictureRequestCode) {
				handleLocalPicture(data);
			} else if (requestCode == TakePictureRequestCode) {
				handleTakePicture(data);
			} else if (requestCode == SelectAlbumRequestCode) {
				handleAlbumPhoto(data);
			} else if (requestCode == TieTuRequestCode) {
				handleTietu(data);
			}
		}
	}

	/**
	 * 处理贴图
	 * @param data
	 */
	private void handleTietu(Intent data) {
		if (dataCallback != null) {
			TietuItem tietuItem = (TietuItem)data.getSerializableExtra("tietu");
			if (tietuItem != null) {
				// A sticker whose type is "default" asks for a tip instead of a sticker.
				if (StringUtil.equal(tietuItem.type, "default")) {
					dataCallback.onAddTip();
				} else {
					dataCallback.onAddTietuItem(tietuItem);
				}
			}
		}
	}

	/**
	 * 处理本地图片
	 * 
	 * @param data
	 */
	private void handleLocalPicture(Intent data) {
		if (dataCallback != null) {
			try {
				Uri uri = data.getData();
				String img_path = null;
				PhotoInfo photoInfo = null;
				try {
					String uripath = uri.getPath();
					// The text after the last ':' (or the last '/' if there is none) is parsed as
					// a media id: a path ending in "image:42" gives 42, one ending in "/media/17"
					// gives 17. Any parse or lookup failure leaves img_path null.
					int imgid = Integer.parseInt(uripath.substring(
							uripath.lastIndexOf((uripath.contains(":") ? ":"
									: "/")) + 1).trim());
					if ((photoInfo = FileUtil.getImageById(imgid)) != null) {
						img_path = photoInfo.getPath_absolute();
					}
				} catch (Exception e) {
				}
				long recordTime = 0;
				// With a resolved path only a bitmap that decodes is reported; otherwise the raw
				// Uri is passed on and decoding is left to getBitmap.
				if (!StringUtil.isEmpty(img_path)) {
					Bitmap bm = BitmapGetter.getLocalBitmap(img_path);
					if (CommonBitmapUtil.isUsable(bm)) {
						// lastModifyDate is taken as seconds and scaled to milliseconds, so
						// 1500000000 becomes 1500000000000; otherwise the file's own time is used,
						// and recordTime stays 0 if it is missing.
						if (photoInfo.lastModifyDate > 0) {
							recordTime = photoInfo.lastModifyDate * 1000L;
						} else {
							File file = new File(img_path);
							if (file.exists()) {
								recordTime = file.lastModified();
							}
						}
						if (dataCallback != null) {
						}
						
						BlinkingDiaryImageData data1 = new BlinkingDiaryImageData();
						data1.type = BlinkingDiaryImageData.TYPE_SYSTEM;
						data1.localPath = img_path;
						dataCallback.onImageChoose(data1, recordTime);
					}
				} else {
					BlinkingDiaryImageData data1 = new BlinkingDiaryImageData();
					data1.type = BlinkingDiaryImageData.TYPE_SYSTEM;
					data1.localUri = uri;
					dataCallback.onImageChoose(data1, recordTime);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 处理拍照的图片
	 * 
	 * @param data
	 */
	private void handleTakePicture(Intent data) {
		if (dataCallback != null) {
			BlinkingDiaryImageData data1 = new BlinkingDiaryImageData();
			data1.type = BlinkingDiaryImageData.TYPE_SYSTEM;
			data1.localPath = photoPath;
			dataCallback.onImageChoose(data1, System.currentTimeMillis());
		}
	}

	/**
	 * 处理成长相集照片
	 * 
	 * @param data
	 */
	private void handleAlbumPhoto(Intent data) {
		if (dataCallback != null) {
			try {
				Photo photo = (Photo) data.getSerializableExtra("photo");
				if (photo != null) {
					BlinkingDiaryImageData data1 = new BlinkingDiaryImageData();
					data1.type = BlinkingDiaryImageData.TYPE_PHOTO;
					data1.photo = photo;
					dataCallback.onImageChoose(data1, photo.recordTime);
				}
			} catch (Exception e) {
				// Any exception here, including one thrown by the callback, shows a short error
				// toast.
				ToastUtil.shortToast("获取数据出错");
			}
		}
	}

	private String getTempPath() {
		try {
			File tempFile = new File(MyApplication.getPhotoPath());
			if (!tempFile.exists()) {
				tempFile.mkdirs();
			}
		} catch (Exception e) {
		}
		return MyApplication.getPhotoPath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
	}

	/**
	 * Implemented by the host to receive a chosen image with its record time in milliseconds, a
	 * chosen sticker, or a tip request.
	 */
	public interface OnBlinkingDiaryDataCallback {
		/**
		 * 得到本地图片
		 * 
		 * @param data1
		 * @param recordTime
		 */
		void onImageChoose(BlinkingDiaryImageData data1, long recordTime);

		/**
		 * 添加一个贴图
		 * @param tietuItem
		 */
		void onAddTietuItem(TietuItem tietuItem);
		
		/**
		 * 点击提醒
		 */
		void onAddTip();
	}
}
