package com.brirenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.db.SharedPrefer;
import com.brirenix.memory.MemoryUtil;
import com.brirenix.mess.DetectData;
import com.brirenix.mess.MediaData;
import com.brirenix.net.okhttp.HttpHeader;

import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Harness;
import stubserver.StubServer;

/**
 * Runs the app as its host does: Robolectric creates MyApplication from the manifest, the
 * replacement server (stubs/stubserver) runs beside it on loopback and the harness points the
 * app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** One server for the whole run, as the app has one: the app keeps URLs and data it was given. */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
    }

    @Before
    public void pointApp() {
        // the device has its SD card (8 GB, half free) and OpenGL ES 2; the app's cached user values come from this test's prefs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
        ShadowStatFs.registerStats(MyApplication.getFilePath(), 2000000, 1000000, 1000000);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        Harness.pointAppAt(server);
        MyApplication.clearData();
        // a new process: no main screen is running yet, its counters and the hourly storage check start afresh
        BabyMainActivity.isOn = false;
        BabyMainActivity.unreadMsgCount = 0;
        BabyMainActivity.isReadingMsg = false;
        ReflectionHelpers.setStaticField(MemoryUtil.class, "lastClearTime", 0L);
        // and reads the phone's media afresh
        MediaData.getLocalMediaList().clear();
        DetectData.babyPhotoList.clear();
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and lets the app's threads work) until done() holds, at most 20 s. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The next activity the given one starts, waiting for it. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs a phone user in with the server as NewLoginActivity does on success; returns the uid. */
    protected static int loginUser(String mobile) throws Exception {
        get("/api/user/verifyMobile?country=%2B86&mobile=" + mobile);
        JSONObject r = new JSONObject(get("/api/user/login?country=%2B86&email=&password=&mobile=" + mobile
                + "&code=" + server.lastCode(mobile)));
        SharedPrefer.setInt("uid", r.getInt("uid"));
        SharedPrefer.setString("token", r.getString("token"));
        HttpHeader.setUid("" + r.getInt("uid"));
        HttpHeader.setToken(r.getString("token"));
        return r.getInt("uid");
    }

    private static String get(String path) throws Exception {
        try (java.io.InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        return c.setup().get();
    }

    /** The screens a test opened are closed and its uploads stopped, as the end of the app's process would. */
    @After
    public void endProcess() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        Robolectric.buildService(UploadService.class,
                new Intent().putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload")).create().startCommand(0, 1);
        UploadingDynamic.clear();
    }
}
