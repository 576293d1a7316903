/*
 * Downloads the remote resources a diary template needs on one background thread, then reports the
 * outcome through a callback. downModel starts a DownThread, or, while one is alive, only swaps
 * its callback, so a later request joins the running download. The thread gathers background,
 * caption-background and photo-label image keys plus the keys of fonts not yet loaded. It resolves
 * them to URLs and file names through DiaryParserResult and fetches each with downFile into
 * Storages.diaryPath. downFile skips files already on disk and writes to a temporary file that is
 * renamed only when its size matches the server's Content-Length; getThumbBitmap reuses it for a
 * template thumbnail.
 */
package com.brirenix.diary;

import android.content.Context;
import android.graphics.Bitmap;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.log.LogUtil;
import com.brirenix.net.NetworkUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DiaryModleDownUtil {

	/**
	 * Shared by downModel, getLoadingModle and isLoading; the thread clears it in its finally
	 * block once run ends.
	 */
	private static DownThread downThread;
	/**
	 * 模板下载
	 * @param modle
	 * @param result
	 * @param callback
	 */
	public static void downModel(DiaryModle modle,DiaryParserResult result,DiaryDownCallback callback){
		// While a download runs, the passed modle and result are ignored and only the callback is
		// replaced, so progress goes to the latest caller.
		if (downThread != null && downThread.isAlive()) {
			downThread.setCallback(callback);
		} else {
			downThread = new DownThread(modle, result, callback);
			downThread.start();
		}
	}
	public static DiaryModle getLoadingModle(){
		return downThread != null && downThread.isAlive() ? downThread.getModle() : null;
	}
	public static boolean isLoading(){
		return downThread != null && downThread.isAlive();
	}
	static class DownThread extends Thread {

		DiaryModle modle;
		/**
		 * volatile because setCallback writes it from the caller's thread while run reads it on
		 * the download thread.
		 */
		volatile DiaryDownCallback callback;
		DiaryParserResult result;
		public DownThread(DiaryModle modle, DiaryParserResult result,DiaryDownCallback callback) {
			this.modle = modle;
			this.result = result;
			this.callback = callback;
		}

		public void setCallback(DiaryDownCallback callback) {
			this.callback = callback;
		}
		public DiaryModle getModle(){
			return modle;
		}
		@Override
		public void run() {
			super.run();

			try {
				// Local templates use bundled resources, so success is reported with no download
				// and no progress calls.
				if (modle.isLocal) {
					if (callback != null) {
						callback.onSuccess();
					}
					return;
				}

				ArrayList<String> urlList = new ArrayList<String>();
				ArrayList<String> fontKeyList = new ArrayList<String>();
				// A background URL with no mapped file name aborts the job before anything is
				// downloaded.
				if (!StringUtil.isEmpty(modle.bgUrl) && StringUtil.isEmpty(result.getNetFileName(modle.bgUrl))) {
					if (callback != null) {
						callback.onError("模板数据缺失");
					}
					return;
				}
				if (!StringUtil.isEmpty(modle.bgUrl)) {
					urlList.add(modle.bgUrl);
				}
				if (modle.labelList != null) {
					for (int i = 0; i < modle.labelList.size(); i++) {
						DiaryLabel label = modle.labelList.get(i);
						if (!label.fontLoadSuccess()) {
							fontKeyList.add(label.fontFamily);
						}
						if (StringUtil.equal(label.type, "photo")
								&& !StringUtil.isEmpty(label.phImage)) {
							urlList.add(label.phImage);
						}
					}
				}
				if (modle.captions != null) {
					for (int i = 0; i < modle.captions.size(); i++) {
						DiaryCaption caption = modle.captions.get(i);

						// Same check as for the background: a caption background without a file
						// name stops the whole job.
						if (!StringUtil.isEmpty(caption.bgImage) && StringUtil.isEmpty(result.getNetFileName(caption.bgImage))) {
							if (callback != null) {
								callback.onError("字幕背景缺失");
							}
							return;
						}
						if (!StringUtil.isEmpty(caption.bgImage)) {
							urlList.add(caption.bgImage);
						}

						if (caption.labels != null) {
							for (int j = 0; j < caption.labels.size(); j++) {
								DiaryLabel label = caption.labels.get(j);
								if (!label.fontLoadSuccess()) {
									fontKeyList.add(label.fontFamily);
								}
								if (StringUtil.equal(label.type, "photo")
										&& !StringUtil.isEmpty(label.phImage)) {
									urlList.add(label.phImage);
								}
							}
						}
					}
				}

				// Example: a background, two photo labels and one unloaded font give fileCount 4,
				// reported as onProgress(0, 4) before the first download.
				int fileCount = urlList.size() + fontKeyList.size();
				if (callback != null) {
					callback.onProgress(0, fileCount);
				}
				for (int i = 0; i < urlList.size(); i++) {
					String key = urlList.get(i);
					String url = result.getNetUrl(key);
					String fileName = result.getNetFileName(key);

					// Entries keyed "ph_17" are skipped with neither a download nor a progress
					// call.
					if (StringUtil.equal(key, "ph_17")) {
						continue;
					}
					// The first failed file ends the job with onError; files already saved stay on
					// disk and are reused next time through downFile's exists check.
					boolean downSuccess = downFile(url, fileName);
					if (!downSuccess) {
						if (callback != null) {
							callback.onError("资源文件下载失败");
						}
						return;
					} else {
						if (callback != null) {
							callback.onProgress(i, fileCount);
						}
					}

				}
				// Fonts are fetched after all images, and their progress index continues on from
				// urlList.size().
				for (int i = 0; i < fontKeyList.size(); i++) {
					String key = fontKeyList.get(i);
					String fileName = DiaryParserResult.getFontName(key);
					// Font URLs come from result.fontMap, while file names come from the static
					// DiaryParserResult.getFontName.
					String url = result.fontMap.get(key);
					boolean downSuccess = downFile(url, fileName);
					LogUtil.log("下载资源文件", "字体" + fileName + ", 下载结果" + downSuccess);
					if (downSuccess) {
						if (callback != null) {
							callback.onProgress(urlList.size() + i, fileCount);
						}
					} else {
						if (callback != null) {
							callback.onError("资源文件下载失败");
						}
						return;
					}
				}

				if (callback != null) {
					callback.onSuccess();
				}

			} catch (Exception e) {
				// Any exception, including one from a null field in modle or result, is reported
				// as onError with an empty message.
				if (callback != null) {
					callback.onError("");
				}
			} finally {
				// Clearing the field lets the next downModel call start a fresh thread.
				downThread = null;
			}
		}
	}

	/**
	 * Returns null when decoding or downloading fails, since every exception is swallowed; a
	 * remote thumbnail is saved under diaryPath and decoded from that file.
	 */
	public static Bitmap getThumbBitmap(Context context,DiaryModle modle,DiaryParserResult result){
		Bitmap bmp = null;
		try {
			if (modle.isLocal) {
				bmp = CommonBitmapUtil.getRGB_565Bitmap(context,
						modle.thumbResId);
			} else {
				String url = result.getNetUrl(modle.thumbUrl);
				String fileName = result.getNetFileName(modle.thumbUrl);
				boolean downSuccess = downFile(url, fileName);
				if (downSuccess) {
					bmp = CommonBitmapUtil
							.getRGB_565Bitmap(Storages.diaryPath + File.separator
									+ fileName);
				}
			}
		} catch (Exception e) {
		}
		return bmp;
	}
	
	/**
	 * 下载文件
	 * @param url
	 * @param fileName
	 * @return
	 */
	private static boolean downFile(String url,String fileName){
		boolean result = false;
		String filePath = Storages.diaryPath + File.separator + fileName;
		// The temp name comes from the current time in milliseconds, so partial data never sits at
		// filePath.
		String fileTmp = Storages.diaryPath + File.separator + System.currentTimeMillis();
		File file = null;
		// An existing target file counts as success with no network access, so each file name is
		// fetched at most once.
		if (new File(filePath).exists()) {
			//文件已存在
			result = true;
		}else{
			
			int connectType = NetworkUtil.getConnectType();
			// For connect types 0 and 1 nothing is fetched and false is returned.
			if (connectType == 0 || connectType == 1) {
				return result;
			}
			
			long contentLength = 0;
			HttpURLConnection connection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				// Only the connect timeout is set; reads use the connection's default timeout.
				connection.setConnectTimeout(2000);
				//读取content-length
				contentLength = connection.getContentLength();
				//下载文件
				is = connection.getInputStream();
				String dirPath = new File(filePath).getParent();
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				fos = new FileOutputStream(file = new File(fileTmp));
				byte[] buffer = new byte[1024 * 4];
				int byteCount;
				while( (byteCount = is.read(buffer)) != -1 ){
					fos.write(buffer,0,byteCount);
				}
				
			} catch (Exception e) {
				// The finally block still closes both streams and disconnects before this return.
				return result;
			} finally {
				FileUtil.closeQuietly(fos);
				FileUtil.closeQuietly(is);
				if (connection != null) {
					connection.disconnect();
				}
			}
			try {
				// Success needs a positive Content-Length equal to the temp file's size: 5000
				// bytes received against a declared 5000 passes, while a missing length (-1)
				// always fails.
				result = (contentLength <= 0
					|| file == null || file.length() != contentLength) ? false : true;
			} catch (Exception e) {
			}
			
			if (!result) {
				return result;
			}
			try {
				File nFile = new File(filePath);
				// The temp file moves to its final name only after the size check, so a short
				// download never appears at filePath.
				file.renameTo(nFile);
			} catch (Exception e) {
				result = false;
			}
		}
		
		return result;
	}
	
	
	/**
	 * All callbacks are invoked on the download thread, not on the thread that called downModel.
	 */
	public static interface DiaryDownCallback{
		public abstract void onSuccess();
		public abstract void onError(String msg);
		public abstract void onProgress(int current,int count);
	}
}
