/*
 * Acts as the launch screen and decides where the app goes next. It sets three welcome images,
 * then starts seeding local media data on a background thread. If the main screen is already open
 * it jumps there after 200 ms. Otherwise it needs mounted external storage, or it shows a dialog
 * that closes the app. With storage it enables push registration, refreshes the server config,
 * sends analytics events and lets judgeLogin pick the next screen after a delay.
 */
package com.brirenix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.analytics.UserGroupTag;
import com.brirenix.bean.ServerConfig;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.db.DetectTable;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.mess.MediaData;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {

	private Handler handler = new Handler();
	private RequestUtil requestUtil = new RequestUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_welcome);
		setViews();
		initMediaData();
		// BabyMainActivity.isOn is read as a flag that the main screen is already running, so the
		// login and storage checks are skipped.
		if (BabyMainActivity.isOn) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActiAndFinish(BabyMainActivity.class);
				}
			}, 200);
		} else {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (!sdCardExist) {
				Dialog dialog = DialogUtil.getStringDialog(
						WelcomeActivity.this, "温馨提示", "未检测到SD卡", "确定", null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}, null);
				dialog.show();
			} else {

				PushAgent mPushAgent = PushAgent
						.getInstance(WelcomeActivity.this);
				mPushAgent.enable(new IUmengRegisterCallback() {

					@Override
					public void onRegistered(String deviceId) {
						int uid = SharedPrefer.getInt(
								"uid", 0);
						String token = SharedPrefer.getString(
								"token", "");
						// Login here needs only a nonzero uid and a non-empty token; the device id
						// is reported only for users who are not logged in.
						boolean isLogin = uid != 0 && !StringUtil.isEmpty(token);
						if (!isLogin && !StringUtil.isEmpty(deviceId)) {
							new Thread() {
								@Override
								public void run() {
									requestUtil.reportToken(deviceId);
								}
							}.start();
						}
					}
				});

				// The argument works out to 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour.
				ServerConfig.refreshConfig(1 * 60 * 60 * 1000l);
				judgeLogin();

				UserGroupTag.sendUserTagT0T1_T1();

				if (T0Event.isT0_2()) {
					UmengEvent.sendCountData("t0_openApp");
				}
			}
		}
	}

	@Override
	protected void getViews() {

	}

	@Override
	protected void setViews() {
		((ImageView) findViewById(R.id.iv_1))
				.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this,
						R.drawable.welcome_1));
		((ImageView) findViewById(R.id.iv_2))
				.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this,
						R.drawable.welcome_2));
		((ImageView) findViewById(R.id.iv_3))
				.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this,
						R.drawable.welcome_3));
	}

	/**
	 * Media data is always initialised; the detect table is filled from the SD card only when it
	 * holds no rows. Any exception from the table steps is swallowed.
	 */
	private void initMediaData() {
		new Thread() {
			@Override
			public void run() {
				MediaData.initLocalData(MyApplication.getInstance()
						.getApplicationContext());
				try {
					int count = DetectTable.getCount();
					if (count <= 0) {
						ArrayList<PhotoInfo> drList = DetectTable
								.getAllFromSDcard();
						if (drList != null && drList.size() > 0) {
							DetectTable.insertPhotoInfo(drList);
						}
					}
				} catch (Exception e) {

				}
			}
		}.start();
	}

	/**
	 * Runs on a worker thread because isFirstOpen and the preference reads may be slow, then posts
	 * the navigation to the Handler so the activity switch happens on the main thread 800 ms
	 * later.
	 */
	private void judgeLogin() {
		new Thread() {
			@Override
			public void run() {
				SharedPrefer.setLong("last_update_analytics_timemillis", System.currentTimeMillis());
				boolean firstOpen = isFirstOpen();
				int uid = SharedPrefer
						.getInt("uid", 0);
				String token = SharedPrefer.getString(
						"token", "");
				int babyId = MyApplication.getBabyId();
				// Unlike the push callback, this login check also needs a chosen baby id greater
				// than 0.
				boolean isLogin = uid != 0 && !StringUtil.isEmpty(token)
						&& babyId > 0;
				// 1: 新版本首次打开，未登录，到引导页
				// 2: 新版本首次打开，已登录，播放引导页
				// 3: 非首次打开，未登录，到登录页
				// 4: 非首次打开，已登录，直接到主页
				int type = isLogin ? (firstOpen ? 2 : 4) : (firstOpen ? 1 : 3);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MobclickAgent.updateOnlineConfig(WelcomeActivity.this);
						switch (type) {
						case 1:
							startActiAndFinish(SplashActivity.class);
							break;
						case 2:
							Intent intent = new Intent(WelcomeActivity.this,
									SplashActivity.class);
							intent.putExtra("login", true);
							startActivity(intent);
							finish();
							break;
						case 3:
							startActiAndFinish(NewLoginActivity.class);
							break;
						case 4:
							startActiAndFinish(BabyMainActivity.class);
							break;
						}
					}
				}, 800);
			}
		}.start();
	}

	/**
	 * Compares the installed versionCode with the one last stored and treats a higher code as a
	 * first open. A fresh install reads the default 0, so any positive versionCode counts as first
	 * open. If the package lookup fails, the method returns false.
	 */
	private boolean isFirstOpen() {
		boolean isFirst = false;
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			int verCode = packInfo.versionCode;
			int historyVersionCode = SettingShareedPrefer.getInt(
					"com.ralmeza.brirenix.appinfo.last_version_code", 0);
			// The current code is stored before the result is returned, so a second call in the
			// same version returns false.
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.appinfo.last_version_code",
					verCode);
			if (verCode > historyVersionCode) {
				isFirst = true;
			}
		} catch (Exception ex) {

		}
		return isFirst;
	}

}
