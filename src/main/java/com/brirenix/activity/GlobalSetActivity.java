/*
 * Settings screen that shows and persists three upload switches, opens related screens, sends
 * logs, checks for app updates and logs the user out. onCreate registers with the event bus and
 * finds the views. It then sets the listeners and calls init, which draws the switch icons from
 * GlobalSettings, reads the installed package info, and creates the handler and request helper
 * used later. An update check posts a version request, and the answer arrives in
 * onEventMainThread, which can start a download whose version is kept in loadingVersion so
 * onDestroy can detach its callback. Logout confirms in one or two dialogs, calls the server on a
 * worker thread, then returns to the main thread to broadcast, open the login screen and finish.
 */
package com.brirenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.bean.PackageInf;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.common.GlobalSettings;
import com.brirenix.common.RescodeType;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.WXUpdateDialog;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.log.LogUploadUtil;
import com.brirenix.login.Login;
import com.brirenix.net.NetworkUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.VersionCheckEvent;
import com.brirenix.update.AppUpdateManager;
import com.brirenix.update.AppVersion;
import com.brirenix.update.VersionUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.UmengRegistrar;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Callbacks from the log upload, the download and the logout thread never touch views directly;
 * they go through runOnUiThread or handler first.
 */
public class GlobalSetActivity extends BaseActivity{

	private LinearLayout backLL;
	private Button logOutBtn;
	ImageView localUploadWifiOnlyIv;//本地照片上传是否只限Wi-Fi
	ImageView selfShotUploadWifiOnlyIv;//自拍图片上传是否只限Wi-Fi
	ImageView autoUploadIv;//自动上传
	private RelativeLayout checkUpdateRL;//检查更新
	private TextView versionTV;
	private RelativeLayout recommendRl;//推荐给好友
	private RelativeLayout feedbackRl;//帮助与反馈
	private RelativeLayout clearCacheRL;//清理缓存
	private RelativeLayout accountSecurityRL;//账号绑定与安全
	private RelativeLayout helpRL;//帮助
	private RelativeLayout sendlogRL;//发送日志
	private RelativeLayout niceCommentRL;//去评价
	/**
	 * Cached installed package info, filled in init and retried in checkVersion; null means the
	 * version could not be read, and no update check is sent.
	 */
	private PackageInf packageInf;
	private TextView sendLogTV;
	private TextView noPhoneTV;
	
	
	/**
	 * Created in init and used from the logout worker thread.
	 */
	private RequestUtil requestUtil;
	/**
	 * Created in init on the main thread, so runnables posted from download callbacks run on the
	 * main thread; it must exist before startUpdate is reached.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_set);
		// Paired with the unregister in onDestroy; version answers reach onEventMainThread only
		// while this activity is registered.
		EventBus.getDefault().register(this);
		getViews();
		setViews();
		// init runs after the listeners are set; no click can arrive before the screen is shown,
		// so handler and requestUtil are ready for every listener.
		init();
		overridePendingTransition(R.anim.anim_in_left_to_right, R.anim.anim_null);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Detaches the log upload callback and, if startUpdate ran, the download callback keyed by
		// that version's download URL.
		LogUploadUtil.removeCallback();
		if (loadingVersion != null) {
			RandomFileDownManager.removeCallback(loadingVersion.downloadUrl);
		}
		super.onDestroy();
	}
	
	@Override
	protected void getViews() {
		localUploadWifiOnlyIv = (ImageView) findViewById(R.id.local_upload_wifi_only_iv);
		selfShotUploadWifiOnlyIv = (ImageView) findViewById(R.id.self_upload_wifi_only_iv);
		autoUploadIv = (ImageView) findViewById(R.id.auto_upload_iv);
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		logOutBtn = (Button) findViewById(R.id.logout_btn);
		checkUpdateRL = (RelativeLayout) findViewById(R.id.check_update_rl);
		versionTV = (TextView) findViewById(R.id.version_tv);
		accountSecurityRL = (RelativeLayout) findViewById(R.id.account_security_rl);
		recommendRl = (RelativeLayout) findViewById(R.id.recommend_rl);
		feedbackRl = (RelativeLayout) findViewById(R.id.feedback_rl);
		clearCacheRL = (RelativeLayout) findViewById(R.id.clear_cache_rl);
		helpRL = (RelativeLayout) findViewById(R.id.help_rl);
		sendlogRL = (RelativeLayout) findViewById(R.id.send_log_rl);
		niceCommentRL = (RelativeLayout) findViewById(R.id.nice_comment_rl);
		sendLogTV = (TextView) findViewById(R.id.send_log_tv);
		noPhoneTV = (TextView) findViewById(R.id.no_binding_phone_TV);
	}
	
	@Override
	protected void setViews() {
		// The no-phone hint shows when the bound user's mobile is empty; if the relative or its
		// user info is missing, the hint keeps its layout default.
		RelativeInfo relativeInfo = RelativesTable.getRelativeInfo(
				MyApplication.getLoginUserId(), MyApplication.getBabyId());
		if (relativeInfo != null && relativeInfo.userInfo != null) {
			noPhoneTV.setVisibility(StringUtil.isEmpty(relativeInfo.userInfo.mobile) ? View.VISIBLE : View.GONE);
		}
		backLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		logOutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				logout();
			}
		});
		localUploadWifiOnlyIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each switch flips the in-memory GlobalSettings flag, stores the new value under
				// its own key and swaps the icon, so flag, stored value and icon stay in step.
				if(GlobalSettings.localUploadWifiOnly) {
					GlobalSettings.localUploadWifiOnly = false;
					SettingShareedPrefer.setBoolean(
							"LocalUploadWifiOnly",
							false);
					localUploadWifiOnlyIv.setImageBitmap(BitmapGetter.getResourceBitmap(
							GlobalSetActivity.this, R.drawable.icon_off));
				}else {
					GlobalSettings.localUploadWifiOnly = true;
					
					SettingShareedPrefer.setBoolean(
							"LocalUploadWifiOnly",
							true);
					localUploadWifiOnlyIv.setImageBitmap(BitmapGetter.getResourceBitmap(
							GlobalSetActivity.this, R.drawable.icon_on));
				}
			}
		});
		selfShotUploadWifiOnlyIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern as the local upload switch, under the "SelfShotUploadWifiOnly" key.
				if(GlobalSettings.selfShotUploadWifiOnly) {
					GlobalSettings.selfShotUploadWifiOnly = false;
					SettingShareedPrefer.setBoolean(
							"SelfShotUploadWifiOnly",
							false);
					selfShotUploadWifiOnlyIv.setImageBitmap(BitmapGetter.getResourceBitmap(
							GlobalSetActivity.this, R.drawable.icon_off));
				}else {
					GlobalSettings.selfShotUploadWifiOnly = true;
					SettingShareedPrefer.setBoolean(
							"SelfShotUploadWifiOnly",
							true);
					selfShotUploadWifiOnlyIv.setImageBitmap(BitmapGetter.getResourceBitmap(
							GlobalSetActivity.this, R.drawable.icon_on));
				}
			}
		});
		autoUploadIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern again, under the "AutoUpload" key.
				if(GlobalSettings.autoUpload)  {
					GlobalSettings.autoUpload = false;
					SettingShareedPrefer.setBoolean(
							"AutoUpload",
							false);
					autoUploadIv.setImageBitmap(BitmapGetter.getResourceBitmap(
							GlobalSetActivity.this, R.drawable.icon_off));
				}
				else {
					GlobalSettings.autoUpload = true;
					SettingShareedPrefer.setBoolean(
							"AutoUpload",
							true);
					autoUploadIv.setImageBitmap(BitmapGetter.getResourceBitmap(
							GlobalSetActivity.this, R.drawable.icon_on));
				}
			}
		});
		checkUpdateRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkVersion();
			}
		});
		feedbackRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("dbg", "feedback onclick");
				FeedbackAgent agent = new FeedbackAgent(
						GlobalSetActivity.this);
				agent.startFeedbackActivity();
			}

		});
		accountSecurityRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActi(AccountSecurityActivity.class);
			}
		});
		recommendRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActi(RecommendToFriendActivity_new.class);
			}
		});
		clearCacheRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActi(ClearCacheActivity.class);
			}
		});
		helpRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help page is opened inside ActiveActivity, which receives the address
				// through the "url" extra.
				Intent intent = new Intent(GlobalSetActivity.this, ActiveActivity.class);
				intent.putExtra("url", "http://www.help-site.example/plugin/help.html");
				startActivity(intent);
			}
		});
		sendlogRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The upload callbacks may arrive on another thread, so each one posts to the UI
				// thread before touching the progress dialog or toasting; onError shows a generic
				// failure text when msg is empty.
				LogUploadUtil.uploadLog(MyApplication.getBabyId(), new LogUploadUtil.UploadCallback() {
					
					@Override
					public void onStart() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showProgressDial("开始上传");
							}
						});
					}
					
					@Override
					public void onFinish() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dismissProgressDial();
								toastString("上传成功");
							}
						});
					}
					
					@Override
					public void onError(final String msg) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dismissProgressDial();
								toastString(StringUtil.isEmpty(msg) ? "上传失败" : msg);
							}
						});
					}
				});
			}
		});
		// The send-log row is forced visible and relabelled here, whatever the layout default is.
		sendlogRL.setVisibility(View.VISIBLE);
		sendLogTV.setText("发送错误报告");
		niceCommentRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// ACTION_VIEW opens this package's store page; with no app able to handle it,
				// startActivity throws, and the catch shows an explanatory dialog instead.
				try{  
					Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setData(Uri.parse("market://details?id="+getPackageName()));  
					startActivity(intent);  
				}catch(Exception e){  
					DialogUtil.getWXStringDialog(GlobalSetActivity.this, "错误", "没有发现应用市场，请检查是否安装了应用市场！", "确定", null, null, null,true).show();
				}
			}
		});
	}
	
	/**
	 * Retries reading package info if init failed. On failure it shows an error and sends nothing;
	 * otherwise it shows a progress dialog and posts a request tagged TYPE_GLOBAL, and that dialog
	 * is dismissed in onEventMainThread.
	 */
	private void checkVersion(){
		if (packageInf == null) {
			packageInf = VersionUtil.getPackageInfo(this);
		}
		if (packageInf == null) {
			DialogUtil.getWXStringDialog(this, "出错了", "读取应用信息失败！", "确定", null, null, null, false).show();
		} else {
			showProgressDial("正在检查更新");
			VersionCheckEvent.request(packageInf.versionCode, VersionCheckEvent.TYPE_GLOBAL);
		}
	}
	
	/**
	 * Delivered by the event bus on the main thread; events of other types are ignored, so checks
	 * started elsewhere do not touch this screen. The progress dialog is dismissed before anything
	 * else, and the last-check time is stored only on a successful answer.
	 */
	public void onEventMainThread(final VersionCheckEvent event) {
		if(event.eventType == VersionCheckEvent.TYPE_GLOBAL){
			dismissProgressDial();
			if (packageInf != null) {
				final AppVersion version;
				if (event.rescode != RescodeType.SUCCESS) {
					DialogUtil.getWXStringDialog(this, "错误", "获取版本信息失败!", "确定", null, null, null, false).show();
				}else{
					SharedPrefer.setLong(
							"com.ralmeza.brirenix.version.last_check_version_time",
							System.currentTimeMillis());
					version = event.version;
					// For example, installed code 12 and server code 12 gives "already latest";
					// server code 13 turns the label red and offers the update dialog.
					if (packageInf.versionCode >= version.versionCode) {
						DialogUtil.getWXStringDialog(this, null, "已经是最新版本！", "确定", null, null, null, false).show();
					} else {
						versionTV.setText("有新版本(当前" + packageInf.version + ")");
						versionTV.setTextColor(Color.RED);
						//用户手动更新，如果是WiFi，默认更新
						if(NetworkUtil.getConnectType() == 2){
							// With no listener the APK downloads in the background; the dialog
							// below still lets the user start a tracked download.
							AppUpdateManager.downApk(event.version, null);
						}
						DialogUtil.getWXStringDialog(this, "版本更新(" + version.currentVersion + ")", version.desc,
								"下次再说", "立刻更新", null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										startUpdate(event.version);
									}
								}, false).show();
					}
				}
			}
		}
	}
	
	/**
	 * Set when the user chooses to update; onDestroy uses its download URL to detach the progress
	 * callback.
	 */
	private AppVersion loadingVersion;
	/**
	 * Shows the update dialog and downloads the APK. Every callback is posted to the main thread
	 * and first checks isShowing, so once the dialog is dismissed, later progress is ignored and
	 * the installer is not launched. On success the dialog closes and the downloaded file is
	 * handed to the package installer.
	 */
	private void startUpdate(final AppVersion version) {
		loadingVersion = version;
		final WXUpdateDialog wxUpdateDialog = DialogUtil.getWXUpdateDialog(this, "版本更新 ("
				+ version.currentVersion + ")", "正在下载", true);
		wxUpdateDialog.show();
		AppUpdateManager.downApk(version, new OnDownloadStausListener() {
			
			@Override
			public void onSuccess() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (wxUpdateDialog.isShowing()) {
							wxUpdateDialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);  
				             // The local path comes from the version object, so it must be the
				             // same path the download was written to.
				             intent.setDataAndType(Uri.fromFile(new File(version.getLocalPath())), "application/vnd.android.package-archive");  
				             startActivity(intent);
						}
					}
				});
			}
			
			@Override
			public void onProgress(final long progress,final long total) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (wxUpdateDialog.isShowing()) {
							wxUpdateDialog.msgTV.setText("下载进度"
									+ StringUtil.getFileSize(progress) + "/"
									+ StringUtil.getFileSize(total));
							// For example, 524288 of 2097152 bytes shows the two sizes as text and
							// fills the bar a quarter of the way.
							wxUpdateDialog.wxPb.setProgress(progress, total);
						}
					}
				});
			}

			@Override
			public void onError(final String msg) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (wxUpdateDialog.isShowing()) {
							wxUpdateDialog.dismiss();
							toastString(msg);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Draws each switch from its current GlobalSettings flag, then fills the version label.
	 */
	private void init() {
		if(GlobalSettings.localUploadWifiOnly) {
			localUploadWifiOnlyIv.setImageBitmap(BitmapGetter
					.getResourceBitmap(this, R.drawable.icon_on));
		}else {
			localUploadWifiOnlyIv.setImageBitmap(BitmapGetter
					.getResourceBitmap(this, R.drawable.icon_off));
		}
		if(GlobalSettings.selfShotUploadWifiOnly) {
			selfShotUploadWifiOnlyIv.setImageBitmap(BitmapGetter
					.getResourceBitmap(this, R.drawable.icon_on));
		}else {
			selfShotUploadWifiOnlyIv.setImageBitmap(BitmapGetter
					.getResourceBitmap(this, R.drawable.icon_off));
		}
		if(GlobalSettings.autoUpload) {
			autoUploadIv.setImageBitmap(BitmapGetter
					.getResourceBitmap(this, R.drawable.icon_on));
		}else {
			autoUploadIv.setImageBitmap(BitmapGetter
					.getResourceBitmap(this, R.drawable.icon_off));
		}
		packageInf = VersionUtil.getPackageInfo(GlobalSetActivity.this);
		if (packageInf != null) {
			// A newer version code recorded earlier marks the label red, the same way a successful
			// check in onEventMainThread does.
			int lastestVersion = VersionUtil.getLastestVersionCode();
			if (lastestVersion > packageInf.versionCode) {
				versionTV.setText("有新版本(当前" + packageInf.version + ")");
				versionTV.setTextColor(Color.RED);
			} else {
				versionTV.setText("当前版本："+packageInf.version);
			}
		} else {
			versionTV.setText("读取版本失败");
		}
		// These two must be created before any click that starts a logout or an update download.
		requestUtil = new RequestUtil();
		handler = new Handler();
	}
	
	/**
	 * The first dialog confirms logout. If uploads are still pending, a second dialog warns that
	 * they will be interrupted, and confirming it sends the stop action to UploadService before
	 * doLogout runs.
	 */
	private void logout() {
		
		DialogUtil.getWXStringDialog(this, "退出登录", "退出后不会删除任何历史数据，下次登录依然可以使用本账号。", "退出登录", "取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (UploadingDynamic.hasUnUploadedDynamic()) {
					DialogUtil.getWXStringDialog(GlobalSetActivity.this, "退出登录", "还有任务在上传中，退出将中断上传任务。下次登录需要重新选择上传。", "退出登录", "取消", 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent stopUploadTntent = new Intent(GlobalSetActivity.this, UploadService.class);
									stopUploadTntent.putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload");
									startService(stopUploadTntent);
									doLogout();
								}
							}, null, false)
						.show();
				}else {
					doLogout();
				}
			}
		}, null, false).show();
	}
	
	/**
	 * The network call runs on a new thread. SUCCESS or AUTH_TOKEN_FAIL both clear the local login
	 * and, on the main thread, broadcast the destroy-all action, open the login screen and finish.
	 * Any other code toasts a message chosen by rescode and keeps the user on this screen.
	 */
	private void doLogout() {
		showProgressDial("正在退出...");
		new Thread() {
			public void run() {
				String deviceToken = UmengRegistrar
						.getRegistrationId(GlobalSetActivity.this);
				int rescode = requestUtil.logOut(deviceToken);
				// 0 为成功，10001 也视为已退出
				if (rescode == RescodeType.SUCCESS
						|| rescode == RescodeType.AUTH_TOKEN_FAIL) {
					Login.unLogin();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissProgressDial();
							// 发送销毁通知
							Intent destroyMsg = new Intent(
									"com.ralmeza.brirenix.destroy.action_destroy_all");
							sendBroadcast(destroyMsg);

							Intent intent = new Intent(GlobalSetActivity.this,
									NewLoginActivity.class);
							// CLEAR_TOP closes any activities above an existing login screen in
							// the task.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					});
				} else {
					if (rescode == RescodeType.ERROR_REQ) {
						// Called from the worker thread, so a toast method safe off the main
						// thread is used here.
						AsyncToast("网络错误，请检查网络");
					} else if (rescode == RescodeType.SYS_BUSY) {
						AsyncToast("服务器忙，请稍后再试");
					} else {
						AsyncToast("退出失败（" + rescode + ")");
					}
					// The progress dialog is closed on the UI thread after any failure.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissProgressDial();
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the hint check so that returning from the account security screen reflects a
		// newly bound phone.
		RelativeInfo relativeInfo = RelativesTable.getRelativeInfo(
				MyApplication.getLoginUserId(), MyApplication.getBabyId());
		if (relativeInfo != null && relativeInfo.userInfo != null) {
			noPhoneTV.setVisibility(StringUtil.isEmpty(relativeInfo.userInfo.mobile) ? View.VISIBLE : View.GONE);
		}
	}
	@Override
	protected void onPause() {
		// Exit animation that pairs with the entry animation set in onCreate.
		overridePendingTransition(R.anim.anim_null,
				R.anim.anim_out_right_to_left);
		super.onPause();
	}
	
}
