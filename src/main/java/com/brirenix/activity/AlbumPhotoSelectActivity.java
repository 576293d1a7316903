/*
 * Lets the user pick one photo from a grid and returns it as the `"photo"` extra of a `RESULT_OK`
 * intent. `PhotoLoadTask` fills the grid in the background. It loads photo ids from `PhotoTable`,
 * choosing the query from the `select_type` extra. When the `needBigImge` extra is set and the
 * tapped photo is `TYPE_PHOTO`, a `PhotoThread` runs first. It looks for a decodable local copy
 * and otherwise downloads the file, then returns the result through `getSuccess` on the UI thread.
 * `onDestroy` and each new tap cancel the running thread, and its `isContinue` flag keeps later
 * callbacks from acting.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brirenix.BaseActivity;
import com.brirenix.adapter.BabyAlbumChooseAdapter;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.db.DetectTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class AlbumPhotoSelectActivity extends BaseActivity {

	/**
	 * The adapter gets this same list instance, so `onPostExecute` refills it in place and calls
	 * `notifyDataSetChanged` instead of creating a new adapter.
	 */
	private ArrayList<Long> photoIdList = new ArrayList<Long>();
	private BabyAlbumChooseAdapter adapter;
	private boolean needBigImgeFile = false;
	private LinearLayout backLL;

	private GridView gridView;
	private ProgressBar progressBar;
	private static final int State_Idle = 1;
	private static final int State_Loading = 2;
	/**
	 * Makes a `doInBackground` that starts while another load is still running return at once;
	 * `onPostExecute` sets it back to idle.
	 */
	private int loadState = State_Idle;
	private PhotoThread photoThread = null;
	/**
	 * Values 0 and 1 go to `PhotoTable.getPhotoIdList(int)`; any other value uses the no-argument
	 * overload.
	 */
	private int selectType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectType = getIntent().getIntExtra("select_type", 0);
		setContentView(R.layout.activity_select_album_photo);
		getViews();
		setViews();
		initData();
	}

	protected void getViews() {
		gridView = (GridView) findViewById(R.id.gv);
		progressBar = (ProgressBar) findViewById(R.id.pb);
		backLL = (LinearLayout) findViewById(R.id.back_ll);
	}

	protected void setViews() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// `arg2` is the grid position, which indexes `photoIdList` directly because the
				// adapter is built on that list.
				Photo photo = Photo.getPhotoById(photoIdList.get(arg2));
				// Only `TYPE_PHOTO` items need the full-size file; every other type is returned
				// straight away.
				if (needBigImgeFile && photo.type == Photo.TYPE_PHOTO) {
					handleNeedBigFilePhoto(photo);
				} else {
					Intent arg1data = new Intent();
					arg1data.putExtra("photo", photo);
					setResult(RESULT_OK, arg1data);
					finish();
				}
			}
		});

		backLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		adapter = new BabyAlbumChooseAdapter(this, photoIdList, selectType);
		gridView.setAdapter(adapter);
		needBigImgeFile = getIntent().getBooleanExtra("needBigImge", false);
		new PhotoLoadTask().execute();
	}

	@Override
	protected void onDestroy() {
		dismissProgressDial();
		// Cancelling stops the download and clears `isContinue`, so no callback calls `setResult`
		// or `finish` on a destroyed activity.
		if (photoThread != null) {
			photoThread.cancel();
		}
		super.onDestroy();
	}

	class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Long> loadedIdList;

		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(Void... arg0) {
			if (loadState == State_Loading) {
				return null;
			}
			loadState = State_Loading;
			ArrayList<Long> _photoIdList;
			switch (selectType) {
			case 0:
				_photoIdList = PhotoTable.getPhotoIdList(0);
				break;
			case 1:
				_photoIdList = PhotoTable.getPhotoIdList(1);
				break;
			default:
				_photoIdList = PhotoTable.getPhotoIdList();
				break;
			}
			// A null or empty query leaves `loadedIdList` null, so `onPostExecute` keeps the
			// current list; if that list is empty too, the alert view replaces the grid.
			if (_photoIdList != null && _photoIdList.size() > 0) {
				loadedIdList = _photoIdList;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			progressBar.setVisibility(View.GONE);
			if (loadedIdList != null) {
				photoIdList.clear();
				photoIdList.addAll(loadedIdList);
			}
			if (photoIdList.size() > 0) {
				adapter.notifyDataSetChanged();
			} else {
				gridView.setVisibility(View.GONE);
				findViewById(R.id.alert).setVisibility(View.VISIBLE);
			}
			loadState = State_Idle;
			super.onPostExecute(result);
		};
	}

	private void handleNeedBigFilePhoto(Photo photo) {
		// Cancelling the earlier thread means only the most recent tap can deliver a result.
		if (photoThread != null) {
			photoThread.cancel();
		}
		showProgressDial("加载图片中...");
		photoThread = new PhotoThread(photo);
		photoThread.start();
	}

	class PhotoThread extends Thread {

		/**
		 * Volatile because `cancel` runs on the UI thread while `run` and the download callbacks
		 * read the flag on other threads.
		 */
		private volatile boolean isContinue = true;
		private Photo photo;

		public PhotoThread(Photo photo) {
			this.photo = photo;
		}

		public void cancel() {
			isContinue = false;
			// Stops any download in progress for this photo's URL, in addition to setting the
			// flag.
			RandomFileDownManager.stopTask(photo.photoUrl);
		}

		public void run() {
			super.run();

			try {
				boolean downSuccess = judge();
				// `judge` returning true means a local copy already decodes, so the result is sent
				// without a download.
				if (downSuccess) {
					if (isContinue) {
						getSuccess(photo);
					}
					return;
				}
				if (isContinue) {
					RandomFileDownManager.downFile(photo.photoUrl,
							Storages.getPhotoPath(photo),
							new OnDownloadStausListener() {

								@Override
								public void onSuccess() {
									if (isContinue) {
										getSuccess(photo);
									}
								}

								@Override
								public void onProgress(long p, long total) {
								}

								@Override
								public void onError(String url) {
									if (isContinue) {
										dismissProgressDial();
										AsyncToast("图片下载失败！");
									}
								}
							});
				}
			} catch (Exception e) {
			}
		}

		// Checks the download path, the detected local file and the saved path for a usable image
		private boolean judge() {
			String downPath = Storages.getPhotoPath(photo);
			// Each candidate path is decoded as RGB_565 with the same argument 20; the first one
			// that `isUsable` accepts wins.
			if (CommonBitmapUtil.isUsable(CommonBitmapUtil.getRGB_565Bitmap(downPath, 20))) {
				return true;
			}
			String localPath = DetectTable.getPathByMd5(photo.sourceMd5);
			if (CommonBitmapUtil.isUsable(CommonBitmapUtil.getRGB_565Bitmap(localPath, 20))) {
				return true;
			}
			String savePath = photo.getLocalSavedPath();
			if (CommonBitmapUtil.isUsable(CommonBitmapUtil.getRGB_565Bitmap(savePath, 20))) {
				return true;
			}
			// No usable copy exists, so `run` falls through to downloading into
			// `Storages.getPhotoPath(photo)`.
			return false;
		}
	}

	private void getSuccess(final Photo photo) {
		// Posted to the UI thread because the caller is either `PhotoThread` or a download
		// callback.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissProgressDial();
				Intent data = new Intent();
				data.putExtra("photo", photo);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
