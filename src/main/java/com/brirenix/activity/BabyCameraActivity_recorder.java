package com.brirenix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.jni.PhotoDetect;
import com.solderio.service.DetectService;
import com.solderio.service.UploadService;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.PageState;
import com.brirenix.bean.ServerConfig;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.camera.CameraInterface;
import com.brirenix.camera.FrameCaptureListener;
import com.brirenix.camera.FramedGLSurfaceView;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.GlobalSettings;
import com.brirenix.common.MpegFileMerge;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.ProgressDialog;
import com.brirenix.lbs.GeoUtil;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.log.LogUtil;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.module.CoolImageHandlerUtil;
import com.brirenix.media.cool.view.CoolControllerView;
import com.brirenix.media2.log.MLogger;
import com.brirenix.popupwind.GuidePopupWindow;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for clicks, long clicks, surface lifecycle, picture data, accelerometer
 * readings and pendant menu events, so one instance routes every user action and camera callback
 * into the shared recording state below.
 */
public class BabyCameraActivity_recorder extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, SurfaceHolder.Callback, Camera.PictureCallback,
		SensorEventListener, CoolControllerView.CoolPendantCallback {
	RelativeLayout noPreviewTooltipsRL;
	private RelativeLayout containerRL;
	private ImageView mSaveIv;
	private ImageView mSwitchIv;
	private ImageView mCaptureBtn;
	private ImageView mCancelIv;
	private ImageView mPreviewView;
	private RelativeLayout longVideoSwitchRL;
	private ImageView shortVideoBtnIV;
	private ImageView longVideoBtnIV;
	private TextView shortVideoTV;
	private TextView longVideoTV;
	private TextView mBottomTipsTV;
	private TextView mPressCaptureTV;
	private FramedGLSurfaceView mCamPreview;
	private ProgressBar mRecordProg;
	private ImageView mTenSecondIV;
	private ImageView mSingleSecondIV;
	private TextView mHdBannerTV;
	private GestureDetector gestureDetector;

	/**
	 * mbRecording is true only while a segment is being recorded; mRecordingMode stays true from
	 * the first segment until the video is finished or discarded, so together they tell idle,
	 * recording and paused-between-segments apart.
	 */
	private boolean mbRecording;
	private boolean mRecordingMode = false;
	/**
	 * Non-null only while a segment's tick timer runs; every read-and-clear happens under
	 * mTimerSyncObject, so the timer thread, suspendRecording and surfaceDestroyed stop a given
	 * segment at most once.
	 */
	private Timer mRecordTm;
	/**
	 * Milliseconds recorded for the current video, advanced by 100 per tick; only beginRecording
	 * resets it, so it keeps counting across paused segments against mMaxRecordDura, which is in
	 * seconds.
	 */
	private int mRecordMs;
	private int mMaxRecordDura;

	/**
	 * Merge target for all segments, chosen when the first segment starts and reused by
	 * finishRecording for the upload, the thumbnail and the media scan.
	 */
	private String mOutputVideoPath;
	private ProgressDialog mProcDialog;
	/**
	 * Temp segment paths in recording order; each stop path appends one, and mergeVideos and
	 * deleteTempFiles consume and clear it.
	 */
	private ArrayList<String> videoList;
	/**
	 * Photos wait here until nine accumulate or the screen is destroyed; videos have their own
	 * list and are sent one at a time.
	 */
	private ArrayList<PhotoInfo> photoUploadList;
	private ArrayList<PhotoInfo> videoUploadList;
	private SoundPool mSoundPl;

	private SensorManager sm;
	/**
	 * Latest accelerometer x and y, read by getDeviceRotation to orient both recordings and
	 * photos.
	 */
	private float mAx = 0, mAy = 0;
	boolean firstResume = true;

	private Object mTimerSyncObject = new Object();

	/**
	 * Set by onLongClick so that the click delivered when the same press ends on the preview can
	 * suspend the segment.
	 */
	private boolean mbSurfaceLongClick = false;
	private SurfaceHolder mSurfaceHolder;
	private final String Ask_Audio_Perm = "com.ralmeza.brirenix.guide.ask_audio_permission";
	private final String SHOW_NO_PREVIEW_TOOLTIP = "show_no_preview_tooltip";
	private Handler handler;
	private CoolControllerView mCoolCtrlView;
	private boolean isHDMode = false;
	/**
	 * Edge length in pixels of the rounded preview thumbnail and of the mode switch icon.
	 */
	private final int Preview_Bitmap_Size = 120;
	private boolean longVideoMode = false;
	/**
	 * Both durations are in seconds; the short one is replaced by the server-configured length in
	 * onCreate.
	 */
	private int mShortVideoDuration = 15;
	private int mLongVideoDuration = 60;
	/**
	 * True once a photo or video thumbnail has been shown; decides whether the preview or the
	 * cancel button stays visible after a failed save or a discarded video.
	 */
	private boolean mHasCaptured = false;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private int mNavigationBarHeight = 0;

	/**
	 * Gates the finish button and switchCameraMode, which act only from idle; the background stop,
	 * save and switch paths set it back to idle when they are done.
	 */
	CaptureStatus mCaptureStatus = CaptureStatus.idle;

	/**
	 * Picking a pendant brings back the long-video switch that onPendantMenuShow hides while the
	 * pendant menu is open.
	 */
	@Override
	public void onSelectCoolPendant(PendantItem pendant) {
		longVideoSwitchRL.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPendantMenuShow() {
		longVideoSwitchRL.setVisibility(View.GONE);
	}

	/**
	 * The flag lets only one face detection run at a time and is volatile because the detection
	 * thread clears it; the timestamp records the last frame seen while a pendant was selected,
	 * for checkPreviewCallback.
	 */
	volatile boolean isInDetectingFace = false;
	long mLastFrameCallbackMillis = 0;

	/**
	 * Receives NV21 preview frames from CameraInterface; with no pendant selected it returns
	 * before touching any state, and frames that arrive while a detection is running are dropped
	 * rather than queued.
	 */
	FrameCaptureListener mFrameDetectListener = new FrameCaptureListener() {

		@Override
		public void onFrameNV21(final byte[] nv21Data, final int w, final int h, final int rotateDegree, final boolean isFront) {
			if (mCoolCtrlView != null && mCoolCtrlView.getCurrentPendant() == null) {
				return;
			}
			mLastFrameCallbackMillis = System.currentTimeMillis();
			if (isInDetectingFace) {
				return;
			}
			isInDetectingFace = true;

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Rect rect = new Rect();
						// The mirroring argument is -1 for the front camera and 0 for the back; a
						// positive result means a face was found and rect was filled in.
						int s = PhotoDetect.getInstance().detectFace4(nv21Data, w, h, rotateDegree, isFront ? -1 : 0, rect);
						if (s > 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Rect bounds = new Rect();
									// The overlay bounds take the frame's height as width and its
									// width as height, e.g. a 640x480 frame gives 480x640 bounds.
									bounds.set(0, 0, h, w);
									mCoolCtrlView.setFaceRect(bounds, rect);
								}
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Passing nulls clears the pendant's face position when no
									// face is found.
									mCoolCtrlView.setFaceRect(null, null);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Sleeping 150 ms before clearing the flag limits detection to one run per
					// detection time plus 150 ms, however fast frames arrive.
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isInDetectingFace = false;
				}
			}).start();
		}
	};

	/**
	 * Marks a preview stall when more than 500 ms have passed since the last frame while a pendant
	 * is selected, e.g. a last frame at 10,000 ms and a check at 10,600 ms gives 600 > 500; the
	 * flag is consumed once by the tooltip in suspendRecording or finishRecording.
	 */
	public void checkPreviewCallback() {
		if (System.currentTimeMillis() - mLastFrameCallbackMillis > 500 && mCoolCtrlView.getCurrentPendant() != null) {
			mNoPreviewCallback = true;
		}
	}

	/**
	 * Only x and y are kept, since getDeviceRotation tells the four orientations apart from those
	 * two axes alone.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
			float[] values = event.values;
			mAx = values[0];
			mAy = values[1];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * On devices without a hardware menu key the height is replaced with the full display height
	 * via reflection, getRawHeight on API 14 to 16 and getRealSize from API 17, and the difference
	 * from the usable height becomes the navigation bar height, e.g. 1920 - 1794 = 126; if
	 * reflection throws, the usable metrics stay. The final size is pushed to CameraInterface.
	 */
	public void getScreenResolution() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		mScreenHeight = metrics.heightPixels;
		mScreenWidth = metrics.widthPixels;
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			// includes window decorations (statusbar bar/menu bar)
			if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
				try {
					mScreenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
					mNavigationBarHeight = mScreenHeight - metrics.heightPixels;
				} catch (Exception ignored) {
				}
			// includes window decorations (statusbar bar/menu bar)
			if (Build.VERSION.SDK_INT >= 17)
				try {
					Point realSize = new Point();
					Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
					mNavigationBarHeight = realSize.y - metrics.heightPixels;
					mScreenHeight = realSize.y;
				} catch (Exception ignored) {

				}
		}
		CameraInterface.getInstance().setScreenSize(mScreenWidth, mScreenHeight);
	}

	/**
	 * Screen size and the frame listener go to CameraInterface before the layout is inflated, and
	 * background detection is stopped for the life of this screen (onDestroy restarts it); then
	 * views, shutter sound, sensor, one-time probes, guides and the display rotation are set up.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		long beforeTime = System.currentTimeMillis();

		getScreenResolution();
		CameraInterface.getInstance().setmFrameCaptureListener(mFrameDetectListener);
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_baby_camera);
		stopDetect();

		gestureDetector = new GestureDetector(this, onGestureListener);
		getViews();
		setViews();
		mPreviewView.setAlpha(0.5f);
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			View bot = findViewById(R.id.camera_bottom_rl);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bot.getLayoutParams();
			// Translucent navigation lets the layout run under the navigation bar, so the bottom
			// controls are lifted by that bar's height.
			params.bottomMargin = params.bottomMargin + mNavigationBarHeight;
			bot.setLayoutParams(params);
		}

		// A one-stream pool holding only the shutter sound, which onClick plays by sample id 1.
		mSoundPl = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		mSoundPl.load(this, R.raw.camera_click, 1);

		videoList = new ArrayList<String>();
		photoUploadList = new ArrayList<PhotoInfo>();
		videoUploadList = new ArrayList<PhotoInfo>();
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		firstResume = true;

		// Runs once per install: a background thread opens the microphone at 44.1 kHz mono 16-bit,
		// starts and stops it at once, and releases it in finally even when construction or start
		// throws. The preference is set right away, not after the thread ends, so a failed probe
		// is not repeated.
		if (!SharedPrefer.getBoolean(Ask_Audio_Perm, false)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					AudioRecord audio_recorder = null;
					try {
						audio_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
								8192);
						audio_recorder.startRecording();
						audio_recorder.stop();
					} catch (Exception e1) {
						e1.printStackTrace();
					} finally {
						if (audio_recorder != null) {
							audio_recorder.release();
						}
					}
				}
			}).start();
			SharedPrefer.setBoolean(Ask_Audio_Perm, true);
		}
		SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.is_use_camera", true);

		// The screen starts in short mode, so the limit is the server length and the long label is
		// dimmed.
		mShortVideoDuration = ServerConfig.getVideo_length_sec();
		mMaxRecordDura = mShortVideoDuration;
		shortVideoTV.setText(mShortVideoDuration + "s");
		longVideoTV.setText(mLongVideoDuration + "s");
		longVideoTV.setAlpha(0.4f);

		// The opening count defaults to 1 and is stored incremented on every create: the second
		// opening shows guide 2 alone, the third shows guide 3, and onResume later reads the
		// already incremented value.
		int openCameraCount = SharedPrefer.getInt("com.brirenix.guide.open_camera_count", 1);
		if (openCameraCount == 2) {
			showGuide2(false);
		} else if (openCameraCount == 3) {
			showGuide3();
		}
		SharedPrefer.setInt("com.brirenix.guide.open_camera_count", openCameraCount + 1);
		MyApplication.lbsStart();
		mPressCaptureTV.setVisibility(View.GONE);
		// The press-to-capture hint shows for 5 seconds only after guide 2 has been seen through
		// showGuide and only after the third opening.
		boolean missShow = SharedPrefer.getBoolean("com.brirenix.guide.take_photo_2", true);
		if(!missShow && openCameraCount > 3){
			mPressCaptureTV.setVisibility(View.VISIBLE);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPressCaptureTV.setVisibility(View.GONE);
				}
			}, 5 * 1000);
		}
		// The display rotation is converted to degrees for CameraInterface; an unknown value
		// leaves 0.
		int surfaceOrientation = getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;
		switch (surfaceOrientation) {
		case Surface.ROTATION_90:
			degree = 90;
			break;
		case Surface.ROTATION_180:
			degree = 180;
			break;
		case Surface.ROTATION_270:
			degree = 270;
			break;
		case Surface.ROTATION_0:
			degree = 0;
			break;
		default:
			break;
		}
		CameraInterface.getInstance().setScreenRotationDegree(degree);
		overridePendingTransition(R.anim.anim_in_right_to_left, R.anim.anim_null);
	}

	/**
	 * Both commands go to the same service through the method extra; this screen sends end on
	 * create and begin on destroy.
	 */
	private void stopDetect() {
		Intent intent = new Intent(this, DetectService.class);
		MLogger.log("BBCCamera", "before send cmd END_DETECT, .systemTimeMs=" + System.currentTimeMillis());
		startService(intent.putExtra("com.brirenix.detect.method", "com.brirenix.detect.end"));
	}

	private void startDetect() {
		Intent intent = new Intent(this, DetectService.class);
		startService(intent.putExtra("com.brirenix.detect.method", "com.brirenix.detect.begin"));
	}

	private void SwitchCamera() {
		CameraInterface.getInstance().switchCamera(mCamPreview.getmSurface(), isHDMode);
	}

	/**
	 * Ignored while a video is in progress. A mostly horizontal fling switches camera and records
	 * that the swipe guide is done; a vertical one moves through effects, downward to the next and
	 * upward to the previous, e.g. dx 40 and dy -200 selects the previous effect. Returning false
	 * leaves the event unconsumed.
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mRecordingMode) {
			} else if (e1 != null && e2 != null) {
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (Math.abs(dx) > Math.abs(dy)) {
					SharedPrefer.setBoolean("com.brirenix.guide.swing_switch_camera", true);
					SwitchCamera();
				} else {
					if (dy > 0) {
						mCoolCtrlView.nextCool();
					} else {
						mCoolCtrlView.previousCool();
					}
				}
			}
			return false;
		}
	};

	/**
	 * Because onCreate has already stored the incremented count, the value here is below 3 only on
	 * the first opening (stored as 2); then a guide popup appears after 1 second if the page is
	 * still on screen, and dismissing it continues with showGuide. Later resumes re-register the
	 * accelerometer that onPause removed, while the first resume skips it because onCreate
	 * registered it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int openCameraCount = SharedPrefer.getInt("com.brirenix.guide.open_camera_count", 1);
		if (openCameraCount < 3) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pageState == PageState.onScreen) {
						GuidePopupWindow pop = new GuidePopupWindow(BabyCameraActivity_recorder.this, 1);
						pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								showGuide();
							}
						});
						pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					}
				}
			}, 1000);
		} else {
			showGuide();
		}
		if (!firstResume) {
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			firstResume = false;
		}
		if (!isHDMode) {
			mCoolCtrlView.playMusic();
		}
	}

	/**
	 * Clearing firstResume makes the next onResume register the accelerometer again.
	 */
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.anim_null, R.anim.anim_out_left_to_right);
		super.onPause();
		firstResume = false;
		sm.unregisterListener(this);
		mCoolCtrlView.pauseMusic();
	}

	/**
	 * Static caches shared by every instance; each icon is scaled to 160 pixels on first use and
	 * reused after that.
	 */
	private static Bitmap CaptureIcon;
	private static Bitmap PauseIcon;

	private static Bitmap getRecorderIcon(Context context) {
		if (CaptureIcon == null) {
			CaptureIcon = CommonBitmapUtil.getScaleBitmap(context, R.drawable.recorder_icon, 160);
		}
		return CaptureIcon;
	}

	private static Bitmap getSnapIcon(Context context) {
		if (PauseIcon == null) {
			PauseIcon = CommonBitmapUtil.getScaleBitmap(context, R.drawable.snap_icon, 160);
		}
		return PauseIcon;
	}

	/**
	 * Besides finding views, sets the initial idle visibility, registers this activity as the
	 * preview's surface callback, and applies the effect type and pendant passed in the animate
	 * and face intent extras.
	 */
	@Override
	protected void getViews() {
		mCaptureBtn = (ImageView) findViewById(R.id.imageButton1);
		mCamPreview = (FramedGLSurfaceView) findViewById(R.id.surfaceView1);
		mCoolCtrlView = (CoolControllerView) findViewById(R.id.coolCtrlView);
		mRecordProg = (ProgressBar) findViewById(R.id.progressBar1);
		mSaveIv = (ImageView) findViewById(R.id.finish_iv);
		mCancelIv = (ImageView) findViewById(R.id.cancel_iv);
		mTenSecondIV = (ImageView) findViewById(R.id.ten_second_iv);
		mSingleSecondIV = (ImageView) findViewById(R.id.single_second_iv);
		mPreviewView = (ImageView) findViewById(R.id.preview_iv);
		mSwitchIv = (ImageView) findViewById(R.id.switch_iv);
		containerRL = (RelativeLayout) findViewById(R.id.container_rl);
		View bottomBar = findViewById(R.id.camera_bottom_rl);
		// Alpha 25 of 255 keeps the bottom bar nearly transparent; switchCameraMode later sets 255
		// or 100.
		bottomBar.getBackground().setAlpha(25);

		mHdBannerTV = (TextView) findViewById(R.id.hd_banner_tv);
		mHdBannerTV.setText(MyApplication.getBabyName() + StringUtil.getDateRelative(MyApplication.getBirthMillis()));

		mBottomTipsTV = (TextView) findViewById(R.id.bottom_tips_tv);
		mBottomTipsTV.setVisibility(View.VISIBLE);
		setRandomHintText();

		mPressCaptureTV = (TextView) findViewById(R.id.press_capture_tv);

		mCaptureBtn.setImageBitmap(getSnapIcon(this));
		mSwitchIv.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this, R.drawable.hd_camera_small, Preview_Bitmap_Size));
		mSaveIv.setVisibility(View.INVISIBLE);
		mRecordProg.setVisibility(View.INVISIBLE);
		mTenSecondIV.setVisibility(View.INVISIBLE);
		mSingleSecondIV.setVisibility(View.INVISIBLE);
		mSurfaceHolder = mCamPreview.getHolder();
		mSurfaceHolder.addCallback(this);

		longVideoSwitchRL = (RelativeLayout) findViewById(R.id.long_video_rl);
		shortVideoBtnIV = (ImageView) findViewById(R.id.left_btn_iv);
		longVideoBtnIV = (ImageView) findViewById(R.id.right_btn_iv);
		shortVideoTV = (TextView) findViewById(R.id.short_video_tv);
		longVideoTV = (TextView) findViewById(R.id.long_video_tv);

		noPreviewTooltipsRL = (RelativeLayout) findViewById(R.id.no_preview_tooltips);
		
		String coolType = getIntent().getStringExtra("animate");
		String pendantType = getIntent().getStringExtra("face");
		Log.d("zxf", "camera animate:" + coolType + ", face:" + pendantType);
		mCoolCtrlView.setPendantType(pendantType);
		mCoolCtrlView.setCoolType(coolType);
	}

	@Override
	protected void setViews() {
		mCaptureBtn.setOnClickListener(this);
		mCaptureBtn.setOnLongClickListener(this);
		mSaveIv.setOnClickListener(this);
		mCancelIv.setOnClickListener(this);
		mSwitchIv.setOnClickListener(this);
		mPreviewView.setOnClickListener(this);

		// On finger lift during a recorded segment, the touch is consumed so the button's click,
		// which would take a photo, does not fire, and the segment is suspended; otherwise the
		// event goes on to the normal click and long-click handling.
		mCaptureBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mRecordingMode) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mbRecording) {
							suspendRecording();
							return true;
						}
					}
				}
				return false;
			}
		});

		// The preview passes touches to the gesture detector for flings, while its own click and
		// long-click listeners drive recording.
		mCamPreview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		mCamPreview.setOnClickListener(this);
		mCamPreview.setOnLongClickListener(this);
		longVideoSwitchRL.setOnClickListener(this);
		noPreviewTooltipsRL.setOnClickListener(this);
		mCoolCtrlView.setCoolPendantCallback(this);
	}

	/**
	 * While a video is in progress the user must confirm; confirming deletes the recorded segments
	 * before finishing, and cancelling does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (mRecordingMode) {
			DialogUtil.getWXStringDialog(this, "退出提示", "你当前的视频未保存，确定退出吗？", "取消", "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteTempFiles();
					finish();
				}
			}, false).show();
		} else {
			finish();
		}
	}

	/**
	 * Photos that never reached a batch of nine are sent here; videos are uploaded in
	 * finishRecording instead.
	 */
	@Override
	protected void onDestroy() {
		if (mRecordingMode) {
			mRecordingMode = false;
		}
		// 自动上传
		if (photoUploadList.size() > 0) {
			autoUpload(photoUploadList);
		}
		mSoundPl.release();
		MyApplication.lbsStop();
		startDetect();
		super.onDestroy();
	}

	/**
	 * Toggles between the short and long limits and restyles the two labels; hideControlMenu hides
	 * this switch while recording, so the new limit applies to the next video.
	 */
	private void switchLongVideoMode() {
		if (!longVideoMode) {
			longVideoMode = true;
			mMaxRecordDura = mLongVideoDuration;
			shortVideoBtnIV.setVisibility(View.INVISIBLE);
			longVideoBtnIV.setVisibility(View.VISIBLE);
			shortVideoTV.setAlpha(0.4f);
			longVideoTV.setAlpha(1f);
			shortVideoTV.setTextColor(Color.parseColor("#ffffff"));
			longVideoTV.setTextColor(Color.parseColor("#ff8d98"));
			shortVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			longVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			mBottomTipsTV.setVisibility(View.VISIBLE);
			mBottomTipsTV.setText(mLongVideoDuration + "秒长视频，完整记录宝宝故事");
		} else {
			longVideoMode = false;
			mMaxRecordDura = mShortVideoDuration;
			shortVideoBtnIV.setVisibility(View.VISIBLE);
			longVideoBtnIV.setVisibility(View.INVISIBLE);
			mBottomTipsTV.setVisibility(View.VISIBLE);
			setRandomHintText();
			shortVideoTV.setAlpha(1f);
			longVideoTV.setAlpha(0.4f);
			longVideoTV.setTextColor(Color.parseColor("#ffffff"));
			shortVideoTV.setTextColor(Color.parseColor("#ff8d98"));
			shortVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			longVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	/**
	 * Switches the controls to the recording layout on every call, but only the first segment of a
	 * video sets the progress maximum (e.g. 15 seconds gives 15000), zeroes mRecordMs, starts the
	 * recorder and timer and picks the output path.
	 */
	private void beginRecording() {
		if (mBottomTipsTV.getVisibility() == View.VISIBLE) {
			mBottomTipsTV.setVisibility(View.GONE);
		}
		mCaptureBtn.setImageBitmap(getRecorderIcon(this));
		mTenSecondIV.setVisibility(View.VISIBLE);
		mSingleSecondIV.setVisibility(View.VISIBLE);
		mTenSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.second_0));
		mSingleSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.second_0));
		mSaveIv.setVisibility(View.VISIBLE);
		mCancelIv.setVisibility(View.VISIBLE);
		mPreviewView.setVisibility(View.INVISIBLE);
		mSwitchIv.setVisibility(View.INVISIBLE);
		hideControlMenu();
		if (!mRecordingMode) {
			mRecordProg.setVisibility(View.VISIBLE);
			mRecordProg.setMax(mMaxRecordDura * 1000);
			mRecordProg.setProgress(0);
			mRecordMs = 0;
			startRecorderAndTimer();
			// 2 = video media type
			mOutputVideoPath = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_VIDEO).toString();
			mRecordingMode = true;
		}
		mbRecording = true;
	}

	/**
	 * Starts another segment without resetting mRecordMs, so progress and the limit continue from
	 * where the last segment stopped.
	 */
	private void continueRecording() {
		mbRecording = true;
		mCaptureBtn.setImageBitmap(getRecorderIcon(this));
		startRecorderAndTimer();
	}

	/**
	 * Reached from the finish button or from the timer at the limit. Status saveVideo blocks a
	 * second finish and a mode switch until the UI restore sets idle again. Merge, upload and
	 * analytics run on a background thread, and every UI change is posted back to the main thread.
	 */
	private void finishRecording() {
		mCaptureStatus = CaptureStatus.saveVideo;
		mSaveIv.setEnabled(false);
		mRecordingMode = false;
		mbRecording = false;

		if (pageState == PageState.onScreen) {
			mProcDialog = DialogUtil.getProgressDialog(this, "正在处理，请稍后...", false);
			mProcDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// merge videos
					mergeVideos();

					// 自动上传
					try {
						// Only an existing merged file is queued; a failed merge deletes the
						// output, so nothing is queued then.
						if (GlobalSettings.autoUpload && new File(mOutputVideoPath).exists()) {
							PhotoInfo pi = new PhotoInfo();
							pi.setPath_absolute(mOutputVideoPath);
							pi.isVideo = true;
							pi.setSelfShot(true);
							pi.coolType = mCoolCtrlView.getCoolType();
							pi.coolPendant = mCoolCtrlView.getCurrentPendant();
							pi.hasMusicEffect = mCoolCtrlView.hasMusicEffect();
							pi.isFrontCamera = CameraInterface.getInstance().getMiCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT;
							LocationInfo location = MyApplication.getLocation();
							if (location != null) {
								pi.location = location.address;
								pi.latitude = location.latitude;
								pi.longitude = location.lontitude;
							}
							videoUploadList.add(pi);
							autoUpload(videoUploadList);
						}

						// update ui
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// HD mode has its own capture icon, so the restored icon depends
								// on the mode.
								if (!isHDMode) {
									mCaptureBtn.setImageBitmap(getSnapIcon(BabyCameraActivity_recorder.this));
								} else {
									mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(BabyCameraActivity_recorder.this, R.drawable.snap_icon_hd, 160));
								}
								mCaptureBtn.setEnabled(true);
								mSaveIv.setEnabled(true);
								mRecordProg.setVisibility(View.INVISIBLE);
								mSaveIv.setVisibility(View.INVISIBLE);
								mCancelIv.setVisibility(View.INVISIBLE);
								mSwitchIv.setVisibility(View.VISIBLE);
								mTenSecondIV.setVisibility(View.INVISIBLE);
								mSingleSecondIV.setVisibility(View.INVISIBLE);
								showControlMenu();
								if (longVideoMode) {
									mBottomTipsTV.setVisibility(View.VISIBLE);
									mBottomTipsTV.setText(mLongVideoDuration + "秒长视频，完整记录宝宝故事");
								} else {
									mBottomTipsTV.setVisibility(View.VISIBLE);
									setRandomHintText();
								}
								// If the thumbnail cannot be built, the save is reported as
								// failed; the preview stays visible when an earlier capture
								// exists, otherwise the cancel button is shown instead.
								try {
									mPreviewView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(getVideoThumbnail(mOutputVideoPath, Preview_Bitmap_Size, Preview_Bitmap_Size)));
									mPreviewView.setVisibility(View.VISIBLE);
									mHasCaptured = true;
								} catch (Exception e1) {
									if (mHasCaptured) {
										mPreviewView.setVisibility(View.VISIBLE);
										mCancelIv.setVisibility(View.INVISIBLE);
									} else {
										mCancelIv.setVisibility(View.VISIBLE);
										mPreviewView.setVisibility(View.INVISIBLE);
									}
									toastString("视频保存失败");
								}
								mCaptureStatus = CaptureStatus.idle;
								// 告诉系统
								if (new File(mOutputVideoPath).exists()) {
									// Notifies the media scanner so the new video becomes visible
									// to other apps.
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mOutputVideoPath)));
								}
								// The first-capture guide flag is set once; if the stall tooltip
								// is about to show, delayShowFirstCapture records that, and
								// tapping the tooltip clears it.
								boolean showFirstCapture = SharedPrefer.getBoolean("com.brirenix.guide.first_capture_guide", false);
								if (!showFirstCapture) {
									if (mNoPreviewCallback && !SharedPrefer.getBoolean(SHOW_NO_PREVIEW_TOOLTIP, false)) {
										delayShowFirstCapture = true;
									} 
									SharedPrefer.setBoolean("com.brirenix.guide.first_capture_guide", true);
								}
								// The stall tooltip is shown at most once per install, and
								// mNoPreviewCallback is cleared once it has been shown.
								if (mNoPreviewCallback && !SharedPrefer.getBoolean(SHOW_NO_PREVIEW_TOOLTIP, false)) {
									noPreviewTooltipsRL.setVisibility(View.VISIBLE);
									mNoPreviewCallback = false;
									SharedPrefer.setBoolean(SHOW_NO_PREVIEW_TOOLTIP, true);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.log("camera", e.getMessage());
					}
					// Posted after the UI restore, so the progress dialog closes after the
					// controls are back; on the first opening a second guide popup follows.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProcDialog.dismiss();
							int openCameraCount = SharedPrefer.getInt("com.brirenix.guide.open_camera_count", 1);
							if (openCameraCount < 3) {
								GuidePopupWindow pop = new GuidePopupWindow(BabyCameraActivity_recorder.this, 2);
								pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
							}
						}
					});
					// umeng data
					UmengEvent.sendCountData("capture_video_count");
					String coolType = mCoolCtrlView.getCoolType();
					if(StringUtil.isEmpty(coolType)) {
						coolType="无";
					}
					UmengEvent.sendCountData("capture_video_count_with_animate_type", coolType);
					PendantItem pendant = mCoolCtrlView.getCurrentPendant();
					UmengEvent.sendCountData("capture_video_count_with_face_type", pendant == null ? "无" : pendant.id);
					if (T0Event.isT0()) {
						UmengEvent.sendCountData("t0_captureVideo");
					}
				}
			}).start();
			// The capture button is re-enabled at once, while the merge is still running in the
			// background.
			mCaptureBtn.setEnabled(true);
		}
	}

	/**
	 * Stops the current segment; the button stays disabled and status stays suspendCapture until
	 * the background stop completes.
	 */
	private void suspendRecording() {
		LogUtil.log("camera", "suspendRecording");
		mCoolCtrlView.playMusic();
		mCaptureStatus = CaptureStatus.suspendCapture;
		mCaptureBtn.setEnabled(false);
		mbRecording = false;

		synchronized (mTimerSyncObject) {
			// A null timer means the limit check or surfaceDestroyed has already stopped this
			// segment. The button is re-enabled, the status returns to idle, and nothing more is done.
			if (mRecordTm == null) {
				mCaptureBtn.setEnabled(true);
				mCaptureStatus = CaptureStatus.idle;
				return;
			} else {
				mRecordTm.cancel();
				mRecordTm = null;
			}
		}

		// Only a suspend that actually stopped a segment checks for a stalled preview and may show
		// the one-time tooltip.
		checkPreviewCallback();
		if (mNoPreviewCallback && !SharedPrefer.getBoolean(SHOW_NO_PREVIEW_TOOLTIP, false)) {
			noPreviewTooltipsRL.setVisibility(View.VISIBLE);
			mNoPreviewCallback = false;
			SharedPrefer.setBoolean(SHOW_NO_PREVIEW_TOOLTIP, true);
		}
		// stop
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The recorder is stopped off the UI thread. A stop that throws deletes the
				// partial temp file instead of keeping it as a segment; the return inside catch
				// still runs finally, which releases the recorder, restores the capture icon and
				// enabled state, and sets status back to idle.
				try {
					CameraInterface.getInstance().stopRecorder();
					videoList.add(CameraInterface.getInstance().getTmpVideoPath());
				} catch (Exception e) {
					if (!StringUtil.isEmpty(CameraInterface.getInstance().getTmpVideoPath())) {
						new File(CameraInterface.getInstance().getTmpVideoPath()).delete();
					}
					return;
				} finally {
					CameraInterface.getInstance().releaseMediaRecorder();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isHDMode) {
								mCaptureBtn.setImageBitmap(getSnapIcon(BabyCameraActivity_recorder.this));
							} else {
								mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(BabyCameraActivity_recorder.this, R.drawable.snap_icon_hd, 160));
							}
							mCaptureBtn.setEnabled(true);
						}
					});
					mCaptureStatus = CaptureStatus.idle;
				}
			}
		}).start();
	}

	/**
	 * Prepares the shared recorder with the accelerometer rotation and starts it; only a
	 * successful prepare creates the timer. The timer fires every 100 ms starting at once, so
	 * mRecordMs is already 100 after the first tick.
	 */
	private void startRecorderAndTimer() {
		try {
			mCoolCtrlView.pauseMusic();
			if (CameraInterface.getInstance().prepareVideoRecorder(getDeviceRotation())) {
				LogUtil.log("camera", "recorder prepare success");
				CameraInterface.getInstance().startRecorder();
				LogUtil.log("camera", "recorder start success");
				mRecordTm = new Timer();
				mRecordTm.schedule(new TimerTask() {
					@Override
					public void run() {
						// mRecordMs is advanced on the timer thread, and the posted UI update
						// reads it later on the main thread.
						mRecordMs += 100;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mRecordProg.setProgress(mRecordMs);
								// On each whole second the two digit images are chosen by
								// offsetting from second_0, e.g. 23000 ms gives 23 seconds, tens
								// digit 2 and units digit 3; this needs the digit drawables to
								// have consecutive resource ids.
								if (mRecordMs % 1000 == 0) {
									int seconds = mRecordMs / 1000;
									mTenSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(BabyCameraActivity_recorder.this, seconds / 10 + R.drawable.second_0));
									mSingleSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(BabyCameraActivity_recorder.this, seconds % 10 + R.drawable.second_0));
								}
							}
						});

						// stop timer when reach the limit
						if (mMaxRecordDura * 1000 - mRecordMs <= 0) {
							// With a 15-second limit the check first passes at mRecordMs 15000.
							// Re-checking for null under the lock covers a suspend or surface
							// destruction that already stopped this segment, in which case the
							// tick returns without releasing or finishing.
							synchronized (mTimerSyncObject) {
								if (mRecordTm == null) {
									return;
								}
								checkPreviewCallback();
								mRecordTm.cancel();
								mRecordTm = null;
								// release recorder
								try {
									CameraInterface.getInstance().stopRecorder();
									videoList.add(CameraInterface.getInstance().getTmpVideoPath());
								} catch (Exception e) {
									if (!StringUtil.isEmpty(CameraInterface.getInstance().getTmpVideoPath())) {
										new File(CameraInterface.getInstance().getTmpVideoPath()).delete();
									}
								}
							}
							// The recorder is released outside the lock, then the whole video is
							// finished on the UI thread just as if the finish button had been
							// pressed.
							CameraInterface.getInstance().releaseMediaRecorder();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finishRecording();
								}
							});
						}
					}
				}, 0, 100);
			}
		} catch (Exception e) {
			// A failure is logged and sent to the crash reporter, the recorder release is
			// attempted with its own errors ignored, and when no timer exists the temp file is
			// deleted since no segment was kept.
			LogUtil.log("camera", e.getMessage());
			CrashReport.postCatchedException(e);
			try {
				CameraInterface.getInstance().releaseMediaRecorder();
			} catch (Exception e1) {

			}
			if (mRecordTm == null) {
				try {
					new File(CameraInterface.getInstance().getTmpVideoPath()).delete();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * With no segments, the output file is left untouched. An IOException from the merge is
	 * logged and the partial output is deleted. The temp segments are deleted in every case.
	 */
	private void mergeVideos() {
		try {
			if (videoList.size() <= 0) {
				return;
			}
			// Segments are appended in recording order into the output path.
			String[] strList = new String[videoList.size()];
			videoList.toArray(strList);
			MpegFileMerge.appendVideo(strList, mOutputVideoPath);
		} catch (IOException e) {
			LogUtil.log("camera", e.getMessage());
			new File(mOutputVideoPath).delete();
		}
		deleteTempFiles();
	}

	/**
	 * A click on the preview after a long press suspends the segment; the capture button takes a
	 * photo; finish acts only from idle; the preview thumbnail and cancel both go through
	 * QuitCaptureVideo.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.surfaceView1:
			if (mbSurfaceLongClick) {
				if (mbRecording) {
					suspendRecording();
				}
				mbSurfaceLongClick = false;
				break;
			}
			break;
		case R.id.long_video_rl:
			switchLongVideoMode();
			break;
		case R.id.no_preview_tooltips:
			noPreviewTooltipsRL.setVisibility(View.GONE);
			if(delayShowFirstCapture) {
				delayShowFirstCapture = false;
			}
			break;
		case R.id.cancel_iv:
			QuitCaptureVideo();
			break;
		case R.id.imageButton1:
			// The button stays disabled until onPictureTaken re-enables it in finally, or until
			// the take-picture call throws. The shutter volume is the system stream's current over
			// maximum volume, e.g. 5 of 7 gives about 0.71 on both channels.
			mCaptureBtn.setEnabled(false);
			try {
				CameraInterface.getInstance().doTakePicture(this);
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float currVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
				float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				float volume = currVolume / maxVolume;
				mSoundPl.play(1, volume, volume, 1, 0, 1.0f);
			} catch (Exception e) {
				mCaptureBtn.setEnabled(true);
			}
			// umeng data
			UmengEvent.sendCountData("take_photo_count");
			if (isHDMode) {
				UmengEvent.sendCountData("take_hd_photo_count");
			}
			if (T0Event.isT0()) {
				UmengEvent.sendCountData("t0_takePhoto");
			}
			break;
		case R.id.finish_iv:
			if (mCaptureStatus == CaptureStatus.idle) {
				LogUtil.log("camera", "press finish");
				finishRecording();
			}
			break;
		case R.id.preview_iv:
			QuitCaptureVideo();
			break;
		case R.id.switch_iv:
			switchCameraMode();
			break;
		}
	}

	/**
	 * mNoPreviewCallback is set by checkPreviewCallback and cleared when the stall tooltip is
	 * shown; delayShowFirstCapture is set when that tooltip takes the place of the first-capture
	 * guide and cleared when the tooltip is tapped.
	 */
	boolean delayShowFirstCapture = false;
	boolean mNoPreviewCallback = false;

	/**
	 * A long press on the preview or the capture button starts the first segment, or the next one
	 * while paused; HD mode ignores it. Returning false leaves the press unconsumed, so the click
	 * delivered when the finger lifts still reaches onClick, which is where the preview suspends
	 * the segment.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.surfaceView1:
		case R.id.imageButton1:
			if (!isHDMode) {
				LogUtil.log("camera", "long press");
				if (!mRecordingMode) {
					SharedPrefer.setBoolean("com.brirenix.guide.long_press_screen_capture", true);
					beginRecording();
				} else if (!mbRecording) {
					continueRecording();
				}
				mbSurfaceLongClick = true;
			}
			break;
		}
		return false;
	}

	/**
	 * Touches that no view consumes reach the same gesture detector as the preview's.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Opens the camera in the current mode once the preview surface exists; with no GL surface
	 * yet, nothing is opened.
	 */
	@SuppressLint("NewApi")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("zxf", "surfacecreated");

		if (mCamPreview.getmSurface() != null) {
			CameraInterface.getInstance().doOpenCamera(mCamPreview.getmSurface(), isHDMode);
		}
	}

	/**
	 * If a segment is running when the surface goes away, it is stopped and kept the same way as
	 * at the limit and the button is restored; mRecordingMode stays set, so the user can continue
	 * or finish later. The camera is released in every case.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("zxf", "surfaceDestroyed");
		synchronized (mTimerSyncObject) {
			if (mRecordTm != null) {
				mRecordTm.cancel();
				mRecordTm = null;
				try {
					CameraInterface.getInstance().stopRecorder();
					videoList.add(CameraInterface.getInstance().getTmpVideoPath());
				} catch (Exception e4) {
					if (!StringUtil.isEmpty(CameraInterface.getInstance().getTmpVideoPath())) {
						new File(CameraInterface.getInstance().getTmpVideoPath()).delete();
					}
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCaptureBtn.setImageBitmap(getSnapIcon(BabyCameraActivity_recorder.this));
							mCaptureBtn.setEnabled(true);
						}
					});
					mCaptureStatus = CaptureStatus.idle;
				}
			}
		}
		CameraInterface.getInstance().releaseCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.e("zxf", "surfacechanged");
	}

	private Bitmap getImageThumbnail(String imagePath, int width, int height) {
		return CommonBitmapUtil.getScaleBitmap(imagePath, width, height);
	}

	/**
	 * The rotation comes from the accelerometer; for the front camera 90 and 270 swap, e.g. a
	 * device reading of 90 saves the photo with 270, while 0 and 180 stay as they are.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		int degree = getDeviceRotation();
		int miCamera = CameraInterface.getInstance().getMiCamera();

		try {
			if (miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				switch (degree) {
				case 90:
					degree = 270;
					break;
				case 270:
					degree = 90;
					break;
				}
			}

			// HD photos are saved without an effect or pendant.
			String savePath = CoolImageHandlerUtil.saveCoolImage(data, degree, System.currentTimeMillis(), isHDMode?null:mCoolCtrlView.getCoolType(), isHDMode?null:mCoolCtrlView.getCurrentPendant(), isHDMode, CameraInterface.getInstance().getMiCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));

			// The steps below run only when saving produced a path; the media scan broadcast above
			// is sent either way.
			if (!StringUtil.isEmpty(savePath)) {
				// save location in exif
				ExifInterface exif = new ExifInterface(savePath);
				LocationInfo location = MyApplication.getLocation();
				if (location != null) {
					// Coordinates are written as degrees-minutes-seconds of the absolute value
					// with a hemisphere reference taken from the sign, e.g. latitude -33.9 writes
					// 33.9 in DMS with reference S.
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GeoUtil.decimalToDMS(Math.abs(location.latitude)));
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.latitude >= 0 ? "N" : "S");
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GeoUtil.decimalToDMS(Math.abs(location.lontitude)));
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.lontitude >= 0 ? "E" : "W");
				}
				// Only HD photos get an orientation tag mapped from the rotation;
				// getDeviceRotation returns only 0, 90, 180 or 270, so one case always matches.
				if (isHDMode) {
					int tagOrientation = ExifInterface.ORIENTATION_ROTATE_90;
					switch (degree) {
					case 0:
						tagOrientation = ExifInterface.ORIENTATION_NORMAL;
						break;
					case 90:
						tagOrientation = ExifInterface.ORIENTATION_ROTATE_90;
						break;
					case 180:
						tagOrientation = ExifInterface.ORIENTATION_ROTATE_180;
						break;
					case 270:
						tagOrientation = ExifInterface.ORIENTATION_ROTATE_270;
					}
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(tagOrientation));

				}
				exif.saveAttributes();

				// update preview bitmap
				Bitmap thumpBitmap = CommonBitmapUtil.getBitmap(savePath, Preview_Bitmap_Size);
				// The preview shows the rounded thumbnail only if decoding produced a usable
				// bitmap.
				if (CommonBitmapUtil.isUsable(thumpBitmap)) {
					thumpBitmap = BitmapUtil.getRoundedCornerBitmap(thumpBitmap);
					mPreviewView.setImageBitmap(thumpBitmap);
				}

				// 自动上传
				if (GlobalSettings.autoUpload) {
					PhotoInfo pi = new PhotoInfo();
					pi.setPath_absolute(savePath);
					pi.isVideo = false;
					pi.setSelfShot(true);
					if (!isHDMode) {
						pi.needCompress = false;
					}
					if (location != null) {
						pi.location = location.address;
						pi.latitude = location.latitude;
						pi.longitude = location.lontitude;
					}
					photoUploadList.add(pi);

					// Photos upload in batches: the ninth queued photo sends all nine and empties
					// the list.
					if (photoUploadList.size() >= 9) {
						autoUpload(photoUploadList);
					}
				}
			}
		} catch (IOException e) {
		} finally {
			// An IOException from saving or EXIF is ignored; this block restores the controls and
			// restarts the preview in every case, since the camera stops its preview after taking
			// a picture.
			mPreviewView.setVisibility(View.VISIBLE);
			mHasCaptured = true;
			mCancelIv.setVisibility(View.INVISIBLE);
			mCaptureBtn.setEnabled(true);
			CameraInterface.getInstance().doStartPreview(mCamPreview.getmSurface());
			boolean showFirstCapture = SharedPrefer.getBoolean("com.brirenix.guide.first_capture_guide", false);
			if (!showFirstCapture) {
				SharedPrefer.setBoolean("com.brirenix.guide.first_capture_guide", true);
			}
		}
	}

	/**
	 * Hands the list to the upload service as one multi-file request, then clears it so the same
	 * items are not queued again.
	 */
	private void autoUpload(ArrayList<PhotoInfo> uploadList) {
		Intent uploadIntent = new Intent(this, UploadService.class);
		uploadIntent.putExtra("upload_type", "upload_multi");
		uploadIntent.putExtra("upload_path_list", uploadList);
		startService(uploadIntent); // start upload service
		uploadList.clear(); // clear upload list
	}

	/**
	 * Builds a mini video thumbnail and center-crops it to the requested size, recycling the
	 * intermediate frame.
	 */
	private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
		return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND), width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Picks the orientation from whichever axis carries more gravity: x positive gives 0, x
	 * negative 180, y positive 90, otherwise 270, e.g. ax 0.2 and ay -9.7 gives 270. Equal
	 * magnitudes fall to the y branch.
	 */
	private int getDeviceRotation() {
		int degree = 0;

		if (Math.abs(mAx) > Math.abs(mAy)) {
			if (mAx > 0) {
				degree = 0;
			} else {
				degree = 180;
			}
		} else if (mAy > 0) {
			degree = 90;
		} else {
			degree = 270;
		}

		return degree;
	}

	/**
	 * Shows guide 2 followed by guide 3 only while the preference still holds its default true,
	 * flipping it first so the pair appears once.
	 */
	private void showGuide() {
		boolean missShow = SharedPrefer.getBoolean("com.brirenix.guide.take_photo_2", true);
		if(missShow) {
			SharedPrefer.setBoolean("com.brirenix.guide.take_photo_2", false);
			showGuide2(true);
		}
	}

	/**
	 * The guide image is decoded off the UI thread and added as a full-screen overlay only if
	 * decoding succeeded; tapping it removes it and then either chains to guide 3 or shows the
	 * press-to-capture hint for 5 seconds.
	 */
	private void showGuide2(final boolean bShowGuide3) {
		new Thread() {
			public void run() {
				final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(BabyCameraActivity_recorder.this, R.drawable.baby_take_photo_guide2);
				if (CommonBitmapUtil.isUsable(bitmap)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = new ImageView(BabyCameraActivity_recorder.this);
							iv.setImageBitmap(bitmap);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							containerRL.addView(iv, new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									containerRL.removeView(iv);
									if (bShowGuide3) {
										showGuide3();
									} else {
										mPressCaptureTV.setVisibility(View.VISIBLE);
										
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												mPressCaptureTV.setVisibility(View.GONE);
											}
										}, 5 * 1000);
									}
								}
							});
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Same overlay pattern as guide 2, but dismissal always ends with the 5-second hint.
	 */
	private void showGuide3() {
		new Thread() {
			public void run() {
				final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(BabyCameraActivity_recorder.this, R.drawable.baby_take_photo_guide3);
				if (CommonBitmapUtil.isUsable(bitmap)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = new ImageView(BabyCameraActivity_recorder.this);
							iv.setImageBitmap(bitmap);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							containerRL.addView(iv, new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									containerRL.removeView(iv);
									mPressCaptureTV.setVisibility(View.VISIBLE);
									
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mPressCaptureTV.setVisibility(View.GONE);
										}
									}, 5 * 1000);
								}
							});
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Centers its image over a dark backdrop of alpha 180 out of 255 instead of stretching it, and
	 * dismissal only removes the overlay.
	 */
	private void showGuide4() {
		new Thread() {
			public void run() {
				final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(BabyCameraActivity_recorder.this, R.drawable.baby_take_photo_guide4);
				if (CommonBitmapUtil.isUsable(bitmap)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = new ImageView(BabyCameraActivity_recorder.this);
							iv.setImageBitmap(bitmap);
							iv.setBackgroundColor(Color.argb(180, 0, 0, 0));
							iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							containerRL.addView(iv, new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									containerRL.removeView(iv);
								}
							});
						}
					});
				}
			}
		}.start();
	}

	/**
	 * If the main screen is not running, back opens it and finishes this one, consuming the key;
	 * otherwise default handling applies and leads to onBackPressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!BabyMainActivity.isOn) {
				startActiAndFinish(BabyMainActivity.class);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Outside recording mode it simply leaves the screen. During a video, confirming discards
	 * every segment and returns the controls to idle; the preview reappears, and the cancel button
	 * is hidden, only if something was captured before.
	 */
	private void QuitCaptureVideo() {
		if (mRecordingMode) {
			DialogUtil.getWXStringDialog(this, "放弃拍摄", "你当前的视频未保存，确定放弃吗？", "取消", "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRecordingMode = false;
					mbRecording = false;
					deleteTempFiles();
					if (!isHDMode) {
						mCaptureBtn.setImageBitmap(getSnapIcon(BabyCameraActivity_recorder.this));
					} else {
						mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(BabyCameraActivity_recorder.this, R.drawable.snap_icon_hd, 160));
					}
					mRecordProg.setVisibility(View.INVISIBLE);
					mSaveIv.setVisibility(View.INVISIBLE);
					mTenSecondIV.setVisibility(View.INVISIBLE);
					mSingleSecondIV.setVisibility(View.INVISIBLE);
					mPreviewView.setVisibility(View.VISIBLE);
					if (mHasCaptured) {
						mCancelIv.setVisibility(View.INVISIBLE);
					} else {
						mPreviewView.setVisibility(View.INVISIBLE);
					}
					mSwitchIv.setVisibility(View.VISIBLE);
					showControlMenu();
					if (longVideoMode) {
						mBottomTipsTV.setVisibility(View.VISIBLE);
						mBottomTipsTV.setText(mLongVideoDuration + "秒长视频，完整记录宝宝故事");
					} else {
						mBottomTipsTV.setVisibility(View.VISIBLE);
						setRandomHintText();
					}
				}
			}, false).show();
		} else {
			finish();
		}
	}

	/**
	 * Runs only from idle and disables both buttons while the camera reopens. HD mode hides
	 * effects, pauses music, shows the banner, makes the bottom bar opaque and sizes the preview
	 * to 3:4 portrait, e.g. 1080 wide gives 1440 high; normal mode restores full screen and alpha
	 * 100. The camera is released and reopened in the new mode on a background thread before the
	 * buttons come back and status returns to idle.
	 */
	private void switchCameraMode() {
		if (mCaptureStatus == CaptureStatus.idle) {
			mCaptureStatus = CaptureStatus.switchMode;
			mSwitchIv.setEnabled(false);
			mCaptureBtn.setEnabled(false);
			if (!isHDMode) {
				mSwitchIv.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this, R.drawable.snap_icon, Preview_Bitmap_Size));
				mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this, R.drawable.snap_icon_hd, 160));
				isHDMode = true;
				mCoolCtrlView.setVisibility(View.GONE);
				mCoolCtrlView.pauseMusic();
				findViewById(R.id.hd_banner_tv).setVisibility(View.VISIBLE);
				View bot = findViewById(R.id.camera_bottom_rl);
				bot.getBackground().setAlpha(255);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCamPreview.getLayoutParams();
				params.width = mScreenWidth;
				params.height = mScreenWidth * 4 / 3;
				mCamPreview.setLayoutParams(params);
				hideControlMenu();
				mBottomTipsTV.setVisibility(View.VISIBLE);
				mBottomTipsTV.setText("拍高清照片");
				mPressCaptureTV.setVisibility(View.GONE);
			} else {
				mSwitchIv.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this, R.drawable.hd_camera_small, Preview_Bitmap_Size));
				mCaptureBtn.setImageBitmap(getSnapIcon(this));
				isHDMode = false;
				mCoolCtrlView.setVisibility(View.VISIBLE);
				mCoolCtrlView.playMusic();
				findViewById(R.id.hd_banner_tv).setVisibility(View.GONE);
				View bot = findViewById(R.id.camera_bottom_rl);
				bot.getBackground().setAlpha(100);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCamPreview.getLayoutParams();
				params.width = mScreenWidth;
				params.height = mScreenHeight;
				mCamPreview.setLayoutParams(params);
				showControlMenu();
				if (longVideoMode) {
					mBottomTipsTV.setVisibility(View.VISIBLE);
					mBottomTipsTV.setText(mLongVideoDuration + "秒长视频，完整记录宝宝故事");
				} else {
					mBottomTipsTV.setVisibility(View.VISIBLE);
					setRandomHintText();
				}
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					CameraInterface.getInstance().releaseCamera();
					CameraInterface.getInstance().doOpenCamera(mCamPreview.getmSurface(), isHDMode);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSwitchIv.setEnabled(true);
							mCaptureBtn.setEnabled(true);
						}
					});
					mCaptureStatus = CaptureStatus.idle;
				}
			}).start();
		}
	}

	/**
	 * Deletes every recorded segment file and empties the list, so the next video starts with no
	 * segments.
	 */
	private void deleteTempFiles() {
		for (String video : videoList) {
			new File(video).delete();
		}
		videoList.clear();
	}
	
	/**
	 * nextInt(999) % 2 picks one of the two hints, each about half the time; a new Timer per call
	 * hides the text after 3 seconds.
	 */
	private void setRandomHintText() {
		String[] instructions = new String[]{"极省空间，无限拍视频", "左右滑动切换前后摄像头"};
		int index = new Random().nextInt(999) % instructions.length;
		mBottomTipsTV.setText(instructions[index]);
		mBottomTipsTV.setVisibility(View.VISIBLE);
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBottomTipsTV.setVisibility(View.GONE);
					}
				});
			}
		}, 3 * 1000);
	}
	
	private void showControlMenu() {
		longVideoSwitchRL.setVisibility(View.VISIBLE);
		mCoolCtrlView.showMenu();
	}
	
	/**
	 * Invisible rather than gone keeps the switch's space in the layout while recording.
	 */
	private void hideControlMenu() {
		longVideoSwitchRL.setVisibility(View.INVISIBLE);
		mCoolCtrlView.hideMenu();
	}
	
	/**
	 * idle allows finishing and mode switches; the other three mark a stop, a save or a camera
	 * reopen in progress.
	 */
	enum CaptureStatus {
		idle, suspendCapture, saveVideo, switchMode
	}
}
