/*
 * Loads the device's images and videos from MediaStore into one static list shared by all
 * instances, sorted by modification time newest first. initLocalData fills the list only when it
 * is empty, while initAlbumList appends just the rows whose MediaStore id is above the largest id
 * already held for that media type, then re-sorts. Both hold lockObj for the whole update, and the
 * two private readers turn each cursor row into a PhotoInfo with path, album name, time and
 * location.
 */
package com.brirenix.mess;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.altezo.bean.PhotoInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaData {
	private Context context;
	public MediaData(Context context) {
		this.context=context;
	}

	/**
	 * The synchronized wrapper covers single calls only; multi-step updates here also hold
	 * lockObj.
	 */
	private static final List<PhotoInfo> photoList = Collections.synchronizedList(new ArrayList<PhotoInfo>());

	private static Object lockObj = new Object();

	/**
	 * Returns the live shared list, so callers see later additions and re-sorting.
	 */
	public static List<PhotoInfo> getLocalMediaList(){
		return photoList;
	}

	public static void initLocalData(Context context) {
		// Checked once without the lock and again inside it, so concurrent first callers load the
		// data only once.
		if (photoList.size() <= 0) {
			synchronized (lockObj) {
				if (photoList.size() > 0)
					return;
				// An id floor of 0 requests every row with an id above 0.
				getLocalImages(context, photoList, 0);
				getLocalVideo(context, photoList, 0);
				if (photoList.size() > 1) {
					// Descending lastModifyDate: items modified at 300 and 100 sort as 300, then
					// 100.
					Collections.sort(photoList, new Comparator<PhotoInfo>() {
						@Override
						public int compare(PhotoInfo fileInfo, PhotoInfo fileInfo2) {
							if (fileInfo.lastModifyDate > fileInfo2.lastModifyDate) {
								return -1;
							} else if (fileInfo.lastModifyDate < fileInfo2.lastModifyDate) {
								return 1;
							} else {
								return 0;
							}
						}
					});
				}
			}
		}
	}

	public void initAlbumList(Runnable runnable) {
		// preSize is read before taking the lock; newSize stays 0 if the update throws before it
		// is set.
		int preSize = photoList.size(), newSize = 0;
		try {
			synchronized (lockObj) {
			int maxPhotoId = 0;
			int maxVideoId = 0;
			// Finds the highest id per type, e.g. images 3 and 7 with video 5 give floors 7 and 5,
			// so only newer rows are fetched.
			for (int i = 0; i < photoList.size(); i++) {
				PhotoInfo photoInfo = photoList.get(i);
				if (photoInfo.isVideo)
					maxVideoId = Math.max(photoInfo.image_id, maxVideoId);
				else
					maxPhotoId = Math.max(photoInfo.image_id, maxPhotoId);
			}
			getLocalImages(context, photoList, maxPhotoId);
			getLocalVideo(context, photoList, maxVideoId);
			newSize = photoList.size();
			// Returning here still runs finally, which skips the runnable because the sizes match.
			if (preSize == newSize)
				return;
			if (photoList.size() > 1) {
				Collections.sort(photoList, new Comparator<PhotoInfo>() {
					@Override
					public int compare(PhotoInfo fileInfo, PhotoInfo fileInfo2) {
						if (fileInfo.lastModifyDate > fileInfo2.lastModifyDate) {
							return -1;
						} else if (fileInfo.lastModifyDate < fileInfo2.lastModifyDate) {
							return 1;
						} else {
							return 0;
						}
					}
				});
			}
			}
		} catch (Exception ex) {
			CrashReport.postCatchedException(ex);
		} finally {
			// The runnable runs on the calling thread after the lock is released; after an early
			// exception newSize is 0, so it also runs whenever the list was non-empty.
			if (runnable != null && preSize != newSize)
				runnable.run();
		}
	}


	private static boolean getLocalImages(Context context, List<PhotoInfo> photoList, int maxPhotoId) {
		boolean hasData = false;
		Cursor mCursor = null;
		try {
			ContentResolver mContentResolver = context.getContentResolver();
			if (mContentResolver == null) {
				return hasData;
			}
			String[] columns = new String[]{};

			// Selects rows with _ID above the floor, newest modification first; the floor is an
			// int, so the concatenated clause holds only a number.
			mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + " > " + maxPhotoId, new String[]{}, MediaStore.Images.Media.DATE_MODIFIED + " desc");

			String DATA = MediaStore.Images.Media.DATA;
			String DISPLAY_NAME = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			String LAST_MODIFY_DATE = MediaStore.Images.Media.DATE_MODIFIED;
			String IMAGE_ID = MediaStore.Images.Media._ID;

			// An empty or null cursor leaves hasData false and adds nothing.
			if (mCursor != null && mCursor.getCount() > 0) {
				hasData = true;
				mCursor.moveToFirst();
				do {
					int image_id = mCursor.getInt(mCursor.getColumnIndex(IMAGE_ID));
					// get Path
					String path_absolute = mCursor.getString(mCursor
							.getColumnIndex(DATA));

					long lastModifyDate = mCursor.getLong(mCursor
							.getColumnIndex(LAST_MODIFY_DATE));
					// get Display Name
					String album = mCursor.getString(mCursor
							.getColumnIndex(DISPLAY_NAME));

					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.isVideo = false;
					photoInfo.image_id = image_id;
					photoInfo.setPath_absolute(path_absolute);
					// Values above 10,000,000,000 are taken as milliseconds and scaled to seconds:
					// 1,600,000,000,000 becomes 1,600,000,000, while 1,600,000,000 is kept.
					if (lastModifyDate > 10000000000l)
						lastModifyDate = lastModifyDate / 1000;
					photoInfo.lastModifyDate = lastModifyDate;
					photoInfo.album = album;

					// get latitude
					double latitude = mCursor.getDouble(mCursor
							.getColumnIndex(MediaStore.Images.Media.LATITUDE));
					// get longitude
					double longitude = mCursor.getDouble(mCursor
							.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

					photoInfo.latitude = latitude;
					photoInfo.longitude = longitude;

					photoList.add(photoInfo);

				} while (mCursor.moveToNext());
			}
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		} catch (Exception ex) {
			// Rows added before a failure stay in the list, and hasData may already be true.
			CrashReport.postCatchedException(ex);
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return hasData;
	}

	private static boolean getLocalVideo(Context context, List<PhotoInfo> photoList, int maxVideoId) {
		boolean hasData = false;
		if (context == null)
			return hasData;
		Cursor mCursor = null;
		try {
			ContentResolver mContentResolver = context.getContentResolver();
			if (mContentResolver == null)
				return hasData;
			String[] columns = new String[]{};

			// Get all video
			mCursor = mContentResolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
					MediaStore.Video.Media._ID + " > " + maxVideoId, new String[]{},
					MediaStore.Video.Media.DATE_MODIFIED + " DESC");

			String DATA = MediaStore.Video.Media.DATA;
			String DISPLAY_NAME = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
			String LAST_MODIFY_DATE = MediaStore.Video.Media.DATE_MODIFIED;
			String IMAGE_ID = MediaStore.Video.Media._ID;

			if (mCursor != null && mCursor.getCount() > 0) {
				hasData = true;
				mCursor.moveToFirst();
				do {

					int image_id = mCursor.getInt(mCursor.getColumnIndex(IMAGE_ID));
					// get Path
					String path_absolute = mCursor.getString(mCursor
							.getColumnIndex(DATA));

					long lastModifyDate = mCursor.getLong(mCursor
							.getColumnIndex(LAST_MODIFY_DATE));
					// get Display Name
					String album = mCursor.getString(mCursor
							.getColumnIndex(DISPLAY_NAME));

					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.isVideo = true;
					photoInfo.image_id = image_id;
					photoInfo.setPath_absolute(path_absolute);
					if (lastModifyDate > 10000000000l)
						lastModifyDate = lastModifyDate / 1000;
					photoInfo.lastModifyDate = lastModifyDate;
					photoInfo.album = album;

					// get latitude
					double latitude = mCursor.getDouble(mCursor
							.getColumnIndex(MediaStore.Images.Media.LATITUDE));
					// get longitude
					double longitude = mCursor.getDouble(mCursor
							.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

					photoInfo.latitude = latitude;
					photoInfo.longitude = longitude;

					photoList.add(photoInfo);

				} while (mCursor.moveToNext());
			}
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		} catch (Exception ex) {
			CrashReport.postCatchedException(ex);
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return hasData;
	}

}
