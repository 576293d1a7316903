/*
 * Process-wide Application that initializes the app's shared services once and then serves cached
 * global values through static getters. onCreate calls initialize, which publishes the instance,
 * sets up the preference stores, settings, media capabilities, database helper, push, crash
 * reporting, statistics, media folders, location callback and sharing platforms, and then starts a
 * background YUV detection; Storages.initDir runs afterwards. Most static getters load lazily: a
 * zero or empty cached value means not yet loaded, so the getter reads SharedPrefer, the display
 * or storage and keeps the result. Every getter that uses app depends on onCreate having run, and
 * clearData returns the user and screen caches to their not-loaded state.
 */
package com.brirenix;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.brirenix.analytics.RetainedPrefer;
import com.brirenix.bean.Baby;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.DeviceMediaCapsInfo;
import com.brirenix.common.GlobalSettings;
import com.brirenix.db.BrireNixOpenHelper;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;
import com.brirenix.lbs.BaiDuLBS;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.log.HeHeDebug;
import com.brirenix.notification.PushManager;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.baidu.mobstat.StatService;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;

import java.io.File;
import java.util.Map;

public class MyApplication extends MultiDexApplication {

    /**
     * Assigned at the start of initialize; until then getInstance returns null and static getters
     * that use it throw NullPointerException.
     */
    private static MyApplication app;

    /**
     * An empty value counts as not loaded, so getBabyName rereads preferences each time while
     * nothing is stored.
     */
    private static String babyName = "";

    private static int screenWidth;
    private static int screenHeight;

    /**
     * 当前设备像素点密度
     */
    private static int densityDpi;

    /**
     * toast handler
     */
    private Handler handler;

    /**
     * Zero means not loaded, and it also means no stored uid, so with no logged-in user every call
     * rereads preferences.
     */
    private static int UserId;

    private static int babyId;

    /**
     * Birth time in milliseconds, read from the birthMillis preference; zero means not loaded.
     */
    private static long birthTimemillis;

    private static BaiDuLBS lbs;
    private static LocationInfo location;

    private static String SDFilePath;

    private static String FilePath;

    private static String CachePath;

    private static String PhotoPath;

    private static String VedioPath;

    public static MyApplication getInstance() {
        return app;
    }


    /**
     * 获取单个Activity的Dalvik堆内存大小（M为单位）
     */
    public int getVMHeapSizeInM(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass reports the per-app heap limit in megabytes, for example 256 on a device
        // that allows a 256 MB heap.
        return am.getMemoryClass();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
        // Runs only after initialize has completed, so the static instance, preference stores and
        // media folders exist by then.
        Storages.initDir();
    }

    private void initialize() {
        // Published before any other step, because later steps such as getPhotoPath go through
        // getFilePath, which dereferences app.
        app = this;
        // Created in onCreate on the main thread, so it is bound to the main looper and
        // toastString can post from any thread.
        handler = new Handler();
        // The preference stores are initialized before everything else, because the static getters
        // and the settings below read from them.
        SharedPrefer.initialize(this);
        SettingShareedPrefer.initialize(this);
        RetainedPrefer.initialize(this);
        GlobalSettings.initGlobalSettings();

        DeviceMediaCapsInfo.initialize(this);

        BrireNixOpenHelper.initialize(this);

        try {
            // getExternalCacheDir can return null when external storage is unavailable; the
            // resulting exception is caught and FileUtil.CachePath keeps its previous value.
            FileUtil.CachePath = getExternalCacheDir().getAbsolutePath();
        } catch (Exception e) {
        }
        // 初始化推送
        PushManager.initialize(this, getMainLooper());

        // Umeng is told not to catch uncaught exceptions, and crash capture is configured through
        // CrashReport below.
        MobclickAgent.setCatchUncaughtExceptions(false);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this); //获取自定义策略接口
        CrashReport.CrashHandleCallback crashHandleCallback =  new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                       String errorMessage, String errorStack) {

                return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
            }
        } ;
        strategy.setCrashHandleCallback(crashHandleCallback);

        // The third argument turns the crash reporter's debug mode off; the strategy carries the
        // callback built above.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);
        //百度统计
        StatService.setLogSenderDelayed(10);
        StatService.setDebugOn(false);

        try {
            // If getFilePath fails, getPhotoPath returns null, new File(null) throws, and the
            // catch skips creating the folder; the video folder below behaves the same.
            File pf = new File(getPhotoPath());
            if (!pf.exists()) {
                pf.mkdirs();
            }
        } catch (Exception e) {

        }
        try {
            File vf = new File(getVedioPath());
            if (!vf.exists()) {
                vf.mkdirs();
            }
        } catch (Exception e) {

        }
        lbs = new BaiDuLBS(this);
        // The callback stores each fix in the static location field, so getLocation returns null
        // until the first result arrives.
        lbs.setLBSCallback(new BaiDuLBS.LBSCallback() {
            public void handleLocation(LocationInfo info) {
                location = info;
            }
        });

        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");

        // Last step of initialization, so all the setup above is in place before detection starts.
        startYUV420SPOrderDetect();
    }

    /**
     * 开启独立线程进行YUV420SP的存储方式检测
     */
    private void startYUV420SPOrderDetect() {
        // Only on API 16 or later, and only while DeviceMediaCapsInfo reports 0; detection runs on
        // its own thread so onCreate is not held up, and its exceptions are swallowed.
        if (Build.VERSION.SDK_INT >= 16 && DeviceMediaCapsInfo.getYUV420SPUVOrder() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DeviceMediaCapsInfo.detectYUV420SPUVOrder();
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    /**
     * ------------------------------------------------------------------------
     * toast string in UI thread
     */

    public void toastString(final String str) {
        // Posts through the main-looper handler, because Toast must be shown on the UI thread even
        // when the caller is a worker thread.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(app, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int getLoginUserId() {
        if (UserId == 0) {
            UserId = SharedPrefer.getInt("uid", 0);
        }
        return UserId;
    }

    public static int getBabyId() {
        // Zero is both the not-loaded value and the preference default, so with no stored baby
        // each call reads preferences again.
        if (babyId == 0) {
            babyId = SharedPrefer.getInt("babyId", 0);
        }
        return babyId;
    }

    public static void resetBabyInfo() {
        // Unlike the lazy getters, this always reloads all three values; setBabyInfo calls it
        // right after writing them.
        babyId = SharedPrefer.getInt("babyId", 0);
        birthTimemillis = SharedPrefer.getLong("birthMillis", 0);
        babyName = SharedPrefer.getString("babyName", "");
    }

    public static void setBabyInfo(Baby baby) {
        // Writes the id, name and birthday first and then reloads the caches, so the static fields
        // match preferences afterwards.
        SharedPrefer.setInt("babyId", baby.id);
        SharedPrefer.setString("babyName", baby.name);
        SharedPrefer.setLong("birthMillis", baby.birthday);
        resetBabyInfo();
    }

    public static long getBirthMillis() {
        if (birthTimemillis == 0) {
            birthTimemillis = SharedPrefer.getLong("birthMillis", 0);
        }
        return birthTimemillis;
    }

    /**
     * 获取baby名字
     */
    public static String getBabyName() {
        if (StringUtil.isEmpty(babyName)) {
            babyName = SharedPrefer.getString("babyName", "");
        }
        return babyName;
    }

    public static int getScreenWidth() {
        if (screenWidth == 0) {
            WindowManager wm = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            // Taking the minimum gives the short side in any orientation; a 1920x1080 landscape
            // display yields 1080, the same as in portrait.
            screenWidth = Math.min(width, height);
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Taking the maximum gives the long side; for a 1080x1920 display this is 1920 in
            // either orientation.
            screenHeight = Math.max(width, height);
        }
        return screenHeight;
    }

    public static String getFilePath() {
        if (StringUtil.isEmpty(FilePath)) {
            try {
                // Both paths are filled together; if either directory call returns null, the
                // exception is swallowed, anything unset stays empty and is retried on the next
                // call.
                FilePath = app.getExternalFilesDir(null)
                        .getAbsolutePath();
                CachePath = app.getExternalCacheDir().getAbsolutePath();
            } catch (Exception e) {
            }
        }
        return FilePath;
    }

    public static String getCachePath() {
        // Shares the loading code with getFilePath, so whichever getter runs first fills both
        // fields.
        if (StringUtil.isEmpty(CachePath)) {
            try {
                FilePath = app.getExternalFilesDir(null)
                        .getAbsolutePath();
                CachePath = app.getExternalCacheDir().getAbsolutePath();
            } catch (Exception e) {
            }
        }
        return CachePath;
    }

    /**
     * 获取储存根目录
     */
    public static String getSDFilePath() {
        if (StringUtil.isEmpty(SDFilePath)) {
            // Builds a BrireNix folder path under the external storage root; the folder itself is
            // not created here.
            SDFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "BrireNix";
        }
        return SDFilePath;
    }

    /**
     * 获取照片路径
     */
    public static String getPhotoPath() {
        if (StringUtil.isEmpty(PhotoPath)) {
            String filePath = getFilePath();
            if (filePath != null) {
                // Derived from the files directory; for example, /storage/x/files becomes
                // /storage/x/files/picture, and it stays null when the files directory is
                // unavailable.
                PhotoPath = filePath + File.separator + "picture";
            }
        }
        return PhotoPath;
    }

    /**
     * 取视频路径
     */
    public static String getVedioPath() {
        if (StringUtil.isEmpty(VedioPath)) {
            String filePath = getFilePath();
            if (filePath != null) {
                // Same derivation as the photo path, with the vedio subfolder.
                VedioPath = filePath + File.separator + "vedio";
            }
        }
        return VedioPath;
    }

    public static void lbsStart() {
        if (lbs == null) {
            // Normally already created in initialize; a new instance is built only when the field
            // is still null.
            lbs = new BaiDuLBS(app);
        }
        lbs.start();
    }

    public static void lbsStop() {
        if (lbs != null) {
            lbs.stop();
        }
    }

    /**
     * 获取经纬度
     */
    public static LocationInfo getLocation() {
        return location;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_COMPLETE triggers clearMemory; the background and moderate levels are
        // only logged, and all levels reach super.
        switch (level) {
            // 应用的部分进程在LRU列表中
            case TRIM_MEMORY_BACKGROUND:
                HeHeDebug.e("低内存");
                break;
            case TRIM_MEMORY_MODERATE:
                HeHeDebug.e("中内存");
                break;
            // 因为内存问题即将被kill
            case TRIM_MEMORY_COMPLETE:
                HeHeDebug.e("高内存");
                clearMemory();
                break;
            default:
                break;
        }
        super.onTrimMemory(level);
    }

    public static void clearMemory() {
        // System.gc only asks the runtime to collect garbage; it does not guarantee that memory is
        // freed.
        System.gc();
    }

    public static int getDensity() {
        if (densityDpi == 0) {
            densityDpi = app.getResources().getDisplayMetrics().densityDpi;
        }
        return densityDpi;
    }

    public static void clearData() {
        // Resets the screen size and user and baby caches to their not-loaded values so the next
        // getter reloads them; the path, density and location caches are left as they are.
        screenWidth = 0;
        screenHeight = 0;
        UserId = 0;
        babyId = 0;
        birthTimemillis = 0;
        babyName = "";
    }
}
