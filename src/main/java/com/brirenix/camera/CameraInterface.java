/*
 * Wraps the legacy android.hardware.Camera API and MediaRecorder behind a lazily created
 * singleton. It opens a camera onto a SurfaceTexture, picks preview, picture and video sizes from
 * the screen size, records video to a temporary file and forwards NV21 preview frames to a weakly
 * held listener. Call setScreenSize before doOpenCamera, because size selection divides by the
 * screen dimensions. For recording, call prepareVideoRecorder, startRecorder, stopRecorder, then
 * releaseMediaRecorder to hand the camera back, and finally releaseCamera or doStopCamera. The
 * camera index, camera info and preview size are shared state rewritten by open, switch and the
 * preview callback.
 */
package com.brirenix.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.ServerConfig;
import com.brirenix.log.LogUtil;
import com.brirenix.util.FileUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraInterface {
    private static final String TAG = "CameraInterface";

    /**
     * Null when no camera is open; doOpenCamera opens one only in that case.
     */
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private Camera.Size mVideoSize;
    private Camera.Size mPictureSize;

    private Camera.Parameters mParams;
    private boolean isPreviewing = false;
    private float mPreviwRate = -1f;
    private static CameraInterface mCameraInterface;
    /**
     * Index passed to Camera.open; switchCamera toggles it between 0 and 1.
     */
    private int miCamera = 0;//后置摄像机
    /**
     * Refilled by getCameraInfo on each open. Its facing and orientation drive the rotation and
     * mirror flag sent with each frame.
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int mRotationDegree = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Read once when the singleton is constructed, so later config changes do not reach
     * recordings.
     */
    private int mVideoByteRate = ServerConfig.getVideo_byterate();
    /**
     * Display rotation in degrees, set by the caller and combined with the sensor orientation in
     * getCompensteRotationDegree.
     */
    private int mScreenRotationDegree;

    /**
     * Weak, so the singleton does not keep the listener alive; once it is collected, frames are
     * dropped.
     */
    private WeakReference<FrameCaptureListener> mFrameCaptureRef;

    private Object mCameraSyncObj = new Object();

    private MediaRecorder mRecorder;
    /**
     * Path of the latest recording, set by prepareVideoRecorder; null until then.
     */
    private String mTmpVideoPath = null;

    protected CameraInterface() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized CameraInterface getInstance() {
        if (mCameraInterface == null) {
            mCameraInterface = new CameraInterface();
        }
        return mCameraInterface;
    }

    private static boolean isSupported(String value, List<String> supported) {
        // A null list of supported modes counts as unsupported.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    public interface CamOpenOverCallback {
        void cameraHasOpened();
    }

    public void setScreenRotationDegree(int degree) {
        mScreenRotationDegree = degree;
    }
    public int getMiCamera() {
        return miCamera;
    }

    public String getTmpVideoPath() {
        return mTmpVideoPath;
    }

    public Camera.Size getmPreviewSize() {
        return mPreviewSize;
    }

    public Camera.Size getmPictureSize() {
        return mPictureSize;
    }

    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public void setmFrameCaptureListener(FrameCaptureListener listener) {
        // Replaces any earlier listener; a null listener gives a reference whose get is null,
        // which stops frame delivery.
        mFrameCaptureRef = new WeakReference<>(listener);
    }

    /** 打开Camera */
    public boolean doOpenCamera(SurfaceTexture surfaceTexture, boolean isHDMode) {
        // If a camera is already open, returns true without reopening, and the surface and mode
        // arguments have no effect.
        if (mCamera == null) {
            try {
                long beginTime = System.currentTimeMillis();
                mCamera = Camera.open(miCamera);
                Camera.getCameraInfo(miCamera, mCameraInfo);
                // The timing covers only open plus getCameraInfo and is sent as an analytics
                // timing event.
                long costTime = System.currentTimeMillis() - beginTime;
                UmengEvent.sendTimeData("open_camera_time", costTime);
                mCamera.setPreviewTexture(surfaceTexture);
                // initCamera also starts the preview, so a successful open leaves isPreviewing
                // true.
                initCamera(isHDMode);
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                LogUtil.log("camera", e.getMessage());
                // Any failure, such as open throwing while the camera is busy, releases partial
                // state so the next call starts from scratch.
                releaseCamera();
                return false;
            }
        }

        return true;
    }

    public void doStartPreview(SurfaceTexture surface) {
        Log.i(TAG, "doStartPreview...");
        if (mCamera != null) {
            try {
                // A start failure is only printed, and isPreviewing keeps its old value.
                mCamera.startPreview();
                isPreviewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void doStopCamera() {
        if (mCamera != null) {
            // Removing the callback before release stops frames reaching the listener during
            // teardown. Unlike releaseCamera, this leaves any MediaRecorder alone and lets
            // exceptions propagate.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreviewing = false;
            mPreviwRate = -1f;
            mCamera.release();
            mCamera = null;
        }
    }

    public void doTakePicture(Camera.PictureCallback jpegHandler) {
        if (mCamera != null) {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, jpegHandler);
        }
    }

    public boolean isPreviewing() {
        return this.isPreviewing;
    }


    /**
     * Front camera: (orientation + screen) % 360, so sensor 270 with screen 90 gives 0. Back
     * camera: (orientation - screen + 360) % 360, so sensor 90 with screen 90 gives 0; adding 360
     * keeps the result non-negative.
     */
    private int getCompensteRotationDegree() {
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (mCameraInfo.orientation + mScreenRotationDegree) % 360;
        } else {
            return (mCameraInfo.orientation - mScreenRotationDegree + 360) % 360;
        }
    }

    private void initCamera(boolean isHDMode) {
        Camera.Parameters parameters = mCamera.getParameters();

        // The preview size is picked first because InitVideoSize matches against mPreviewSize's
        // ratio.
        mPreviewSize = getPreviewSize(parameters, isHDMode);
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPictureFormat(ImageFormat.JPEG);
        if (isHDMode) {
            parameters.setJpegQuality(85);
        } else {
            parameters.setJpegQuality(85);
        }

        mPictureSize = getPictureSize(parameters, isHDMode);

        parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-video focus is used only if the device lists it; otherwise the default focus
        // mode stays.
        if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        InitVideoSize(parameters);

        parameters.setPreviewFormat(ImageFormat.NV21);

        // The callback is set before setParameters and startPreview, so the listener can receive
        // the first frame.
        mCamera.setPreviewCallback(mPreviewCB);
        // Display orientation does not rotate callback frame data, so onPreviewFrame computes its
        // own rotation for the listener.
        mCamera.setDisplayOrientation(90);
        mCamera.setParameters(parameters);
        LogUtil.log("camera", "parameters preview:" + parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
        mCamera.startPreview();
        isPreviewing = true;
    }

    /**
     * Supported sizes are landscape while the screen is portrait, so size width is compared with
     * screen height. In normal mode the size whose ratio is closest to screenHeight/screenWidth
     * wins, and exact ties go to the smaller sum of side differences from the screen. In HD mode
     * the target is 4:3, and ties go to the larger area. The first listed size is the starting
     * choice.
     */
    private Camera.Size getPreviewSize(Camera.Parameters parameters, boolean isHDMode) {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();

        Camera.Size best = list.get(0);
        double minRateAbs = 99;
        int minAbs = 9999;
        double targetRate = (double)mScreenHeight/mScreenWidth;
        LogUtil.log("camera", "mScreenHeight:" + mScreenHeight + "x" + mScreenWidth);
        if(!isHDMode) {
            for (Camera.Size size : list) {
                // Example with a 1080x1920 screen (target 1.778): 1920x1080 has ratio gap 0 and
                // side difference 0, so it beats 1280x720, which has the same ratio but difference
                // 640+360=1000.
                int sizeAbs = Math.abs(mScreenHeight - size.width) + Math.abs(mScreenWidth - size.height);
                double rate = (double) size.width / size.height;
                double rateAbs = Math.abs(rate - targetRate);
                if (rateAbs < minRateAbs) {
                    minRateAbs = rateAbs;
                    minAbs = sizeAbs;
                    best = size;
                } else if (rateAbs == minRateAbs) {
                    if (sizeAbs < minAbs) {
                        best = size;
                        minAbs = sizeAbs;
                    }
                }
            }
        } else {
            targetRate = 4.0/3;
            for (Camera.Size size : list) {
                double rate = (double) size.width / size.height;
                double rateAbs = Math.abs(rate - targetRate);
                if (rateAbs < minRateAbs) {
                    minRateAbs = rateAbs;
                    best = size;
                } else if (rateAbs == minRateAbs) {
                    // Among equally close 4:3 sizes the one with more pixels wins, so 1440x1080
                    // beats 640x480.
                    if(size.width*size.height > best.width*best.height) {
                        best = size;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Applies the same rules as getPreviewSize to picture sizes. Because best starts as null, the
     * result is null only when the list is empty.
     */
    private Camera.Size getPictureSize(Camera.Parameters parameters, boolean isHDMode) {
        Camera.Size best = null;
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        double minRateAbs = 999;
        int minAbs = 9999;
        double targetRate = (double)mScreenHeight/mScreenWidth;
        if(!isHDMode) {
            for (Camera.Size size : list) {
                int sizeAbs = Math.abs(mScreenHeight - size.width) + Math.abs(mScreenWidth - size.height);
                double rate = (double) size.width / size.height;
                double rateAbs = Math.abs(rate - targetRate);

                if (rateAbs < minRateAbs) {
                    minRateAbs = rateAbs;
                    minAbs = sizeAbs;
                    best = size;
                } else if (rateAbs == minRateAbs) {
                    if (sizeAbs < minAbs) {
                        best = size;
                        minAbs = sizeAbs;
                    }
                }
            }
        } else {
            targetRate = 4.0/3;
            for (Camera.Size size : list) {
                double rate = (double) size.width / size.height;
                double rateAbs = Math.abs(rate - targetRate);
                if (rateAbs < minRateAbs) {
                    minRateAbs = rateAbs;
                    best = size;
                } else if (rateAbs == minRateAbs) {
                    if(size.width*size.height > best.width*best.height) {
                        best = size;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Chooses mVideoSize in stages. First it keeps candidates whose ratio is within MaxRateAbs of
     * the preview ratio. Among those it picks the height nearest 480. A final pass then refines
     * the choice over candidates that are also preview sizes with heights from 400 to 720.
     */
    private void InitVideoSize(Camera.Parameters parameters) {
        List<Camera.Size> list = parameters.getSupportedVideoSizes();
        List<Camera.Size> previewList = parameters.getSupportedPreviewSizes();
        // getSupportedVideoSizes returns null when the camera does not list video sizes
        // separately, so the preview sizes are used instead.
        if(list == null) {
            list = previewList;
        }
        // Kept when no size falls within the ratio tolerance.
        mVideoSize = list.get(0);
        double targetRate = (double)mPreviewSize.width/mPreviewSize.height;
        double MaxRateAbs = 0.2;
        // Devices whose model string contains this token get a near-exact ratio tolerance.
        if(Build.MODEL.contains("SM801")) {
            MaxRateAbs = 0.001;
        }
        ArrayList<Camera.Size> list2 = new ArrayList<>();
        for (Camera.Size size : list) {
            LogUtil.log("camera", "video size:" + size.width + "*" + size.height);
            double rate = (double)size.width/size.height;
            if(Math.abs(rate - targetRate) < MaxRateAbs) {
                list2.add(size);
            }
        }

        if(list2.size() > 0) {
            double minRateAbs = 99;
            int minAbs = 9999;
            for (Camera.Size size : list2) {
                // For example, heights 720, 480 and 1080 give distances 240, 0 and 600, so 480
                // wins. On equal distances the first is kept because the test is strict.
                int sizeAbs = Math.abs(size.height - 480);
                if (sizeAbs < minAbs) {
                    mVideoSize = size;
                    minAbs = sizeAbs;
                }
            }

            for (Camera.Size size : list2) {
                boolean isSupport = false;
                // Only sizes also offered as preview sizes are considered in this pass.
                for (Camera.Size s : previewList) {
                    if(s.height == size.height && s.width == size.width) {
                        isSupport = true;
                        break;
                    }
                }
                if(!isSupport) {
                    continue;
                }

                if(size.height > 720 || size.height < 400) {
                    continue;
                }

                double rate = (double) size.width / size.height;
                double rateAbs = Math.abs(rate - targetRate);

                // A closer ratio replaces the choice only while the best gap so far is above 0.03.
                // After that, sizes whose gap is within 0.03 of it compete on height nearness to
                // 480. Example at ratio 1.778: 1280x720 sets the gap to 0. Then 864x480, with gap
                // 0.022, is within 0.03, and its height is nearer 480, so it is kept.
                if (rateAbs < minRateAbs && minRateAbs > 0.03) {
                    minRateAbs = rateAbs;
                    mVideoSize = size;
                } else if (Math.abs(rateAbs - minRateAbs) < 0.03) {
                    if (Math.abs(size.height - 480) < Math.abs(mVideoSize.height - 480)) {
                        mVideoSize = size;
                    }
                }
            }
        }

        LogUtil.log("camera", "mPreviewSize:"+mPreviewSize.width + "x" + mPreviewSize.height );
        LogUtil.log("camera", "mVideoSize:"+mVideoSize.width + "x" + mVideoSize.height );
    }

    /**
     * With one camera it does nothing and returns false. Otherwise the index flips before the
     * release, so after a failed open miCamera already names the new camera and mCamera is null.
     */
    public boolean switchCamera(SurfaceTexture surface, boolean isHDMode) {
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 1) {
            miCamera = miCamera == 0 ? 1 : 0;
            // releaseCamera also resets and frees any MediaRecorder.
            releaseCamera();

            try {
                mCamera = Camera.open(miCamera);
                Camera.getCameraInfo(miCamera, mCameraInfo);
            } catch (RuntimeException e) {
                return false;
            }

            try {
                mCamera.setPreviewTexture(surface);
                initCamera(isHDMode);
                return true;
            } catch (Exception e) {
                releaseCamera();
                return false;
            }
        }
        return false;
    }


    /** 准备录像 */
    public boolean prepareVideoRecorder(int degree) {

        try {
            mRecorder = new MediaRecorder();

            // This needs an open camera. unlock must come before setCamera so the recorder can use
            // the camera, and the camera stays unlocked until releaseMediaRecorder relocks it.
            mCamera.unlock();
            mRecorder.setCamera(mCamera);

            mRecorder.reset();
            // MediaRecorder's state machine needs the sources before the output format, and the
            // encoders and size after it; a wrong order throws IllegalStateException, which is
            // caught below.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            // Devices with this model token get the configured rate unchanged. Others get eight
            // times it, so 1,000,000 becomes 8,000,000 bits per second.
            if (Build.MODEL.contains("PE-UL00")) {
                mRecorder.setVideoEncodingBitRate(mVideoByteRate);
            } else {
                mRecorder.setVideoEncodingBitRate(8 * mVideoByteRate);
            }
            LogUtil.log("拍摄", "mVideoByteRate:" + mVideoByteRate);
            mRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
            Log.d("zxf", "video size:" + mVideoSize.width + "x" + mVideoSize.height);

            // Index 1 equals CAMERA_FACING_FRONT's value, so only camera index 1 gets the swap; 0
            // and 180 pass unchanged.
            if (miCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                //前置摄像头交换90与270度
                if (degree == 90) {
                    degree = 270;
                } else if (degree == 270) {
                    degree = 90;
                }
            }
            mRecorder.setOrientationHint(degree);

            // A fresh temporary path is made for each recording; getTmpVideoPath exposes it after
            // recording.
            mTmpVideoPath = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_TEMP_VIDEO).toString();
            mRecorder.setOutputFile(mTmpVideoPath);
            mRecorder.prepare();

            return true;
        } catch (Exception e) {
            // On failure mRecorder stays set and the camera may stay unlocked, so
            // releaseMediaRecorder is still needed.
            LogUtil.log("camera", e.getMessage());
            CrashReport.postCatchedException(e);
        }
        return false;
    }

    public void startRecorder() {
        if (mRecorder != null) {
            mRecorder.start();
        }

        // Even when no recorder exists, a one-shot Timer thread re-registers mPreviewCB 300 ms
        // later so frames reach the listener during recording. The task cancels its timer after
        // its single run, and errors in it are ignored.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    mCamera.setPreviewCallback(mPreviewCB);
                } catch (Exception e) {

                } finally {
                    timer.cancel();
                }
            }
        };
        timer.schedule(timerTask, 300);
    }

    public void stopRecorder() {
        if (mRecorder != null) {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, as
            // when it is called right after start; callers must handle it.
            mRecorder.stop();
        }
    }

    /**
     * Frees the camera and then the recorder, each in its own try block, so a failure in one does
     * not skip the other; errors are discarded. It shares the instance lock with
     * releaseMediaRecorder, so the two never free the recorder at the same time.
     */
    public synchronized void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                isPreviewing = false;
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

    public synchronized void releaseMediaRecorder() {
        if (mRecorder != null) {
            try {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                if (mCamera != null) {
                    // Relocking returns exclusive camera use to this process, for takePicture or
                    // further preview control.
                    mCamera.lock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each frame, it rereads the preview size from the camera so mPreviewSize matches what the
     * driver uses. It then passes the NV21 buffer with width, height, compensating rotation and a
     * mirror flag set for front-facing cameras. Exceptions from getParameters or the listener are
     * discarded so later frames still arrive.
     */
    protected Camera.PreviewCallback mPreviewCB = new Camera.PreviewCallback() {
        long prevTimeMs = 0;
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames without data are skipped.
            if (data == null) {
                Log.d("zxf", "onPreviewFrame data null");
                return;
            }
            if (mFrameCaptureRef != null) {
                FrameCaptureListener listener = mFrameCaptureRef.get();
                if (listener != null) {
                    try {
                        Camera.Parameters p = camera.getParameters();
                        mPreviewSize = p.getPreviewSize();
                        int rotation = getCompensteRotationDegree();
                        boolean isMirror = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                        listener.onFrameNV21(data, mPreviewSize.width, mPreviewSize.height, rotation, isMirror);
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

}
