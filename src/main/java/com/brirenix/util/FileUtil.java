/*
 * Supports file and device-media work: downloading a URL into a local path, building timestamped
 * paths for new camera and voice files, and reading MediaStore images and videos newer than ids
 * kept by DetectTable. It also copies, lists, deletes and unzips files. The media readers share
 * one pattern. A caller builds a where clause from the last stored id and the Camera or 100ANDRO
 * bucket names, then getLocalImages and getLocalVideo fill the same list, images first and videos
 * after them.
 */
package com.brirenix.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brirenix.MyApplication;
import com.brirenix.bean.Photo;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.db.DetectTable;
import com.brirenix.memory.FileInfo;
import com.altezo.bean.PhotoInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("SimpleDateFormat")
public class FileUtil {
	public static String CachePath = null;// 路径
	/**
	 * Type codes for getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_TEMP_VIDEO = 3;// 临时文件
	/**
	 * Suffixes appended to the generated photo, video and voice file names.
	 */
	public static final String VIDEO_END = ".mp4";
	public static final String PHOTO_END = ".jpg";
	public static final String AMR_END = ".amr";
	public static final String SOURCE = "source";
	public static final String SMALL = "small";
	/**
	 * 
	 * @param netUrl
	 *            远程地址
	 * @param localPath
	 *            保存下来的地址
	 * @return
	 */
	public static boolean downFileToCache(String netUrl, String localPath) {
		// The download is skipped when either argument is empty.
		if (StringUtil.isEmpty(netUrl) || StringUtil.isEmpty(localPath)) {
			return false;
		}
		FileOutputStream fos = null;
		InputStream is = null;
		String tmpPath = "";
		try {
			URL url = new URL(netUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A connection that cannot be made within 8000 ms throws, which lands in the catch
			// below and returns false.
			conn.setConnectTimeout(8000);
			is = conn.getInputStream();
			File localFile = new File(localPath);
			// If localPath has no parent directory, getParentFile returns null and the next line
			// throws; the catch then returns false, with nothing to delete because tmpPath is
			// still empty.
			File cacheFile = localFile.getParentFile();
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
			// The download is written to a randomly named file beside the target, so an unfinished
			// download never sits at localPath under the final name.
			tmpPath = cacheFile.getAbsolutePath() + File.separator + UUID.randomUUID().toString();
			fos = new FileOutputStream(tmpPath);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = is.read(buff)) != -1) {
				fos.write(buff, 0, len);
			}
			// Both streams are closed before the rename so the temp file is complete on disk;
			// setting them to null keeps the finally block from closing them again.
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
			}
			// The old file is removed only after the whole download has arrived, then the temp
			// file takes its name; true is returned once the rename is attempted, whatever
			// renameTo returns.
			if (localFile != null && localFile.exists()) {
				localFile.delete();
			}
			File newFile = new File(tmpPath);
			newFile.renameTo(localFile);
			return true;
		} catch (Exception e) {
			// On any failure only the temp file is deleted; the file at localPath is kept.
			if (!StringUtil.isEmpty(tmpPath)) {
				new File(tmpPath).delete();
			}
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only builds a path and does not create the file. Type 1 gives
	 * DCIM/Camera/IMG_<yyyyMMdd_HHmmssSSS>.jpg, type 2 gives the same folder with VID_ and .mp4,
	 * and type 3 gives BrireNix/VID_ with .mp4 at the storage root.
	 */
	public static File getOutputMediaFile(int type) {
		File mediaStorageDir  = null;
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		if (type != MEDIA_TYPE_TEMP_VIDEO) {
			// Images and normal videos go to the public DCIM/Camera folder; only temp videos go to
			// the BrireNix folder at the storage root.
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM), "Camera");
		} else {
			mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "BrireNix");
		}


		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists() || !mediaStorageDir.isDirectory()) {
			// mkdirs also fails when the path exists as a plain file; the name is then placed in
			// the parent folder instead (DCIM or the storage root).
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				mediaStorageDir = mediaStorageDir.getParentFile();
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
				.format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + PHOTO_END);
		} else if (type == MEDIA_TYPE_VIDEO || type == MEDIA_TYPE_TEMP_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + VIDEO_END);
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Returns a new timestamped .amr path in the voice folder, creating the folder first; two
	 * calls within the same millisecond get the same path.
	 */
	public static String getOutputVoicePath() {
		File path = new File(Storages.voicePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS")
				.format(new Date());
		return Storages.voicePath + File.separator + timeStamp + AMR_END;
	}



	public static String getDownloadVoicePath(String voiceStr) {
		File path = new File(Storages.voicePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		// The name is the md5 of voiceStr, so the same voiceStr always maps to the same file and
		// an earlier download can be found again.
		String tempName = CryptUtil.md5(voiceStr);
		return Storages.voicePath + File.separator + tempName + AMR_END;
	}

	public static String getDownloadVoiceTempPath(String voiceStr) {
		File path = new File(Storages.voicePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		String tempName = CryptUtil.md5(voiceStr);
		// Same folder and name as getDownloadVoicePath, with _tmp inserted before the .amr suffix.
		return Storages.voicePath + File.separator + tempName + "_tmp" + AMR_END;
	}

	/**
	 * Collects camera-bucket images and videos whose ids are above the last ids DetectTable
	 * returns. The list holds images first, then videos.
	 */
	public static ArrayList<PhotoInfo> getCameraMedias() {
		int lastImageId = DetectTable.getLastCameraId(false);
		int lastVideoId = DetectTable.getLastCameraId(true);
		// The id test is strict, so the row whose id equals the stored one is not returned again.
		// Rows with a NULL bucket name match neither this query nor the one in getUnCameraMedias,
		// since SQL comparisons with NULL are not true.
		String imageWhere = MediaStore.Images.Media._ID + " > " + lastImageId + " and ("
				+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "='Camera' or "
				+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ='100ANDRO')";
		String videoWhere = MediaStore.Video.VideoColumns._ID + " > " + lastVideoId + " and ("
				+ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "='Camera' or "
				+ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " ='100ANDRO')";
		ArrayList<PhotoInfo> localList = new ArrayList<PhotoInfo>();
		getLocalImages(localList, imageWhere, true);
		getLocalVideo(localList, videoWhere, true);
		return localList;
	}

	public static ArrayList<PhotoInfo> getUnCameraMedias() {
		int lastImageId = DetectTable.getLastUnCameraId(false);
		int lastVideoId = DetectTable.getLastUnCameraId(true);
		// The complement of getCameraMedias: every bucket except Camera and 100ANDRO, measured
		// against the separate ids from getLastUnCameraId.
		String imageWhere = MediaStore.Images.Media._ID + " > " + lastImageId + " and "
				+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "!='Camera' and "
				+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "!='100ANDRO'";
		String videoWhere = MediaStore.Video.VideoColumns._ID + " > " + lastVideoId + " and "
				+ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "!='Camera' and "
				+ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "!='100ANDRO'";
		ArrayList<PhotoInfo> localList = new ArrayList<PhotoInfo>();
		getLocalImages(localList, imageWhere, false);
		getLocalVideo(localList, videoWhere, false);
		return localList;
	}

	/**
	 * Counts rows with the same test as getCameraMedias uses for images. It does not skip paths
	 * under Photo.getLocalPathStart(), so it can be larger than the number of images that method
	 * returns. Any exception gives 0.
	 */
	public static int getImageCount() {
		try {
			int count = 0;
			int lastImageId = DetectTable.getLastCameraId(false);
			String imageWhere = MediaStore.Images.Media._ID + " > " + lastImageId + " and ("
					+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "='Camera' or "
					+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "='100ANDRO')";
			Cursor mCursor = MyApplication.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {},
					imageWhere, new String[] {}, null);
			if (mCursor != null) {
				count = mCursor.getCount();
				mCursor.close();
			} 
			return count;
		} catch (Exception e) {
			return 0;
		} 
	}

	/**
	 * The video counterpart of getImageCount, using the video id from getLastCameraId(true); the
	 * same path filter is not applied here either.
	 */
	public static int getVideoCount() {
		try {
			int lastVideoId = DetectTable.getLastCameraId(true);
			String videoWhere = MediaStore.Video.VideoColumns._ID + " > " + lastVideoId + " and ("
					+ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "='Camera' or "
					+ MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "='100ANDRO')";
			int count = 0;
			Cursor mCursor = MyApplication.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {},
					videoWhere, new String[] {}, null);
			if (mCursor != null) {
				count = mCursor.getCount();
				mCursor.close();
			}
			return count;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Appends one PhotoInfo per image row to mGroupMap, skipping empty paths and paths under
	 * Photo.getLocalPathStart().
	 */
	private static void getLocalImages(ArrayList<PhotoInfo> mGroupMap, String where, boolean isCamera) {
		Cursor mCursor = null;
		try {
			mCursor = MyApplication.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {}, where,
					new String[] {}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
			final String _id = MediaStore.Images.Media._ID;
			final String path = MediaStore.Images.Media.DATA;
			final String album = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			if (mCursor != null && mCursor.getCount() > 0) {
				if (mCursor.moveToFirst()) {
					do {
						int id = mCursor.getInt(mCursor.getColumnIndex(_id));
						String mPath = mCursor.getString(mCursor.getColumnIndex(path));
						String mAlbum = mCursor.getString(mCursor.getColumnIndex(album));
						// 跳过空路径和应用自身目录下的文件
						if (StringUtil.isEmpty(mPath) || mPath.startsWith(Photo.getLocalPathStart())) {
							continue;
						}
						PhotoInfo mImage = new PhotoInfo();
						mImage.isVideo = false;
						mImage.image_id = id;
						mImage.album = mAlbum;
						// Latitude and longitude are read by literal column name; any exception
						// while reading stops the scan, is posted to CrashReport, and leaves the
						// items added so far in the list.
						mImage.latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
						mImage.longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
						mImage.setPath_absolute(mPath);
						// Rows arrive newest-modified first; inserting each at index 0 reverses
						// that, so the images end up oldest first.
						mGroupMap.add(0, mImage);
					} while (mCursor.moveToNext());
				}
			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
	}

	private static void getLocalVideo(ArrayList<PhotoInfo> mGroupMap, String where, boolean isCamera) {
		Cursor mCursor = null;
		try {
			// index is fixed at the list size before any video is added, so each video goes in at
			// that same spot, after all images. With images [I1, I2] and rows V3, V2, V1, the list
			// becomes [I1, I2, V3], then [I1, I2, V2, V3], then [I1, I2, V1, V2, V3].
			int index = mGroupMap.size();
			// A null projection returns all columns, so the latitude and longitude columns are
			// present for getColumnIndex below.
			mCursor = MyApplication.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, null,
					MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");
			final String _id = MediaStore.Video.VideoColumns._ID;
			final String path = MediaStore.Video.VideoColumns.DATA;
			final String album = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
			if (mCursor != null && mCursor.getCount() > 0) {
				if (mCursor.moveToFirst()) {
					do {
						int id = mCursor.getInt(mCursor.getColumnIndex(_id));
						String mPath = mCursor.getString(mCursor.getColumnIndex(path));
						String mAlbum = mCursor.getString(mCursor.getColumnIndex(album));
						// 跳过空路径和应用自身目录下的文件
						if (StringUtil.isEmpty(mPath) || mPath.startsWith(Photo.getLocalPathStart())) {
							continue;
						}

						PhotoInfo mImage = new PhotoInfo();
						mImage.isVideo = true;
						mImage.image_id = id;
						mImage.album = mAlbum;
						mImage.setPath_absolute(mPath);
						mImage.latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
						mImage.longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
						// 视频插在图片之前
						mGroupMap.add(index, mImage);
					} while (mCursor.moveToNext());
				}
			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
	}

	/**
	 * 复制文件
	 * 
	 * @param sourceFile
	 * @param disFile
	 */
	public static void copyFile(File sourceFile, File disFile) {
		// Copies the whole source into disFile through FileChannel.transferTo. Any IOException is
		// swallowed, so the caller gets no signal of failure.
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null, outChannel = null;
		try {
			in = new FileInputStream(sourceFile);
			// The output is opened only after the input opened; a missing source throws first, and
			// disFile is then not created or truncated.
			out = new FileOutputStream(disFile);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			if (inChannel != null && outChannel != null) {
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
		} catch (IOException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (inChannel != null && inChannel.isOpen()) {
					inChannel.close();
				}
				if (out != null) {
					out.close();
				}
				if (outChannel != null && outChannel.isOpen()) {
					outChannel.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 获取文件的最后修改时间
	 * 
	 * @param file
	 * @return
	 */
	public static long getLastModified(File file) {
		// A missing file throws a RuntimeException instead of returning a value.
		if (!file.exists()) {
			throw new RuntimeException("file is not exist");
		}
		long time;
		try {
			// File.lastModified returns 0 instead of throwing on I/O errors, so the current-time
			// fallback only covers exceptions such as SecurityException.
			time = file.lastModified();
		} catch (Exception e) {
			time = System.currentTimeMillis();
		}
		return time;
	}

	/**
	 * 根据id获取一个图片
	 * 
	 * @param imageId
	 * @return
	 */
	public static PhotoInfo getImageById(int imageId) {
		// Returns an empty PhotoInfo, not null, when no row has this id. Null comes back only when
		// an exception occurs.
		PhotoInfo mImage = null;
		Cursor mCursor = null;
		try {
			String where = MediaStore.Images.Media._ID + "=" + imageId;
			mCursor = MyApplication.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {}, where,
					new String[] {}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
			final String _id = MediaStore.Images.Media._ID;
			final String path = MediaStore.Images.Media.DATA;
			final String album = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			mImage = new PhotoInfo();
			if (mCursor != null && mCursor.getCount() > 0) {
				if (mCursor.moveToFirst()) {
					int id = mCursor.getInt(mCursor.getColumnIndex(_id));
					String mPath = mCursor.getString(mCursor.getColumnIndex(path));
					String mAlbum = mCursor.getString(mCursor.getColumnIndex(album));
					mImage.isVideo = false;
					mImage.image_id = id;
					mImage.album = mAlbum;
					long date_modified = mCursor.getLong(mCursor.getColumnIndex("date_modified"));
					// date_modified is taken to be in seconds; a value above 10000000000 is read
					// as milliseconds and divided by 1000, so 1500000000000 becomes 1500000000.
					if (date_modified > 10000000000L) {
						date_modified = date_modified / 1000;
					}
					mImage.lastModifyDate = date_modified;
					mImage.latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
					mImage.longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
					mImage.setPath_absolute(mPath);
				}
			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			mImage = null;
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
		return mImage;
	}

	/**
	 * 获取目录下所有文件
	 * 
	 * @param file
	 * @param files
	 */
	public static void getFileList(File file, List<FileInfo> files) {
		// Walks directories depth-first in listFiles order and appends one FileInfo per regular
		// file. A directory whose listFiles returns null is skipped, and a missing or null file
		// adds nothing.
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] temp = file.listFiles();
				if (temp != null) {
					for (int i = 0; i < temp.length; i++) {
						getFileList(temp[i], files);
					}
				}
			} else {
				FileInfo fi = new FileInfo();
				// createTime holds the last-modified time, since File exposes no creation time.
				fi.createTime = file.lastModified();
				fi.fileSize = file.length();
				fi.path = file.getAbsolutePath();
				files.add(fi);
			}
		}
	}

	/**
	 * 删除此路径所指向的文件，如果是存在的话
	 * 
	 * @param path
	 */
	public static void deleteFile(String path) {
		// Both failures and the result of delete are ignored; an empty path does nothing.
		try {
			if (!StringUtil.isEmpty(path)) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 解压zip，所有文件平铺到目标目录
	 * 
	 * @param filePath
	 * @param dirPath
	 */
	public static void unZip(String filePath, String dirPath) {
		// Writes every entry straight into dirPath, creating it if needed; existing files with the
		// same names are overwritten.
		File baseFile = new File(dirPath);
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}
		ZipFile zipFile = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			zipFile = new ZipFile(filePath);
			Enumeration<?> entries = zipFile.entries();
			byte[] buf = new byte[1024];
			int readLen = 0;
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				// Only the part after the last "/" is kept, so entries with the same base name in
				// different folders overwrite each other and the later entry wins.
				if (name.contains("/")) {
					name = name.substring(name.lastIndexOf("/") + 1);
				}
				// Directory entries end in "/" and become empty here, so they are skipped.
				if (name == null || name.trim().length() <= 0) {
					continue;
				}
				System.out.println(name);
				os = new BufferedOutputStream(new FileOutputStream(new File(dirPath + File.separator + name)));
				is = new BufferedInputStream(zipFile.getInputStream(entry));
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}
				// Each entry's streams are closed before the next entry; the finally block covers
				// the pair left open if an entry fails partway.
				is.close();
				os.close();
			}
		} catch (IOException e) {
			// An IOException stops the remaining entries; files already written stay in dirPath.
			e.printStackTrace();
		} finally {
			closeQuietly(is);
			closeQuietly(os);
			closeQuietly(zipFile);
		}
	}

	/** Closes c if it is not null; an IOException from close is ignored. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}


}
