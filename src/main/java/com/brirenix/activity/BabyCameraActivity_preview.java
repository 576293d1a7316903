/*
 * Runs a camera screen that takes still photos and records pausable videos from a GL preview. It
 * has a standard mode with animated effects and face pendants, and an HD mode for plain photos.
 * Camera access goes through the CameraInterface2 singleton and recording through the
 * PreviewRecorder2 singleton, which is closed and reopened around camera switches, finished videos
 * and discarded ones. A long press begins or resumes recording and a release pauses it; a 100 ms
 * timer drives progress and stops at the mode's cap, after which finishRecording saves, queues the
 * upload and restores the idle controls. mCaptureStatus, mRecordingMode and mbRecording decide
 * which buttons act, and mTimerSyncObject guards the timer shared by the UI and timer threads.
 */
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
import android.hardware.Camera.PictureCallback;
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
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow.OnDismissListener;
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
import com.brirenix.camera.CameraInterface2;
import com.brirenix.camera.FrameCaptureListener;
import com.brirenix.camera.FramedGLSurfaceView2;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.GlobalSettings;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.ProgressDialog;
import com.brirenix.lbs.GeoUtil;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.log.HeHeDebug;
import com.brirenix.log.LogUtil;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.module.CoolImageHandlerUtil;
import com.brirenix.media.cool.view.CoolControllerView;
import com.brirenix.media.cool.view.CoolControllerView.CoolPendantCallback;
import com.brirenix.media2.camera.PreviewRecorder2;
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
 * The activity is its own click, long-click, surface, picture, sensor and pendant-menu callback,
 * so every UI and camera event arrives through one of the overridden methods below and shares the
 * same fields.
 */
public class BabyCameraActivity_preview extends BaseActivity implements
        OnClickListener, OnLongClickListener, Callback, PictureCallback,
        SensorEventListener, CoolPendantCallback {

    /**
     * Preference key that records whether the one-time microphone probe in onCreate has been
     * started; once it is true the probe never runs again.
     */
    private final String Ask_Audio_Perm = "com.ralmeza.brirenix.guide.ask_audio_permission";
    /**
     * Preference key set after the no-preview tooltip has been shown, so suspendRecording and
     * finishRecording display that tooltip at most once for this preference store.
     */
    private final String SHOW_NO_PREVIEW_TOOLTIP = "show_no_preview_tooltip";
    /**
     * Its surface is what doOpenCamera, switchCamera and doStartPreview render into, and it is
     * also the long-press and fling target for recording and camera switching.
     */
    private FramedGLSurfaceView2 mCamPreview;
    private CoolControllerView mCoolCtrlView;

    private ProgressBar mRecordProg;

    private ImageView mCaptureBtn;

    private ImageView mSaveIv;

    private ImageView mCancelIv;

    private String mOutputVideoPath;

    /**
     * Holds the shutter click loaded in onCreate; onClick plays sample id 1 from it and onDestroy
     * releases it.
     */
    private SoundPool mSoundPl;
    /**
     * When true, effects and music are off, long presses do not record, photos are saved without
     * effect or pendant and get an EXIF orientation tag.
     */
    private boolean isHDMode = false; // 高清模式
    /**
     * Pixel edge used for the rounded preview thumbnail and for the mode-switch icon.
     */
    private final int Preview_Bitmap_Size = 120;

    private TextView mHdBannerTV;

    /**
     * Photos waiting for batch upload; onPictureTaken flushes it once it holds 9 entries and
     * onDestroy flushes whatever is left.
     */
    private ArrayList<PhotoInfo> photoUploadList;

    /**
     * True from beginRecording until the video is finished or discarded, so it stays true while
     * paused; mbRecording is the flag that is true only while frames are being recorded.
     */
    private boolean mRecordingMode = false;

    /**
     * Static caches, filled lazily at 160 px by getRecorderIcon (this field) and getSnapIcon
     * (PauseIcon), and reused by every instance of the activity.
     */
    private static Bitmap CaptureIcon;

    private static Bitmap PauseIcon;
    private TextView mBottomTipsTV;

    private ImageView mTenSecondIV;

    private ImageView mSingleSecondIV;

    private ImageView mPreviewView;

    private ImageView mSwitchIv;

    private SurfaceHolder mSurfaceHolder;
    /**
     * Milliseconds recorded in the current video, advanced by 100 on each timer tick and kept
     * across pauses; beginRecording resets it to 0 for a new video.
     */
    private int mRecordMs;

    private RelativeLayout containerRL;

    /**
     * Non-null only while recording. It is created in startRecorderAndTimer and cancelled and
     * nulled under mTimerSyncObject by suspendRecording, the auto-stop in the timer task and
     * surfaceDestroyed, so only the first of them pauses the recorder.
     */
    private Timer mRecordTm;

    private Handler handler;

    /**
     * Latest accelerometer x and y from onSensorChanged; getDeviceRotation compares them to pick
     * the photo and video rotation.
     */
    private float mAx = 0, mAy = 0;

    private SensorManager sm;

    /**
     * Lets onResume skip re-registering the accelerometer on the first resume, because onCreate
     * already registered it.
     */
    boolean firstResume = true;

    private RelativeLayout longVideoSwitchRL;
    private ImageView shortVideoBtnIV;
    private ImageView longVideoBtnIV;
    private TextView shortVideoTV;
    private TextView longVideoTV;

    private TextView mPressCaptureTV;
    private ArrayList<PhotoInfo> videoUploadList;

    /**
     * Lock for mRecordTm; every stop path checks for null inside it so a timer already stopped by
     * another thread is not cancelled twice.
     */
    private Object mTimerSyncObject = new Object();

    /**
     * Set by a long click on the preview or capture button; the click that follows on the preview
     * then pauses recording once and clears it.
     */
    private boolean mbSurfaceLongClick = false;// 解决长按surfaceview时两次结束录制的Bug
    private boolean mbRecording;

    private ProgressDialog mProcDialog1;
    private boolean longVideoMode = false;
    /**
     * Short-video cap in seconds; onCreate overwrites it from the server config, while the
     * long-video cap below stays 60.
     */
    private int mShortVideoDuration = 15;
    private int mLongVideoDuration = 60;
    /**
     * Active cap in seconds for the selected short or long mode; beginRecording uses it for the
     * progress maximum and the timer task for auto-stop.
     */
    private int mMaxRecordDura;
    private GestureDetector gestureDetector;
    /**
     * Whether a photo or video thumbnail has been shown yet; after a failed save or a discard it
     * decides whether the thumbnail or the cancel button stays visible.
     */
    private boolean mHasCaptured = false;
    /**
     * Screen size in pixels; on devices without a permanent menu key the height includes the
     * navigation bar, whose height is kept separately.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mNavigationBarHeight = 0;

    /**
     * Measures the display and, where the navigation bar is on screen, replaces the usable height
     * with the full physical height. For example, a usable height of 1776 and a real height of
     * 1920 give mNavigationBarHeight 144 and mScreenHeight 1920. Any reflection failure is
     * swallowed, leaving the measured values and a bar height of 0.
     */
    public void getScreenResolution() {
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        mScreenHeight = metrics.heightPixels;
        mScreenWidth = metrics.widthPixels;

        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            // API 14 to 16 reads the hidden getRawHeight through reflection; API 17 and later
            // reads getRealSize into a Point, also by reflection.
            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
                try {
                    int height = (Integer) Display.class
                            .getMethod("getRawHeight").invoke(d);
                    mNavigationBarHeight = height - mScreenHeight;
                    mScreenHeight = height;
                } catch (Exception e) {
                }
            } else if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(
                            d, realSize);
                    int height = realSize.y;
                    mNavigationBarHeight = height - mScreenHeight;
                    mScreenHeight = height;
                } catch (Exception e) {
                }
            }
        }
        // Runs from onCreate before the layout is set, so the camera singleton has the screen size
        // before surfaceCreated opens the camera.
        CameraInterface2.getInstance()
                .setScreenSize(mScreenWidth, mScreenHeight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        long timeMillis = System.currentTimeMillis();

        getScreenResolution();

        // Registered before the preview surface exists so the first preview frames already reach
        // face detection.
        CameraInterface2.getInstance().setmFrameCaptureListener(
                mFrameDetectListener);

        // Draws under a translucent navigation bar, which is why the height above includes the bar
        // and the bottom controls are pushed up below.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            		WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_baby_camera_preview);
        // 停止人脸检测
        stopDetect();

        // The detector must exist before setViews, because the preview's touch listener and
        // onTouchEvent both feed it.
        gestureDetector = new GestureDetector(this, onGestureListener);
        getViews();
        setViews();

        mPreviewView.setAlpha(0.5f);

        // Raises the bottom control bar by the navigation bar height so it is not drawn under the
        // translucent bar.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            View bot = findViewById(R.id.camera_bottom_rl);
            LayoutParams params = (LayoutParams) bot.getLayoutParams();
            params.bottomMargin += mNavigationBarHeight;
            bot.setLayoutParams(params);
        }

        // 预载拍照音效的声音资源
        mSoundPl = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        // Sample loads asynchronously; play in onClick refers to id 1 for this sample.
        mSoundPl.load(this, R.raw.camera_click, 1); // 注册

        photoUploadList = new ArrayList<PhotoInfo>();
        videoUploadList = new ArrayList<PhotoInfo>();

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        firstResume = true;

        // One-time microphone probe: briefly starting an AudioRecord at 44.1 kHz mono 16-bit on a
        // background thread touches the microphone, and a failure is only printed. The recorder is
        // always released. The flag is written right after the thread starts, not after the probe
        // finishes.
        if (!SharedPrefer.getBoolean(Ask_Audio_Perm, false)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AudioRecord audio_recorder = null;
                    try {
                        audio_recorder = new AudioRecord(
                                MediaRecorder.AudioSource.MIC, 44100,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, 2 * 4096);
                        audio_recorder.startRecording();
                        audio_recorder.stop();
                    } catch (Exception e) { // 申请音频权限
                        e.printStackTrace(); // 如果AudioRecord实例抛出异常，则权限被拒绝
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

        // The screen starts in short mode, so the server-provided short length becomes the cap;
        // both labels show their lengths and the long one is dimmed.
        mShortVideoDuration = ServerConfig.getVideo_length_sec();
        mMaxRecordDura = mShortVideoDuration;
        shortVideoTV.setText(mShortVideoDuration + "s");
        longVideoTV.setText(mLongVideoDuration + "s");
        longVideoTV.setAlpha(0.4f);

        // 入场引导相关。
        int openCameraCount = SharedPrefer
                .getInt("com.brirenix.guide.open_camera_count", 1);// 默认为1
        // The count read here was stored by earlier opens and defaults to 1; the second open shows
        // guide 2 followed by the press hint, the third shows guide 3, others show neither here.
        if (openCameraCount == 2) {
            showGuide2(false);
        } else if (openCameraCount == 3) {// 入场引导相关。
            showGuide3();
        }
        // Incremented on every creation, so onResume and finishRecording read the value already
        // advanced for this open.
        SharedPrefer.setInt("com.brirenix.guide.open_camera_count",
                openCameraCount + 1);

        // Location runs while the camera is open so photos and videos can be tagged; onDestroy
        // stops it.
        MyApplication.lbsStart(); // 相机使用则开始定位。。
        mPressCaptureTV.setVisibility(View.GONE);
        // The key defaults to true and showGuide sets it false, so from the fourth open on, once
        // that guide has run, the press hint shows for 5 seconds.
        boolean missShow = SharedPrefer.getBoolean(
                "com.brirenix.guide.take_photo_2",
                true);
        if (!missShow && openCameraCount > 3) {
            mPressCaptureTV.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPressCaptureTV.setVisibility(View.GONE);
                }
            }, 5000);
        }

        // Converts the display rotation constant to degrees for the camera singleton; any other
        // value leaves 0.
        int surfaceOrientation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int degree = 0;
        switch (surfaceOrientation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
            default:
                break;
        }
        CameraInterface2.getInstance().setScreenRotationDegree(degree);
        // Slide-in transition; onPause plays the matching slide-out.
        overridePendingTransition(R.anim.anim_in_right_to_left,
                R.anim.anim_null);
    }

    /**
     * Sends the end command to the detection service through a start intent and logs the send
     * time.
     */
    private void stopDetect() {
        Intent intent = new Intent(this, DetectService.class);
        intent.putExtra("com.brirenix.detect.method", "com.brirenix.detect.end");
        MLogger.log("BBCCamera",
                "before send cmd END_DETECT, .systemTimeMs="
                        + System.currentTimeMillis());
        startService(intent);
    }

    /**
     * Sends the begin command to the same service; called from onDestroy.
     */
    private void startDetect() {
        Intent intent = new Intent(this, DetectService.class);
        intent.putExtra("com.brirenix.detect.method", "com.brirenix.detect.begin");
        startService(intent);
    }

    /**
     * Guards SwitchCamera against overlapping calls; only the background recorder thread clears
     * it, after the recorder has reopened.
     */
    private boolean isSwitching = false;

    /**
     * Flips between front and back cameras. A background thread closes the recorder, deletes the
     * file that close produced from the preview, reattaches the recorder to the camera singleton
     * and reopens it, while the camera switch itself runs on the calling thread at the same time.
     * Flings only reach this when no video session exists, so nothing recorded is lost.
     */
    private void SwitchCamera() {
        if (isSwitching) {
            return;
        }
        isSwitching = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                mOutputVideoPath = PreviewRecorder2.getInstance().close();
                if (!StringUtil.isEmpty(mOutputVideoPath) && new File(mOutputVideoPath).exists()) {
                    // 删除预览生成的文件
                    new File(mOutputVideoPath).delete();
                }
                PreviewRecorder2.getInstance().setPreviewSource(
                        CameraInterface2.getInstance());
                PreviewRecorder2.getInstance().open();
                isSwitching = false;
            }
        }).start();
        CameraInterface2.getInstance().switchCamera(mCamPreview.getmSurface(),
                isHDMode);
    }

    @Override
    protected void onResume() {
        // Count below 3 after onCreate's increment means the first two opens: a guide popup
        // appears after 1 second if the page is still on screen, and showGuide runs when it is
        // dismissed; later opens call showGuide directly.
        super.onResume();

        // 摄像头相关引导
        int openCameraCount = SharedPrefer
                .getInt("com.brirenix.guide.open_camera_count", 1);// 默认为1
        if (openCameraCount < 3) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pageState == PageState.onScreen) {
                        GuidePopupWindow pop = new GuidePopupWindow(
                                BabyCameraActivity_preview.this, 1);

                        pop.setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                showGuide();
                            }
                        });
                        pop.showAtLocation(getWindow().getDecorView(),
                                Gravity.CENTER, 0, 0);
                    }
                }
            }, 1000);
        } else {
            showGuide();
        }

        // Re-registers the accelerometer after onPause unregistered it; onPause also sets
        // firstResume false, so this runs on every resume but the first.
        if (!firstResume) {
            Sensor mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sm.registerListener(this, mSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            firstResume = false;
        }

        // Effect music plays only in standard mode; HD mode keeps it paused.
        if (!isHDMode) {
            mCoolCtrlView.playMusic();
        }
    }

    @Override
    protected void onPause() {
        // Slide-out transition; sensor updates and music stop while the page is hidden.
        overridePendingTransition(R.anim.anim_null, R.anim.anim_out_left_to_right);
        super.onPause();
        firstResume = false;
        sm.unregisterListener(this);
        mCoolCtrlView.pauseMusic();
    }

    /**
     * Loads the recorder icon once into the static cache and returns the cached bitmap afterwards.
     */
    private static Bitmap getRecorderIcon(Context context) {
        if (CaptureIcon == null) {
            CaptureIcon = CommonBitmapUtil.getScaleBitmap(context,
                    R.drawable.recorder_icon, 160);
        }
        return CaptureIcon;
    }

    /**
     * Same lazy static caching for the snap icon, which marks the idle photo state.
     */
    private static Bitmap getSnapIcon(Context context) {
        if (PauseIcon == null) {
            PauseIcon = CommonBitmapUtil.getScaleBitmap(context,
                    R.drawable.snap_icon, 160);
        }
        return PauseIcon;
    }

    /**
     * Looks up views, sets the initial photo-state visibility, hooks the surface callbacks and
     * applies the effect and pendant types passed in the intent extras "animate" and "face".
     */
    @Override
    protected void getViews() {
        mCaptureBtn = (ImageView) findViewById(R.id.imageButton1);
        mCamPreview = (FramedGLSurfaceView2) findViewById(R.id.surfaceView1);
        mCoolCtrlView = (CoolControllerView) findViewById(R.id.coolCtrlView);
        mRecordProg = (ProgressBar) findViewById(R.id.progressBar1);
        mSaveIv = (ImageView) findViewById(R.id.finish_iv);
        mCancelIv = (ImageView) findViewById(R.id.cancel_iv);
        mTenSecondIV = (ImageView) findViewById(R.id.ten_second_iv);
        mSingleSecondIV = (ImageView) findViewById(R.id.single_second_iv);
        mPreviewView = (ImageView) findViewById(R.id.preview_iv);
        mSwitchIv = (ImageView) findViewById(R.id.switch_iv);
        containerRL = (RelativeLayout) findViewById(R.id.container_rl);

        // Alpha 25 of 255 makes the bottom bar nearly transparent; switchCameraMode later sets 255
        // for HD and 100 for standard.
        findViewById(R.id.camera_bottom_rl).getBackground().setAlpha(25);

        mHdBannerTV = (TextView) findViewById(R.id.hd_banner_tv);
        // Banner text is the baby name plus the age relative to the birth date; it becomes visible
        // only in HD mode.
        mHdBannerTV.setText(MyApplication.getBabyName()
                + StringUtil.getDateRelative(MyApplication.getBirthMillis()));

        mBottomTipsTV = (TextView) findViewById(R.id.bottom_tips_tv);
        mBottomTipsTV.setVisibility(View.VISIBLE);
        setRandomHintText();

        mPressCaptureTV = (TextView) findViewById(R.id.press_capture_tv);

        // Starts in the idle photo state: snap icon, with save, progress and timer digits hidden.
        mCaptureBtn.setImageBitmap(getSnapIcon(this));
        mSwitchIv.setImageBitmap(CommonBitmapUtil.getScaleBitmap(this,
                R.drawable.hd_camera_small, Preview_Bitmap_Size));

        mSaveIv.setVisibility(View.INVISIBLE);
        mRecordProg.setVisibility(View.INVISIBLE);
        mTenSecondIV.setVisibility(View.INVISIBLE);
        mSingleSecondIV.setVisibility(View.INVISIBLE);

        // Adding this activity as the holder callback is what opens the camera in surfaceCreated
        // and releases it in surfaceDestroyed.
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

    /**
     * Wires listeners; the capture button takes both clicks (photo) and long clicks (record), and
     * the preview takes clicks, long clicks and flings.
     */
    @Override
    protected void setViews() {
        mCaptureBtn.setOnClickListener(this);
        mCaptureBtn.setOnLongClickListener(this);

        mSaveIv.setOnClickListener(this);
        mCancelIv.setOnClickListener(this);
        mSwitchIv.setOnClickListener(this);
        mPreviewView.setOnClickListener(this);

        mCaptureBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing the capture button while recording pauses; returning true consumes the
                // UP so the button's click, which would take a photo, does not fire.
                if (mRecordingMode && event.getAction() == MotionEvent.ACTION_UP
                        && mbRecording) {//录制中并且是UP事件才处理
                    suspendRecording();
                    return true;
                }
                return false;
            }
        });

        mCamPreview.setmActivity(this);
        mCamPreview.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Preview touches feed the gesture detector, whose fling handler switches cameras
                // or effects.
                return gestureDetector.onTouchEvent(event);
            }
        });
        mCamPreview.setOnClickListener(this);
        mCamPreview.setOnLongClickListener(this);
        longVideoSwitchRL.setOnClickListener(this);
        noPreviewTooltipsRL.setOnClickListener(this);
        mCoolCtrlView.setCoolPendantCallback(this);
    }

    @Override
    public void onSelectCoolPendant(PendantItem pendant) {
        longVideoSwitchRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPendantMenuShow() {
        longVideoSwitchRL.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With an unsaved video session a confirm dialog is shown; its cancel button does nothing
        // and its confirm button finishes the activity.
        if (mRecordingMode) {
            DialogUtil.getWXStringDialog(this, "退出提示", "你当前的视频未保存，确定退出吗？",
                    "取消", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, false)
                    .show();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending photos are handed to the upload service before teardown; the sound pool and
        // location are stopped, and the detection service is restarted.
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

    /**
     * Toggles between short and long video; the cap changes for the next video because the switch
     * row is hidden by hideControlMenu while a session runs. The active label turns pink and bold,
     * the other white, normal and dimmed.
     */
    private void switchLongVideoMode() {
        if (longVideoMode == false) { // 当前为短视频模式
            longVideoMode = true;
            mMaxRecordDura = mLongVideoDuration;

            shortVideoBtnIV.setVisibility(View.INVISIBLE);
            longVideoBtnIV.setVisibility(View.VISIBLE);
            shortVideoTV.setAlpha(0.4f);
            longVideoTV.setAlpha(1.0f);
            shortVideoTV.setTextColor(Color.parseColor("#ffffff"));
            longVideoTV.setTextColor(Color.parseColor("#ff8d98"));
            shortVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            longVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mBottomTipsTV.setVisibility(View.VISIBLE);
            // Long mode replaces the random hint with a fixed long-video tip that stays visible.
            mBottomTipsTV.setText(mLongVideoDuration + "秒长视频，完整记录宝宝故事");
        } else {
            longVideoMode = false;
            mMaxRecordDura = mShortVideoDuration;
            shortVideoBtnIV.setVisibility(View.VISIBLE);
            longVideoBtnIV.setVisibility(View.INVISIBLE);
            mBottomTipsTV.setVisibility(View.VISIBLE);
            setRandomHintText();
            shortVideoTV.setAlpha(1.0f);
            longVideoTV.setAlpha(0.4f);
            longVideoTV.setTextColor(Color.parseColor("#ffffff"));
            shortVideoTV.setTextColor(Color.parseColor("#ff8d98"));
            shortVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            longVideoTV.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    // 长按事件，长按开始录制
    private void beginRecording() {
        // Puts the UI in recording state: recorder icon, timer digits reset to 00, save and cancel
        // shown, thumbnail, mode switch and menus hidden.
        if (mBottomTipsTV.getVisibility() == View.VISIBLE) {
            mBottomTipsTV.setVisibility(View.GONE);
        }
        mCaptureBtn.setImageBitmap(getRecorderIcon(BabyCameraActivity_preview.this));
        mTenSecondIV.setVisibility(View.VISIBLE);
        mSingleSecondIV.setVisibility(View.VISIBLE);
        mTenSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(this,
                R.drawable.second_0));
        mSingleSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(this,
                R.drawable.second_0));
        mSaveIv.setVisibility(View.VISIBLE);
        mCancelIv.setVisibility(View.VISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
        mSwitchIv.setVisibility(View.INVISIBLE);
        hideControlMenu();
        // Only a new session sets the progress range, rotation and output path; mbRecording is set
        // either way.
        if (!mRecordingMode) {
            mRecordProg.setVisibility(View.VISIBLE);
            // Progress is in milliseconds, so a 15 s cap gives a maximum of 15000, reached after
            // 150 ticks of 100 ms.
            mRecordProg.setMax(mMaxRecordDura * 1000);
            mRecordProg.setProgress(0);
            mRecordMs = 0;
            // Rotation comes from the accelerometer and, for the front camera, 90 and 270 are
            // swapped, the same swap onPictureTaken applies to photos.
            int degree = getDeviceRotation();
            LogUtil.log("cameraPrevew", "degree:" + degree);
            if (CameraInterface2.getInstance().getMiCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switch (degree) {
                    case 90:
                        degree = 270;
                        break;
                    case 270:
                        degree = 90;
                        break;
                    default:
                        break;
                }
            }
            PreviewRecorder2.getInstance().setRotateDegree(degree);
            // Recording starts before the path is set; finishRecording later replaces this path
            // with the one returned by close.
            startRecorderAndTimer();
            mOutputVideoPath = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_VIDEO).toString();
            mRecordingMode = true;
        }
        mbRecording = true;
    }

    // 继续录制
    private void continueRecording() {
        mbRecording = true;
        mCaptureBtn.setImageBitmap(getRecorderIcon(BabyCameraActivity_preview.this));
        startRecorderAndTimer();
    }

    // 录制完成
    private void finishRecording() {
        // Marks the save in progress so the finish button and mode switch ignore presses, and
        // clears both recording flags. When the page is not on screen only these fields change.
        mCaptureStatus = CaptureStatus.saveVideo;
        mSaveIv.setEnabled(false);
        mRecordingMode = false;
        mbRecording = false;

        if (pageState == PageState.onScreen) {
            mProcDialog1 = DialogUtil.getProgressDialog(
                    BabyCameraActivity_preview.this,
                    "正在处理，请稍后...", false);
            mProcDialog1.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // close returns the finished video's path; reattaching and reopening right
                    // away prepares the recorder for the next long press.
                    mOutputVideoPath = PreviewRecorder2.getInstance().close();
                    PreviewRecorder2.getInstance().setPreviewSource(
                            CameraInterface2.getInstance());
                    PreviewRecorder2.getInstance().open();
                    try {
                        // Each video is queued and sent to the upload service immediately, with
                        // effect, pendant, music, camera and location details, unlike photos,
                        // which are batched by 9.
                        if (GlobalSettings.autoUpload) {
                            PhotoInfo pi = new PhotoInfo();
                            pi.setPath_absolute(mOutputVideoPath);
                            pi.isVideo = true;
                            pi.setSelfShot(true);
                            pi.coolType = mCoolCtrlView.getCoolType();
                            pi.coolPendant = mCoolCtrlView.getCurrentPendant();
                            pi.hasMusicEffect = mCoolCtrlView.hasMusicEffect();
                            pi.isFrontCamera = CameraInterface2.getInstance()
                                    .getMiCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT;
                            LocationInfo location = MyApplication
                                    .getLocation();
                            if (location != null) {
                                pi.location = location.address;
                                pi.latitude = location.latitude;
                                pi.longitude = location.lontitude;
                            }
                            videoUploadList.add(pi);
                            autoUpload(videoUploadList);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isHDMode) {
                                    mCaptureBtn
                                            .setImageBitmap(getSnapIcon(BabyCameraActivity_preview.this));
                                } else {
                                    mCaptureBtn.setImageBitmap(CommonBitmapUtil
                                            .getScaleBitmap(
                                                    BabyCameraActivity_preview.this,
                                                    R.drawable.snap_icon_hd,
                                                    160));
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
                                    mBottomTipsTV
                                            .setVisibility(View.VISIBLE);
                                    mBottomTipsTV.setText(mLongVideoDuration
                                            + "秒长视频，完整记录宝宝故事");
                                } else {
                                    mBottomTipsTV
                                            .setVisibility(View.VISIBLE);
                                    setRandomHintText();
                                }
                                // If building the rounded thumbnail throws, an earlier capture
                                // keeps its thumbnail shown, otherwise the cancel button stays so
                                // the user can leave; either way a failure toast is shown.
                                try {
                                    mPreviewView
                                            .setImageBitmap(BitmapUtil
                                                    .getRoundedCornerBitmap(getVideoThumbnail(
                                                            mOutputVideoPath,
                                                            Preview_Bitmap_Size,
                                                            Preview_Bitmap_Size)));
                                    mPreviewView
                                            .setVisibility(View.VISIBLE);
                                    mHasCaptured = true;
                                } catch (Exception e) {
                                    if (mHasCaptured) {
                                        mPreviewView
                                                .setVisibility(View.VISIBLE);
                                        mCancelIv
                                                .setVisibility(View.INVISIBLE);
                                    } else {
                                        mCancelIv
                                                .setVisibility(View.VISIBLE);
                                        mPreviewView.setVisibility(View.INVISIBLE);
                                    }
                                    toastString("视频保存失败");
                                }
                                // Back to idle here, which re-enables the finish button and mode
                                // switch for the next video.
                                mCaptureStatus = CaptureStatus.idle;

                                // The media scanner broadcast makes the gallery index the new
                                // file.
                                sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://"
                                                + mOutputVideoPath)));

                                // On the first saved video the first-capture flag is stored; if
                                // the no-preview condition is also present, delayShowFirstCapture
                                // is set until the tooltip is tapped.
                                boolean showFirstCapture = SharedPrefer.getBoolean(
                                        "com.brirenix.guide.first_capture_guide", false);
                                if (!showFirstCapture) {
                                    if (mNoPreviewCallback  && !SharedPrefer.getBoolean(SHOW_NO_PREVIEW_TOOLTIP, false)) {
                                        delayShowFirstCapture = true;
                                    }
                                    SharedPrefer
                                            .setBoolean(
                                                    "com.brirenix.guide.first_capture_guide",
                                                    true);
                                }
                                // Shows the no-preview tooltip once ever, when
                                // checkPreviewCallback found no recent frames while a pendant was
                                // selected.
                                if (mNoPreviewCallback  && !SharedPrefer.getBoolean(SHOW_NO_PREVIEW_TOOLTIP, false)) {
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

                    // Runs even when processing threw, so the progress dialog is always dismissed;
                    // during the first two opens the second guide popup follows.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProcDialog1.dismiss();
                            // 摄像头相关引导
                            int openCameraCount = SharedPrefer.getInt(
                                    "com.brirenix.guide.open_camera_count", 1);
                            if (openCameraCount < 3) {
                                GuidePopupWindow pop = new GuidePopupWindow(
                                        BabyCameraActivity_preview.this, 2);
                                pop.showAtLocation(getWindow().getDecorView(),
                                        Gravity.CENTER, 0, 0);
                            }
                        }
                    });

                    // Counts each video, by effect type and by pendant id, using a fixed
                    // placeholder label when none is selected.
                    UmengEvent.sendCountData("capture_video_count");
                    String coolType = mCoolCtrlView.getCoolType();
                    if (StringUtil.isEmpty(coolType)) {
                        coolType = "无";
                    }
                    UmengEvent.sendCountData(
                            "capture_video_count_with_animate_type", coolType);
                    PendantItem pendant = mCoolCtrlView.getCurrentPendant();
                    UmengEvent
                            .sendCountData(
                                    "capture_video_count_with_face_type",
                                    pendant == null ? "无" : pendant.id);

                    if (T0Event.isT0()) {
                        UmengEvent.sendCountData("t0_captureVideo");
                    }
                }
            }).start();
            // Re-enabled right away, before the worker thread has finished.
            mCaptureBtn.setEnabled(true);
        }
    }

    /**
     * Pauses recording. Music resumes and the capture button is disabled until the pause
     * completes. If the timer is already gone, another stop path won, so the status returns to
     * idle without pausing the recorder again; otherwise the timer is cancelled, frame arrival is
     * checked for the tooltip, and the recorder pauses on a worker thread.
     */
    private void suspendRecording() {
        LogUtil.log("camera", "suspendRecording");
        mCoolCtrlView.playMusic();
        mCaptureStatus = CaptureStatus.suspendCapture;
        mCaptureBtn.setEnabled(false);
        mbRecording = false;
        synchronized (mTimerSyncObject) {
            if (mRecordTm == null)
            {
                mCaptureStatus = CaptureStatus.idle;
                mCaptureBtn.setEnabled(true);
                return;
            }
            mRecordTm.cancel();
            mRecordTm = null;
        }
        checkPreviewCallback();
        if (mNoPreviewCallback && !SharedPrefer.getBoolean(SHOW_NO_PREVIEW_TOOLTIP, false)) {
            noPreviewTooltipsRL.setVisibility(View.VISIBLE);
            mNoPreviewCallback = false;
            SharedPrefer.setBoolean(SHOW_NO_PREVIEW_TOOLTIP, true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PreviewRecorder2.getInstance().pauseRecording();
                } catch (Exception e) {

                } finally {
                    // Restores the mode-appropriate snap icon on the UI thread even if pausing
                    // threw; the status goes back to idle from the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isHDMode) {
                                mCaptureBtn
                                        .setImageBitmap(getSnapIcon(BabyCameraActivity_preview.this));
                            } else {
                                mCaptureBtn.setImageBitmap(CommonBitmapUtil
                                        .getScaleBitmap(BabyCameraActivity_preview.this,
                                                R.drawable.snap_icon_hd, 160));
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
     * Pauses music, resumes the recorder and starts a 100 ms fixed-delay timer. Each tick adds 100
     * ms, refreshes the progress on the UI thread and, at the cap, stops the timer and recorder
     * under the lock and calls finishRecording on the UI thread. Failures are logged and sent to
     * the crash reporter.
     */
    private void startRecorderAndTimer() {
        try {
            mCoolCtrlView.pauseMusic();
            PreviewRecorder2.getInstance().resumeRecording();

            LogUtil.log("camera", "recorder start success");

            mRecordTm = new Timer();
            mRecordTm.schedule(new TimerTask() {
                @Override
                public void run() {
                    mRecordMs += 100;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecordProg.setProgress(mRecordMs);
                            // Digits update on whole seconds: 23000 ms gives 23 seconds, tens
                            // digit 2 and ones digit 3, picked by offsetting from second_0, so the
                            // ten digit drawables must have consecutive ids.
                            if (mRecordMs % 1000 == 0) {
                                int seconds = mRecordMs / 1000;
                                mTenSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(BabyCameraActivity_preview.this,
                                        R.drawable.second_0 + seconds / 10));
                                mSingleSecondIV.setImageBitmap(BitmapGetter.getResourceBitmap(BabyCameraActivity_preview.this,
                                        R.drawable.second_0 + seconds % 10));
                            }
                        }
                    });

                    // With a 15 s cap, tick 150 brings mRecordMs to 15000 and 15000 - 15000 = 0
                    // triggers the stop.
                    if (mMaxRecordDura * 1000 - mRecordMs <= 0) {// 停止录制
                        synchronized (mTimerSyncObject) {
                            // suspendRecording or surfaceDestroyed may already have stopped the
                            // timer; returning here keeps the recorder from being paused twice.
                            if (mRecordTm == null) {
                                return;
                            }

                            checkPreviewCallback();
                            mRecordTm.cancel();
                            mRecordTm = null;

                            try {
                                PreviewRecorder2.getInstance().pauseRecording();
                            } catch (Exception e) {

                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishRecording();
                            }
                        });
                    }
                }
            }, 0, 100);
        } catch (Exception e) {
            LogUtil.log("camera", e.getMessage());
            CrashReport.postCatchedException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id.
        int id = v.getId();
        switch (id) {
            case R.id.surfaceView1:
                // A click on the preview only acts right after a long press: it pauses recording
                // once, and any later click is ignored.
                if (mbSurfaceLongClick) {// 长按录制后抬起则暂停录制
                    if (mbRecording) {
                        suspendRecording();
                    }
                    mbSurfaceLongClick = false;
                }
                break;
            case R.id.long_video_rl:
                switchLongVideoMode();
                break;
            case R.id.no_preview_tooltips:
                // Tapping the tooltip hides it and clears the pending first-capture marker.
                noPreviewTooltipsRL.setVisibility(View.GONE);
                if (delayShowFirstCapture) {
                    delayShowFirstCapture = false;
                }
                break;
            case R.id.cancel_iv:
                QuitCaptureVideo();
                break;
            case R.id.imageButton1:
                // Disabled until onPictureTaken re-enables it, or right away if the call throws.
                // The shutter volume is the system stream's current over max, for example 5/7 ≈
                // 0.71 on both channels. Photo counters are sent even if the capture failed.
                mCaptureBtn.setEnabled(false);
                try {
                    CameraInterface2.getInstance().doTakePicture(
                            BabyCameraActivity_preview.this);
                    // 拍照铃声
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float currVolume = audioManager
                            .getStreamVolume(AudioManager.STREAM_SYSTEM);
                    float maxVolume = audioManager
                            .getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                    float volume = currVolume / maxVolume;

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

                break;
            case R.id.finish_iv:
                // Finishing is only allowed when idle, not while a pause, save or mode switch is
                // in progress.
                if (mCaptureStatus == CaptureStatus.idle) {// 结束录制
                    LogUtil.log("camera", "press finish");
                    finishRecording();
                }
                break;
            case R.id.preview_iv:
                // Tapping the thumbnail asks to discard during a session, otherwise leaves the
                // screen.
                QuitCaptureVideo();
                break;
            case R.id.switch_iv:
                switchCameraMode();
                break;
            default:
                break;
        }
    }

    /**
     * Long press in standard mode starts a new video or resumes a paused one; during recording it
     * does nothing more. It then arms mbSurfaceLongClick. Returning false lets the release deliver
     * a click as well, which onClick uses on the preview to pause.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.surfaceView1:// 开始录制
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
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the preview also go to the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Opens the camera in the current mode once the GL view has a surface; a null pointer during
     * open is ignored.
     */
    @Override
    @SuppressLint("NewApi")
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("zxf", "surfacecreated");
        if (mCamPreview.getmSurface() != null) {
            try {
                CameraInterface2.getInstance().doOpenCamera(
                        mCamPreview.getmSurface(), isHDMode);
            } catch (NullPointerException e){

            }
        }
    }

    /**
     * If recording when the surface goes away, the timer stops, the recorder pauses and the idle
     * snap icon returns. The camera is released in every case and reopened by the next
     * surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("zxf", "surfaceDestroyed");
        synchronized (mTimerSyncObject) {
            if (mRecordTm != null) {
                mRecordTm.cancel();
                mRecordTm = null;
                try {
                    PreviewRecorder2.getInstance().pauseRecording();
                } catch (Exception e) {
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCaptureBtn.setImageBitmap(getSnapIcon(BabyCameraActivity_preview.this));
                            mCaptureBtn.setEnabled(true);
                        }
                    });
                    mCaptureStatus = CaptureStatus.idle;
                }
            }
        }
        CameraInterface2.getInstance().releaseCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.e("zxf", "surfacechanged");
    }

    /**
     * Scales the image file at the path to width by height through CommonBitmapUtil.
     */
    private Bitmap getImageThumbnail(String imagePath, int width, int height) {
        return CommonBitmapUtil.getScaleBitmap(imagePath, width, height);
    }

    /**
     * Saves a taken photo. The rotation comes from the accelerometer with 90 and 270 swapped for
     * the front camera. Effects and pendant are applied only outside HD mode. GPS tags go into
     * EXIF, along with an orientation tag in HD mode, and the photo is queued for upload. The
     * finally block always restores the preview and the capture button.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        int degree = getDeviceRotation();
        int miCamera = CameraInterface2.getInstance().getMiCamera();
        try {
            if (miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                switch (degree) {
                    case 90:
                        degree = 270;
                        break;
                    case 270:
                        degree = 90;
                        break;
                    default:
                        break;
                }
            }
            String savePath = CoolImageHandlerUtil.saveCoolImage(data, degree,
                    System.currentTimeMillis(),
                    isHDMode ? null : mCoolCtrlView.getCoolType(),
                    isHDMode ? null : mCoolCtrlView.getCurrentPendant(), isHDMode,
                    CameraInterface2.getInstance().getMiCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT);

            // 更新图库
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .parse("file://" + savePath)));

            if (StringUtil.isEmpty(savePath)) {
                // An empty save path ends here, but the finally block still shows the thumbnail
                // view, re-enables capture and restarts the preview.
                return;
            }

            ExifInterface exif = new ExifInterface(savePath);
            LocationInfo location = MyApplication.getLocation();

            // Coordinates are stored as degrees-minutes-seconds of the absolute value, with the
            // hemisphere taken from the sign; latitude -33.9 is written as the DMS of 33.9 with
            // ref S.
            if (location != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                        GeoUtil.decimalToDMS(Math.abs(location.latitude)));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                        location.latitude >= 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                        GeoUtil.decimalToDMS(Math.abs(location.lontitude)));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                        location.lontitude >= 0 ? "E" : "W");
            }
            if (isHDMode) {
                // getDeviceRotation returns only 0, 90, 180 or 270, so each maps to its matching
                // EXIF constant and the initial value is replaced.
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
                        break;
                    default:
                        break;
                }
                exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                        Integer.toString(tagOrientation));
            }
            exif.saveAttributes();

            // Thumbnail decoded at 120 px and rounded; an unusable bitmap leaves the previous
            // thumbnail.
            Bitmap thumpBitmap = CommonBitmapUtil.getBitmap(savePath,
                    Preview_Bitmap_Size);
            if (CommonBitmapUtil.isUsable(thumpBitmap)) {
                thumpBitmap = BitmapUtil.getRoundedCornerBitmap(thumpBitmap);
                mPreviewView.setImageBitmap(thumpBitmap);
            }

            if (GlobalSettings.autoUpload) {
                PhotoInfo pi = new PhotoInfo();
                pi.setPath_absolute(savePath);
                pi.isVideo = false;
                pi.setSelfShot(true);
                // Standard-mode photos are marked as not needing compression; HD photos keep the
                // PhotoInfo default.
                if (!isHDMode) {
                    pi.needCompress = false;
                }
                if (location != null) {
                    pi.location = location.address;
                    pi.latitude = location.latitude;
                    pi.longitude = location.lontitude;
                }

                photoUploadList.add(pi);
                // Photos go up in batches: the ninth queued photo sends all nine and empties the
                // list; leftovers go in onDestroy.
                if (photoUploadList.size() >= 9) {
                    autoUpload(photoUploadList);
                }
            }
        } catch (IOException e) {
            HeHeDebug.e("take picture : " + e.toString());
            e.printStackTrace();
        } finally {
            // Runs on success, early return and IOException alike; the camera's preview is stopped
            // after a picture, so it is restarted here.
            mPreviewView.setVisibility(View.VISIBLE);
            mHasCaptured = true;
            mCancelIv.setVisibility(View.INVISIBLE);
            mCaptureBtn.setEnabled(true);
            CameraInterface2.getInstance().doStartPreview(
                    mCamPreview.getmSurface());

            boolean showFirstCapture = SharedPrefer.getBoolean(
                    "com.brirenix.guide.first_capture_guide", false);
            if (!showFirstCapture) {
                SharedPrefer.setBoolean(
                        "com.brirenix.guide.first_capture_guide", true);
            }
        }
    }

    /**
     * Sends the list to the upload service as a multi-item upload, then clears it so the caller's
     * list starts the next batch empty.
     */
    private void autoUpload(ArrayList<PhotoInfo> uploadList) {
        Intent uploadIntent = new Intent(BabyCameraActivity_preview.this,
                UploadService.class);
        uploadIntent.putExtra("upload_type", "upload_multi");
        uploadIntent.putExtra("upload_path_list", uploadList);
        startService(uploadIntent);
        uploadList.clear();
    }

    /**
     * Takes a mini-kind frame from the video and crops and scales it to width by height, 120 by
     * 120 here, recycling the intermediate bitmap.
     */
    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Video.Thumbnails.MINI_KIND);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Picks the rotation from the stronger of the x and y gravity components: ax 9.5, ay 0.3 gives
     * 0; ax -9.5 gives 180; ay 9.7 with small ax gives 90; ay -9.7 gives 270.
     */
    private int getDeviceRotation() {
        int degree = 0;
        if (Math.abs(mAx) > Math.abs(mAy)) {
            degree = mAx > 0 ? 0 : 180;
        } else {
            degree = mAy > 0 ? 90 : 270;
        }

        return degree;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only x and y are kept; z plays no part in rotation.
        if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) {
            float[] values = event.values;
            mAx = values[0];
            mAy = values[1];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // 引导操作
    private void showGuide() {
        // Runs guide 2, and guide 3 after it, only once: the key defaults to true and is set false
        // here.
        boolean missShow = SharedPrefer.getBoolean(
                "com.brirenix.guide.take_photo_2",
                true);
        if (missShow) {
            SharedPrefer.setBoolean("com.brirenix.guide.take_photo_2",
                    false);
            showGuide2(true);
        }
    }

    /**
     * Decodes the guide image off the UI thread, then adds it as a full-screen overlay; tapping
     * removes it and either chains to guide 3 or shows the press hint for 5 seconds. An unusable
     * bitmap shows nothing.
     */
    private void showGuide2(final boolean bShowGuide3) {
        new Thread() {
            public void run() {
                final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(
                        BabyCameraActivity_preview.this,
                        R.drawable.baby_take_photo_guide2);
                if (CommonBitmapUtil.isUsable(bitmap))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ImageView iv = new ImageView(
                                    BabyCameraActivity_preview.this);
                            iv.setImageBitmap(bitmap);
                            iv.setScaleType(ScaleType.FIT_XY);
                            containerRL.addView(iv,
                                    new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT));
                            iv.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    containerRL.removeView(iv);
                                    if (bShowGuide3)
                                        showGuide3();
                                    else {
                                        mPressCaptureTV
                                                .setVisibility(View.VISIBLE);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPressCaptureTV
                                                        .setVisibility(View.GONE);
                                            }
                                        }, 5000);
                                    }
                                }
                            });
                        }
                    });
            }
        }.start();
    }

    /**
     * Same overlay flow for guide 3; tapping it removes the overlay and shows the press hint for 5
     * seconds.
     */
    private void showGuide3() {
        new Thread() {
            public void run() {
                final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(
                        BabyCameraActivity_preview.this,
                        R.drawable.baby_take_photo_guide3);
                if (CommonBitmapUtil.isUsable(bitmap))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ImageView iv = new ImageView(
                                    BabyCameraActivity_preview.this);
                            iv.setImageBitmap(bitmap);
                            iv.setScaleType(ScaleType.FIT_XY);
                            containerRL.addView(iv,
                                    new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT));
                            iv.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    containerRL.removeView(iv);
                                    mPressCaptureTV.setVisibility(View.VISIBLE);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPressCaptureTV
                                                    .setVisibility(View.GONE);
                                        }
                                    }, 5000);
                                }
                            });
                        }
                    });
            }
        }.start();
    }

    /**
     * Same overlay flow with a dark translucent background, alpha 180, and the image centered;
     * tapping only removes it.
     */
    private void showGuide4() {
        new Thread() {
            public void run() {
                final Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(
                        BabyCameraActivity_preview.this,
                        R.drawable.baby_take_photo_guide4);
                if (CommonBitmapUtil.isUsable(bitmap))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ImageView iv = new ImageView(
                                    BabyCameraActivity_preview.this);
                            iv.setImageBitmap(bitmap);
                            iv.setBackgroundColor(Color.argb(180, 0, 0, 0));
                            iv.setScaleType(ScaleType.FIT_CENTER);
                            containerRL.addView(iv,
                                    new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT));
                            iv.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    containerRL.removeView(iv);
                                }
                            });
                        }
                    });
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the main activity is not running opens it and finishes this one, returning
        // true so onBackPressed does not run; otherwise the default handling leads to
        // onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && !BabyMainActivity.isOn) {
            startActiAndFinish(BabyMainActivity.class);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Overlay explaining missing preview frames, shown once when recording stops with a pendant
     * selected and no recent frames.
     */
    RelativeLayout noPreviewTooltipsRL;
    /**
     * Receives NV21 preview frames. It acts only while a pendant is selected (or the controller
     * view is not yet set), stamping the frame time for checkPreviewCallback. One detection thread
     * runs at a time, followed by a 150 ms sleep, and frames arriving meanwhile are skipped.
     */
    FrameCaptureListener mFrameDetectListener = new FrameCaptureListener() {

        @Override
        public void onFrameNV21(final byte[] nv21Data, final int w, final int h,
                                final int rotateDegree, final boolean isFront) {
            if (mCoolCtrlView == null ||
                    mCoolCtrlView.getCurrentPendant() != null) {
                mLastFrameCallbackMillis = System.currentTimeMillis();
                if (!isInDetectingFace) {
                    isInDetectingFace = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Rect rect = new Rect();
                                int num = PhotoDetect.getInstance().detectFace4(
                                        nv21Data, w, h, rotateDegree,
                                        isFront ? -1 : 0, rect);
                                // A found face is drawn against frame bounds h wide and w tall,
                                // the frame's dimensions swapped; no face clears the rectangle.
                                if (num > 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Rect rect0 = new Rect();
                                            rect0.set(0, 0, h, w);
                                            mCoolCtrlView.setFaceRect(rect0, rect);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCoolCtrlView.setFaceRect(null, null);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Cleared only after the sleep, so detections start at most about 150
                            // ms after the previous one ends.
                            isInDetectingFace = false;
                        }
                    }).start();
                }
            }
        }
    };

    // 是否没有收到预览回调
    boolean mNoPreviewCallback = false;

    // 检查是否没有预览窗口的回调。
    public void checkPreviewCallback() {
        // Flags missing frames when none arrived in the last 500 ms while a pendant is selected:
        // last frame at 1000, now 1700 gives 700 > 500. With no frame ever, the stamp is 0 and the
        // check is true.
        if (System.currentTimeMillis() - mLastFrameCallbackMillis > 500 &&
                mCoolCtrlView.getCurrentPendant() != null) {
            mNoPreviewCallback = true;
        }
    }


    /**
     * idle allows finishing and mode switching; the other values mark a pause, a save or a mode
     * switch in progress.
     */
    enum CaptureStatus {
        idle,
        suspendCapture,
        saveVideo,
        switchMode,
    }

    /**
     * Written from the UI thread and worker threads without the timer lock.
     */
    CaptureStatus mCaptureStatus = CaptureStatus.idle;

    /**
     * True while a face detection thread is running; checked and set only on the frame callback's
     * thread before the thread starts.
     */
    boolean isInDetectingFace = false;

    /**
     * Time of the last frame received while a pendant was selected; 0 until the first.
     */
    long mLastFrameCallbackMillis = 0;

    /** 新建手势监听器 */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // 横向滑动切换前后摄像头，纵向滑动切换特效
            if (!mRecordingMode && e1 != null && e2 != null) {
                // Only without a video session: a horizontal-dominant fling (dx 300, dy -40)
                // switches camera, a vertical one moves to the next effect when downward and to
                // the previous when upward. Returns false so the event is not claimed.
                float x = e2.getX() - e1.getX();
                float y = e2.getY() - e1.getY();
                if (Math.abs(x) > Math.abs(y)) {
                    SharedPrefer.setBoolean("com.brirenix.guide.swing_switch_camera", true);
                    SwitchCamera();
                } else {
                    if (y > .0f) {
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
     * During a session, asks before discarding: confirm clears both flags, then on a worker thread
     * quits the recorder, dropping the video, and reattaches and reopens it. The UI returns to
     * idle, and the thumbnail stays only if something was captured before. Without a session it
     * finishes the activity.
     */
    private void QuitCaptureVideo() {
        if (mRecordingMode) {
            DialogUtil
                    .getWXStringDialog(this, "放弃拍摄", "你当前的视频未保存，确定放弃吗？",
                            "取消", "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mRecordingMode = false;
                                    mbRecording = false;

                                    mProcDialog1 = DialogUtil.getProgressDialog(
                                            BabyCameraActivity_preview.this,
                                            "正在处理，请稍后...", false);
                                    mProcDialog1.show();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PreviewRecorder2.getInstance().quit();
                                            PreviewRecorder2.getInstance().
                                                    setPreviewSource(CameraInterface2
                                                            .getInstance());
                                            PreviewRecorder2.getInstance().open();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mProcDialog1.dismiss();
                                                }
                                            });

                                        }
                                    }).start();

                                    if (!isHDMode) {
                                        mCaptureBtn
                                                .setImageBitmap(getSnapIcon(BabyCameraActivity_preview.this));
                                    } else {
                                        mCaptureBtn.setImageBitmap(CommonBitmapUtil
                                                .getScaleBitmap(BabyCameraActivity_preview.this,
                                                        R.drawable.snap_icon_hd, 160));
                                    }

                                    mRecordProg.setVisibility(View.INVISIBLE);
                                    mSaveIv.setVisibility(View.INVISIBLE);
                                    mTenSecondIV.setVisibility(View.INVISIBLE);
                                    mSingleSecondIV.setVisibility(View.INVISIBLE);
                                    mPreviewView.setVisibility(View.VISIBLE);
                                    if (mHasCaptured) {
                                        mCancelIv.setVisibility(View.INVISIBLE);
                                    } else {
                                        mPreviewView
                                                .setVisibility(View.INVISIBLE);
                                    }
                                    mSwitchIv.setVisibility(View.VISIBLE);
                                    showControlMenu();
                                    if (longVideoMode) {
                                        mBottomTipsTV
                                                .setVisibility(View.VISIBLE);
                                        mBottomTipsTV.setText(mLongVideoDuration
                                                + "秒长视频，完整记录宝宝故事");
                                    } else {
                                        mBottomTipsTV
                                                .setVisibility(View.VISIBLE);
                                        setRandomHintText();
                                    }

                                }
                            }, false).show();
        } else {
            finish();
        }
    }

    /**
     * Set when the first saved video coincides with the no-preview tooltip, and cleared when the
     * tooltip is tapped.
     */
    boolean delayShowFirstCapture = false;

    /**
     * Toggles HD and standard mode, only when idle. Both buttons are disabled, the UI is swapped,
     * then a worker thread releases and reopens the camera in the new mode before re-enabling the
     * buttons and returning to idle. A null pointer during open is ignored.
     */
    private void switchCameraMode() {
        if (mCaptureStatus == CaptureStatus.idle) {
            mCaptureStatus = CaptureStatus.switchMode;
            mSwitchIv.setEnabled(false);
            mCaptureBtn.setEnabled(false);
            if (!isHDMode) {
                mSwitchIv.setImageBitmap(CommonBitmapUtil
                        .getScaleBitmap(this, R.drawable.snap_icon,
                                Preview_Bitmap_Size));
                mCaptureBtn.setImageBitmap(CommonBitmapUtil
                        .getScaleBitmap(this, R.drawable.snap_icon_hd,
                                160));
                isHDMode = true;
                mCoolCtrlView.setVisibility(View.GONE);
                mCoolCtrlView.pauseMusic();
                findViewById(R.id.hd_banner_tv).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.camera_bottom_rl).getBackground().setAlpha(255);
                LayoutParams params = (LayoutParams) mCamPreview.getLayoutParams();
                params.width = mScreenWidth;
                // HD uses a 4:3 preview, for example 1080 wide and 1440 tall, instead of the full
                // screen.
                params.height = mScreenWidth * 4 / 3;
                mCamPreview.setLayoutParams(params);
                hideControlMenu();

                mBottomTipsTV.setVisibility(View.VISIBLE);
                mBottomTipsTV.setText("拍高清照片");
                mPressCaptureTV.setVisibility(View.GONE);
            } else {
                mSwitchIv.setImageBitmap(CommonBitmapUtil
                        .getScaleBitmap(this, R.drawable.hd_camera_small,
                                Preview_Bitmap_Size));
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
                showControlMenu();
                if (longVideoMode) {
                    mBottomTipsTV.setVisibility(View.VISIBLE);
                    mBottomTipsTV.setText(mLongVideoDuration
                            + "秒长视频，完整记录宝宝故事");
                } else {
                    mBottomTipsTV.setVisibility(View.VISIBLE);
                    setRandomHintText();
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraInterface2.getInstance().releaseCamera();
                    try {
                        CameraInterface2.getInstance().doOpenCamera(
                                mCamPreview.getmSurface(), isHDMode);
                    }catch (NullPointerException e){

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
    }

    private void setRandomHintText() {
        String[] instructions = new String[2];
        instructions[0] = "极省空间，无限拍视频";
        instructions[1] = "左右滑动切换前后摄像头";

        // nextInt(999) yields 0 to 998, of which 500 are even, so the first hint is chosen with
        // chance 500/999 and the second with 499/999.
        int index = (new Random()).nextInt(999) % 2;
        mBottomTipsTV.setText(instructions[index]);
        mBottomTipsTV.setVisibility(View.VISIBLE);
        // Each call starts its own timer that hides the tips view 3 seconds later on the UI
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBottomTipsTV.setVisibility(View.GONE);
                    }
                });
            }
        }, 3000);
    }

    /**
     * Shows the long/short switch and the effect controller menu again after recording or HD mode.
     */
    private void showControlMenu() {
        longVideoSwitchRL.setVisibility(View.VISIBLE);
        mCoolCtrlView.showMenu();
    }

    private void hideControlMenu() {
        // INVISIBLE keeps the switch row's layout space while recording, so the surrounding views
        // do not move.
        longVideoSwitchRL.setVisibility(View.INVISIBLE);
        mCoolCtrlView.hideMenu();
    }

}
