/*
 * Shows a baby album cover in an ImageView and toggles a tip TextView: the tip is visible while
 * the bundled default image is shown and gone once a real cover is displayed. With no stored cover
 * path the default is shown. With a path, the local file is used; if it can't be decoded, the
 * default is shown while a background thread downloads the cover and posts the update through the
 * given Handler.
 */
package com.brirenix.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class AlbumBackBitmapUtil {
	
	private static Bitmap getDefaultAlbumBitmap(Context context) {
		return BitmapGetter.getResourceBitmap(context, R.drawable.album_back_default);
	}
	
	public static void setBitmap(Context context,final ImageView albumCover,final TextView tipTV,final Handler handler) {
		final String localPath = Baby.getLocalAlbumCoverUrl();
		final Bitmap bmp;
		if(StringUtil.isEmpty(localPath)) {
			bmp = getDefaultAlbumBitmap(context);
			if(CommonBitmapUtil.isUsable(bmp)) {
				albumCover.setImageBitmap(bmp);
				tipTV.setVisibility(View.VISIBLE);
			}
		} else {
			bmp = BitmapGetter.getLocalBitmap(localPath);
			if(CommonBitmapUtil.isUsable(bmp)) {
				albumCover.setImageBitmap(bmp);
				tipTV.setVisibility(View.GONE);
			} else {
				Bitmap bmpDefault = getDefaultAlbumBitmap(context);
				if(CommonBitmapUtil.isUsable(bmpDefault)) {
					albumCover.setImageBitmap(bmpDefault);
					tipTV.setVisibility(View.VISIBLE);
				}
				//加载远程数据
				new Thread() {
					public void run() {
						// The baby id is read before the download so that a result finishing after
						// the current baby changed is dropped instead of painting the wrong cover.
						int babyId = MyApplication.getBabyId();
						boolean suc = Baby.downAlbumCover();
						if(suc && babyId == MyApplication.getBabyId()) {
							// Rereads the path captured at call time; because BitmapGetter caches
							// only usable bitmaps, the earlier failed decode left no entry and
							// this goes back to the file.
							final Bitmap babyAlbumCover = BitmapGetter.getLocalBitmap(localPath);
							if(CommonBitmapUtil.isUsable(babyAlbumCover)) {
								// This code runs on a worker thread, so the view changes are
								// posted to the Handler's thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										albumCover.setImageBitmap(babyAlbumCover);
										tipTV.setVisibility(View.GONE);
									}
								});
							}
						}
					};
				}.start();
			}
		}
	}

}
