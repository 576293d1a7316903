/*
 * Queues photo and video dynamics for upload and keeps a shared DynamicUploadThread running while
 * any remain un-uploaded. Start intents carry an upload_type extra. A multi-upload hands the list
 * to a ManagerThread, which adds it to UploadingDynamic, starts a storage check, broadcasts,
 * updates the notification and starts the uploader. Delete types cancel one path in a live
 * uploader, and stop ends it and clears the notification. A network change re-reads the connection
 * type after a 100 ms debounce, then either updates the live uploader's Wi-Fi flag or starts a new
 * one.
 */
package com.solderio.service;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.WindowManager;
import android.widget.Toast;

import com.solderio.upload.DynamicUploadThread;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.MyApplication;
import com.brirenix.activity.ClearCacheActivity;
import com.brirenix.activity.ClearMemoryActivity;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.T1Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.db.SharedPrefer;
import com.brirenix.device.DeviceInfo;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.memory.FileInfo;
import com.brirenix.memory.MemoryUtil;
import com.brirenix.net.NetworkUtil;
import com.brirenix.notification.CommonNotifyUtil;
import com.brirenix.util.StringUtil;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;
import java.util.LinkedList;

public class UploadService extends Service {

	/**
	 * Static, so it outlives service instances. ManagerThread and the network runnable both check
	 * and create it inside synchronized(UploadService.class), so those steps happen as one unit.
	 */
	private static DynamicUploadThread dynamicUploadThread;
	private Handler handler;
	/**
	 * Last connection type from NetworkUtil; 2 is the value treated as Wi-Fi in every setWifi call
	 * and notification choice.
	 */
	private int netState = 0;

	/**
	 * Created lazily once and reused, so removeCallbacks can cancel a pending run of the same
	 * instance.
	 */
	private Runnable netRunnable;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the main thread; workers post notification and dialog work through it.
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String upload_type = null;
		// Guarded separately so a null intent returns early.
		try {
			upload_type = intent.getStringExtra("upload_type");
		} catch (Exception e1) {
			return super.onStartCommand(intent, flags, startId);
		}
		try {
			if (StringUtil.isEmpty(upload_type)) {
				return super.onStartCommand(intent, flags, startId);
			}
			if (upload_type.equals("upload_multi")) {
				// ManagerThread skips its first-upload tracking when this list is null or empty.
				ArrayList<PhotoInfo> _infoList = (ArrayList<PhotoInfo>) intent
						.getSerializableExtra("upload_path_list");
				new ManagerThread(_infoList).start();
			} else if (StringUtil.equal(upload_type,
					"com.brirenix.upload_video_delete")) {// 删除视频
				// 删除动态，取消正在上传的队列
				String deletePath = intent.getStringExtra("path_delete");
				// Delete affects only a live uploader; with none running nothing is stopped here.
				if (dynamicUploadThread != null && dynamicUploadThread.isAlive) {
					dynamicUploadThread.stopUpload(deletePath);
				}
			} else if (StringUtil.equal(upload_type,
					"com.brirenix.upload_photo_delete")) {// 删除照片
				String deletePath = intent.getStringExtra("path_delete");
				if (dynamicUploadThread != null && dynamicUploadThread.isAlive) {
					dynamicUploadThread.stopUpload(deletePath);
				}
			} else if (StringUtil.equal(upload_type,
					"com.brirenix.network.change")) {// 网络改变
				handleNetChange();
			} else if (StringUtil.equal(upload_type,
					"com.ralmeza.brirenix.upload.action_stop_upload")) {// 动态结束上传
				if (dynamicUploadThread != null && dynamicUploadThread.isAlive) {
					dynamicUploadThread.stopUpload();
				}
				// Cleared even when the thread was not alive, so the next network change or
				// multi-upload creates a fresh uploader.
				dynamicUploadThread = null;
				CommonNotifyUtil.cancelNotifycation(UploadService.this,
						CommonNotifyUtil.UploadId);
			}
		} catch (Exception e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleNetChange() {
		// Debounces bursts of network-change intents: the pending run is removed before a new one
		// is queued 100 ms later, so several changes within 100 ms cause one check.
		handler.removeCallbacks(getNetRunnable());
		handler.postDelayed(getNetRunnable(), 100);
	}

	/**
	 * Posted to the main thread and always uses UploadId, the same id cancelUploadNotify clears.
	 */
	private void showUploadNotify(final String title, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CommonNotifyUtil
						.showNotifycation(UploadService.this, title,
								msg, null,
								CommonNotifyUtil.UploadId, false);
			}
		});
	}

	private void cancelUploadNotify() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CommonNotifyUtil.cancelNotifycation(UploadService.this,
						CommonNotifyUtil.UploadId);
			}
		});
	}

	private Runnable getNetRunnable() {
		if (netRunnable == null) {
			netRunnable = new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread through the handler.
					netState = NetworkUtil.getConnectType();
					boolean willUpload = false;
					synchronized (UploadService.class) {
					// A live uploader only gets its Wi-Fi flag updated; otherwise a new one starts
					// only while un-uploaded dynamics remain.
					if (dynamicUploadThread != null
							&& dynamicUploadThread.isAlive) {
						dynamicUploadThread
								.setWifi(netState == 2 ? true
										: false);
					} else {
						if (UploadingDynamic.hasUnUploadedDynamic()) {
							willUpload = true;
							// 开启上传动态
							dynamicUploadThread = new DynamicUploadThread(
									handler, UploadService.this,
									MyApplication.getBabyId());
							dynamicUploadThread
									.setWifi(netState == 2 ? true
											: false);
							dynamicUploadThread.start();
						}
					}
					}
					// The notification is posted outside the lock, and only when this run started
					// an uploader.
					if (willUpload) {
						showUploadNotify("动态上传", "上传中...");
					}
				}
			};
		}
		return netRunnable;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs only on the first queued upload, since the flag defaults to true. It flips that flag to
	 * false and sets two guide flags; later calls change nothing.
	 */
	private void judgeFirstUpload() {
		boolean isFirst = SharedPrefer.getBoolean(
				"com.ralmeza.brirenix.guide.first_upload", true);
		if (isFirst) {
			SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.first_upload", false);
			SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.main_album_scaned",
					false);
			SharedPrefer.setBoolean(
					"com.ralmeza.brirenix.guide.show_first_upload_main", true);
		}
	}

	/**
	 * Runs the multi-upload steps off the main thread, in order: queue setup, storage check,
	 * broadcast, analytics, notification, then uploader start.
	 */
	class ManagerThread extends Thread {
		private ArrayList<PhotoInfo> _infoList;

		public ManagerThread(ArrayList<PhotoInfo> _infoList) {
			this._infoList = _infoList;
		}

		@Override
		public void run() {
			super.run();
			// The queue is loaded for the current baby only when the in-memory list is empty, so
			// items already queued are not reloaded.
			if (UploadingDynamic.uploadingDynamicList.size() <= 0) {
				UploadingDynamic.initData(MyApplication.getBabyId());
			}
			UploadingDynamic.addPhotoInfoToUploadingList(_infoList);
			// 开启判断内存的线程
			new JudgeMemoryThread().start();
			// Posted after the items are added, so receivers see the new queue.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(
							"com.ralmeza.upload_media_notify");
					sendBroadcast(intent);
				}
			});
			if (_infoList != null && _infoList.size() > 0) {
				if (T0Event.isT0()) {
					UmengEvent.sendCountData("t0_uploadPhotoVideo");
				}
				// T1 添加照片
				T1Event.sendT1_appFirstOpenBehavior("add_photos");
				judgeFirstUpload();
			}
			netState = NetworkUtil.getConnectType();
			// 如果有未上传的照片，并且wifi连接，或有未上传的自拍动态
			if (UploadingDynamic.hasUnUploadedDynamic()) {
				if (netState == 2
						|| UploadingDynamic.hasUnUploadedSelfShotDynamic()) {
					showUploadNotify("动态上传", "上传中...");
				} else {
					showUploadNotify("动态上传", "非wifi状态，wifi下自动开始上传");
				}
			} else {
				cancelUploadNotify();
			}
			synchronized (UploadService.class) {
				if (dynamicUploadThread == null || !dynamicUploadThread.isAlive) {
					if (UploadingDynamic.hasUnUploadedDynamic()) {
						// 开启上传动态
						dynamicUploadThread = new DynamicUploadThread(handler,
								UploadService.this, MyApplication.getBabyId());
						dynamicUploadThread.start();
					}
				}
			}
		}
	}

	/**
	 * Checks free external storage at most once an hour; with 100 MB or less available it asks the
	 * user to free space.
	 */
	class JudgeMemoryThread extends Thread {
		@Override
		public void run() {
			super.run();
			long lastComputeTime = SharedPrefer.getLong(
					"com.ralmeza.brirenix.clearmemory.last_compute_time", 0);
			long currentTime = System.currentTimeMillis();
			// The time is saved before the scan, so a failure later in this thread still delays
			// the next check by an hour.
			if (currentTime - lastComputeTime >= 3600 * 1000) {
				// 计算剩余内存空间
				SharedPrefer.setLong("com.ralmeza.brirenix.clearmemory.last_compute_time",
						currentTime);
				String sdPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				StatFs statFs = new StatFs(sdPath);
				long blockSize = statFs.getBlockSize();
				// Bytes are block count times block size. For example, 1,000,000 blocks of 4096
				// bytes is 4,096,000,000 bytes, about 3.8 GiB.
				long totalSize = statFs.getBlockCount() * blockSize;
				long availSize = statFs.getAvailableBlocks() * blockSize;
				final String toalString = Formatter.formatFileSize(
						UploadService.this, totalSize);
				String useString = Formatter.formatFileSize(UploadService.this,
						totalSize - availSize);
				String availString = Formatter.formatFileSize(
						UploadService.this, availSize);
				// Integer arithmetic with 100 * availSize done first, so 50 MB free of 1000 MB
				// gives 5.
				final String sdString = "SD卡使用：" + useString + "/" + toalString
						+ "\n剩余：" + availString + " ( " + 100
						* availSize / totalSize + "% )";
				LinkedList<FileInfo> fileList = new LinkedList<FileInfo>();
				// Fills fileList with the app's own files; their sizes are summed for the dialog
				// text.
				MemoryUtil.getRalmeZaFileList(UploadService.this, fileList);
				long ralmezaCacheSize = 0;
				for (int i = 0; i < fileList.size(); i++) {
					ralmezaCacheSize += fileList.get(i).fileSize;
				}
				final long totalRalmeZaCache = ralmezaCacheSize;
				String koudaiSize = Formatter.formatFileSize(
						UploadService.this, totalRalmeZaCache);
				final String koudaiString = "口袋宝宝使用：" + koudaiSize;
				// 100 * 1024 * 1024 = 104,857,600 bytes, which fits in int before widening to
				// long.
				long mb100 = 100 * 1024 * 1024;
				if (availSize <= mb100) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							boolean isMIUI = DeviceInfo.isMIUIRom();
							// On devices flagged by DeviceInfo the storage summary opens in
							// ClearMemoryActivity; on others a dialog is shown.
							if (isMIUI) {
								Intent intent = new Intent(
										UploadService.this,
										ClearMemoryActivity.class);
								intent.putExtra("sdString", sdString);
								intent.putExtra("koudaiString", koudaiString);
								// FLAG_ACTIVITY_NEW_TASK is required because the activity is
								// started from a service context.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								Dialog dialog = null;
								// When the app's files exceed 100 MB, a second button opens the
								// cache cleaner; otherwise only the storage-settings button is
								// offered.
								if (totalRalmeZaCache > 100 * 1024 * 1024) {
									dialog = DialogUtil
											.getWXStringDialog(
													MyApplication.getInstance(),
													null,
													"您的手机空间不足，可能无法完成压缩，可以清理手机空间或者清理口袋宝宝缓存以释放空间",
													"清理手机空间", "清理口袋宝宝缓存",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																// Wrapped because the settings action may not
																// resolve on every device; a toast reports the
																// failure instead.
																Intent intent = new Intent(
																		"android.settings.INTERNAL_STORAGE_SETTINGS");
																intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																startActivity(intent);
															} catch (Exception e) {
																Toast.makeText(
																		UploadService.this,
																		"没有找到系统存储设置",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													},
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																Intent intent = new Intent(
																		UploadService.this,
																		ClearCacheActivity.class);
																intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																startActivity(intent);
															} catch (Exception e) {
																Toast.makeText(
																		UploadService.this,
																		"没有找到口袋清理缓存界面",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													}, true);
								} else {
									dialog = DialogUtil
											.getWXStringDialog(
													MyApplication.getInstance(),
													null,
													"您的手机空间不足，可能无法完成压缩，可以清理手机空间以释放空间",
													"清理手机空间", null,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																Intent intent = new Intent(
																		"android.settings.INTERNAL_STORAGE_SETTINGS");
																intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																startActivity(intent);
															} catch (Exception e) {
																Toast.makeText(
																		UploadService.this,
																		"没有找到系统存储设置",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													}, null, true);
								}
								// TYPE_SYSTEM_ALERT lets the dialog appear from the service
								// without an activity window; it requires the system-alert-window
								// permission.
								dialog.getWindow().setType(
										WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								dialog.show();
							}
						}
					});
				}
			}
		}
	}
}
