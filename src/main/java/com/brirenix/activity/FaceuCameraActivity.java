/*
 * Runs a portrait camera screen that takes still photos and records videos as a series of
 * paused-and-resumed segments. surfaceCreated opens the camera on a worker thread, and initCamera
 * picks the preview, picture and video sizes for the current HD or normal mode. A tap goes through
 * takePicture to onPictureTaken, which writes the JPEG with EXIF orientation and GPS tags and
 * queues it for upload. A long press starts or resumes a MediaRecorder segment driven by a 100 ms
 * Timer; releasing it stops the segment and adds it to videoList, and finishing merges every
 * segment into one output file. The camera, recorder and timer are shared across the UI thread,
 * worker threads and the timer thread, guarded by two lock objects and by mCaptureStatus.
 */
package com.brirenix.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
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
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.brirenix.camera.FrameCaptureListener;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.GlobalSettings;
import com.brirenix.common.MpegFileMerge;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.lbs.GeoUtil;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.log.LogUtil;
import com.brirenix.media.cool.view.CoolControllerView;
import com.brirenix.media2.log.MLogger;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FaceuCameraActivity extends BaseActivity implements OnClickListener, OnLongClickListener,
		SurfaceHolder.Callback, PictureCallback, SensorEventListener {
	/**
	 * True from the first segment of a recording session until the session is saved or discarded,
	 * so segments can exist on disk while it is true; it also blocks flings and makes back and
	 * cancel ask for confirmation.
	 */
	private boolean mRecordingMode = false;
	/**
	 * Camera id passed to Camera.open; SwitchCamera flips it between the CameraInfo front and back
	 * facing constants, and getCompensteRotationDegree treats the value 1 as the front camera.
	 */
	private int miCamera = 0;
	/**
	 * Latest accelerometer X and Y from onSensorChanged, read by getDeviceRotation to work out
	 * which way the phone is held.
	 */
	private float mAx = 0;
	private float mAy = 0;
	/**
	 * Filled by getScreenResolution; on devices without a permanent menu key the height may be
	 * replaced with the full panel height including the navigation bar.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/**
	 * Full panel height minus the reported height, added to the bottom bar's margin in onCreate
	 * because the navigation bar is made translucent there.
	 */
	private int mNavigationBarHeight = 0;
	/**
	 * onCreate already registers the sensor listener, so onResume registers it again only after a
	 * pause has cleared this flag.
	 */
	boolean firstResume = true;
	private GestureDetector gestureDetector;
	/**
	 * Guards cancelling and clearing mRecordTm so that the timer's own limit check,
	 * suspendRecording and surfaceDestroyed stop the recorder at most once per segment: whichever
	 * finds mRecordTm non-null first does the stop.
	 */
	private Object mTimerSyncObject = new Object();
	/**
	 * Lock held by the camera-opening thread in surfaceCreated around the open and initCamera.
	 */
	private Object mCameraSyncObj = new Object();
	// 单击录制 - 放弃 - 保存
	private ImageView mSwitchIv, mCaptureBtn, mPreviewView, mSaveIv, mCancelIv, mTenSecondIV, mSingleSecondIV;
	/**
	 * SurfaceView that shows the camera preview; its holder's callbacks open and release the
	 * camera.
	 */
	private SurfaceView mCamPreview;
	// 可以进行操作的标示
	private boolean mbSurfaceLongClick = false;
	private CoolControllerView mCoolCtrlView;
	/**
	 * Recorder for the current segment; created in prepareVideoRecorder and released after each
	 * segment stops.
	 */
	private MediaRecorder mRecorder;
	private Size mPreviewSize, mVideoSize;
	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * mTmpVideoPath is the file of the segment being recorded; mOutputVideoPath is the merged
	 * file, chosen once at the first segment of a session.
	 */
	private String mTmpVideoPath, mOutputVideoPath;
	private SoundPool mSoundPl;
	/**
	 * Video rate from the server config; prepareVideoRecorder multiplies it by 8 to get bits per
	 * second on most models.
	 */
	private int mVideoByteRate;
	/**
	 * Paths of finished segments in recording order; merged into mOutputVideoPath on finish and
	 * deleted by deleteTempFiles.
	 */
	private ArrayList<String> videoList;
	private ProgressBar mRecordProg;
	/**
	 * mRecordMs counts milliseconds across all segments of a session and is reset only by
	 * beginRecording; mMaxRecordDura is the session limit in seconds.
	 */
	private int mRecordMs, mMaxRecordDura;
	private Timer mRecordTm;
	private ProgressDialog mProcDialog;
	private RelativeLayout containerRL;
	private TextView mHdBannerTV, mPressCaptureTV, mBottomTipsTV, longVideoTV, shortVideoTV;
	private RelativeLayout longVideoSwitchRL;
	private ImageView shortVideoBtnIV, longVideoBtnIV;
	private SensorManager sm;
	/**
	 * Preference key marking that the one-time microphone probe in onCreate has already run.
	 */
	private final String Ask_Audio_Perm = "com.ralmeza.brirenix.guide.ask_audio_permission";

	private boolean isHDMode = false;
	private Handler handler;
	/**
	 * Edge length in pixels of the rounded preview thumbnails and of the HD switch icon.
	 */
	private final int Preview_Bitmap_Size = 120;
	/**
	 * Static so the decoded 160-pixel icons are kept across activity instances; loaded lazily by
	 * getRecorderIcon and getSnapIcon.
	 */
	private static Bitmap CaptureIcon;
	private static Bitmap PauseIcon;


	private boolean longVideoMode = false;
	/**
	 * Session limits in seconds; onCreate replaces the short one with the server-configured length
	 * while the long one stays 60.
	 */
	private int mShortVideoDuration = 15, mLongVideoDuration = 60;
	/**
	 * Whether a photo or video thumbnail has been shown, which decides whether the preview or
	 * cancel icon is visible after a discard or a failed save.
	 */
	private boolean mHasCaptured = false;
	/**
	 * idle allows finishing, mode switching and camera work; the other values mark a background
	 * operation still in progress.
	 */
	enum CaptureStatus {
		idle,
		suspendCapture,
		saveVideo,
		switchMode,
	}
	CaptureStatus mCaptureStatus = CaptureStatus.idle;
	long mLastFrameCallbackMillis = 0;
	/**
	 * Set by the detection worker while it runs and through its 150 ms pause; frames that arrive
	 * while it is set are skipped.
	 */
	boolean isInDetectingFace = false;
	/**
	 * Display rotation in degrees, computed at the end of onCreate and used by
	 * getCompensteRotationDegree.
	 */
	int mScreenRotationDegree = 0;
	/**
	 * Read for the camera's facing and sensor orientation.
	 */
	Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

	// 在后台线程做人脸检测，结果交给 mCoolCtrlView
	FrameCaptureListener mFrameDetectListener = new FrameCaptureListener() {
		@Override
		public void onFrameNV21(final byte[] nv21Data, final int w, final int h, final int rotateDegree, final boolean isFront) {
			mLastFrameCallbackMillis = System.currentTimeMillis();
			if (!isInDetectingFace) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						isInDetectingFace = true;
						final Rect faceRect = new Rect();
						// detectFace4 returns the number of faces and writes one into faceRect;
						// the facing flag is passed as -1 for the front camera and 0 otherwise.
						int num = PhotoDetect.getInstance().detectFace4(nv21Data, w, h, rotateDegree, isFront ? -1 : 0, faceRect);
						if (num > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Rect previewRect = new Rect();
									// Width and height are swapped, so a 1280x720 frame gives a
									// 720x1280 reference rectangle for the face coordinates.
									previewRect.set(0, 0, h, w);
									mCoolCtrlView.setFaceRect(previewRect, faceRect);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Passing nulls clears any face shown for an earlier frame.
									mCoolCtrlView.setFaceRect(null, null);
								}
							});
						}
						try {
							// The flag stays set during this pause, so detection runs at most
							// about once per 150 ms plus detection time, whatever the preview
							// frame rate.
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isInDetectingFace = false;
					}
				}).start();
			}
		}
	};

	/**
	 * Preview frame callback that forwards each frame with its current size, compensating rotation
	 * and facing to mFrameDetectListener.
	 */
	private Camera.PreviewCallback mPreviewCB = new Camera.PreviewCallback() {
		long prevTimeMs = 0;

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data == null) {
				Log.d("zxf", "onPreviewFrame data null");
			} else if (mFrameDetectListener != null) {
				try {
					// Errors are swallowed so a frame arriving while the camera is being released
					// or reconfigured drops that frame instead of crashing.
					Camera.Parameters parms = camera.getParameters();
					mPreviewSize = parms.getPreviewSize();
					int compensateDegree = getCompensteRotationDegree();
					boolean isFront = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
					mFrameDetectListener.onFrameNV21(data, mPreviewSize.width, mPreviewSize.height, compensateDegree, isFront);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Rotation to apply to a sensor frame so it matches the screen: the front camera adds the
	 * display rotation and the back camera subtracts it. Example: back camera with orientation 90
	 * and screen at 90 gives (90 - 90 + 360) % 360 = 0; the +360 keeps the result non-negative
	 * before the modulo.
	 */
	private int getCompensteRotationDegree() {
		int compensateDegree = 0; //补偿角度.camera_orientation 是逆时针角度
		if (miCamera ==1 /*Camera.CameraInfo.CAMERA_FACING_FRONT*/) {

			compensateDegree = (mCameraInfo.orientation + mScreenRotationDegree) % 360;
		} else {

			compensateDegree = (mCameraInfo.orientation - mScreenRotationDegree + 360) % 360;

		}
		return compensateDegree;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		if (Sensor.TYPE_ACCELEROMETER == sensor.getType()) {
			// 获取X
			mAx = event.values[SensorManager.DATA_X];
			// 获取Y
			mAy = event.values[SensorManager.DATA_Y];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * A null list, as returned for unsupported options, counts as not supported.
	 */
	private static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	// 判断是否含有虚拟键，如有虚拟键，获取虚拟键和显示区域高度
	public void getScreenResolution() {
		// 获取Window
		WindowManager manager = getWindowManager();
		// 获取Display
		Display display = manager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		// 显示区域高度 = 定义高度
		mScreenHeight = displayMetrics.heightPixels;
		mScreenWidth = displayMetrics.widthPixels;
		// 判断是否有虚拟键
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
				try {
					Method mGetRawH = Display.class.getMethod("getRawHeight");// Build.VERSION.SDK_INT>=14
					int realHeight = (Integer) mGetRawH.invoke(display);

					mNavigationBarHeight = realHeight - mScreenHeight;
					mScreenHeight = realHeight;
				} catch (Exception e) {
				}

			} else if (Build.VERSION.SDK_INT >= 17) {
				try {
					Point realSize = new Point();
					Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);// Build.VERSION.SDK_INT>=17
					int realHeight = realSize.y;
					mNavigationBarHeight = realHeight - mScreenHeight;
					mScreenHeight = realHeight;

				} catch (Exception e) {
				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		long begin = System.currentTimeMillis();
		getScreenResolution();
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			// With a translucent navigation bar the layout extends under it, which is why the
			// bottom bar's margin is raised by mNavigationBarHeight below.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		setContentView(R.layout.activity_faceu_camera);
		// Stops the background detection service while this screen owns the camera; onDestroy
		// starts it again.
		stopDetect();
		gestureDetector = new GestureDetector(this, onGestureListener);
		getViews();
		setViews();
		// Half-transparent thumbnail button.
		mPreviewView.setAlpha(0.5f);

		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			View bot  = findViewById(R.id.camera_bottom_rl);
			LayoutParams params = (LayoutParams) bot.getLayoutParams();
			params.bottomMargin += mNavigationBarHeight;
			bot.setLayoutParams(params);
		}
		// 拍照声音
		mSoundPl = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		mSoundPl.load(this, R.raw.camera_click, 1);

		videoList = new ArrayList<String>();
		photoUploadList = new ArrayList<PhotoInfo>();
		videoUploadList = new ArrayList<PhotoInfo>();

		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		Log.d("zxf", "oncreate" + (System.currentTimeMillis() - begin));
		firstResume = true;

		// Starts and stops an AudioRecord once on a worker thread (44100 Hz mono 16-bit, 8192-byte
		// buffer) so microphone access is exercised before the first recording; the flag is saved
		// at once, so the probe runs only on the first open.
		boolean bAsked = SharedPrefer.getBoolean(Ask_Audio_Perm, false);
		if (!bAsked) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					AudioRecord audio_recorder = null;
					try {
						audio_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
						audio_recorder.startRecording();
						audio_recorder.stop();
					} catch (Exception e) {
						e.printStackTrace();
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

		// The server config sets the short-video limit and the encoding rate used by every
		// recording.
		mShortVideoDuration = ServerConfig.getVideo_length_sec();
		mVideoByteRate = ServerConfig.getVideo_byterate();
		// Every session starts in short-video mode.
		mMaxRecordDura = mShortVideoDuration;
		shortVideoTV.setText(mShortVideoDuration+"s");
		longVideoTV.setText(mLongVideoDuration+"s");
		longVideoTV.setAlpha(0.4f);

		// Counts screen openings, defaulting to 1: the second opening shows guide 2 alone, the
		// third shows guide 3, and the count is stored incremented, so the first opening stores 2.
		int openCount = SharedPrefer.getInt("com.brirenix.guide.open_camera_count", 1);

		if (openCount == 2) {
			showGuide2(false);
		} else
		if (openCount == 3) {
			showGuide3();
		}
		SharedPrefer.setInt("com.brirenix.guide.open_camera_count", openCount + 1);

		MyApplication.lbsStart();

		mPressCaptureTV.setVisibility(View.GONE);
		// The press-to-capture hint appears for 5 seconds only once the first-run guide has been
		// shown and after the third opening.
		boolean shouldShow = SharedPrefer.getBoolean("com.brirenix.guide.take_photo_2", true);
		if (!shouldShow && openCount > 3) {
			mPressCaptureTV.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPressCaptureTV.setVisibility(View.GONE);
				}
			}, 5000);
		}

		// Converts the display rotation constant to degrees for the face-detection rotation.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break; // Natural orientation
			case Surface.ROTATION_90:
				degrees = 90;
				break; // Landscape left
			case Surface.ROTATION_180:
				degrees = 180;
				break;// Upside down
			case Surface.ROTATION_270:
				degrees = 270;
				break;// Landscape right
		}
		mScreenRotationDegree = degrees;

		overridePendingTransition(R.anim.anim_in_right_to_left, R.anim.anim_null);
	}

	/**
	 * Sends the end command as an intent extra; startService delivers it to the running
	 * DetectService or starts one.
	 */
	private void stopDetect() {
		Intent intent = new Intent(this, DetectService.class);
		intent.putExtra("com.brirenix.detect.method",
				"com.brirenix.detect.end");
		MLogger.log("BBCCamera", "before send cmd END_DETECT, .systemTimeMs="+System.currentTimeMillis());
		startService(intent);
	}

	/**
	 * Counterpart of stopDetect, called from onDestroy.
	 */
	private void startDetect() {
		Intent intent = new Intent(this, DetectService.class);
		intent.putExtra("com.brirenix.detect.method",
				"com.brirenix.detect.begin");
		startService(intent);
	}

	// 切换摄像头
	private void SwitchCamera() {
		// 获取硬件支持的摄像头个数
		int cameraCount = Camera.getNumberOfCameras();

		// 有多个摄像头
		if (cameraCount > 1) {
			// 如果是前置摄像头，转换到后置摄像头
			miCamera = miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
					: Camera.CameraInfo.CAMERA_FACING_FRONT;
			// The old camera must be released before the other one can be opened; if opening fails
			// the screen closes.
			releaseCamera();
			try {
				mCamera = Camera.open(miCamera);
			} catch (RuntimeException e) {
				toastString("切换摄像头失败");
				finish();
				return;
			}
			try {
				// Preview is reattached to the existing surface and initCamera picks sizes for the
				// new camera; failures here are ignored and leave no preview.
				mCamera.setPreviewDisplay(mSurfaceHolder);
				initCamera(); // 初始化相机参数
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		// showGuide runs on every resume but shows the first-run guide only once.
		super.onResume();
		showGuide();
		if (!firstResume) {
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			firstResume = false;
		}
		// The controller's music stops in onPause and starts again here.
		mCoolCtrlView.playMusic();
	}

	@Override
	protected void onPause() {
		// The exit animation is set before super.onPause so the slide-out transition is used.
		overridePendingTransition(R.anim.anim_null, R.anim.anim_out_left_to_right);
		super.onPause();
		firstResume = false;
		mCoolCtrlView.pauseMusic();
		// Stops accelerometer updates while the screen is not visible.
		sm.unregisterListener(this);
	}

	/**
	 * Clears the preview callback before stopping the preview so no frame reaches the detector
	 * during release, then releases the camera and any recorder; if a step throws, the remaining
	 * steps in that block are skipped.
	 */
	private synchronized void releaseCamera() {
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			} catch (Exception e) {
			}
		}
		if (mRecorder != null) {
			try {
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			} catch (Exception e) {
			}
		}
	}

	// 释放录屏资源
	private synchronized void releaseMediaRecorder() {
		// Relocks the camera after the recorder is released, because prepareVideoRecorder unlocked
		// it so MediaRecorder could use it.
		if (mRecorder != null) {
			try {
				mRecorder.reset(); // clear recorder configuration
				mRecorder.release(); // release the recorder object
				mRecorder = null;

				if (mCamera != null) {
					mCamera.lock(); // lock the camera for future use
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the 160-pixel recording icon once and keeps it in the static field for every later
	 * call.
	 */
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

	@Override
	protected void getViews() {

		mCaptureBtn = (ImageView) findViewById(R.id.imageButton1);
		mCamPreview = (SurfaceView) findViewById(R.id.surfaceView1);
		mCoolCtrlView = (CoolControllerView) findViewById(R.id.coolCtrlView);
		mRecordProg = (ProgressBar) findViewById(R.id.progressBar1);
		mSaveIv = (ImageView) findViewById(R.id.finish_iv);
		mCancelIv = (ImageView) findViewById(R.id.cancel_iv);
		mTenSecondIV = (ImageView) findViewById(R.id.ten_second_iv);
		mSingleSecondIV = (ImageView) findViewById(R.id.single_second_iv);
		mPreviewView = (ImageView) findViewById(R.id.preview_iv);
		mSwitchIv = (ImageView)findViewById(R.id.switch_iv);
		containerRL = (RelativeLayout) findViewById(R.id.container_rl);
		// Alpha 25 out of 255 keeps the bottom bar mostly transparent in normal mode.
		findViewById(R.id.camera_bottom_rl).getBackground().setAlpha(25);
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
	}

	@Override
	protected void setViews() {

		mCaptureBtn.setOnClickListener(this);
		mCaptureBtn.setOnLongClickListener(this);
		mSaveIv.setOnClickListener(this);
		mCancelIv.setOnClickListener(this);
		mSwitchIv.setOnClickListener(this);
		mPreviewView.setOnClickListener(this);
		// 松开拍摄按钮时暂停录制
		mCaptureBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mRecordingMode && event.getAction() == MotionEvent.ACTION_UP && mbRecording) {
					suspendRecording();
					return true;
				}
				return false;
			}
		});
		mCamPreview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// When the detector does not consume the event, the view's own click and
				// long-click handling also run.
				return gestureDetector.onTouchEvent(motionEvent);
			}
		});
		mCamPreview.setOnClickListener(this);
		mCamPreview.setOnLongClickListener(this);

		longVideoSwitchRL.setOnClickListener(this);
	}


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

	@Override
	protected void onDestroy() {
		// Photos queued below the batch size are handed to the upload service here, and detection
		// is restarted once the camera screen is gone.
		if (mRecordingMode) {
			mRecordingMode = false;
		}
		if (photoUploadList.size() > 0) {
			autoUpload(photoUploadList);
		}
		mSoundPl.release();
		MyApplication.lbsStop();

		startDetect();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.surfaceView1:
			// onLongClick returns false, so releasing a long press on the preview also delivers
			// this click; it pauses the segment that press started.
			if (mbSurfaceLongClick) {
				if (mbRecording) {
					suspendRecording();
				}
				mbSurfaceLongClick = false;
			}

			break;
			/*************************  长视频&短视频按钮切换  *************************/

			case R.id.long_video_rl:
				switchLongVideoMode();
				break;

			/*************************  拍摄界面取消按钮  *************************/
		case R.id.cancel_iv:
			QuitCaptureVideo();
			break;
			/*************************  拍摄按钮  *************************/
		case R.id.imageButton1:
			// The capture button stays disabled until onPictureTaken or a failure re-enables it,
			// so a second tap cannot start another capture.
			if (mCamera != null) {
				mCaptureBtn.setEnabled(false);
				try {
					mCamera.takePicture(null, null, this);
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					float curr = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
				    float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					// The shutter sound follows the system volume; for example 7 of 15 plays at
					// about 0.47.
					float volume = curr / max;
					mSoundPl.play(1, volume, volume, 1, 0, 1f);
				} catch (Exception e) {
					mCaptureBtn.setEnabled(true);
				}

				UmengEvent.sendCountData("take_photo_count");
				if (isHDMode) {
					UmengEvent.sendCountData("take_hd_photo_count");
				}
				if (T0Event.isT0()) {
					UmengEvent.sendCountData("t0_takePhoto");
				}
			}
			break;
			/*************************  拍摄界面完成按钮  *************************/
		case R.id.finish_iv:
			// Finishing is ignored while a suspend, save or mode switch is still running in the
			// background.
			if (mCaptureStatus == CaptureStatus.idle) {
				LogUtil.log("camera", "press finish");
				finishRecording();
			}
			break;
			/*************************  拍摄界面预览按钮  *************************/
		case R.id.preview_iv:
			// Outside a session this closes the screen; during one it asks to discard the session.
			QuitCaptureVideo();
			break;
			/*************************  拍摄界面切换/高清按钮  *************************/
		case R.id.switch_iv:
			switchCameraMode();
			break;
		default:
			break;
		}
		return;
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.surfaceView1:
		case R.id.imageButton1:
				if(!isHDMode){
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
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	// 初始化摄像头参数
	@SuppressLint("NewApi")
	private void initCamera() {
		// Expects mCamera to be open; sizes are chosen in order because InitVideoSize reads
		// mPreviewSize, and the preview starts only after the parameters are applied.
		Camera.Parameters parameters = mCamera.getParameters(); // 得到摄像头的参数
		mPreviewSize = getPreviewSize(parameters); // 得到与屏幕比例最接近的预览尺寸
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);// 设置预览界面大小
		parameters.setPictureFormat(ImageFormat.JPEG); // 设置拍照出的图像格式

		if (isHDMode) {
			parameters.setJpegQuality(85); // jpeg质量
		} else {
			parameters.setJpegQuality(85); // jpeg质量
		}

		Size pictureSize = getPictureSize(parameters); // 得到与屏幕比例最接近的拍照尺寸
		parameters.setPictureSize(pictureSize.width, pictureSize.height); // 输出图片的分辨率
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous video focus is set only when the camera lists it.
		if (isSupported("continuous-video", focusModes)) {
			parameters.setFocusMode("continuous-video");
		}
		InitVideoSize(parameters);
		// The preview is always rotated 90 degrees, matching the portrait-only layout.
		mCamera.setDisplayOrientation(90); // 旋转屏幕

		mCamera.setParameters(parameters);

		LogUtil.log("camera", "parameters preview:" + parameters.getPreviewSize().width + "x"
				+ parameters.getPreviewSize().height);

		mCamera.startPreview(); // 开启预览

	}

	/**
	 * Picks the preview size whose width/height ratio is closest to the target, starting with the
	 * first supported size. In normal mode the target is screen height over width and ties go to
	 * the smallest pixel distance from the screen; in HD mode the target is 4:3 and ties go to the
	 * largest area. Example: on a 1080x1920 screen the target is 1.778, so 1920x1080 matches
	 * exactly.
	 */
	private Camera.Size getPreviewSize(Camera.Parameters parameters) {

		List<Size> sizelist = parameters.getSupportedPreviewSizes(); // 获取支持的尺寸
		Size previewSize = sizelist.get(0);
		int minabs = 9999;
		double minrate = 99.0, tmprate;
		int tmpabs;
		double mrate = (double) mScreenHeight / mScreenWidth;
		LogUtil.log("camera", "mScreenHeight:"+mScreenHeight+"x"+mScreenWidth);
		if (isHDMode == false) {
			for (Size size : sizelist) {
				// Camera sizes are landscape while the screen is portrait, so size width is
				// compared with screen height and size height with screen width.
				tmpabs = Math.abs(mScreenHeight - size.width) + Math.abs(mScreenWidth - size.height);
				tmprate = (double) size.width / size.height;
				tmprate = Math.abs(tmprate - mrate);
				if (tmprate < minrate) {
					minrate = tmprate;
					minabs = tmpabs;
					previewSize = size;
				} else if (tmprate == minrate) {
					if (tmpabs < minabs) {
						previewSize = size;
						minabs = tmpabs;
					}
				} else {
					continue;
				}

			}
		} else {
			mrate = 4.0 / 3;
			for (Size size : sizelist) {
				tmprate = (double) size.width / size.height;
				tmprate = Math.abs(tmprate - mrate);
				if (tmprate < minrate) {
					minrate = tmprate;
					previewSize = size;
				} else if (tmprate == minrate) {
					if (size.width * size.height > previewSize.width * previewSize.height) {
						previewSize = size;
					}
				} else {
					continue;
				}
			}
		}

		return previewSize;

	}

	/**
	 * Same selection as getPreviewSize applied to picture sizes, except it starts from null and so
	 * returns null when the list is empty.
	 */
	private Camera.Size getPictureSize(Camera.Parameters parameters) {
		List<Size> sizelist = parameters.getSupportedPictureSizes();
		int minabs = 9999;
		double minrate = 999.0, tmprate;
		int tmpabs;
		double mrate = (double) mScreenHeight / mScreenWidth;
		Size tmpsize = null;
		if (isHDMode == false) {
			for (Size size : sizelist) {

				tmpabs = Math.abs(mScreenHeight - size.width) + Math.abs(mScreenWidth - size.height);
				tmprate = (double) size.width / size.height;
				tmprate = Math.abs(tmprate - mrate);

				if (tmprate < minrate) {
					minrate = tmprate;
					minabs = tmpabs;
					tmpsize = size;
				} else if (tmprate == minrate) {
					if (tmpabs < minabs) {
						tmpsize = size;
						minabs = tmpabs;
					}
				} else {
					continue;
				}
			}
		} else {
			mrate = 4.0 / 3;
			for (Size size : sizelist) {
				tmprate = (double) size.width / size.height;
				tmprate = Math.abs(tmprate - mrate);
				if (tmprate < minrate) {
					minrate = tmprate;
					tmpsize = size;
				} else if (tmprate == minrate) {
					if (size.width * size.height > tmpsize.width * tmpsize.height) {
						tmpsize = size;
					}
				} else {
					continue;
				}
			}

		}
		return tmpsize;
	}

	/**
	 * Falls back to preview sizes when the camera reports no separate video sizes. Among sizes
	 * within 0.2 of the preview ratio it takes the height closest to 480; for example, with a
	 * 1280x720 preview, 640x480 (1.33) is rejected and 864x480 (1.8) is taken. If none qualifies,
	 * the first listed size is kept.
	 */
	private void InitVideoSize(Camera.Parameters parameters) {
		List<Size> sizelist = parameters.getSupportedVideoSizes();
		if (sizelist == null) {
			sizelist = parameters.getSupportedPreviewSizes();
		}
		mVideoSize = sizelist.get(0);

		int minabs = 9999, tmpabs;
		double mrate = (double) mPreviewSize.width / mPreviewSize.height;
		double tmprate;
		int height = 480;
		for (Size tmpsize : sizelist) {
			tmprate = (double) tmpsize.width / tmpsize.height;
			if (Math.abs(tmprate - mrate) < 0.2) {
				tmpabs = Math.abs(height - tmpsize.height);
				if (tmpabs < minabs) {
					minabs = tmpabs;
					mVideoSize = tmpsize;
				}
			} else {
				continue;
			}
		}

		LogUtil.log("camera", "preview:" + mPreviewSize.width + "x" + mPreviewSize.height);
		LogUtil.log("camera", "video:" + mVideoSize.width + "x" + mVideoSize.height);

	}

	/**
	 * Builds and prepares a recorder for one segment. The camera must be unlocked before
	 * setCamera, sources before the output format, encoders after it, and prepare last. On failure
	 * it releases the recorder, relocks the camera and returns false.
	 */
	private boolean prepareVideoRecorder() {
		boolean ret = false;
		try {
			mRecorder = new MediaRecorder();
			mCamera.unlock(); // 必须先unlock
			mRecorder.setCamera(mCamera);
			mRecorder.reset();
			// 使用mic采集
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// 设置输出格式
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			// 音频编码
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// 视频编码
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// On models whose name contains the given string the configured rate is used as is;
			// elsewhere it is multiplied by 8, so 250000 gives 2000000 bits per second.
			if (Build.MODEL.contains("PE-UL00")) {
				mRecorder.setVideoEncodingBitRate(mVideoByteRate);
			} else {
				mRecorder.setVideoEncodingBitRate(mVideoByteRate*8);
			}
			LogUtil.log("拍摄", "mVideoByteRate:" + mVideoByteRate);
			mRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
			Log.d("zxf", "video size:" + mVideoSize.width + "x" + mVideoSize.height);

			// The front camera records mirrored, so 90 and 270 swap for its orientation hint while
			// 0 and 180 stay.
			int deviceRotation = getDeviceRotation();
			if (miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				switch (deviceRotation) {
				case 90:
					deviceRotation = 270;
					break;
				case 270:
					deviceRotation = 90;
					break;
				}
			}
			mRecorder.setOrientationHint(deviceRotation);

			// The merged output path is created only for the first segment of a session; every
			// segment gets its own temporary file.
			if (!mRecordingMode) {
				mOutputVideoPath = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_VIDEO).toString();
				mRecordingMode = true;
			}
			mTmpVideoPath = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_TEMP_VIDEO).toString();
			mRecorder.setOutputFile(mTmpVideoPath);// 设置视频文件输出的路径
			mSurfaceHolder.setKeepScreenOn(true);
			mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

			mRecorder.prepare(); // 进入基本准备状态
			ret = true;
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			releaseMediaRecorder();
			ret = false;
		}
		return ret;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (mCameraSyncObj) {
						if(mCamera == null) {
								try {
									long tick = System.currentTimeMillis();
									mCamera = Camera.open(miCamera);
									UmengEvent.sendTimeData("open_camera_time", System.currentTimeMillis() - tick);

								}catch (RuntimeException ex) {
									CrashReport.postCatchedException(ex);
									LogUtil.log("camera", ex.getMessage());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											toastString("你关闭了口袋宝宝的相机权限，无法拍摄视频，请到手机系统设置里打开相机使用授权");
										}
									});

									FaceuCameraActivity.this.finish();
									return;
								}
						}

						try {
							mCamera.setPreviewDisplay(mSurfaceHolder);

							initCamera(); // 初始化相机参数
						} catch (Exception e) {
						}
					}
				}
			}).start();
		} catch (Exception e1) {
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("zxf", "surfaceDestroyed");
		synchronized (mTimerSyncObject) {
			if (mRecordTm != null) {
				mRecordTm.cancel();
				mRecordTm = null;
				try {
					mRecorder.stop();
					appendNewVideo(false);
				} catch (Exception e) {
					if (!StringUtil.isEmpty(mTmpVideoPath)) {
						new File(mTmpVideoPath).delete();
					}
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCaptureBtn.setImageBitmap(getSnapIcon(FaceuCameraActivity.this));
							mCaptureBtn.setEnabled(true);
						}
					});
					mCaptureStatus = CaptureStatus.idle;
				}
			}

		}

		releaseCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		if (mSurfaceHolder.getSurface() == null) {
			return;
		}

		try{
			mCamera.stopPreview();
		}catch (Exception e){}

		try {


			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();

		} catch (Exception e) {
		}
	}

	/**
	 * True while a segment is actually recording, as opposed to a session that is paused between
	 * segments.
	 */
	private boolean mbRecording;

	/**
	 * Switches the UI to recording controls; only the first call of a session resets the progress
	 * bar, for example 15 seconds becomes a maximum of 15000, and starts the recorder and timer.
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
		longVideoSwitchRL.setVisibility(View.INVISIBLE);

		if (!mRecordingMode) {
			mRecordProg.setVisibility(View.VISIBLE);
			mRecordProg.setMax(mMaxRecordDura * 1000);
			mRecordProg.setProgress(0);
			mRecordMs = 0;
			startRecorderAndTimer();
			mRecordingMode = true;
		}
		int deviceRotation = getDeviceRotation();
		if (miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			switch (deviceRotation) {
			case 270:
			case 90:
				break;
			case 180:
			case 0:
				break;
			}
		}
		mbRecording = true;
	}

	/**
	 * Starts a new segment without resetting mRecordMs, so the progress bar and second digits
	 * continue from where the pause left them.
	 */
	private void continueRecording() {
		mbRecording = true;
		mCaptureBtn.setImageBitmap(getRecorderIcon(this));
		startRecorderAndTimer();
	}

	/**
	 * Marks the save as running and clears the session flags; when the page is not on screen it
	 * returns before merging, leaving the segments in videoList.
	 */
	private void finishRecording() {
		mCaptureStatus = CaptureStatus.saveVideo;
		mSaveIv.setEnabled(false); // 处理完成后重新启用
		mRecordingMode = false;
		mbRecording = false;
		if (pageState != PageState.onScreen) {
			return;
		}

		// Merging and upload queuing run on a worker thread behind a progress dialog; the UI reset
		// is posted back to the UI thread.
		mProcDialog = ProgressDialog.show(FaceuCameraActivity.this, "请等待...", "正在处理，请稍后...", true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				appendNewVideo(true);
				try {

					// A video is queued for upload only when auto-upload is on and the merge
					// produced a file; it is sent to the service immediately rather than batched.
					if (GlobalSettings.autoUpload && new File(mOutputVideoPath).exists()) {
						PhotoInfo pi = new PhotoInfo();
						pi.setPath_absolute(mOutputVideoPath);
						pi.isVideo = true;
						pi.setSelfShot(true);
						pi.coolType = mCoolCtrlView.getCoolType();
						pi.coolPendant = mCoolCtrlView.getCurrentPendant();
						pi.hasMusicEffect = true;
						LocationInfo locationInfo = MyApplication.getLocation();
						if (locationInfo != null) {
							pi.location =locationInfo.address;
							pi.latitude = locationInfo.latitude;
							pi.longitude = locationInfo.lontitude;
						}
						videoUploadList.add(pi);
						autoUpload(videoUploadList);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isHDMode) {
								mCaptureBtn.setImageBitmap(getSnapIcon(FaceuCameraActivity.this));
							} else {
								mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(FaceuCameraActivity.this, R.drawable.snap_icon_hd, 160));
							}
							mCaptureBtn.setEnabled(true);
							mSaveIv.setEnabled(true); // enable
							mRecordProg.setVisibility(View.INVISIBLE);
							mSaveIv.setVisibility(View.INVISIBLE);
							mCancelIv.setVisibility(View.INVISIBLE);
							mSwitchIv.setVisibility(View.VISIBLE);
							mTenSecondIV.setVisibility(View.INVISIBLE);
							mSingleSecondIV.setVisibility(View.INVISIBLE);
							longVideoSwitchRL.setVisibility(View.VISIBLE);

							if (longVideoMode) {
								mBottomTipsTV.setVisibility(View.VISIBLE);
								mBottomTipsTV.setText(mLongVideoDuration+"秒长视频，完整记录宝宝故事");
							} else {
								mBottomTipsTV.setVisibility(View.VISIBLE);
								setRandomHintText();
							}

							try {
								// A missing or unreadable merged file fails here, which shows the
								// save-failed toast and picks the preview or cancel icon from
								// mHasCaptured.
								mPreviewView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(getVideoThumbnail(mOutputVideoPath, Preview_Bitmap_Size, Preview_Bitmap_Size)));
								mPreviewView.setVisibility(View.VISIBLE);
								mHasCaptured = true;
							} catch (Exception e) {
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
							// The media scanner broadcast makes the new file visible to other
							// apps.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mOutputVideoPath)));

							boolean captureGuide = SharedPrefer.getBoolean("com.brirenix.guide.first_capture_guide", false);
							if (!captureGuide) {
								showGuide4();
								SharedPrefer.setBoolean("com.brirenix.guide.first_capture_guide", true);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				mProcDialog.dismiss();
				UmengEvent.sendCountData("capture_video_count");
				if (T0Event.isT0()) {
					UmengEvent.sendCountData("t0_captureVideo");
				}
			}
		}).start();
		// The capture button is re-enabled at once while the merge is still running.
		mCaptureBtn.setEnabled(true);
	}

	/**
	 * Pauses the current segment. Under the timer lock it cancels the timer; if the timer is
	 * already gone because the limit stop took it, it only re-enables the button and returns.
	 * Stopping runs on a worker thread and the file is kept as a segment, or deleted if stop
	 * fails.
	 */
	private void suspendRecording() {
		LogUtil.log("camera", "suspendRecording");
		mCaptureStatus = CaptureStatus.suspendCapture;
		mCaptureBtn.setEnabled(false);
		mbRecording = false;
		synchronized (mTimerSyncObject) {
			if (mRecordTm == null) {
				mCaptureBtn.setEnabled(true);
				return;
			}
			mRecordTm.cancel();
			mRecordTm = null;
		}
		new Thread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					mRecorder.stop();
					appendNewVideo(false);
				} catch (Exception e) {
					// 停止失败时丢弃本段临时文件
					if (!StringUtil.isEmpty(mTmpVideoPath)) {
						new File(mTmpVideoPath).delete();
					}

				} finally {
					// Releasing the recorder here also relocks the camera so the next segment or
					// photo can use it.
					releaseMediaRecorder();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isHDMode) {
								mCaptureBtn.setImageBitmap(getSnapIcon(FaceuCameraActivity.this));
							} else {
								mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(FaceuCameraActivity.this, R.drawable.snap_icon_hd, 160));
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
	 * Pauses the music, prepares and starts a recorder, then runs a timer every 100 ms from time
	 * zero. Each tick adds 100 to mRecordMs, updates the progress bar, and on whole seconds
	 * redraws two digit images; when the session limit is reached it stops the recorder and
	 * finishes on the UI thread.
	 */
	private void startRecorderAndTimer() {
		try {
			mCoolCtrlView.pauseMusic();
			if (mCamera != null) {
				if(prepareVideoRecorder()) {
					LogUtil.log("camera", "recorder prepare success");
					mRecorder.start();
					LogUtil.log("camera", "recorder start success");
					mRecordTm = new Timer();
					mRecordTm.schedule(new TimerTask() {
						@Override
						public void run() {
							mRecordMs = mRecordMs + 100;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mRecordProg.setProgress(mRecordMs);
									if (mRecordMs % 1000 == 0) {
										int second = mRecordMs / 1000;
										int tenSecond = second / 10;
										int singleSecond = second % 10;

										// The digit image is found by adding the digit to the id
										// of second_0. Example: 23000 ms gives second 23, so ten
										// digit 2 and single digit 3.
										mTenSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(FaceuCameraActivity.this, R.drawable.second_0 + tenSecond));
										mSingleSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(FaceuCameraActivity.this, R.drawable.second_0 + singleSecond));
									}
								}
							});

							// With a 15-second limit the stop happens on the tick that brings
							// mRecordMs to 15000, across all segments of the session.
							if (mMaxRecordDura * 1000 - mRecordMs <= 0) {
								synchronized (mTimerSyncObject) {
									if (mRecordTm == null) {
										return;
									}
									mRecordTm.cancel();
									mRecordTm = null;
									try {
										mRecorder.stop();
									} catch (Exception e) {
										// A segment whose stop failed is dropped by clearing its
										// path, so finishRecording does not add it to the merge.
										mTmpVideoPath = null;
									}

								}
								releaseMediaRecorder();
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
			}
		} catch (Exception e) {
			// When start fails before the timer exists, the half-written segment file is deleted.
			CrashReport.postCatchedException(e);
			try {
				releaseMediaRecorder();
			} catch (Exception e1) {
			}
			if (mRecordTm == null) {
				try {
					new File(mTmpVideoPath).delete();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves the current segment path into videoList. Only with isFinish does it merge every listed
	 * segment in order into mOutputVideoPath and then delete the segments; a failed merge deletes
	 * the output. A pause returns early and keeps the segments.
	 */
	private void appendNewVideo(boolean isFinish) {
		if (mTmpVideoPath != null) {
			videoList.add(mTmpVideoPath);
			mTmpVideoPath = null;
		}
		try {
			if (isFinish && videoList.size() > 0) {
				String strs[] = new String[videoList.size()];
				videoList.toArray(strs);
				MpegFileMerge.appendVideo(strs, mOutputVideoPath);
			} else {
				// 未结束录制时保留已录制的分段
				return;
			}
		} catch (IOException e) {
			CrashReport.postCatchedException(e);
			new File(mOutputVideoPath).delete();
		}

		deleteTempFiles();
	}

	private Bitmap getImageThumbnail(String uri, int width, int height) {
		return CommonBitmapUtil.getScaleBitmap(uri, width, height);
	}

	/**
	 * Photos are batched and sent in groups of 9 or in onDestroy; videos are sent per finished
	 * session.
	 */
	private ArrayList<PhotoInfo> photoUploadList,videoUploadList;

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		int deviceRotation = getDeviceRotation();
		if (miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			switch (deviceRotation) {
			case 90:
				deviceRotation = 270;
				break;
			case 270:
				deviceRotation = 90;
				break;
			}
		}

		File pictureFile = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_IMAGE);
		if (pictureFile == null) {
			mCaptureBtn.setEnabled(true);
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			LogUtil.log("camera", "onpictureTaken degree" + deviceRotation);
			ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
			// getDeviceRotation yields only 0, 90, 180 or 270, and each maps to the matching EXIF
			// orientation constant.
			int orientation = ExifInterface.ORIENTATION_ROTATE_90;
			switch (deviceRotation) {
			case 0:
				orientation = ExifInterface.ORIENTATION_NORMAL;
				break;
			case 90:
				orientation = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				orientation = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				orientation = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			}
			LocationInfo locationInfo = MyApplication.getLocation();
			if (locationInfo != null) {
				// The coordinate is written as degrees, minutes and seconds of its absolute value,
				// with the sign carried by the reference letter: latitude -33.9 becomes 33.9 with
				// S.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GeoUtil.decimalToDMS(Math.abs(locationInfo.latitude)));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, locationInfo.latitude >= 0 ? "N" : "S");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GeoUtil.decimalToDMS(Math.abs(locationInfo.lontitude)));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, locationInfo.lontitude >= 0 ? "E" : "W");
			}
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
			Bitmap bitmap = getImageThumbnail(pictureFile.getAbsolutePath(), Preview_Bitmap_Size, Preview_Bitmap_Size);
			if (bitmap != null) {
				bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap );
				mPreviewView.setImageBitmap(bitmap);
			} else {
				String errlog = "bitmap null error, pictureFile path:" + pictureFile.getAbsolutePath();
				errlog += " data size:" + (data != null ? data.length : "null");
				CrashReport.postCatchedException(new Throwable(errlog));
			}
			mPreviewView.setVisibility(View.VISIBLE);
			mHasCaptured = true;

			mCancelIv.setVisibility(View.INVISIBLE);
			mCaptureBtn.setEnabled(true);

			// The camera stops its preview after takePicture, so it is restarted here for the next
			// shot.
			mCamera.startPreview();
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + pictureFile.getAbsolutePath())));

			if (GlobalSettings.autoUpload) {
				PhotoInfo pi = new PhotoInfo();
				pi.setPath_absolute(pictureFile.getAbsolutePath());
				pi.isVideo = false;
				pi.setSelfShot(true);

				if (locationInfo != null) {
					pi.location = locationInfo.address;
					pi.latitude = locationInfo.latitude;
					pi.longitude = locationInfo.lontitude;
				}
				photoUploadList.add(pi);

				// Photos are sent to the upload service in batches of 9; smaller remainders wait
				// for onDestroy.
				if(photoUploadList.size() >= 9) {
					autoUpload(photoUploadList);
				}
			}

			// The post-capture guide is shown only after the first photo or video ever taken.
			boolean captureGuide = SharedPrefer.getBoolean("com.brirenix.guide.first_capture_guide", false);
			if (!captureGuide) {
				showGuide4();
				SharedPrefer.setBoolean("com.brirenix.guide.first_capture_guide", true);
			}

		} catch (IOException e) {
			mCaptureBtn.setEnabled(true);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the list to the upload service and then clears it, so later captures start a new
	 * batch.
	 */
	private void autoUpload(ArrayList<PhotoInfo> uploadList) {
		Intent i = new Intent(this, UploadService.class);
		i.putExtra("upload_type", "upload_multi");
		i.putExtra("upload_path_list", uploadList);
		startService(i);
		uploadList.clear();
	}

	private Bitmap getVideoThumbnail(String filePath, int width, int height) {
		// Takes a mini-kind frame from the video and crops it to width x height; the intermediate
		// bitmap is recycled.
		return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND), width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Uses whichever axis feels more gravity. Example: ax 9.8 and ay 0.3 give 0; ay 9.6 gives 90;
	 * ay -9.6 gives 270.
	 */
	private int getDeviceRotation() {
		int ret = 0;
		if (Math.abs(mAx) > Math.abs(mAy)) {
			ret = mAx > 0 ? 0 : 180;
		} else {
			ret = mAy > 0 ? 90 : 270;
		}
		return ret;
	}

	private GestureListener onGestureListener = new GestureListener();

	private class GestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!mRecordingMode && e1 != null && e2 != null) {
				float deltax = e2.getX() - e1.getX();
				float deltay = e2.getY() - e1.getY();
				if (Math.abs(deltax) > Math.abs(deltay)) {
					SharedPrefer.setBoolean("com.brirenix.guide.swing_switch_camera", true);
					SwitchCamera(); // 左右滑动就是切换摄像头
				} else if (deltay > 0) {
					mCoolCtrlView.nextCool();
				} else {
					mCoolCtrlView.previousCool();
				}
			}
			return false;
		}

	}

	/**
	 * The flag is cleared before showing, so the first-run guide appears only once, followed by
	 * guide 3.
	 */
	private void showGuide() {
		boolean bShow = SharedPrefer.getBoolean("com.brirenix.guide.take_photo_2", true);
		if (bShow) {
			SharedPrefer.setBoolean("com.brirenix.guide.take_photo_2", false);
			showGuide2(true);
		}
	}

	/**
	 * Decodes the guide image on a worker thread and adds it as a full-screen overlay on the UI
	 * thread; tapping removes it and either chains to guide 3 or shows the press hint for 5
	 * seconds. If the bitmap is unusable, nothing is shown.
	 */
	private void showGuide2(final boolean bShowGuide3) {
		new Thread() {
			public void run() {
				final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(FaceuCameraActivity.this, R.drawable.baby_take_photo_guide2);
				if (CommonBitmapUtil.isUsable(bitmap)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = new ImageView(FaceuCameraActivity.this);
							iv.setImageBitmap(bitmap);
							iv.setScaleType(ScaleType.FIT_XY);
							containerRL.addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));

							iv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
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
										}, 5000);
									}
								}
							});
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Same overlay as showGuide2 with the third image; dismissing it always shows the press hint
	 * for 5 seconds.
	 */
	private void showGuide3() {
		new Thread() {
			public void run() {
				final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(FaceuCameraActivity.this, R.drawable.baby_take_photo_guide3);
				if (CommonBitmapUtil.isUsable(bitmap)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = new ImageView(FaceuCameraActivity.this);
							iv.setImageBitmap(bitmap);
							iv.setScaleType(ScaleType.FIT_XY);
							containerRL.addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));

							iv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									containerRL.removeView(iv);
									mPressCaptureTV.setVisibility(View.VISIBLE);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mPressCaptureTV.setVisibility(View.GONE);
										}
									}, 5000);
								}
							});
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Overlay shown after the first capture, centered over a dark background with alpha 180 out of
	 * 255; tapping removes it.
	 */
	private void showGuide4() {
		new Thread() {
			public void run() {
				final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(FaceuCameraActivity.this, R.drawable.baby_take_photo_guide4);
				if (CommonBitmapUtil.isUsable(bitmap)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = new ImageView(FaceuCameraActivity.this);
							iv.setImageBitmap(bitmap);
							iv.setBackgroundColor(Color.argb(180, 0, 0, 0));
							iv.setScaleType(ScaleType.FIT_CENTER);
							containerRL.addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
							iv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									containerRL.removeView(iv);
								}
							});
						}
					});
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && !BabyMainActivity.isOn) {
			startActiAndFinish(BabyMainActivity.class);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * During a session it asks before discarding: confirming clears the flags, deletes the
	 * segments and restores the idle controls. Outside a session it closes the screen.
	 */
	private void QuitCaptureVideo() {
			if(mRecordingMode) {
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
							mCaptureBtn.setImageBitmap(getSnapIcon(FaceuCameraActivity.this));
						} else {
							mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(FaceuCameraActivity.this, R.drawable.snap_icon_hd, 160));
						}

						mRecordProg.setVisibility(View.INVISIBLE);
						mSaveIv.setVisibility(View.INVISIBLE);
						mTenSecondIV.setVisibility(View.INVISIBLE);
						mSingleSecondIV.setVisibility(View.INVISIBLE);
						mPreviewView.setVisibility(View.VISIBLE);
						// The thumbnail stays visible only if something has been captured before;
						// otherwise it is hidden again.
						if (mHasCaptured) {
							mCancelIv.setVisibility(View.INVISIBLE);
						} else {
							mPreviewView.setVisibility(View.INVISIBLE);
						}
						mSwitchIv.setVisibility(View.VISIBLE);
						longVideoSwitchRL.setVisibility(View.VISIBLE);

						if (longVideoMode) {
							mBottomTipsTV.setVisibility(View.VISIBLE);
							mBottomTipsTV.setText(mLongVideoDuration+"秒长视频，完整记录宝宝故事");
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
	 * Toggles HD photo mode, only when idle. HD hides the effects view, makes the bottom bar
	 * opaque and sizes the preview to 4:3, so a 1080-pixel-wide screen gets 1440 pixels of height;
	 * normal mode restores full screen. The camera is then reopened on a worker thread so
	 * initCamera picks sizes for the new mode, and the buttons are re-enabled.
	 */
	private void switchCameraMode() {
		if (mCaptureStatus != CaptureStatus.idle) {
			return;
		}

		mCaptureStatus = CaptureStatus.switchMode;
		mSwitchIv.setEnabled(false);
		mCaptureBtn.setEnabled(false);

		if(!isHDMode){
			mSwitchIv.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this, R.drawable.snap_icon, Preview_Bitmap_Size));
			mCaptureBtn.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this, R.drawable.snap_icon_hd, 160));

			isHDMode = true;
			mCoolCtrlView.setVisibility(View.GONE);
			mCoolCtrlView.pauseMusic();
			findViewById(R.id.hd_banner_tv).setVisibility(View.VISIBLE);
			findViewById(R.id.camera_bottom_rl).getBackground().setAlpha(255);

			LayoutParams params = (LayoutParams) mCamPreview.getLayoutParams();
			params.width = mScreenWidth;
			params.height = mScreenWidth *4/3;
			mCamPreview.setLayoutParams(params);
			longVideoSwitchRL.setVisibility(View.INVISIBLE);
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
			findViewById(R.id.camera_bottom_rl).getBackground().setAlpha(100);
			LayoutParams params = (LayoutParams) mCamPreview.getLayoutParams();
			params.width = mScreenWidth;
			params.height = mScreenHeight;
			mCamPreview.setLayoutParams(params);
			longVideoSwitchRL.setVisibility(View.VISIBLE);
			if (longVideoMode) {
				mBottomTipsTV.setVisibility(View.VISIBLE);
				mBottomTipsTV.setText(mLongVideoDuration+"秒长视频，完整记录宝宝故事");
			} else {
				mBottomTipsTV.setVisibility(View.VISIBLE);
				setRandomHintText();
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				releaseCamera();
				try {
					mCamera = Camera.open(miCamera);
				}catch (RuntimeException ex) {
					return;
				}
				try {
					mCamera.setPreviewDisplay(mSurfaceHolder);
					initCamera();
				} catch (Exception e) {
				}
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

	/**
	 * 删除临时文件
	 */
	private void deleteTempFiles() {
		// Deletes every segment file listed and empties the list; the merged output file is not
		// touched.
		for (String fileStr : videoList) {
			new File(fileStr).delete();
		}
		videoList.clear();
	}

	private void switchLongVideoMode() {

		// Toggles the session limit between the long and short durations; the new limit applies
		// from the next beginRecording, which sets the progress bar maximum.
		if (longVideoMode == false) {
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
			mBottomTipsTV.setText(mLongVideoDuration+"秒长视频，完整记录宝宝故事");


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

	private void setRandomHintText() {
		// nextInt(999) gives 0 to 998, so even values (500 of them) pick the first hint and odd
		// values (499) the second.
		String [] texts = {"极省空间，无限拍视频", "左右滑动切换前后摄像头"};
		Random random = new Random();
		int n = random.nextInt(999);
		n = n%2;
		mBottomTipsTV.setText(texts[n]);
	}

	/**
	 * Shows the long/short switch together with the controller's menu; hideControlMenu hides both.
	 */
	private void showControlMenu() {
		longVideoSwitchRL.setVisibility(View.VISIBLE);
		mCoolCtrlView.showMenu();

	}

	/**
	 * Hides the long/short switch together with the controller's menu, reversing showControlMenu.
	 */
	private void hideControlMenu() {
		longVideoSwitchRL.setVisibility(View.INVISIBLE);
		mCoolCtrlView.hideMenu();
	}
}
